package com.vallania.sdk.base.common;

/** HttpStatusMessages (value first, message second) under the name its callers use. */
public abstract class NumberFormatter extends HttpStatusMessages {
}

package com.vallania.sdk.base.common.util;

/** The name another version gives {@link HashUtils}. */
public abstract class HashUtil extends HashUtils {
}

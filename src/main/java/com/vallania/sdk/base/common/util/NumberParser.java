package com.vallania.sdk.base.common.util;

/** The name another version gives {@link Checks}. */
public abstract class NumberParser extends Checks {
}

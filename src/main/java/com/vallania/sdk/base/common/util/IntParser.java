package com.vallania.sdk.base.common.util;

/** The name another version gives {@link ObjectUtil}. */
public abstract class IntParser extends ObjectUtil {
}

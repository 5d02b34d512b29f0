package com.vallania.sdk.base.common.util;

/** The request sequence of {@link SdkUtils} under another name. */
public abstract class UuidUtil {
    public static int flag = SdkUtils.sequence;
}

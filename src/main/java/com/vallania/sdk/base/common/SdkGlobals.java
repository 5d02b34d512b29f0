package com.vallania.sdk.base.common;

/** Holds the one SdkEnv (both names are the same instance). */
public abstract class SdkGlobals {
    public static final SdkEnv INSTANCE = new SdkEnv();
    public static final SdkEnv env = INSTANCE;
}

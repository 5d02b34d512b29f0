package com.vallania.sdk.base.common;

/** CrashReporter under the name its callers use. */
public abstract class ExceptionEventReporter extends CrashReporter {
}

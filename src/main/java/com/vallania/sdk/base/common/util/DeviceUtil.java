package com.vallania.sdk.base.common.util;

/** The name another version gives {@link DeviceUtils}. */
public abstract class DeviceUtil extends DeviceUtils {
}

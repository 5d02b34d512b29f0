/*
 * Takes the user agent found on the main thread and saves it on the DeviceMetaData held by the
 * UaLoadCallback that created this callback.
 */
package com.vallania.sdk.base.common.metadata;

import android.text.TextUtils;

import com.vallania.sdk.base.common.ResultCallback;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * 处理主线程获取 UA 结果的回调
 */
public final class UaResultCallback implements ResultCallback {
    public final UaLoadCallback loader;

    public UaResultCallback(UaLoadCallback loader) {
        this.loader = loader;
    }

    @Override
    public final void onResult(Object result) {
        String user_ua = (String) result;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                StringUtils.format("    >> [ZMDeviceMetaData123]  obtain ua in  main: ", user_ua));

        // Unlike UaLoadCallback, a non-empty value is saved without comparing it to the stored
        // one, and an empty value is only logged.
        if (!TextUtils.isEmpty(user_ua)) {
            loader.deviceInfo.saveUserAgent(user_ua);
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData123]  obtain ua Failed");
        }
    }
}

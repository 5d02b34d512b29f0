/*
 * Takes the user agent found by the background loader and decides how DeviceMetaData.userAgent
 * changes. With no stored value, it saves a non-empty result. Otherwise, when the
 * enableObtainUaWithMainThread setting is on, it starts UaMainLoader on the main looper with a
 * UaResultCallback that saves that loader's answer. With a stored value, it replaces it only with
 * a different non-empty one.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.ResultCallback;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;

/**
 * 处理后台线程获取 UA 结果的回调
 */
public final class UaLoadCallback implements ResultCallback {
    public final Context context;
    public final DeviceMetaData deviceInfo;

    public UaLoadCallback(DeviceMetaData deviceInfo, Context context) {
        this.deviceInfo = deviceInfo;
        this.context = context;
    }

    @Override
    public final void onResult(Object result) {
        // The cast expects a String or null; any other type throws ClassCastException.
        String ua = (String) result;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                StringUtils.format("    >> [ZMDeviceMetaData123]  obtain ua in background: ", ua));

        if (TextUtils.isEmpty(this.deviceInfo.userAgent)) {
            if (!TextUtils.isEmpty(ua)) {
                this.deviceInfo.saveUserAgent(ua);
            } else if (SettingsHolder.instance.config.enableObtainUaWithMainThread) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData123]  start obtain ua in main");
                Context ctx = this.context;
                UaResultCallback resultCallback = new UaResultCallback(this);
                UaMainLoader loader = new UaMainLoader(ctx, resultCallback);
                Looper mainLooper = Looper.getMainLooper();
                Looper currentLooper = Looper.myLooper();
                // Runs at once when already on the main thread; otherwise the loader is posted to
                // a main-looper Handler, and a thread without a looper has a null myLooper(), so
                // it also posts.
                if (currentLooper == mainLooper) {
                    loader.run();
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(loader);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData123]  obtain ua Failed in background");
            }
        } else if (!TextUtils.isEmpty(ua) && !ua.equals(this.deviceInfo.userAgent)) {
            this.deviceInfo.saveUserAgent(ua);
        }
    }
}

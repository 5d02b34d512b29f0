/*
 * Wraps local broadcast registration for ad activity lifecycle events. A subclass supplies the
 * IntentFilter, register records the Context and registers the given receiver against that filter,
 * and unregister uses the same recorded Context to remove it. The static sendBroadcast builds an
 * Intent tagged with a numeric broadcast id, plus an optional configuration extra, and posts it
 * through the application context. Every step catches its own exceptions and only logs them, so
 * callers never see a failure.
 */
package com.vallania.sdk.base.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.vallania.sdk.ads.interstitialads.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.AdActivityLifecycleReceiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 广播接收器基类
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
    public final long broadcastId;  // 广播监听者的唯一标识
    public Context context;   // 注册广播时使用的环境

    public BaseBroadcastReceiver(long broadcastId) {
        this.broadcastId = broadcastId;  // 初始化广播标识
    }

    // 广播注册方法
    public final void register(AdActivityLifecycleReceiver broadcastReceiver, Context context) {
        // Stored before the try, so unregister can later reach the same LocalBroadcaster even if
        // registration itself failed.
        this.context = context;  // 设置环境（Activity/Context）
        try {
            // The receiver registered is the argument, not this object; only the filter comes from
            // the subclass.
            LocalBroadcaster.getInstance(context).registerReceiver(getIntentFilter(), broadcastReceiver);  // 注册广播接收器,传入AdActivityLifecycleReceiver对象
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    MessageFormatter.format("    >> [BaseBroadcastReceiver]  register Failed: ", e));
        }
    }

    // 子类实现，返回要监听的广播过滤器
    public abstract IntentFilter getIntentFilter();  // 广播过滤器

    // 广播解除注册方法
    public final void unregister(BroadcastReceiver broadcastReceiver) {
        try {
            // Without a recorded Context (never registered, or already unregistered) this does
            // nothing, so calling it twice is harmless.
            if (null == context || broadcastReceiver == null) {
                return;
            } else {
                LocalBroadcaster.getInstance(context).unregisterReceiver(broadcastReceiver);  // 解除广播注册
                // Cleared only after a successful unregister, which makes a second call return
                // early.
                context = null;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    MessageFormatter.format("    >> [BaseBroadcastReceiver]  unregister Failed: ", e));
        }
    }

    // 广播发送方法，broadcastAction 广播标识，broadcastConfiguration广播数据集合
    public static void sendBroadcast(AdActivity adActivity, long broadcastIdentifier, String broadcastAction,
                                     ConcurrentHashMap<String,Object> broadcastConfiguration)  {
        try {
            Intent intent = new Intent(broadcastAction);
            intent.putExtra("broadcastIdentifier", broadcastIdentifier);  // 携带唯一标识

            // Runs before sending so the optional configuration rides on the same Intent; a null
            // map sends the id alone.
            putIntentData(broadcastConfiguration,intent);
            // 通过ApplicationContext发送广播
            LocalBroadcaster.getInstance(adActivity.getApplicationContext()).sendBroadcast(intent);

        } catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    MessageFormatter.format("    >> [BaseBroadcastReceiver] broadcastAction Failed: ", e));
        }
    }


    // 数据转化为intent对象
    public static void putIntentData(ConcurrentHashMap<String,Object> broadcastConfiguration,Intent intent){
        try {

                if (broadcastConfiguration != null) {
                    // Only the ad_activity_configuration entry is copied, under the name
                    // broadcast_ad_configuration, and other keys are ignored. If that value is not
                    // a Configuration the cast throws, the loop stops and the error is logged, so
                    // the Intent goes out without it.
                    for (Map.Entry<String, Object> stringObjectEntry : broadcastConfiguration.entrySet()) {
                        Map.Entry<String, Object> entry = (Map.Entry) stringObjectEntry;
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (key.equals("ad_activity_configuration")) {
                            intent.putExtra("broadcast_ad_configuration", (Configuration) value);
                        }
                    }
                }

        } catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    MessageFormatter.format("    >> [BaseBroadcastReceiver]  putIntentData Failed: ", e));

        }
    }

}

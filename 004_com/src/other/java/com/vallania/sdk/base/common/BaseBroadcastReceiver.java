/*
 * Base for broadcast receivers that each carry a fixed long identifier. The static sendBroadcast
 * builds an intent for an action, tags it with an identifier and copies at most one configuration
 * extra. It then sends the intent through BroadcastManager using the activity's application
 * context. Subclasses supply the IntentFilter. register remembers the context that unregister
 * later needs, and unregister clears it. Every step catches exceptions and logs them instead of
 * throwing.
 */
package com.vallania.sdk.base.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.AdActivityLifecycleReceiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set once in the constructor. sendBroadcast writes its own identifier argument into each
     * intent under "broadcastIdentifier".
     */
    public final long broadcastIdentifier;
    /**
     * Non-null only between a register call and a successful unregister. unregister relies on it
     * to reach the same BroadcastManager.
     */
    public Context context;

    public BaseBroadcastReceiver(final long broadcastIdentifier) {
        this.broadcastIdentifier = broadcastIdentifier;
    }

    public static void sendBroadcast(final AdActivity adActivity,
                                     long identifier, String action, ConcurrentHashMap broadcastIntentParams) {
        try {
            Intent intent = new Intent(action);
            intent.putExtra("broadcastIdentifier", identifier);

            putIntentData(broadcastIntentParams, intent);

            // A null adActivity throws NullPointerException here; it is caught and logged, and
            // nothing is sent.
            BroadcastManager.getInstance(adActivity.getApplicationContext()).send(intent);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [BaseBroadcastReceiver] broadcastAction Failed: ", e));
        }
    }

    public static void putIntentData(ConcurrentHashMap broadcastIntentParams,
                                     Intent intent) {
        if (broadcastIntentParams != null) {
            try {
                // Only the "ad_activity_configuration" entry is copied, renamed to
                // "broadcast_ad_configuration"; other entries are ignored. A non-String key or a
                // non-Configuration value throws ClassCastException, which is caught below and
                // skips any entries not yet visited.
                for (Object o : broadcastIntentParams.entrySet()) {
                    Map.Entry pointParam = (Map.Entry) o;
                    String key = (String) pointParam.getKey();
                    Object value = pointParam.getValue();
                    if (key.equals("ad_activity_configuration")) {
                        intent.putExtra("broadcast_ad_configuration", (Configuration) value);
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorFormatter.format("    >> [BaseBroadcastReceiver]  putIntentData Failed: ", e));
            }
        }
    }

    public abstract IntentFilter getIntentFilter();

    public final void register(final AdActivityLifecycleReceiver adListener,
                               final Context context) {
        this.context = context;

        try {
            // The receiver registered is adListener; this object only supplies the filter.
            BroadcastManager.getInstance(context).registerReceiver(this.getIntentFilter(), adListener);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [BaseBroadcastReceiver]  register Failed: ", e));
        }
    }

    public final void unregister(final BroadcastReceiver receiver) {
        try {
            // Because the context is cleared on success, a second unregister does nothing. Calling
            // unregister before register, or with a null receiver, also does nothing.
            if (this.context != null && receiver != null) {
                BroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
                this.context = null;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [BaseBroadcastReceiver]  unregister Failed: ", e));
        }
    }
}

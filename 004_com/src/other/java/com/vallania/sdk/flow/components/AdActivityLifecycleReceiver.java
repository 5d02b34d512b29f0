/*
 * Turns the lifecycle broadcasts sent by AdActivity back into Listener callbacks for one
 * identifier. getIntentFilter lists the seven action strings AdActivity sends. onReceive maps each
 * matching action to the listener method for the same step and ignores intents whose identifier
 * differs from the one given to the constructor.
 */
package com.vallania.sdk.flow.components;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.BaseBroadcastReceiver;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public class AdActivityLifecycleReceiver extends BaseBroadcastReceiver {

    /**
     * One callback per AdActivity lifecycle broadcast; each fires only for intents that carry this
     * receiver's identifier.
     */
    public interface Listener {
        void onCreated();

        void onStarted();

        void onResumed();

        void onPaused();

        void onStopped();

        void onDestroyed();

        void onConfigurationChanged(Configuration configuration);
        
    }

    /**
     * May be null, in which case onReceive ignores every intent.
     */
    public final Listener listener;

    /**
     * The identifier is handed to the base class, whose broadcastIdentifier onReceive compares
     * against each incoming intent.
     */
    public AdActivityLifecycleReceiver(long identifier, Listener listener) {
        super(identifier);
        this.listener = listener;
    }

    @Override
    public final IntentFilter getIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravivan.action.adactivity.created");
        filter.addAction("com.dravivan.action.adactivity.started");
        filter.addAction("com.dravivan.action.adactivity.resumed");
        filter.addAction("com.dravivan.action.adactivity.paused");
        filter.addAction("com.dravivan.action.adactivity.stopped");
        filter.addAction("com.dravivan.action.adactivity.destroyed");
        filter.addAction("com.dravivan.action.adactivity.configurationChanged");
        return filter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (listener == null)
            return;

        // Example: a receiver built with 7 drops an intent carrying 8. An intent with no extra
        // reads as -1 and matches only a receiver built with -1.
        long identifier = intent.getLongExtra("broadcastIdentifier", -1);
        if (super.broadcastIdentifier == identifier) {
            final String action = intent.getAction();

            if ("com.dravivan.action.adactivity.created".equals(action)) {
                listener.onCreated();
            } else if ("com.dravivan.action.adactivity.started".equals(action)) {
                listener.onStarted();
            } else if ("com.dravivan.action.adactivity.resumed".equals(action)) {
                listener.onResumed();
            } else if ("com.dravivan.action.adactivity.paused".equals(action)) {
                listener.onPaused();
            } else if ("com.dravivan.action.adactivity.stopped".equals(action)) {
                listener.onStopped();
            } else if ("com.dravivan.action.adactivity.destroyed".equals(action)) {
                listener.onDestroyed();
            } else if ("com.dravivan.action.adactivity.configurationChanged".equals(action)) {
                try {
                    // Read from the "broadcast_ad_configuration" extra. A null value skips the
                    // callback, and a failed read is logged rather than thrown.
                    Configuration configuration = intent.getParcelableExtra("broadcast_ad_configuration");
                    if (configuration != null) {
                        listener.onConfigurationChanged(configuration);
                    }
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AdActivityLifecycleReceiver]  receive onConfigurationChanged Failed: ", e));
                }
            }
        }
    }
}

/*
 * Receives the lifecycle broadcasts an AdActivity sends and forwards each one to a Listener
 * method, for a single broadcast identifier. getIntentFilter registers the seven action strings.
 * onReceive drops intents whose broadcastIdentifier extra differs from the one given to the
 * constructor, then maps the action to a callback. The action strings must match the ones
 * AdActivity passes to broadcastLifecycle for any event to be delivered.
 */
package com.vallania.sdk.flow.components;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.BaseBroadcastReceiver;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * A BroadcastReceiver that listens for lifecycle events of an AdActivity and
 * dispatches them to a {@link Listener}.
 */
public class AdActivityLifecycleReceiver extends BaseBroadcastReceiver {

    /**
     * Callback interface for AdActivity lifecycle events.
     */
    public interface Listener {
        void onCreated();

        void onStarted();

        void onResumed();

        void onPaused();

        void onStopped();

        void onDestroyed();

        /**
         * Called only when the intent carries a non-null configuration extra.
         */
        void onConfigurationChanged(Configuration newConfig);
    }


    /**
     * May be null, in which case every broadcast is ignored.
     */
    public final Listener listener;

    public AdActivityLifecycleReceiver(long broadcastIdentifier, Listener listener) {
        super(broadcastIdentifier);
        this.listener = listener;
    }

    @Override
    public final IntentFilter getIntentFilter() {
        // Kept in step with onReceive: an action added here without a matching branch below would
        // be received but ignored.
        IntentFilter filter = new IntentFilter();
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
        if (listener == null) return;

        long receivedId = intent.getLongExtra("broadcastIdentifier", -1);
        // An intent without the extra yields -1, so it only matches a receiver built with -1; a
        // receiver for id 7, for example, ignores it.
        if (broadcastId != receivedId) return;

        String action = intent.getAction();
        // Actions outside the seven listed fall through without any callback.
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
            // Reading the parcelable can throw; the failure is logged and the listener is not
            // called.
            try {
                Configuration ad_configuration = intent.getParcelableExtra("broadcast_ad_configuration");

                if(ad_configuration != null){
                    listener.onConfigurationChanged(ad_configuration);
                }
            }catch (Exception exception) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdActivityLifecycleReceiver]  receive onConfigurationChanged Failed: ", exception));
            }
        }
    }
}

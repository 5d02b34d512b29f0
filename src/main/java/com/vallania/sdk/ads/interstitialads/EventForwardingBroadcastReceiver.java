/*
 * Receives interstitial events for one broadcast identifier. Every instance shares one
 * IntentFilter holding four interstitial actions: fail, show, dismiss and click.
 */
package com.vallania.sdk.ads.interstitialads;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.vallania.sdk.base.common.BaseBroadcastReceiver;

public class EventForwardingBroadcastReceiver extends BaseBroadcastReceiver {

    public static IntentFilter intentFilter;

    public EventForwardingBroadcastReceiver(long broadcastIdentifier) {
        super(broadcastIdentifier);
    }

    @Override
    public final IntentFilter getIntentFilter() {
        // The filter is built on the first call and then reused by every instance, because the
        // field is static.
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.dravivan.action.interstitial.fail");
            intentFilter.addAction("com.dravivan.action.interstitial.show");
            intentFilter.addAction("com.dravivan.action.interstitial.dismiss");
            intentFilter.addAction("com.dravivan.action.interstitial.click");
        }

        return intentFilter;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
    }
}

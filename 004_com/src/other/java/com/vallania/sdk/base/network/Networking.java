/*
 * Lazily builds three process-wide Volley request queues, each backed by its own OkHttpClient
 * through OkHttpStack and tagged with a QueueType. Only the campaign queue attaches an OkHttp
 * event listener. Each getter returns the cached queue once it exists, so the Context matters only
 * on the first call. It also routes a monitor callback into the NetworkMonitor singleton.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.network.volley.RequestQueue;
import okhttp3.OkHttpClient;

public class Networking {

    /**
     * Volatile, so a queue assigned on one thread is visible to getters on other threads.
     */
    public static volatile RequestQueue campaginQueue;
    public static volatile RequestQueue trackingQueue;
    public static volatile RequestQueue otherQueue;

    public static RequestQueue getCampaginRequestQueue(Context context) {
        if (campaginQueue == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Campaign traffic is the only traffic whose OkHttp call events reach
            // CampaignNetworkListener.
            builder.eventListenerFactory = new CampaignNetworkListener();
            OkHttpClient okHttpClient = new OkHttpClient(builder);
            campaginQueue = com.vallania.sdk.base.network.volley.toolbox.Volley.newRequestQueue(context,
                    new com.vallania.sdk.base.network.volley.OkHttpStack(okHttpClient), QueueType.CAMPAGIN);
        }
        return campaginQueue;
    }

    public static RequestQueue getTrackingRequestQueue(Context context) {
        if (trackingQueue == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            OkHttpClient okHttpClient = new OkHttpClient(builder);
            trackingQueue = com.vallania.sdk.base.network.volley.toolbox.Volley.newRequestQueue(context,
                    new com.vallania.sdk.base.network.volley.OkHttpStack(okHttpClient), QueueType.TRACKING);
        }
        return trackingQueue;
    }

    public static RequestQueue getOtherRequestQueue(Context context) {
        if (otherQueue == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            OkHttpClient okHttpClient = new OkHttpClient(builder);
            otherQueue = com.vallania.sdk.base.network.volley.toolbox.Volley.newRequestQueue(context,
                    new com.vallania.sdk.base.network.volley.OkHttpStack(okHttpClient), QueueType.OTHER);
        }
        return otherQueue;
    }

    /**
     * Setting a callback replaces any earlier one, because the NetworkMonitor singleton holds a
     * single callback field.
     */
    public static void setNetworkMonitorCallback(NetworkMonitorCallback networkMonitorCallback) {
        NetworkMonitor.getInstance().callback = networkMonitorCallback;
    }
}

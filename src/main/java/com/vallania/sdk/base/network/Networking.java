/*
 * Builds and hands out the SDK's Volley request queues, each on its own HTTP stack. The campaign
 * and setting queues use OkHttp with per-host network monitoring, the other queue uses plain
 * OkHttp, and the tracking queues use either OkHttp or HttpURLConnection. Callers get queues
 * through the getters, which read a static queue field from a holder class. Unless the
 * httpProtocol setting is 1, the campaign, setting and other clients are limited to HTTP/1.1,
 * while the tracking OkHttp client always is. The network monitor callback is held only through a
 * weak reference.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.volley.RequestQueue;
import com.vallania.sdk.base.network.volley.toolbox.BaseHttpStack;
import com.vallania.sdk.base.network.volley.toolbox.HurlStack;
import com.vallania.sdk.base.network.volley.toolbox.Volley;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class Networking {

    //============================================================================================
    // Campaign Queue   Ad request
    //============================================================================================
    private Networking(){
    }

    public static RequestQueue getCampaignRequestQueue(){
        return CampaignQueueHolder.queue;
    }

    static RequestQueue createCampaignQueue(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The factory creates one listener per call, chosen by the request host. If the monitor
        // lookup throws, the call runs with EventListener.NONE instead of failing.
        EventListener.Factory eventListenerFactory = call -> {
            try {
                String host = call.request().url().host();
                return NetworkMonitorHolder.getInstance().createEventListener(host);
            } catch (Exception ignored) {}
            return EventListener.NONE;
        };
        if (eventListenerFactory != null) {
            builder.eventListenerFactory(eventListenerFactory);
        }else{
            throw new NullPointerException("eventListenerFactory == null");
        }

        setOkhttpProtocols(builder);
        OkHttpClient client = builder.build();
        // Responses on this queue are read with a BufferPool, while the other queue passes null.
        BaseHttpStack stack = new com.vallania.sdk.base.network.volley.OkHttpStack(client, new BufferPool());
        // The queue is bound to the application context held by AppContextHolder.
        return Volley.newRequestQueue(AppContextHolder.getInstance().getContext(), stack, QueueType.CAMPAGIN);
    }

    //============================================================================================
    // Setting Queue
    //============================================================================================
    public static RequestQueue getSettingRequestQueue(){
        return SettingQueueHolder.queue;
    }

    /**
     * Built the same way as the campaign queue but with a separate OkHttpClient and BufferPool, so
     * the two queues share no client instance.
     */
    static RequestQueue createSettingQueue(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        EventListener.Factory eventListenerFactory = call -> {
            try {
                String host = call.request().url().host();
                return NetworkMonitorHolder.getInstance().createEventListener(host);
            } catch (Exception ignored) {}
            return EventListener.NONE;
        };
        if (eventListenerFactory != null) {
            builder.eventListenerFactory(eventListenerFactory);
        }else{
            throw new NullPointerException("eventListenerFactory == null");
        }
        setOkhttpProtocols(builder);
        OkHttpClient client = builder.build();
        BaseHttpStack stack = new com.vallania.sdk.base.network.volley.OkHttpStack(client, new BufferPool());
        return Volley.newRequestQueue(AppContextHolder.getInstance().getContext(), stack, QueueType.CAMPAGIN);
    }

    //============================================================================================
    // Other Queue
    //============================================================================================
    public static  RequestQueue getOtherRequestQueue(){
        return OtherQueueHolder.queue;
    }
    /**
     * No event listener factory is set here, so requests on this queue are not reported to the
     * network monitor.
     */
    static RequestQueue createOtherRequestQueue(){
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        setOkhttpProtocols(builder);
        final OkHttpClient okHttpClient = builder.build();
        BaseHttpStack stack = new com.vallania.sdk.base.network.volley.OkHttpStack(okHttpClient, null);
        return Volley.newRequestQueue(AppContextHolder.getInstance().getContext(), stack, QueueType.OTHER);
    }

    //============================================================================================
    // Tracking Queue
    //============================================================================================

    public static  RequestQueue getTrackingRequestQueue(){
        // useHttpUrlConnection equal to 1 selects the HurlStack queue; any other value, including
        // 0, selects the OkHttp queue. The setting is read on every call, so a change applies to
        // later lookups.
        if(SettingsHolder.appSettings.response.useHttpUrlConnection!=1){
            return TrackingDefaultQueueHolder.queue;
        }else{
            return TrackingFallbackQueueHolder.queue;
        }
    }

    /**
     * isFallback picks HurlStack, which uses the platform HttpURLConnection; otherwise the queue
     * gets an OkHttp client fixed to HTTP/1.1, whatever the httpProtocol setting says.
     */
    static RequestQueue createTrackingQueue(boolean isFallback){
        BaseHttpStack stack = null;
        if (isFallback){
            stack = new HurlStack();
        }else{
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            List<Protocol> protocols = Collections.singletonList(Protocol.HTTP_1_1);
            builder.protocols(protocols);
            final OkHttpClient okHttpClient = builder.build();
            stack = new com.vallania.sdk.base.network.volley.OkHttpStack(okHttpClient, new BufferPool());
        }
        return Volley.newRequestQueue(AppContextHolder.getInstance().getContext(), stack, QueueType.TRACKING);
    }


    //============================================================================================
    // Network Monitor
    //============================================================================================
    public static void  setNetworkMonitorCallback(NetworkMonitorCallback callback){
        // Only a weak reference is kept, so the caller must hold the callback strongly for it to
        // keep receiving events. Each call replaces the earlier callback.
        NetworkMonitorHolder monitorHolder = NetworkMonitorHolder.getInstance();
        monitorHolder.callbackRef = new WeakReference<>(callback);
    }




    //============================================================================================
    // Protocols
    //============================================================================================
    private static void setOkhttpProtocols(OkHttpClient.Builder builder){
        // A value of 1 keeps OkHttp's default protocol list; any other value restricts the client
        // to HTTP/1.1. For example, 0 turns off HTTP/2.
        if (SettingsHolder.appSettings.response.httpProtocol == 1) {
            return;
        }

        List<Protocol> protocols = Collections.singletonList(Protocol.HTTP_1_1);
        builder.protocols(protocols);
    }




}

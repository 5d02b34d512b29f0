package com.vallania.sdk.base.network.volley.toolbox;

import android.content.Context;

import com.vallania.sdk.base.network.QueueType;
import com.vallania.sdk.base.network.volley.RequestQueue;

/**
 * Builds a started request queue over an HTTP stack.
 */
public final class Volley {
    private Volley() {
    }

    /**
     * The SDK keeps no HTTP cache, so the queue gets none.
     */
    public static RequestQueue newRequestQueue(Context context, BaseHttpStack stack, QueueType queueType) {
        RequestQueue queue = new RequestQueue(new BasicNetwork(stack), null, queueType.netRequestType);
        queue.start();
        return queue;
    }
}

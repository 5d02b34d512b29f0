package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.executor.ChainableRunnable;

import java.io.IOException;

/**
 * Runs one direct OkHttp call on an executor thread and hands its parsed result, or its error, to
 * the callback.
 */
public final class DirectRequestTask implements ChainableRunnable {
    public final ResponseParser parser;
    public final BidCallback callback;
    public final okhttp3.Call call;

    public DirectRequestTask(ResponseParser parser, BidCallback callback, okhttp3.Call call) {
        this.parser = parser;
        this.callback = callback;
        this.call = call;
    }

    @Override
    public void run() {
        OkHttpDirectRequester.dispatchResponse(parser, callback, call);
    }

    @Override
    public void onRejected() {
        callback.onError(new IOException("threadPool rejected"));
    }
}

/*
 * An Executor that posts each runnable to a Handler on the main looper, so it runs later on the UI
 * thread.
 */
package com.vallania.sdk.base.network.volley;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Posts runnables to the main thread.
 */
public final class MainThreadPoster implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}

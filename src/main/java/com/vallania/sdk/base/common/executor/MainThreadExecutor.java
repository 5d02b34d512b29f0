package com.vallania.sdk.base.common.executor;

import android.os.Handler;
import android.os.Looper;

public class MainThreadExecutor {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** the same handler, under the name other callers use */
    public final Handler handler = mainHandler;

    /**
     * On the main thread the task runs at once and any throwable is swallowed. From other threads
     * it is posted without that guard.
     */
    public final void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try{
                r.run();
            }catch (Throwable ignore){

            }
        } else {
            mainHandler.post(r);
        }
    }

    // the same main-thread hand-off under the names other callers use
    public final void execute(Runnable r) {
        runOnMain(r);
    }

    public final void submit(Runnable r) {
        runOnMain(r);
    }

    public final boolean post(Runnable r) {
        return mainHandler.post(r);
    }

    /** posted to the main thread, so it runs after the caller returns */
    public final boolean executeDelay(Runnable r) {
        return mainHandler.post(r);
    }

    public final boolean executeDelay(Runnable r, long delayMillis) {
        return mainHandler.postDelayed(r, delayMillis);
    }

    public final void removeSafeCallbacks(Runnable r) {
        if (r != null) {
            mainHandler.removeCallbacks(r);
        }
    }
}

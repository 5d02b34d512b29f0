package com.vallania.sdk.base.common.executor;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadExecutor {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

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

}

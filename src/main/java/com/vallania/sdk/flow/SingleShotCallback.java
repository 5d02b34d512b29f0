/*
 * Wraps a SubSceneCallback so that a component's success or error is delivered at most once. The
 * flag, handler and timeout Runnable come from the caller, so the flag can be shared with the
 * timeout task, and whichever side claims it first wins. The winner cancels the pending timeout
 * and runs the wrapped callback directly on the main thread or posts it to the handler.
 * Intermediate events bypass the flag and go to the manager with the sub-scene's context.
 */
package com.vallania.sdk.flow;

import android.os.Handler;
import android.os.Looper;

import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SingleShotCallback implements IComponent.ComponentCallback {
    // 使用AtomicBoolean确保只调用一次
    public final AtomicBoolean invoked;
    /**
     * removeCallbacks cancels timeoutTask only if it was posted to this same handler.
     */
    public final Handler handler;
    public final Runnable timeoutTask;
    public final SubSceneCallback callback;

    public SingleShotCallback(AtomicBoolean invoked, Handler handler, Runnable timeoutTask, SubSceneCallback callback) {
        this.invoked = invoked;
        this.handler = handler;
        this.timeoutTask = timeoutTask;
        this.callback = callback;
    }


    @Override
    public void onComplete() {
        // 确保只调用一次
        if (invoked.compareAndSet(false, true)) {
            // 取消超时任务
            handler.removeCallbacks(timeoutTask);
            // Off the main thread, delivery is posted to the handler's looper, so the wrapped
            // callback runs after this method returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onComplete();
            } else {
                handler.post(() -> {
                    callback.onComplete();
                });
            }
        }
    }

    @Override
    public void onError(ComponentError error) {
        // 确保只调用一次
        if (invoked.compareAndSet(false, true)) {
            // 取消超时任务
            handler.removeCallbacks(timeoutTask);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onError(error);
            } else {
                handler.post(() -> {
                    callback.onError(error);
                });
            }
        }
    }

    @Override
    public void onEvent(ComponentIntermediateState s) {
        // Not guarded by the flag, so events still pass through after a result or a timeout.
        this.callback.executor.handleIntermediateState(s, this.callback.sceneContext);
    }
}

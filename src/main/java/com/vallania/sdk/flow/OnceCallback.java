/*
 * Lets only the first of completion or error reach a SubSceneCallback. A shared AtomicBoolean
 * picks the winner, which cancels the pending timeout task. The winner then runs the event
 * directly when on the main thread and otherwise posts it to the handler. Results bypass this
 * guard.
 */
package com.vallania.sdk.flow;

import android.os.Handler;
import android.os.Looper;

import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.SceneState;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OnceCallback implements IComponent.ComponentCallback {
    public final AtomicBoolean done;
    public final Handler handler;
    public final Runnable timeoutTask;
    public final SubSceneCallback callback;

    public OnceCallback(AtomicBoolean done, Handler handler, Runnable timeoutTask, SubSceneCallback callback) {
        this.done = done;
        this.handler = handler;
        this.timeoutTask = timeoutTask;
        this.callback = callback;
    }

    @Override
    public final void onComplete() {
        // compareAndSet flips the flag once, so any later completion or error from anything
        // sharing the flag is dropped.
        if (done.compareAndSet(false, true)) {
            handler.removeCallbacks(timeoutTask);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onComplete();
            } else {
                handler.post(() -> callback.onComplete());
            }
        }
    }

    @Override
    public final void onError(ComponentError error) {
        if (done.compareAndSet(false, true)) {
            handler.removeCallbacks(timeoutTask);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onError(error);
            } else {
                handler.post(() -> callback.onError(error));
            }
        }
    }

    @Override
    public final void onResult(SceneState result) {
        // Results pass through on every call, even after done is set, using the wrapped callback's
        // context.
        callback.sceneExecutor.handleState(result, callback.context);
    }
}

/*
 * Wraps a component callback so completion and error results reach it on the main thread. If the
 * caller is already on the main looper, the wrapped callback is invoked directly; otherwise the
 * call is posted to the shared main handler. Intermediate states are forwarded at once on the
 * caller's thread. Exceptions from a direct call or from posting are logged, not rethrown; a
 * posted call runs later, outside these try blocks.
 */
package com.vallania.sdk.flow.executor;

import android.os.Looper;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

public final class MainThreadCallback implements IComponent.ComponentCallback, FlowExecutor, ComponentExecutor {
    public final IComponent.ComponentCallback callback;

    public MainThreadCallback(IComponent.ComponentCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onEvent(ComponentIntermediateState request) {
        try {
            callback.onIntermediateState(request);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [DefaultComponentExecutor]  wrapCallback onIntermediateState callBack Failed: ", e));
        }
    }

    @Override
    public final void onComplete() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onComplete();
                return;
            }
            // When posted, onComplete runs only after this method has returned.
            DefaultComponentExecutor.mainHandler.post(callback::onComplete);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [DefaultComponentExecutor]  wrapCallback onComplete callBack Failed: ", e));
        }
    }

    @Override
    public final void onError(ComponentError error) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onError(error);
                return;
            }
            DefaultComponentExecutor.mainHandler.post(() -> callback.onError(error));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [DefaultComponentExecutor]  wrapCallback onError callBack Failed: ", e));
        }
    }
}

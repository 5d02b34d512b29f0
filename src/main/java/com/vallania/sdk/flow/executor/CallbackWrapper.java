/*
 * Wraps a component callback so onComplete and onError reach the delegate on the main thread,
 * calling it directly when already there and posting to the shared main handler otherwise. onEvent
 * forwards the state to the delegate's onIntermediateState on the calling thread without a thread
 * hop. Exceptions are logged and not rethrown.
 */
package com.vallania.sdk.flow.executor;

import android.os.Looper;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.IComponent.ComponentCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

public final class CallbackWrapper implements ComponentCallback {
    public final ComponentCallback delegate;

    public CallbackWrapper(ComponentCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onComplete() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()){
                delegate.onComplete();
            }else {
                // When posted, the delegate runs later outside this try, so only a throw from the
                // post itself or from a direct call is logged here.
                DefaultComponentExecutor.mainHandler.post(delegate::onComplete);
            }
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,ErrorFormatter.format("    >> [DefaultComponentExecutor]  wrapCallback onComplete callBack Failed: ",e));
        }
    }

    @Override
    public final void onError(ComponentError e) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()){
                delegate.onError(e);
            }else {
                DefaultComponentExecutor.mainHandler.post(() -> delegate.onError(e));
            }
        }catch (Exception ex){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,ErrorFormatter.format("    >> [DefaultComponentExecutor]  wrapCallback onError callBack Failed: ",ex));
        }
    }

    @Override
    public final void onEvent(ComponentIntermediateState state) {
        try {
            // Not moved to the main thread, so the delegate sees intermediate states on whatever
            // thread the component reports them from.
            delegate.onIntermediateState(state);
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,ErrorFormatter.format("    >> [DefaultComponentExecutor]  wrapCallback onIntermediateState callBack Failed: ",e));
        }
    }
}

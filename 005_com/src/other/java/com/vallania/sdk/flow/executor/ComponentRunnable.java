/*
 * Wraps one component run as a task for the shared thread pool. run hands the stored component,
 * context, callback and params to DefaultComponentExecutor.runOnBackground. onRejected reports a
 * too-many-tasks error to the callback when the pool refuses the task.
 */
package com.vallania.sdk.flow.executor;

import com.vallania.sdk.base.common.executor.ChainableRunnable;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

import org.json.JSONObject;

public final class ComponentRunnable implements ChainableRunnable {
    public final IComponent.ComponentCallback callback;
    public final ComponentContext context;
    public final IComponent component;
    public final JSONObject params;

    public ComponentRunnable(DefaultComponentExecutor defaultComponentExecutor, IComponent.ComponentCallback onCompleteCallback,
                             IComponent component, ComponentContext context, JSONObject params) {
        this.callback = onCompleteCallback;
        this.component = component;
        this.context = context;
        this.params = params;
    }

    @Override
    public final void run() {
        DefaultComponentExecutor.runOnBackground(this.component, this.context, this.callback, this.params);
    }

    @Override
    public final void onRejected() {
        if (callback == null) {
            return;
        }
        String msg = "Rejected Error on background executing component: ";
        // The class name only decorates the message. Any failure reading it is swallowed, so the
        // error still reaches the callback.
        try {
            if (this.component != null) {
                msg += this.component.getClass().getSimpleName();
            }
        } catch (Throwable ignore) {
        }
        this.callback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_TOO_MANY_TASKS, msg));
    }

}

/*
 * Packs the arguments of one background component run so ExecutorManager can execute it as a
 * Runnable when threadMode is 1.
 */
package com.vallania.sdk.flow.executor;

import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.components.IComponent.ComponentCallback;
import com.vallania.sdk.flow.context.ComponentContext;

import org.json.JSONObject;

public final class ComponentRunnable implements Runnable {

    public final IComponent component;
    public final ComponentContext context;
    public final ComponentCallback callback;
    public final JSONObject params ;
    public final DefaultComponentExecutor executor;

    public ComponentRunnable(DefaultComponentExecutor executor,IComponent component, ComponentContext context, ComponentCallback callback, JSONObject params) {
        this.executor = executor;
        this.component = component;
        this.context = context;
        this.callback = callback;
        this.params = params;

    }

    @Override
    public final void run() {
        // Goes through the static runOnBackground, so this path wraps the callback and reports
        // failures the same way as the worker-handler path.
        DefaultComponentExecutor.runOnBackground( component,  context,  callback,  params);
    }

}

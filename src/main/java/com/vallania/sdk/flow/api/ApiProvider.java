package com.vallania.sdk.flow.api;

import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

/**
 * One API of the ad flow ("VideoPlayer", "Storage", "Tracking", ...), registered from the flow
 * config's apiProviders and called by ApiRegistry for "@{Provider.method(param)}".
 */
public interface ApiProvider {
    void execute(String methodName, Object param, ComponentIntermediateState request,
                 ComponentContext context, boolean async, ApiResultCallback callback);

    // execute under the names components use when they call a provider directly.
    default void invoke(String methodName, Object param, ComponentIntermediateState request,
                        ComponentContext context, boolean async, ApiResultCallback callback) {
        execute(methodName, param, request, context, async, callback);
    }

    default void dispatch(String methodName, Object param, ComponentIntermediateState request,
                          ComponentContext context, boolean async, ApiResultCallback callback) {
        execute(methodName, param, request, context, async, callback);
    }

    default void callApi(String methodName, Object param, ComponentIntermediateState request,
                         ComponentContext context, boolean async, ApiResultCallback callback) {
        execute(methodName, param, request, context, async, callback);
    }

    default void call(String methodName, Object param, ComponentIntermediateState request,
                      ComponentContext context, boolean async, ApiResultCallback callback) {
        execute(methodName, param, request, context, async, callback);
    }
}

package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import org.json.JSONObject;

public interface IComponent {

     void start(ComponentContext context, CallbackWrapper executor, JSONObject config);

     /**
      * Callback a component uses to report completion, intermediate events such as web view
      * requests, or an error.
      */
     interface ComponentCallback {
          void onComplete();
          void onEvent(ComponentIntermediateState componentName);
          void onError(ComponentError errorCode);
     }
}

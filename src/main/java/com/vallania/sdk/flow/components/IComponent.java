/*
 * Defines the contract for a flow component: execute receives a context, a main-thread callback
 * and a JSON config, and ComponentCallback carries its results back as completion, intermediate
 * state or error. Three abstract callback methods do the real work, and every default method
 * forwards to one of them, so an implementer only writes those three.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import org.json.JSONObject;

public interface IComponent {

     void execute(ComponentContext context, MainThreadCallback executor, JSONObject config);

     /**
      * Callback a component uses to report completion, intermediate events such as web view
      * requests, or an error.
      */
     interface ComponentCallback {
          /**
           * All eight no-argument defaults below call this method, so overriding onComplete alone
           * covers each of those names.
           */
          void onComplete();
          /**
           * Each of the six one-argument defaults passes its state here unchanged.
           */
          void onEvent(ComponentIntermediateState componentName);
          /**
           * No default forwards to onError.
           */
          void onError(ComponentError errorCode);

          // The names the other versions' components call for the same two reports.
          default void onSuccess() { onComplete(); }
          default void complete() { onComplete(); }
          default void finish() { onComplete(); }
          default void finishComponent() { onComplete(); }
          default void close() { onComplete(); }
          default void run() { onComplete(); }
          default void invoke() { onComplete(); }
          default void callback() { onComplete(); }
          /**
           * Overriding any single default cuts that name off from onEvent or onComplete, while the
           * other names keep forwarding.
           */
          default void onIntermediateState(ComponentIntermediateState state) { onEvent(state); }
          default void dispatch(ComponentIntermediateState state) { onEvent(state); }
          default void sendEvent(ComponentIntermediateState state) { onEvent(state); }
          default void post(ComponentIntermediateState state) { onEvent(state); }
          default void handle(ComponentIntermediateState state) { onEvent(state); }
          default void execute(ComponentIntermediateState state) { onEvent(state); }
     }
}

/*
 * Runs on the main thread to dispatch the end card state chosen by EndCardCacheCheckTask through
 * the component's context. It does nothing if that context is null.
 */
package com.vallania.sdk.flow.components;

class EndCardDispatchTask implements Runnable {
   public final String endCardState;
   public final EndCardComponent endCardComponent;

   public EndCardDispatchTask(EndCardComponent component, String endCardState) {
      this.endCardComponent = component;
      this.endCardState = endCardState;
   }

   @Override
   public final void run() {
      if (this.endCardComponent.context == null) {
         return;
      }

      this.endCardComponent.context.dispatch(this.endCardState);
   }
}

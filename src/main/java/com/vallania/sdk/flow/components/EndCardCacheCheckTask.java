/*
 * Checks in the background whether an end card image is already in the file cache. It chooses
 * endcard1_native when either lookup finds the image and endcard2_display otherwise. The chosen
 * state is then posted to the main thread through EndCardDispatchTask.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.executor.MainThread;

class EndCardCacheCheckTask implements Runnable {
   public final String imageUrl;
   public final EndCardComponent endCardComponent;

   public EndCardCacheCheckTask(EndCardComponent component, String imageUrl) {
      this.endCardComponent = component;
      this.imageUrl = imageUrl;
   }

   @Override
   public final void run() {
      boolean cacheExists = FileCache.isCached(100, this.imageUrl) || FileCache.isCachedFile(100, this.imageUrl);
      String endCardState = cacheExists ? "endcard1_native" : "endcard2_display";
      MainThread.instance.post(new EndCardDispatchTask(this.endCardComponent, endCardState));
   }
}

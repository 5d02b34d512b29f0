/*
 * Applies the orientation the bridge asks for, then reports the resulting orientation and lock
 * flag back to the ad by injecting a JavaScript call into that bridge's web view.
 */
package com.vallania.sdk.base.common.mraid;

/**
 * 
 * orientation runnable
 */
public final class OrientationRunnable implements Runnable {

  public final MraidOwner owner;
  public final MraidBridge callback;

  public OrientationRunnable(MraidOwner mraidOwner, MraidBridge callback) {
    this.owner = mraidOwner;
    this.callback = callback;
  }

  @Override
  public final void run() {
    owner.adView.setMRAIDOrientation(callback);
    String orientation = owner.adView.getOrientation();
    boolean locked = owner.adView.getOrientationLocked();
    // If getOrientation returned portrait and the lock is false, the script is
    // mraid.setCurrentAppOrientation({orientation:'portrait',locked:false});
    StringBuilder oJs = new StringBuilder();
    oJs.append("mraid.setCurrentAppOrientation")
        .append("({orientation:'")
        .append(orientation).append("',locked:")
        .append(locked).append("});");
    callback.webView.injectJavaScript(oJs.toString());
  }
}

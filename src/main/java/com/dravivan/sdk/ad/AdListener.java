package com.dravivan.sdk.ad;

/** Marks the public ad listeners (interstitial, rewarded video, banner). */
public interface AdListener {
}

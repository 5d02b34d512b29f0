package com.vallania.sdk.callbacks;

import com.vallania.sdk.ads.nativead.NativeAd;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.model.ComponentError;

/** The native ad's events: the base ad events plus the start, the loaded ad, the show error and leaving the app. */
public interface AdCallbackExtra extends AdCallback {

    void onAdStart(DravivanIds ids);

    void onAdComplete(DravivanIds ids, NativeAd nativeAd);

    void onLeaveApp(DravivanIds ids);

    void onShowError(DravivanIds ids, ComponentError error);
}

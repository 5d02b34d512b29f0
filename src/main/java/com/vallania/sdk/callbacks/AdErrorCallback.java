package com.vallania.sdk.callbacks;

import android.view.View;

import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * The banner's events: the base ad events plus the loaded banner view, the show error and leaving
 * the app. AppLeaveAdCallback is the public form.
 */
public interface AdErrorCallback extends AdCallback {

    void onAdComplete(DravivanIds dravivanIds, View view);

    void onShowError(DravivanIds ids, ComponentError error);

    void onLeaveApp(DravivanIds ids);
}

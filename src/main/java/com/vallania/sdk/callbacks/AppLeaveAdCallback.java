/*
 * Adds to AdErrorCallback a completion that hands over a View, a show error with its
 * ComponentError, and onLeaveApp.
 */
package com.vallania.sdk.callbacks;

import android.view.View;

import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.model.ComponentError;

public interface AppLeaveAdCallback extends AdErrorCallback {

    void onAdComplete(DravivanIds dravivanIds, View view);

    void onShowError(DravivanIds ids, ComponentError error);

    void onLeaveApp(DravivanIds ids);
}

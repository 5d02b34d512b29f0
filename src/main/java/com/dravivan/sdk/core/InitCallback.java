/*
 * Two-outcome callback: onSuccess carries no data, onError carries a ComponentError.
 */
package com.dravivan.sdk.core;

import androidx.annotation.Keep;

import com.vallania.sdk.flow.model.ComponentError;

@Keep
public interface InitCallback {
    void onSuccess();
    void onError(ComponentError error);
}

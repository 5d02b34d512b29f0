/*
 * Contract for a container that shows an end card: implementers supply the hosting Activity and
 * take an EndCardActions listener, while web-view loading and ad-response handling default to
 * doing nothing.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;

import com.vallania.sdk.base.common.view.AdWebViewHost;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.IAdContainer;

public interface EndCardHost extends IAdContainer {

    Activity getActivity();

    void setEndCardListener(EndCardActions listener);

    default void loadWebView(AdWebViewHost baseAdView, EndCardPresenter callback) {}

    /**
     * Defaults to null, so callers must cope with a host that has no ad view.
     */
    default AdWebViewHost getAdView(){
        return null;
    }

    default void onAdResponse(AdResponse session){

    }
}

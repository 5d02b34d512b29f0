/*
 * Wraps an AdController created with the INTERSTITIAL type for one unit id. Loading, bid loading,
 * showing and the readiness check all go through that controller. The constructor also puts the
 * application context into AppContextHolder when the holder has none, so later SDK code has a
 * context.
 */
package com.vallania.sdk.ads.interstitialads;

import android.content.Context;

import com.vallania.sdk.base.common.AdController;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.callbacks.VideoAdCallback;

import java.util.Map;

public class DravivanInterstitialVideoAd {
    AdController controller;

    public DravivanInterstitialVideoAd(Context context, String unitId) {
        // The holder is filled only when empty, and only from a non-null context.
        if (AppContextHolder.getInstance().getContext() == null && context != null) {
            AppContextHolder.getInstance().context = context.getApplicationContext();
        }
        // The field is always null at this point in the constructor, so a new controller is
        // created for every instance.
        if (null == this.controller) {
            this.controller = new AdController(CommonConstants.INTERSTITIAL, unitId);
        }

    }

    public void load(Map extraParams) {
        if (controller != null) {
            controller.loadAdWithExtras(extraParams);
        }
    }


    public void loadByBid(String bidToken, Map extraParams) {
        if (controller != null) {
            controller.loadByBid(bidToken, extraParams);
        }
    }

    public void show(String placementId) {
        if (controller != null) {
            controller.show();
        }
    }


    public boolean isReady() {
        return controller.checkReady();
    }

    public void setAdCallbacks(VideoAdCallback callbacks) {
        if (controller != null) controller.callback = callbacks;
    }

    public void setVideoMute(int setting) {
        if (controller != null) controller.setAdType(setting);
    }
}

/*
 * Wraps a BannerAdController created for one unit id and exposes load, bid-based load, callbacks
 * and destroy. Both load paths mark the call as developer-initiated and apply the extras before
 * the precondition check. They call loadAd only when the check returns false. Any exception from
 * the controller is logged rather than thrown.
 */
package com.vallania.sdk.ads.banner;

import com.vallania.sdk.base.common.BannerAdController;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.callbacks.AppLeaveAdCallback;

import java.util.Map;

public class DravivanBannerAd {
    private final BannerAdController controller;

    public DravivanBannerAd(String unitId) {
        controller = new BannerAdController(unitId);
    }

    public void load(Map<String, Object> extrasMap) {
        if (controller != null) {
            // Set before the extras are applied and before the check, so the controller sees the
            // call as developer-initiated during both.
            controller.isDevCall = true;
            try {
                controller.applyExtras(extrasMap);
                // A true result means load should not go ahead, and the call returns without
                // loading or any callback from this method.
                if (!controller.checkLoadPreconditions(null, false)) {
                    controller.loadAd(null, extrasMap, false);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorFormatter.format("    >> [BannerAdController] load Failed: ", e));
            }
        }
    }

    public void loadByBid(String bidToken, Map<String, Object> extrasMap) {
        if (controller != null) {
            controller.isDevCall = true;
            try {
                controller.applyExtras(extrasMap);
                if (!controller.checkLoadPreconditions(bidToken, true)) {
                    // The token is written to both the controller and its ids before loadAd, so
                    // both hold the same token for this load.
                    controller.bidToken = bidToken;
                    DravivanIds ids = controller.ids;
                    if (ids != null) {
                        ids.setBidToken(bidToken);
                    }
                    controller.loadAd(bidToken, extrasMap, false);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorFormatter.format("    >> [BannerAdController] loadByBid Failed: ", e));
            }
        }
    }

    // a banner counts as ready as soon as its controller exists
    public boolean isReady() {
        return controller != null;
    }

    public void setAdCallbacks(AppLeaveAdCallback callbacks) {
        if (controller != null) controller.callback = callbacks;
    }

    /**
     * Only the callbacks are cleared; the controller is kept, and isReady still returns true
     * afterwards.
     */
    public void destroy() {
        setAdCallbacks(null);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "    >> [DravivanBannerAd] Destroyed");
    }

}

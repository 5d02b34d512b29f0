/*
 * Exposes interstitial ads through static calls keyed by a unit id. Each call looks up the SDK's
 * interstitial handler for that id through DravivanSDKManager and forwards the request to it; when
 * the lookup yields null, the call does nothing or returns false. Readiness and show checks accept
 * either a bare unit id, which is wrapped into a DravivanIds, or a DravivanIds itself. Loads go to
 * load with optional extras, or to loadByBid when a bid token is given. setAdListener adapts the
 * handler's callbacks into InterstitialAdListener calls, and destroy(unitId) asks the manager to
 * release that unit's handler.
 */
package com.dravivan.sdk.ad.interstitial;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vallania.sdk.ads.interstitialads.DravivanInterstitialVideoAd;
import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.DravivanSDKManager;
import com.vallania.sdk.callbacks.InterstitialAdCallbacks;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

public class InterstitialAd {

    /**
     * Resolves through DravivanSDKManager with the context held by ContextHolder; may return null,
     * which every caller treats as a no-op.
     */
    private static DravivanInterstitialVideoAd getLoadHandler(@NonNull String unitId) {
        // The context and the handler are looked up again on every call, and this class keeps
        // nothing from earlier calls.
        return DravivanSDKManager.createInterstitialVideoAd(ContextHolder.getInstance().getContext(), unitId);
    }

    /**
     * Used to check whether the unitId of the Ads is ready for AD display.
     */
    @Deprecated
    public static boolean isReady(@NonNull String unitId) {
        // The built ids carry only the unit id, so readiness is asked for the unit alone and the
        // other DravivanIds fields keep their defaults.
        DravivanIds ids = new DravivanIds();
        ids.setUnitId(unitId);
        return isReady(ids);
    }

    /**
     * Used to check whether the unitId of the Ads is ready for AD display.
     */
    public static boolean isReady(DravivanIds ids) {
        // A null ids, or a null or empty unit id, answers false before the manager is consulted;
        // for example, isReady("") returns false with no handler lookup.
        if (ids == null || TextUtils.isEmpty(ids.getUnitId())) {
            return false;
        }
        DravivanInterstitialVideoAd loadHandler = getLoadHandler(ids.getUnitId());
        if (loadHandler == null) {
            return false;
        }
        // The handler decides readiness and receives the full ids, not just the unit id.
        return loadHandler.isReady(ids);
    }

    /**
     * Load an Interstitial ad for the provided unit id.
     */
    public static void loadAd(@NonNull String unitId, Map extrasData) {
        // Unlike isReady and showAd, this method does not check the unit id for emptiness; it goes
        // straight to the manager lookup.
        DravivanInterstitialVideoAd loadHandler = getLoadHandler(unitId);
        if (loadHandler == null) {
            return;
        }
        // Extras reach the plain load path unchanged, null included.
        loadHandler.load(extrasData);
    }

    /**
     * Load an Interstitial ad for the provided unit id.
     */
    public static void loadAd(@NonNull String unitId) {
        DravivanInterstitialVideoAd loadHandler = getLoadHandler(unitId);
        if (loadHandler == null) {
            return;
        }
        // This behaves the same as the Map overload given null extras.
        loadHandler.load(null);
    }


    /**
     * A bid token switches the request from load to loadByBid; this form sends no extras.
     */
    public static void loadAd(@NonNull String unitId, @NonNull String bidToken) {
        DravivanInterstitialVideoAd loadHandler = getLoadHandler(unitId);
        if (loadHandler == null) {
            return;
        }
        loadHandler.loadByBid(bidToken, null);
    }

    public static void loadAd(@NonNull String unitId, @NonNull String bidToken, Map extrasData) {
        DravivanInterstitialVideoAd loadHandler = getLoadHandler(unitId);
        if (loadHandler == null) {
            return;
        }
        // This takes the same bid path as the two-string form, but forwards the caller's extras.
        loadHandler.loadByBid(bidToken, extrasData);
    }


    public static float getCachedAdPrice(@NonNull String unitId) {
        return 0;
    }

    public static void setLocalExtra(@NonNull String unitId, @NonNull Map<String, Object> localExtra) {
        localExtra.put("test", "testdata");
    }

    @Deprecated
    public static void showAd(@NonNull String unitId) {
        // The unit id is wrapped as in the deprecated isReady, and the call then passes the same
        // checks as the DravivanIds form.
        DravivanIds ids = new DravivanIds();
        ids.setUnitId(unitId);
        showAd(ids);
    }

    public static void showAd(DravivanIds ids) {
        // A null ids or an empty unit id makes show a silent no-op, and no error callback is
        // raised from here.
        if (ids == null || TextUtils.isEmpty(ids.getUnitId())) {
            return;
        }

        DravivanInterstitialVideoAd loadHandler = getLoadHandler(ids.getUnitId());
        if (loadHandler == null) {
            return;
        }
        // The handler gets the full ids, so any extra fields the caller set reach the show call.
        loadHandler.show(ids);
    }

    public static void setAdListener(@NonNull String unitId, @NonNull final InterstitialAdListener listener) {
        // With no handler for this unit, this call registers nothing and the listener is never
        // attached.
        DravivanInterstitialVideoAd loadHandler = getLoadHandler(unitId);
        if (loadHandler == null) {
            return;
        }

        // Each SDK event goes to both listener overloads, the string unit id first and then the
        // full DravivanIds. Any Throwable from the listener is swallowed here, so a throw in the
        // first overload skips the second one and never reaches the SDK.
        loadHandler.setAdCallbacks(new InterstitialAdCallbacks() {
            public void onAdStart(DravivanIds ids) {
                try {
                    if (listener != null) {
                        // There is no null check on ids: a null ids throws on getUnitId, the catch
                        // below swallows it, and no listener method runs. The same holds in every
                        // callback here.
                        listener.onAdStart(ids.getUnitId());
                        listener.onAdStart(ids);
                    }
                } catch (Throwable e) {

                }
            }

            @Override
            public void onAdComplete(DravivanIds ids) {
                try {
                    if (listener != null) {
                        // The SDK's complete event is reported to the listener as a successful
                        // load.
                        listener.onAdLoadSuccess(ids.getUnitId());
                        listener.onAdLoadSuccess(ids);
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            public void onAdError(DravivanIds ids, ComponentError error) {
                try {
                    if (listener != null) {
                        // The string form gets the error rebuilt as the local Error type from its
                        // code and message, while the ids form gets the original ComponentError. A
                        // null error throws before either call and is swallowed.
                        listener.onAdLoadFailed(ids.getUnitId(), new com.dravivan.sdk.ad.utils.error.Error(error.getErrorCode(), error.getMessage()));
                        listener.onAdLoadFailed(ids, error);
                    }
                } catch (Throwable e) {

                }
            }

            @Override
            public void onAdSkip(DravivanIds ids) {
                try {
                    if (listener != null) {
                        listener.onAdSkip(ids.getUnitId());
                        listener.onAdSkip(ids);
                    }
                } catch (Throwable e) {

                }

            }

            @Override
            public void onAdClick(DravivanIds ids) {
                try {
                    if (listener != null) {
                        listener.onAdClicked(ids.getUnitId());
                        listener.onAdClicked(ids);
                    }
                } catch (Throwable e) {

                }

            }

            @Override
            public void onAdShow(DravivanIds ids) {
                try {
                    if (listener != null) {
                        listener.onAdDisplayed(ids.getUnitId());
                        listener.onAdDisplayed(ids);
                    }
                } catch (Throwable e) {

                }
            }

            @Override
            public void onEndCardShow(DravivanIds ids) {
                try {
                    if (listener != null) {
                        listener.onEndCardShow(ids.getUnitId());
                        listener.onEndCardShow(ids);
                    }
                } catch (Throwable e) {

                }
            }

            @Override
            public void onAdClose(DravivanIds ids) {
                try {
                    if (listener != null) {
                        listener.onAdClosed(ids.getUnitId());
                        listener.onAdClosed(ids);
                    }
                } catch (Throwable e) {
                }

            }

            @Override
            public void onShowError(DravivanIds ids, ComponentError error) {
                try {
                    if (listener != null) {
                        // Show failures use the same error conversion as load failures but go to
                        // onAdDisplayFailed, so the listener can tell a failed show from a failed
                        // load.
                        listener.onAdDisplayFailed(ids.getUnitId(), new com.dravivan.sdk.ad.utils.error.Error(error.getErrorCode(), error.getMessage()));
                        listener.onAdDisplayFailed(ids, error);
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            public void onVideoComplete(DravivanIds ids) {

            }
        });
    }

    /**
     * Destroy associated resources.
     */
    @Deprecated
    public static void destroy() {

    }

    /**
     * Destroy associated resources.
     */
    public static void destroy(@NonNull String unitId) {
        // Release is keyed by unit id alone; later calls for that id go back through the manager
        // lookup.
        DravivanSDKManager.releaseInterstitialVideoHandler(unitId);
    }
}

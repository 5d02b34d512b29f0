package com.dravivan.sdk.ad.interstitial;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vallania.sdk.ads.interstitialads.DravivanInterstitialVideoAd;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.DravivanSDKManager;
import com.vallania.sdk.callbacks.InterstitialAdCallbacks;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

/**
 * Static facade: every call looks up the SDK handler for the unit id, using the holder's
 * application context.
 */
public class InterstitialAd {

    private static DravivanInterstitialVideoAd getLoadHandler(@NonNull String unitId) {
        Context mContext = AppContextHolder.getInstance().getContext();
        return DravivanSDKManager.createInterstitialVideoAd(mContext, unitId);
    }

    /**
     * Retrieves whether the interstitial ad is ready
     *
     * @return <p>if true, the ad has been loaded
     * <p>false, the ad can be loaded
     * @see InterstitialAd#isReady(DravivanIds)
     * @deprecated please use {@link InterstitialAd#isReady(DravivanIds)}
     */
    @Deprecated
    public static boolean isReady(@NonNull String unitId) {
        DravivanIds dravivanIds = new DravivanIds();
        dravivanIds.setUnitId(unitId);
        return isReady(dravivanIds);
    }

    /**
     * Retrieves whether the interstitial ad is ready
     *
     * @return <p>if true, the ad has been loaded
     * <p>false, the ad can be loaded
     */
    public static boolean isReady(DravivanIds dravivanIds) {
        // A null ids object or an empty unit id reports not ready without looking up a handler.
        if (dravivanIds == null || TextUtils.isEmpty(dravivanIds.getUnitId())) {
            return false;
        }
        // A null handler also means not ready.
        DravivanInterstitialVideoAd interstitialAd = getLoadHandler(dravivanIds.getUnitId());
        if (interstitialAd == null) {
            return false;
        }
        return interstitialAd.isReady(dravivanIds);
    }

    /**
     * 预加载广告
     */
    public static void loadAd(@NonNull String unitId, Map localExtra) {
        // The String-based loads skip the empty-id check that isReady and showAd(DravivanIds, Map)
        // perform. A null handler turns the call into a silent no-op.
        DravivanInterstitialVideoAd interstitialAd = getLoadHandler(unitId);
        if (interstitialAd == null) {
            return;
        }
        interstitialAd.load(localExtra);
    }

    /**
     * 预加载广告
     *
     * @param unitId AdUnitId ID in the SDK
     */
    public static void loadAd(@NonNull String unitId) {
        DravivanInterstitialVideoAd interstitialAd = getLoadHandler(unitId);
        if (interstitialAd == null) {
            return;
        }
        // Passes null extras to the SDK instead of an empty map.
        interstitialAd.load(null);
    }

    /**
     * 预加载广告
     *
     * @param unitId AdUnitId ID in the SDK
     * @param bidId  bid ID
     */
    public static void loadAd(@NonNull String unitId, @NonNull String bidId) {
        DravivanInterstitialVideoAd interstitialAd = getLoadHandler(unitId);
        if (interstitialAd == null) {
            return;
        }
        // Loads the ad for the given bid id, with null extras.
        interstitialAd.loadByBid(bidId, null);
    }

    public static void loadAd(@NonNull String unitId, @NonNull String bid, Map localExtra) {
        DravivanInterstitialVideoAd interstitialAd = getLoadHandler(unitId);
        if (interstitialAd == null) {
            return;
        }
        interstitialAd.loadByBid(bid, localExtra);
    }

    public static float getCachedAdPrice(@NonNull String unitId) {
        return 0;
    }

    public static void setLocalExtra(@NonNull String unitId, @NonNull Map<String, Object> customData) {
        customData.put("test", "testdata");
    }

    /**
     * Display interstitial ads
     *
     * @param unitId AdUnitId ID in the SDK
     * @deprecated please use {@link InterstitialAd#showAd(DravivanIds)}
     */
    @Deprecated
    public static void showAd(@NonNull String unitId) {
        showAd(unitId, null);
    }

    /**
     * Display interstitial ads
     *
     * @param unitId AdUnitId ID in the SDK
     * @deprecated please use {@link InterstitialAd#showAd(DravivanIds, Map)}
     */
    @Deprecated
    public static void showAd(@NonNull String unitId, Map<String, Object> customMap) {
        // Wraps the string id in a DravivanIds and delegates to showAd(DravivanIds, Map).
        DravivanIds dravivanIds = new DravivanIds();
        dravivanIds.setUnitId(unitId);
        showAd(dravivanIds, customMap);
    }

    /**
     * Display interstitial ads
     */
    public static void showAd(DravivanIds dravivanIds) {
        showAd(dravivanIds, null);
    }

    /**
     * Display interstitial ads
     */
    public static void showAd(DravivanIds dravivanIds, Map<String, Object> customMap) {
        // Null ids or an empty unit id return without showing anything.
        if (dravivanIds == null || TextUtils.isEmpty(dravivanIds.getUnitId())) {
            return;
        }
        DravivanInterstitialVideoAd interstitialAd = getLoadHandler(dravivanIds.getUnitId());
        if (interstitialAd == null) {
            return;
        }
        interstitialAd.show(dravivanIds, customMap);
    }

    /**
     * Set monitor callback
     */
    public static void setAdListener(@NonNull String unitId, @NonNull InterstitialAdListener listener) {
        DravivanInterstitialVideoAd interstitialAd = getLoadHandler(unitId);
        if (interstitialAd == null) {
            return;
        }
        // The listener is captured by this callback object. Each event calls the unit-id overload
        // first, then the DravivanIds overload. All throwables are swallowed, so an exception from
        // the listener, or null ids or error, stops that dispatch without reaching the SDK.
        interstitialAd.setAdCallbacks(new InterstitialAdCallbacks() {
            @Override
            public void onAdComplete(DravivanIds dravivanIds) {
                try {
                    InterstitialAdListener tempListener = listener;
                    if (tempListener != null) {
                        tempListener.onAdLoadSuccess(dravivanIds.getUnitId());
                        tempListener.onAdLoadSuccess(dravivanIds);
                    }
                } catch (Throwable ignored) {
                }
            }

            public void onAdStart(DravivanIds dravivanIds) {
                try {
                    InterstitialAdListener tempListener = listener;
                    if (tempListener != null) {
                        tempListener.onAdStart(dravivanIds.getUnitId());
                        tempListener.onAdStart(dravivanIds);
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onAdSkip(DravivanIds dravivanIds) {
                try {
                    InterstitialAdListener tempListener = listener;
                    if (tempListener != null) {
                        tempListener.onAdSkip(dravivanIds.getUnitId());
                        tempListener.onAdSkip(dravivanIds);
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onVideoComplete(DravivanIds dravivanIds) {
            }

            @Override
            public void onAdError(DravivanIds dravivanIds, ComponentError error) {
                try {
                    InterstitialAdListener tempListener = listener;
                    if (tempListener != null) {
                        // The ComponentError is converted to an Error for the string overload. The
                        // original error goes to the DravivanIds overload.
                        tempListener.onAdLoadFailed(dravivanIds.getUnitId(),
                                new com.dravivan.sdk.ad.utils.error.Error(error.getErrorCode(), error.getMessage()));

                        tempListener.onAdLoadFailed(dravivanIds, error);
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onAdClose(DravivanIds dravivanIds) {
                try {
                    InterstitialAdListener tempListener = listener;
                    if (tempListener != null) {
                        tempListener.onAdClosed(dravivanIds.getUnitId());
                        tempListener.onAdClosed(dravivanIds);
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onAdClick(DravivanIds dravivanIds) {
                try {
                    InterstitialAdListener tempListener = listener;
                    if (tempListener != null) {
                        tempListener.onAdClicked(dravivanIds.getUnitId());
                        tempListener.onAdClicked(dravivanIds);
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onAdShow(DravivanIds dravivanIds) {
                try {
                    InterstitialAdListener tempListener = listener;
                    if (tempListener != null) {
                        tempListener.onAdDisplayed(dravivanIds.getUnitId());

                        tempListener.onAdDisplayed(dravivanIds);
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onShowError(DravivanIds dravivanIds, ComponentError error) {
                try {
                    InterstitialAdListener tempListener = listener;
                    if (tempListener != null) {
                        tempListener.onAdDisplayFailed(dravivanIds.getUnitId(),
                                new com.dravivan.sdk.ad.utils.error.Error(error.getErrorCode(), error.getMessage()));

                        tempListener.onAdDisplayFailed(dravivanIds, error);
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onEndCardShow(DravivanIds dravivanIds) {
                try {
                    InterstitialAdListener tempListener = listener;
                    if (tempListener != null) {
                        tempListener.onEndCardShow(dravivanIds.getUnitId());
                        tempListener.onEndCardShow(dravivanIds);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Destroy ad-related resources
     */
    public static void destroy(@NonNull String unitId) {

        // Releases only through the SDK manager. No handler is looked up here.
        DravivanSDKManager.releaseInterstitialVideoHandler(unitId);
    }

    /**
     * Destroy ad-related resources
     *
     * @deprecated please use {@link InterstitialAd#destroy(String)}
     */
    @Deprecated
    public static void destroy() {
    }
}

/*
 * Wraps one DravivanBannerAd in a FrameLayout. The constructor registers bannerAdCallBacks on the
 * ad, and loadAd starts a request. When a load completes, the callbacks swap in the delivered
 * content view, resize this container to match it and pass each event to the BannerAdListener
 * through its String and DravivanIds overloads. mCurrentContentView is the state shared by the
 * callbacks, destroy and the detach listener, and destroyContext tears it down. destroy clears the
 * listener at once and schedules view and ad teardown afterwards.
 */
package com.dravivan.sdk.ad.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.ads.banner.DravivanBannerAd;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.callbacks.AdErrorCallback;
import com.vallania.sdk.flow.components.BannerBaseComponent;
import com.vallania.sdk.flow.components.banner.VisibilityTrackingView;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts the banner content view that DravivanBannerAd delivers, sizes itself to that view, and
 * passes ad events on to the BannerAdListener.
 */
@SuppressLint("ViewConstructor")
public class BannerAd extends FrameLayout implements View.OnAttachStateChangeListener {
    /**
     * Shared by every instance; it goes up by one for each completion that carries a view and each
     * load error, and nothing here decrements it.
     */
    public static AtomicInteger bannerAdCount = new AtomicInteger();
    private BannerAdListener mListener;
    private final BannerAdOptions mAdOptions;
    /**
     * Extra load parameters; loadAd creates the map lazily, or setLocalExtra replaces it.
     */
    private Map<String, Object> mLocalExtra = null;
    private final DravivanBannerAd mBannerImp;
    /**
     * The content view delivered most recently; only destroy sets it back to null, so after a
     * close it still refers to the torn-down view.
     */
    private View mCurrentContentView;

    /**
     * Resolves the context the view is built on: the application context of the given context, or
     * the holder's app context when none is given, so the layout is built on an application
     * context rather than on a passed-in Activity.
     */
    private static Context getSafeContext(Context context) {
        Context app;
        if (context == null) {
            app = AppContextHolder.getInstance().getAppContext();
        } else {
            app = context.getApplicationContext();
        }
        return app;
    }

    public BannerAd(@NonNull Context context, @NonNull BannerAdOptions adOptions) {
        super(getSafeContext(context));
        // getSafeContext has already let super run with a null context, so the null check can only
        // come after the superclass constructor.
        if (context == null || adOptions == null) {
            throw new NullPointerException("context or adOptions is null");
        }

        mAdOptions = adOptions;
        mBannerImp = new DravivanBannerAd(adOptions.getPlacementId());
        setBackgroundColor(Color.WHITE);
        mBannerImp.setAdCallbacks(bannerAdCallBacks);
        this.addOnAttachStateChangeListener(this);
    }

    public void setAdListener(BannerAdListener listener) {
        this.mListener = listener;
    }

    /**
     * Always reports 0; nothing here reads a price from the loaded ad.
     */
    public float getAdPrice() {
        return 0;
    }

    public void loadAd() {
        if (mLocalExtra == null) {
            mLocalExtra = new HashMap<>();
        }
        if (mAdOptions != null) {
            // can_close_ad is written before every request, so it overwrites any value a caller
            // stored under that key, and with setLocalExtra it changes the caller's own map.
            mLocalExtra.put("can_close_ad", mAdOptions.isCanCloseAd());
        }
        if (mBannerImp != null) {
            mBannerImp.load(mLocalExtra);
        }
    }

    /**
     * Works the same as loadAd() but requests through a bid token, such as one returned by
     * DravivanAds.getBiddingToken.
     */
    public void loadAd(String bidToken) {
        if (mLocalExtra == null) {
            mLocalExtra = new HashMap<>();
        }
        if (mAdOptions != null) {
            mLocalExtra.put("can_close_ad", mAdOptions.isCanCloseAd());
        }
        if (mBannerImp != null) {
            mBannerImp.loadByBid(bidToken, mLocalExtra);
        }
    }

    /**
     * Replaces the map wholesale; passing null makes the next load start from a new map that holds
     * only can_close_ad.
     */
    public void setLocalExtra(Map<String, Object> localExtra) {
        mLocalExtra = localExtra;
    }

    /**
     * View teardown runs on the main thread and ad teardown on the IO pool, but the listener is
     * cleared at once on the calling thread, so callbacks that arrive before the tasks run reach
     * nobody.
     */
    public void destroy() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread because it detaches a view, and the ad itself is
                // destroyed only afterwards, because the IO task is queued from inside this
                // runnable.
                destroyContext(mCurrentContentView,   "dev");
                mCurrentContentView = null;
                ExecutorHub.poolManager.executeIO(new Runnable() {
                    @Override
                    public void run() {
                        if (mBannerImp != null) {
                            mBannerImp.destroy();
                        }
                    }
                });
            }
        });
        mListener = null;
    }

    /**
     * Because this is a field initializer, it already exists when the constructor registers it
     * with mBannerImp.setAdCallbacks.
     */
    AdErrorCallback bannerAdCallBacks = new AdErrorCallback() {
        @Override
        public void onAdComplete(DravivanIds ids) {

        }

        @Override
        public void onAdComplete(DravivanIds ids, View contentView) {
            // The result is counted before the try, so a failure further down still counts it.
            bannerAdCount.incrementAndGet();
            try {
                // The previous content view is torn down with reason sdk_ad_complete before the
                // new one takes its place in mCurrentContentView.
                destroyContext(mCurrentContentView, "sdk_ad_complete");
                mCurrentContentView = contentView;
                BannerAdListener listener = mListener;
                // The view is attached only when a listener is set and the view has no parent;
                // otherwise it is stored in mCurrentContentView but never added to this layout.
                if (listener != null && contentView != null && contentView.getParent() == null) {
                    // Size this container to match the content view
                    ViewGroup.LayoutParams overrideLayoutParams = contentView.getLayoutParams();
                    // Copies the content view's width and height onto this container, creating
                    // params if it has none; content params of 320 x 50 px give this layout 320 x
                    // 50 px.
                    ViewGroup.LayoutParams layoutParams = getLayoutParams();
                    if (layoutParams == null) {
                        setLayoutParams(new ViewGroup.LayoutParams(overrideLayoutParams.width, overrideLayoutParams.height));
                    } else {
                        layoutParams.width = overrideLayoutParams.width;
                        layoutParams.height = overrideLayoutParams.height;
                        setLayoutParams(layoutParams);
                    }
                    // Clears any earlier child before the new view goes in; the three ready
                    // overloads are then called in order: unit id, ids with this view, and ids
                    // alone.
                    removeAllViews();
                    addView(contentView);
                    listener.onBannerAdReady(ids.getUnitId(), BannerAd.this);
                    listener.onBannerAdReady(ids, BannerAd.this);
                    listener.onBannerAdReady(ids);
                }
            } catch (Throwable e) {
                // Any throwable from sizing, adding or the listener is logged instead of reaching
                // the ad.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed on onAdComplete in BannerAd", e);
            }
        }

        public void onAdStart(DravivanIds ids) {

        }

        @Override
        public void onAdClick(DravivanIds ids) {
            try {
                BannerAdListener listener = mListener;
                if (listener != null) {
                    // A null ids gives the String overload "", while the DravivanIds overload gets
                    // null.
                    listener.onBannerAdClicked(ids == null ? "" : ids.getUnitId());
                    listener.onBannerAdClicked(ids);
                }
            } catch (Throwable ignore) {
            }
        }

        @Override
        public void onAdShow(DravivanIds ids) {
            try {
                BannerAdListener listener = mListener;
                if (listener != null) {
                    listener.onBannerAdShow(ids == null ? "" : ids.getUnitId());
                    listener.onBannerAdShow(ids);
                }
            } catch (Throwable ignore) {
            }
        }

        @Override
        public void onAdClose(DravivanIds ids) {
            try {
                BannerAdListener listener = mListener;
                if (listener != null) {
                    listener.onBannerAdClosed(ids == null ? "" : ids.getUnitId());
                    listener.onBannerAdClosed(ids);
                }
                // The content view is torn down even when no listener is set, and only after the
                // listener has heard of the close.
                destroyContext(mCurrentContentView, "user");
            } catch (Throwable ignore) {
            }
        }

        @Override
        public void onLeaveApp(DravivanIds ids) {
            try {
                BannerAdListener listener = mListener;
                if (listener != null) {
                    listener.onBannerAdLeaveApp(ids);
                }
            } catch (Throwable ignore) {
            }
        }

        @Override
        public void onAdError(DravivanIds ids, ComponentError adError) {
            // Counted in the same way as a completion.
            bannerAdCount.incrementAndGet();
            try {
                BannerAdListener listener = mListener;
                if (listener != null) {
                    listener.onBannerAdFailed(ids == null ? "" : ids.getUnitId(),
                            adError == null ? null : new com.dravivan.sdk.ad.utils.error.Error(adError.getErrorCode(), adError.getMessage()));
                    listener.onBannerAdFailed(ids, adError);
                }
            } catch (Throwable ignore) {
            }
        }

        @Override
        public void onShowError(DravivanIds ids, ComponentError adError) {
            try {
                // showErrorMode comes from the view settings and is sent in a tracking event
                // before the view or the listener is touched.
                int showErrorMode = AdSettingManager.viewSettings.get().showErrorMode;
                try {
                    TrackEventData eventData = new TrackEventData(null, "show_error_recycleview");
                    eventData.putExtraData("show_error_recycleview", showErrorMode);
                    TrackManager.getInstance().track(eventData);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerTrackerHelper] trackShowErrorRecycleView Failed: ", e));
                }
                // Mode 1 tears the content view down before the listener is told; any other mode
                // leaves it in place.
                if (showErrorMode == 1) {
                    destroyContext(mCurrentContentView, "show_error");
                }
                BannerAdListener listener = mListener;
                if (listener != null) {
                    listener.onBannerAdShowFailed(ids == null? "" : ids.getUnitId(),
                            adError == null ? null : new com.dravivan.sdk.ad.utils.error.Error(adError.getErrorCode(), adError.getMessage()));
                    listener.onBannerAdShowFailed(ids, adError);
                }
            } catch (Throwable ignored) {
            }
        }

    };

    /**
     * Acts only on VisibilityTrackingView content: it first tells the view why it is being
     * destroyed, then removes it from its parent. Each step has its own try, so a failure in the
     * first still lets the removal run. Null and other view types are left untouched.
     */
    private void destroyContext(View currentContentView, String why){
        if (currentContentView != null && currentContentView instanceof VisibilityTrackingView) {
            try {
                ((VisibilityTrackingView) currentContentView).destroyWithReason(why);
            } catch (Exception ignored) {}

            try {
                ViewParent parent = currentContentView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(currentContentView);
                }
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull View v) {
        // no-op
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull View v) {
        // Only with detachMode 1 does this end the OM session of the component tagged on the
        // content view; the view itself stays in place and mCurrentContentView is kept.
        if (mCurrentContentView != null && mCurrentContentView instanceof VisibilityTrackingView) {
            try {
                Object tag = ((VisibilityTrackingView) mCurrentContentView).getDravivanTag();
                if (tag instanceof BannerBaseComponent) {
                    BannerBaseComponent component = (BannerBaseComponent) tag;
                    int detachMode = AdSettingManager.viewSettings.get().detachMode;
                    if (detachMode == 1 && component.componentContext != null) {
                        OmsdkUtils.destroyOmSession(component.componentContext);
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // no-op
    }
}

/*
 * Hosts a single SDK banner inside a FrameLayout and relays its results to one BannerAdListener.
 * loadAd passes an extras map, always carrying "can_close_ad", to the DravivanBannerAd built in
 * the constructor. The SDK answers through bannerAdCallBacks: on a completed load the new content
 * view replaces the old one and the container takes its size, while the other events are forwarded
 * to the listener's overloads. mCurrentContentView and mListener are shared between the public
 * methods and these callbacks. destroy clears the listener at once and defers releasing the view
 * and SDK object to a background executor.
 */
package com.dravivan.sdk.ad.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.ads.banner.DravivanBannerAd;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.executor.ExecutorProvider;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdTypeSettingHolder;
import com.vallania.sdk.callbacks.BannerAdCallbacks;
import com.vallania.sdk.flow.components.BannerBaseComponent;
import com.vallania.sdk.flow.components.banner.BannerContentView;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.FlowContextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("ViewConstructor")
public class BannerAd extends FrameLayout implements View.OnAttachStateChangeListener {


    /**
     * Static and shared by all instances; incremented only by onAdComplete(ids, view) and
     * onAdError, whether or not a listener is set.
     */
    public static AtomicInteger bannerAdCount = new AtomicInteger();

    private final BannerAdOptions mAdOptions;

    private BannerAdListener mListener;

    /**
     * Null until the first load or setLocalExtra; a map given to setLocalExtra is the same object
     * that later receives "can_close_ad".
     */
    private Map<String, Object> mLocalExtra = null;

    private final DravivanBannerAd mBannerImp;

    /**
     * Replaced on each completed load; destroyContext releases it and removes it from its parent.
     */
    private View mCurrentContentView;

    /**
     * A null context falls back to the holder's app context; otherwise the application context is
     * used, so the view is never built on the caller's context itself.
     */
    private static Context getSafeContext(Context context) {
        if (context == null) {
            return AppContextHolder.getInstance().getContext();
        } else {
            return context.getApplicationContext();
        }
    }

    public BannerAd(@NonNull Context context, @NonNull BannerAdOptions adOptions) {
        // The super call must come first, so the null check follows it; getSafeContext keeps super
        // from receiving null, letting the explicit exception below report the problem.
        super(getSafeContext(context));

        if (context == null || adOptions == null) {
            throw new NullPointerException("context or adOptions is null");
        }

        this.mAdOptions = adOptions;
        mBannerImp = new DravivanBannerAd(mAdOptions.getPlacementId());
        setBackgroundColor(Color.WHITE);
        // Callbacks are attached before any load, so no result arrives without a handler.
        mBannerImp.setAdCallbacks(bannerAdCallBacks);
        // Registers for its own attach state so detaching from the window reaches
        // onViewDetachedFromWindow.
        this.addOnAttachStateChangeListener(this);
    }


    /**
     * Set event callback
     */
    public void setAdListener(BannerAdListener listener) {
        this.mListener = listener;
    }


    /**
     * Creates the extras map lazily, records the close flag, then starts a load for the placement.
     */
    public void loadAd() {
        if (mLocalExtra == null) {
            mLocalExtra = new HashMap<>();
        }

        if (mAdOptions != null) {
            mLocalExtra.put("can_close_ad", mAdOptions.isCanCloseAd());
        }
        if (mBannerImp != null) {
            mBannerImp.load(mLocalExtra);
        }
    }

    /**
     * Same as loadAd() but loads through the given bid token with loadByBid.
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

    public void setLocalExtra(Map<String, Object> extra) {
        mLocalExtra = extra;
    }

    /**
     * Teardown runs on the task executor, but the listener is cleared now on the calling thread,
     * so callbacks arriving after this returns find mListener null and are not forwarded.
     */
    public void destroy() {
        ExecutorProvider.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                destroyContext(mCurrentContentView, "dev");
                mCurrentContentView = null;
                if (mBannerImp != null) {
                    mBannerImp.destroy();
                }
            }
        });

        this.mListener = null;

    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
    }

    /**
     * Always reports a price of 0.
     */
    public float getAdPrice() {
        return 0;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull View view) {
    }

    /**
     * Acts only when the current content is a BannerContentView tagged with a BannerBaseComponent
     * and the detachRecycle setting is 1; its flow context then goes to
     * FlowContextUtils.handleDetach. Any exception is swallowed.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull View view) {
        try {
            // Hand the current banner's flow context over on detach when enabled by settings
            View view1 = mCurrentContentView;
            if (view1 != null && view1 instanceof BannerContentView) {
                Object tag = ((BannerContentView)view1).getDravivanTag();
                if (tag instanceof BannerBaseComponent) {
                    BannerBaseComponent component = (BannerBaseComponent)tag;
                    if (1 == AdTypeSettingHolder.Companion.getInstance().detachRecycle) {
                        FlowContext flowContext = component.flowContext;
                        if (flowContext != null) {
                            FlowContextUtils.handleDetach(flowContext);
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Ignores null and views that are not BannerContentView. Release and removal sit in separate
     * try blocks, so the view is still detached from its parent when release throws.
     */
    private void destroyContext(View view, String reason) {
        if (view != null && view instanceof BannerContentView) {
            try {
                ((BannerContentView)view).release(reason);
            } catch (Exception err) {
            }

            // Remove from the window view
            try {
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup)parent).removeView(view);
                }
            } catch (Exception ignored) {
            }
        }
    }

    BannerAdCallbacks bannerAdCallBacks = new BannerAdCallbacks() {
        public void onAdStart(DravivanIds dravivanIds) {
        }

        @Override
        public void onAdComplete(DravivanIds dravivanIds) {
        }

        @Override
        public void onAdComplete(DravivanIds dravivanIds, View view) {
            // Counted before anything else, even if showing the view later fails.
            bannerAdCount.incrementAndGet();
            try {
                // The old view is released with reason "sdk_ad_complete" before the field is
                // overwritten, since its reference is lost afterwards.
                destroyContext(mCurrentContentView, "sdk_ad_complete");
                mCurrentContentView = view;

                // The view is added only when a listener exists and the view has no parent;
                // otherwise it is stored but not shown, and no ready event fires.
                if (mListener != null && view != null) {
                    if (view.getParent() == null) { // parent is null
                        // The container copies the content's size, so for example 320 by 50
                        // content makes this layout 320 by 50; if it has no params yet, new ones
                        // are created.
                        ViewGroup.LayoutParams contentLayoutParam = view.getLayoutParams();
                        ViewGroup.LayoutParams parentLayoutParam = BannerAd.this.getLayoutParams();
                        if (parentLayoutParam == null) {
                            BannerAd.this.setLayoutParams(new ViewGroup.LayoutParams(contentLayoutParam.width,
                                    contentLayoutParam.height));
                        } else {
                            parentLayoutParam.width = contentLayoutParam.width;
                            parentLayoutParam.height = contentLayoutParam.height;
                            BannerAd.this.setLayoutParams(parentLayoutParam);
                        }

                        // Clears any earlier child so only the new banner is shown.
                        BannerAd.this.removeAllViews();
                        BannerAd.this.addView(view);

                        // All three ready overloads are called in this order for the same event.
                        mListener.onBannerAdReady(dravivanIds.getUnitId(), BannerAd.this);

                        mListener.onBannerAdReady(dravivanIds, BannerAd.this);

                        mListener.onBannerAdReady(dravivanIds);

                    }
                }
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed on onAdComplete in BannerAd", e);
            }
        }

        @Override
        public void onAdError(DravivanIds dravivanIds, ComponentError error) {
            bannerAdCount.incrementAndGet();
            try {
                if (mListener != null) {
                    // ComponentError becomes an Error for the unit-id overload; a null error gives
                    // null there, while the DravivanIds overload gets the original.
                    com.dravivan.sdk.ad.utils.error.Error maticoError = null;
                    if (error != null) {
                        maticoError = new com.dravivan.sdk.ad.utils.error.Error(error.getErrorCode(), error.getMessage());
                    }

                    BannerAdListener listener = mListener;
                    if (listener != null) {
                        // Null ids map to an empty unit id for the string overload.
                        String unitId = (dravivanIds != null) ? dravivanIds.getUnitId() : "";
                        listener.onBannerAdFailed(unitId, maticoError);
                        listener.onBannerAdFailed(dravivanIds, error);
                    }
                }
            } catch (Throwable err) {
            }
        }

        @Override
        public void onAdClose(DravivanIds dravivanIds) {
            try {
                if (mListener != null) {
                    BannerAdListener listener = mListener;
                    if (listener != null) {
                        String unitId = (dravivanIds != null) ? dravivanIds.getUnitId() : "";
                        listener.onBannerAdClosed(unitId);
                        listener.onBannerAdClosed(dravivanIds);
                    }
                }

                // Runs even without a listener, so closing always releases the shown view, with
                // reason "user".
                destroyContext(mCurrentContentView, "user");
            } catch (Throwable err) {
            }
        }

        @Override
        public void onAdClick(DravivanIds dravivanIds) {
            try {
                if (mListener != null) {
                    BannerAdListener listener = mListener;
                    if (listener != null) {
                        String unitId = (dravivanIds != null) ? dravivanIds.getUnitId() : "";
                        listener.onBannerAdClicked(unitId);
                        listener.onBannerAdClicked(dravivanIds);
                    }
                }
            } catch (Throwable err) {
            }
        }

        @Override
        public void onLeaveApp(DravivanIds dravivanIds) {
            try {
                if (mListener != null) {
                    BannerAdListener listener = mListener;
                    if (listener != null) {
                        // Only the DravivanIds overload exists for this event.
                        listener.onBannerAdLeaveApp(dravivanIds);
                    }
                }
            } catch (Throwable err) {
            }
        }

        @Override
        public void onAdShow(DravivanIds dravivanIds) {
            try {
                if (mListener != null) {
                    BannerAdListener listener = mListener;
                    if (listener != null) {
                        String unitId = (dravivanIds != null) ? dravivanIds.getUnitId() : "";
                        listener.onBannerAdShow(unitId);
                        listener.onBannerAdShow(dravivanIds);
                    }
                }
            } catch (Throwable err) {

            }
        }


        @Override
        public void onShowError(DravivanIds dravivanIds, ComponentError error) {
            try {
                // Reads the showErrorRecycle setting and reports it as a metric; a tracking
                // failure is logged and does not stop the rest.
                int adMode = AdTypeSettingHolder.Companion.getInstance().showErrorRecycle;
                try {
                    TrackEvent trackEvent = new TrackEvent(null, "show_error_recycleview");
                    trackEvent.addParam("show_error_recycleview", adMode);
                    TrackManager.getInstance().trackMetric(trackEvent);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            ErrorFormatter.format("    >> [BannerTrackerHelper] trackShowErrorRecycleView Failed: ", e));
                }
                // With mode 1 the failed view is released before the listener hears of the error.
                if (adMode == 1) {
                    destroyContext(mCurrentContentView, "show_error");
                }

                if (mListener != null) {
                    com.dravivan.sdk.ad.utils.error.Error maticoError = null;
                    if (error != null) {
                        maticoError = new com.dravivan.sdk.ad.utils.error.Error(error.getErrorCode(), error.getMessage());
                    }

                    BannerAdListener listener = mListener;
                    if (listener != null) {
                        // As in onAdError, the string overload gets the converted Error, and null
                        // ids become an empty unit id.
                        String unitId = (dravivanIds != null) ? dravivanIds.getUnitId() : "";
                        listener.onBannerAdShowFailed(unitId, maticoError);
                        listener.onBannerAdShowFailed(dravivanIds, error);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

    };
}

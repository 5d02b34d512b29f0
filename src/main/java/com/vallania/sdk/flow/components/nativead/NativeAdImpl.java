/*
 * Exposes one ad response as a native ad: text and image getters read the native part of the
 * response and fall back to empty values, bindViews hands the caller's views to the controller,
 * and destroy tears everything down. bindViews stores the media view, clickable views and this ad
 * in the shared component context, where destroyUiSafe later stops the visibility tracker,
 * destroys the component and removes those entries. Two atomic flags make binding and destroying
 * one-shot, and once destroyed the ad refuses to bind.
 */
package com.vallania.sdk.flow.components.nativead;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallania.sdk.ads.nativead.AdImage;
import com.vallania.sdk.ads.nativead.MediaContent;
import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.ads.nativead.NativeAd;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.NativeAdController;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.NativeResponse;
import com.vallania.sdk.callbacks.AdCallback;
import com.vallania.sdk.flow.api.ClickHandlerApiProvider;
import com.vallania.sdk.flow.components.NativeBaseComponent;
import com.vallania.sdk.flow.components.helper.ViewVisibilityTracker;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.utils.OmsdkUtils;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NativeAdImpl implements NativeAd {
    public ComponentContext context;
    @Nullable
    public NativeAdController presenter;
    public final AdResponse adResponse;

    public NativeAdViews container;

    @NonNull
    public final NativeMediaContent mediaContent;

    /**
     * Set by the first destroy; checked by bindViews so a destroyed ad never binds.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean();
    /**
     * Set by the first bindViews, even if that bind then reports an error, so later calls with
     * other views are ignored.
     */
    public final AtomicBoolean bound = new AtomicBoolean();

    public NativeAdImpl(NativeAdController presenter, ComponentContext context, AdResponse adResponse) {
        this.presenter = presenter;
        this.context = context;
        this.adResponse = adResponse;
        this.mediaContent = new NativeMediaContent(adResponse);
    }

    @Nullable
    public final NativeResponse getNativeResponse() {
        return adResponse == null ? null : adResponse.getNativeResponse();
    }

    /**
     * Static so it can run on a saved context after the ad has dropped its own reference. The
     * destroy type falls back to "dev" when the entry is missing, not a String or empty.
     */
    public static void destroyUiSafe(@Nullable ComponentContext ctx) {
        if (ctx == null) return;

        try {
            Object comp = ctx.get("native_component");

            Object typeObj = ctx.get("native_destroy_type");
            String type = typeObj instanceof String ? (String) typeObj : null;
            if (TextUtils.isEmpty(type)) {
                type = "dev";
            }

            if (comp instanceof NativeBaseComponent) {
                ((NativeBaseComponent) comp).destroy(type);
            }
            // Remove cached component
            ctx.remove("native_component");
            // The tracker is stopped before its entry is removed, so its listeners come off the
            // view.
            Object visibleTrackerObj = ctx.get("native_visible_tracker");
            if (visibleTrackerObj instanceof ViewVisibilityTracker) {
                ((ViewVisibilityTracker) visibleTrackerObj).stop();
            }
            ctx.remove("native_visible_tracker");
            // Remove cached component
            ctx.remove("native_ad");

            ctx.remove("native_clickable_views");
            ctx.remove("native_media_view");
            ctx.remove("native_destroy_type");

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeAdImpl] destroyUiSafe Failed: ", e));
        }
    }


    @Override
    public final String getHeadline() {
        try {
            // Returns an empty string, never null, when the response or its title is missing or a
            // call throws; the other text getters follow the same pattern.
            if (getNativeResponse() == null) return "";
            return getNativeResponse().getTitle() != null ? getNativeResponse().getTitle() : "";
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public final String getBody() {
        try {
            if (getNativeResponse() == null) return "";
            return getNativeResponse().getDescribeData() != null ? getNativeResponse().getDescribeData() : "";
        } catch (Exception e) {
        }
        return "";

    }

    @Override
    public final String getCallToAction() {
        try {
            if (getNativeResponse() == null) return "";
            return getNativeResponse().getCtaText() != null ? getNativeResponse().getCtaText() : "";
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public final AdImage getIcon() {
        // iconUrl stays empty when there is no native response, but a null from getIconUrl is
        // passed on as is; an image object is always returned.
        String iconUrl = "";
        try {
            if (getNativeResponse() != null) {
                iconUrl = getNativeResponse().getIconUrl();
            }
        } catch (Exception e) {
        }
        return new NativeAdImage(iconUrl);
    }


    @Override
    public final String getAdvertiser() {
        try {
            if (getNativeResponse() == null) return "";
            return getNativeResponse().getSponsoredData() != null ? getNativeResponse().getSponsoredData() : "";
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public final List getImages() {
        // One image per URL, in array order, with null entries kept; if a call throws partway, the
        // images built so far are returned.
        List<AdImage> images = new ArrayList<>();
        try {
            if (getNativeResponse() != null) {
                String[] urls = getNativeResponse().getImageUrls();
                if (urls != null) {
                    for (String url : urls) {
                        images.add(new NativeAdImage(url));
                    }
                }
            }
        } catch (Exception e) {
        }
        return images;
    }

    @NonNull
    @Override
    public final MediaContent getMediaContent() {
        return mediaContent;
    }

    @Override
    public final void bindViews(@NonNull ViewGroup root, @Nullable MediaView mediaView, @Nullable List clickableViews) {
        // The destroyed check comes first, so a destroyed ad never sets bound.
        if (destroyed.get()) return;
        if (!bound.compareAndSet(false, true)) return;
        container = new NativeAdViews(root, mediaView, clickableViews);
        NativeAdController controller = presenter;
        if (controller != null) {
            ComponentContext ctx = context;
            try {
                AdCallback adCallback = controller.callback;
                // A native video ad cannot be shown without a media view
                if (!TextUtils.equals((String) ctx.get("adType"), "native-video") || mediaView != null) {
                    // destroyUiSafe later removes all three of these entries along with the
                    // component and tracker.
                    ctx.put("native_media_view", mediaView);
                    ctx.put("native_clickable_views", clickableViews);
                    ctx.put("native_ad", this);
                    controller.startViewVisibleCheck(ctx, container);
                    return;
                }
                // Reached only for a native-video ad with no media view; the error goes out only
                // when the controller holds a callback, and bound stays set either way.
                if (adCallback != null) {
                    controller.onError(null, ComponentError.create(ComponentError.SHOW_FAILED_MISS_NATIVE_VIEW));
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeAdController] presenter start Failed: ", e));
            }
        }
    }


    @Override
    public final void handleAdChoiceClick() {
        // ort is 0 when there is no ad response; the response itself is still passed on even when
        // null, and any exception is dropped.
        int ort = 0;
        ClickHandlerCallback callback = new ClickHandlerCallback();
        try {
            if (adResponse != null) {
                ort = adResponse.getOrt();
            }
            ClickHandlerApiProvider.handleClickDirect(adResponse, CommonConstants.VALLANIA_URL, ort, callback);
        } catch (Exception e) {
        }
    }

    @Override
    public final void destroy() {
        // Only the first call proceeds. Context and container are copied to locals before the
        // fields are cleared, because the cleanup handed to ExecutorHub may run after this method
        // returns and still needs them.
        if (!destroyed.compareAndSet(false, true)) return;
        final ComponentContext localContext = context;
        final NativeAdViews localContainer = container;
        ExecutorHub.INSTANCE.execute(() -> {
            clearViews(localContext,localContainer);
        });
        // Clearing these drops the ad's references at once, whatever the executor's timing.
        context = null;
        presenter = null;
        container = null;
    }

    /**
     * Order: close the OM session, detach video callbacks, destroy the cached component and
     * tracker through destroyUiSafe, then strip click and touch listeners from the clickable views
     * and empty the media view. Any exception silently skips the remaining steps.
     */
    public final void clearViews(@Nullable ComponentContext localContext,@Nullable NativeAdViews localContainer) {
        try {
            OmsdkUtils.destroyOmSession(localContext);
            if (mediaContent != null) {
                mediaContent.videoController.callbacks = null;
            }
            destroyUiSafe(localContext);
            if (localContainer != null) {
                //clear click view
                List clickableViews = localContainer.clickableViews;
                if (clickableViews != null) {
                    for (View v : (List<View>) clickableViews) {
                        if (v != null) {
                            v.setOnClickListener(null);
                            v.setOnTouchListener(null);
                        }
                    }
                }
                MediaView mediaView = localContainer.mediaView;
                if (mediaView != null) {
                    mediaView.setOnClickListener(null);
                    mediaView.removeAllViews();
                }
            }
        } catch (Exception e) {
        }
    }
}

/*
 * Wraps one ad response as a native ad: text and image getters read its native part, and view
 * binding hands the views to a controller that runs the visibility check. Each text getter returns
 * an empty string instead of null or an exception. bindViews and destroy each act once, guarded by
 * atomic flags. Bound views and related objects are stored in the flow context under "native_*"
 * keys, and destroyUiSafe later reads those keys to destroy the component, stop the visibility
 * tracker and remove the entries. destroy copies the context and binding, clears its fields and
 * leaves the cleanup to a background task.
 */
package com.vallania.sdk.flow.components.nativead;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.ads.nativead.AdImage;
import com.vallania.sdk.ads.nativead.MediaContent;
import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.ads.nativead.NativeAd;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.NativeAdController;
import com.vallania.sdk.base.common.executor.ExecutorProvider;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.NativeResponse;
import com.vallania.sdk.callbacks.AdCallback;
import com.vallania.sdk.flow.api.ClickHandlerApiProvider;
import com.vallania.sdk.flow.components.NativeBaseComponent;
import com.vallania.sdk.flow.components.helper.ViewVisibilityTracker;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.utils.FlowContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NativeAdImpl implements NativeAd {

    public final AdResponse adResponse;
    public final MediaContentImpl mediaContent;

    /**
     * These three fields are set to null by destroy; bindViews works from local copies so the
     * presenter it checks is the one it uses.
     */
    public NativeAdController presenter;
    public FlowContext context;
    public NativeViewBinding binding;

    /**
     * Set by the first bindViews that gets past the destroyed check and left true even when that
     * call returns early, so any later bindViews is ignored.
     */
    public final AtomicBoolean bound = new AtomicBoolean();
    public final AtomicBoolean destroyed = new AtomicBoolean();

    public NativeAdImpl(NativeAdController presenter,
                        FlowContext flowContext,
                        AdResponse adResponse) {
        this.presenter = presenter;
        this.context = flowContext;
        this.adResponse = adResponse;
        this.mediaContent = new MediaContentImpl(adResponse);
    }

    /**
     * Safely destroys native UI/components without throwing.
     */
    public static void destroyUiSafe(FlowContext context) {
        if (context == null) {
            return;
        }
        try {
            Object component = context.get("native_component");
            Object destroyType = context.get("native_destroy_type");
            // The destroy type falls back to "dev" when it is missing, not a String, or empty.
            String type = (destroyType instanceof String) ? (String) destroyType : null;
            if (TextUtils.isEmpty(type)) {
                type = "dev";
            }
            if (component instanceof NativeBaseComponent) {
                ((NativeBaseComponent) component).destroy(type);
            }
            // Each key is removed whether or not the stored object had the expected type, so a
            // second call finds nothing to destroy.
            context.remove("native_component");

            Object tracker = context.get("native_visible_tracker");
            if (tracker instanceof ViewVisibilityTracker) {
                ((ViewVisibilityTracker) tracker).stop("native_destroy");
            }
            context.remove("native_visible_tracker");
            context.remove("native_ad");
            context.remove("native_clickable_views");
            context.remove("native_media_view");
            context.remove("native_destroy_type");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [NativeAdImpl] destroyUiSafe Failed: ", e));
        }
    }

    @Override
    public String getHeadline() {
        // Returns "" when there is no response, the title is null, or reading throws; getBody,
        // getCallToAction and getAdvertiser follow the same pattern.
        try {
            NativeResponse nr = getNativeResponse();
            if (nr == null) return "";
            String headline = nr.getTitle();
            return headline == null ? "" : headline;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getBody() {
        try {
            NativeResponse nr = getNativeResponse();
            if (nr == null) return "";
            String body = nr.getDescribeData();
            return body == null ? "" : body;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getCallToAction() {
        try {
            NativeResponse nr = getNativeResponse();
            if (nr == null) return "";
            String callToAction = nr.getCtaText();
            return callToAction == null ? "" : callToAction;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public AdImage getIcon() {
        // Starts as "" so a missing response still yields an image object; a null returned by
        // getIconUrl is passed through unchanged.
        String url = "";
        try {
            NativeResponse nr = getNativeResponse();
            if (nr != null) {
                url = nr.getIconUrl();
            }
        } catch (Exception ignore) {
        }
        return new AdImageImpl(url);
    }

    @Override
    public String getAdvertiser() {
        try {
            NativeResponse nr = getNativeResponse();
            if (nr == null) return "";
            String advertiser = nr.getSponsoredData();
            return advertiser == null ? "" : advertiser;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public List getImages() {
        // Returns an empty list when there is no response or no URLs; if an exception occurs
        // mid-loop, the images already added are kept.
        ArrayList<AdImage> list = new ArrayList<>();
        try {
            NativeResponse nr = getNativeResponse();
            if (nr != null) {
                String[] urls = nr.getImageUrls();
                if (urls != null) {
                    for (String u : urls) {
                        list.add(new AdImageImpl(u));
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return list;
    }

    @Override
    public MediaContent getMediaContent() {
        return mediaContent;
    }

    @Override
    public void bindViews(ViewGroup root, MediaView mediaView, List list) {
        try {
            // Checked before the bind flag, so a bind after destroy leaves bound false.
            if (destroyed.get()) {
                return;
            }
            // Only the first caller to switch false to true proceeds.
            if (!bound.compareAndSet(false, true)) {
                return;
            }
            NativeViewBinding viewbinding = new NativeViewBinding(root, mediaView, list);
            binding = viewbinding;
            NativeAdController presenter = this.presenter;
            if (presenter != null) {
                FlowContext flowContext = context;
                AdCallback adCallback = presenter.callback;
                String adType = (String) flowContext.get("adType");
                // A "native-video" ad needs a media view; the failure is reported only when the
                // controller has a callback, and bound stays true either way.
                if (TextUtils.equals(adType, "native-video") && mediaView == null) {
                    if (adCallback != null) {
                        //30111	MediaView cannot be null for video ad
                        presenter.onAdShowFailed(null, ComponentError.create(ComponentError.SHOW_FAILED_MISS_NATIVE_VIEW));
                    }
                    return;
                }
                // destroyUiSafe later removes these keys when the ad is torn down.
                flowContext.put("native_media_view", mediaView);
                flowContext.put("native_clickable_views", list);
                flowContext.put("native_ad", NativeAdImpl.this);

                presenter.startViewVisibleCheck(flowContext, viewbinding);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [NativeAdController] presenter start Failed: ", e));
        }
    }

    @Override
    public void handleAdChoiceClick() {
        AdChoiceClickListener listener = new AdChoiceClickListener();
        int ort = 0;
        try {
            if (adResponse != null) {
                // ort stays 0 when there is no response; any exception from the click handler is
                // swallowed.
                ort = adResponse.getOrt();
            }
            ClickHandlerApiProvider.handleClick(adResponse, CommonConstants.VALLANIA_URL, ort, listener);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void destroy() {
        // Only the first destroy runs cleanup; repeats return at once.
        if (!destroyed.compareAndSet(false, true)) {
            return;
        }

        // Copied before the fields are nulled so the background task still receives the context
        // and binding.
        FlowContext ctx = this.context;
        NativeViewBinding vb = this.binding;
        // Runs on the task executor, so destroy returns before the views are unbound.
        ExecutorProvider.TaskExecutor.execute(() -> unbindViews(ctx, vb));

        this.context = null;
        this.presenter = null;
        this.binding = null;
    }

    /**
     * Null-safe accessor that every getter goes through.
     */
    public final NativeResponse getNativeResponse() {
        return adResponse == null ? null : adResponse.getNativeResponse();
    }

    public final void unbindViews(FlowContext flowContext, NativeViewBinding vb) {
        try {
            // Releases the context first, then drops the media content's target before
            // destroyUiSafe clears the stored entries.
            FlowContextUtils.release(flowContext);
            if (mediaContent != null) {
                mediaContent.holder.target = null;
            }
            destroyUiSafe(flowContext);

            // Removes click and touch listeners from each non-null clickable view and empties the
            // media view, so the views no longer act on this ad.
            if (vb != null) {
                if (vb.clickableViews != null) {
                    for (View v : (List<View>) vb.clickableViews) {
                        if (v != null) {
                            v.setOnClickListener(null);
                            v.setOnTouchListener(null);
                        }
                    }
                }

                if (vb.mediaView != null) {
                    vb.mediaView.setOnClickListener(null);
                    vb.mediaView.removeAllViews();
                }
            }
        } catch (Exception ignore) {
        }
    }

}

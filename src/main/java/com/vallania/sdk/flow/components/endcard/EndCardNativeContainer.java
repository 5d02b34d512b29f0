/*
 * Builds and runs the native end-card screen of a fullscreen ad inside an AdActivity.
 * bindAdResponse is the entry point: it clears the activity's root layout, inflates a portrait or
 * landscape layout, picks an end-card template id and has EndCardTemplateHelper build a template
 * layer, then adds the disclaimer, style, header and click wiring, and starts the hybrid renderer
 * for hybrid layers. setTemplateStyle, setEndCardListener and the public flowContext,
 * overrideEndCardId and firstShow fields are read during binding, so they take effect only if set
 * before it. If the hybrid layer falls back, onPendingTracking rebinds from scratch, and destroy
 * releases the controllers, the template layer and the popup.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdDisclosure;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateHelper;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateIds;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateLayer;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.video.template.hybrid.EndcardHybridLayer;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;
import com.vallania.sdk.flow.context.ComponentContext;

public final class EndCardNativeContainer extends BaseFullscreenContainer
        implements EndCardContainer, EndCardProvider {

    /**
     * Created with the container and shared by every binding: bindAdResponse calls init on it and
     * hands it to the template's applyHeader, and onDestroy releases it.
     */
    public final EndCardCtaPopupController styleApplier = new EndCardCtaPopupController();

    /**
     * The click and touch handlers read this field when an event arrives, so a listener set after
     * binding still gets those events. When it is null, those events are dropped.
     */
    public EndCardViewListener endCardListener;
    public FrameLayout loadingContainer;
    public ImageView adIconView;
    /**
     * Applied to the template layer only when set before bindAdResponse. A null style skips
     * applyStyle but is still passed to styleApplier.init.
     */
    public TemplateStyle templateStyle;

    // Flow-layer fields
    public ComponentContext flowContext;
    /**
     * Built by EndCardTemplateHelper.createLayer during binding. It stays null when the layout has
     * no template overlay, and each later step checks for that.
     */
    public EndCardTemplateLayer endCardTemplate;
    /**
     * Compared with TEMPLATE_2602 to choose the first end card and its id, and with TEMPLATE_2603
     * to turn on touch reporting for the content view.
     */
    public final int adType;
    public FrameLayout templateOverlay;
    public View containerView;
    public DisclaimerPopup disclaimerPopup;
    /**
     * A non-zero value replaces the id chosen from the ad response, and 0 means no override.
     */
    public int overrideEndCardId = 0;
    /**
     * Passed unchanged to createLayer, and nothing in this class changes it.
     */
    public boolean firstShow = true;

    public EndCardNativeContainer(AdActivity activity, int adType) {
        super(activity);
        this.adType = adType;
    }

    /**
     * Must run after bindAdResponse's view lookups, since the icon, close button and content view
     * it wires are only found there. The instanceof tests also reject null views. Any failure is
     * logged and leaves the remaining listeners unset.
     */
    public void setupClickListeners() {
        try {
            if (adIconView instanceof ImageView) {
                adIconView.setOnClickListener(v -> {
                    if (endCardListener != null) {
                        endCardListener.onReplay();
                    }
                });
            }
            if (closeButton instanceof ImageView) {
                closeButton.setOnClickListener(this::onCloseClick);
            }
            // Only template 2603 reports raw touch-down coordinates from the whole content view to
            // the listener.
            if (containerView != null && adType == EndCardTemplateIds.TEMPLATE_2603) {
                AdViewHelper.setTouchCallback(containerView, (v, x, y) -> {
                    if (endCardListener != null) {
                        endCardListener.onTouchDown(x, y);
                    }
                });
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardNativeContainer] setupClickListeners failed: ", e));
        }
    }

    /**
     * Shows the disclaimer only when all of these hold: the setting disclaimerEndcardShow equals
     * 1, the response exists, it is an interstitial video or reward ad, and it carries a
     * disclaimer. Otherwise the disclaimer views are left as the layout defines them.
     */
    public void initDisclaimer(AdResponse adResponse) {
        try {
            boolean disclaimerEnabled = SettingsHolder.instance.config.disclaimerEndcardShow == 1;
            if (!disclaimerEnabled || adResponse == null) {
                return;
            }

            if (!adResponse.isInterstitialVideoType() && !adResponse.isRewardAdType()) {
                return;
            }

            if (adResponse.getDisclaimer() == null) {
                return;
            }

            // Both views are looked up from the root layout, so this must run after bindAdResponse
            // has added the inflated end card. Either view may be missing, and then it is skipped.
            View disclaimerMenu = activity.rootLayout.findViewById(R.id.disclaimerMenu);
            DisclaimerView disclaimerLayout = activity.rootLayout.findViewById(R.id.disclaimerLayout);
            if (disclaimerLayout != null) {
                int color = Color.parseColor("#8C8C8C");
                disclaimerLayout.updateDisclaimer(activity.rootLayout,
                        adResponse.getDisclaimer().percent,
                        adResponse.getDisclaimer().text, color);

            }
            if (disclaimerMenu != null) {
                disclaimerMenu.setVisibility(View.VISIBLE);
                disclaimerMenu.setOnClickListener(v -> showDisclaimerPopup(adResponse, v));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardNativeContainer] initDisclaimer failed: ", e));
        }
    }

    /**
     * Toggles on each click of the disclaimer menu: a visible popup is dismissed, otherwise a new
     * popup is built from the current disclaimer and shown at the anchor view. Failures while
     * showing or dismissing are swallowed.
     */
    public void showDisclaimerPopup(AdResponse adResponse, View anchor) {
        AdDisclosure disclaimerInfo = adResponse.getDisclaimer();

        try {
            if (disclaimerPopup != null && disclaimerPopup.isShowing()) {
                disclaimerPopup.dismiss();
            } else {
                disclaimerPopup = new DisclaimerPopup(disclaimerInfo);
                disclaimerPopup.showAt(anchor);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Closing goes through the listener's presenter, so with no listener set the click does
     * nothing.
     */
    public void onCloseClick(View view) {
        if (endCardListener != null) {
            endCardListener.presenter.closeAd();
        }
    }

    @Override
    public void setTemplateStyle(TemplateStyle style) {
        this.templateStyle = style;
    }

    @Override
    public TemplateStyle getWidgetStyle() {
        return templateStyle;
    }

    @Override
    public FrameLayout getContentLayout() {
        return container;
    }

    /**
     * Null before the first binding whose inflated root is a FrameLayout, and again after
     * onDestroy.
     */
    @Override
    public EndCardNavController getNavController() {
        return endCard;
    }

    @Override
    public EndCardActions getEndCardListener() {
        return endCardListener;
    }

    @Override
    public EndCardTemplateLayer getMiniTemplate() {
        return endCardTemplate;
    }

    @Override
    public BaseFullscreenContainer.ContainerCallback getContainerCallback() {
        return callback;
    }

    /**
     * Rebuilds the whole screen from the response and may run more than once, since
     * onPendingTracking calls it again. A null response is reported by throwing a checked
     * Exception through sneakyThrow, which the signature does not declare.
     */
    @Override
    public void bindAdResponse(AdResponse adResponse) {
        if (adResponse == null) {
            throw sneakyThrow(new Exception("adResponse is null"));
        }

        try {
            // Clearing the root first makes a second binding replace the previous end card rather
            // than stack on top of it.
            activity.rootLayout.removeAllViews();

            int orientation = adResponse.getOrt();
            // Ort 2 selects the landscape layout, and any other value, including 0, uses the
            // portrait layout. The same rule later picks the style orientation.
            int layoutRes = orientation == 2
                    ? R.layout.activity_zm_end_card_land_scape
                    : R.layout.activity_zm_end_card;

            View endCardView = ((Activity) activity).getLayoutInflater().inflate(layoutRes, null);
            activity.rootLayout.addView(endCardView);

            // container and the nav controller are replaced only when the inflated root is a
            // FrameLayout. Otherwise they keep their earlier values.
            if (endCardView instanceof FrameLayout) {
                container = (FrameLayout) endCardView;
                endCard = new EndCardNavController(activity);
            }

            // Flow-layer view lookups
            templateOverlay = endCardView.findViewById(R.id.template_overlay);
            containerView = endCardView.findViewById(R.id.fra_container);
            closeButton = endCardView.findViewById(R.id.ad_close);
            loadingContainer = endCardView.findViewById(R.id.view_loading_container);
            adIconView = endCardView.findViewById(R.id.ed_ad_icon);

            // The close button starts hidden after each binding.
            if (closeButton instanceof ImageView) {
                closeButton.setVisibility(View.GONE);
            }

            EndCardTemplateHelper.applyTopSafeArea(endCardView);

            // Select template variant
            boolean isEndCard1 = (adType == EndCardTemplateIds.TEMPLATE_2602);

            if (adIconView instanceof ImageView) {
                adIconView.setVisibility(View.VISIBLE);
            }

            // Resolve which template to show
            boolean endCard1Showed = false;
            // The flag counts only when the flow context holds a Boolean under
            // key_end_card1_showed. A missing key or a value of another type leaves it false.
            if (flowContext != null) {
                Object obj = flowContext.get("key_end_card1_showed");
                if (obj instanceof Boolean) {
                    endCard1Showed = (Boolean) obj;
                }
            }

            // Template 2602 always uses endcard1's id. Any other type uses endcard2's id if
            // endcard1 was already shown or endcard2's id is non-zero, and falls back to
            // endcard1's otherwise. Example: type not 2602, flag false, endcard2 id 0 and endcard1
            // id 7 give 7. With the flag true, the result is endcard2's id of 0.
            int endcardId;
            if (isEndCard1) {
                endcardId = adResponse.getEndcard1Id();
            } else {
                if (endCard1Showed || adResponse.getEndcard2Id() != 0) {
                    endcardId = adResponse.getEndcard2Id();
                } else {
                    endcardId = adResponse.getEndcard1Id();
                }
            }

            // Create template layer via helper
            if (templateOverlay != null) {
                // A non-zero overrideEndCardId wins over the resolved id. finalId, adType,
                // orientation and firstShow all go to the helper, which picks the concrete layer.
                int finalId = overrideEndCardId != 0 ? overrideEndCardId : endcardId;
                endCardTemplate = EndCardTemplateHelper.createLayer(
                        firstShow, adType, finalId, orientation, adResponse,
                        templateOverlay, callback, flowContext);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardNativeContainer] initViews failed: ", e));
            // Rethrown after logging, so a layout or template failure aborts the binding before
            // the disclaimer, style and click steps run.
            throw e;
        }

        // Init disclaimer
        initDisclaimer(adResponse);

        // Apply template style to the template layer
        try {
            // Style is applied only when both a layer and a style exist, with ort 2 mapped to
            // landscape as in the layout choice. A failure here is logged and binding goes on.
            if (endCardTemplate != null && templateStyle != null) {
                Orientation orientationEnum = (adResponse.getOrt() == 2) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                endCardTemplate.applyStyle(templateStyle, orientationEnum);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardNativeContainer] applyTemplateStyleToLayer failed: ", e));
        }

        // styleApplier is initialised before applyHeader receives it. This call sits outside any
        // try, so an exception here reaches the caller.
        styleApplier.init(activity, flowContext, adResponse, templateStyle);

        // Wire template layers
        if (endCardTemplate != null) {
            endCardTemplate.applyHeader(styleApplier);
        }

        setupClickListeners();

        if (endCardTemplate != null) {
            // Passes the listener held at this moment, unlike setupClickListeners, which reads the
            // field on each event. setEndCardListener must therefore come before binding for
            // template clicks to reach it.
            endCardTemplate.bindClicks(endCardListener);
        }

        // Runs last, so the hybrid layer starts only after style, header and clicks are in place.
        wireHybridLayerIfNeeded();
    }

    @Override
    public View getLoadingView() {
        return loadingContainer;
    }

    /**
     * Releases the CTA controller, the nav controller, the template layer and the disclaimer popup
     * in that order, nulling references so later getters return null. The popup dismissal has its
     * own catch, so its failure is dropped silently. Any other Throwable is logged instead of
     * thrown.
     */
    public void onDestroy() {
        try {
            styleApplier.release();
            if (endCard != null) {
                endCard.reset();
                endCard = null;
            }
            container = null;
            if (endCardTemplate != null) {
                endCardTemplate.release();
                endCardTemplate = null;
            }
            try {
                if (disclaimerPopup != null) {
                    disclaimerPopup.dismiss();
                }
            } catch (Exception ignored) {
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardNativeContainer] onDestroy failed: ", e));
        }
    }

    @Override
    public void destroy() {
        // onDestroy catches its own failures, so super.destroy still runs after them. A throw from
        // super.destroy is logged.
        try {
            onDestroy();
            super.destroy();
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardNativeContainer] destroy failed: ", e));
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    // ========================================================================
    // Hybrid layer wiring helpers
    // ========================================================================

    public void wireHybridLayerIfNeeded() {
        // Only a hybrid layer needs this. Its context, template name, host view and fallback
        // callback are assigned before applyWidgetStyle and startHybrid run. Template 2602 is
        // named endcard1, and every other type endcard2.
        try {
            if (!(endCardTemplate instanceof EndcardHybridLayer)) {
                return;
            }
            EndcardHybridLayer hybridLayer = (EndcardHybridLayer) endCardTemplate;
            boolean isEndCard1 = adType == EndCardTemplateIds.TEMPLATE_2602;
            hybridLayer.flowContext = flowContext;
            String templateName = isEndCard1 ? "endcard1" : "endcard2";
            if (!TextUtils.isEmpty(templateName)) {
                hybridLayer.templateName = templateName;
            }
            hybridLayer.hostView = container;
            // The fallback callback rebuilds this container through onPendingTracking.
            hybridLayer.pendingRunnable = this::onPendingTracking;
            hybridLayer.applyWidgetStyle();
            hybridLayer.startHybrid();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardNativeContainer] wireHybridLayerIfNeeded failed: ", e));
        }
    }

    /**
     * Runs on the main thread when the hybrid end card falls back. Its version is already in the
     * context's rendered set, so rendering again builds the native default layer instead.
     */
    public void onPendingTracking() {
        try {
            if (!(endCardTemplate instanceof EndcardHybridLayer)) {
                return;
            }
            // The response is read from the hybrid layer before the layer is released, because it
            // is the only source here for the rebind.
            AdResponse response = ((EndcardHybridLayer) endCardTemplate).adResponse;
            endCardTemplate.release();
            // Cleared before rebinding so that, if the new binding builds no layer, the later
            // steps skip the template instead of using the released one.
            endCardTemplate = null;
            if (response != null) {
                bindAdResponse(response);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardNativeContainer] hybrid fallback failed: ", e));
        }
    }

    @Override
    public void setEndCardListener(EndCardViewListener listener) {
        this.endCardListener = listener;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the cast goes unchecked at
        // runtime and the original Exception is thrown as it is. The RuntimeException return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}

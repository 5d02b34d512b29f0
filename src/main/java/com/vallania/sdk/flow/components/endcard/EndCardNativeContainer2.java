/*
 * Builds and runs a native-style end card screen inside the ad activity. `onAdResponse` clears the
 * activity's content view and inflates a portrait or landscape layout from the response
 * orientation. It then binds the view fields, sets up the disclaimer menu and click handlers, and
 * fills the title, description, CTA text and bottom icon from the response's JSON body. Clicks are
 * forwarded to the `EndCardActions` listener and its presenter, and the icon is fetched through
 * the inherited `callback` API. `destroy` closes any open disclaimer popup before handing off to
 * the base container.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Disclaimer;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.callback.IconLoadCallback;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.helper.ViewClickHelper;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * EndCard原生广告容器2
 * 负责原生样式EndCard的UI展示和交互
 */
public final class EndCardNativeContainer2 extends BaseFullscreenContainer implements EndCardHost {

    /**
     * Set through `setEndCardListener`; while it is null, the icon, CTA, card and close clicks all
     * do nothing.
     */
    public EndCardActions listener;



    public View adContainer;
    public ImageView bottomIconImage;
    public TextView titleView;
    public TextView descriptionView;
    public ImageView adIconView;
    public View ctaContainer;

    /**
     * Created in `showDisclaimerPopup`, which makes a new instance each time the popup is opened;
     * `destroy` dismisses it.
     */
    public DisclaimerPopup disclaimerPopup;
    public Button ctaButton;
    /**
     * `fillIcon` returns before requesting any download while this is null.
     */
    public ComponentContext adContext;

    public EndCardNativeContainer2(AdActivity adActivity) {
        super(adActivity);
    }

    @SneakyThrows
    @Override
    public void onAdResponse(AdResponse response) {
        if (response == null) {
            throw new Exception("adResponse is null");
        }
        try {
            FrameLayout contentView = activity.contentView;
            contentView.removeAllViews();

            int orientation = response.getOrt();
            View rootView = null;
            // Orientation 1 picks the portrait layout, 2 the landscape one, and any other value
            // falls back to the portrait layout.
            if (orientation == 1) { // vertical
                rootView = ((Activity) activity).getLayoutInflater().inflate(R.layout.activity_zm_end_card2, null);
            } else if (orientation == 2) { // horizontal
                rootView = ((Activity) activity).getLayoutInflater().inflate(R.layout.activity_zm_end_card2_land_scape, null);
            } else {
                rootView = ((Activity) activity).getLayoutInflater().inflate(R.layout.activity_zm_end_card2, null);
            }

            contentView.addView(rootView);
            this.bottomIconImage = rootView.findViewById(R.id.ed_bottom_icon_image);
            this.ctaContainer = rootView.findViewById(R.id.ctaView);
            this.adContainer = rootView.findViewById(R.id.fra_container);
            this.adIconView = rootView.findViewById(R.id.ed_ad_icon);
            this.titleView = rootView.findViewById(R.id.title);
            this.descriptionView = rootView.findViewById(R.id.description);
            this.ctaButton = rootView.findViewById(R.id.cta_button);
            // `closeButton` is a field of the base container and is hidden as soon as it is bound,
            // so the close listener set later only fires once something makes it visible.
            this.closeButton = rootView.findViewById(R.id.ad_close);
            if (closeButton != null) {
                closeButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardNativeContainer2] initViews Failed: ", e));
            // Rethrowing stops the disclaimer, listener and content steps from running against
            // views that were never bound.
            throw e;
        }
        // Must run after the new root is attached, because `initDisclaimer` looks its views up
        // through `activity.contentView`.
        initDisclaimer(response);
        setupClickListeners();


        try {
            JSONObject jsonObject = response.getJsonBody();
            // `optString` returns an empty string for a missing key, so when a body exists without
            // `cta_text` this default is overwritten with "" and the button keeps its layout text.
            // The default is applied only when the body itself is null.
            String ctaText = "View More";
            if (jsonObject != null) {
                String title = jsonObject.optString("title");
                if (titleView != null && !TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
                String description = jsonObject.optString("description");
                if (descriptionView != null && !TextUtils.isEmpty(description)) {
                    descriptionView.setText(description);
                }
                ctaText = jsonObject.optString("cta_text");
                String iconUrl = jsonObject.optString("icon_url");
                // Called even with an empty URL; `fillIcon` returns early in that case.
                fillIcon(iconUrl);
            }
            if (ctaButton != null && !TextUtils.isEmpty(ctaText)) {
                ctaButton.setText(ctaText);
            }
        } catch (Exception e) {
            // Content errors are only logged, so the card stays on screen with whatever text the
            // layout supplies.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardNativeContainer2] assembleEndCardInfo Failed: ", e));
        }
    }

    @Override
    public void setEndCardListener(EndCardActions listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        // Each step has its own try block, so a failing dismiss cannot prevent the base
        // container's `destroy`.
        try {
            if (disclaimerPopup != null) {
                disclaimerPopup.dismiss();
            }
        } catch (Exception ignored) {

        }
        try {
            super.destroy();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardNativeContainer2] destroy Failed: ", e));
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * Each binding is skipped when `findViewById` returned null for that view, so a layout without
     * one of these ids still gets the others.
     */
    public void setupClickListeners() {
        try {
            if (adIconView != null) {
                adIconView.setOnClickListener((view) -> {
                    if (listener != null) {
                        listener.handleBrandClick();
                    }
                });
            }

            if (closeButton != null) {
                closeButton.setOnClickListener(this::onCloseClick);
            }

            if (ctaContainer != null) {
                // The CTA area and the whole card are bound through `ViewClickHelper`, while the
                // icon and close button get plain `setOnClickListener` handlers.
                ViewClickHelper.bindClickListener(ctaContainer, (view) -> {
                    if (listener != null) {
                        listener.handleCtaClick();
                    }
                });
            }

            if (adContainer != null) {
                ViewClickHelper.bindClickListener(adContainer, this::onCardClicked);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardNativeContainer2] setupClickListeners Failed: ", e));
        }
    }



    /**
     * Requires a non-empty link, a non-null `adContext` and the inherited `callback`. It asks
     * `callback` to run the `Storage.downloadFile` call with `file_url` set to the link.
     * `IconLoadCallback` is given the target image view and the bundled app icon mipmap as a
     * fallback.
     */
    public void fillIcon(String logoLink) {
        try {
            if (bottomIconImage != null) {
                if (TextUtils.isEmpty(logoLink)) {
                    return;
                }
                if (adContext == null) {
                    return;
                }

                if (callback == null) {
                    return;
                }
                Map<String, Object> downloadParams = new HashMap<>();
                downloadParams.put("file_url", logoLink);
                ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
                config.params = downloadParams;
                callback.callApi(config, new IconLoadCallback(activity, bottomIconImage,
                        null, R.mipmap.vallania_end_card_app_icon));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardNativeContainer2] fillIcon Failed: ", e));
        }
    }

    public void initDisclaimer(AdResponse response) {
        try {
            // The disclaimer is shown only when the global click setting equals 1 and the ad is an
            // interstitial video or a reward ad.
            boolean enabled = SdkSettings.ClickSettingsHolder.INSTANCE.disclaimerEnabled == 1;
            if (!enabled) {
                return;
            }
            if (response == null
                    || (!response.isInterstitialVideoType()
                    && !response.isRewardAdType())) {
                return;
            }
            boolean isLandscape = response.getOrt() == 2;
            Disclaimer disclaimer = response.getDisclaimer();
            if (disclaimer == null) {
                return;
            }
            View menuView = activity.contentView.findViewById(R.id.disclaimerMenu);
            DisclaimerView mDisclaimer = activity.contentView.findViewById(R.id.disclaimerLayout);
            if (mDisclaimer != null) {
                // For example, orientation 2 gives a white background, while orientation 1 or any
                // other value gives the grey `#8C8C8C`.
                int bgColor = isLandscape ? Color.WHITE : Color.parseColor("#8C8C8C");
                mDisclaimer.setup(activity.contentView,
                        disclaimer.text, disclaimer.title, bgColor);
            }
            if (menuView != null) {
                menuView.setVisibility(View.VISIBLE);
                // Each tap on the menu toggles the popup through `showDisclaimerPopup`.
                menuView.setOnClickListener(v -> showDisclaimerPopup(response, v));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardNativeContainer2] initDisclaimer Failed: ", e));
        }
    }

    public void showDisclaimerPopup(AdResponse response, View v) {
        Disclaimer disclaimer = response.getDisclaimer();
        try {
            // Opens a fresh popup anchored at `v` when none exists or the last one was closed, and
            // otherwise dismisses the visible one. Two taps therefore open and then close it.
            if (disclaimerPopup == null || !disclaimerPopup.isShowing()) {
                disclaimerPopup = new DisclaimerPopup(disclaimer);
                disclaimerPopup.show(v);
            } else {
                disclaimerPopup.dismiss();
            }
        } catch (Exception ignored) {

        }
    }


    public void onCardClicked(View view) {
        if (listener != null) {
            String event = "endcard_click";
            // With `endCardType` 2 the event becomes `endcard2_click`; every other type sends
            // `endcard_click`, with null as the second argument.
            if (listener.presenter.endCardType == 2){
                event = "endcard2_click";
            }
            listener.presenter.sendClickEvent(event, null);
        }
    }

    public void onCloseClick(View view) {
        if (listener != null) {
            // Closing is handled entirely by the presenter; this container does not tear itself
            // down here.
            listener.presenter.handleCloseClick();
        }
    }


}

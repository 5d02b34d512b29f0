/*
 * Holds the views of a fullscreen video ad and implements VideoContainer over them. Video code can
 * then set the title, description, mute icon and progress without knowing the layout.
 * assembleCtaAreaInfo fills a fullscreen CTA config into views it finds in a given root view. It
 * starts an app icon download with a callback tied to the icon view and card view, and separately
 * starts a download of a preload URL. Each setter does nothing when its view field has not been
 * set.
 */
package com.vallania.sdk.flow.components.video;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.callback.IconShowCallback;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.HashMap;
import java.util.Map;

public final class FullscreenVideoContainer extends BaseFullscreenContainer implements VideoContainer {

    public DisclaimerView disclaimerView;
    public ImageView iconView;
    public TextView titleView;
    public TextView descriptionView;
    public ImageView muteButton;
    public View closeButton;
    public ProgressBar progressBar;
    public FrameLayout container;
    public View adView;
    public View overlayView;

    public FullscreenVideoContainer(AdActivity context, ComponentContext componentContext) {
        super(context, componentContext);
    }

    @Override
    public FrameLayout getContainer() {
        return container;
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setDescription(String description) {
        if (descriptionView != null) {
            descriptionView.setText(description);
        }
    }

    @Override
    public void setMuted(boolean muted) {
        if (muteButton != null) {
            // True shows the volume-off icon and false shows the volume-up icon, both set as the
            // button's background.
            muteButton.setBackgroundResource(muted ? R.mipmap.vallania_ic_volume_off : R.mipmap.vallania_ic_volume_up);
        }
    }

    @Override
    public View getCloseButton() {
        return closeButton;
    }

    @Override
    public View getCardView() {
        // No card view is kept in a field. assembleCtaAreaInfo looks one up in the root view on
        // each call instead.
        return null;
    }

    @Override
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public View getIconView() {
        return iconView;
    }

    public void assembleCtaAreaInfo(View rootView, FullscreenContainerInitConfig.CtaConfig ctaConfig) {
        try {
            // With no config the method returns before touching any view, so the card view keeps
            // its earlier visibility.
            if (rootView == null || ctaConfig == null) {
                return;
            }
            ImageView logoImage = rootView.findViewById(R.id.video_bottom_icon_image);

            View cardView = rootView.findViewById(R.id.card_view);

            // An empty label, description or button text leaves that view's existing text in
            // place.
            if (!TextUtils.isEmpty(ctaConfig.label)) {
                TextView title = rootView.findViewById(R.id.title);
                if (title != null) {
                    title.setText(ctaConfig.label);
                }
            }

            if (!TextUtils.isEmpty(ctaConfig.frontDesc)) {
                TextView description = rootView.findViewById(R.id.description);
                if (description != null) {
                    description.setText(ctaConfig.frontDesc);
                }
            }

            if (!TextUtils.isEmpty(ctaConfig.buttonText)) {
                Button cta = rootView.findViewById(R.id.cta_button);
                if (cta != null) {
                    cta.setText(ctaConfig.buttonText);
                }
            }

            // The icon download needs both a URL and an icon view. The card view may be null and
            // is passed along as it is.
            if (!TextUtils.isEmpty(ctaConfig.iconUrl) && logoImage != null) {
                fillIcon(ctaConfig.iconUrl, logoImage, cardView);
            }
            if (!TextUtils.isEmpty(ctaConfig.preloadUrl)) {
                Map<String, Object> params = new HashMap<>();
                params.put("file_url", ctaConfig.preloadUrl);
                ApiCallConfig callConfig = new ApiCallConfig("@{Storage.downloadFile()}", true);
                callConfig.extras = params;
                // No callback is given, so nothing here uses the file downloaded from the preload
                // URL.
                ApiRegistry.INSTANCE.call(callConfig, componentContext, null);
            }
            // The card becomes visible whenever a config is given, whether or not the icon or
            // preload download was started.
            if (cardView != null) {
                cardView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [FullScreenVideoContainer] assembleCtaAreaInfo Failed: ", e));
        }
    }

    public void fillIcon(String imageUrl, ImageView imageView, View cardView) {
        try {
            // Unlike the banner version, an empty URL returns here without hiding the view.
            if (TextUtils.isEmpty(imageUrl)) {
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("file_url", imageUrl);
            ApiCallConfig callConfig = new ApiCallConfig("@{Storage.downloadFile()}", true);
            callConfig.extras = params;
            // The callback gets the inherited activity, the target view, the card view and an
            // app-icon mipmap resource.
            ApiRegistry.INSTANCE.call(callConfig, componentContext, new IconShowCallback(activity, imageView, cardView, R.mipmap.vallania_end_card_app_icon_b));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [FullScreenVideoContainer] fillIcon Failed: ", e));
        }
    }
}

/*
 * Holds the views of a video banner and fills its call-to-action area from a banner init config.
 * assembleCtaAreaInfo finds the choices icon and card view in the given root view and stores them
 * in fields. It also sets the title, description and button text. Icon images are requested
 * through the API registry's storage download, with a callback built around the target view. The
 * VideoContainer getters give video code the frame, the logo view, the inherited root view and the
 * card view.
 */
package com.vallania.sdk.flow.components.video;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.callback.IconLoadCallback;
import com.vallania.sdk.flow.components.BannerContainerInitConfig;
import com.vallania.sdk.flow.components.BaseBannerContainer;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.HashMap;
import java.util.Map;

public final class BannerVideoContainer extends BaseBannerContainer implements VideoContainer {
    public View overlayView;
    public FrameLayout container;
    public ImageView choicesIcon;
    public View cardView;



    public BannerVideoContainer(ComponentContext context) {
        super(context);
    }

    @Override
    public FrameLayout getContainer() {
        return container;
    }

    @Override
    public View getIconView() {
        return logoView;
    }

    @Override
    public View getAdView() {
        return rootView;
    }

    @Override
    public View getCardView() {
        return cardView;
    }

    @Override
    public void setProgress(int progress) {

    }

    public void assembleCtaAreaInfo(View rootView, BannerContainerInitConfig ctaConfig) {
        try {
            // View lookups use this parameter, which shadows the inherited root view that
            // getAdView returns.
            if (rootView == null) {
                return;
            }
            if (logoView != null) {
                // The logo shows only when the config marks the ad closable. A null config hides
                // it.
                logoView.setVisibility(ctaConfig != null && ctaConfig.isClosable ? View.VISIBLE : View.GONE);
            }
            choicesIcon = rootView.findViewById(R.id.banner_advertisers_choices);
            if (choicesIcon != null) {
                // No config or an empty icons array hides the choices icon. Otherwise its
                // visibility is left to assembleAdvertisersChoices.
                if (ctaConfig == null || ctaConfig.icons == null || ctaConfig.icons.length <= 0) {
                    choicesIcon.setVisibility(View.GONE);
                } else {
                    assembleAdvertisersChoices(ctaConfig);
                }
            }
            // Stored so that getCardView can return it later. Before the first call to this method
            // the field is null.
            cardView = rootView.findViewById(R.id.banner_card_view);
            // A text view keeps its current text when its field is empty. The card is shown only
            // when a nested CTA config exists.
            if (ctaConfig != null && ctaConfig.ctaConfig != null) {
                if (!TextUtils.isEmpty(ctaConfig.ctaConfig.label)) {
                    TextView title = rootView.findViewById(R.id.banner_title);
                    if (title != null) {
                        title.setText(ctaConfig.ctaConfig.label);
                    }
                }
                if (!TextUtils.isEmpty(ctaConfig.ctaConfig.description)) {
                    TextView description = rootView.findViewById(R.id.banner_description);
                    if (description != null) {
                        description.setText(ctaConfig.ctaConfig.description);
                    }
                }
                if (!TextUtils.isEmpty(ctaConfig.ctaConfig.ctaText)) {
                    Button cta = rootView.findViewById(R.id.banner_cta_button);
                    if (cta != null) {
                        cta.setText(ctaConfig.ctaConfig.ctaText);
                    }
                }

                if (cardView != null) {
                    cardView.setVisibility(View.VISIBLE);
                }
            } else {
                if (cardView != null) {
                    cardView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BannerVideoContainer] assembleCtaAreaInfo Failed: ", e));
        }
    }

    private void assembleAdvertisersChoices(BannerContainerInitConfig ctaConfig) {
        try {
            // Only the first icon is used. The view becomes visible only when that icon has a
            // non-empty static resource, and otherwise keeps its earlier visibility.
            Icon icon = ctaConfig.icons[0];
            if (icon != null) {
                String imageUrl = icon.getStaticResource();
                if (!TextUtils.isEmpty(imageUrl)) {
                    choicesIcon.setVisibility(View.VISIBLE);
                    fillIcon(imageUrl, choicesIcon);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerVideoContainer] assembleAdvertisersChoices Failed: " + e);
        }
    }


    public void fillIcon(String imageUrl, ImageView imageView) {
        try {
            // An empty URL hides the target view instead of downloading. A null imageView throws,
            // and the catch logs it.
            if (TextUtils.isEmpty(imageUrl)) {
                imageView.setVisibility(View.GONE);
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("file_url", imageUrl);
            ApiCallConfig callConfig = new ApiCallConfig("@{Storage.downloadFile()}", true);
            callConfig.extras = params;
            ApiRegistry.INSTANCE.call(callConfig, componentContext, new IconLoadCallback(imageView.getContext(), imageView));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BannerVideoContainer] fillIcon Failed: ", e));
        }
    }
}

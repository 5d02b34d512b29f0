/*
 * Builds a fallback end card from the generic ad fields. bind inflates a landscape or portrait
 * layout into the parent, looks up the icon, title, description and CTA views, fills them from the
 * response's JSON body and asks the container callback to download the icon. bindClicks then sends
 * touches on the CTA area and CTA button to one listener as touch-up, and touches anywhere on the
 * root as touch-down. The callback and response stay in fields between bind and release. Each step
 * catches its own exceptions, so a failure leaves the card partly filled instead of throwing.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.callback.BitmapImageCallback;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.EndCardViewListener;

import java.util.HashMap;
import java.util.Map;

public final class EndCardDefault2Layer extends EndCardTemplate {

    /**
     * Holds the orientation passed to the constructor. Only ORIENTATION_LANDSCAPE selects the
     * landscape layout; any other value, including undefined, gets the middle portrait layout.
     */
    public final int templateType;

    public View containerView;
    public View rootView;
    public ImageView iconView;
    public TextView titleView;
    public TextView descriptionView;
    public View ctaView;
    public Button ctaButton;

    /**
     * Kept from bind so that loadIcon can route the icon download through the container; release
     * clears it.
     */
    public BaseFullscreenContainer.ContainerCallback callback;
    public AdResponse adResponse;

    public EndCardDefault2Layer(int orientation) {
        this.templateType = orientation;
    }

    @Override
    public void bind(FrameLayout parent, BaseFullscreenContainer.ContainerCallback callback, AdResponse adResponse) {
        try {
            // Both are stored before inflation because fillData and loadIcon read them from the
            // fields, not from parameters.
            this.callback = callback;
            this.adResponse = adResponse;
            int templateLayoutId = templateType == Configuration.ORIENTATION_LANDSCAPE
                    ? R.layout.container_end_card2_land_scape_middle
                    : R.layout.container_end_card2_middle;
            // With attachToRoot set to true, inflate returns the parent itself. So containerView
            // is the FrameLayout passed in, and findViews searches the whole parent.
            containerView = LayoutInflater.from(parent.getContext())
                    .inflate(templateLayoutId, parent, true);
            // findViews must run before fillData, because fillData skips any view that is still
            // null.
            findViews();
            fillData();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [EndCardDefault2Layer] init Failed: ", e));
        }
    }

    @Override
    public View getView() {
        return containerView;
    }

    @Override
    public boolean isReady() {
        // Always false, so the helper records this template as having no main image when it tracks
        // the match.
        return false;
    }

    @Override
    public void bindClicks(EndCardViewListener listener) {
        try {
            // The CTA area and the CTA button both report touch-up, and the root reports
            // touch-down. The listener is checked at touch time, so a null listener only turns all
            // three handlers into no-ops.
            bindTouchArea(ctaView, "endcard_cta_view", (x1, y1) -> {
                if (listener != null) {
                    listener.onTouchUp(x1, y1);
                }
            });
            bindTouchButton(ctaButton, (x1, y1) -> {
                if (listener != null) {
                    listener.onTouchUp(x1, y1);
                }
            });
            bindTouchArea(rootView, "endcard_root_view", (x, y) -> {
                if (listener != null) {
                    listener.onTouchDown(x, y);
                }
            });
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void release() {
        try {
            // Styles and the icon drawable are cleared inside the try, so a failure there still
            // lets the fields below be nulled.
            clearStyles();
            if (iconView != null) {
                iconView.setImageDrawable(null);
            }
        } catch (Exception e) {
            // ignored
        }
        containerView = null;
        iconView = null;
        titleView = null;
        descriptionView = null;
        ctaView = null;
        ctaButton = null;
        callback = null;
        adResponse = null;
    }

    /**
     * Looks up each child by id under containerView. An id missing from the inflated layout leaves
     * that field null, and the later steps treat null as "skip".
     */
    public void findViews() {
        try {
            if (containerView != null) {
                rootView = containerView.findViewById(R.id.endcard_root_view);
                iconView = containerView.findViewById(R.id.ed_bottom_icon_image);
                titleView = containerView.findViewById(R.id.title);
                descriptionView = containerView.findViewById(R.id.description);
                ctaView = containerView.findViewById(R.id.endcard_cta_view);
                ctaButton = containerView.findViewById(R.id.endcard_cta_button);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [EndCardDefault2Layer] findViews Failed: ", e));
        }
    }

    public void fillData() {
        try {
            if (adResponse == null) {
                return;
            }
            AdJsonBody body = adResponse.getJsonBody();
            // This default CTA text is used only when the JSON body is null. Otherwise the body's
            // CTA text replaces it, and if that is empty the button keeps the text set by the
            // layout.
            String ctaText = "View More";
            if (body != null) {
                String title = body.getTitle();
                // An empty or null title or description also keeps the layout's text instead of
                // blanking the view.
                if (titleView != null && !TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
                String description = body.getDescription();
                if (descriptionView != null && !TextUtils.isEmpty(description)) {
                    descriptionView.setText(description);
                }
                ctaText = body.getCtaText();
                // loadIcon is called for every non-null body; it returns early on its own for an
                // empty URL.
                loadIcon(body.getIconUrl());
            }
            if (ctaButton != null && !TextUtils.isEmpty(ctaText)) {
                ctaButton.setText(ctaText);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [EndCardDefault2Layer] assembleData Failed: ", e));
        }
    }

    public void loadIcon(String iconUrl) {
        try {
            // Without the callback there is no way to request the download, so the icon stays as
            // laid out.
            if (iconView == null || TextUtils.isEmpty(iconUrl) || callback == null) {
                return;
            }
            Activity activity = null;
            try {
                if (containerView != null) {
                    Context context = containerView.getContext();
                    // Walks down the ContextWrapper chain until it finds an Activity. A context
                    // chain with no Activity ends the loop with activity still null, and the icon
                    // is not loaded.
                    while (context instanceof ContextWrapper) {
                        if (context instanceof Activity) {
                            activity = (Activity) context;
                            break;
                        }
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                }
            } catch (Exception e) {
                // ignored
            }

            if (activity == null) {
                return;
            }

            // The download is sent as an API call named by the config string, with the URL under
            // "file_url". BitmapImageCallback receives the result together with the activity and
            // the target image view.
            Map<String, Object> params = new HashMap<>();
            params.put("file_url", iconUrl);
            ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
            config.params = params;
            callback.onApiCall(config, new BitmapImageCallback(activity, iconView));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [EndCardDefault2Layer] fillIcon Failed: ", e));
        }
    }
}

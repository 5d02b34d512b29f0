/*
 * Builds the default end card in one of two layouts and fills it from the ad response's JSON body.
 * bind inflates the layout, finds the views and runs assembleData. assembleData sets the title,
 * description and CTA text, and asks the container callback to download the icon and the main
 * image, with a BitmapImageCallback putting each result into its view. It also loads the same
 * image into a blurred background when the response enables blur. isAvailable lets the caller
 * accept this template only when the chosen image is already in the file cache, and isReady always
 * returns false.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.BlurImageLoader;
import com.vallania.sdk.base.common.util.FileUtils;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.callback.BitmapImageCallback;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.EndCardViewListener;

import java.util.HashMap;

public final class EndCardDefault1Layer extends EndCardTemplate {

    /**
     * Only the value 2 selects the landscape layout; every other value uses
     * container_end_card1_middle.
     */
    public final int variant;
    public View contentView;

    public ImageView blurBackground;

    public ImageView containerImage;
    public ImageView bottomIcon;
    public TextView titleView;
    public TextView descriptionView;
    public View ctaContainer;
    public Button ctaButton;


    /**
     * Created in the constructor and released and nulled in release, after which
     * fillBlurBackground returns early.
     */
    public BlurImageLoader imageLoader;
    /**
     * Required for the icon and image downloads; when it is null, fillImage (for a non-empty URL)
     * and fillIcon do nothing.
     */
    public BaseFullscreenContainer.ContainerCallback callback;

    public AdResponse adResponse;

    public EndCardDefault1Layer(int variant) {
        this.variant = variant;
        this.imageLoader = new BlurImageLoader();
    }

    @Override
    public void bind(FrameLayout rootLayout, BaseFullscreenContainer.ContainerCallback callback,
                     AdResponse adResponse) {
        try {
            this.callback = callback;
            this.adResponse = adResponse;

            final int layoutResId = (variant == 2)
                    ? R.layout.container_end_card1_land_scape_middle
                    : R.layout.container_end_card1_middle;

            // Because attachToRoot is true, the returned view is rootLayout itself, so contentView
            // is the given root and findViews searches all of it.
            contentView = LayoutInflater.from(rootLayout.getContext()).inflate(layoutResId, rootLayout, true);
            findViews();
            assembleData();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardDefault1Layer] init Failed: ", e));
        }
    }

    @Override
    public void bindClicks(EndCardViewListener listener) {
        try {
            // The null check is inside each lambda, so the handlers are bound even when the
            // listener is null and a tap then does nothing. The main image reports touch-down
            // under the root-view tag.
            bindClick(ctaContainer, "endcard_cta_view", (x, y) -> {
                if (listener != null) listener.onTouchUp(x, y);
            });
            bindClick(ctaButton, (x, y) -> {
                if (listener != null) listener.onTouchUp(x, y);
            });
            bindClick(containerImage, "endcard_root_view", (x, y) -> {
                if (listener != null) listener.onTouchDown(x, y);
            });
        } catch (Exception e) {
        }
    }

    @Override
    public View getView() {
        return contentView;
    }

    @Override
    public boolean isAvailable(AdResponse adResponse) {
        // Available only when the chosen image is already in the file cache. The companion's
        // static resource is checked when a companion exists, otherwise the JSON image URL.
        if (adResponse == null) return false;
        try {
            final VideoResponse videoResponse = adResponse.getVideoResponse();
            Companion companion = videoResponse != null
                    ? videoResponse.getCompanion()
                    : null;
            if (companion != null) {
                final String url = companion.getStaticResource();
                // A usable image needs a non-empty URL, a path that FileUtils does not reject, and
                // an existing file-cache entry; if any of these fails, the template is
                // unavailable.
                return !TextUtils.isEmpty(url) && !FileUtils.isInvalidPath(url) && FileCache.existCache(url);
            }
            final AdJsonBody json = adResponse.getJsonBody();
            if (json == null) return false;
            final String url = json.getImageUrl();
            return !TextUtils.isEmpty(url) && !FileUtils.isInvalidPath(url) && FileCache.existCache(url);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardDefault1Layer] isResourceReady Failed: ", e));
            // When the check itself throws, the template is reported as available rather than
            // rejected.
            return true;
        }
    }

    @Override
    public void release() {
        try {
            clearStyles();
            if (blurBackground != null) blurBackground.setImageDrawable(null);
            if (imageLoader != null) imageLoader.release();
            if (containerImage != null) containerImage.setImageDrawable(null);
            if (bottomIcon != null) bottomIcon.setImageDrawable(null);
        } catch (Exception ignored) {
        }
        // These assignments are outside the try block, so the references are dropped even if the
        // cleanup above threw.
        contentView = null;
        blurBackground = null;
        containerImage = null;
        bottomIcon = null;
        titleView = null;
        descriptionView = null;
        ctaContainer = null;
        ctaButton = null;
        imageLoader = null;
        callback = null;
        adResponse = null;
    }

    @Override
    public boolean isReady() {
        // Always false, whatever has been loaded.
        return false;
    }

    public void findViews() {
        try {
            if (contentView == null) return;
            blurBackground = contentView.findViewById(R.id.blur_background);
            containerImage = contentView.findViewById(R.id.endcard_container_img);
            bottomIcon = contentView.findViewById(R.id.ed_bottom_icon_image);
            titleView = contentView.findViewById(R.id.title);
            descriptionView = contentView.findViewById(R.id.description);
            ctaContainer = contentView.findViewById(R.id.endcard_cta_view);
            ctaButton = contentView.findViewById(R.id.endcard_cta_button);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardDefault1Layer] findViews Failed: ", e));
        }
    }

    public void assembleData() {
        try {
            // With no response, the layout's own texts and images stay as they are.
            if (adResponse == null) return;
            String callToActionText = "";
            final AdJsonBody json = adResponse.getJsonBody();
            if (json != null) {
                final String titleText = json.getTitle();
                if (titleView != null && !TextUtils.isEmpty(titleText)) {
                    titleView.setText(titleText);
                }
                final String descriptionText = json.getDescription();
                if (descriptionView != null && !TextUtils.isEmpty(descriptionText)) {
                    descriptionView.setText(descriptionText);
                }
                // This may be null or empty, which leaves the layout's button text, since
                // TextUtils.isEmpty treats null as empty.
                callToActionText = json.getCtaText();
                fillIcon(json.getIconUrl());
                final VideoResponse videoResponse = adResponse.getVideoResponse();
                final Companion companion = videoResponse != null
                        ? videoResponse.getCompanion()
                        : null;
                // A present companion wins even when its URL is empty, which then gives the
                // bundled placeholder. isAvailable() reports false in that
                // case.
                final String imageUrl =
                        companion != null ? companion.getStaticResource() : json.getImageUrl();
                fillImage(imageUrl);
                fillBlurBackground(imageUrl);
            } else {
                // Without a JSON body the icon is hidden, no image or blur load starts, and the
                // CTA keeps its layout text.
                if (bottomIcon != null) bottomIcon.setVisibility(View.GONE);
            }
            if (ctaButton != null && !TextUtils.isEmpty(callToActionText)) {
                ctaButton.setText(callToActionText);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardDefault1Layer] assembleData Failed: ", e));
        }
    }

    public void fillBlurBackground(String url) {
        try {
            if (imageLoader == null || blurBackground == null || contentView == null) return;
            if (adResponse == null) return;
            // When the response does not enable blur, the background is cleared and removed from
            // the layout instead of loaded.
            if (!adResponse.isBlurEffectEnabled()) {
                blurBackground.setImageDrawable(null);
                blurBackground.setVisibility(View.GONE);
                return;
            }
            imageLoader.load(url, blurBackground, contentView.getContext());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardDefault1Layer] fillBlurBackground Failed: ", e));
        }
    }

    public void fillImage(String url) {
        try {
            if (containerImage == null) return;
            if (TextUtils.isEmpty(url)) {
                // An empty or null URL shows the bundled placeholder immediately and starts no
                // download.
                containerImage.setImageResource(com.vallania.sdk.R.mipmap.endcard_img);
                return;
            }
            // With no callback, view or Activity the image is left as the layout set it, and
            // nothing is logged.
            if (callback == null || contentView == null) return;
            final Activity activity = findActivity();
            if (activity == null) return;
            final HashMap<String, Object> params = new HashMap<>();
            // The download request carries the URL under the file_url key; the config is handed to
            // the container, which delivers the bitmap to the BitmapImageCallback for this view.
            params.put("file_url", url);
            ApiCallConfig apiCallConfig = new ApiCallConfig(
                    "@{Storage.downloadFile()}", true);
            apiCallConfig.params = params;
            callback.onApiCall(apiCallConfig, new BitmapImageCallback(activity, containerImage));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardDefault1Layer] fillImage Failed: ", e));
        }
    }

    // Unwraps the view's context until an Activity is found.
    public Activity findActivity() {
        try {
            if (contentView == null) return null;
            Context ctx = contentView.getContext();
            // Each pass unwraps one layer, for example a ContextThemeWrapper around an Activity
            // returns that Activity on the second pass. The loop ends with null once the context
            // is not a ContextWrapper, which happens when only an Application sits beneath it.
            while (ctx instanceof ContextWrapper) {
                if (ctx instanceof Activity) { return (Activity) ctx; }
                ctx = ((ContextWrapper) ctx).getBaseContext();
            }
            return null;
        } catch (Exception e) { return null; }
    }

    public void fillIcon(String url) {
        try {
            // An empty icon URL leaves the icon as laid out; unlike fillImage, there is no
            // placeholder.
            if (bottomIcon == null || TextUtils.isEmpty(url)) return;
            if (callback == null || contentView == null) return;
            final Activity activity = findActivity();
            if (activity == null) return;
            final HashMap<String, Object> params = new HashMap<>();
            params.put("file_url", url);
            // The concatenation gives the same expression string as in fillImage.
            ApiCallConfig apiCallConfig = new ApiCallConfig("@" + "{Storage.downloadFile()}", true);
            apiCallConfig.params = params;
            callback.onApiCall(apiCallConfig, new BitmapImageCallback(activity, bottomIcon));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardDefault1Layer] fillIcon Failed: ", e));
        }
    }

}

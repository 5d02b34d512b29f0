/*
 * Builds a full-screen native end card inside an AdActivity and fills it from an ad response.
 * onAdResponse inflates a layout picked by orientation into the activity's root container, sets up
 * the optional disclaimer, binds click handlers, then writes title, description, CTA text and
 * images from the response's JSON body. Clicks go to the EndCardActions listener given through
 * setEndCardListener, whose presenter receives click events and close requests. Images are fetched
 * through the inherited callback with a storage download call. View fields are null until
 * initViews runs, so later methods check each one, and destroy dismisses any open disclaimer popup
 * before base cleanup.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Disclaimer;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.helper.ViewClickHelper;
import com.vallania.sdk.flow.callback.IconLoadCallback;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Native end card container.
 */
public final class NativeEndCardContainer extends BaseFullscreenContainer implements EndCardHost {

    /**
     * initViews assigns these view references from the inflated layout; findViewById may leave any
     * of them null, so every user checks before touching it.
     */
    public ImageView bottomIconImage;
    public ImageView containerImage;
    public View ctaView;
    public View containerFrame;
    public ImageView adIconImage;

    // UI components
    public TextView titleText;
    public TextView descriptionText;
    public Button ctaButton;
    // Disclaimer
    public DisclaimerPopup disclaimerPopup;
    // Action listener
    public EndCardActions listener;
    /**
     * fillImage and fillIcon return without requesting a download while this is null.
     */
    public ComponentContext adContext;

    public NativeEndCardContainer(AdActivity activity) {
        super(activity);
    }

    @Override
    public void onAdResponse(AdResponse adResponse) {
        // Any failure in this outer block, including the explicit null-response exception and
        // errors rethrown by initViews, propagates unchecked through rethrow; failures while
        // filling content are only logged by the inner catch.
        try {
            if (adResponse == null) {
                throw new Exception("adResponse is null");
            }
            // initViews must come first: initDisclaimer searches views under the freshly filled
            // root container, and setupClickListeners binds the fields initViews assigns.
            initViews(adResponse);
            initDisclaimer(adResponse);
            setupClickListeners();
            try {
                JSONObject templateObj = adResponse.getJsonBody();
                // Empty defaults let the CTA check below skip setText when the body is null;
                // optString also yields an empty string for missing keys, so the layout's own text
                // is kept.
                String title = "";
                String description = "";
                String cta_text = "";
                String icon_url = "";
                String image_url = "";
                if (templateObj != null) {
                    title = templateObj.optString("title");
                    if (titleText != null && !TextUtils.isEmpty(title)) {
                        titleText.setText(title);
                    }
                    description = templateObj.optString("description");
                    if (descriptionText != null && !TextUtils.isEmpty(description)) {
                        descriptionText.setText(description);
                    }
                    cta_text = templateObj.optString("cta_text");
                    icon_url = templateObj.optString("icon_url");
                    // With an empty URL fillIcon does nothing and the layout's icon stays, while
                    // fillImage below falls back to a bundled default image.
                    fillIcon(icon_url);
                    image_url = templateObj.optString("image_url");
                    fillImage(image_url);
                }else {
                    // Hide the bottom icon when template data is unavailable.
                    if (bottomIconImage != null) {
                        bottomIconImage.setVisibility(View.GONE);
                    }
                }
                // Runs for both branches, so with no JSON body cta_text is still empty and the
                // button keeps its layout text.
                if (ctaButton != null && !TextUtils.isEmpty(cta_text)) {
                    ctaButton.setText(cta_text);
                }
            }catch (Exception e){
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] assembleEndCardInfo Failed: "+ e);
            }
        } catch (Throwable t) {
            // Passes the original throwable on unchanged, including checked types, without
            // wrapping.
            throw rethrow(t);
        }
    }

    @Override
    public void setEndCardListener(EndCardActions listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        // The popup is dismissed first and its failure ignored, so super.destroy still runs.
        try {
            if (disclaimerPopup != null) {
                disclaimerPopup.dismiss();
            }
        } catch (Exception ignored) {}
        try {
            super.destroy();
        }catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] destroy Failed: "+e);
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    private void initViews(AdResponse response) {
        try {
            // Clearing the root container first means a repeated call replaces the previous end
            // card instead of stacking a second one.
            activity.rootContainer.removeAllViews();
            int orientation = response.getOrt();
            //EndCard style selection
            View endCardView;
            // Orientation 2 selects the landscape layout; 1 and any other value fall through to
            // the portrait layout.
            switch (orientation) {
                case 2:
                    endCardView = ((Activity) activity).getLayoutInflater().inflate(R.layout.activity_zm_end_card1_land_scape, null);
                    break;
                case 1:
                default:
                    endCardView = ((Activity) activity).getLayoutInflater().inflate(R.layout.activity_zm_end_card1, null);
                    break;
            }
            activity.rootContainer.addView(endCardView);
            containerImage = endCardView.findViewById(R.id.endcard_container_img);
            bottomIconImage = endCardView.findViewById(R.id.ed_bottom_icon_image);
            ctaView = endCardView.findViewById(R.id.ctaView);
            containerFrame = endCardView.findViewById(R.id.fra_container);
            adIconImage = endCardView.findViewById(R.id.ed_ad_icon);
            titleText = endCardView.findViewById(R.id.title);
            descriptionText = endCardView.findViewById(R.id.description);
            ctaButton = endCardView.findViewById(R.id.cta_button);
            // The close button starts hidden; setupClickListeners still binds its handler.
            closeButton = endCardView.findViewById(R.id.ad_close);
            if (closeButton != null) {
                closeButton.setVisibility(View.GONE);
            }
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] initViews Failed: "+ e);
            // Logged and rethrown, so onAdResponse aborts before disclaimer, listener and content
            // setup.
            throw e;
        }
    }

    public void setupClickListeners() {
        try {
            if (adIconImage != null) {
                adIconImage.setOnClickListener(v -> {
                    // The listener is read at click time, so one set after binding still receives
                    // clicks, and an unset listener makes the click a no-op.
                    EndCardActions l = listener;
                    if (l != null) l.handleBrandClick();
                });
            }
            if (closeButton != null) {
                closeButton.setOnClickListener(this::onCloseClick);
            }
            //CTA-only click
            if (ctaView != null) {
                ViewClickHelper.bindClickListener(ctaView, v -> {
                    EndCardActions l = listener;
                    if (l != null) l.handleCtaClick();
                });
            }
            //Main image click
            if (containerImage != null) {
                // Both the main image and the container frame report the same click event, chosen
                // by end card type.
                ViewClickHelper.bindClickListener(containerImage, this::onImageClick);
            }
            //Container frame click
            if (containerFrame != null) {
                ViewClickHelper.bindClickListener(containerFrame, this::onAdClick);
            }
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] setupClickListeners Failed: "+ e);
        }
    }

    /**
     * For example, a null or empty URL shows the bundled endcard image immediately; a non-empty
     * URL is downloaded only if adContext and the callback are both set.
     */
    public void fillImage(String url) {
        try {
            if (containerImage == null) return;
            if (TextUtils.isEmpty(url)) {
                containerImage.setImageResource(R.mipmap.endcard_img);
                return;
            }
            if (adContext == null) return;
            if (callback == null) return;
            HashMap params = new HashMap<>();
            params.put("file_url", url);
            ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
            config.params = params;
            // IconLoadCallback is given the target view and the same bundled image as its fallback
            // resource.
            callback.request(config, new IconLoadCallback(activity, containerImage, null, R.mipmap.endcard_img));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] fillImage Failed: "+ e);
        }
    }

    public void fillIcon(String url) {
        try {
            if (bottomIconImage == null) return;
            // No default is set here, unlike fillImage, so the layout's icon remains when the URL
            // is empty.
            if (TextUtils.isEmpty(url)) return;
            if (adContext == null) return;
            if (callback == null) return;
            HashMap params = new HashMap<>();
            params.put("file_url", url);
            ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
            config.params = params;
            callback.request(config, new IconLoadCallback(activity, bottomIconImage, null, R.mipmap.vallania_end_card_app_icon_b));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] fillIcon Failed: "+ e);
        }
    }

    private boolean isDisclaimerEnabled() {
        // Only a setting value of exactly 1 enables the disclaimer; any other value disables it.
        return SdkSettings.instance.settings.disclaimerSwitch == 1;
    }

    public void initDisclaimer(AdResponse adResponse) {
        try {
            if (!isDisclaimerEnabled()) return;
            if (adResponse == null) return;
            // The disclaimer appears only for interstitial video or reward ads that carry
            // disclaimer data.
            if (adResponse.isInterstitialVideoType() || adResponse.isRewardAdType()) {
                if (adResponse.getDisclaimer() != null) {
                    View root = (View) activity.rootContainer;
                    View disclaimerMenu = root.findViewById(R.id.disclaimerMenu);
                    DisclaimerView disclaimerLayout = root.findViewById(R.id.disclaimerLayout);
                    // Landscape cards (orientation 2) get white disclaimer text; others get a
                    // gray.
                    int tc = adResponse.getOrt() == 2
                            ? Color.WHITE
                            : Color.parseColor("#8C8C8C");
                    if (disclaimerLayout != null) {
                        disclaimerLayout.show(activity.rootContainer, adResponse.getDisclaimer().content, adResponse.getDisclaimer().title, tc);
                    }
                    if (disclaimerMenu != null) {
                        disclaimerMenu.setVisibility(View.VISIBLE);

                        // The lambda captures this response, so every tap toggles the popup for
                        // the same disclaimer data.
                        disclaimerMenu.setOnClickListener(v -> toggleDisclaimer(adResponse, v));
                    }
                }
            }
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] initDisclaimer Failed: "+ e);
        }
    }

    public void toggleDisclaimer(AdResponse adResponse, View anchorView) {
        Disclaimer disclaimerData = adResponse.getDisclaimer();
        try {
            // A tap while the popup is showing only closes it; otherwise a new popup replaces the
            // field and is anchored to the tapped view.
            if (disclaimerPopup != null && disclaimerPopup.isShowing()) {
                disclaimerPopup.dismiss();
                return;
            }
            disclaimerPopup = new DisclaimerPopup(disclaimerData);
            disclaimerPopup.showAt(anchorView);
        } catch (Exception e) {}
    }

    public void onAdClick(View view) {
        EndCardActions l = listener;
        if (l == null) return;
        String eventName = "endcard_click";
        // End card type 2 reports endcard2_click; any other type reports endcard_click, with no
        // extra data.
        if (l.presenter.endCardType == 2) {
            eventName = "endcard2_click";
        }
        l.presenter.sendClickEvent(eventName,null);
    }

    public void onImageClick(View view) {
        EndCardActions l = listener;
        if (l == null) return;
        String eventName = "endcard_click";
        // Same event choice as onAdClick, applied to taps on the main image.
        if (l.presenter.endCardType == 2) {
            eventName = "endcard2_click";
        }
        l.presenter.sendClickEvent(eventName,null);
    }

    public void onCloseClick(View view) {
        EndCardActions l = listener;
        // Closing is left entirely to the listener's presenter; with no listener the tap does
        // nothing.
        if (l != null) {
            l.presenter.handleCloseClick();
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, this cast is unchecked at runtime and the original throwable leaves
        // unchanged; the RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}

/*
 * Builds the native end-card screen inside the ad activity's root layout and routes its clicks to
 * an EndCardPresenter. render inflates a portrait or landscape layout from the response's ort
 * value, looks up the views and hides the close button. When webViewType is set, it also tries an
 * EndCardTemplate, which, if created, hides the default middle, card and image views. It then sets
 * up the disclaimer and click listeners. Only when no template was created does it fill title,
 * description, CTA, icon and image from the response JSON, loading images through the shared
 * callback's download call. destroy releases the template and popup before the base class cleans
 * up.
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
import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.Disclaimer;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.callback.IconLoadCallback;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplate;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateHelper;
import com.vallania.sdk.flow.components.helper.AdClickUtils;
import com.vallania.sdk.flow.context.FlowContext;

import java.util.HashMap;

import lombok.SneakyThrows;
import org.json.JSONObject;

public final class EndCardNativeContainer2 extends BaseFullscreenContainer implements EndCardContainer{

    /**
     * When true, which is the default, render tries a template before relying on the default
     * views.
     */
    public boolean webViewType = true;

    /**
     * Every listener reads this at click time and skips the action while it is null, so clicks
     * before setPresenter are ignored.
     */
    public EndCardPresenter presenter;

    public FrameLayout templateOverlay;

    public EndCardTemplate endCardTemplate;

    public ImageView endCardImage;
    public ImageView bottomIconImage;
    public TextView titleView;
    public TextView descriptionView;
    public Button ctaButton;
    public FrameLayout loadingContainer;
    public View ctaView;
    public View containerFrame;
    public ImageView adIconImage;
    public DisclaimerPopup disclaimerPopup;
    /**
     * fillImage and fillIcon load nothing while this is null, and it is passed to the template
     * helper as it stands.
     */
    public FlowContext adContext;

    public EndCardNativeContainer2(AdActivity activity) {
        super(activity);
    }

    @SneakyThrows
    @Override
    public void render(AdResponse adResponse) {
        // A null response is an error; @SneakyThrows lets the checked exception reach the caller
        // without a throws clause.
        if (adResponse == null) {
            throw new Exception("adResponse is null");
        }
        try {
            // 1. 初始化 Views
            // 无论模板还是传统 UI，都需要确保 contentView 被重置
            activity.rootLayout.removeAllViews();
            
            // 根据 ort 来设置布局
            View contentView = null;
            // ort 2 selects the landscape layout. 1 and any other value use the portrait layout,
            // so an unknown orientation still renders.
            int ort = adResponse.getOrt();
            switch(ort){
                case 1:
                    contentView = ((Activity)activity).getLayoutInflater().inflate(R.layout.activity_zm_end_card1, null);
                    break;
                case 2:
                    contentView = ((Activity)activity).getLayoutInflater().inflate(R.layout.activity_zm_end_card1_land_scape, null);
                    break;
                default:
                    contentView = ((Activity)activity).getLayoutInflater().inflate(R.layout.activity_zm_end_card1, null);
                    break;
            }
            activity.rootLayout.addView(contentView);
            // 模板所需
            templateOverlay = contentView.findViewById(R.id.template_overlay);
            // 原来的 Views
            endCardImage = contentView.findViewById(R.id.endcard_container_img);
            bottomIconImage = contentView.findViewById(R.id.ed_bottom_icon_image);
            ctaView = contentView.findViewById(R.id.ctaView);
            containerFrame = contentView.findViewById(R.id.fra_container);
            adIconImage = contentView.findViewById(R.id.ed_ad_icon);
            titleView = contentView.findViewById(R.id.title);
            descriptionView = contentView.findViewById(R.id.description);
            ctaButton = contentView.findViewById(R.id.cta_button);
            // closeButton is a base-class field, so the close listener below binds to whatever
            // view this lookup returns.
            closeButton = contentView.findViewById(R.id.ad_close);
            loadingContainer = contentView.findViewById(R.id.view_loading_container);
            
            // 初始化关闭按钮状态
            if (closeButton != null) {
                closeButton.setVisibility(View.GONE);
            }
            
            // 尝试填充模板
            if (webViewType) {
                // The helper gets the overlay, the shared callback, the CTA view and adContext. A
                // null result means no template, and the default views stay visible.
                EndCardTemplate template = EndCardTemplateHelper.createTemplate(ort, adResponse, templateOverlay, callback, ctaView, adContext);
                this.endCardTemplate = template;
                if (template != null) {
                    // The template receives the presenter as set at this moment, so setPresenter
                    // has to run before render for template clicks to reach it.
                    template.bindClicks(this.presenter);
                    // 如果模板填充成功，隐藏除顶部控制条和底部 ctaView 以外的默认元素
                    View middle = contentView.findViewById(R.id.container_end_card1_middle);
                    if (middle != null) middle.setVisibility(View.GONE);
                    View cardView = contentView.findViewById(R.id.card_view);
                    if (cardView != null) cardView.setVisibility(View.GONE);
                    if (endCardImage != null) endCardImage.setVisibility(View.GONE);
                }
            }
        } catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer] initViews Failed: ", e));
            // A view setup failure is logged and rethrown, so the disclaimer, listeners and
            // content steps are skipped for that render.
            throw e;
        }

        // 初始化免责声明
        initDisclaimer(adResponse);

        // 初始化点击事件
        setupClickListeners();
        
        // 2. 尝试组装结束卡信息
        if (this.endCardTemplate == null) {
            // Skipped when a template exists, because the default middle, card and image views
            // were hidden above.
            assembleEndCardInfo(adResponse);
        }
    }

    @Override
    public void setPresenter(EndCardPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    @Override
    public View getLoadingView() {
        return loadingContainer;
    }

    @Override
    public void destroy() {
        // Failures are contained in layers. A popup dismiss error is ignored. A template release
        // error is logged but still lets super.destroy run. Only a base-class failure reaches the
        // outer log.
        try {
            try {
                // 释放模板资源
                if (endCardTemplate != null) {
                    endCardTemplate.release();
                    // Clearing the field stops a second destroy from releasing the same template
                    // again.
                    endCardTemplate = null;
                }
                try {
                    // 释放免责声明 Popup
                    if (disclaimerPopup != null) {
                        disclaimerPopup.dismiss();
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] onDestroy Failed: " + e);
            }
            super.destroy();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer] destroy Failed: ", e));
        }
    }
    
    /**
     * A listener is bound only when its view exists in the inflated layout. CTA, image and frame
     * clicks go through AdClickUtils, while the icon and close button use plain listeners.
     */
    public void setupClickListeners() {
        try {
            if (adIconImage != null) {
                adIconImage.setOnClickListener(v -> {
                    if (presenter != null) presenter.onBrandClick();
                });
            }
            
            if (closeButton != null) {
                closeButton.setOnClickListener(this::onCloseClick);
            }
            
            if (ctaView != null) {
                AdClickUtils.bindClickListener(v -> {
                    if (presenter != null) presenter.onCtaClick();
                }, ctaView);
            }
            
            if (endCardImage != null) {
                // Image and frame clicks only report endcard_click or endcard2_click. Unlike the
                // CTA path, they never send an OMSDK click.
                AdClickUtils.bindClickListener(this::onImageClick, endCardImage);
            }
            
            if (containerFrame != null) {
                AdClickUtils.bindClickListener(this::onContainerClick, containerFrame);
            }

        } catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer] setupClickListeners Failed: ", e));
        }
    }

    /**
     * An empty URL shows the bundled placeholder at once. Otherwise a Storage.downloadFile call
     * with the URL as file_url runs through the shared callback, and IconLoadCallback receives the
     * image view and the same placeholder resource.
     */
    public void fillImage(String imageUrl) {
        try {
            if (endCardImage == null) {
                return;
            }
            if (TextUtils.isEmpty(imageUrl)) {
                endCardImage.setImageResource(R.mipmap.endcard_img);
                return;
            }

            // Without adContext or callback nothing is requested, so the image keeps what the
            // layout set.
            if (adContext == null) {
                return;
            }

            if (callback == null) {
                return;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("file_url", imageUrl);
            ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
            config.params = params;
            callback.execute(config, new IconLoadCallback(activity, endCardImage,null ,R.mipmap.endcard_img));
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer] fillImage Failed: ", e));
        }
    }

    /**
     * Unlike fillImage, an empty URL leaves the icon untouched instead of setting a placeholder.
     * The download request is otherwise identical, with the app icon resource passed along.
     */
    public void fillIcon(String imageUrl) {
        try {
            if (bottomIconImage == null) {
                return;
            }

            if (TextUtils.isEmpty(imageUrl)) {
                return;
            }

            if (adContext == null) {
                return;
            }

            if (callback == null) {
                return;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("file_url", imageUrl);
            ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
            config.params = params;
            callback.execute(config, new IconLoadCallback(activity, bottomIconImage,null ,R.mipmap.vallania_end_card_app_icon_b));
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer] fillIcon Failed: ", e));
        }
    }

    public void initDisclaimer(AdResponse adResponse) {
        try {
            // All disclaimer setup needs the global disclaimerSwitch to equal 1; any other value
            // returns at once.
            boolean disclaimerEnable = SettingsHolder.instance.settings.disclaimerSwitch == 1;
            if (!disclaimerEnable){
                return;
            }
            // Only enable for interstitial video and reward ad type
            if (adResponse == null || (!adResponse.isInterstitialVideoType() && !adResponse.isRewardAdType())) {
                return;
            }
            if (adResponse.getDisclaimer() != null) {
                View disclaimerMenu = activity.rootLayout.findViewById(R.id.disclaimerMenu);
                DisclaimerView disclaimerView = activity.rootLayout.findViewById(R.id.disclaimerLayout);
                if (disclaimerView != null) {
                    // Landscape (ort 2) uses white text; every other orientation uses the grey
                    // value.
                    int color = adResponse.getOrt() == 2 ? Color.WHITE : Color.parseColor("#8C8C8C");
                    disclaimerView.updateDisclaimer(activity.rootLayout, adResponse.getDisclaimer().content, adResponse.getDisclaimer().title, color);
                }
                if (disclaimerMenu != null) {
                    disclaimerMenu.setVisibility(View.VISIBLE);
                    // Each tap toggles the popup through showDisclaimerPopup.
                    disclaimerMenu.setOnClickListener(v -> {
                        showDisclaimerPopup(adResponse,v);
                    });
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer] initDisclaimer Failed: ", e));
        }
    }

    /**
     * Toggles the popup. A showing popup is dismissed; otherwise a new popup is built from the
     * response's disclaimer and anchored at the tapped view. Errors inside the toggle are ignored.
     */
    public void showDisclaimerPopup(AdResponse adResponse, View anchor) {
        Disclaimer disclaimer = adResponse.getDisclaimer();
        try {
            if (disclaimerPopup != null && disclaimerPopup.isShowing()) {
                disclaimerPopup.dismiss();
            } else {
                disclaimerPopup = new DisclaimerPopup(disclaimer);
                disclaimerPopup.showAt(anchor);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each text is set only when non-empty, so a missing key leaves the layout's default text in
     * place.
     */
    private void assembleEndCardInfo(AdResponse adResponse) {
        try {
            JSONObject jsonBody = adResponse.getJsonBody();
            if (jsonBody != null) {
                String title = jsonBody.optString("title");
                if (titleView != null && !TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
                String description = jsonBody.optString("description");
                if (descriptionView != null && !TextUtils.isEmpty(description)) {
                    descriptionView.setText(description);
                }
                String cta = jsonBody.optString("cta_text");
                String iconUrl = jsonBody.optString("icon_url");
                fillIcon(iconUrl);

                VideoResponse videoResponse = adResponse.getVideoResponse();
                String imageUrl = null;
                Companion companion = videoResponse != null ? videoResponse.getCompanion() : null;
                // A video companion takes priority over image_url. When a companion exists, its
                // static resource is used even if empty, which makes fillImage fall back to the
                // placeholder.
                imageUrl = companion != null ? companion.getStaticResource() : jsonBody.optString("image_url");
                fillImage(imageUrl);
                if (ctaButton != null && !TextUtils.isEmpty(cta)) {
                    ctaButton.setText(cta);
                }
            }else {
                // Without a JSON body only the bottom icon is hidden. Title, description, CTA and
                // image keep their layout defaults.
                if (bottomIconImage != null) {
                    bottomIconImage.setVisibility(View.GONE);
                }
            }
        } catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer] assembleEndCardInfo Failed: ", e));
        }
    }
    /**
     * Event handlers
     */
    public void onContainerClick(View v) {
        // presentationType 2 reports endcard2_click; any other value reports endcard_click. No
        // navigation happens here.
        if (presenter != null) {
            EndCardPresenter2 host = presenter.host;
            host.reportEvent(host.presentationType == 2 ? "endcard2_click" : "endcard_click", null);
        }
    }

    public void onImageClick(View v) {
        if (presenter != null) {
            EndCardPresenter2 host = presenter.host;
            host.reportEvent(host.presentationType == 2 ? "endcard2_click" : "endcard_click", null);
        }
    }

    public void onCloseClick(View v) {
        // Closing is delegated to the presenter's host and does nothing before setPresenter.
        if (presenter != null) presenter.host.handleClose();
    }
}

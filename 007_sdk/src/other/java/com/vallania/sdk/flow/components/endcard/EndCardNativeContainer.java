/*
 * Builds and drives a native end card screen inside the hosting ad activity. render clears the
 * activity's content layout and inflates a portrait or landscape layout chosen by the response's
 * orientation. It then hands the overlay to a template helper, wires click handlers and the
 * optional disclaimer, and fills text and icon from the response's JSON body. Clicks go to the
 * presenter from setPresenter, whose host handles end card clicks and closing; the template is
 * bound to whatever presenter is set when render runs, while the other handlers read the field at
 * click time. destroy releases the template and any open disclaimer popup before the base cleanup.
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
import com.vallania.sdk.base.network.bean.Disclaimer;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.callback.IconLoadCallback;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplate;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateHelper;
import com.vallania.sdk.flow.components.helper.AdClickUtils;
import com.vallania.sdk.flow.context.FlowContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class EndCardNativeContainer extends BaseFullscreenContainer implements EndCardContainer {

    /**
     * Presenter assigned by setPresenter; every click handler checks it for null at click time,
     * and its host field receives the container and close clicks.
     */
    public EndCardPresenter listener;
    public EndCardTemplate template;

    public FrameLayout loadingContainer;
    public ImageView bottomIconView,iconView;
    public TextView titleView, descriptionView;
    public Button ctaButton;
    public View ctaView,fragmentContainer;
    public FrameLayout templateOverlay;
    public DisclaimerPopup disclaimerPopup;

    public EndCardNativeContainer(AdActivity context) {
        super(context);
    }

    /**
     * Assigned from outside, never by this class; render passes it to the template helper, and
     * loadIcon skips the icon download when it is null.
     */
    public FlowContext flowContext;

    @Override
    public void setPresenter(EndCardPresenter presenter) {
        this.listener = presenter;
    }

    @Override
    public View getLoadingView() {
        return loadingContainer;
    }

    @Override
    public void render(AdResponse adResponse) {
        // A null response fails fast; sneakyThrow rethrows the checked exception without a throws
        // clause on render.
        if (adResponse == null) throw sneakyThrow(new Exception("adResponse is null"));
        try {
            FrameLayout container = activity.contentLayout;
            // Clears whatever the activity showed before, so only this end card layout remains in
            // the shared content layout.
            container.removeAllViews();

            // 加载模板（通过 orientation int 判断横竖屏）
            int orientation = adResponse.getOrt();
            View view;
            // Orientation 2 selects the landscape layout; 1 and any other value, such as 0 or an
            // unknown code, fall back to the portrait layout.
            switch (orientation) {
                case 1: // 竖屏
                    view = getActivity().getLayoutInflater().inflate(R.layout.activity_zm_end_card2, null);
                    break;
                case 2: // 横屏
                    view = getActivity().getLayoutInflater().inflate(R.layout.activity_zm_end_card2_land_scape, null);
                    break;
                default:
                    view = getActivity().getLayoutInflater().inflate(R.layout.activity_zm_end_card2, null);
                    break;
            }
            container.addView(view);

            // 初始化视图
            templateOverlay = view.findViewById(R.id.template_overlay);
            bottomIconView = view.findViewById(R.id.ed_bottom_icon_image);
            ctaView = view.findViewById(R.id.ctaView);
            fragmentContainer = view.findViewById(R.id.fra_container);
            iconView = view.findViewById(R.id.ed_ad_icon);
            titleView = view.findViewById(R.id.title);
            descriptionView = view.findViewById(R.id.description);
            ctaButton = view.findViewById(R.id.cta_button);
            closeButton = view.findViewById(R.id.ad_close);
            loadingContainer = view.findViewById(R.id.view_loading_container);

            // 默认隐藏关闭按钮
            if(closeButton != null){
                closeButton.setVisibility(View.GONE);
            }

            // 使用统一的模板选择器加载模板到 template_overlay
            // orientation: 1=竖屏, 2=横屏
            template = EndCardTemplateHelper.inflateTemplate(orientation, adResponse, templateOverlay, containerCallback, ctaView, flowContext);

            // 绑定模板点击事件
            if (template != null) template.bindClicks(listener);

        } catch (Exception e) {
            // Any failure while building the view tree is logged and rethrown, so the disclaimer,
            // click setup and content filling below never run on a half-built screen.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer2] initViews Failed: ", e));
            throw sneakyThrow(e);
        }

        // Runs only after the layout is attached, because it looks up the disclaimer views in the
        // activity's content layout.
        initDisclaimer(adResponse);

        // 设置基础点击监听
        setupClickListeners();

        try {
            JSONObject endCardInfo = adResponse.getJsonBody();
            // Fallback label used only when the JSON body is null; otherwise optString replaces
            // it, and a missing cta_text yields an empty string, so the button keeps its layout
            // text.
            String ctaText = "View More";

            if (endCardInfo != null) {
                // 填充标题
                String title = endCardInfo.optString("title");
                // Empty or missing fields leave the layout's own text in place instead of blanking
                // it.
                if (titleView != null && !TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }

                // 填充描述
                String description = endCardInfo.optString("description");
                if (descriptionView != null && !TextUtils.isEmpty(description)) {
                    descriptionView.setText(description);
                }

                // 获取 CTA 文本
                ctaText = endCardInfo.optString("cta_text");
                // 填充图标
                loadIcon(endCardInfo.optString("icon_url"));
            }

            // 填充 CTA 按钮
            if (ctaButton != null && !TextUtils.isEmpty(ctaText)) {
                ctaButton.setText(ctaText);
            }

        } catch (Exception e) {
            // Content-filling errors are only logged, unlike view-building errors, so a bad JSON
            // field still leaves a shown end card.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer2] assembleEndCardInfo Failed: ", e));
        }
    }

    @Override
    public void destroy() {
        // The inner try logs template or popup failures and still reaches super.destroy; the outer
        // try keeps exceptions from the base cleanup from escaping.
        try {
            try {
                if(template != null){
                    template.release();
                    // Nulling the field makes a second destroy call skip release.
                    template = null;
                }
                try{
                    if(disclaimerPopup != null){
                        disclaimerPopup.dismiss();
                    }
                }catch (Exception e){
                    // 忽略关闭弹窗时的异常
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer2] onDestroy Failed: " + e);
            }
            super.destroy();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer2] destroy Failed: ", e));
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    public void setupClickListeners() {
        // 设置图标点击
        try {
            if (iconView != null) {
                // The icon click reports a brand click rather than a CTA click.
                iconView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onBrandClick();
                    }
                });
            }

            // 设置关闭按钮
            if (closeButton != null) {
               closeButton.setOnClickListener(this::onCloseClick);
            }

            // 设置 CTA 点击
            if(ctaView != null){
                AdClickUtils.bindClickListener(v -> {
                    if(listener != null){
                        listener.onCtaClick();
                    }
                },ctaView);
            }
            // 设置广告容器点击
            if (fragmentContainer != null) {
                AdClickUtils.bindClickListener(this::onAdClick, fragmentContainer);
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer2] setupClickListeners Failed: ", e));
        }
    }

    public void loadIcon(String url){
        try{
            // Each guard returns silently, so a missing view, an empty URL, or a missing flow
            // context or callback leaves the icon view unchanged.
            if(bottomIconView == null)return;
            if(TextUtils.isEmpty(url))return;
            if(flowContext == null || containerCallback == null) return;

            Map<String, Object> downloadParams = new HashMap<>();
            downloadParams.put("file_url", url);
            // The download is requested as an API expression string through the container
            // callback; IconLoadCallback receives the target view and a bundled mipmap resource.
            ApiCallConfig apiCall = new ApiCallConfig("@{Storage.downloadFile()}", true);
            apiCall.args = downloadParams;
            containerCallback.callApi(apiCall, new IconLoadCallback(activity, bottomIconView, null, R.mipmap.vallania_end_card_app_icon));
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer2] fillIcon Failed: ", e));
        }
    }

    public void initDisclaimer(AdResponse adResponse){
        try {
            // Four gates must all pass: the global disclaimer switch equals 1, the response
            // exists, the ad is an interstitial video or reward type, and the response carries a
            // disclaimer.
            boolean enableDisclaimer = SettingsHolder.INSTANCE.settings.disclaimerSwitch == 1;
            if(!enableDisclaimer) return;
            if(adResponse == null) return;
            if(!adResponse.isInterstitialVideoType() && !adResponse.isRewardAdType()) return;
            if(adResponse.getDisclaimer() == null) return;

            View disclaimerMenuView = activity.contentLayout.findViewById(R.id.disclaimerMenu);

            DisclaimerView disclaimerView = activity.contentLayout.findViewById(R.id.disclaimerLayout);
            if(disclaimerView != null) {
                int textColor;
                // Landscape (orientation 2) draws the text in white; every other orientation uses
                // grey.
                if(adResponse.getOrt() == 2)
                    textColor = Color.WHITE;
                else
                    textColor = Color.parseColor("#8C8C8C");

                disclaimerView.updateDisclaimer(activity.contentLayout,adResponse.getDisclaimer().maxLines, adResponse.getDisclaimer().text,textColor);
            }
            // Either lookup may return null if the inflated layout lacks that id; the menu is
            // shown only when present and opens the popup anchored to itself.
            if(disclaimerMenuView != null) {
                disclaimerMenuView.setVisibility(View.VISIBLE);
                disclaimerMenuView.setOnClickListener(v->{
                    showDisclaimerPopup(adResponse, v);
                });
            }
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardNativeContainer2] initDisclaimer Failed: ", e));
        }
    }

    public void showDisclaimerPopup(AdResponse adResponse, View anchorView) {
        Disclaimer disclaimer = adResponse.getDisclaimer();
        try {
            // 弹窗已显示时再次点击则关闭
            if(disclaimerPopup != null && disclaimerPopup.isShowing()){
                disclaimerPopup.dismiss();
                return;
            }
            // A new popup is built on each open, replacing the reference to the previous dismissed
            // one, so destroy only dismisses the latest.
            disclaimerPopup = new DisclaimerPopup(disclaimer);
            disclaimerPopup.showAt(anchorView);
        } catch (Exception ignored) {}
    }

    // ==== 广告点击处理 ====

    /**
     * 广告容器点击处理（fragmentContainer）
     */
    public void onAdClick(View v) {
        if (listener != null) {
            // Host endCardType 2 reports the click as endcard2_click; any other type reports
            // endcard_click.
            String event = listener.host.endCardType == 2
                    ? "endcard2_click"
                    : "endcard_click";
            listener.host.handleEndCardClick(event, null);
        }
    }

    /**
     * 关闭按钮点击处理
     */
    public void onCloseClick(View v) {
        if (listener != null) {
            // Closing is delegated entirely to the presenter's host; nothing here hides or
            // releases views.
            listener.host.closeEndCard();
        }
    }

    /**
     * 不声明即抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original exception propagates
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...) so the compiler treats the branch as ending.
        throw (T) thrown;
    }
}

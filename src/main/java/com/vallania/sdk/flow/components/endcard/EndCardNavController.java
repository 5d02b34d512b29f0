/*
 * Runs a navigation button over an end card and an optional compact ("mini") end card.
 * setupNavigation clears the previous session, stores its collaborators, and returns early if any
 * guard fails. Otherwise it hides the container's close button, binds the nav button, inflates the
 * hidden mini card, and schedules showNavButton on the main-thread handler after initialDelay
 * seconds. Tapping the nav button either opens the mini card or passes the touch to the end card
 * listener. The mini card schedules its own close button, and closing the card clicks the
 * container's close button. reset cancels both scheduled tasks and drops every reference, so
 * setupNavigation must run before the other methods do anything useful.
 */
package com.vallania.sdk.flow.components.endcard;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.callback.BitmapImageCallback;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.video.template.style.ComponentStyleManager;
import com.vallania.sdk.flow.components.video.template.style.model.ComponentStyle;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.weight.RoundedImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class EndCardNavController {
    public EndCardNavConfig navConfig;
    public AdResponse adResponse;
    public EndCardActions endCardListener;
    public BaseFullscreenContainer.ContainerCallback containerCallback;
    public AdActivity activity;
    public ViewGroup container;
    public View navButtonRoot;
    public View miniCardView;

    //缩小型 Endcard
    public View miniCloseButton;
    public TextView miniHeaderText;
    public TextView miniTitleText;
    public RoundedImageView miniIcon;
    public RoundedImageView ctaImage;
    public View ctaView;
    public TextView ctaButton;
    public ImageView adIcon;
    public TextView ratingText;

    /**
     * Raw screen coordinates captured on ACTION_DOWN over ctaView by setClickAction. They are
     * later read by the ctaView click and handed to clickGuard.
     */
    public float touchX, touchY;
    public BaseFullscreenContainer fullscreenContainer;
    public Action navListener;
    /**
     * True from showMiniEndCard until onMiniCloseClick or reset. It stops showNavButton from
     * reappearing and lets showCloseButton run.
     */
    public boolean miniShown;
    /**
     * Read from the context key "endcard_type" and mapped for tracking: 0 gives "video", 1 gives
     * "endcard1", and anything else gives "endcard2". reset does not clear it.
     */
    public int endCardType;
    public TemplateStyle widgetStyle;
    public final ComponentStyleManager styleApplier = new ComponentStyleManager();
    public final EndCardCtaPopupController clickGuard = new EndCardCtaPopupController();
    /**
     * Map from view sid to ComponentStyle, filled from the last applyMiniTemplateStyle call. A
     * style with clickable == 0 disables clicks on that view.
     */
    public final HashMap styleMap = new HashMap<String, ComponentStyle>();

    /**
     * Bound to the main looper, so the delayed show tasks touch views on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The runnables are kept as fields so removeCallbacks can cancel the same instance that
     * postDelayed queued.
     */
    public final Runnable showNavButtonTask = this::showNavButton;
    public final Runnable showCloseButtonTask = this::showCloseButton;//缩小型endcard里的关闭按钮延迟展示
    public ComponentContext adContext;

    /**
     * setupNavigation later replaces this activity with the one stored in the context.
     */
    public EndCardNavController(AdActivity activity) {
        this.activity = activity;
    }

    public final void setupNavigation(ComponentContext adContext,
                                FrameLayout container,
                                EndCardNavConfig navConfig, AdResponse adResponse,
                                BaseFullscreenContainer.ContainerCallback containerCallback,
                                EndCardActions endCardListener,
                                BaseFullscreenContainer fullscreenContainer,
                                Action navListener, TemplateStyle widgetStyle) {
        // Cancels the previous session's tasks and detaches its mini card, so repeated setup calls
        // do not stack views or fire stale timers.
        reset();

        this.adContext = adContext;
        // The cast throws ClassCastException if the context's "activity" value is not an
        // AdActivity.
        this.activity = (AdActivity) adContext.get("activity");
        this.navConfig = navConfig;
        this.container = container;
        this.adResponse = adResponse;
        this.containerCallback = containerCallback;
        this.endCardListener = endCardListener;
        this.miniShown = false;
        this.fullscreenContainer = fullscreenContainer;
        this.navListener = navListener;
        this.widgetStyle = widgetStyle;

        if (container == null || !navConfig.isValidOrientation() || adResponse == null || (navConfig.orientation == 2 && !EndCardNavConfigResolver.hasRequiredAssets(adResponse.getJsonBody()))) {
            return;
        }
        //当 widget_style.nav.visibility=0 时整功能关闭（跳过按钮 + MiniEndCard 都不展示）
        if (EndCardNavConfigResolver.isNavHiddenByWidgetStyle(EndCardNavConfigResolver.resolveNavStyle(widgetStyle, adResponse))) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNavController] nav disabled by widget_style.nav.visibility=0");
            return;
        }

        // The name set here is sent with the endcard_show event and removed from the context again
        // by reset.
        if (navConfig.orientation == 2) {//2缩小型 1沉浸式
            this.adContext.put("endcard_name", "mini_endcard");
        }
        //原endcard的close按钮隐藏
        if (this.fullscreenContainer != null && this.fullscreenContainer.closeButton != null) {
            this.fullscreenContainer.closeButton.setVisibility(View.GONE);
        }

        // If the key is missing or not an Integer, endCardType keeps whatever value it already
        // had.
        Object endcardTypeObj = this.adContext.get("endcard_type");
        if (endcardTypeObj instanceof Integer) {
            this.endCardType = (int) endcardTypeObj;
        }

        bindNavButton(container);
        bindMiniCardView(container);
        // The delay is in seconds and negatives are clamped to 0, so initialDelay 3 posts the task
        // after 3000 ms and -2 posts it immediately.
        int delaySeconds = navConfig.initialDelay;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "scheduleNavButtonShow  delay " + delaySeconds);
        handler.removeCallbacks(showNavButtonTask);
        if (navButtonRoot != null) {
            navButtonRoot.setVisibility(View.GONE);
            navButtonRoot.setAlpha(0f);
        }
        handler.postDelayed(showNavButtonTask, Math.max(0, delaySeconds) * 1000L);
        // clickGuard is only initialised after every early return has been passed; on those paths
        // it stays in the released state left by reset.
        clickGuard.init(activity, adContext, adResponse, widgetStyle);
    }

    /**
     * Looks for the nav button in the container first, then in the view tree of the container's
     * close button. The button starts gone and fully transparent so showNavButton can fade it in.
     */
    public final void bindNavButton(ViewGroup container) {
        try {
            navButtonRoot = container.findViewById(R.id.endcard_nav_button_root);
            if (navButtonRoot == null && fullscreenContainer != null && fullscreenContainer.closeButton != null && fullscreenContainer.closeButton.getRootView() != null) {//布局中找不到时，在关闭按钮所在的视图树中查找
                navButtonRoot = fullscreenContainer.closeButton.getRootView().findViewById(R.id.endcard_nav_button_root);
            }
            if (navButtonRoot == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNavController] bindNavButton: endcard_nav_button_root not found in layout");
                return;
            }

            navButtonRoot.setVisibility(View.GONE);
            navButtonRoot.setAlpha(0f);

            if (navButtonRoot != null) {
                TextView navText = navButtonRoot.findViewById(R.id.endcard_nav_button_text);
                if (navText != null) {
                    // A null navConfig or empty text hides the label but leaves the button itself
                    // usable.
                    String buttonText = navConfig != null ? navConfig.text : "";
                    if (TextUtils.isEmpty(buttonText)) {
                        navText.setVisibility(View.GONE);
                        navText.setText("");
                    } else {
                        navText.setText(buttonText);
                        navText.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The touch callback supplies the down coordinates that onNavButtonClick forwards to
            // onTouchDown.
            AdViewHelper.setTouchCallback(navButtonRoot, this::onNavButtonClick);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNavController] bindNavButton Failed: " + e);
        }
    }

    //缩小型endcard
    public final void bindMiniCardView(ViewGroup container) {
        // Inflates the mini card into the container at full size but hidden. It stays attached
        // until reset removes it from its parent.
        try {
            // getOrt() == 2 selects the landscape layout; applyMiniTemplateStyle maps the same
            // value to Orientation.LANDSCAPE.
            if (adResponse != null && adResponse.getOrt() == 2) {
                miniCardView = LayoutInflater.from(container.getContext()).inflate(R.layout.mini_endcard_land_space_layout, container, false);
            } else {
                miniCardView = LayoutInflater.from(container.getContext()).inflate(R.layout.mini_endcard_layout, container, false);
            }

            if (miniCardView != null) {
                miniCardView.setVisibility(View.GONE);

                miniCloseButton = miniCardView.findViewById(R.id.endcard_min_close);
                if (miniCloseButton != null) {
                    // The close button stays hidden until showCloseButton fades it in after
                    // closeDelay.
                    miniCloseButton.setVisibility(View.GONE);
                    miniCloseButton.setAlpha(0f);
                    miniCloseButton.setOnClickListener(this::onMiniCloseClick);
                }
                container.addView(miniCardView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNavController] bindMiniCardView Failed: " + e);
        }
    }

    /**
     * Runs from the delayed task. It does nothing once the mini card is up, so a late timer cannot
     * put the nav button back over the card.
     */
    public final void showNavButton() {
        if (navButtonRoot == null || miniShown){
            return;
        }
        navButtonRoot.bringToFront();
        if (navButtonRoot != null) {
            navButtonRoot.setVisibility(View.VISIBLE);
            // Fades alpha from 0 to 1 over 300 ms, matching the alpha of 0 set when the button was
            // bound.
            ObjectAnimator anim = ObjectAnimator.ofFloat(navButtonRoot, View.ALPHA, 0f, 1f);
            anim.setDuration(300);
            anim.start();
        }
    }

    /**
     * Notifies navListener, hides the button, routes the tap, and then records a nav_click event.
     */
    public final void onNavButtonClick(View v, float downX, float downY) {
        if (navConfig == null || !navConfig.isValidOrientation()) {
            return;
        }
        if (navListener != null) {
            navListener.onNavClick();
        }
        if (navButtonRoot != null) {
            navButtonRoot.setVisibility(View.GONE);
        }

        // The compact mode needs both orientation 2 and the required assets. Immersive mode, or
        // compact mode without the assets, hands the touch to the listener instead.
        if (navConfig.orientation == 2 && adResponse != null && EndCardNavConfigResolver.hasRequiredAssets(adResponse.getJsonBody())) {//缩小型endcard
            showMiniEndCard();
        } else if (endCardListener != null) {//沉浸式endcard 和没有足够素材的缩小型endcard直接交给endCardListener处理
            endCardListener.onTouchDown(downX,downY);
        }

        // For example, endCardType 1 with orientation 2 tracks click_endcard "endcard1" with
        // nav_button_enable 2.
        TrackEventData trackEventData = new TrackEventData(adContext, "nav_click");
        String showType = "endcard2";
        if (endCardType == 0) {
            showType = "video";
        } else if (endCardType == 1) {
            showType = "endcard1";
        }
        TrackManager.getInstance().track(trackEventData.putData("click_endcard", showType)
                .putExtraData("nav_button_enable", navConfig.orientation));//1沉浸式 2缩小型
    }

    /**
     * Child views are looked up here rather than at bind time, so each call refreshes them from
     * the inflated card.
     */
    public final void showMiniEndCard() {
        if (miniCardView == null || adResponse == null || navConfig == null) {
            return;
        }
        try {
            AdJsonBody adJsonBody = adResponse.getJsonBody();
            if (adJsonBody == null) {
                return;
            }
            miniHeaderText = miniCardView.findViewById(R.id.endcard_min_header_text);
            miniTitleText = miniCardView.findViewById(R.id.endcard_min_title);
            miniIcon = miniCardView.findViewById(R.id.endcard_min_icon);
            ctaImage = miniCardView.findViewById(R.id.cta_img);
            ctaView = miniCardView.findViewById(R.id.endcard_cta_view);
            adIcon = miniCardView.findViewById(R.id.ed_ad_icon);
            ctaButton = miniCardView.findViewById(R.id.endcard_cta_button);
            ratingText = miniCardView.findViewById(R.id.endcard_min_rating_text);

            Double ratingStars = adJsonBody.getAppRating();
            // A missing or NaN rating leaves the layout's own text in place.
            if (ratingText != null && ratingStars != null && !Double.isNaN(ratingStars)) {
                ratingText.setText(String.valueOf(ratingStars));
            }

            assembleData();
            // The style map is rebuilt on every show, so the clickable checks below use this
            // call's styles.
            styleMap.clear();
            styleMap.putAll(applyMiniTemplateStyle());
            // Taps on ctaView go through onMiniAdAreaClick, which applies the clickable check and
            // clickGuard, and they use the coordinates recorded by the touch listener. The
            // ctaButton below uses its own down coordinates and skips clickGuard.
            setClickAction(ctaView, () -> {
                if (endCardListener != null) {
                    endCardListener.onTouchUp(touchX, touchY);
                }
            });
            if (ctaButton != null && styleMap != null) {
                ComponentStyle ctaButtonStyle = (ComponentStyle) styleMap.get("endcard_cta_button");
                // A missing style or a null clickable counts as enabled; only 0 disables. The
                // check runs once, when the callback is bound.
                if (ctaButtonStyle == null || ctaButtonStyle.clickable == null || ctaButtonStyle.clickable != 0) {//未配置时默认为 1
                    AdViewHelper.setTouchCallback(ctaButton, (v, downX, downY) -> {
                        if (endCardListener != null) {
                            endCardListener.onTouchUp(downX, downY);
                        }
                    });
                }
            }

            if (adIcon != null) {
                adIcon.setOnClickListener((v) -> {
                    if (endCardListener != null) {
                        endCardListener.onReplay();
                    }
                });
            }

            // miniShown is set before the card appears, so a still-pending showNavButton returns
            // without acting.
            miniShown = true;
            if (navButtonRoot != null) {
                navButtonRoot.setVisibility(View.GONE);
            }
            miniCardView.setVisibility(View.VISIBLE);
            miniCardView.bringToFront();

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "last close delay " + navConfig.closeDelay);
            // Clamped the same way as initialDelay: closeDelay 5 posts the close button after 5000
            // ms.
            int closeDelaySeconds = navConfig.closeDelay;
            handler.removeCallbacks(showCloseButtonTask);
            if (miniCloseButton != null) {
                miniCloseButton.setVisibility(View.GONE);
                miniCloseButton.setAlpha(0f);
            }
            handler.postDelayed(showCloseButtonTask, Math.max(0, closeDelaySeconds) * 1000L);
            // elapsedRealtime is monotonic, so durations measured from this stored value are not
            // affected by wall-clock changes.
            adContext.put("endcard_mini_show", SystemClock.elapsedRealtime());
            TrackManager.getInstance().track(new TrackEventData(adContext, "endcard_show")
                    .putData("endcard_show_time", System.currentTimeMillis())
                    .putData("endcard_name", adContext.get("endcard_name")));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNavigationController] showMiniEndCard Failed: " + e);
        }
    }

    /**
     * Returns the sid-to-style map from styleApplier, or an empty map when inputs are missing or
     * styling throws. No hidden sids are passed.
     */
    public final Map applyMiniTemplateStyle() {
        try {
            if (miniCardView == null || widgetStyle == null || adResponse == null) {
                return Collections.emptyMap();
            }
            Orientation ort = adResponse.getOrt() == 2 ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
            return styleApplier.applyStyles(miniCardView, null, widgetStyle, ort, Collections.<String>emptySet());
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNavController] applyMiniTemplateStyle Failed: " + ex);
        }
        return Collections.emptyMap();
    }

    /**
     * Fills the card's views from the ad JSON. Title and CTA text are set only when non-empty,
     * which keeps the layout defaults otherwise.
     */
    public final void assembleData() {
        try {
            if (adResponse == null) {
                return;
            }
            AdJsonBody adJsonBody = adResponse.getJsonBody();
            if (adJsonBody != null) {
                String title = adJsonBody.getTitle();
                if (miniTitleText != null && !TextUtils.isEmpty(title)) {
                    miniTitleText.setText(title);
                }
                String description = adJsonBody.getDescription();//描述就是展示header
                // The description fills the header, and an empty description hides the header
                // entirely.
                if (miniHeaderText != null && !TextUtils.isEmpty(description)) {
                    miniHeaderText.setText(description);
                    miniHeaderText.setVisibility(View.VISIBLE);
                } else if (miniHeaderText != null) {
                    miniHeaderText.setVisibility(View.GONE);
                }
                if (miniIcon != null) {
                    miniIcon.setCornerRadius(4);
                    fillImage(miniIcon, adJsonBody.getIconUrl());
                }
                String mainImageUrl = adJsonBody.getImageUrl();
                if (!TextUtils.isEmpty(mainImageUrl)) {
                    if (ctaImage != null) {
                        ctaImage.setCornerRadius(4);
                        fillImage(ctaImage, mainImageUrl);
                    }
                }
                String ctaText = adJsonBody.getCtaText();
                if (ctaButton != null && !TextUtils.isEmpty(ctaText)) {
                    ctaButton.setText(ctaText);
                }
            } else if (miniIcon != null) {
                miniIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNavController] assembleData Failed: " + e);
        }
    }

    /**
     * The touch listener returns false so the click is still delivered after it records the down
     * position.
     */
    public final void setClickAction(View controlView, Runnable clickListener) {
        if (controlView == null || clickListener == null) {
            return;
        }
        controlView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = event.getRawX();
                touchY = event.getRawY();
            }
            return false;
        });
        controlView.setOnClickListener((v) -> onMiniAdAreaClick("endcard_cta_view", clickListener, v));
    }

    /**
     * Runs from the delayed task. It does nothing if the mini card was dismissed first, and fires
     * close_button_show only when the button is actually shown.
     */
    public final void showCloseButton() {
        if (miniCloseButton == null || !miniShown) {
            return;
        }
        miniCloseButton.bringToFront();
        if (miniCloseButton != null) {
            miniCloseButton.setVisibility(View.VISIBLE);
            ObjectAnimator anim = ObjectAnimator.ofFloat(miniCloseButton, View.ALPHA, 0f, 1f);
            anim.setDuration(300);
            anim.start();
        }

        TrackManager.getInstance().track(new TrackEventData(adContext, "close_button_show")
                .putData("endcard_name", "mini_endcard"));
    }

    /**
     * The miniShown check turns a second tap into a no-op. Both timers are cancelled so neither
     * button reappears over the dismissed card.
     */
    public final void onMiniCloseClick(View v) {
        if (!miniShown) {
            return;
        }
        miniShown = false;

        handler.removeCallbacks(showNavButtonTask);
        handler.removeCallbacks(showCloseButtonTask);

        if (miniCardView != null) {
            miniCardView.setVisibility(View.GONE);
        }
        if (miniCloseButton != null) {
            miniCloseButton.setVisibility(View.GONE);
            miniCloseButton.setAlpha(0f);
        }
        if (navButtonRoot != null && navConfig != null && navConfig.isValidOrientation()) {
            navButtonRoot.setVisibility(View.GONE);
        }

        if (fullscreenContainer != null && fullscreenContainer.closeButton != null) {//关闭缩小型endcard时触发原endcard的close按钮
            // The original close button is clicked only when the container is an EndCardContainer;
            // other containers just see the card disappear.
            if (fullscreenContainer instanceof EndCardContainer) {
                fullscreenContainer.closeButton.callOnClick();
            }
        }
    }

    /**
     * A style with clickable == 0 for sid drops the click. A failure while reading the style also
     * drops it rather than running the listener.
     */
    public final void onMiniAdAreaClick(String sid, Runnable clickListener, View v) {
        if (sid != null) {
            try {
                if(styleMap != null){
                    ComponentStyle style = (ComponentStyle) styleMap.get(sid);
                    if (style != null && style.clickable != null && style.clickable == 0) {
                        return;
                    }
                }
            } catch (Exception ex) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNavController] bindMiniAdAreaClick onClick Failed: " + ex);
                return;
            }
        }

        // 点击已被 clickGuard 处理时不再执行点击动作
        try {
            // When clickGuard.show returns true it has taken the click along with the listener, so
            // the listener is not also run here.
            if (clickGuard.show(touchX, touchY, clickListener)) return;
            clickListener.run();
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNavController] bindMiniAdAreaClick onClick Failed: " + ex);
        }
    }

    /**
     * Requests the image through the container's API call path and passes the result to a
     * BitmapImageCallback bound to the activity and view. Nothing happens unless the view, URL,
     * callback, container and activity are all present.
     */
    public final void fillImage(ImageView imageView, String imageUrl) {
        try {
            if (imageView != null && !TextUtils.isEmpty(imageUrl) && containerCallback != null && container != null && activity != null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("file_url", imageUrl);
                ApiCallConfig call = new ApiCallConfig("@{Storage.downloadFile()}", true);
                call.params = params;
                containerCallback.onApiCall(call, new BitmapImageCallback(activity, imageView));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNavController] fillImage Failed: " + e);
        }
    }

    /**
     * Cancelling before hiding prevents a pending show task from bringing the button back.
     */
    public final void hideNavButton() {
        handler.removeCallbacks(showNavButtonTask);
        if (navButtonRoot != null) {
            navButtonRoot.setVisibility(View.GONE);
            navButtonRoot.setAlpha(0f);
        }
    }

    /**
     * Cancels timers and releases the helpers before dropping references, and detaches the mini
     * card while it is still reachable. endCardType and the touch coordinates are not cleared.
     */
    public final void reset() {
        if (adContext != null) {
            adContext.remove("endcard_name");
        }
        handler.removeCallbacks(showNavButtonTask);
        handler.removeCallbacks(showCloseButtonTask);
        styleApplier.reset();
        clickGuard.release();
        styleMap.clear();
        widgetStyle = null;

        if (navButtonRoot != null) {
            navButtonRoot.setVisibility(View.GONE);
            navButtonRoot.setAlpha(0f);
        }
        if (miniCardView != null && miniCardView.getParent() instanceof ViewGroup) {
            ((ViewGroup) miniCardView.getParent()).removeView(miniCardView);
        }

        navButtonRoot = null;
        miniCardView = null;
        miniCloseButton = null;
        miniHeaderText = null;
        miniTitleText = null;
        miniIcon = null;
        ctaImage = null;
        ctaView = null;
        ctaButton = null;
        ratingText = null;

        navConfig = null;
        adResponse = null;
        endCardListener = null;
        containerCallback = null;

        miniShown = false;
        fullscreenContainer = null;
        navListener = null;

        adContext = null;
        activity = null;
    }
}

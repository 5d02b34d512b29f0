package com.vallania.sdk.flow.components.video;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.flow.components.IAdContainer;

/**
 * Implementers must supply the activity, container, ad view, card view, listener and visibility
 * hooks. Every countdown, reward, volume and exit hook defaults to a no-op or null.
 */
public interface VideoContainer extends IAdContainer {

    Activity getActivity();

    FrameLayout getContainer();

    void setListener(VideoEventHandler callback);

    View getAdView();

    default View getDisplayView() {
        return getAdView();
    }

    View getCardView();

    /**
     * 设置倒计时文案
     */
    default void showCountdownText(String text) {
    }

    default void showRewardTimeText(String text) {
    }

    default void setRewardLeftTime(boolean getlefttimeShow, int getlefttimeSize) {
    }

    /** 隐藏奖励倒计时文案 */
    default void hideRewardTimeText() {
    }

    default void hideCountdownText() {
    }

    default void showExitConfirm(ExitConfirmCallback callback) {
    }

    void onVisibilityChanged(int visibility);

    /** 音量按钮 */
    default View getVolumeButton() {
        // Null means the container has no volume button.
        return null;
    }

    /** 设置静音状态视觉反馈 */
    default void setMuted(boolean muted) {
    }

    default void setPlaybackCallback(CtaPopupController controller) {
    }

    default View getTemplateView() {
        return null;
    }
}

/*
 * Defines the view surface a video presenter drives, with most playback UI hooks as empty
 * defaults, so a container implements only what its layout has. Several defaults come in pairs
 * that call each other: getContainer and getVideoContainer, setListener and
 * setInteractionListener, getCardView and getCtaContainer. An implementation must override one
 * member of each pair that gets called, since the defaults alone recurse until the stack
 * overflows.
 */
package com.vallania.sdk.flow.components.video;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.flow.components.IAdContainer;

public interface VideoContainer extends IAdContainer {

    Activity getActivity();

    default FrameLayout getContainer() { return getVideoContainer(); }

    default FrameLayout getVideoContainer() { return getContainer(); }

    default void setListener(VideoEventHandler callback) { setInteractionListener(callback); }

    default void setInteractionListener(VideoEventHandler callback) { setListener(callback); }

    View getAdView();

    default View getDisplayView() {
        return getAdView();
    }

    default View getCardView() { return getCtaContainer(); }

    default View getCtaContainer() { return getCardView(); }

    default View getContainerView() { return getAdView(); }

    default void setProgress(int progress) {
    }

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

    default void onVisibilityChanged(int visibility) {
    }

    /** 音量按钮 */
    default View getVolumeButton() { return getVolumeLayout(); }

    /**
     * getVolumeButton falls back to this, so a container that overrides neither has no volume
     * button.
     */
    default View getVolumeLayout() {
        return null;
    }

    /** 设置静音状态视觉反馈 */
    default void setMuted(boolean muted) { setVolumeIcon(muted); }

    default void setVolumeIcon(boolean isMute) {
    }

    default void setPlaybackCallback(CtaPopupController controller) {
    }

    default View getTemplateView() {
        return null;
    }
}

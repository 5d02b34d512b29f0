/*
 * Decides what happens after the expanded ad dialog is dismissed, reading everything from that
 * dialog's ad view. When an ad is present and its state maps to ordinal 0, a type-3 ad, or else
 * the view's bridge, is handed to the navigator and the method returns. Every other case restores
 * the ad view's saved screen orientation.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;
import android.content.DialogInterface;

import com.vallania.sdk.base.common.campaign.CampaignStatusCodes;

/**
 * 对话框关闭监听器。
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    /**
     * 弹窗组件的控制器。
     */
    public final ExpandDialog controller;

    /**
     * 构造器。
     *
     * @param controller 弹窗组件的控制器。
     */
    public DialogDismissListener(ExpandDialog controller) {
        this.controller = controller;
    }

    /**
     * 对话框消失后的处理。
     */
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // 广告存在且状态序号为 0 时，交由导航处理后返回
        if (this.controller.adView.ad != null &&
            CampaignStatusCodes.toOrdinal(this.controller.adView.state) == 0) {
            int adType = this.controller.adView.ad.getType();
            if (adType == 3) {
                this.controller.adView.navigator.handle(this.controller.adView.ad);
                return;
            }
            // Reached only for ads other than type 3. With no bridge, control falls through to the
            // orientation restore below.
            if (this.controller.adView.bridge != null) {
                // 更新桥接状态
                this.controller.adView.bridge.setState(3);
                // 设置视图界面状态
                this.controller.adView.addTask(new BannerVisibilityTask(
                    this.controller.adView, 3));
                // The bridge state and the visibility task are both set to 3 before the navigator
                // receives the bridge.
                this.controller.adView.navigator.handle(this.controller.adView.bridge);
                return;
            }
        }

        // 其余情况恢复原来的屏幕方向
        Activity activity = this.controller.adView.getActivity();
        // When originalOrientation equals -32768, or no activity is available, the screen
        // orientation is left unchanged.
        if (activity != null && this.controller.adView.originalOrientation != -32768) {
            activity.setRequestedOrientation(this.controller.adView.originalOrientation);
        }
    }
}

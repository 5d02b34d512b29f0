/*
 * Shows a full-screen confirmation dialog over the video ad and sends the user's choice back to
 * the video presenter reached through the stored callback. show ignores repeat calls while
 * inProgress is set, picks a layout from the container config, pushes the reward countdown into
 * the ad container, wires the two buttons and the show/dismiss listeners, then displays the
 * dialog. The close button dispatches "adSkip", runs the close flow with reason "exit_confirm" and
 * tracks it. The continue button notifies the hybrid controller, or sets exitDialogPending, and
 * tracks it. Both buttons then dismiss, and release clears all state so show can build a new
 * dialog.
 */
package com.vallania.sdk.flow.components.video.popup;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.video.ExitConfirmCallback;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateRules;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateState;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/*
 * 视频退出确认弹窗管理器：负责弹窗的显示、
 * 用户交互处理（继续观看/关闭广告）。
 */
public final class ExitConfirmDialogPresenter {
    // 是否正在显示中
    public boolean inProgress;
    // 弹窗交互回调
    public ExitConfirmCallback videoComponent;
    // 退出确认弹窗
    public Dialog dialog;
    // 弹窗文案
    public TextView messageView;

    /**
     * 展示退出确认弹框
     * @param activity 当前Activity
     * @param adSize 全屏容器初始化配置
     * @param videoComponent 弹窗交互回调
     */
    public final void show(Activity activity, FullscreenContainerInitConfig adSize, ExitConfirmCallback videoComponent) {
        // Re-entry guard: while a dialog is up or being built, further calls do nothing, so there
        // is at most one dialog per presenter until inProgress is cleared.
        if (inProgress) {
            return;
        }
        // Set before any work so a nested call also returns early; every early return and the
        // catch below reset it, so a failed attempt does not block later calls.
        inProgress = true;
        try {
            this.videoComponent = videoComponent;
            // A null activity aborts without creating a dialog, but the callback assigned just
            // above stays stored.
            if (null == activity) {
                inProgress = false;
                return;
            }
            dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            LayoutInflater inflater = activity.getLayoutInflater();
            final View dialogView;
            if (adSize != null) {
                // Only width == 1 selects the landscape layout; any other width selects the
                // vertical one, e.g. width 2 inflates vallania_exit_confirm_dialog_vertical.
                if (adSize.width == 1) {
                    // 横屏
                    dialogView = inflater.inflate(R.layout.vallania_exit_confirm_dialog, null);
                } else {
                    // 竖屏
                    dialogView = inflater.inflate(R.layout.vallania_exit_confirm_dialog_vertical, null);
                }
            } else {
                // With no container config there is no layout to choose, so the null check below
                // ends the call.
                dialogView = null;
            }
            // 未找到布局资源，直接返回
            if (null == dialogView) {
                inProgress = false;
                return;
            }
            // 设置弹窗内容
            messageView = dialogView.findViewById(R.id.dialog_message);
            final Button btnContinue = dialogView.findViewById(R.id.dialog_continue_watch);
            final Button btnConfirm = dialogView.findViewById(R.id.dialog_confirm_close);
            if (this.videoComponent != null) {
                // The presenter's remaining reward countdown, and whether its ad response is a
                // reward hybrid template, are handed to the ad container before the dialog
                // appears; a missing container just skips this step.
                VideoPlayPresenter presenter = this.videoComponent.presenter;
                if (presenter.adContainer != null) {
                    presenter.adContainer.setRewardLeftTime(
                            HybridTemplateRules.isRewardHybridTemplate(presenter.adResponse),
                            presenter.rewardCountdownRemaining);
                }
            }
            // 刷新文案
            btnContinue.setText(AdSettingManager.ViewSettings.getInterstitialSetting().confirmRv);
            // Method references bind both buttons to this instance; each handler ends by
            // dismissing the dialog.
            btnContinue.setOnClickListener(this::onContinueWatch);
            btnConfirm.setOnClickListener(this::onConfirmClose);
            dialog.setContentView(dialogView);
            // Back presses and outside taps cannot close it, so the user must pick one of the two
            // buttons.
            dialog.setCancelable(false);
            // 设置Dialog窗口全屏
            Window window = dialog.getWindow();
            if (null != window) {
                // The layout params are read, changed and written back with setAttributes; editing
                // them without writing back would not resize the window.
                WindowManager.LayoutParams lp = window.getAttributes();
                // 宽度充满屏幕
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                // 高度充满屏幕（可根据需要调整为 WRAP_CONTENT 或具体数值）
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                // 居中显示
                lp.gravity = Gravity.CENTER;
                window.setAttributes(lp);
                // Dialog 的根视图没有默认边距/填充
                window.getDecorView().setPadding(0, 0, 0, 0);
                // 允许窗口延伸到屏幕边界之外
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                // 设置window为透明
                window.setBackgroundDrawable(new ColorDrawable(0));
                // 添加背景（DIM）标志和 dimAmount
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // Because the window background is transparent, the content behind shows through,
                // darkened to half brightness.
                window.setDimAmount(0.5f);
            }
            // 设置监听器
            dialog.setOnShowListener(new AdCoverShowListener(this));
            // Both listeners are attached before show() so the show callback is not missed.
            dialog.setOnDismissListener(new AdCoverDismissListener(this));
            dialog.show();
        } catch (Exception e) {
            // Any failure while building is only logged. The dialog field may still hold the
            // partly built Dialog until release runs.
            inProgress = false;
            VallaniaLog.log(CUSTOM, VideoLogFormatter.format("    >> [ExitConfirmDialogPresenter] show Failed: ", e));
        }
    }

    /**
     * 关闭退出确认弹框
     */
    public final void release() {
        try {
            if (null != dialog) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Listeners are cleared after dismissing so the Dialog no longer references this
                // presenter.
                dialog.setOnShowListener(null);
                dialog.setOnDismissListener(null);
            }
            // Clearing every field, including inProgress, is what lets the next show call build a
            // fresh dialog.
            dialog = null;
            videoComponent = null;
            messageView = null;
            inProgress = false;
        } catch (Exception e) {
            inProgress = false;
            VallaniaLog.log(CUSTOM, VideoLogFormatter.format("    >> [ExitConfirmDialogPresenter] release Failed: ", e));
        }
    }

    /**
     * 用户点击"关闭广告"按钮
     */
    public final void onConfirmClose(View v) {
        // Without a callback there is nothing to notify, and the method only dismisses.
        if (this.videoComponent != null) {
            try {
                // 1. 通过 ComponentHolder 派发 adSkip 事件给回调层
                AdFlowManager holder = this.videoComponent.presenter.componentContext.componentHolder;
                if (holder != null) {
                    // The order is adSkip first, then the close flow, then tracking. If the
                    // dispatch or the close flow throws, the outer catch skips the later steps but
                    // the dialog is still dismissed below.
                    holder.dispatchCallback("adSkip", null);
                }
                // 2. 以 exit_confirm 原因执行关闭流程
                this.videoComponent.presenter.doAdCloseGeneral("exit_confirm");
                // 3. 上报 exit_confirm_close 埋点
                ComponentContext context = this.videoComponent.presenter.componentContext;
                // Tracking has its own catch, so a tracking error is logged separately and cannot
                // undo the close that already ran.
                try {
                    TrackManager.getInstance().track(new TrackEventData(context, "exit_confirm_close"));
                } catch (Exception trackError) {
                    VallaniaLog.log(CUSTOM, ">> [TrackHelper] trackExitConfirmAction Failed: " + trackError);
                }
            } catch (Exception e) {
                VallaniaLog.log(CUSTOM, VideoLogFormatter.format("    >> [VideoPlayPresenter] onConfirmClose Failed: ", e));
            }
        }
        // 关闭弹窗
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    /**
     * 用户点击"继续观看"按钮
     */
    public final void onContinueWatch(View v) {
        // Without a callback, the choice is not forwarded and only the dialog is dismissed.
        if (this.videoComponent != null) {
            try {
                // 通知混合模板控制器用户选择继续观看；无控制器时先记下标记
                if (this.videoComponent.presenter.hybridController != null) {
                    this.videoComponent.presenter.hybridController
                            .dispatchTimerEvent(HybridTemplateState.DIALOG);
                } else {
                    this.videoComponent.presenter.exitDialogPending = true;
                }
                ComponentContext context = this.videoComponent.presenter.componentContext;
                // A tracking failure gets its own log line; the dismissal below runs in every
                // case.
                try {
                    TrackManager.getInstance().track(new TrackEventData(context, "exit_confirm_continue_watch"));
                } catch (Exception trackError) {
                    VallaniaLog.log(CUSTOM, ">> [TrackHelper] trackExitConfirmContinueWatch Failed: " + trackError);
                }
            } catch (Exception e) {
                VallaniaLog.log(CUSTOM, VideoLogFormatter.format("    >> [VideoPlayPresenter] onContinueWatch Failed: ", e));
            }
        }
        // 关闭弹窗
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }
}

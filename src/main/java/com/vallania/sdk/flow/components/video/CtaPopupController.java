/*
 * Pauses ad playback while a CTA confirmation popup is shown and resumes it afterwards, sending
 * tracking events and telling the hybrid web side and the OM SDK. pauseForCtaPopup stores
 * presenter.lastProgressTime, and both closing methods later subtract it to get the popup
 * duration, so it should run first. In web-only mode with a hybrid controller, pausing and
 * resuming go through HybridTemplateState.CTA_POP. Otherwise presenter.exitDialogCount goes up
 * when a popup opens and down when one closes, and native playback restarts only at zero.
 */
package com.vallania.sdk.flow.components.video;

import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateState;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridActionNames;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.util.HashMap;

/**
 * 专门用于管理 CTA（Call-To-Action，行动号召）确认弹窗（即安装或确认下载弹窗）的显示和交互逻辑。
 * <p>
 * 它的核心目的是处理在视频播放过程中，CTA 弹窗出现和关闭时，对播放状态（暂停/恢复）的控制，
 * 并配合 OMSDK/SDK 相关的事件上报。
 * </p>
 * <p>
 * 简化理解：弹出“您确定要安装吗”的弹窗时，由这个类来控制广告视频的暂停和继续。
 * </p>
 */
public final class CtaPopupController {

	/** 外部类的引用，用于访问播放控件和管理播放状态 */
	public final VideoPlayPresenter presenter;

	public CtaPopupController(VideoPlayPresenter presenter) {
		this.presenter = presenter;
	}

	/**
	 * 当 CTA 弹窗出现时，暂停视频播放并通知相关报告系统。
	 * <p>
	 * 业务流程和目的：
	 * 1. **记录时间：** 记录弹窗开始显示的时间。
	 * 2. **上报埋点：** 发送 'double_confirm_alert' 事件。
	 * 3. **暂停控制：** 暂停视频播放或通知 Web 模板控制器。
	 * 4. **OM 上报：** 通知 OMSDK 广告中出现了障碍物（因为弹窗遮挡了广告视图）。
	 * </p>
	 *
	 * @param containerView 包含弹窗的 FrameLayout，用于作为 OMSDK 的障碍物报告。
	 */
	public final void pauseForCtaPopup(FrameLayout containerView) {
		// This value is the popup start time: closing at 4500 ms after opening at 1000 ms reports
		// a duration of 3500.
		presenter.lastProgressTime = System.currentTimeMillis();
		TrackManager.getInstance().track(
				new TrackEventData(presenter.componentContext, "double_confirm_alert")
						.putData("start_time", presenter.lastProgressTime)
		);
		// The pause step has its own try block, so a failure in the bridge or the video view does
		// not stop the OM obstruction from being reported below.
		try {
			// 1. 通知 Web 模式 SDK 弹窗已显示
			if (presenter.hybridBridge != null && presenter.hybridBridge.progressTracker != null) {
				java.util.Map<String, Object> params = new java.util.LinkedHashMap<>();
				params.put("type", HybridActionNames.actionName(1));
				presenter.hybridBridge.progressTracker.sendDeferred("onShowAdcover", params);
			}
			// 2. 暂停播放
			if (presenter.webOnly && presenter.hybridController != null) {
				presenter.hybridController.addLifecycleListener(HybridTemplateState.CTA_POP);
			} else {
				// A count is used instead of a flag so overlapping popups keep the video paused.
				// Two opens give 2. The first close lowers it to 1 and resumeFromCtaPopup will not
				// restart playback. The second close lowers it to 0 and playback can resume.
				presenter.exitDialogCount++;
				if (presenter.videoView != null) {
					presenter.videoView.setPauseType(com.vallania.sdk.base.common.video.view.PauseType.Other);
					presenter.videoView.pause();
				}
			}
		} catch (Exception e) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [VideoPlayPresenter] pauseForCtaPopup Failed: ", e));
		}
		// 报告 OMSDK 事件：弹窗视图被添加
		try {
			if (containerView != null && presenter.componentContext != null) {
				// The OM provider is looked up in the component context under "om_sdk". If it or
				// the view is missing, the obstruction is not reported.
				OMSDKApiProvider omsdkApi = (OMSDKApiProvider) presenter.componentContext.get("om_sdk");
				if (omsdkApi != null) {
					HashMap<String, Object> params = new HashMap<>();
					params.put("view", containerView);
					params.put("reason", "cta install popup");
					// 调用 addFriendlyObstruction，将弹窗视图报告为 OMSDK 障碍物
					omsdkApi.execute("addFriendlyObstruction", params, null, presenter.componentContext, true, null);
				}
			}
		} catch (Exception e) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [VideoPlayPresenter] addCtaPopupOmFriendlyObstruction Failed: ", e));
		}
	}

	/**
	 * 当 CTA 弹窗关闭时，清理相关状态，并按需恢复视频播放。
	 * <p>
	 * 业务流程和目的：
	 * 1. **上报埋点：** 发送 'double_confirm_dismiss' 事件，包含弹窗显示时长。
	 * 2. **清理 OM 障碍物：** 移除弹窗对应的 OMSDK 障碍物记录。
	 * 3. **状态更新：** 非 Web 模式下递减退出弹窗计数。
	 * 4. **发送回调：** 通知 Web 侧弹窗已隐藏。
	 * 5. **恢复播放：** 如果 skipResume 为 true，则恢复视频播放。
	 * </p>
	 *
	 * @param containerView 弹窗视图，用于 OM 障碍物清理。
	 * @param skipResume    为 true 时恢复视频播放。
	 */
	public final void resumeFromCtaPopup(View containerView, boolean skipResume) {
		// Duration is measured from the lastProgressTime stored in pauseForCtaPopup. If that
		// method did not run, whatever value the presenter last held there is used.
		TrackManager.getInstance().track(
				new TrackEventData(presenter.componentContext, "double_confirm_dismiss")
						.putData("duration", System.currentTimeMillis() - presenter.lastProgressTime)
		);
		presenter.removeCtaPopupOmFriendlyObstruction(containerView);
		if (!presenter.webOnly) {
			// Math.max keeps the count from going below zero when a close has no matching open: 0
			// stays 0 and does not become -1.
			presenter.exitDialogCount = Math.max(0, presenter.exitDialogCount - 1);
		}
		if (presenter.hybridBridge != null && presenter.hybridBridge.progressTracker != null) {
			java.util.Map<String, Object> params = new java.util.LinkedHashMap<>();
			params.put("type", HybridActionNames.actionName(1));
			presenter.hybridBridge.progressTracker.sendDeferred("onHiddenAdcover", params);
		}
		// 2. 恢复播放
		if (skipResume) {
			try {
				if (presenter.webOnly && presenter.hybridController != null) {
					presenter.hybridController.dispatchTimerEvent(HybridTemplateState.CTA_POP);
				} else if (!presenter.webOnly && presenter.videoView != null && !presenter.skipPause && presenter.exitDialogCount <= 0) {
					presenter.videoView.setPauseType(com.vallania.sdk.base.common.video.view.PauseType.Normal);
					presenter.videoView.start();
				}
			} catch (Exception e) {
				VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [VideoPlayPresenter] resumeFromCtaPopup Failed: ", e));
			}
		}
	}

	/**
	 * 当 CTA 弹窗被关闭或取消时，清理资源（OMSDK 障碍物、计数）并重置暂停类型，不直接恢复原生播放。
	 *
	 * @param containerView 弹窗视图，用于 OM 障碍物清理。
	 */
	public final void dismissCtaPopup(View containerView) {
		// Unlike resumeFromCtaPopup, this path never calls start(). It only resets the pause type
		// to Normal, so playback stays paused until something else starts it.
		presenter.removeCtaPopupOmFriendlyObstruction(containerView);
		TrackManager.getInstance().track(
				new TrackEventData(presenter.componentContext, "double_confirm_dismiss")
						.putData("duration", System.currentTimeMillis() - presenter.lastProgressTime)
		);
		if (presenter.hybridBridge != null && presenter.hybridBridge.progressTracker != null) {
			java.util.Map<String, Object> params = new java.util.LinkedHashMap<>();
			params.put("type", HybridActionNames.actionName(1));
			presenter.hybridBridge.progressTracker.sendDeferred("onHiddenAdcover", params);
		}
		// In web-only mode the CTA_POP event goes to the hybrid controller, and the method returns
		// before changing exitDialogCount or the video view.
		if (presenter.webOnly && presenter.hybridController != null) {
			presenter.hybridController.dispatchTimerEvent(HybridTemplateState.CTA_POP);
			return;
		}
		presenter.exitDialogCount = Math.max(0, presenter.exitDialogCount - 1);
		if (presenter.videoView != null && !presenter.skipPause) {
			presenter.videoView.setPauseType(com.vallania.sdk.base.common.video.view.PauseType.Normal);
		}
	}
}

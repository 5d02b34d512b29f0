/*
 * Handles a playback error. It stops the stuck monitor, reports the error, and releases the player
 * unless the ad type is "native-video" or "banner-video". It also stores presenter.rewardGranted
 * as "reward_available" when a component context exists. If playErrorCode differs from
 * Const.ERROR_TYPE_FIRST_FRAME, the ad ends at once through completeNow. Otherwise the close
 * button is shown and "onShowError" is dispatched with a video-play-fail ComponentError. Every
 * path returns false.
 */
package com.vallania.sdk.flow.components.video;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.common.video.view.ErrorListener;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * 实现了 {@link ErrorListener} 接口，用于监听和处理视频播放过程中发生的错误。
 * 它的核心目的是捕获播放错误，进行错误上报，释放播放资源，
 * 并根据播放错误码决定是直接完成广告流程，还是显示关闭按钮并向上层报告渲染错误。
 *
 * 简化理解：
 * 它是视频的“故障诊断和报警系统”。
 *
 * 使用场景： 视频播放错误发生时被调用。
 * 结构： 封装了播放器错误后的恢复和通知逻辑。
 */
public final class VideoErrorListener implements ErrorListener {

	/**
	 * 外部类的引用
	 */
	public final VideoPlayPresenter presenter;

	public VideoErrorListener(VideoPlayPresenter presenter) {
		this.presenter = presenter;
	}

	/**
	 * 当视频播放发生错误时被调用。
	 *
	 * <p>业务流程：</p>
	 * <ol>
	 * <li>记录最新的播放控件，停止卡顿监视器。</li>
	 * <li>上报错误码到广告跟踪系统。</li>
	 * <li>执行外部指令，释放播放器资源（非原生视频、非横幅视频广告）。</li>
	 * <li>保存奖励状态。</li>
	 * <li>播放错误码不为 10 时，直接完成广告流程。</li>
	 * <li>否则显示关闭按钮，并通知 SDK 上层发生了渲染错误。</li>
	 * </ol>
	 *
	 * @param view           播放控件。
	 * @param playErrorCode  播放器错误码。
	 * @param errorCode      错误码。
	 * @param playErrorMsg   错误信息。
	 * @return 始终返回 false。
	 */
	public final boolean onVideoError(BaseVideoView view, int playErrorCode, int errorCode, String playErrorMsg) {
		// Everything up to the error-code check is in one try block. An exception anywhere in it
		// returns false and skips the close-button path.
		try {
			// 更新最新的视频控件引用
			presenter.videoView = view;
			presenter.stopStuckMonitor();

			// --- 1. 错误上报和资源清理 ---

			// 上报错误码到广告跟踪系统（排除特定错误码 1008）
			if (errorCode != 1008) {
				TrackManager.getInstance().track(
						new TrackEventData(presenter.componentContext, "2000021")
								.putData("error_code", errorCode)
								.putData("video_url", presenter.adResponse.getMediaFile())
								.putData("error_msg", playErrorMsg)
								.putExtraData("watch_duration", presenter.watchDuration)
				);
			}
			TrackingApiProvider.callTrackingMethod(presenter.componentContext, "trackVideoError");

			// 释放播放资源（针对非原生视频、非横幅视频广告）
			if (presenter.executor != null) {
				if (!TextUtils.equals(presenter.adResponse.getAdType(), "native-video") && !TextUtils.equals(presenter.adResponse.getAdType(), "banner-video")) {
					ApiRequest r = new ApiRequest();
					r.action = "release_player";
					r.params.put("config", presenter.config);
					presenter.executor.execute(r);
				}
			}

			// --- 2. 错误处理和流程控制 ---

			// 保存奖励状态
			if (presenter.componentContext != null) {
				// The reward flag is written before the branch, so it is set on every path that
				// gets this far.
				presenter.componentContext.put("reward_available", presenter.rewardGranted);
			}

			// 播放错误码不为 10 时直接完成广告流程
			if (playErrorCode != Const.ERROR_TYPE_FIRST_FRAME) {
				presenter.completeNow();
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		// failure carries an exception from the close-button and dispatch block into the fallback
		// block below.
		Exception failure;
		try {
			// 显示关闭按钮和完成流程
			presenter.showCloseButtonAndFinish();

			// 通知 SDK 上层发生渲染错误
			if (presenter.componentContext == null) {
				return false;
			}
			AdFlowManager holder = presenter.componentContext.componentHolder;
			if (holder == null) {
				return false;
			}
			// If building the message throws, internalMsg stays empty and the error is still
			// dispatched with it.
			String internalMsg = "";
			try {
				String videoUrl = presenter.adResponse != null ? presenter.adResponse.getMediaFile() : "";
				internalMsg = "playErrorCode=" + errorCode + ",playErrorMsg=" + playErrorMsg + ",videoUrl=" + videoUrl;
			} catch (Exception e) {
				VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] build render fail internalMessage Failed: " + e);
			}
			holder.dispatchCallback("onShowError", ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_VIDEO_PLAY_FAIL, internalMsg));
			return false;
		} catch (Exception e) {
			failure = e;
		}

		// If showing the close button or dispatching failed, showCloseButtonAndFinish is tried
		// once more and the first failure is logged. A second failure is swallowed.
		try {
			presenter.showCloseButtonAndFinish();
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerVideoContainer] destroy Failed: " + failure);
		} catch (Exception ignored) {
		}
		return false;
	}
}

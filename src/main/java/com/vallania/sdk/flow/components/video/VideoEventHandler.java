package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.nativead.VideoLifecycleCallbacks;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.components.helper.TouchHelper;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 视频广告的用户交互事件分发中心。
 * 它的核心目的是集中处理在视频播放过程中发生的具体用户交互和内部状态改变，
 * 并协调广告播放的结束或跳过逻辑。
 *
 * <p>简化理解：当用户按下“跳过”、“静音”或点击广告模板时，
 * 相应的后续动作就由这里来安排。</p>
 */
public final class VideoEventHandler implements VideoContainerHolder {

	/** 外部类的引用，用于访问核心流程方法和共享数据 */
	public final VideoPlayPresenter presenter;
	/** 视频容器 */
	public final VideoContainer listener;

	public VideoEventHandler(VideoPlayPresenter presenter, VideoContainer listener) {
		this.presenter = presenter;
		this.listener = listener;
	}

	/**
	 * 处理用户点击“跳过广告”按钮事件。
	 * * **业务流程和目的：**
	 * 1. **Web OM 事件：** 向 Web 侧发送 'skip' 事件。
	 * 2. **通知 OM 事件：** 如果视频未完成，通知 OMSDK 广告被跳过。
	 * 3. **清理与关闭组件：** 关闭 CTA 弹窗，移除主 Handler 的所有消息。
	 * 4. **核心流程触发：**
	 * - 如果组件上下文存在，写入奖励状态并触发退出确认流程 (doExitConfirm)。
	 * - 否则，触发通用的广告关闭流程 (doAdCloseGeneral)。
	 */
	public final void onSkip() {
		// The web skip event goes out before any state changes, whether or not the video has
		// completed.
		if (presenter.hybridBridge != null && presenter.hybridBridge.progressTracker != null) {
			Map<String, Object> params = new LinkedHashMap<>();
			params.put("type", "skip");
			presenter.hybridBridge.progressTracker.send("onOmEvent", params);
		}
		// OMSDK hears of the skip only while the video is incomplete. A skip after completion, or
		// with no video view, reports nothing to OMSDK.
		if (presenter.videoView != null && !presenter.videoView.completed) {
			OmsdkUtils.notifySkipped(presenter.componentContext);
		}
		presenter.dismissCtaPopup();
		// Passing null drops every pending message and callback on the main handler. This includes
		// a deferred-complete flush posted by WebViewCloseListener.
		presenter.mainHandler.removeCallbacksAndMessages(null);
		if (presenter.componentContext != null) {
			// The reward flag is written before doExitConfirm so the exit flow reads the current
			// value. Without a component context, the general close path runs instead.
			presenter.componentContext.put("reward_available", presenter.rewardGranted);
			presenter.doExitConfirm("button_click");
			return;
		}
		presenter.doAdCloseGeneral("button_click");
	}

	/**
	 * 处理用户点击“静音/取消静音”按钮事件。
	 * * **业务流程和目的：**
	 * 1. **状态切换：** 切换内部的 muted 状态。
	 * 2. **上报埋点：** 跟踪用户在视频中点击音量切换按钮的事件。
	 * 3. **更新视图：** 通知广告容器更新音量状态。
	 * 4. **通知外部播放组件：** 发送 “video_mute” 请求，同步静音状态，并回调 onVideoMute。
	 * 5. **通知 OMSDK：** 同步静音状态（setMuteState）。
	 * 出错时静音状态置为 true。
	 */
	public final void toggleMute() {
		final VideoPlayPresenter p = presenter;
		try {
			// The flag flips first. If any later step throws, the catch forces muted to true, so
			// an error leaves the ad muted rather than reverted.
			p.muted = !p.muted;
			TrackManager.getInstance().track(
					new TrackEventData(p.componentContext, "m_sound_click")
							.putData("is_muted", p.muted)
			);
			p.adContainer.setMuted(p.muted);
			if (p.executor != null) {
				ApiRequest request = new ApiRequest();
				request.action = "video_mute";
				request.params.put("config", p.config);
				request.params.put("isMute", p.muted);
				request.params.put("video_event", p.muted ? VideoEventType.mute : VideoEventType.unmute);
				p.executor.execute(request);
			}
			// A failing callback is swallowed here so it cannot reach the outer catch and force
			// muted.
			try {
				VideoLifecycleCallbacks cb = presenter.lifecycleCallbacks;
				if (cb != null) {
					cb.onVideoMute(p.muted);
				}
			} catch (Exception ignored) {
			}
		} catch (Exception e) {
			p.muted = true;
		}
		if (p.componentContext != null) {
			try {
				// OMSDK receives the final state, including a forced true after a failure. Errors
				// here are ignored.
				OMSDKApiProvider omsdkApi = (OMSDKApiProvider) p.componentContext.get("om_sdk");
				if (omsdkApi != null) {
					boolean m = p.muted;
					omsdkApi.execute("setMuteState",
							m,
							null,
							null,
							true,
							null);
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * 处理用户点击广告模板视图事件。
	 * * **业务流程和目的：**
	 * 1. **保存坐标：** 存储触摸点的坐标以供后续使用。
	 * 2. **触发点击处理：** 委托给 handleAdClick 来处理业务逻辑。
	 *
	 * @param x 触摸点 X 坐标
	 * @param y 触摸点 Y 坐标
	 */
	public final void onTemplateClick(float x, float y) {
		TouchHelper.saveClickCoordinates(presenter.componentContext, x, y);
		presenter.handleAdClick("template_click", null);
	}

}

/*
 * Wraps a click callback so that every video click is reported before it is passed on. onClick
 * first dispatches "adClick" to the component holder and records a "click_start" event filled from
 * the ad response. It then has the presenter count the click under adPosition and forwards the
 * click to the delegate. Last, it sends an OM click: through the hybrid bridge in web-only mode,
 * or through OmsdkUtils otherwise. The reporting step is caught as a whole, so a failure there
 * does not stop the later steps.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkUtils;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 封装视频点击回调的监听器，用于统一处理和转发用户点击事件到各个监听点。
 *
 * <p>实现 {@link com.vallania.sdk.flow.components.helper.ClickCallback}，
 * 在完成点击上报后将事件转发给委托对象。</p>
 */
public final class VideoClickCallback implements com.vallania.sdk.flow.components.helper.ClickCallback {

	/**
	 * 当前视频播放 Presenter 的引用
	 * 用于查询广告数据和触发点击跟踪
	 */
	public final VideoPlayPresenter presenter;

	/**
	 * 传给 presenter 点击统计的位置信息
	 */
	public final String adPosition;

	/**
	 * 点击回调委托对象，用于将当前监听器的事件
	 * 代理到原始的 {@link com.vallania.sdk.flow.components.helper.ClickCallback}
	 */
	public final com.vallania.sdk.flow.components.helper.ClickCallback delegate;

	/**
	 * 构造函数，初始化点击回调监听器。
	 *
	 * @param presenter  当前视频播放 Presenter 的引用
	 * @param adPosition 传给 presenter 点击统计的位置信息
	 * @param delegate   原始的点击回调委托对象，可为 null
	 */
	public VideoClickCallback(VideoPlayPresenter presenter, String adPosition, com.vallania.sdk.flow.components.helper.ClickCallback delegate) {
		this.presenter = presenter;
		this.adPosition = adPosition;
		this.delegate = delegate;
	}

	/**
	 * 处理点击事件的核心方法。
	 * <p>
	 * 业务流程：
	 * 1. 通知 "adClick" 回调，并埋点点击开始事件（点击开始时间、各类落地链接、点击序列等）
	 * 2. 触发 presenter 的点击统计
	 * 3. 通知代理回调点击事件
	 * 4. 如果是 Web 显示模式，发送 OMSDK 点击事件消息；
	 *    否则直接通知 OMSDK 广告点击
	 * </p>
	 *
	 * @param clickPosition 点击标志，原样传给 presenter 和代理回调
	 */
	@Override
	public final void onClick(boolean clickPosition) {
		// The field is final, so this local copy only shortens the references below.
		VideoPlayPresenter presenter = this.presenter;
		try {
			// 第一步：点击上报
			if (presenter.componentContext != null) {
				//业务通知广告点击
				if (presenter.componentContext.componentHolder != null) {
					presenter.componentContext.componentHolder.dispatchCallback("adClick", null);
				}
				// 统一埋点参数提取和发送
				String clickThroughUrl = "";
				String finalUrl = "";
				String defaultUrl = "";
				String bundleId = "";
				String landingPageUrl = "";
				String clickNativeSequence = "";
				String clickSpecialSequence = "";
				if (presenter.adResponse != null) {
					if (presenter.adResponse.getVideoResponse() != null) {
						clickThroughUrl = presenter.adResponse.getVideoResponse().getClickThroughUrl();
					}
					finalUrl = presenter.adResponse.getFinalUrl();
					defaultUrl = presenter.adResponse.getDefaultUrl();
					bundleId = presenter.adResponse.getBundle();
					landingPageUrl = presenter.adResponse.getLandingPageUrl();
					clickNativeSequence = presenter.adResponse.getClickNativeSequence();
					clickSpecialSequence = presenter.adResponse.getClickSpecialSequence();
				}
				// sessionStartTime is overwritten on each click, so it holds the start time of the
				// latest click. The same value is sent as click_start_time.
				presenter.sessionStartTime = System.currentTimeMillis();
				TrackManager.getInstance().track(new TrackEventData(presenter.componentContext, "click_start")
						.putData("click_start_time", presenter.sessionStartTime)
						.putExtraData("click_through_url", clickThroughUrl)
						.putExtraData("final_url", finalUrl)
						.putExtraData("default_url", defaultUrl)
						.putExtraData("bundle_id", bundleId)
						.putExtraData("landing_page_url", landingPageUrl)
						.putExtraData("click_native_sequence", clickNativeSequence)
						.putExtraData("click_special_sequence", clickSpecialSequence)
						.putExtraData("click_position", "click_video")
				);
			}
		} catch (Exception e) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [VideoPlayPresenter] Failed send ad click: ", e));
		}

		// 第二步：触发 presenter 的点击统计
		presenter.trackingClick(adPosition, clickPosition);

		// 第三步：通知代理回调
		if (delegate != null) {
			// The delegate gets the same flag, after the presenter's click tracking. It runs even
			// if the reporting step above threw.
			delegate.onClick(clickPosition);
		}

		// 第四步：处理 OMSDK 事件上报
		if (presenter.webOnly) {
			// 发送 Web 模式的点击消息
			if (presenter.hybridBridge != null && presenter.hybridBridge.progressTracker != null) {
				Map<String, Object> params = new LinkedHashMap<>();
				params.put("type", "click");
				// In web-only mode the OM click is sent as an "onOmEvent" of type "click" instead
				// of going through OmsdkUtils. If the bridge or its tracker is missing, no OM
				// click is sent at all.
				presenter.hybridBridge.progressTracker.send("onOmEvent", params);
			}
		} else
			// 通知 OMSDK 广告点击
			OmsdkUtils.notifyAdClick(presenter.componentContext);
	}
}

package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.PauseType;
import com.vallania.sdk.flow.model.ApiRequest;

/**
 * 一个辅助类，封装了播放广告视频的具体指令。
 * 它将播放启动逻辑从 VideoPlayPresenter 中剥离出来。
 *
 * <p>简化理解：这个类就是“执行播放视频”这个动作的“工人”，它只干一件事：开始播放。</p>
 */
public final class PlayVideoCommand {

	/** 外部类的引用，用于访问执行器和配置 */
	public final VideoPlayPresenter presenter;

	public PlayVideoCommand(VideoPlayPresenter presenter) {
		this.presenter = presenter;
	}

	/**
	 * 通知外部执行器开始播放视频。
	 * * **业务流程：**
	 * 1. **记录日志：** 记录开始播放的操作。
	 * 2. **检查执行器：** 执行器不存在时不做任何事。
	 * 3. **发送请求：** 发送 action 为 “video_start” 的请求，携带 config 和暂停类型 Other。
	 */
	public final void playVideo() {
		VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] play video");
		// 1. 检查执行器是否存在，如果不存在则不进行后续操作
		if (presenter.executor != null) {
			// Without an executor this method only logs. The request always carries the presenter
			// config and PauseType.Other.
			ApiRequest request = new ApiRequest();
			request.action = "video_start";
			request.params.put("config", presenter.config);
			request.params.put("pause_type", PauseType.Other);
			presenter.executor.execute(request);
		}
	}
}

package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;

/**
 * 专门用于处理 {@link com.vallania.sdk.flow.components.BaseFullscreenContainer.ContainerCallback}
 * 接口下的模板（Template）回调。
 * * <p>
 * 它的核心目的是作为一个中介，处理全屏模板传来的展示失败通知和 API 请求，
 * 并将它们转化为内部状态调整或触发底层 API。
 * </p>
 * * <p>
 * 简化理解：
 * 这个类是全屏模板到 SDK 的一个“翻译器”和“分发器”。
 * 核心功能： 模板展示失败时的回退处理，以及模板 API 调用的转发。
 * </p>
 */
public final class TemplateCallbackHandler implements BaseFullscreenContainer.ContainerCallback {

	/**
	 * 外部类的引用，用于访问 {@code componentContext} 和配置信息
	 */
	public final VideoPlayPresenter presenter;

	/**
	 * 视频容器，模板失败时用于切换模板层和同步静音状态
	 */
	public final VideoContainer handler;

	public TemplateCallbackHandler(VideoPlayPresenter presenter, VideoContainer handler) {
		this.presenter = presenter;
		this.handler = handler;
	}

	/**
	 * 通知容器状态的简化版本。
	 * <p>
	 * 使用默认提示信息 "Empty hybrid_template.html" 和提示码 10000
	 * 调用 {@link #onStateChangedDetail(int, String, int)}。
	 * </p>
	 *
	 * @param newState 容器新的或当前的状态。
	 */
	@Override
	public final void onStateChanged(int newState) {
		// In web-only mode, handleTemplateFallback receives this fixed message and code 10000 for
		// every call that arrives without details.
		onStateChangedDetail(newState, "Empty hybrid_template.html", 10000);
	}

	/**
	 * 处理模板展示失败。
	 * * <p>业务流程：</p>
	 * <ol>
	 * <li>检查是否为 Web 混合模板模式（webOnly）。</li>
	 * <li>如果是，处理模板失败 (`handleTemplateFallback`)。</li>
	 * <li>否则，检查容器是否为全屏视频容器。</li>
	 * <li>如果是，切换模板层 (`switchTemplateLayer`) 并刷新交互状态。</li>
	 * </ol>
	 *
	 * @param newState 容器的新状态。
	 * @param hintMsg  状态提示信息。
	 * @param hintCode 状态提示码。
	 */
	@Override
	public final void onStateChangedDetail(int newState, String hintMsg, int hintCode) {
		try {
			if (presenter.webOnly) {
				// In web-only mode newState is ignored; only the hint code and message are used.
				presenter.handleTemplateFallback(hintCode, hintMsg);
				return;
			}
			// For any other container type, a non-web call does nothing.
			if (!(handler instanceof FullScreenVideoContainer)) return;
			((FullScreenVideoContainer) handler).switchTemplateLayer(newState);

			// Mute is reapplied on the new layer. The nav flags are cleared before
			// refreshContainerOverlays, so the refresh sees the button as neither shown nor
			// clicked.
			handler.setMuted(presenter.muted);
			presenter.navBtnShown = false;
			presenter.navBtnClicked = false;
			presenter.refreshContainerOverlays();
		} catch (Exception e) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [VideoPlayPresenter] onTemplateShowFailed failed: ", e));
		}
	}


	/**
	 * 处理模板发出的API调用请求。
	 * * <p>业务流程：</p>
	 * <ol>
	 * <li>确保组件上下文（componentContext）有效。</li>
	 * <li>将请求配置和上下文传递给 API 注册中心 (ApiRegistry) 执行。</li>
	 * </ol>
	 *
	 * @param config   包含 API 名称和参数的请求配置。
	 * @param callback API 执行完成后的结果回调。
	 */
	@Override
	public final void onApiCall(ApiCallConfig config, ApiResultCallback callback) {
		// Without a component context the call is dropped and the callback is never invoked.
		if (presenter.componentContext == null) return;
		ApiRegistry.INSTANCE.execute(config, presenter.componentContext, callback);
	}

}

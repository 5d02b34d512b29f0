package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.callback.DefaultImageCallback;
import com.vallania.sdk.flow.components.BaseBannerContainer;

/**
 * 专门用于处理 {@link com.vallania.sdk.flow.components.BaseBannerContainer.BannerContainerCallback}
 * 接口下的标准横幅容器回调。
 * * <p>
 * 它的核心目的是处理 Banner 容器的关闭事件和 API 调用：
 * 1. 向广告流管理器（AdFlowManager）转发 "onAdClose" 回调，
 * 通知 Banner 广告已被关闭。
 * 2. 代理执行 API 方法调用，将请求转发给核心的 API 注册中心 (ApiRegistry) 处理。
 * </p>
 * * <p>
 * 简化理解：
 * <p>
 * 这个类是 Banner 广告容器与 SDK 核心控制层之间的直接沟通桥梁。
 * <p>
 * 核心功能：广告生命周期管理（关闭事件转发）和通用 API 调用代理。
 * <p>
 * 结构： 采用直接代理的方式。
 */
public final class BannerCallbackHandler implements BaseBannerContainer.BannerContainerCallback {
	/**
	 * 外部类的引用，用于访问 componentContext 和组件容器
	 */
	public final VideoPlayPresenter presenter;

	public BannerCallbackHandler(VideoPlayPresenter presenter) {
		this.presenter = presenter;
	}

	/**
	 * 处理 Banner 容器关闭事件。
	 * * <p>业务流程：尝试获取组件容器 (componentHolder)，并向其转发 "onAdClose" 回调。</p>
	 */
	@Override
	public final void onClose() {
		// Dispatch failures are logged and not rethrown, so they never propagate out of the
		// container's close.
		try {
			if (presenter.componentContext != null
					&& presenter.componentContext.componentHolder != null) {
				presenter.componentContext.componentHolder.dispatchCallback("onAdClose", null);
			}
		} catch (Exception e) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [VideoPlayPresenter] onBannerClose Failed: ", e));
		}
	}

	/**
	 * 代理执行 API 调用。
	 * * <p>业务流程：组件上下文存在时，将请求传递给 API 注册中心 (ApiRegistry) 执行。</p>
	 *
	 * @param request  包含 API 调用信息的请求对象。
	 * @param callback 调用执行完成后的回调接口。
	 */
	@Override
	public final void onApiCall(ApiCallConfig request, DefaultImageCallback callback) {
		try {
			// Without a component context the request is dropped and the callback is never called.
			// Exceptions from the registry are logged instead of propagating.
			if (presenter.componentContext != null) {
				ApiRegistry.INSTANCE.execute(request, presenter.componentContext, callback);
			}
		} catch (Exception e) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [VideoPlayPresenter] executeApi Failed: ", e));
		}
	}
}

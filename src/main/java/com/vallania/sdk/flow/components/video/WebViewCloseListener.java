package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.webview.InnerWebViewHost;

/**
 * 实现了 {@link InnerWebViewHost.OnCloseListener} 接口，用于
 * 监听广告内 Web 视图（WebView）的关闭事件。
 * * 核心职责是：当广告 WebView 关闭时，检查是否有被延迟的 `onComplete` 回调事件
 * （completionDeferred 标志），并在 WebView 关闭之后触发这个完成事件。
 * * 简单来说：这个类防止广告流程因为 WebView 打开而遗漏“广告完成”通知。
 */
public final class WebViewCloseListener implements InnerWebViewHost.OnCloseListener {

	/**
	 * 外部类的引用，用于访问广告流程的控制逻辑、事件通知方法和状态标志。
	 */
	public final VideoPlayPresenter presenter;

	public WebViewCloseListener(VideoPlayPresenter presenter) {
		this.presenter = presenter;
	}

	/**
	 * 实现了 {@link InnerWebViewHost.OnCloseListener#onClosed()} 接口方法。
	 * 当内嵌 WebView 关闭时，此方法被调用。
	 * * **流程提炼：**
	 * 将 `flushDeferredComplete()` 方法的执行**推送**到主线程 Handler 的消息队列中。
	 */
	@Override
	public final void onClosed() {
		// 投递到主线程 Handler 异步执行
		presenter.mainHandler.post(this::flushDeferredComplete);
	}

	/**
	 * 补发被延迟的 &quot;完成&quot; 回调。
	 * * **流程提炼：**
	 * 1. 检查 `completionDeferred` 标志是否为 true。
	 * 2. 如果标志为 false，说明没有需要补发的事件，直接返回。
	 * 3. 如果标志为 true：
	 *    * **日志：** 记录补发行为。
	 *    * **操作：** 调用 `presenter.completeNow()` 触发完成流程。
	 */
	public final void flushDeferredComplete() {
		// This runs from the main handler queue. If completionDeferred is false, closing the
		// WebView changes nothing. A skip clears that queue first, so a flush posted before the
		// skip never runs.
		if (!presenter.completionDeferred) return;
		VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] flush deferred onComplete after webview closed");
		presenter.completeNow();
	}

}

/*
 * Shows an end card as an HTML template inside a WebView, with a readiness watchdog built around
 * reportFallback. bind finds this layer's template in the response, sets the watchdog timeout and
 * adds an empty full-size container to the host. startHybrid runs once: it resolves the cached
 * HTML file, builds the page loader and WebView, wires the JS bridge, event bridge, handler
 * registry and CTA popup gate, then loads the page. A missing template or HTML file, or any
 * exception, goes to the watchdog's fallback. release cancels the watchdog and drops every
 * reference; applyWidgetStyle repositions the host's native close, nav, logo and disclaimer views
 * from the template style.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ControlStyle;
import com.vallania.sdk.base.common.webview.AdWebView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.EcProtocolConfig;
import com.vallania.sdk.base.network.bean.HtmlTemplate;
import com.vallania.sdk.base.network.bean.HybridConfig;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.EndCardActions;
import com.vallania.sdk.flow.components.endcard.EndCardCtaPopupController;
import com.vallania.sdk.flow.components.endcard.EndCardViewListener;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateHelper;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateLayer;
import com.vallania.sdk.flow.components.helper.ActivityFinder;
import com.vallania.sdk.flow.components.helper.TouchHelper;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HandlerRegistry;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;
import com.vallania.sdk.flow.components.video.template.style.model.WidgetStyle;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public final class EndcardHybridLayer implements EndCardTemplateLayer {

	/**
	 * Picks the style block used by applyWidgetStyle: 2 selects ctaStyle, any other value selects
	 * titleStyle.
	 */
	public final int layoutType;
	/**
	 * isAvailable, bind and startHybrid all look up this ID in the response.
	 */
	public final int templateId;        // 当前实例绑定的模板 ID
	/**
	 * Passed to HybridPageLoader unchanged; nothing in this class reassigns it.
	 */
	public String templateName = "endcard1";

	// ---- 绑定引用 ----
	public ComponentContext flowContext;
	/**
	 * Set by bind and cleared by release; reportShow and reportFallback copy it into a local
	 * before use.
	 */
	public AdResponse adResponse;
	public HtmlTemplate ecTemplate;     // 当前模板的 ecTemplate
	public EndCardActions closeListener;

	// ---- View 层 ----
	public View hostView;               // 外部宿主
	/**
	 * Created in bind and filled by startHybrid, which does nothing further while this is null, so
	 * bind must run first.
	 */
	public FrameLayout container;        // WebView 容器
	public AdWebView webView;
	public HybridJsBridge bridge;         // SDK↔H5 协议胶水
	public HybridBridge eventBridge;     // 按钮事件派发器
	/**
	 * Built by attachCtaPopupGate and installed as the event bridge's click handler; release
	 * releases it.
	 */
	public EndCardCtaPopupController ctaPopupGate;

	// ---- 独立路由层 ----
	public HybridPageLoader hybridLoader;
	public HandlerRegistry jsBridge;
	/**
	 * Holds the same reportRenderError reference that is handed to the WebView, so it stays in one
	 * place until release.
	 */
	public HybridRenderListener renderErrorListener;

	// ---- 就绪看门狗 ----
	public HybridReadinessGuard fallbackTimer;

	/** 幂等守卫：startHybrid() 只执行一次 */
	public boolean started = false;

	/**
	 * 回退时在主线程执行的回调。
	 */
	public Runnable pendingRunnable;

	public EndcardHybridLayer(int layoutType, int templateId) {
		this.layoutType = layoutType;
		this.templateId = templateId;
	}

	@Override
	public boolean isAvailable(AdResponse response) {
		// Available only when the response holds a template with this ID whose version is
		// supported; startHybrid repeats this check.
		if (response == null) return false;
		HtmlTemplate tpl = response.getEcTemplateById(templateId);
		return tpl != null && HtmlTemplate.isVersionSupported(tpl.templateId);
	}

	@Override
	public int getTemplateId() {
		return templateId;
	}

	// ============================ 生命周期 ============================

	@SuppressWarnings("unused")
	@Override
	public void bind(FrameLayout host, BaseFullscreenContainer.ContainerCallback containerCallback, AdResponse response) {
		this.adResponse = response;
		// A null response leaves ecTemplate null, which later makes startHybrid fall back with
		// HTML_EMPTY.
		this.ecTemplate = response != null ? response.getEcTemplateById(templateId) : null;

		// Timeout is padding seconds converted to milliseconds when positive, otherwise 3 s:
		// padding 5 gives 5000 ms, while padding 0 or no template gives 3000 ms.
		long timeoutMs = ecTemplate != null ? ecTemplate.config.padding > 0 ? ecTemplate.config.padding * 1000L : 3 * 1000L : 3 * 1000L;
		// release later removes this watchdog's timeout runnable from the main executor.
		this.fallbackTimer = new HybridReadinessGuard(this::reportFallback, timeoutMs);

        Context ctx = host.getContext();
        container = new FrameLayout(ctx);
        // The container fills the host so the WebView added later covers the whole end card area.
        host.addView(container, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void bindClicks(EndCardViewListener listener) {
		// The listener is stored so startHybrid can pass it to the event bridge it creates later;
		// if the bridge already exists it is updated here, so the two calls work in either order.
		this.closeListener = listener;
		if (eventBridge != null) {
			eventBridge.setEndCardListener(listener);
		}
	}

	@Override
	public boolean isReady() {
		// Returns false unconditionally, whatever state the page is in.
		return false;
	}

	@Override
	public View getView() {
		return container;
	}

	public void startHybrid() {
		// started is set before any check, so a first call that fails or returns early still
		// blocks any later call.
		if (started) return;
		started = true;
		HybridReadinessGuard guard = fallbackTimer;
		try {
			// If bind has not run there is no container or watchdog, and the method returns
			// without any fallback.
			if (container == null || guard == null) return;
			if (ecTemplate == null || !HtmlTemplate.isVersionSupported(ecTemplate.templateId)) {
				guard.fallback(HybridError.HTML_EMPTY, null);
				return;
			}
			// The HTML must already be a loadable file in the resource cache; null is treated as
			// HTML_EMPTY.
			File htmlPath = HybridResourceCache.INSTANCE.getLoadableFile(ecTemplate.html);
			if (htmlPath == null) {
				guard.fallback(HybridError.HTML_EMPTY, null);
				return;
			}

			Context ctx = container.getContext();
			String slotId = adResponse != null ? adResponse.getAdUnitId() : null;
			AdType format = adResponse != null ? AdType.fromFormat(adResponse.getAdFormat()) : null;
			// These final copies are captured by the supplier, so buildAdJson gets the response
			// and template from this call even after release clears the fields.
			AdResponse final_resp = adResponse;
			HtmlTemplate final_ec = ecTemplate;
			OfferSupplier jsonSupplier = () -> buildAdJson(final_resp, final_ec);
			renderErrorListener = this::reportRenderError;
			hybridLoader = new HybridPageLoader(templateId, jsonSupplier,
					slotId, format, templateName, flowContext);

			HybridJumpListener onCustomJump = s -> {
				// The listener is read when the jump happens, so a later bindClicks still takes
				// effect; the only action is a close.
				EndCardActions listener = this.closeListener;
				if (listener != null) listener.onClose();
			};
			webView = hybridLoader.createWebView(ctx, htmlPath, renderErrorListener, null, onCustomJump);
			container.addView(webView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			TouchHelper.setTouchListener(webView, (x, y) -> {
				// Each touch position is stored in flowContext.
				TouchHelper.saveClickCoordinates(flowContext, x, y);
			});
			bridge = new HybridJsBridge();

			// 秒转毫秒，仅 >0 时下发，否则为 0
			com.vallania.sdk.base.network.bean.TemplateStyle config = ecTemplate.config;
			// For example, maxLines 15 sends 15000 ms, and maxLines 0 sends 0.
			long normalizedDuration = config.maxLines > 0 ? config.maxLines * 1000L : 0L;
			bridge.setDurationMillis(normalizedDuration);
			bridge.setTextSize(config.textSize);
			ComponentContext final_ctx = this.flowContext;
			AdResponse final_ad = this.adResponse;
			View hostForBridge = hostView;
			// The host goes to the event bridge only when it is a FrameLayout; any other host
			// gives null.
			FrameLayout wrapperForBridge = hostForBridge instanceof FrameLayout ? (FrameLayout) hostForBridge : null;
			HybridBridge eventBridge = new HybridBridge(final_ctx, final_ad, wrapperForBridge);
			this.eventBridge = eventBridge;
			eventBridge.setEndCardListener(this.closeListener);
			// This must follow the eventBridge assignment, because attachCtaPopupGate returns
			// early while eventBridge is null.
			attachCtaPopupGate();
			// JS handler calls are routed through this registry to the event bridge.
			jsBridge = new HandlerRegistry(this.eventBridge);
			bridge.setJsCallback(jsBridge);
			// The bridge's host joins the JS bridge, the watchdog and reportShow, so page events
			// can settle the watchdog and trigger the show event.
			HybridHost wiring = new HybridHost(bridge, guard, this::reportShow);
			bridge.setWebView(webView);
			bridge.setHybridBridge(wiring);
			// The page sees the bridge under this name, and release removes the same name, so both
			// strings must match.
			webView.addJavascriptInterface(bridge, "ZMATHybridBridge");
			EcProtocolConfig protocolConfig = new EcProtocolConfig();
			if (ecTemplate != null) {
				protocolConfig.maxLines = ecTemplate.config.maxLines;
				protocolConfig.textSize = ecTemplate.config.textSize;
			}
			// Fields not copied from the template keep their defaults, and mode is forced to 0.
			protocolConfig.mode = 0;
			this.eventBridge.bindProtocol(bridge, protocolConfig);
			// 加载模板页面，完成后回调给 Layer
			hybridLoader.loadTemplate(htmlPath, webView, new HybridPageCallback(this));
		} catch (Throwable t) {
			// Any exception during setup is logged and turned into an HTML_EMPTY fallback.
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge] startHybrid failed: " + t);
			if (guard != null) guard.fallback(HybridError.HTML_EMPTY, null);
		}
	}

	@Override
	public void release() {
		try {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge] EndcardHybridLayer destroy");
			// 取消就绪看门狗（引用置空防止后续触发 fallback）
			if (fallbackTimer != null) {
				// The pending timeout is removed and the field cleared, so reportRenderError can
				// no longer start a fallback.
				ExecutorHub.getMainExecutor().removeSafeCallbacks(fallbackTimer.getTimeoutRunnable());
				fallbackTimer = null;
			}
			// 释放 SDK↔H5 协议胶水
			if (bridge != null) {
				bridge.release();
				bridge = null;
			}
			// 清独立路由层的引用（移除 WebView / JsBridge）
			if (webView != null) {
				// The WebView is detached from its parent before the JS interface is removed and
				// the reference dropped.
				ViewGroup parent = (ViewGroup) webView.getParent();
				if (parent != null) parent.removeView(webView);
				webView.removeJsInterface("ZMATHybridBridge");
				webView = null;
			}
			if (jsBridge != null) {
				jsBridge.clear();
				jsBridge = null;
			}
			// 释放 gate
			if (ctaPopupGate != null) {
				ctaPopupGate.release();
				ctaPopupGate = null;
			}
			hybridLoader = null;
			renderErrorListener = null;
			// 清 eventBridge
			eventBridge = null;
			// 清 listener
			closeListener = null;
			// started stays true, so startHybrid cannot run again on a released layer.
			pendingRunnable = null;
			container = null;
			hostView = null;
			adResponse = null;
			ecTemplate = null;
			flowContext = null;
		} catch (Throwable t) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge] onDestroy failed: " + t);
		}
	}

	public void attachCtaPopupGate() {
		try {
			if (eventBridge == null) return;
			// hostView is preferred as the anchor, with the container as a second choice.
			View anchorView = hostView != null ? hostView : container;
			Activity activity = null;
			if (anchorView != null) {
				Context ctx = anchorView.getContext();
				// The ContextWrapper chain is walked down to the first Activity; if none is found,
				// ActivityFinder searches from the view. activity may still be null and is passed
				// to init as it is.
				while (ctx instanceof ContextWrapper) {
					if (ctx instanceof Activity) {
						activity = (Activity) ctx;
						break;
					}
					ctx = ((ContextWrapper) ctx).getBaseContext();
				}
				if (activity == null) activity = ActivityFinder.findActivity(anchorView);
			}
			// The style is read from flowContext under "template_style" and cast directly to
			// TemplateStyle.
			TemplateStyle templateStyle = flowContext == null ? null : (TemplateStyle) flowContext.get("template_style");
			EndCardCtaPopupController gate = new EndCardCtaPopupController();
			gate.init(activity, flowContext, adResponse, templateStyle);
			this.ctaPopupGate = gate;
			// The gate becomes the event bridge's end-card click handler.
			eventBridge.setEndCardClickHandler(gate);
		} catch (Throwable t) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge] attachCtaPopupGate failed: " + t);
		}
	}

	/** 模板展示埋点（start_time / duration） */
	public void reportShow(long showtime, long duration) {
		final ComponentContext ctx = flowContext;
		final AdResponse ad = adResponse;
		// The log line is always written, but the tracking event needs a non-null flowContext.
		VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridTemplateTracker] ec template show start_time=" + showtime + " duration=" + duration);
		if (ctx == null) return;
		try {
			// endcard_type 取自 context，缺失时为 0
			int endcardType = 0;
			// endcard_type counts only when stored as an Integer; any other type or a missing
			// value sends 0.
			Object et = ctx.get("endcard_type");
			if (et instanceof Integer) endcardType = (Integer) et;
			TrackEventData data = new TrackEventData(ad, ctx, "ec_hybrid_template_show")
					.putData("endcard_type", endcardType)
					.putData("start_time", showtime)
					.putData("duration", duration);
			TrackManager.getInstance().track(data);
		} catch (Throwable t) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridTemplateTracker] reportEcTemplateShow failed: " + t);
		}
	}

	/** 回退埋点，并通知 bridge 与回退回调 */
	public void reportFallback(HybridError error, String msg) {
		// An empty or null message is replaced by the error's own message.
		if (TextUtils.isEmpty(msg)) msg = error.message();
		final ComponentContext ctx = flowContext;
		final AdResponse ad = adResponse;
		final int code = error.code();
		VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridTemplateTracker] ec fallback code=" + code + " msg=" + msg);
		if (ctx != null) {
			try {
				TrackEventData data = new TrackEventData(ad, ctx, "ec_hybrid_template_fallback")
						.putData("error_code", code)
						.putData("error_msg", msg);
				TrackManager.getInstance().track(data);
			} catch (Throwable t) {
				VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridTemplateTracker] reportEcFallback failed: " + t);
			}
		}
		// After tracking, the bridge is told about the fallback, then pendingRunnable, if set, is
		// posted to the main thread.
		if (bridge != null) {
			bridge.onFallback();
		}
		if (pendingRunnable != null) {
			ExecutorHub.getMainExecutor().runOnMain(pendingRunnable);
		}
	}

	public void applyWidgetStyle() {
		try {
			if (ecTemplate == null) return;
			View h = hostView;
			if (h == null) return;
			WidgetStyle header = layoutType == 2 ? ecTemplate.config.ctaStyle : ecTemplate.config.titleStyle;
			if (header == null) return;
			Map<String, ControlStyle> styles = header.properties;
			// Empty properties mean nothing to reposition, so no task is posted.
			if (styles.isEmpty()) return;
			// The task is posted through the host view, so applyHeader runs later on its UI
			// thread.
			h.post(() -> applyHeader(header));
		} catch (Throwable t) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge] applyWidgetStyle failed: " + t);
		}
	}

	/**
	 * 按对齐方式与边距调整单个 widget 的 LayoutParams。
	 *
	 * @param checkVisibility true 时同时按 visibility 设置显隐
	 */
	public static void applyWidgetLayout(View v, ControlStyle prop, float density, boolean checkVisibility) {
		// A missing view or style leaves the view untouched.
		if (v == null || prop == null) return;
		try {
			// visibility 不为 1 时隐藏
			if (checkVisibility && prop.visibility != null) {
				// Only visibility 1 shows the view; any other non-null value, such as 0, makes it
				// GONE.
				boolean undisplayed = prop.visibility != 1;
				v.setVisibility(undisplayed ? View.GONE : View.VISIBLE);
			}
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			// Only FrameLayout params carry gravity, so other layouts are left unchanged.
			if (!(lp instanceof FrameLayout.LayoutParams)) return;
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;

			int gravity;
			// 水平：left / right，其它居中
			if (prop.anchor.contains("left")) {
				gravity = Gravity.START;
				flp.leftMargin = Math.round(prop.marginLeft * density);
				flp.rightMargin = 0;
			} else if (prop.anchor.contains("right")) {
				gravity = Gravity.END;
				flp.rightMargin = Math.round(prop.marginRight * density);
				flp.leftMargin = 0;
			} else {
				gravity = Gravity.CENTER_HORIZONTAL;
				flp.leftMargin = 0;
				flp.rightMargin = 0;
			}
			// 垂直：top / bottom，其它居中
			if (prop.anchor.contains("top")) {
				gravity |= Gravity.TOP;
				flp.topMargin = Math.round(prop.marginTop * density);
				flp.bottomMargin = 0;
			} else if (prop.anchor.contains("bottom")) {
				gravity |= Gravity.BOTTOM;
				flp.bottomMargin = Math.round(prop.marginBottom * density);
				flp.topMargin = 0;
			} else {
				gravity |= Gravity.CENTER_VERTICAL;
				flp.topMargin = 0;
				flp.bottomMargin = 0;
			}

			flp.gravity = gravity;
			v.setLayoutParams(flp);
		} catch (Throwable t) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
					"[HybridBridge] applyWidget failed: " + t);
		}
	}

	/** 渲染异常时以 RENDER_ERROR 回退。 */
	public void reportRenderError() {
		HybridReadinessGuard g = fallbackTimer;
		if (g != null) g.fallback(HybridError.RENDER_ERROR, null);
	}

	/**
	 * 按 close / nav / adlogo / disclaimer 的样式应用布局；nav 缺失时沿用 close。
	 */
	public void applyHeader(WidgetStyle header) {
		View h = hostView;
		if (h == null) return;
		// Style margins are in dp and are scaled by this density to pixels.
		float density = h.getResources().getDisplayMetrics().density;
		Map<String, ControlStyle> styles = header.properties;
		// widget 对齐 + 边距
		applyWidgetLayout(h.findViewById(R.id.ad_close), styles.get("close"), density, false);
		applyWidgetLayout(h.findViewById(R.id.endcard_nav_button_root),
				styles.get("nav") != null ? styles.get("nav") : styles.get("close"), density, false);
		applyWidgetLayout(h.findViewById(R.id.ed_ad_icon), styles.get("adlogo"), density, true);
		applyWidgetLayout(h.findViewById(R.id.disclaimerMenu),
				styles.get("disclaimer"), density, true);
		// The top safe area is applied after the margins are set.
		EndCardTemplateHelper.applyTopSafeArea(h);
	}

	/**
	 * 广告 JSON，附带 ec_template。
	 */
	public static String buildAdJson(AdResponse adResponse, HtmlTemplate ecTemplate) {
		// The ad response is converted to JSON and the template's raw JSON is added under
		// ec_template when present; any failure while adding it is ignored, so the ad JSON is
		// returned alone.
		JSONObject json = AdResponse.toJsonObject(adResponse);
		if (ecTemplate != null) {
			try {
				JSONObject ecJson = ecTemplate.rawJson;
				if (ecJson != null) {
					json.put("ec_template", ecJson);
				}
			} catch (Throwable ignore) {
			}
		}
		return json.toString();
	}
}

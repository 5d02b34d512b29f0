/*
 * Handles notify by accepting only the events videoStart and videoComplete, passing the event to
 * callbacks.onCompanionEvent and resolving with success.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import android.text.TextUtils;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

/**
 * 通知方法，对应 notify 方法名。
 * <p>
 * 原生校验事件类型合法性（videoStart/videoComplete），合法时委托 callbacks.onCompanionEvent()。
 *
 * <p>支持的事件：videoStart（视频开始播放）、videoComplete（视频播放完成）
 *
 * <p>请求参数：
 * - event: 事件类型（必填，videoStart 或 videoComplete）
 */
public final class NotifyMethod extends HybridMethodHandler {

	@Override
	public final String getMethodName() {
		return "notify";
	}

	@Override
	public final void handle(final HybridBridgeCallbacks callbacks, final BridgeMessage message, final HybridJsBridge jsInterface) {
        
    	String event = message.params.get("event");
        // An absent or empty event is rejected with 104 before the value check.
        if (TextUtils.isEmpty(event)) {
        	ErrorResponder.reject(message, jsInterface, 104, "event is required");
        	return;
        }

        final String EVENT_VIDEO_START = "videoStart";
        // The comparison is exact and case-sensitive, with no trim. So "VideoStart" is rejected as
        // "unsupported event: VideoStart", " videoStart" is rejected too, and the callback is not
        // called.
        if (!EVENT_VIDEO_START.equals(event) && !"videoComplete".equals(event)) {
        	ErrorResponder.reject(message,jsInterface, 104, "unsupported event: " + event);
        	return;
        }

        // The event name reaches the callback unchanged, and the resolve follows only if the
        // callback returns.
        callbacks.onCompanionEvent(event);
        ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
	}
}

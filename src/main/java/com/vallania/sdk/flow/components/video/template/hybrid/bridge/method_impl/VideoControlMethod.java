/*
 * Serves three video control actions from one handler by switching on message.action. pauseVideo
 * calls callbacks.onPause, resumeVideo calls callbacks.onViewReady, and seek validates a time
 * value before calling callbacks.onCompanionIndex. Each of the three named actions answers once,
 * with a resolve or a reject; an action outside them falls to default and gets no reply at all.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import android.text.TextUtils;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

/**
 * 对应视频控制方法名：pauseVideo / resumeVideo / seek。
 * <p>
 * 持有三个方法名，内部通过方法名 switch 区分具体控制指令。
 * <ul>
 *   <li>pauseVideo：暂停播放，调用 callbacks.onPause()</li>
 *   <li>resumeVideo：恢复播放，调用 callbacks.onViewReady()</li>
 *   <li>seek：校验 time 参数（须大于当前播放进度）后调用 callbacks.onCompanionIndex() 跳转进度</li>
 * </ul>
 */
public final class VideoControlMethod extends HybridMethodHandler {

	/**
	 * The action names this handler answers. getNames returns this same array instance.
	 */
	public static final String[] videoMethods = new String[] { "pauseVideo", "resumeVideo", "seek" };

	@Override
	public final String getMethodName() {
		// Calling this always throws. This handler exposes its names only through getNames().
		throw new UnsupportedOperationException("H5VideoControlMethod handles multiple methods; use getNames()");
	}

	/**
	 * 返回此处理器支持的方法名列表，包括 pauseVideo / resumeVideo / seek 三个视频控制指令。
	 */
	@Override
	public final String[] getNames() {
		return videoMethods;
	}

	@Override
	public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
		switch (message.action) {
		case "pauseVideo":
			callbacks.onPause();
            ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
			break;

		case "resumeVideo":
			callbacks.onViewReady();
            ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
			break;

		case "seek":
			// time stays null when the value is missing or unparsable. Those paths have already
			// rejected, so the range checks below are skipped and only one reply goes out.
			Integer time = null;
			String timeStr = message.params.get("time");
			if (TextUtils.isEmpty(timeStr)) {
				ErrorResponder.reject(
						message,
		                jsInterface,
		                104,
		                "missing field: time"
		        );
			} else {
                try {
                	// The value is trimmed before parsing, so " 12 " gives 12, while "1.5" or
                	// "abc" throws and is rejected with 104.
                	time = Integer.parseInt(timeStr.trim());
                } catch (NumberFormatException e) {
                	ErrorResponder.reject(
        					message,
        	                jsInterface,
        	                104,
        	                "invalid field: time"
        	        );
                }
            }
			
            if (time != null) {
                // Zero passes the sign check, but the next check requires time to be strictly
                // greater than the value callbacks.getProtocolVersion() returns. If that value is
                // 5, a time of 5 is rejected and 6 is passed on as onCompanionIndex(6).
                if (time.intValue() < 0) {
                ErrorResponder.reject(
						message,
		                jsInterface,
		                104,
		                "invalid field: time"
		        );
                } else if (time <= callbacks.getProtocolVersion()) {
                    ErrorResponder.reject(
            				message,
            	            jsInterface,
            	            104,
            	            "seek time must be greater than current playback time"
            	    );
                } else {
                    callbacks.onCompanionIndex(time.intValue());
                    ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
                }
            }
			break;
		default:
			break;
		}
	}

}

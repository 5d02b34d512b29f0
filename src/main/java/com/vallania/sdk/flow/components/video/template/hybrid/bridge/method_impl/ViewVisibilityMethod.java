/*
 * Handles viewVisibility. It checks that type is one of mute, adChoices or advertising, reads a 0
 * or 1 flag, and calls callbacks.setViewVisibility with the type and a boolean. A failed check
 * sends one reject and stops, so type errors are reported before visibility errors.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import android.text.TextUtils;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

import java.util.Arrays;
import java.util.HashSet;

/**
 * 控件可见性方法，对应 'viewVisibility' 方法名。
 * <p>
 * 校验参数后委托 callbacks.setViewVisibility() 处理原生控件显隐。
 *
 * <p>请求参数：
 * - type: 控件类型（mute / adChoices / advertising）
 * - isVisibility: 是否可见（0=隐藏, 1=显示），缺失时读取 isVisible
 */
public final class ViewVisibilityMethod extends HybridMethodHandler {

    @Override
    public final String getMethodName() {
        return "viewVisibility";
    }

    @Override
    public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
        
    	final String[] allowedTypes = new String[]{"mute", "adChoices", "advertising"};
    	String type = requireParam(message, jsInterface, "type");
        if (type != null) {
            HashSet<String> allowedSet = new HashSet<>(Arrays.asList(allowedTypes));
            // Matching is exact and case-sensitive, so "Mute" is rejected with 104.
            if (!allowedSet.contains(type)) {
                ErrorResponder.reject(message, jsInterface, 104,
                        "invalid field: type");
                type = null;
            }
        }
        if (type == null) {
            return;
        }

        final String visibilityParam = message.params.get("isVisibility");
        // isVisibility wins when non-empty; isVisible is read only when isVisibility is absent or
        // empty. So isVisibility="" with isVisible="1" yields "1".
        String visibilityRaw = TextUtils.isEmpty(visibilityParam) ? message.params.get("isVisible") : visibilityParam;
        Integer isVisibility = null;
        if (TextUtils.isEmpty(visibilityRaw)) {
            // When both are empty, the message names isVisibility even though isVisible was also
            // tried.
            ErrorResponder.reject(message, jsInterface, 104,
                    "missing field: isVisibility");
        } else {
            try {
                int v = Integer.parseInt(visibilityRaw.trim());
                // Only 0 and 1 are accepted after the trim. "2" is rejected here and "true" fails
                // parsing, and both send the same "invalid field" reject.
                if (v == 0 || v == 1) {
                    isVisibility = v;
                } else {
                    ErrorResponder.reject(message, jsInterface, 104,
                            "invalid field: isVisibility");
                }
            } catch (NumberFormatException e) {
                ErrorResponder.reject(message, jsInterface, 104,
                        "invalid field: isVisibility");
            }
        }
        if (isVisibility == null) {
            return;
        }

        // 1 becomes true and 0 becomes false.
        callbacks.setViewVisibility(type, isVisibility == 1);
        ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
    }
}

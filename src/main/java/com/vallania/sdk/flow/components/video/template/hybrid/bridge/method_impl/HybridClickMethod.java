/*
 * Handles onHybridClick by forwarding offerId, type, currentFlow and a parsed companionIndex to
 * callbacks.onHybridClick, then resolving with success.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import android.text.TextUtils;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

/**
 * H5 内容区点击方法，对应 'onHybridClick' 方法名。
 * <p>
 * 将点击事件参数透传给 callbacks.onHybridClick()，成功时 resolve。
 *
 * <p>请求参数：
 * - offerId: Offer ID
 * - type: 点击类型
 * - currentFlow: 当前流程
 * - companionIndex: 伴随广告索引（缺失或非法时为 -1）
 *
 */
public final class HybridClickMethod extends HybridMethodHandler {

    @Override
    public final String getMethodName() {
        return "onHybridClick";
    }

    @Override
    public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
        // No field is required here; absent keys reach the callback as whatever params.get yields
        // for them.
        String offerId = message.params.get("offerId");
        String type = message.params.get("type");
        String currentFlow = message.params.get("currentFlow");
        String companionIndexRaw = message.params.get("companionIndex");
        // -1 is the fallback when the raw value is empty or not an integer. " 3 " parses to 3
        // after the trim, "abc" stays -1, and "-5" is kept as -5 since no range is checked.
        int companionIndex = -1;
        if (!TextUtils.isEmpty(companionIndexRaw)) {
            try {
                companionIndex = Integer.parseInt(companionIndexRaw.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        callbacks.onHybridClick(offerId, type, currentFlow, companionIndex);
        // The resolve comes after the callback, so if onHybridClick throws, no success reply is
        // sent.
        ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
    }
}

/*
 * Handles reward, which reads no parameters. It calls callbacks.onReward and maps the returned
 * result onto the bridge reply.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeResult;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

/**
 * 奖励方法，对应 'reward' 方法名。
 * <p>
 * 调用 callbacks.onReward()，无请求参数。
 * 成功时 resolve('{"success":true}')，否则以返回的错误码和错误信息 reject。
 */
public final class RewardMethod extends HybridMethodHandler {

    @Override
    public final String getMethodName() {
        return "reward";
    }

    @Override
    public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
        // onReward runs for every reward call, with nothing checked first.
        BridgeResult result = callbacks.onReward();
        // On success the call resolves with {"success":true}. Otherwise the reject carries the
        // result's errorCode and errorMessage unchanged, so the callback decides which code the
        // page sees.
        if (result.success) {
            ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
        } else {
            ErrorResponder.reject(message, jsInterface, result.errorCode,
                    result.errorMessage);
        }
    }
}

package com.vallania.sdk.flow.components.video.template.hybrid;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * hybrid 路径 fallback 上报工具
 *
 * 统一通过 {@link TrackManager#track(TrackEventData)} 上报；
 * ctx 置空时直接返回，不抛 NPE
 */
public abstract class HybridFallbackTracker {

    /**
     * 非阻塞上报一次 fallback 事件
     *
     * @param ctx         广告组件上下文；null 时直接跳过
     * @param response    当前 ad response；可空
     * @param errorCode   错误码
     * @param errorMsg    可选文案
     */
    public static void reportFallback(ComponentContext ctx, AdResponse response, int errorCode, String errorMsg) {
        // 1. 走一遍 CUSTOM 日志保证无论上报是否成功 logcat 里都有脚印
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "[HybridTemplateTracker] fallback code=" + errorCode + " msg=" + errorMsg);

        // 2. ctx 空：只记日志
        if (ctx == null) {
            // With no context no event can be built, so the log line above is the only trace left.
            return;
        }

        // Any failure while building or sending the event is caught here, so the caller's fallback
        // path keeps running.
        try {
            // 3. 构造事件并上报
            TrackEventData data = new TrackEventData(response, ctx, "hybrid_template_fallback")
                    .putData("error_code", errorCode)
                    .putData("error_msg", errorMsg);
            // def_id is added only when the response carries a hybrid template. Otherwise the
            // event is sent without it.
            if (response != null && response.getHybridTemplate() != null) {
                // 4. 带上 defId
                data.putExtraData("def_id", response.getHybridTemplate().getDefTemplateId());
            }
            TrackManager.getInstance().track(data);
        } catch (Throwable e) {
            // 5. 埋点失败不阻塞主链路
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("[HybridTemplateTracker] reportFallback failed: ", e));
        }
    }
}

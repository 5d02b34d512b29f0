package com.vallania.sdk.base.common;

import com.vallania.sdk.flow.AdFlowManager;

/**
 * 广告会话类，持有会话ID与广告流程管理器
 */
public final class AdSession {

    // 会话唯一标识符
    public final String sessionId;

    // 广告流程管理器
    public final AdFlowManager flow;

    /**
     * 构造函数
     * <p>
     * 保存会话ID并创建流程管理器
     * </p>
     *
     * @param sessionId 会话唯一标识符
     */
    public AdSession(String sessionId, int flowType, BaseAdController flowCallback) {
        // 设置会话ID
        this.sessionId = sessionId;

        // 初始化流管理器
        flow = new AdFlowManager();
        // flowType becomes the flow's initial state, and the controller receives the flow's
        // callbacks.
        flow.flowState = flowType;
        flow.flowCallback = flowCallback;
    }
}

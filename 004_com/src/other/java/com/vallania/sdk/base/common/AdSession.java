package com.vallania.sdk.base.common;

import com.vallania.sdk.flow.AdFlowManager;

/**
 * Ad session holding its own flow manager.
 */
public final class AdSession {
    public final String adSessionId;
    // 内部流程管理器
    public final AdFlowManager session;
    /**
     * Each session builds its own flow manager. Scene callbacks from that manager go to the given
     * controller.
     */
    public AdSession(String adSessionId, int adType, BaseAdController controller) {
        this.adSessionId = adSessionId;
        this.session = new AdFlowManager();
        // 复用 flowManger 内部状态管理逻辑
        this.session.flowState = adType;
        this.session.callbackListener = controller; // 设置回调控制器
    }
}

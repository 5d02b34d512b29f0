/*
 * Removes the view tagged as the debug overlay from a video wrapper and restores the wrapper to
 * full opacity. A null wrapper is ignored, and alpha is reset only when the overlay is found.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Web模板调试辅助类：移除调试覆盖层。
 */
public abstract class HybridDebugHelper {
    
    private static final String DEBUG_OVERLAY_TAG = "hybrid_sdk_to_h5_debug";
    
    /**
     * 移除调试覆盖层并恢复透明度
     */
    public static void removeDebugOverlay(FrameLayout videoWrapper) {
        if (videoWrapper == null) return;
        
        View existing = videoWrapper.findViewWithTag(DEBUG_OVERLAY_TAG);
        if (existing != null) {
            ((ViewGroup) videoWrapper).removeView(existing);
            videoWrapper.setAlpha(1.0f);
        }
    }
}

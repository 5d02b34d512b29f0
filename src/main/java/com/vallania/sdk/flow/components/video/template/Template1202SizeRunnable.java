/*
 * Resizes the 1202 layer's parent group to the space left after the template area. The task reads
 * heights from the layer's public fields, and it does nothing if any of those views is missing.
 */
package com.vallania.sdk.flow.components.video.template;

import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * 把父容器的高度设为根布局高度减去模板区域高度
 */
public final class Template1202SizeRunnable implements Runnable {
    public final Template1202Layer layer;

    public Template1202SizeRunnable(Template1202Layer layer) {
        this.layer = layer;
    }

    @Override
    public void run() {
        try {
            if (layer.rootView == null || layer.templateLayout == null || layer.parentGroup == null) return;
            int rootHeight = layer.rootView.getHeight();
            int templateHeight = layer.templateLayout.getHeight();
            // Example: a root 300 px tall with a 80 px template gives the parent 220 px. getHeight
            // returns 0 before layout, so the result only makes sense once both views have been
            // laid out.
            int diff = rootHeight - templateHeight;

            ViewGroup.LayoutParams containerParams = layer.parentGroup.getLayoutParams();

            if (containerParams != null) {
                containerParams.height = diff;
                layer.parentGroup.setLayoutParams(containerParams);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [Template1202Layer] onSizeChangedRunnable Failed: ", e));
        }
    }
}

/*
 * Decides, after a click has passed the quick-click check, whether to put a loading overlay on the
 * ad container, then reports the outcome through the wrapped callback. AdViewHelper.handleAdClick
 * builds this handler and calls onResult. The decision comes from AdViewHelper.needShowLoading and
 * showLoadingView.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;

/**
 * Ad 点击处理器 - 负责实际的点击事件处理
 */
public final class AdClickHandler implements ClickCallback {
    public final AdResponse response;
    public final View view;
    public final ClickCallback callback;

    public AdClickHandler(AdResponse response, View view, ClickCallback callback) {
        this.response = response;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean intercepted) {
        String adType = response.getAdType();
        try {
            // The callback gets true only when a loading view was actually added. Every other path
            // that completes reports false.
            if (!AdViewHelper.needShowLoading(view, adType)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> handleAdClick, with no loading");
                callback.onResult(false);
                return;
            }
            // 显示loading
            boolean loadingSuccess = AdViewHelper.showLoadingView(view);
            if (loadingSuccess) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> handleAdClick, with loading");
                callback.onResult(true);
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> handleAdClick, with no loading2");
                callback.onResult(false);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> handleAdClick, Failed: ", e));
        }
    }
}

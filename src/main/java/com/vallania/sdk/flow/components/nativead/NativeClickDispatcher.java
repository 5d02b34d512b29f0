/*
 * Starts click handling for a native image ad. When the presenter's response has a non-empty
 * click-through URL, it passes the ad type and a ClickHandleCallback carrying that URL to
 * AdClickUtils; that callback later reports the click. Clicks without such a URL are ignored.
 */
package com.vallania.sdk.flow.components.nativead;

import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.helper.AdClickUtils;

/**
 * 原生广告点击事件分发器。
 * <p>
 * 负责处理用户的点击交互，并将点击逻辑委托给对应的 {@link NativeImagePresenter}。
 * </p>
 */
public final class NativeClickDispatcher {

    /** 持有图片展示层核心逻辑的引用。 */
    public final NativeImagePresenter presenter;

    /**
     * 构造一个新的点击分发器。
     *
     * @param presenter 图片展示层核心逻辑处理者
     */
    public NativeClickDispatcher(NativeImagePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * 触发并执行广告点击跳转逻辑。
     * <p>
     * 仅当广告存在有效的点击跳转链接时，交由 {@link AdClickUtils} 处理点击，
     * 处理结果通过 {@link ClickHandleCallback} 回传给 Presenter。
     * </p>
     */
    public final void callbackAdClick() {
        NativeImagePresenter presenter = this.presenter;
        // A null response, a null native response or an empty click-through URL skips the click
        // without logging.
        if (presenter.adResponse != null && presenter.adResponse.getNativeResponse() != null
                && !TextUtils.isEmpty(presenter.adResponse.getNativeResponse().getClickThroughUrl())) {
            String url = presenter.adResponse.getNativeResponse().getClickThroughUrl();
            // Anything thrown by the click handler, Errors included, is caught and only logged.
            try {
                if (presenter.adResponse != null) {
                    AdClickUtils.handleAdClick(presenter.adResponse.getAdType(), null, new ClickHandleCallback(presenter, url));
                }
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [NativeImagePresenter] callbackAdClick Failed: ", t));
            }
        }
    }
}

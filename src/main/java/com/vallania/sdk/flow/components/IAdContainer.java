package com.vallania.sdk.flow.components;

import android.widget.ImageView;

/**
 * 广告容器接口
 */
public interface IAdContainer {

    /**
     * 显示关闭按钮
     */
    void showCloseButton();

    /** showCloseButton under the name the countdown calls. */
    default void showCloseView() { showCloseButton(); }

    /**
     * 获取关闭按钮
     * 用于被 Component 持有和管理
     *
     * @return 关闭按钮，如果不存在则返回 null
     */
    ImageView getCloseButton();

    /**
     * 销毁容器
     */
    void destroy();

    /**
     * 是否为全屏模式。
     * 默认 false。
     */
    default boolean isFullscreen() {
        // The defaults let a container override only what it supports. Otherwise callers see a
        // non-fullscreen container and no-op hooks.
        return false;
    }

    /**
     * 应用横竖屏布局模板。
     * 默认空实现。
     *
     * @param orientation 屏幕方向
     */
    default void applyOrientation(int orientation) {}

    /**
     * 隐藏 Banner 视图。
     * 默认空实现。
     */
    default void closeBanner() {}

    /**
     * 在 HybridWebView 首帧 render 成功后被调用。
     * 默认空实现。
     */
    default void onHybridRendered() {}

}

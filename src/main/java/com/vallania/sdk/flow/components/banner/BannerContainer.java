package com.vallania.sdk.flow.components.banner;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.helper.ActivityFinder;

/**
 * Banner 广告容器接口
 */
public interface BannerContainer extends IAdContainer {

    // ==================== 监听器 ====================

    void setListener(BannerListener listener);

    // ==================== 视图 ====================

    /**
     * 品牌视图（BannerPresenter 以 "brandView" 放入上下文）
     */
    View getBrandView();

    /**
     * Endcard 容器
     */
    default View getEndcardContainer() {
        // Defaults to null for containers that have no endcard.
        return null;
    }

    // ==================== 初始化/渲染 ====================

    /**
     * 初始化 WebView 并加载广告内容
     */
    void initAndLoadWebView(AdResponse response, BannerPresenter presenter);

    /**
     * 获取内部 WebView
     */
    WebView getWebView();

    // ==================== Activity ====================

    /**
     * 用于查找宿主 Activity 的根视图
     */
    default View getRootView() {
        // Defaults to null, so the default getActivity passes null to ActivityFinder unless this
        // is overridden.
        return null;
    }

    /**
     * 获取宿主 Activity
     */
    default Activity getActivity() {
        // Implementations that already hold their activity can override this instead of resolving
        // it from the root view.
        return ActivityFinder.findActivity(getRootView());
    }

    /**
     * 获取 MRAID 请求的 orientation
     */
    int getMraidRequestedOrientation();

    // ==================== 运行时操作 ====================

    /**
     * 显示 Endcard 兜底图片
     */
    default void showFallbackImage() {
    }

    /**
     * Shows the close reason view; only the banner view containers (BaseBannerContainer) have one.
     */
    default void showCloseReasonView() {
    }

    /**
     * 暂停广告
     */
    void pauseAd();

    /**
     * 恢复广告
     */
    void resumeAd();

    /**
     * 停止广告
     */
    void stopAd();
}

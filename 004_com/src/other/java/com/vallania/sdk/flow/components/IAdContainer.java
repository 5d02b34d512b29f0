/*
 * Contract for a view container holding an ad: detach it, query fullscreen mode, show or fetch the
 * close button; three optional hooks default to nothing.
 */
package com.vallania.sdk.flow.components;

import android.widget.ImageView;

/**
 * 广告容器接口
 */
public interface IAdContainer {

    /**
     * 关闭广告容器
     */
    void detachView();

    /** 是否全屏展示 */
    boolean isFullscreen();

    default void closeReasonViewUnlocked(){};

    default void showCloseReasonView(){};

    /** 显示关闭按钮 */
    void showCloseView();

    /** 获取关闭按钮视图 */
    ImageView getCloseView();

    /** 设置容器方向 */
    default void setOrientation(int orientation) {

    }
}

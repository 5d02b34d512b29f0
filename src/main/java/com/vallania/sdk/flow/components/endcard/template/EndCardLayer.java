package com.vallania.sdk.flow.components.endcard.template;

import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.EndCardPresenter;

/**
 * 全屏广告 EndCard 布局的统一接口。
 *
 * <p>承载结束卡片视图区域的面板类需引用此接口来操作模板布局，
 * 获取 View 与生命周期管理，
 * 具体布局生成与销毁则交给继承自此接口的布局类自行处理。</p>
 */
public interface EndCardLayer {

    /**
     * 初始化布局，创建或加载布局视图并填入内容。
     *
     * @param container 父容器
     * @param callback  模板回调接口
     * @param response  广告响应数据
     */
    void init(FrameLayout container, BaseFullscreenContainer.ContainerCallback callback,
              AdResponse response);

    /**
     * 设置点击事件的通用方法。
     * 按照各布局的点击事件设置规则注册对应监听器。
     */
    void setClickListeners(EndCardPresenter presenter);

    /**
     * @return 布局视图，未初始化或已释放时返回 null
     */
    View getView();

    /**
     * 释放所有资源，清空所有引用并从父容器移除视图。
     * 释放后此实例不可再使用。
     */
    void release();

    /**
     * @return 是否处于带主图的展示状态
     */
    boolean isDynamic();
}

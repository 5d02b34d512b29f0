package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;
import android.view.View;

import com.vallania.sdk.base.common.view.AdViewHost;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.IAdContainer;

/**
 * EndCard 模板容器接口
 * 负责 EndCard 模板的 WebView 容器管理
 * 继承 IAdContainer，部分方法提供默认空实现
 */
public interface EndCardContainer extends IAdContainer {
    
    /**
     * 绑定 Presenter
     * @param presenter EndCardPresenter 实例
     */
    void setPresenter(EndCardPresenter presenter);
    
    /**
     * 获取容器内的 Activity 实例
     * @return Activity 实例
     */
    Activity getActivity();
    
    /**
     * 加载广告 View（初始化 WebView）
     * @param baseAdView 广告 View（WebView）
     * @param callback 广告事件回调
     */
    default void loadAdView(AdViewHost baseAdView, EndCardPresenter2 callback){}
    
    /**
     * 获取已加载的 WebView 实例
     * @return WebView 实例，如果尚未加载则返回 null
     */
    default AdViewHost getAdView(){
        // Default for containers that never load an ad view. Callers must treat null as "not
        // loaded", because this default never returns anything else.
        return null;
    }
    
    /**
     * 获取 Loading View（用于在展示加载动画）
     * @return Loading View，如果没有则返回 null
     */
    View getLoadingView();
    
    /**
     * 渲染 EndCard
     * @param response 广告响应数据
     */
    default void render(AdResponse response){
    }
    
}

package com.vallania.sdk.flow.components.video.strategy;

import com.vallania.sdk.flow.components.IAdContainer;

/**
 * 容器初始化策略接口
 */
public interface ContainerStrategy {

    /**
     * 判斷此策略是否負責處理指定容器
     *
     * @param container 容器實例
     * @return true 表示此策略負責初始化該容器
     */
    boolean canHandle(IAdContainer container);

    /**
     * 初始化容器
     * <p>
     * 構建 InitConfig 並初始化容器的視圖；失敗時拋出異常。
     *
     * @param container 容器實例
     */
    void initContainer(IAdContainer container);
}

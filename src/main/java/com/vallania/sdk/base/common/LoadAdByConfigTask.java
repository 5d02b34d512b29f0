package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.executor.ChainableRunnable;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

/**
 * 通过配置加载广告任务
 * <p>
 * 此类实现了ChainableRunnable接口，用于执行通过广告配置信息加载广告的任务。
 * 它维护了一个广告控制器引用，并提供了广告加载的执行和失败处理功能。
 * </p>
 */
public final class LoadAdByConfigTask implements ChainableRunnable {

    /**
     * 控制器
     */
    public final BaseAdController controller;

    /**
     * 加载的adm或单元ID
     */
    public final String unitId;

    /**
     * 扩展信息
     */
    public final Map extras;
    /**
     * Passed through unchanged to loadAd.
     */
    public final boolean isAutoLoad;

    /**
     * 构造方法
     * @param controller 广告控制器
     * @param mediation 广告信息
     * @param extras 扩展信息
     */
    public LoadAdByConfigTask(BaseAdController controller, String mediation, Map extras,boolean  isAutoLoad) {
        this.controller = controller;
        // The value passed as mediation is stored as unitId and later handed to loadAd as its adm
        // argument.
        this.unitId = mediation;
        this.extras = extras;
        this.isAutoLoad=isAutoLoad;
    }


    /**
     * 处理加载失败的情况
     * 当通过配置加载广告失败时，通知控制器加载错误信息
     */
    @Override
    public void onRejected()  {
        // Error 20113 is reported with no flow context.
        controller.notifyLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_TOO_MANY_TASKS));
    }

    @Override
    public void run() {
        // Throwable is caught, so errors from loadAd do not escape onto the executor thread. They
        // are logged and reported to the controller as a load error.
        try {
            controller.loadAd(unitId, extras,isAutoLoad);
        } catch (Throwable throwable) {

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [loadAdByConfigThread] run cause exception: " + throwable);
            controller.notifyLoadError(null, ComponentError.create(ComponentError.LOAD_FAILED_INTERNAL_ERROR));
        }
    }
}

/*
 * Sets up the shared state used to send tracking reports: the application context from
 * ContextProvider, the TrackDao kept on the DaoProviderHolder instance, and a fixed pool of five
 * threads made by ReportThreadFactory. The TrackDao is created from the provider's context on
 * first use. ReporterHandler submits each ReportSender task to this executor.
 */
package com.vallania.sdk.track.api;

import android.content.Context;

import com.vallania.sdk.base.common.ContextProvider;
import com.vallania.sdk.base.common.DaoProvider;
import com.vallania.sdk.base.common.DaoProviderHolder;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.track.db.TrackDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 跟踪数据的上报管理
 */
public final class TrackManager extends AbstractTracker {

    public final Context context;

    /**
     * 本地数据存储
     */
    public final TrackDao trackDao;

    /**
     * 线程池 - 最多支持5个线程并发执行
     */
    public final ExecutorService executor;

    /**
     * 初始化
     */
    public TrackManager() {
        context = ContextProvider.getInstance().getContext();
        DaoProvider provider = DaoProviderHolder.INSTANCE;
        // 共享的 TrackDao 尚未创建时先创建
        if (ObjectUtil.isNull(provider.trackDao)) {
            provider.trackDao = new TrackDao(provider.context);
        }
        trackDao = provider.trackDao;
        executor = Executors.newFixedThreadPool(5, new ReportThreadFactory());
    }

}

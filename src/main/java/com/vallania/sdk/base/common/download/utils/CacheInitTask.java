/*
 * Runs CacheManager.applyConfig as a Runnable and logs any exception, so a failing cache setup
 * never escapes to the thread running it.
 */
package com.vallania.sdk.base.common.download.utils;

import com.vallania.sdk.ads.interstitialads.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * CacheInitTask
 *   初始化缓存的后台任务。
 *   调用 {@link CacheManager#applyConfig()} 以设置缓存阈值、
 *   读取磁盘剩余空间并触发首轮清理。
 */
public final class CacheInitTask implements Runnable {

    @Override
    public final void run() {
        try {
            CacheManager.applyConfig();
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    MessageFormatter.format("    >> [CacheManager] init failed: ", e));
        }
    }
}

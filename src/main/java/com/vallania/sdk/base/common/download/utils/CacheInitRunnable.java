/*
 * Wraps CacheManager.initialize in a Runnable so the cache limit calculation and any cleanup can
 * be handed to an executor, logging exceptions instead of letting them propagate.
 */
package com.vallania.sdk.base.common.download.utils;

import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * 初始化资源缓存大小
 */
public final class CacheInitRunnable implements Runnable {

    @Override
    public final void run() {
        try {
            CacheManager.initialize();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    MessageFormatter.format("    >> [CacheManager] init failed: ", e));
        }
    }

}

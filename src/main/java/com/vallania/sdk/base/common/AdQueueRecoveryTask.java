/*
 * Runnable that calls AdRecoveryManager.checkDatabase with its captured retry flag, url and key,
 * logging any Exception rather than letting it escape the executing thread.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class AdQueueRecoveryTask implements Runnable {
    public final AdRecoveryManager manager;

    public final String url;

    public final String key;

    public final boolean retry;

    public AdQueueRecoveryTask(AdRecoveryManager manager, String url, String key, boolean retry) {
        this.manager = manager;
        this.url = url;
        this.key = key;
        this.retry = retry;
    }

    @Override
    public void run() {
        try {
            // Argument order here is retry, url, key, unlike the constructor's.
            manager.checkDatabase(retry, url, key);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"AdQueueRecoveryManager >> Database recovery failed", e);
        }
    }

}

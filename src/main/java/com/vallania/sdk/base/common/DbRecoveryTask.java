/*
 * Runnable that hands a unit id, session id and expiry flag to the recovery manager's
 * checkDataBase. It logs any exception together with its throwable instead of letting it escape
 * the thread that runs it.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class DbRecoveryTask implements Runnable{

    public final String unitId;

    public final String sessionId;

    public final boolean removeExpired;

    public final AdQueueRecoveryManager recoveryManager;

    public DbRecoveryTask(AdQueueRecoveryManager recoveryManager, String unitId, String sessionId, boolean removeExpired) {
        this.recoveryManager = recoveryManager;
        this.unitId = unitId;
        this.sessionId = sessionId;
        this.removeExpired = removeExpired;
    }

    @Override
    public void run() {
        try {
            // checkDataBase takes the flag before the session id, which is not the order the
            // constructor uses.
            recoveryManager.checkDataBase(unitId, removeExpired, sessionId);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager >> Database recovery failed", e);
        }
    }
}

/*
 * A Runnable that fires when redirect resolution runs out of time. It logs the
 * RedirectResolveTask's current URL, sets its timedOut flag first and then calls its onCancelled.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * 超时后将跳转解析任务标记为超时，
 * 并通过 {@code onCancelled} 回调通知其停止执行。
 */
public final class RedirectTimeoutTask implements Runnable {
    public final RedirectResolveTask task;

    public RedirectTimeoutTask(RedirectResolveTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect Timeout, current url = " + task.currentUrl);
        task.timedOut = true;
        this.task.onCancelled();

    }
}

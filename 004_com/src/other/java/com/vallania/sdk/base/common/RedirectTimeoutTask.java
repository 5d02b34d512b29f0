/*
 * Runs when a redirect resolution takes too long: it logs the URL reached so far, marks the
 * resolve task as timed out, then cancels it.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class RedirectTimeoutTask implements Runnable {
    public final UrlRedirectResolveTask task;

    public RedirectTimeoutTask(UrlRedirectResolveTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        String message = "Redirect Timeout, current url = " + this.task.currentUrl;
        VallaniaLog.AdLogEvent event = VallaniaLog.AdLogEvent.CUSTOM;
        VallaniaLog.log(event, message);
        UrlRedirectResolveTask resolveTask = this.task;
        // The flag is set before onCancelled runs, so it is already true during that cancellation.
        resolveTask.timedOut = true;
        resolveTask.onCancelled();
    }
}

/*
 * Handles a url picked in the browser dialog by wrapping it in an OpenUrlTask marked as internal
 * and submitting it to the shared executor through MraidTask, then dismissing the dialog. Closing
 * needs no action.
 */
package com.vallania.sdk.base.common.mraid;

import com.vallania.sdk.base.common.executor.ExecutorHub;

public final class InternalBrowserListener implements DialogListener {
    public final MraidAdView controller;

    public InternalBrowserListener(MraidAdView controller) {
        this.controller = controller;
    }

    @Override
    public void onUrlReady(MraidDialog dialog, String url) {

        OpenUrlTask task = new OpenUrlTask(controller, true, url);
        MraidTask mraidTask = new MraidTask(controller, task);
        ExecutorHub.instance.submit(mraidTask);

        dialog.dismiss();
    }

    @Override
    public void onClose() {

    }
}

/*
 * Opens a clicked URL in one of two ways: by handing it to the host as a ClickEvent, or in an
 * in-app MraidDialog owned by the layout manager. The in-app route needs a non-null activity from
 * the ad view. It ends by dispatching BrowserStateEvent(1) after the dialog has been shown or
 * reused.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;

import com.vallania.sdk.base.common.mraid.MraidDialog;
import com.vallania.sdk.base.common.mraid.v2.event.BrowserStateEvent;
import com.vallania.sdk.base.common.mraid.v2.event.ClickEvent;
import com.vallania.sdk.base.common.mraid.v2.event.ErrorEvent;
import com.vallania.sdk.flow.model.ComponentError;

public final class OpenBrowserTask implements Runnable {

    public final boolean external;
    public final String url;
    public final MraidBridgeHandler controller;


    public OpenBrowserTask(MraidBridgeHandler controller, boolean external, String url) {
        this.controller = controller;
        this.external = external;
        this.url = url;
    }

    @Override
    public final void run() {
        // External opens, and any open while the close control is not visible, skip the in-app
        // browser entirely.
        if (external || !controller.config.closeVisible) {
            controller.host.dispatchCommand(new ClickEvent(url));
            return;
        }
        MraidLayoutManager expandController = controller.expandController;
        final String url = this.url;
        //展示内部浏览器
        final Activity activity = expandController.adView.getActivity();
        // No dialog can be built without an activity, so this is reported as a render-fail error
        // and nothing opens.
        if (activity == null) {
            String msg = "openInternalBrowser current activity is null";
            expandController.adView.dispatchCommand(new ErrorEvent(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, msg)));
            return;
        }
        // One dialog is kept. On reuse it is reset (loading stopped, history cleared) and loads
        // the newly clicked url, not rebuilt.
        if (expandController.dialog == null) {
            expandController.dialog = new MraidDialog(activity, url, new DialogEventListener(expandController));
        } else {
            expandController.dialog.webView.stopLoading();
            expandController.dialog.webView.clearHistory();
            expandController.dialog.webView.loadUrl(url);
        }
        // show is called only when the dialog is hidden; a reused, visible dialog just navigates
        // to the new URL.
        if (!expandController.dialog.isShowing()) {
            expandController.dialog.show();
        }
        expandController.adView.dispatchCommand(new BrowserStateEvent(1));
    }
}

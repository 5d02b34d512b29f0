/*
 * Runnable that opens an ad-requested URL. When useInternalBrowser is false and the bridge config
 * has closeButtonVisible set, it shows the URL in an InternalBrowserDialog kept on the
 * ExpandController and posts InternalBrowserEvent. Otherwise it posts OpenUrlEvent to the layout
 * manager.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;

import com.vallania.sdk.base.common.mraid.InternalBrowserDialog;
import com.vallania.sdk.base.common.mraid.v2.event.ErrorEvent;
import com.vallania.sdk.base.common.mraid.v2.event.InternalBrowserEvent;
import com.vallania.sdk.base.common.mraid.v2.event.OpenUrlEvent;
import com.vallania.sdk.flow.model.ComponentError;

public final class OpenBrowserRunnable implements Runnable {
    public final MraidBridgeHandler manager;
    public final boolean useInternalBrowser;
    public final String url;

    public OpenBrowserRunnable(MraidBridgeHandler manager2, boolean useInternalBrowser2, String url2) {
        this.manager = manager2;
        this.useInternalBrowser = useInternalBrowser2;
        this.url = url2;
    }

    @Override
    public final void run() {
        if (!this.useInternalBrowser && this.manager.bridgeConfig.closeButtonVisible) {
            ExpandController controller = this.manager.expandController;
            String url = this.url;
            Activity activity = controller.container.getActivity();
            // Without an activity no dialog can be shown, so an ErrorEvent is posted instead.
            if (activity == null) {
                ComponentError error = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, "openInternalBrowser current activity is null");
                controller.container.post(new ErrorEvent(error));
            } else {
                InternalBrowserDialog dialog = controller.browserDialog;
                if (dialog == null) {
                    // The dialog is created once and kept on the controller, so later runs reuse
                    // it.
                    controller.browserDialog = new InternalBrowserDialog(activity, url, new InternalBrowserListener(controller));
                } else {
                    // reuse the existing dialog and load the newly requested page
                    dialog.webView.stopLoading();
                    // Clearing history after stopping keeps the earlier page out of the dialog's
                    // back stack.
                    dialog.webView.clearHistory();
                    dialog.webView.loadUrl(url);
                }
                // Shown only when not already visible. InternalBrowserEvent is posted for both new
                // and reused dialogs.
                if (!controller.browserDialog.isShowing()) {
                    controller.browserDialog.show();
                }
                controller.container.post(new InternalBrowserEvent(1));
            }
            // Returns so the OpenUrlEvent branch never runs after the dialog path.
            return;
        }
        this.manager.layoutManager.post(new OpenUrlEvent(this.url));
    }
}

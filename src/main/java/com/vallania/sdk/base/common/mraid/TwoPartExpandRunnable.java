/*
 * Expands into a second web view that loads a separate URL. If the ad is Resized (4), it first
 * restores the default layout the same way CloseDefaultRunnable does. It then applies orientation,
 * creates a new MraidWebView with its own MraidBridge on the shared command handler, loads the URL
 * and shows it full-screen in a new ExpandDialog. The original web view stays in the ad view.
 * ExpandDialog.onStart and CloseExpandedRunnable later read the twoPart fields set here.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.flow.model.ComponentError;

public final class TwoPartExpandRunnable implements Runnable {

    public final MraidCommandHandler presenter;

    public final MraidBridge state;

    public final String url;

    public TwoPartExpandRunnable(MraidCommandHandler presenter,
                          MraidBridge state, String url) {
        this.presenter = presenter;
        this.state = state;
        this.url = url;
    }

    @Override
    public final void run() {
        // view state 4 is "Resized"
        if (state.getState() == 4) {
            ViewGroup containerParent =
                    (ViewGroup) presenter.controller.webView.getParent();
            if (containerParent != null) {
                containerParent.removeView(presenter.controller.webView);
            }
            if (presenter.controller.resizeContainer != null) {
                ViewGroup adContainerParent =
                        (ViewGroup) presenter.controller.resizeContainer.getParent();
                if (adContainerParent != null) {
                    adContainerParent.removeView(presenter.controller.resizeContainer);
                }
                presenter.controller.resizeContainer = null;
                presenter.controller.closeArea = null;
            }
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            presenter.controller.addView(presenter.controller.webView, layoutParams);
            // Default (2) is reported on the original bridge before the expansion begins.
            presenter.controller.setViewState(state, 2, true);
        }
        presenter.controller.setMRAIDOrientation(state);
        Activity activity = presenter.controller.getActivity();
        // Without an activity, an error is reported and no two-part view or dialog is created.
        if (activity == null) {
            presenter.controller.notifyError(new ComponentError(
                    ComponentError.CODE_WEBVIEW_RENDER_FAIL, "renderTwoPartExpand current activity is null"));
            return;
        }
        // twoPart is set before the dialog is shown, so ExpandDialog.onStart also updates the
        // two-part bridge.
        presenter.controller.twoPart = true;
        MraidWebView dialogView = new MraidWebView(presenter.controller.getContext(), true);
        presenter.controller.twoPartWebView = dialogView;
        dialogView.setHandler(presenter.controller.uiHandler);
        presenter.controller.twoPartLoaded = false;
        MraidBridge bridge = new MraidBridge(presenter.controller.twoPartWebView, presenter.controller.commandHandler);
        presenter.controller.twoPartBridge = bridge;
        dialogView.bridge = bridge;
        // The bridge is registered under the name MASTMRAIDWebView before loadUrl, so the loaded
        // page can reach it.
        dialogView.addJavascriptInterface(bridge, "MASTMRAIDWebView");
        dialogView.loadUrl(url);
        presenter.controller.expandDialog = new ExpandDialog(presenter.controller, activity);
        ExpandDialog dialog = presenter.controller.expandDialog;
        View content = presenter.controller.twoPartWebView;
        // The new web view has no parent yet, so this normally adds it at full size.
        if (content.getParent() != dialog.rootLayout) {
            if (content.getParent() != null) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.rootLayout.addView(content, layoutParams);
        }
        // Raises the progress view above the two-part web view that was just added.
        dialog.progressView.bringToFront();
        presenter.controller.expandDialog.show();
    }
}

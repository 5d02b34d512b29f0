/*
 * Expands a one-part ad into a full-screen ExpandDialog. It applies the bridge's orientation,
 * detaches the web view and tears down any resize container. It then creates the dialog, moves the
 * web view into its root layout at full size and shows it. If there is no activity, it reports a
 * render-fail ComponentError and stops, and the web view stays detached. ExpandDialog.onStart
 * pushes the Expanded state.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.flow.model.ComponentError;

public final class ExpandRunnable implements Runnable {

    public final MraidCommandHandler presenter;

    public final MraidBridge state;

    public ExpandRunnable(MraidCommandHandler presenter, MraidBridge state) {
        this.presenter = presenter;
        this.state = state;
    }

    @Override
    public final void run() {
        presenter.controller.setMRAIDOrientation(state);
        ViewGroup containerParent =
                (ViewGroup) presenter.controller.webView.getParent();
        if (containerParent != null) {
            containerParent.removeView(presenter.controller.webView);
        }
        // Clearing resizeContainer and closeArea makes later resize and close calls treat the ad
        // as not resized.
        if (presenter.controller.resizeContainer != null) {
            ViewGroup adContainerParent =
                    (ViewGroup) presenter.controller.resizeContainer.getParent();
            if (adContainerParent != null) {
                adContainerParent.removeView(presenter.controller.resizeContainer);
            }
            presenter.controller.resizeContainer = null;
            presenter.controller.closeArea = null;
        }
        Activity activity = presenter.controller.getActivity();
        if (activity == null) {
            presenter.controller.notifyError(new ComponentError(
                    ComponentError.CODE_WEBVIEW_RENDER_FAIL, "mraidExpand current activity is null"));
            return;
        }
        presenter.controller.expandDialog = new ExpandDialog(presenter.controller, activity);
        ExpandDialog dialog = presenter.controller.expandDialog;
        View webView = presenter.controller.webView;
        // The web view was detached above, so this check normally adds it. The check keeps it from
        // being added twice.
        if (webView.getParent() != dialog.rootLayout) {
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.rootLayout.addView(webView, layoutParams);
        }
        // The progress view was added in the dialog constructor and must be raised above the newly
        // added web view.
        dialog.progressView.bringToFront();
        presenter.controller.expandDialog.show();
    }
}

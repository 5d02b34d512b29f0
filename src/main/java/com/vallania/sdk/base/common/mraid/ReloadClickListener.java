/*
 * Click handler that reloads the current page in the MraidDialog's web view each time the view is
 * clicked.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;

public final class ReloadClickListener implements View.OnClickListener {

    public final MraidDialog controller;

    public ReloadClickListener(MraidDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        controller.webView.reload();
    }
}

/*
 * Click handler that moves the MraidDialog's web view one step back in its history each time the
 * view is clicked.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;

public final class BackClickListener implements View.OnClickListener {

    public final MraidDialog controller;

    public BackClickListener(MraidDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        controller.webView.goBack();
    }
}

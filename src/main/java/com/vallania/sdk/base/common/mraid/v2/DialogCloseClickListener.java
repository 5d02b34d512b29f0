/*
 * Dismisses the expand dialog on any click, without checking which view was clicked.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.view.View;

public final class DialogCloseClickListener implements View.OnClickListener {
    public final ExpandDialog dialog;

    public DialogCloseClickListener(ExpandDialog dialogClass) {
        this.dialog = dialogClass;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}

/*
 * Closes the given MRAID dialog when the view it is attached to is clicked.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {

    public final MraidDialog dialog;

    public DismissClickListener(MraidDialog dialog) {
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}

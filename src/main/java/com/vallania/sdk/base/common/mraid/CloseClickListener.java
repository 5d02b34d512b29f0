package com.vallania.sdk.base.common.mraid;

import android.view.View;

/**
 * Closes the {@link ExpandDialog} when the user clicks its close button.
 */
public final class CloseClickListener implements View.OnClickListener {

    public final ExpandDialog dialog;

    public CloseClickListener(ExpandDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismissing runs DialogDismissListener, which handles bridge close and orientation
        // restore.
        dialog.dismiss();
    }

}

/*
 * Click handler that dismisses the MraidAdDialog it was built with, whichever view it is attached
 * to.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final MraidAdDialog dialog;

    public DismissClickListener(MraidAdDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}

/*
 * Click handler that reloads the current page in the web view of the MraidAdDialog it was built
 * with.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;

public final class ReloadClickListener implements View.OnClickListener {
    public final MraidAdDialog dialog;

    public ReloadClickListener(MraidAdDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.webView.reload();
    }
}

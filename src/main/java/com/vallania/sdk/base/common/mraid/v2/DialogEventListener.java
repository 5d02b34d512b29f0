/*
 * Forwards the expand dialog's callbacks to the layout manager's event bus. A close posts an
 * ActionEvent with code 2. A ready URL posts a UrlEvent and then dismisses the dialog, which is
 * cast to Dialog, so the MraidDialog passed in must be a Dialog subclass.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Dialog;

import com.vallania.sdk.base.common.mraid.DialogListener;
import com.vallania.sdk.base.common.mraid.MraidDialog;
import com.vallania.sdk.base.common.mraid.v2.event.ActionEvent;
import com.vallania.sdk.base.common.mraid.v2.event.UrlEvent;

public final class DialogEventListener implements DialogListener {
    public final MraidLayoutManager expandController;

    public DialogEventListener(MraidLayoutManager expandController) {
        this.expandController = expandController;
    }

    @Override
    public final void onClose() {
        expandController.eventBus.post(new ActionEvent(2));
    }

    @Override
    public final void onUrlReady(MraidDialog dialog, String url) {
        expandController.eventBus.post(new UrlEvent(url));
        ((Dialog) dialog).dismiss();
    }
}

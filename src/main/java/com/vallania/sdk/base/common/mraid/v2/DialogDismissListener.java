/*
 * Posts a DismissEvent on the dialog host's event bus each time the expand dialog is dismissed,
 * whether through its close button or any other way.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.content.DialogInterface;

import com.vallania.sdk.base.common.mraid.v2.event.DismissEvent;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final ExpandDialog dialog;

    public DialogDismissListener(ExpandDialog dialogClass) {
        this.dialog = dialogClass;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.dialog.host.eventBus.post(new DismissEvent());
    }
}

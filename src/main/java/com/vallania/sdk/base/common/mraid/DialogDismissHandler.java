/*
 * Keeps a dialog reference as a dismiss listener. Its onDismiss body takes no action.
 */
package com.vallania.sdk.base.common.mraid;

import android.content.DialogInterface;

public final class DialogDismissHandler implements DialogInterface.OnDismissListener{

    public final MraidAdDialog dialog;

    public DialogDismissHandler(MraidAdDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {

    }
}

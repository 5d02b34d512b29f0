/*
 * Turns expand dialog callbacks into events on the host's event bus. Closing posts StateEvent(2).
 * Opening a url posts a UrlEvent and then dismisses the dialog, which must be an Android Dialog
 * for the cast to succeed.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Dialog;

import com.vallania.sdk.base.common.mraid.MraidDialog;
import com.vallania.sdk.base.common.mraid.MraidDialogListener;
import com.vallania.sdk.base.common.mraid.v2.event.StateEvent;
import com.vallania.sdk.base.common.mraid.v2.event.UrlEvent;

public final class ExpandCallbackAdapter implements MraidDialogListener {
    public final MraidHost controller;

    public ExpandCallbackAdapter(MraidHost host) {
        this.controller = host;
    }

    @Override
    public final void onClose() {
        this.controller.eventBus.post(new StateEvent(2));
    }

    @Override
    public final void onOpenUrl(MraidDialog dialog, String url) {
        this.controller.eventBus.post(new UrlEvent(url));
        ((Dialog) dialog).dismiss();
    }
}

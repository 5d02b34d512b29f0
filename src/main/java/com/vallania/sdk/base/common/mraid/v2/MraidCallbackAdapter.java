/*
 * Turns MraidListener callbacks into events on the expand controller's bus. onClose posts
 * CloseEvent(2). onResult posts the result data as a ResultEvent first and only then dismisses the
 * dialog that delivered it.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Dialog;

import com.vallania.sdk.base.common.mraid.MraidDialog;
import com.vallania.sdk.base.common.mraid.MraidListener;
import com.vallania.sdk.base.common.mraid.v2.event.CloseEvent;
import com.vallania.sdk.base.common.mraid.v2.event.ResultEvent;

public final class MraidCallbackAdapter implements MraidListener {

    public final ExpandController controller;

    public MraidCallbackAdapter(ExpandController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClose() {
        CloseEvent closeEvent = new CloseEvent(2);
        controller.events.post(closeEvent);
    }

    @Override
    public final void onResult(MraidDialog dialog, String data) {
        ResultEvent resultEvent = new ResultEvent(data);
        controller.events.post(resultEvent);
        ((Dialog) dialog).dismiss();
    }
}

/*
 * Handles dismissal of an expand dialog. It either passes a bridge to the ad view's close handler
 * or restores the activity's orientation. Closing happens only when a current bridge exists and
 * the expand mode index is 0. The current bridge is closed if its state is 3. Otherwise a present
 * secondary bridge is set to state 3, a NotifyPageTask for state 3 is posted on the main thread,
 * and that bridge is closed. Each closing branch returns early and skips the orientation restore.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;
import android.content.DialogInterface;

import com.vallania.sdk.base.common.campaign.ExpandModes;
import com.vallania.sdk.base.common.executor.MainThread;

public final class DialogDismissListener
        implements DialogInterface.OnDismissListener {

    public final ExpandDialog dialog;

    public DialogDismissListener(ExpandDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        if (this.dialog.controller.currentBridge != null
                && ExpandModes.indexOf(this.dialog.controller.expandMode) == 0
        ) {
            if (this.dialog.controller.currentBridge.getState() == 3) {
                this.dialog.controller.closeHandler.handleClose(this.dialog.controller.currentBridge);
                return;
            } else if (this.dialog.controller.secondaryBridge != null) {
                this.dialog.controller.secondaryBridge.setState(3);
                NotifyPageTask task = new NotifyPageTask(this.dialog.controller, 3);
                MraidTask mraidTask = new MraidTask(this.dialog.controller, task);
                MainThread.executor.execute(mraidTask);
                this.dialog.controller.closeHandler.handleClose(this.dialog.controller.secondaryBridge);
                return;
            }
        }

        Activity activity = this.dialog.controller.getActivity();
        // Without an activity there is nothing to restore.
        if (activity == null) {
            return;
        }

        // -32768 in originalOrientation means no orientation was saved, so the activity keeps its
        // current orientation.
        if (this.dialog.controller.originalOrientation == -32768) {
            return;
        }
        activity.setRequestedOrientation(this.dialog.controller.originalOrientation);
    }
}

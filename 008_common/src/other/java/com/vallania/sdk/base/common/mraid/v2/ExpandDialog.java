package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vallania.sdk.base.common.mraid.CloseCountdownView;
import com.vallania.sdk.base.common.mraid.ProgressType;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.common.mraid.v2.event.ExpandEvent;

/**
 * Full-screen dialog that hosts an expanded MRAID ad, with a close button
 * in the top-right corner.
 */
public final class ExpandDialog extends Dialog {

    /** Root container of the expanded view. */
    public final RelativeLayout layout;
    /** Close button shown in the top-right corner of the expanded view. */
    public final CloseCountdownView closeButton;

    public final MraidHost host;

    public ExpandDialog(final MraidHost host, Activity activity) {
        // The theme id is passed through as given; the container built below fills the dialog.
        super(activity, 16973831);
        this.host = host;

        // ── Build full-screen container ───────────────────────────────────────
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout = new RelativeLayout(getContext());
        layout.setBackgroundColor(0xff000000);
        setContentView(layout, containerParams);

        // ── Build close button ────────────────────────────────────────────────
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                Utils.dpToPx(32), Utils.dpToPx(32));
        // Pins the 32dp button 15dp in from the top-right corner of the container.
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        btnParams.rightMargin = Utils.dpToPx(15);
        btnParams.topMargin = Utils.dpToPx(15);

        closeButton = new CloseCountdownView(getContext());
        closeButton.setTextSize(16);
        closeButton.setTextColor(0xff000000);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setInCircleColor(Color.TRANSPARENT);
        closeButton.setProgressColor(Color.DKGRAY);
        closeButton.setProgressLineWidth(0);
        closeButton.setProgressType(ProgressType.COUNT);
        layout.addView(closeButton, btnParams);

        // Back press can still dismiss the dialog, but taps outside it do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        // With close disabled the button is shown but has no click listener, so tapping it does
        // nothing.
        if (!host.closeOptions.isCloseDisabled()) {
            closeButton.setOnClickListener(new DialogCloseClickListener(this));
        }
        // Set for every dismissal, including back press, not only close-button taps.
        setOnDismissListener(new DialogDismissListener(this));
    }

    /**
     * Runs each time the dialog starts, so a dialog shown again emits another ExpandEvent.
     */
    @Override
    public final void onStart() {
        super.onStart();
        // Announce the expansion on the host's event bus.
        host.eventBus.emit(new ExpandEvent());
        // Keep the close button above the ad content.
        closeButton.bringToFront();
    }

    /** Removes the close button's background. */
    public final void hideCloseButton() {
        // Only the background is cleared; the button stays in the layout and keeps any click
        // listener.
        closeButton.setBackground(null);
    }
}

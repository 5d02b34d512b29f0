/*
 * Full-screen, title-less dialog that hosts an expanded ad. A black RelativeLayout fills it, and a
 * 32dp countdown-style close button is pinned 15dp from the top-right corner. It can be cancelled
 * with back but not by touching outside, and either way of closing goes through
 * DialogDismissListener. On start it updates bridge states according to the expand mode index,
 * then raises the close button and tells the controller that the expand is shown.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vallania.sdk.base.common.campaign.ExpandModes;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.common.util.Dips;
import com.vallania.sdk.base.common.util.ViewTouchUtil;

public final class ExpandDialog extends Dialog {
    public final RelativeLayout layout;
    public final CountdownView closeButton;
    public final MraidAdView controller;

    public ExpandDialog(MraidAdView controller, final Activity activity) {
        super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.controller = controller;

        // prepare main layout
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout mainLayout = new RelativeLayout(getContext());
        this.layout = mainLayout;
        layout.setBackgroundColor(Color.BLACK);
        setContentView(layout, layoutParams);

        // prepare close button
        final RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(Utils.dpToPx(32),
                        Utils.dpToPx(32));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.rightMargin = Utils.dpToPx(15);
        lp.topMargin = Utils.dpToPx(15);


        final CountdownView button =  new CountdownView(getContext());
        this.closeButton = button;

        button.setTextSize(16);
        button.setTextColor(Color.BLACK);
        button.setGravity(Gravity.CENTER);
        button.setInCircleColor(Color.TRANSPARENT);
        button.setProgressColor(Color.DKGRAY);
        button.setProgressLineWidth(0);
        button.setProgressType(ProgressType.COUNT);
        layout.addView(button, lp);


        ViewTouchUtil.setUnTouchable(layout, -1, Dips.dpToPx(4), button);

        setCancelable(true);
        setCanceledOnTouchOutside(false);

        // With a custom close, the button gets no click listener and does nothing when tapped. The
        // dialog can still be dismissed with back, since it is cancelable.
        if (!controller.hasCustomClose()) {
            button.setOnClickListener(new CloseClickListener(this));
        }
        setOnDismissListener(new DialogDismissListener(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        // For index 1, only the current bridge is set to state 3, and then its orientation is
        // applied. For index 0, the secondary bridge (if there is one) goes to state 3 with false,
        // then the current bridge with true. Any other index changes no bridge state.
        int fullScreenMode = ExpandModes.indexOf(controller.expandMode);
        if (fullScreenMode != 0) {
            if (fullScreenMode == 1) {
                if (controller.currentBridge != null) {
                    controller.updateBridgeState(controller.currentBridge, 3, true);
                    controller.setMRAIDOrientation(controller.currentBridge);
                }
            }
        } else {
            if (controller.hasSecondaryWebView) {
                controller.updateBridgeState(controller.secondaryBridge, 3, false);
            }
            controller.updateBridgeState(controller.currentBridge, 3, true);
        }
        // Children added to the layout after the button would draw over it, so the button is
        // raised again each time the dialog starts.
        closeButton.bringToFront();
        this.controller.onExpandShown();
    }
}

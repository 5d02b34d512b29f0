/*
 * Shows expanded MRAID content in a full-screen dialog with a black root layout and a countdown
 * view pinned top-right as the close control. Every dismissal, whether by tapping the countdown
 * view or by the back key, tells the host's bridge that expand close was clicked. Each start posts
 * an ExpandShownEvent on the host's event bus and lifts the close view to the front. The host's
 * config is read during construction and its eventBus when the dialog starts, so both must be set
 * by then.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vallania.sdk.base.common.mraid.CountdownView;
import com.vallania.sdk.base.common.mraid.ProgressType;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.common.mraid.v2.event.ExpandShownEvent;
import com.vallania.sdk.base.common.util.Dips;
import com.vallania.sdk.base.common.util.HeaderViewHelper;

/**
 * 全屏拉伸 Dialog
 */
public final class ExpandDialog extends Dialog {

    public final MraidLayoutManager host;

    public final RelativeLayout rootLayout;

    public final CountdownView countdownView;

    public ExpandDialog(MraidLayoutManager host, Activity activity) {
        // full-screen dialog theme
        super(activity, 16973831);
        this.host = host;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        rootLayout = new RelativeLayout(getContext());
        rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout, params);

        // The close control is a 32dp square placed 15dp in from the parent's top and right edges.
        RelativeLayout.LayoutParams closeParams =
                new RelativeLayout.LayoutParams(
                        Utils.dpToPx(32),
                        Utils.dpToPx(32)
                );
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.rightMargin = Utils.dpToPx(15);
        closeParams.topMargin = Utils.dpToPx(15);

        countdownView = new CountdownView(getContext());
        countdownView.setTextSize(16);
        countdownView.setTextColor(Color.BLACK);
        countdownView.setGravity(Gravity.CENTER);
        countdownView.setInCircleColor(Color.TRANSPARENT);
        countdownView.setProgressColor(Color.DKGRAY);
        countdownView.setProgressLineWidth(0);
        countdownView.setProgressType(ProgressType.COUNT);
        rootLayout.addView(countdownView, closeParams);
        HeaderViewHelper.applyRoundBackground(rootLayout, Color.WHITE, Dips.dpToPx(4), new View[]{countdownView});

        setCancelable(true);
        // Taps outside the dialog never close it; the back key still cancels it, which also
        // dismisses it.
        setCanceledOnTouchOutside(false);
        // With close disabled, the countdown view gets no click handler, so the back key is the
        // only way out.
        if (!host.config.isCloseDisabled()) {
            countdownView.setOnClickListener(v -> dismiss());
        }
        // This runs for every dismissal, including back-key cancel, so the bridge is told once per
        // close; a null hostBridge is skipped.
        setOnDismissListener(dialog -> {
            if (null != host.hostBridge) {
                host.hostBridge.onExpandCloseClicked();
            }
        });
    }

    @Override
    public final void onStart() {
        super.onStart();
        host.eventBus.post(new ExpandShownEvent());
        // Raising the countdown view after the dialog starts keeps it drawn above any other
        // children of rootLayout.
        countdownView.bringToFront();
    }

    /**
     * Only the countdown view's background is removed; the root layout keeps its own background.
     */
    public final void clearBackground() {
        countdownView.setBackground(null);
    }
}

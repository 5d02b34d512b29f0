/*
 * Full-screen dialog that shows an expanded MRAID web view on a black RelativeLayout, with a 32dp
 * CircleProgressView pinned 15dp from the top-right corner. The expand runnables build it, add a
 * web view to rootLayout and call show(). onStart then pushes the Expanded state (3) to the
 * bridges and refreshes the ad view. Dismissal goes to DialogDismissListener.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vallania.sdk.base.common.campaign.CampaignStatusCodes;
import com.vallania.sdk.base.common.mraid.utils.Utils;

public final class ExpandDialog extends Dialog {

    public final MraidAdView adView;

    public final RelativeLayout rootLayout;

    public final CircleProgressView progressView;

    public ExpandDialog(MraidAdView adView, Activity activity) {
        super(activity, 16973831);
        this.adView = adView;
        ViewGroup.LayoutParams rootLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout = new RelativeLayout(getContext());
        rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout, rootLayoutParams);
        progressView = new CircleProgressView(getContext());
        progressView.setTextSize(16.0F);
        progressView.setTextColor(Color.BLACK);
        progressView.setGravity(Gravity.CENTER);
        progressView.setInCircleColor(0);
        progressView.setProgressColor(Color.DKGRAY);
        progressView.setProgressLineWidth(0);
        progressView.setProgressType(ProgressType.COUNT);
        RelativeLayout.LayoutParams closeImageParams = new RelativeLayout.LayoutParams(
                Utils.dpToPx(32), Utils.dpToPx(32));
        closeImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeImageParams.rightMargin = Utils.dpToPx(15);
        closeImageParams.topMargin = Utils.dpToPx(15);
        rootLayout.addView(progressView, closeImageParams);
        // The back key can cancel the dialog, but touches outside it cannot.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        // The close listener is attached only when the ad view is not already expanded at
        // construction time.
        if (!adView.isExpanded()) {
            progressView.setOnClickListener(new CloseClickListener(this));
        }
        setOnDismissListener(new DialogDismissListener(this));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // view state 3 is "Expanded"
        switch (CampaignStatusCodes.toOrdinal(adView.campaignStatus)) {
            case 0:
                if (adView.twoPart) {
                    adView.setViewState(adView.twoPartBridge, 3, false);
                }
                adView.setViewState(adView.defaultBridge, 3, true);
                break;
            case 1:
                if (adView.defaultBridge == null) {
                    break;
                }
                adView.setViewState(adView.defaultBridge, 3, true);
                adView.setMRAIDOrientation(adView.defaultBridge);
                break;
        }

        // The web view is added after construction, so the progress view is raised again to stay
        // on top.
        progressView.bringToFront();
        adView.updateState();
    }
}

/*
 * Runnable that detaches its LoadingView from the parent ViewGroup and hides that parent once it
 * has no children left.
 */
package com.vallania.sdk.base.common.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ViewRemover implements Runnable {
    public final LoadingView adView;

    public ViewRemover(LoadingView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        LoadingView adView = this.adView;
        ViewParent viewParent = adView.getParent();
        final ViewGroup group =
                viewParent instanceof ViewGroup ? (ViewGroup) viewParent : null;
        // With no parent, or a parent that is not a ViewGroup, nothing happens.
        if (group == null) {
            return;
        }
        group.removeView(adView);
        if (group.getChildCount() == 0) {
            group.setVisibility(View.GONE);
        }
    }
}

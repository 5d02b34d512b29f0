/*
 * A Runnable that removes its LoadingView from its parent. It does nothing when the view has no
 * parent or the parent is not a ViewGroup.
 */
package com.vallania.sdk.base.common.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Removes a {@link LoadingView} from its parent.
 */
public final class RemoveViewTask implements Runnable {

    public final LoadingView loadingView;

    public RemoveViewTask(final LoadingView loadingView) {
        this.loadingView = loadingView;
    }

    @Override
    public final void run() {
        final View loading = this.loadingView;
        final ViewParent parent = loading.getParent();
        if (parent == null) {
            return;
        }
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(loading);
        }
    }
}

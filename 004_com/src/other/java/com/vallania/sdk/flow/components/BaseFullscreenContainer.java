/*
 * Shared base for fullscreen ad containers built on an AdActivity. It holds the activity and the
 * component context, switches the close button's visibility, and reports itself as fullscreen. It
 * also maps a configuration orientation to a requested activity orientation, and clears the
 * activity's content layout during teardown.
 */
package com.vallania.sdk.flow.components;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;

/**
 * Base class for fullscreen containers that provides common functionality
 */
public abstract class BaseFullscreenContainer {
    
    /**
     * May be null; setOrientation and detachView then do nothing.
     */
    public final AdActivity activity;
    public final ComponentContext context;
    
    /**
     * Assigned outside this base class, so showCloseView skips it while it is still null.
     */
    public ImageView closeView;

    public BaseFullscreenContainer(AdActivity activity, ComponentContext context) {
        this.activity = activity;
        this.context = context;
    }

    public final void showCloseView() {
        if (closeView != null) {
            closeView.setVisibility(View.VISIBLE);
        }
    }

    public final ImageView getCloseView() {
        return closeView;
    }

    public final boolean isFullscreen() {
        return true;
    }

    /**
     * Any value other than Configuration.ORIENTATION_LANDSCAPE, including portrait and undefined,
     * requests portrait.
     */
    public final void setOrientation(int orientation) {
        if (activity != null) {
            int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            activity.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Removes all views from the activity's content layout
     */
    public void detachView() {
        // Not final, so subclasses can extend teardown; an exception such as a missing
        // contentLayout is logged and not propagated.
        try {
            if (activity != null) {
                activity.contentLayout.removeAllViews();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BaseFullscreenContainer] destroy Failed: ", e));
        }
    }
}

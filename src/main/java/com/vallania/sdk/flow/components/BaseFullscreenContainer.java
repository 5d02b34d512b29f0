/*
 * Base for full-screen ad UI hosted in an AdActivity. It holds the activity, close button, content
 * frame and end-card controller, and it shows the close button on demand. It maps a Configuration
 * orientation to a requested activity orientation and clears the activity's root layout on
 * destroy. State changes and API requests reach the owner through ContainerCallback.
 */
package com.vallania.sdk.flow.components;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.components.endcard.EndCardNavController;

/**
 * Full-screen ad UI container hosted in {@link AdActivity}.
 */
public abstract class BaseFullscreenContainer {

    /**
     * Set once at construction; when it is null, applyOrientation and destroy both skip their
     * work.
     */
    public final AdActivity activity;
    public ImageView closeButton;
    public FrameLayout container;
    public EndCardNavController endCard;

    /** Callback from the container to its owner. */
    public interface ContainerCallback {
        void onStateChanged(int state);
        
        /**
         * Owners that implement only onStateChanged never see the reason and delay; overriding
         * this default gives access to them.
         */
        default void onStateChangedDetail(int state, String reason, int delay) {
            onStateChanged(state);
        }
        
        void onApiCall(ApiCallConfig config, ApiResultCallback callback);
    }

    public ContainerCallback callback;

    public BaseFullscreenContainer(AdActivity activity) {
        this.activity = activity;

    }

    public void showCloseButton() {
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }


    public final ImageView getCloseButton() { return closeButton; }

    public final boolean isFullscreen() {
        return true;
    }

    /**
     * Only ORIENTATION_LANDSCAPE requests landscape; ORIENTATION_PORTRAIT and anything else, such
     * as ORIENTATION_UNDEFINED, keep the portrait default.
     */
    public final void applyOrientation(int orientation) {
        if (activity != null) {
            int targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            activity.setRequestedOrientation(targetOrientation);
        }
    }

    /**
     * Called when the full-screen container is no longer needed.
     * Clears all child views from the root layout.
     */
    public void destroy() {
        // Removes every child of the activity's root layout, not just this container's views; any
        // exception, including a failed cast, is logged and swallowed.
        try {
            if (activity != null) {
                ((ViewGroup) activity.rootLayout).removeAllViews();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [BaseFullscreenContainer] destroy Failed: ", e));
        }
    }
}

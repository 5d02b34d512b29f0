/*
 * Concrete video view that fits its container to the video's aspect ratio and starts or pauses the
 * player as the view's visibility changes. surfaceType decides both which surface class
 * createSurfaceView builds and which sizing rule adjustVideoSize applies. playRequested links the
 * two visibility paths: a pause on hide only happens after a start was requested on show.
 */
package com.vallania.sdk.base.common.video.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;

public final class SurfaceVideoView extends BaseVideoView {
    /**
     * Set when the view becomes visible with every ancestor visible; a pause on hide happens only
     * once this is true.
     */
    public boolean playRequested = false;
    /**
     * Tracks window visibility, updated only after the first frame has been shown.
     */
    public boolean windowHidden = false;
    // 0 = SurfaceView, anything else = TextureView
    public int surfaceType = 1;

    public SurfaceVideoView(final Activity context) {
        super(context);
    }

    public void setSurfaceType(final int surfaceType) {
        this.surfaceType = surfaceType;
    }

    @Override
    public final void onBufferingUpdated(final IVideoPlayer mp, final int percent) {
    }

    /**
     * Leaves the layout unchanged when the view or the video has a 0 dimension.
     */
    public final void adjustVideoSize(final int videoWidth, final int videoHeight) {
        final int width = getWidth();
        final int height = getHeight();

        if (width == 0 || height == 0) {
            return;
        }

        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }

        FrameLayout.LayoutParams params;
        int surfaceWidth;
        int surfaceHeight;
        if (surfaceType == 0) {
            if (videoWidth > videoHeight) {
                // Scales a landscape video up by the gap between view and video ratios: a 1000x500
                // view (2.0) and a 1280x720 video (about 1.78) give a gap of about 0.22, so the
                // container becomes 1222x611 and overflows the view.
                final float difference = Math.abs((float) width / (float) height - (float) videoWidth / (float) videoHeight);
                surfaceWidth = (int) ((float) width + (float) width * difference);
                surfaceHeight = (int) ((float) height + (float) height * difference);
            } else {
                surfaceWidth = width;
                surfaceHeight = height;
            }
        } else {
            // Fits inside the view with integer arithmetic: the 1000x500 view and 1280x720 video
            // take the else branch, giving 500*1280/720 = 888 (truncated) by 500.
            if ((float) videoWidth / videoHeight > (float) width / height) {
                surfaceWidth = width;
                surfaceHeight = width * videoHeight / videoWidth;
            } else {
                surfaceWidth = height * videoWidth / videoHeight;
                surfaceHeight = height;
            }
        }

        params = new FrameLayout.LayoutParams(surfaceWidth, surfaceHeight);
        VallaniaLog.log(AdLogEvent.CUSTOM, " changeVideoSize: videoCreative >>" + videoWidth + "--" + videoHeight);
        VallaniaLog.log(AdLogEvent.CUSTOM, " changeVideoSize: Container >>" + width + "--" + height);
        VallaniaLog.log(AdLogEvent.CUSTOM, " changeVideoSize: SurfaceView >>" + surfaceWidth + "--" + surfaceHeight);

        // Centers the container, so any overflow or spare space is split evenly on both sides.
        params.gravity = Gravity.CENTER;
        container.setLayoutParams(params);
    }

    /**
     * Builds a new view on each call; it is not stored in surfaceView here.
     */
    public final View createSurfaceView() {//判断当前的SurfaceView 是TextureView 还是 SurfaceView
        return surfaceType == 0 ? new SurfaceView(context) : new TextureView(context);
    }

    @Override
    public final void onVisibilityChanged(final View changedView, final int visibility) {
        VallaniaLog.log(AdLogEvent.CUSTOM, " onVisibilityChanged visibility=" + visibility
                + "   " + hashCode());
        // Starts only when this view and every ancestor are visible; a visible view inside a
        // hidden parent starts nothing.
        if (visibility == VISIBLE) {
            final boolean isVisible = isAllParentVisible(this);
            VallaniaLog.log(AdLogEvent.CUSTOM, "isAllParentVisible    isVisible = " + isVisible);
            if (isVisible) {
                playRequested = true;
                if (player != null) {
                    player.start();
                }
            }
        } else {
            if (player != null && playRequested) {
                if (player != null) {
                    player.pause();
                }
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }


    /**
     * Walks up the parent chain while parents are Views and stops at the first one that is not
     * VISIBLE; reaching a non-View parent or no parent counts as visible.
     */
    private boolean isAllParentVisible(View child) {
        boolean isVisible = true;
        while (child != null) {
            VallaniaLog.log(AdLogEvent.CUSTOM, "isAllParentVisible   " + child + " visible = " + child.getVisibility());
            if (child.getVisibility() != View.VISIBLE) {
                isVisible = false;
                break;
            }
            child = child.getParent() != null && child.getParent() instanceof View ? (View) child.getParent() : null;
        }

        return isVisible;
    }

    @Override
    public final void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (!firstFrameShown) {
            return;
        }

        if (visibility == VISIBLE && windowHidden) {
            windowHidden = false;
        } else if (visibility != VISIBLE && !windowHidden) {
            windowHidden = true;
        }
    }
}

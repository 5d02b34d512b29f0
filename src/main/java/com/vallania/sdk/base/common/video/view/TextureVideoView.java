/*
 * Concrete video view that picks a SurfaceView or TextureView surface and ties playback to
 * visibility. When the view becomes visible and every View ancestor is visible, the player starts
 * and the surface is shown. When it becomes non-visible after such a start, the player pauses and
 * the surface is hidden. Window visibility changes are tracked in windowHidden only after the
 * first frame, and buffering percentages are ignored.
 */
package com.vallania.sdk.base.common.video.view;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;

public final class TextureVideoView extends AbstractVideoView {

    /**
     * True while the window is not visible. It only changes once the first frame has been shown.
     */
    public boolean windowHidden = false;
    /**
     * Set when the visibility path starts playback. Hiding pauses only once this is true.
     */
    public boolean playbackStarted = false;
    // surface type (0:SurfaceView;1:TextureView)
    public int surfaceType = 1;

    /**
     * Buffering percent updates are received because the base class registers this view, but they
     * are ignored.
     */
    @Override
    public final void onBufferingUpdated(IVideoPlayer player, int i) {
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " onVisibilityChanged visibility=" + visibility + "   " + this.hashCode());
        if (visibility == View.VISIBLE) {
            boolean isVisible = true;
            View currentView = this;
            // Walks up through View parents and stops at the first non-visible one or at a parent
            // that is not a View. For example, this view VISIBLE under a GONE parent gives
            // isVisible false, and nothing starts.
            while (currentView != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "isAllParentVisible   " + currentView + " visible = " + currentView.getVisibility());
                if (currentView.getVisibility() != View.VISIBLE) {
                    isVisible = false;
                    break;
                }
                if (currentView.getParent() != null && currentView.getParent() instanceof View) {
                    currentView = (View) currentView.getParent();
                } else {
                    currentView = null;
                }
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "isAllParentVisible    isVisible = " + isVisible);

            if (isVisible) {
                // Set even when the player is null, in which case only the surface is shown.
                playbackStarted = true;
                if (player != null) {
                    player.start();
                }
                if (surfaceView != null) surfaceView.setVisibility(VISIBLE);
            }
        } else {
            // A hide before any start does nothing, so an unstarted player is never paused.
            if (this.player != null && playbackStarted) {
                if (this.player != null) {
                    this.player.pause();
                }
                if (this.surfaceView != null) {
                    this.surfaceView.setVisibility(GONE);
                }
            }
        }
        // The base handling runs after this view's start or pause.
        super.onVisibilityChanged(changedView, visibility);

    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Before the first frame, window visibility changes leave windowHidden untouched.
        if (!firstFrameShown) {
            return;
        }
        if (visibility == VISIBLE && windowHidden) {
            windowHidden = false;
        } else if (visibility != VISIBLE && !windowHidden) {
            windowHidden = true;
        }
    }

    public TextureVideoView(Context context) {
        super(context);
    }

    /**
     * 0 selects SurfaceView and any other value TextureView. The value also chooses fill or fit in
     * VideoSizeAdjuster, so set it before createVideoSurface.
     */
    public void setSurfaceType(int surfaceType) {
        this.surfaceType = surfaceType;
    }

    public final View createVideoSurface() {
       // Returns a new, unattached view each call; it is not stored in surfaceView here.
       return surfaceType == 0 ? new SurfaceView(context) : new TextureView(context);
    }


}

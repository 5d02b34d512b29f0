/*
 * Video ad view built on BaseVideoView. initPlayerView creates the player, a SurfaceView or
 * TextureView render surface and a hidden blurred-background ImageView inside the container;
 * loadBlurBackground then fills or hides that image per bid. Visibility callbacks start playback
 * when the view and every ancestor are visible and pause it when hidden. destroy clears the blur
 * resources and releases the player.
 */
package com.vallania.sdk.base.common.video.view;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.BlurBackgroundLoader;
import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.network.AdResponse;

public final class AdVideoView extends BaseVideoView {
    /**
     * 0 selects SurfaceView and any other value TextureView; set it through setSurfaceType before
     * initPlayerView, which reads it once.
     */
    public int surfaceType = 1;

    public BlurBackgroundLoader blurHelper;
    public ImageView blurView;
    /**
     * Set when a visibility change started playback; a later hide pauses only if this is true.
     */
    public boolean playOnVisible = false;
    /**
     * Tracks whether the window is hidden, updated only after the first frame has been shown.
     */
    public boolean windowHidden = false;

    public AdVideoView(Context context) {
        super(context);
        this.blurHelper = new BlurBackgroundLoader();
    }

    /**
     * Player and surface setup errors are reported through notifyError with
     * ERROR_TYPE_PLAYER_VIEW_CRASH and ERROR_PLAYER_VIEW_EXTRA_CRASH_INIT, and setup then still
     * goes on to the blur view. If that report itself throws, the error is logged and the method
     * returns.
     */
    public void initPlayerView() {
        try {
            initPlayer();

            surfaceView = surfaceType == 0 ? new SurfaceView(context) : new TextureView(context);
            surfaceView.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    )
            );
            // Index 0 puts the surface first; the blur view, added later at index 0, then sits
            // beneath it.
            container.addView(surfaceView, 0);

        } catch (Exception e) {
            try {
                notifyError(Const.ERROR_TYPE_PLAYER_VIEW_CRASH, Const.ERROR_PLAYER_VIEW_EXTRA_CRASH_INIT, "VideoView Init Error", e);

            } catch (Exception e1) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorFormatter.format("    >> [AdVideoView] init Failed: ", e1));
                return;
            }
        }

        try {
            initBlurBackgroundView(context);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [AdVideoView] init Failed: ", e));
        }
    }

    public void initBlurBackgroundView(Context context) {
        try {
            // The view is created once and only when a container exists, so repeat calls add
            // nothing; it starts out GONE.
            if (blurView == null && container != null) {
                blurView = new ImageView(context);
                blurView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                blurView.setVisibility(GONE);
                blurView.setLayoutParams(
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        )
                );
                container.addView(blurView, 0); // as background
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [AdVideoView] initBlurBackgroundView Failed: ", e));
        }
    }

    public void loadBlurBackground(AdResponse bid) {
        try {
            if (blurHelper != null && blurView != null) {
                // With blur disabled, the old image is dropped and the view hidden. A null bid
                // throws and is only logged, and nothing happens after destroy because both fields
                // are null.
                if (!bid.isBlurEffectEnabled()) {
                    blurView.setImageDrawable(null);
                    blurView.setVisibility(GONE);
                    return;
                }
                blurHelper.loadBlurBackground(bid, blurView, getContext());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [AdVideoView] loadBlurBackground Failed: ", e));
        }
    }

    public void setSurfaceType(int surfaceType) {
        this.surfaceType = surfaceType;
    }

    public int getSurfaceType() {
        return surfaceType;
    }

    /**
     * Buffering progress is ignored.
     */
    @Override
    public void onBufferingUpdated(IVideoPlayer player, int percent) {
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " onVisibilityChanged visibility=" + visibility + "   " + this.hashCode());
        if (visibility == VISIBLE) {
            // Walks from this view up through each View parent: a VISIBLE view inside a GONE
            // parent stops the walk with false, so playback doesn't start.
            boolean isAllParentVisible = true;
            View view = this;
            while (view != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "isAllParentVisible   " + view + " visible = " + view.getVisibility());
                if (view.getVisibility() != VISIBLE) {
                    isAllParentVisible = false;
                    break;
                }
                ViewParent parent = view.getParent();
                if (parent != null && parent instanceof View) {
                    view = ((View) parent);
                } else {
                    view = null;
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "isAllParentVisible    isVisible = " + isAllParentVisible);
            // A PauseType.Other pause blocks auto-start even when everything is visible.
            if (isAllParentVisible && pauseType != PauseType.Other) {
                playOnVisible = true;
                start();
            }
        } else {
            // Pauses only playback that a visibility change started.
            if (player != null && playOnVisible) {
                pause();
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Window changes before the first frame are ignored, leaving windowHidden untouched.
        if (!firstFrameShown) {
            return;
        }

        if (visibility == VISIBLE && windowHidden) {
            windowHidden = false;
            return;
        }

        if (visibility != VISIBLE && !windowHidden) {
            windowHidden = true;
        }
    }

    /**
     * Clears blur state, releases the player and resets firstFrameShown, so window visibility
     * tracking stops until firstFrameShown is set again.
     */
    public void destroy() {
        try {
            if (blurView != null) {
                blurView.setImageDrawable(null);
            }

            if (blurHelper != null) {
                blurHelper.destroy();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [AdVideoView] destroy blur background Failed: ", e));
        }

        // Runs even if blur cleanup threw, so the player is still released.
        blurView = null;
        blurHelper = null;
        if (player != null) {
            player.release();
        }

        firstFrameShown = false;
    }


}

/*
 * Video view that creates its render surface, pauses and resumes playback as its visibility
 * changes, and records whether its window is hidden. The surface type set before createRenderView
 * decides both the kind of view created and how VideoSizeAdjuster sizes the player container. The
 * player, surface view and pause state come from BaseVideoView and are shared with these handlers.
 */
package com.vallania.sdk.base.common.video.view;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;

public final class SurfaceContainerView extends BaseVideoView {

    /**
     * 0 selects SurfaceView; any other value, including the default 1, selects TextureView. Set it
     * before createRenderView, because the view kind is fixed once the view is created.
     */
    public int surfaceType = 1;
    public void setSurfaceType(int surfaceType) {
        this.surfaceType = surfaceType;
    }
    public int getSurfaceType(){
        return surfaceType;
    }

    /**
     * Set when a visible event resumes playback; a later hide pauses the player only after this is
     * true.
     */
    public boolean playedWhenVisible = false;
    public SurfaceContainerView(Context context) {
        super(context);
    }


    public boolean windowHidden = false;

    public final View createRenderView() {
        View surfaceView = null;
        if(surfaceType == 0){
            surfaceView = new SurfaceView(context);
        }else{
            surfaceView = new TextureView(context);
        }
        return surfaceView;
    }



    @Override
    public final void onBufferingUpdated(IVideoPlayer iVideoPlayer, int percent) {


    }


    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM," onVisibilityChanged visibility=" + visibility + "   " + this.hashCode());


        // The view counts as visible only if it and every View ancestor report VISIBLE. The walk
        // stops at the first hidden view, or at a parent that is not a View.
        if (visibility == View.VISIBLE) {
            boolean isVisible = true;
            View rootView = this;
            while (rootView != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"isAllParentVisible   " + rootView + " visible = " + rootView.getVisibility());
                if (rootView.getVisibility() != View.VISIBLE) {
                    isVisible = false;
                    break;
                }
                if (rootView.getParent() != null && rootView.getParent() instanceof View) {
                    rootView = (View) rootView.getParent();
                }else{
                    rootView = null;
                }

            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"isAllParentVisible    isVisible = " + isVisible);

            // A pause of type Other blocks resuming here. Otherwise the pause state resets to
            // Normal and playback restarts.
            if(isVisible&&pauseType!=PauseType.Other){
                playedWhenVisible = true;
                pauseType = PauseType.Normal;
                if (player!=null){
                    player.start();
                }
                if(surfaceView!=null){
                    surfaceView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (player != null && playedWhenVisible) {
                if (player != null) {
                    player.pause();
                }
                if(surfaceView!=null){
                    surfaceView.setVisibility(View.GONE);
                }
            }
        }

        super.onVisibilityChanged(changedView, visibility);
    }


    @Override
    public final void onWindowVisibilityChanged(int visibility) {

        super.onWindowVisibilityChanged(visibility);
        // Window visibility is tracked only after the first frame has been shown; earlier changes
        // leave windowHidden unchanged.
        if (!firstFrameShown) {
            return;
        }
        if (visibility == View.VISIBLE && windowHidden) {
            windowHidden = false;
        } else if (visibility != View.VISIBLE && !windowHidden) {
            windowHidden = true;
        }

    }
}

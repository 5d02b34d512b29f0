/*
 * A video view that can show a blurred image behind the video. initSurface creates the player,
 * then a SurfaceView or TextureView chosen by surfaceType, then a hidden background ImageView.
 * Both views go to index 0 of the container, so the background ends up behind the render view.
 * Visibility drives playback: playback starts when this view and every ancestor are visible, and
 * pauses on hide if visibility had started it. destroy clears the background, drops the loader and
 * releases the player.
 */
package com.vallania.sdk.base.common.video.view;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.BlurBackgroundLoader;
import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.network.AdResponse;

/**
 * 可模糊(Blur)背景處理的Video view
 */
public final class BlurVideoView extends BaseVideoView {
    public ImageView blurBackground;
    public BlurBackgroundLoader blurRenderer;
    /**
     * Must be set before initSurface, which picks the render view type from it;
     * changeVideoSizeImpl also reads it to decide whether to keep the aspect ratio.
     */
    public int surfaceType = 1; // 0表示SurfaceView，1表示TextureView
    /**
     * Set once visibility has auto-started playback; nothing here clears it, so every later hide
     * pauses.
     */
    public boolean playOnVisible = false;
    /**
     * Tracked only after the first frame has shown.
     */
    public boolean hiddenByWindow = false;

    public BlurVideoView(Context context) {
        super(context);
        blurRenderer = new BlurBackgroundLoader();
    }

    /**
     * If initPlayer or view creation throws, the error goes to errorListener and setup still
     * continues to the background view; it stops early only if reporting the error itself throws.
     */
    public void initSurface() {
        try {
            initPlayer();
            if(0 == surfaceType) {
                surfaceView = new SurfaceView(context);
            }else{
                surfaceView = new TextureView(context);
            }
            surfaceView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Index 0 puts the render view below anything already in the container.
            container.addView(surfaceView, 0);
        }catch (Exception e1){
            try {
                notifyError(CODE_VIDEO_INIT_VIEW_ERROR, Const.ERROR_PLAYER_VIEW_EXTRA_CRASH_INIT,"VideoView Init Error", e1);
            }catch (Exception e2){
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdVideoView] init Failed: ", e2));
                return;
            }
        }
        try {
            initBlurBackgroundView(context);
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdVideoView] init Failed: ", e));
        }
    }


    public void initBlurBackgroundView(Context context) {
        try {
            if(null==blurBackground && null!=container) {
                blurBackground = new ImageView(context);
                blurBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                blurBackground.setVisibility(View.GONE);
                blurBackground.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // Inserted at index 0 after the render view was added, so it sits beneath the
                // video; the null check keeps repeat calls from adding a second one.
                container.addView(blurBackground, 0);
            }
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdVideoView] initBlurBackgroundView Failed: ", e));
        }
    }

    /**
     * Needs initBlurBackgroundView to have run first. With blur disabled in the response, the
     * image is cleared and hidden; otherwise loading goes to BlurBackgroundLoader. A null
     * adResponse throws inside the try and is only logged.
     */
    public void loadBlurBackground(AdResponse adResponse) {
        try {
            if (null == blurRenderer || null == blurBackground) {
                return;
            }
            if (!adResponse.isBlurEffectEnabled()) {
                blurBackground.setImageDrawable(null);
                blurBackground.setVisibility(GONE);
                return;
            }
            blurRenderer.loadBlurBackground(adResponse, blurBackground, getContext());
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdVideoView] loadBlurBackground Failed: ", e));
        }
    }
    public void setSurfaceType(int surfaceType) {
        this.surfaceType = surfaceType;
    }

    public int getSurfaceType() {
        return surfaceType;
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " onVisibilityChanged visibility=" + visibility +"   "+hashCode());
        // Walking up the parents checks each view's own visibility, so any hidden ancestor blocks
        // auto-start; playback then starts only if pauseType is not Other.
        if (visibility == VISIBLE ) {
            boolean isVisible = true;
            View checkView = this;
            while (checkView != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "isAllParentVisible   " + checkView + " visible = " + checkView.getVisibility());
                if (checkView.getVisibility() != View.VISIBLE) {
                    isVisible = false;
                    break;
                }
                ViewParent parent = checkView.getParent();
                checkView = parent instanceof View ? (View) parent : null;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "isAllParentVisible    isVisible = " + isVisible);

            if (isVisible && pauseType != PauseType.Other) {
                playOnVisible = true;
                start();
            }
        }else{
            // Pauses only when visibility had started playback, leaving a player that was never
            // auto-started alone.
            if(null!=player &&  playOnVisible){
                pause();
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Window visibility changes before the first frame has shown are ignored.
        if (firstFrameShown) {
            if(visibility == View.VISIBLE && hiddenByWindow){
                hiddenByWindow = false;
            }else if(visibility != View.VISIBLE && !hiddenByWindow){
                hiddenByWindow = true;
            }
        }
    }

    @Override
    public void onBufferingUpdated(IVideoPlayer mp, int percent) {
    }

    /**
     * The background and loader are cleared inside one try, so a failure there is logged and the
     * player is still released. After this, loadBlurBackground does nothing because both fields
     * are null; the player reference itself is kept.
     */
    public void destroy() {

        try {
            if (null != blurBackground) {
                blurBackground.setImageDrawable(null);
            }
            if (null != blurRenderer) {
                blurRenderer.destroy();
            }
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdVideoView] destroy blur background Failed: ", e));
        }
        blurBackground = null;
        blurRenderer = null;
        if (null != player) {
            player.release();
        }
        firstFrameShown = false;
    }


}

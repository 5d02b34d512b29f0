/*
 * Hosts a video surface in a full-size inner container and relays callbacks from a player, loaded
 * by class name, to listeners set on this view. createPlayer must run before getCurrentPosition
 * and getDuration return real values; until then they return 0. Player callbacks update shared
 * state (completed, firstFrameShown, the stored video size), and both video-size and view-size
 * changes call the subclass's adjustVideoSize so the container can be re-fitted.
 */
package com.vallania.sdk.base.common.video.view;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.player.PlayState;

import java.lang.reflect.Constructor;

public abstract class BaseVideoView extends FrameLayout
        implements IVideoPlayer.OnPlayerStateChangeListener,
        IVideoPlayer.OnFirstFrameListener,
        IVideoPlayer.OnErrorListener,
        IVideoPlayer.OnProgressListener,
        IVideoPlayer.OnBufferingListener,
        IVideoPlayer.OnVideoSizeChangedListener {
    /**
     * Only child of this view, added in the constructor; subclasses resize and position it through
     * its layout params to fit the video.
     */
    public final FrameLayout container;
    public final Activity activity;
    /**
     * The most current player instance.
     */
    public IVideoPlayer player;
    public View surfaceView;
    /**
     * Set on the first frame callback and never reset here; subclasses read it to ignore window
     * visibility changes before playback has shown anything.
     */
    public boolean firstFrameShown = false;
    /**
     * Set by both the COMPLETED state and onError, so it means playback ended for either reason.
     */
    public boolean completed = false;

    /**
     * Last size reported by the player, 0 until the first onVideoSizeChanged; kept so
     * onSizeChanged can re-fit the container later.
     */
    public int videoWidth;
    public int videoHeight;

    public StateChangeListener stateChangeListener;
    public ProgressListener progressListener;
    public VideoErrorListener errorListener;
    public FirstFrameListener firstFrameListener;

    public abstract void adjustVideoSize(final int videoWidth, final int videoHeight);

    public BaseVideoView(final Activity context) {
        super(context, null, 0);
        this.activity = context;
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        container = new FrameLayout(context);
        container.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(container);
    }

    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    /**
     * Builds the player once: if one exists the call returns at once, so the first instance and
     * its listeners are kept. The player gets the application context rather than the activity.
     * Any failure, such as a missing class or constructor, is rethrown unchecked through
     * sneakyThrow.
     */
    public final void createPlayer() {

        try {
            if (player != null) {
                return;
            }
            Class<?> constructorClass = Class.forName("com.vallania.sdk.video.player.VideoPlayerImpl");
            final Constructor<?> constructor = constructorClass.getConstructor(Context.class);
            final Object args = activity.getApplicationContext();
            player = (IVideoPlayer) constructor.newInstance(args);
            // Registers this view for all six callback interfaces it implements, so every player
            // event passes through the methods below.
            player.setOnPlayerStateChangeListener(this);
            player.setOnFirstFrameListener(this);
            player.setOnErrorListener(this);
            player.setOnProgressListener(this);
            player.setOnBufferingListener(this);
            player.setOnVideoSizeChangedListener(this);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the original throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Never intercepts, so touch events go on to the child views.
     */
    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent ev) {
        return false;
    }


    public void setStateChangeListener(final StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    public void setProgressListener(final ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setErrorListener(final VideoErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setFirstFrameListener(final FirstFrameListener firstFrameListener) {
        this.firstFrameListener = firstFrameListener;
    }

    /**
     * Marks completion on COMPLETED, then forwards every state, COMPLETED included, to the state
     * listener if one is set.
     */
    @Override
    public final void onStateChanged(final IVideoPlayer mp, final PlayState state) {
        if (state == PlayState.COMPLETED) {
            VallaniaLog.log(AdLogEvent.CUSTOM, " entered onCompletion -- (MediaPlayer callback)");
            try {
                if (!completed) {
                    completed = true;
                }
            } catch (Exception exception) {
                VallaniaLog.log(AdLogEvent.CUSTOM, " releaseMe Exception -> " + exception.getMessage());
            }
        }
        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(this, state);
        }
    }

    @Override
    public final void onFirstFrame(final IVideoPlayer mp) {
        firstFrameShown = true;
        if (firstFrameListener != null) {
            firstFrameListener.onFirstFrame(this);
        }
    }

    /**
     * Reports the error to the error listener first, then marks playback completed, and returns
     * true in every case.
     */
    @Override
    public final boolean onError(final IVideoPlayer mp,
                           final int frameworkErr,
                           final int implErr,
                           final String message) {
        VallaniaLog.log(AdLogEvent.CUSTOM, " entered onError -- (MediaPlayer callback): " + frameworkErr
                + " -- " + implErr + " -- " + message + ", hashCode:" + hashCode());
        notifyError(frameworkErr, implErr, message, null);
        try {
            if (!completed) {
                completed = true;
            }
        } catch (Exception exception) {
            VallaniaLog.log(AdLogEvent.CUSTOM, " releaseMe Exception -> " + exception.getMessage());
        }
        return true;
    }

    @Override
    public void onProgressChanged(final IVideoPlayer mp, final long position, final long duration) {
        if (progressListener != null) {
            progressListener.onProgress(position, duration);
        }
    }

    /**
     * Stores the new size before re-fitting, so a later onSizeChanged uses it.
     */
    @Override
    public final void onVideoSizeChanged(final IVideoPlayer mp, final int width, final int height) {
        VallaniaLog.log(AdLogEvent.CUSTOM, " entered onVideoSizeChanged -- (MediaPlayer callback): " + width + " -- " + height + ", hashCode:" + hashCode());
        videoWidth = width;
        videoHeight = height;

        adjustVideoSize(videoWidth, videoHeight);
    }

    /**
     * Re-fits only for a positive view size; before the player reports a size, the stored video
     * size is still 0.
     */
    @Override
    public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            adjustVideoSize(videoWidth, videoHeight);
        }
    }

    /**
     * With an exception, its message is appended after a colon, so "open" with a "timeout"
     * exception becomes "open:timeout"; a null exception leaves the message as given. Any
     * exception thrown by the listener is swallowed.
     */
    public final void notifyError(final int frameworkErr, final int implErr, String message,
                             final Exception exception) {
        if (exception != null) {
            try {
                message = message + ":" + exception.getMessage();
            } catch (Exception ignore) {
                return;
            }
        }

        try {
            if (errorListener != null) {
                errorListener.onError(this, frameworkErr, implErr, message);
            }
        } catch (Exception ignore) {

        }
    }
}

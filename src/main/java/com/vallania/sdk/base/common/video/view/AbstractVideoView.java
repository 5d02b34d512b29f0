/*
 * A FrameLayout that hosts a video player and turns its callbacks into ad tracking and presenter
 * calls. initPlayer creates the player by reflection and registers this view as all six of its
 * listeners. From then on, each callback casts the matching listener field to its flow-component
 * subtype and drives that listener's presenter. Progress updates quartile tracking and presenter
 * fields, state changes go to presenter handlers plus OMSDK buffering start and end, the first
 * frame may trigger the impression, and errors go to the error listener. The size callbacks cast
 * this view to TextureVideoView and post a VideoSizeAdjuster, so they assume that subclass.
 */
package com.vallania.sdk.base.common.video.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.player.PlayState;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.components.video.VideoErrorListener;
import com.vallania.sdk.flow.components.video.VideoFirstFrameListener;
import com.vallania.sdk.flow.components.video.VideoProgressListener;
import com.vallania.sdk.flow.components.video.VideoStateChangeListener;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkUtils;

import java.lang.reflect.Constructor;

public abstract class AbstractVideoView extends FrameLayout
        implements IVideoPlayer.OnPlayerStateChangeListener, IVideoPlayer.OnFirstFrameListener, IVideoPlayer.OnErrorListener, IVideoPlayer.OnProgressListener, IVideoPlayer.OnBufferingListener, IVideoPlayer.OnVideoSizeChangedListener {
    /**
     * iPlayer
     */
    public IVideoPlayer player;

    /**
     * custom iSurfaceView
     */
    public View surfaceView;

    /**
     * SurfaceView container
     */
    public final FrameLayout playerContainer;

    /**
     * Context
     */
    public final Context context;

    /**
     * inner listener
     */
    public StateChangeListener stateChangeListener;
    /**
     * Each callback casts its field to the matching Video*Listener type to reach that listener's
     * presenter, so a value set here must be of that subtype.
     */
    public ProgressListener progressListener;
    public ErrorListener errorListener;
    public FirstFrameListener firstFrameListener;

    /**
     * first frame flag
     */
    public boolean firstFrameShown = false;
    /**
     * complete flag
     */
    public boolean completed = false;

    /**
     * The last video size reported by the player, kept so onSizeChanged can refit with it. It
     * stays 0 until the first report, and until then the adjuster does nothing.
     */
    public int videoWidth;
    public int videoHeight;

    /**
     * True between an OMSDK onBufferingStart and the next non-BUFFERING state. This sends the
     * start once per buffering spell and sends an end only after a start.
     */
    private boolean bufferingReported = false;

    /**
     * The view fills its parent. playerContainer is its only child added here, and
     * VideoSizeAdjuster later swaps its layout params to fit the video.
     */
    public AbstractVideoView(Context context) {
        super(context, null, 0);
        this.context = context;
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerContainer = new FrameLayout(context);
        playerContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(playerContainer);
    }

    /**
     * init player
     */
    public final void initPlayer() {
        try {
            // Makes the call idempotent, so the player is created and its listeners registered
            // only once.
            if (player != null) return;
            // The implementation is looked up by class name and must have a public constructor
            // that takes a Context.
            Constructor<?> constructor = Class.forName("com.vallania.sdk.video.player.VideoPlayerImpl").getConstructor(Context.class);
            // The player gets the application context, not this view's context.
            Context context = this.context.getApplicationContext();
            IVideoPlayer iVideoPlayer = (IVideoPlayer) constructor.newInstance(context);
            this.player = iVideoPlayer;
            // The listeners are set before any prepare call, so no early state or error callback
            // is missed.
            iVideoPlayer.setOnPlayerStateChangeListener(this);
            iVideoPlayer.setOnFirstFrameListener(this);
            iVideoPlayer.setOnErrorListener(this);
            iVideoPlayer.setOnProgressListener(this);
            iVideoPlayer.setOnBufferingListener(this);
            iVideoPlayer.setOnVideoSizeChangedListener(this);

        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, for example a ClassNotFoundException or a
            // ClassCastException, even though this method declares no checked exception.
            throw sneakyThrow(thrown);
        }
    }

    // progress listener
    @Override
    public void onProgressChanged(IVideoPlayer player, long position, long duration) {
        VideoProgressListener progressListener = (VideoProgressListener) this.progressListener;
        // Without a progress listener nothing is reported, not even the OMSDK progress.
        if (progressListener == null) {
            return;
        }
        // A zero or negative duration returns early, which avoids dividing by zero below.
        if (duration <= 0L) return;
        ComponentIntermediateState progressState;
        try {
            // Report OMSDK video progress
            OmsdkUtils.sendVideoProgress(progressListener.presenter.componentContext, position, duration, progressListener.presenter.isMuted);

            // Whole percent computed in long arithmetic. For example, position 7500 with duration
            // 30000 gives 750000 / 30000 = 25.
            int progress = (int) (100 * position / duration);
            progressListener.presenter.watchDuration = position;
            progressListener.presenter.completionRate = position / (float) duration;
            progressListener.presenter.actualVideoDuration = duration;
            // The ad container gets the raw percent on every tick, before rounding to a quartile.
            if (progressListener.presenter.adContainer != null) {
                progressListener.presenter.adContainer.setProgress(progress);
            }
            // Rounds down to a quartile, so 62 becomes 50.
            progress = 25 * (progress / 25);
            // The presenter's playState holds the last quartile reported. A tick in the same
            // quartile, a step backward or 100 reports nothing. A seek from 10 to 60 reports 50
            // and never 25.
            if (progress >= 100 || progress <= progressListener.presenter.playState) {
                return;
            }

            // Report progress event with actual video duration and watch duration
            TrackManager.getInstance().trackEvent(new TrackEventData(progressListener.presenter.componentContext, "video_progress")
                    .putExtra("progress", progress)
                    .putParam("actual_video_duration", duration)
                    .putParam("watch_duration", progressListener.presenter.watchDuration));

            // With no executor the tracking event is still sent and playState still advances; only
            // the quartile dispatch is skipped.
            CallbackWrapper callback = progressListener.presenter.executor;
            if (callback != null) {
                if (progress == 25) {
                    progressState = new ComponentIntermediateState();
                    progressState.type = "video_event";
                    progressState.extras.put("config", progressListener.presenter.config);
                    progressState.extras.put("video_event", VideoEventType.firstQuartile);
                    callback.dispatch(progressState);
                } else if (progress == 50) {
                    progressState = new ComponentIntermediateState();
                    progressState.type = "video_event";
                    progressState.extras.put("config", progressListener.presenter.config);
                    progressState.extras.put("video_event", VideoEventType.midpoint);
                    callback.dispatch(progressState);
                } else if (progress == 75) {
                    progressState = new ComponentIntermediateState();
                    progressState.type = "video_event";
                    progressState.extras.put("config", progressListener.presenter.config);
                    progressState.extras.put("video_event", VideoEventType.thirdQuartile);
                    callback.dispatch(progressState);
                }
            }

            // Recorded last, so an exception thrown by tracking or dispatch leaves playState
            // unchanged and the same quartile is tried again on the next tick.
            progressListener.presenter.playState = progress;
        } catch (Exception e) {
            // Failures are logged, not rethrown, so the player's callback does not fail.
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, ErrorFormatter.format("    >> [VideoPlayPresenter] onPlayProgressChanged Failed: ", e));
        }
    }

    @Override
    public final void onStateChanged(IVideoPlayer iVideoPlayer, PlayState playState) {
        // completed.
        if (playState == PlayState.COMPLETED) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " entered onCompletion -- (MediaPlayer callback)");
            try {
                // completed is set on COMPLETED before the listener check, so it is set even when
                // no state listener is attached.
                if (!completed) {
                    completed = true;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format(" releaseMe Exception -> ", e));
            }
        }
        // running callback state
        VideoStateChangeListener stateChangeListener = (VideoStateChangeListener) this.stateChangeListener;
        // Without a state listener only the completed flag above changes.
        if (stateChangeListener == null) return;
        ComponentContext compContext;
        try {
            VallaniaLog.logDuration(68);
            // The presenter is pointed at this view on every state change that reaches it.
            stateChangeListener.presenter.videoView = this;
            // Any non-BUFFERING state after a reported start closes buffering first. For example,
            // BUFFERING then STARTED sends onBufferingStart, then onBufferingEnd followed by
            // handleResume.
            if (playState != PlayState.BUFFERING && bufferingReported) {
                bufferingReported = false;
                handleVideoBufferingEnd(stateChangeListener.presenter.componentContext);
            }
            // Each listed state maps to one presenter handler; any other state is only logged.
            switch (playState) {
                case STARTED:
                    stateChangeListener.presenter.handleResume();
                    return;
                case PAUSED:
                    stateChangeListener.presenter.handlePause();
                    return;
                case COMPLETED:
                    stateChangeListener.presenter.handleVideoComplete();
                    return;
                case BUFFERING:
                    compContext = stateChangeListener.presenter.componentContext;
                    // BUFFERING reports start to OMSDK. The end is reported on the next other
                    // state.
                    handleVideoBuffering(compContext);
                    return;
                case RELEASE:
                    stateChangeListener.presenter.handleVideoRelease();
                    return;
                default:
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] onStateChanged call back default!");
                    return;
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, ErrorFormatter.format("    >> [VideoPlayPresenter] onStateChanged Failed: ", e));
        }

    }

    /**
     * Report video buffering start and end to OMSDK
     */
    private void handleVideoBuffering(ComponentContext componentContext) {
        // A null context or a missing "om_sdk" entry leaves bufferingReported false, so no end is
        // sent later either.
        if (componentContext == null) return;

        try {
            OMSDKApiProvider omsdkApiProvider = (OMSDKApiProvider) componentContext.get("om_sdk");
            if (omsdkApiProvider == null) return;

            // A repeated BUFFERING while a start is already reported is ignored.
            if (bufferingReported) return;
            omsdkApiProvider.execute("onBufferingStart", null, null, null, true, null);
            // Set only after execute returns, so if execute throws the flag stays false and the
            // next BUFFERING tries again.
            bufferingReported = true;
        } catch (Exception e) {
        }
    }

    /**
     * The caller clears bufferingReported before calling, so an end that is skipped or throws here
     * is not retried.
     */
    private void handleVideoBufferingEnd(ComponentContext componentContext) {
        if (componentContext == null) return;
        try {
            OMSDKApiProvider omsdkApiProvider = (OMSDKApiProvider) componentContext.get("om_sdk");
            if (omsdkApiProvider == null) return;
            omsdkApiProvider.execute("onBufferingEnd", null, null, null, true, null);
        } catch (Exception e) {
        }
    }

    // first frame listener
    @Override
    public final void onFirstFrame(IVideoPlayer iVideoPlayer) {
        // Set before the listener check, so it is set even with no listener. TextureVideoView
        // reads it to decide whether to track window visibility.
        firstFrameShown = true;
        VideoFirstFrameListener firstFrameListener = (VideoFirstFrameListener) this.firstFrameListener;
        if (firstFrameListener == null)
            return;
        try {
            // Reports progress 0 with the duration from getDuration, which is 0 when no player
            // exists.
            TrackManager.getInstance().trackEvent(new TrackEventData(firstFrameListener.presenter.componentContext, "video_progress")
                    .putExtra("progress", 0)
                    .putParam("actual_video_duration", this.getDuration())
                    .putParam("watch_duration", firstFrameListener.presenter.watchDuration));

            VallaniaLog.logDuration(66);
            // The impression is fired from the first frame only when impStandard is 1 and an
            // executor is present; otherwise only the tracking above happens.
            if (firstFrameListener.presenter.impStandard == 1 && firstFrameListener.presenter.executor != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] callback by onFirstFrame!");
                firstFrameListener.presenter.handleFirstFrame();
                firstFrameListener.presenter.trackImpStandard(firstFrameListener.presenter.impStandard);
                VallaniaLog.logDuration(67);
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, ErrorFormatter.format("    >> [VideoPlayPresenter] onFirstFrame Failed: ", e));
        }
    }

    @Override
    public final boolean onError(IVideoPlayer iVideoPlayer, int what, int extra, String msg) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " entered onError -- (MediaPlayer callback): " + what + " -- " + extra + " -- " + msg + ", hashCode:" + this.hashCode());
        // The error goes to the listener first, with no exception attached, and then completed is
        // set.
        dispatchError(what, extra, msg, null);
        try {
            if (!completed) {
                completed = true;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format(" releaseMe Exception -> ", e));
        }
        // Always returns true.
        return true;
    }


    @Override
    public final void onVideoSizeChanged(IVideoPlayer iVideoPlayer, int width, int height) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " entered onVideoSizeChanged -- (MediaPlayer callback): " + width + " -- " + height + ", hashCode:" + this.hashCode());
        // Assumes this instance is a TextureVideoView.
        TextureVideoView container = (TextureVideoView) this;
        container.videoWidth = width;
        container.videoHeight = height;
        // The adjuster captures the reported size and runs 100 ms later from this view's message
        // queue.
        container.postDelayed(new VideoSizeAdjuster(container, width, height), 100);
        // 更新变量存储原始视频尺寸
    }

    /**
     * get current playback progress
     */
    public long getCurrentPosition() {
        IVideoPlayer iVideoPlayer = this.player;
        if (iVideoPlayer != null) {
            // Returns 0 while initPlayer has not yet created a player.
            return iVideoPlayer.getCurrentPosition();
        }
        return 0L;
    }

    /**
     * get current duration
     */
    public long getDuration() {
        IVideoPlayer iVideoPlayer = this.player;
        if (iVideoPlayer != null) {
            // Returns 0 while no player exists; onFirstFrame reports this value as the video
            // duration.
            return iVideoPlayer.getDuration();
        }
        return 0L;
    }

    /**
     * Set state change listener
     */
    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    /**
     * Set progress listener
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setFirstFrameListener(FirstFrameListener firstFrameListener) {
        this.firstFrameListener = firstFrameListener;
    }

    /**
     * Appends the exception message as "msg:message". For example, "prepare" with message "boom"
     * gives "prepare:boom", and a null message gives "prepare:null".
     */
    public final void dispatchError(int what, int extra, String msg, Exception e) {
        if (e != null) {
            try {
                msg = msg + ":" + e.getMessage();
            } catch (Exception e2) {
                // If building the message fails, the error is dropped and the listener is not
                // called.
                return;
            }
        }
        try {
            ErrorListener l = errorListener;
            // Exceptions from the cast or from the listener are swallowed.
            if (l != null) {
                ((VideoErrorListener) l).onVideoError(this, what, extra, msg);
            }
        } catch (Exception e2) {
        }

    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // A non-zero new size reposts the adjuster with the stored video size. Before any video
        // size is known that size is 0, and the adjuster returns at once.
        if (w > 0 && h > 0) {
            TextureVideoView container = (TextureVideoView) this;
            container.postDelayed(new VideoSizeAdjuster(container, videoWidth, videoHeight), 100);
        }
    }

    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepts, so touch events always reach the child views.
        return false;
    }

    // Rethrows any throwable without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable pass as unchecked. The RuntimeException
        // return type only lets callers write "throw sneakyThrow(...)"; the method never returns.
        throw (T) thrown;
    }

}

/*
 * Wraps an IVideoPlayer, created by reflection, in a full-size view whose inner FrameLayout holds
 * the render view. Player callbacks land here. They update shared state such as completed,
 * firstFrameShown, videoWidth and videoHeight, then pass on to whichever optional listener is set.
 * Until initPlayer has created a player, start and pause only toggle the render view, and
 * getCurrentPosition and getDuration return 0. A change in the size of either this view or the
 * video posts a ChangeVideoSizeTask 100 ms later. That task calls changeVideoSizeImpl to fit and
 * centre the render view inside this view.
 */
package com.vallania.sdk.base.common.video.view;

import android.content.Context;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.player.PlayState;

import java.lang.reflect.Constructor;

/**
 * 負責播放video的View
 * <br>
 */
public abstract class BaseVideoView extends VideoView implements
        IVideoPlayer.OnPlayerStateChangeListener,
        IVideoPlayer.OnFirstFrameListener,

        IVideoPlayer.OnErrorListener,
        IVideoPlayer.OnProgressListener,
        IVideoPlayer.OnBufferingListener,
        IVideoPlayer.OnVideoSizeChangedListener {
    /**
     * Error code passed to notifyError when creating the player or render view fails.
     */
    public final static int CODE_VIDEO_INIT_VIEW_ERROR = 12;

    public final Context context;
    /**
     * Render view, either a SurfaceView or a TextureView, created by the subclass; start and pause
     * change its visibility only when it is a SurfaceView.
     */
    public View surfaceView;
    /**
     * Added as a child in the constructor; the render view and any background views go inside it
     * rather than directly into this view.
     */
    public final FrameLayout container;
    public IVideoPlayer player;
    /**
     * Starts true, so getOutputVolume reports 0 until something sets it to false.
     */
    public boolean muted = true;
    /**
     * Set by completion or by an error; nothing in these files sets it back to false.
     */
    public boolean completed = false;
    /**
     * Last size reported by onVideoSizeChanged; both stay 0 until then, which makes
     * changeVideoSizeImpl return early.
     */
    public int videoWidth,videoHeight;
    public ProgressListener progressListener;
    public ErrorListener errorListener;
    public StateChangeListener stateListener;
    public FirstFrameListener firstFrameListener;
    public boolean firstFrameShown = false;
    /**
     * Normal by default and reset by start; BlurVideoView skips auto-start on visibility while it
     * is Other.
     */
    public PauseType pauseType = PauseType.Normal;

    /**
     * Does nothing if a player already exists, so repeated calls keep the first instance and its
     * listeners. The class is loaded by name and built through its public Context constructor with
     * the application context; any lookup or construction failure is thrown to the caller. This
     * view then registers itself for all six callback types.
     */
    public void initPlayer() throws Exception {
        if(null!=player){
            return;
        }

        Class<?> playerClass = Class.forName("com.vallania.sdk.video.player.VideoPlayerImpl");
        Constructor<?> constructor = playerClass.getConstructor(new Class[]{Context.class});
        player = (IVideoPlayer) constructor.newInstance(context.getApplicationContext());

        player.setOnPlayerStateChangeListener(this);
        player.setOnFirstFrameListener(this);
        player.setOnErrorListener(this);
        player.setOnProgressListener(this);
        player.setOnBufferingListener(this);
        player.setOnVideoSizeChangedListener(this);
    }

    /**
     * Fills its parent and adds a container of the same size; no render view or player is made
     * here, so initPlayer and the subclass setup must follow before playback works.
     */
    public BaseVideoView(Context context) {
        super(context, null, 0);
        this.context = context;
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        container = new FrameLayout(context);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(container);
    }


    public void start() {
        // Clearing pauseType here lets a later visibility change auto-start playback again.
        pauseType = PauseType.Normal;
        if (null != player) {
            player.start();
        }
        // A SurfaceView hidden by pause is shown again here.
        if (surfaceView != null && surfaceView instanceof SurfaceView) {
            surfaceView.setVisibility(View.VISIBLE);
        }
    }

    public void pause() {
        if(null!=player) {
            player.pause();
        }
        // Only a SurfaceView is hidden while paused; a TextureView stays visible and keeps its
        // last frame on screen.
        if(surfaceView!=null && surfaceView instanceof SurfaceView){
            surfaceView.setVisibility(View.GONE);
        }
    }



    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 不拦截触摸事件,true表示截获触摸事件,接下来的行为就不由父容器处理
        return false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped. The stored video size is captured now and applied 100 ms later;
        // if no video size has arrived yet, both values are 0 and the task does nothing.
        if (w > 0 && h > 0) {
            int vw = videoWidth;
            int vh = videoHeight;
            // Only a BlurVideoView can pass this cast, since ChangeVideoSizeTask takes that type.
            BlurVideoView videoView = (BlurVideoView) this;
            videoView.postDelayed(new ChangeVideoSizeTask(videoView,vw,vh), 100L);
        }
    }

    @Override
    public void onStateChanged(IVideoPlayer mediaPlayer, PlayState state) {
        // Completion sets the flag; every state, completed or not, is then forwarded to
        // stateListener.
        if (state == PlayState.COMPLETED) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " entered onCompletion -- (MediaPlayer callback)");
            try {
                if (!completed) {
                    completed = true;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format(" releaseMe Exception -> ", e));
            }
        }

        if(null!=stateListener){
            stateListener.onStateChanged(mediaPlayer,state);
        }
    }

    @Override
    public void onVideoSizeChanged(IVideoPlayer mediaPlayer, int width, int height) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " entered onVideoSizeChanged -- (MediaPlayer callback): " + width + " -- " + height+", hashCode:"+hashCode() );
        // Stored so a later onSizeChanged can reapply the fit with the newest video size.
        videoWidth = width;
        videoHeight = height;
        BlurVideoView videoView = (BlurVideoView) this;
        // 延时100ms后按视频尺寸调整surfaceView
        videoView.postDelayed(new ChangeVideoSizeTask(videoView,width, height), 100L);
    }

    /**
     * For a SurfaceView (type 0) the render view fills the container; otherwise it is scaled to
     * keep the video's aspect ratio. Example: a 1080x1920 container and a 1920x1080 video give
     * ratios of 0.5625 and 1.78, so the width stays 1080 and the height is 1080*1080/1920 = 607
     * after integer division. Any exception is logged, not thrown.
     */
    protected void changeVideoSizeImpl(int videoWidth,int videoHeight){
        try {
            BlurVideoView videoView = (BlurVideoView) this;
            int containerWidth = this.getWidth();
            int containerHeight = this.getHeight();
            // Returning when either size is unknown keeps the current layout and keeps the ratio
            // math below from dividing by zero.
            if (containerWidth == 0 || containerHeight == 0 || videoWidth == 0 || videoHeight == 0) {
                return;
            }
            int surfaceWidth = containerWidth;
            int surfaceHeight = containerHeight;

            if (videoView.getSurfaceType() != 0) { // 0: SurfaceView
                // 计算视频宽高比
                float videoAspectRatio = (float) videoWidth / videoHeight;
                float containerAspectRatio = (float) containerWidth / containerHeight;

                // 根据宽高比决定是以宽度还是高度为准进行缩放
                if (videoAspectRatio > containerAspectRatio) {
                    // 视频较宽，以容器宽度为准进行缩放
                    surfaceWidth = containerWidth;
                    // Multiplying before dividing keeps integer truncation to the final step only.
                    surfaceHeight = surfaceWidth * videoHeight / videoWidth;
                } else {
                    // 视频较高或宽高比相等，以容器高度为准进行缩放
                    surfaceHeight = containerHeight;
                    // Example: a 1080x1920 container and a 720x1280 video have equal ratios, so
                    // the height stays 1920 and the width is 1920*720/1280 = 1080.
                    surfaceWidth = surfaceHeight * videoWidth / videoHeight;
                }
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(surfaceWidth, surfaceHeight);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new StringBuilder(" changeVideoSize: videoCreative >>").append(videoWidth).append("--").append(videoHeight).toString());
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new StringBuilder(" changeVideoSize: Container >>").append(containerWidth).append("--").append(containerHeight).toString());
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new StringBuilder(" changeVideoSize: SurfaceView >>").append(surfaceWidth).append("--").append(surfaceHeight).toString());
            // Centring leaves equal bars on both sides along whichever axis the scaled video does
            // not fill.
            params.gravity = Gravity.CENTER;
            View renderView = videoView.surfaceView;
            if (null != renderView) {
                renderView.setLayoutParams(params);
            }
        }catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdVideoView] changeVideoSizeImpl Failed: ", e));
        }
    }
    @Override
    public void onFirstFrame(IVideoPlayer mediaPlayer) {

        // Set before forwarding. BlurVideoView tracks window hiding only after this is true, and
        // destroy clears it.
        firstFrameShown = true;
        if(null!=firstFrameListener){
            firstFrameListener.onFirstFrame(mediaPlayer);
        }
    }

    @Override
    public boolean onError(IVideoPlayer mediaPlayer, int what, int extra, String message) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " entered onError -- (MediaPlayer callback): " + what + " -- " + extra + " -- " + message+", hashCode:"+hashCode());
        // The error always reaches errorListener first; completed is then set, and true is
        // returned on every path.
        notifyError(what, extra, message, null);
        try {
            if (completed) {
                return true;
            }
            completed = true;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format(" releaseMe Exception -> ", e));
        }
        return true;
    }

    @Override
    public void onProgressChanged(IVideoPlayer mediaPlayer, long position, long buffer) {
        if (null != progressListener) {
            progressListener.onProgressChanged(mediaPlayer, position, buffer);
        }
    }

    /**
     * Returns 0 before initPlayer has created a player.
     */
    public long getCurrentPosition() {
        if (null != player) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        if (null != player) {
            return player.getDuration();
        }
        return 0;
    }
    /**
     * Returns 0 while muted; otherwise returns the music stream volume as a fraction of its
     * maximum, clamped to 0..1, so 7 of 15 gives about 0.47. Returns -1 when the audio service is
     * missing, the maximum is not positive, or any call throws.
     */
    public float getOutputVolume() {
        try {
            if (muted) {
                return 0.0f;
            }
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return -1.0f;
            }
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (maxVolume <= 0) {
                return -1.0f;
            }
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float volume = (float) currentVolume / (float) maxVolume;
            // Clamp to [0, 1]
            return Math.max(0.0f, Math.min(1.0f, volume));
        } catch (Throwable tr) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format(" getOutputVolume Exception -> ", tr));
            return -1.0f;
        }
    }
    public void setStateChangeListener(StateChangeListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }
    public void setFirstFrameListener(FirstFrameListener loadListener) {
        this.firstFrameListener = loadListener;
    }
    public void setPauseType(PauseType pauseType) {
        this.pauseType = pauseType;
    }

    /**
     * When an exception is given, its message is appended after a colon: "VideoView Init Error"
     * with exception message "x" becomes "VideoView Init Error:x". With no listener set this
     * returns quietly, and anything the listener throws is swallowed, so callers never see it.
     */
    public void notifyError(int what, int extra, String message, Exception e) {
        try {
            if (e != null) {
                message += ":" + e.getMessage();
            }
            if (null == errorListener) {
                return;
            }
            errorListener.onVideoError(this, what, extra, message);
        } catch (Exception exception) {
            // 忽略错误回调中的异常
        }
    }
}

/*
 * Exposes video playback as named methods for a component flow. It builds a TextureVideoView,
 * stores it in the ComponentContext under "temp_adPlayerView", and later calls look it up there
 * again. execute routes a method name to one static handler, and every handler reports through
 * ApiResultCallback.onResult. The values it can receive are a Boolean, a Long position or
 * duration, an Exception, or a String message. preparePlayer must run before the other methods;
 * until it has stored a view, each lookup gets back an error string instead of a player.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.executor.MainThread;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.view.ErrorListener;
import com.vallania.sdk.base.common.video.view.FirstFrameListener;
import com.vallania.sdk.base.common.video.view.PrepareVideoTask;
import com.vallania.sdk.base.common.video.view.ProgressListener;
import com.vallania.sdk.base.common.video.view.StateChangeListener;
import com.vallania.sdk.base.common.video.view.TextureVideoView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.util.Map;

/**
 * Holds no fields of its own. All per-player state lives in the ComponentContext passed into each
 * call, so one provider instance can serve many contexts.
 */
public class VideoPlayerApiProvider implements ApiProvider {

    /**
     * 创建播放器
     *
     * @param paramsObj             前段传递过来的参数
     * @param intermediateState
     * @param componentContext      api的上下文
     * @param callback
     */
    public static void preparePlayer(Object paramsObj, ComponentIntermediateState intermediateState, ComponentContext componentContext, ApiResultCallback callback) {
        try {
            // Parameters come from paramsObj when it is a Map. Otherwise they come from the nested
            // "playerParams" map inside intermediateState.extras, not from extras itself.
            Map<String, Object> paramsData = null;
            // 解析前端传递过来的数据，后续所有可以用到的数据（业务参数、时间参数、UI参数）都在里面
            if (paramsObj instanceof Map) {
                paramsData = (Map<String, Object>) paramsObj;
            } else if (intermediateState != null && intermediateState.extras != null) {
                Object dataObj = intermediateState.extras.get("playerParams");
                if (dataObj instanceof Map) {
                    paramsData = (Map<String, Object>) dataObj;
                }
            }
            if (paramsData == null) {
                IllegalArgumentException ilegalError = new IllegalArgumentException("PreparePlayer, param is not a map");
                if (callback != null) {
                    callback.onResult(ilegalError);
                }
                return;
            }
            if (componentContext == null) {
                IllegalArgumentException ilegalError = new IllegalArgumentException("PreparePlayer, context is null");
                if (callback != null) {
                    callback.onResult(ilegalError);
                }
                return;
            }
            // If "show_ad" holds something other than an AdResponse, this cast throws. The outer
            // catch then logs the exception and hands it to the callback.
            AdResponse adResponse = (AdResponse) componentContext.get("show_ad");
            if (adResponse == null) {
                IllegalArgumentException ilegalError = new IllegalArgumentException("PreparePlayer, adResponse is null");
                if (callback != null) {
                    callback.onResult(ilegalError);
                }
                return;
            }
            // The view is built with the application context from AppContextHolder, not with the
            // context of the container it will be added to.
            final Context contextTemp = AppContextHolder.getInstance().getContext();
            if (contextTemp == null) {
                IllegalArgumentException ilegalError = new IllegalArgumentException("PreparePlayer, contextTemp is null");
                if (callback != null) {
                    callback.onResult(ilegalError);
                }
                return;
            }
            String videoUrl = adResponse.getMediaFile();
            if (TextUtils.isEmpty(videoUrl)) {
                IllegalArgumentException ilegalError = new IllegalArgumentException("PreparePlayer, videoUrl is null or empty");
                if (callback != null) {
                    callback.onResult(ilegalError);
                }
                return;
            }
            // The container is removed from the caller's map before it is validated, so it is gone
            // even when preparation fails. A second call with the same map then fails the
            // container check.
            Object videoContainer = paramsData.get("containerView");
            paramsData.remove("containerView");
            // Any non-ViewGroup value fails here, including a plain View.
            if (videoContainer == null || !(videoContainer instanceof ViewGroup)) {
                IllegalArgumentException ilegalError = new IllegalArgumentException("PreparePlayer, video container is null or not ViewGroup");
                if (callback != null) {
                    callback.onResult(ilegalError);
                }
                return;
            }
            Object progressListener = paramsData.get("progressListener");
            Object stateChangeListener = paramsData.get("stateChangeListener");
            Object errorListener = paramsData.get("errorListener");
            Object firstFrameListener = paramsData.get("firstFrameListener");
            // Sound is off unless the parameters carry a Boolean false under "isMute". A missing
            // key or a non-Boolean value leaves the volume at 0.
            boolean isMute = true;
            Object isMuteObj = paramsData.get("isMute");
            if (isMuteObj != null && isMuteObj instanceof Boolean) {
                isMute = (boolean) isMuteObj;
            }

            ViewGroup videoContainerView = (ViewGroup) videoContainer;
            TextureVideoView adVideoView = new TextureVideoView(contextTemp);

            // The key only has to be present. A null value or a non-Integer value makes the
            // unboxing cast throw, and the outer catch reports that exception instead of success.
            if (paramsData.containsKey("surfaceType")) {
                int surfaceType = (int) paramsData.get("surfaceType");
                adVideoView.setSurfaceType(surfaceType);
            }

            // The error listener is attached before initialisation, so it is already set when
            // dispatchError runs in the catch below. The other listeners are attached only after
            // prepare.
            if (errorListener != null && errorListener instanceof ErrorListener) {
                adVideoView.setErrorListener((ErrorListener) errorListener);
            }

            // Initialisation creates the player, then a rendering surface that fills its parent.
            // The surface is inserted at index 0 of playerContainer, so it sits beneath any other
            // children there.
            try {
                adVideoView.initPlayer();
                adVideoView.surfaceView = adVideoView.createVideoSurface();
                adVideoView.surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ((ViewGroup) adVideoView.playerContainer).addView(adVideoView.surfaceView, 0);
            } catch (Exception e) {
                // An init failure is sent through dispatchError and does not stop the method.
                // Execution continues with whatever player and surface exist at this point.
                adVideoView.dispatchError(Const.ERROR_TYPE_PLAYER_VIEW_CRASH, Const.ERROR_PLAYER_VIEW_EXTRA_CRASH_INIT, "VideoView Init Error", e);
            }
            // Prepare is only scheduled when both the player and the surface exist. If either is
            // missing, no prepare task is created, yet the view is still attached and stored
            // below.
            if (adVideoView.player != null && adVideoView.surfaceView != null) {
                try {
                    PrepareVideoTask prepareTask = new PrepareVideoTask(adVideoView, videoUrl);
                    // Preparing is handed to the main-thread executor with the media URL from the
                    // ad response. The remaining listeners are attached after this call.
                    MainThread.INSTANCE.execute(prepareTask);
                } catch (Exception e) {
                    adVideoView.dispatchError(Const.ERROR_TYPE_PLAYER_VIEW_CRASH, Const.ERROR_PLAYER_VIEW_EXTRA_CRASH_PREPARE, "VideoView Prepare Error", e);
                }
            }
            if (adVideoView.player != null) {
                // Maps the mute flag to a volume of 0 or 1, applied right after the prepare task
                // is handed off.
                adVideoView.player.setVolume(isMute ? 0f : 1f);
            }

            // Each listener is attached only if it implements the matching interface. A value of
            // the wrong type is ignored silently, not reported.
            if (progressListener != null && progressListener instanceof ProgressListener) {
                adVideoView.setProgressListener((ProgressListener) progressListener);
            }
            if (stateChangeListener != null && stateChangeListener instanceof StateChangeListener) {
                adVideoView.setStateChangeListener((StateChangeListener) stateChangeListener);
            }
            if (firstFrameListener != null && firstFrameListener instanceof FirstFrameListener) {
                adVideoView.setFirstFrameListener((FirstFrameListener) firstFrameListener);
            }
            // The player view fills the container and is added after any children the container
            // already has.
            adVideoView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            videoContainerView.addView(adVideoView);
            // This key is the only link between this call and the later calls. getPlayerView reads
            // it, and release removes it.
            componentContext.put("temp_adPlayerView", adVideoView);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider create player : " + adVideoView);
            if (callback != null) {
                // Success is reported even when init or prepare failed and the failure went to
                // dispatchError. The callback only learns of exceptions thrown outside those inner
                // try blocks.
                callback.onResult(true);
            }
        } catch (Exception e) {
            // Any exception not handled by the inner blocks ends up here and is delivered to the
            // callback as the Exception object itself.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider createPlayer failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * 开始播放
     *
     * @param componentContext
     * @param callback
     */
    public static void start(ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Object adPlayerViewObj;
            // getPlayerView returns a String when something goes wrong. That text becomes the
            // message of the IllegalArgumentException passed to the callback.
            if ((adPlayerViewObj = getPlayerView(componentContext)) instanceof String) {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException((String) adPlayerViewObj);
                if (callback != null) {
                    callback.onResult(illegalArgumentException);
                }
                return;
            }
            TextureVideoView adPlayerView = (TextureVideoView) adPlayerViewObj;
            if (adPlayerView != null) {
                if (adPlayerView.player != null) {
                    // Start resumes the player and shows the surface again, which pause below
                    // hides.
                    adPlayerView.player.start();
                }
                if (adPlayerView.surfaceView != null) {
                    // VISIBLE reverses the GONE that pause sets, so a start after a pause shows
                    // the video again.
                    adPlayerView.surfaceView.setVisibility(View.VISIBLE);
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider Player started");
            if (callback != null) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider start failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * 暂停播放
     *
     * @param componentContext
     * @param callback
     */
    public static void pause(ComponentContext componentContext, ApiResultCallback callback) {
        try {

            Object adPlayerViewObj;
            if ((adPlayerViewObj = getPlayerView(componentContext)) instanceof String) {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException((String) adPlayerViewObj);
                if (callback != null) {
                    callback.onResult(illegalArgumentException);
                }
                return;
            }

            TextureVideoView adPlayerView = (TextureVideoView) adPlayerViewObj;
            if (adPlayerView != null) {
                if (adPlayerView.player != null) {
                    adPlayerView.player.pause();
                }
                if (adPlayerView.surfaceView != null) {
                    // GONE hides the surface and removes it from layout while paused. Start makes
                    // it visible again.
                    adPlayerView.surfaceView.setVisibility(View.GONE);
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider Player paused");
            if (callback != null) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider pause failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * 指定播放位置
     *
     * @param paramsObj
     * @param intermediateState
     * @param componentContext
     * @param callback
     */
    public static void seekTo(Object paramsObj, ComponentIntermediateState intermediateState, ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Map<String, Object> paramsData = null;
            // Unlike preparePlayer, the fallback here is intermediateState.extras itself, not its
            // nested "playerParams" map.
            if (paramsObj instanceof Map) {
                paramsData = (Map<String, Object>) paramsObj;
            } else if (intermediateState != null) {
                paramsData = intermediateState.extras;
            }
            if (paramsData == null) {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException("seekTo, paramsData is null");
                if (callback != null) {
                    callback.onResult(illegalArgumentException);
                }
                return;
            }
            double seekToPosition;
            // "videoPercent" is a fraction of the total length and may be any Number. Integers
            // such as 1 are accepted and converted to double.
            Object seekToPositionObj = paramsData.get("videoPercent");
            if (seekToPositionObj != null && seekToPositionObj instanceof Number) {
                seekToPosition = ((Number) seekToPositionObj).doubleValue();
            } else {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException("seekToPosition, no seekToPosition in paramsData");
                if (callback != null) {
                    callback.onResult(illegalArgumentException);
                }
                return;
            }

            Object adPlayerViewObj;
            if ((adPlayerViewObj = getPlayerView(componentContext)) instanceof String) {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException((String) adPlayerViewObj);
                if (callback != null) {
                    callback.onResult(illegalArgumentException);
                }
                return;
            }
            TextureVideoView adPlayerView = (TextureVideoView) adPlayerViewObj;
            if (adPlayerView != null) {
                if (adPlayerView.player != null) {
                    // The target is the duration times the fraction, truncated to long. With a
                    // duration of 30000 and 0.25, the target is 7500. The fraction is not clamped,
                    // so 1.5 gives 45000 and a negative fraction gives a negative target.
                    long seekTo = (long) (adPlayerView.player.getDuration() * seekToPosition);
                    adPlayerView.player.seekTo(seekTo);
                }
            }
            if (callback != null) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider seekTo failed", e);
            if (callback != null) {
                // Here a failure is reported as false, not as the Exception that start and pause
                // pass on. Callers must handle both forms.
                callback.onResult(false);
            }
        }
    }

    /**
     * 设置音量
     *
     * @param paramsObj
     * @param intermediateState
     * @param componentContext
     * @param callback
     */
    public static void setVolume(Object paramsObj, ComponentIntermediateState intermediateState, ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Map<String, Object> paramsData = null;
            if (paramsObj instanceof Map) {
                paramsData = (Map<String, Object>) paramsObj;
            } else if (intermediateState != null) {
                paramsData = intermediateState.extras;
            }
            if (paramsData == null) {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException("seekTo, paramsData is null");
                if (callback != null) {
                    callback.onResult(illegalArgumentException);
                }
                return;
            }
            boolean updateMute;
            Object updateMuteObj = paramsData.get("isMute");
            // Only a real Boolean under "isMute" is accepted. A missing key or a string such as
            // "true" is rejected with an IllegalArgumentException.
            if (updateMuteObj != null && updateMuteObj instanceof Boolean) {
                updateMute = (boolean) updateMuteObj;
            } else {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException("updateVolume, no isMute in intermediateState");
                if (callback != null) {
                    callback.onResult(illegalArgumentException);
                }
                return;
            }

            Object adPlayerViewObj;
            if ((adPlayerViewObj = getPlayerView(componentContext)) instanceof String) {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException((String) adPlayerViewObj);
                if (callback != null) {
                    callback.onResult(illegalArgumentException);
                }
                return;
            }
            TextureVideoView adPlayerView = (TextureVideoView) adPlayerViewObj;
            if (adPlayerView != null && adPlayerView.player != null) {
                // true mutes the player by setting the volume to 0, and false sets it to 1. No
                // level in between can be chosen through this method.
                adPlayerView.player.setVolume(updateMute ? 0f : 1f);
            }
            if (callback != null) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider setVolume failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * 是否正在播放视频
     *
     * @param componentContext
     */
    public static void isPlaying(ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Object adPlayerViewObj;
            if ((adPlayerViewObj = getPlayerView(componentContext)) instanceof String) {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException((String) adPlayerViewObj);
                if (callback != null) {
                    callback.onResult(illegalArgumentException);
                }
                return;
            }
            TextureVideoView adPlayerView = (TextureVideoView) adPlayerViewObj;
            // Defaults to false, so a view without a player reports not playing instead of an
            // error.
            boolean isPlayingVideo = false;
            if (adPlayerView != null && adPlayerView.player != null) {
                isPlayingVideo = adPlayerView.player.isPlaying();
            }
            if (callback != null) {
                callback.onResult(isPlayingVideo);
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider Player , isPlaying = " + isPlayingVideo);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider isPlaying failed", e);
            // On an exception the callback also gets false, so a failure cannot be told apart from
            // a player that is merely stopped.
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * 获取视频播放现在所在的位置
     *
     * @param componentContext
     * @param callback
     */
    public static void getCurrentPosition(ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Object adPlayerViewObj;
            if ((adPlayerViewObj = getPlayerView(componentContext)) instanceof String) {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException((String) adPlayerViewObj);
                if (callback != null) {
                    callback.onResult(illegalArgumentException);
                }
                return;
            }
            TextureVideoView adPlayerView = (TextureVideoView) adPlayerViewObj;
            long currentPosition = 0;
            if (adPlayerView != null) {
                // The position is read through the view's own getCurrentPosition, not from the
                // player directly as isPlaying does.
                currentPosition = adPlayerView.getCurrentPosition();
            }
            if (callback != null) {
                callback.onResult(currentPosition);
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider Player , currentPosition = " + currentPosition);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider getCurrentPosition failed", e);
            if (callback != null) {
                // A failure yields 0L, the same value as a player at its start, with no error
                // passed on.
                callback.onResult(0L);
            }
        }
    }

    /**
     * 获取视频的长度
     *
     * @param componentContext
     * @param callback
     */
    public static void getDuration(ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Object adPlayerViewObj;
            if ((adPlayerViewObj = getPlayerView(componentContext)) instanceof String) {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException((String) adPlayerViewObj);
                if (callback != null) {
                    callback.onResult(illegalArgumentException);
                }
                return;
            }
            TextureVideoView adPlayerView = (TextureVideoView) adPlayerViewObj;
            long duration = 0;
            if (adPlayerView != null) {
                // The duration also comes from the view, and it is the value seekTo does not use;
                // seekTo multiplies the player's duration instead.
                duration = adPlayerView.getDuration();
            }
            if (callback != null) {
                callback.onResult(duration);
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider Player , currentPosition = " + duration);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider getDuration failed", e);
            if (callback != null) {
                // The success path delivers a Long, but this failure path delivers the int literal
                // 0, which arrives boxed as an Integer.
                callback.onResult(0);
            }
        }
    }

    /**
     * 释放播放器
     *
     * @param componentContext
     * @param callback
     */
    public static void release(ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Object adPlayerViewObj;
            if ((adPlayerViewObj = getPlayerView(componentContext)) instanceof String) {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException((String) adPlayerViewObj);
                if (callback != null) {
                    callback.onResult(illegalArgumentException);
                }
                return;
            }
            TextureVideoView adPlayerView = (TextureVideoView) adPlayerViewObj;
            if (adPlayerView != null) {
                if (adPlayerView.player != null) {
                    // Releases the player, then clears firstFrameShown on the view. The view stays
                    // attached to its container; only the context entry is dropped below.
                    adPlayerView.player.release();
                }
                adPlayerView.firstFrameShown = false;
            }
            // The callback runs before the context entry is removed. If it throws, the removal is
            // skipped and the catch calls the same callback again with false.
            if (callback != null) {
                callback.onResult(true);
            }
            if (componentContext != null) {
                // Once removed, every later start, pause or query call gets the "not a
                // AdVideoView" message until preparePlayer stores a new view.
                componentContext.remove("temp_adPlayerView");
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider Player , release");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider release failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * 从上下文中获取播放器的view
     *
     * @param componentContext
     * @return
     */
    public static Object getPlayerView(ComponentContext componentContext) {
        // Returns either an error message String or the stored TextureVideoView, never null. A
        // missing key fails the instanceof test and returns a message.
        if (componentContext == null) {
            return "getPlayerView, context is null";
        }
        Object adPlayerViewObj;
        try {
            // The value is fetched and type-checked in a single step. Anything other than a
            // TextureVideoView, null included, returns an error string.
            if (!((adPlayerViewObj = componentContext.get("temp_adPlayerView")) instanceof TextureVideoView)) {
                return "getPlayerView, adPlayerView is not a AdVideoView";
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [VideoPlayerApiProvider] getPlayerView Failed: ", e));
            // An exception thrown by the context lookup is logged and turned into a generic
            // message, so callers still only see the String case.
            return "getPlayerView default";
        }
        return adPlayerViewObj;
    }

    /**
     * 根据前端传递过来的事件输出交给当前的执行函数来进行执行
     *
     * @param methodName        方法名
     * @param paramsObj         参数key-value
     * @param intermediateState
     * @param componentContext  上下文
     * @param isSyncCall        是否同步调用
     * @param methodCallBack    回调
     */
    @Override
    public final void execute(String methodName, Object paramsObj, ComponentIntermediateState intermediateState, ComponentContext componentContext, boolean isSyncCall, ApiResultCallback methodCallBack) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider execute: " + methodName);
            // A null methodName makes this switch throw a NullPointerException. The outer catch
            // then sends the failure message to the callback.
            switch (methodName) {
                case "preparePlayer":
                    preparePlayer(paramsObj, intermediateState, componentContext, methodCallBack);
                    break;
                case "start":
                    start(componentContext, methodCallBack);
                    break;
                case "pause":
                    pause(componentContext, methodCallBack);
                    break;
                case "seekTo":
                    seekTo(paramsObj, intermediateState, componentContext, methodCallBack);
                    break;
                // The front-end name "updateMute" maps to setVolume, which only switches between
                // muted and full volume.
                case "updateMute":
                    setVolume(paramsObj, intermediateState, componentContext, methodCallBack);
                    break;
                case "isPlaying":
                    isPlaying(componentContext, methodCallBack);
                    break;
                case "getCurrentPosition":
                    getCurrentPosition(componentContext, methodCallBack);
                    break;
                case "getDuration":
                    getDuration(componentContext, methodCallBack);
                    break;
                case "release":
                    release(componentContext, methodCallBack);
                    break;
                // An unknown name is reported as a plain String result, not as an Exception, so
                // callers must check for a String here too.
                default: {
                    String msg = "Unknown method: " + methodName;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider  " + msg);
                    if (methodCallBack != null) {
                        methodCallBack.onResult(msg);
                    }
                }
            }
        } catch (Exception e) {
            // This message is sent to the callback, while the log gets the method name joined by
            // LogFormatter along with the throwable itself.
            String msg = " execute failed: " + methodName + "  Exception = " + e;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, LogFormatter.concat("VideoPlayerApiProvider execute failed: ", methodName), e);
            if (methodCallBack != null) {
                methodCallBack.onResult(msg);
            }
        }
    }
}

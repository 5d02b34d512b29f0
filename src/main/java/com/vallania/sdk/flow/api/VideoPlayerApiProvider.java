/*
 * Routes named video-player calls to a single BlurVideoView stored in the component context.
 * execute switches on the call name. preparePlayer builds the view from the "show_ad" AdResponse
 * and a container passed in by the caller, attaches listeners, queues asynchronous preparation and
 * stores the view under "temp_adPlayerView". The other operations fetch that view back through
 * getPlayerView, so preparePlayer must succeed first, and after release they report an error.
 * Results and failures reach the caller only through ApiResultCallback, as true, a value, an
 * exception, false, zero or a message string depending on the operation and path.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.view.BlurVideoView;
import com.vallania.sdk.base.common.video.view.ChangeVideoSizeTask;
import com.vallania.sdk.base.common.video.view.ErrorListener;
import com.vallania.sdk.base.common.video.view.FirstFrameListener;
import com.vallania.sdk.base.common.video.view.PauseType;
import com.vallania.sdk.base.common.video.view.PrepareTask;
import com.vallania.sdk.base.common.video.view.ProgressListener;
import com.vallania.sdk.base.common.video.view.StateChangeListener;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateRules;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter that exposes the video player operations through the ApiProvider interface.
 */
public class VideoPlayerApiProvider implements ApiProvider {



    // 定义播放方法
    public static void preparePlayer(Object paramsData, ComponentIntermediateState request, ComponentContext context, ApiResultCallback callback) {
        // The outer try turns any runtime failure into a log entry plus the exception passed to
        // the callback. This includes a ClassCastException from "show_ad" or a non-Integer
        // "surfaceType".
        try {
            Map<String, Object> playerParams = null;
            // Parameters come from paramsData when it is a Map, even if request also carries
            // "playerParams". Only otherwise is request.params consulted. The cast is unchecked,
            // so keys are assumed to be Strings.
            if (paramsData != null && paramsData instanceof Map) {
                playerParams = (Map<String, Object>) paramsData;
            } else if (request != null) {
                HashMap<String, Object> params = request.params;
                if (params != null) {
                    Object temp = params.get("playerParams");
                    if (temp != null && temp instanceof Map) {
                        playerParams = (Map<String, Object>) temp;
                    }
                }

            }

            // The checks run in order: parameter map, component context, ad response, application
            // context, media URL. Each one reports an IllegalArgumentException and returns before
            // any view is built.
            if (playerParams == null) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("PreparePlayer, param is not a map"));
                }

                return;
            }

            if (context == null) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("PreparePlayer, context is null"));
                }

                return;
            }


            // The ad must already be in the component context under "show_ad". A value of another
            // type throws here and is handled by the outer catch.
            AdResponse adResponse = (AdResponse) context.get("show_ad");
            if (adResponse == null) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("PreparePlayer, adResponse is null"));
                }

                return;
            }

            // The view is built with the application-wide Context from AppContextHolder, not with
            // anything taken from the ComponentContext.
            Context contextTemp = AppContextHolder.getInstance().getContext();



            if (contextTemp == null) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("PreparePlayer, contextTemp is null"));
                }

                return;
            }

            // The ad's media file is the only video source. Both null and "" are rejected by
            // TextUtils.isEmpty.
            String videoUrl = adResponse.getMediaFile();
            if (TextUtils.isEmpty(videoUrl)) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("PreparePlayer, videoUrl is null or empty"));
                }

                return;
            }

            Object containerView = playerParams.get("containerView");
            // The container is removed from the map before its type is checked. The caller's map
            // loses this entry even when the call then fails with the non-ViewGroup error, so
            // retrying with the same map finds no container.
            playerParams.remove("containerView");
            if (containerView != null && containerView instanceof ViewGroup) {

                // 播放相关监听器
                Object progressListenerObj = playerParams.get("progressListener");
                Object stateChangeListenerObj = playerParams.get("stateChangeListener");
                Object errorListenerObj = playerParams.get("errorListener");
                Object firstFrameObj = playerParams.get("firstFrameListener");
                Object mutedObj = playerParams.get("isMute");
                // Playback starts muted unless "isMute" is present and is a Boolean. A string such
                // as "false" leaves it muted.
                boolean muted = true;
                if (mutedObj != null && mutedObj instanceof Boolean) {
                    muted = (boolean) mutedObj;
                }

                ViewGroup adPlayerContainer = (ViewGroup) containerView;
                BlurVideoView adPlayerView = new BlurVideoView(contextTemp);
                // Only an explicit "surfaceType" entry changes the view's surface type. Otherwise
                // the view keeps its own default.
                if (playerParams.containsKey("surfaceType")) {
                    adPlayerView.setSurfaceType((Integer) playerParams.get("surfaceType"));
                }
                // For surface type 1, a ChangeVideoSizeTask is posted to run 100 ms later on the
                // view, using the width and height from the ad's VideoResponse. Without a
                // VideoResponse no resize is scheduled.
                if (adPlayerView.getSurfaceType() == 1) {
                    VideoResponse videoResponse = adResponse.getVideoResponse();
                    if (videoResponse != null) {
                        int videoW = videoResponse.getWidth();
                        int videoH = videoResponse.getHeight();
                        adPlayerView.postDelayed(new ChangeVideoSizeTask(adPlayerView, videoW, videoH), 100);
                    }
                }

                // The error listener is attached before initSurface and the prepare step. The
                // progress, state and first-frame listeners are attached only after preparation
                // has been queued.
                if (errorListenerObj != null && (errorListenerObj instanceof ErrorListener)) {
                    adPlayerView.setErrorListener((ErrorListener) errorListenerObj);
                }

                // The surface is initialised before the blur background is loaded and before the
                // player and surfaceView fields are checked below.
                adPlayerView.initSurface();
                adPlayerView.loadBlurBackground(adResponse);

                // 如果 surface 准备好之后，才开始准备和播放视频
                if (adPlayerView.player != null) {
                    // Preparation is queued only when initSurface left both a player and a
                    // surfaceView. If either is missing, nothing is prepared, yet the callback
                    // still reports true.
                    if (adPlayerView.surfaceView != null) {
                        try {
                            PrepareTask prepareTask = new PrepareTask(adPlayerView, videoUrl);
                            // PrepareTask runs on the shared ExecutorHub, so video loading happens
                            // off the calling thread.
                            ExecutorHub.INSTANCE.execute(prepareTask);
                        } catch (Exception e) {
                            // A failure to create or submit the task goes to the view's
                            // notifyError with the crash constants. It does not go to the
                            // callback, and setup continues.
                            adPlayerView.notifyError(Const.ERROR_TYPE_PLAYER_VIEW_CRASH, Const.ERROR_PLAYER_VIEW_EXTRA_CRASH_PREPARE, "VideoView Prepare Error", e);
                        }
                    }
                }

                // The mute flag is stored on the view and also applied to the player at once.
                // Volume is 0 when muted and 1 otherwise.
                adPlayerView.muted = muted;
                if (adPlayerView.player != null) {
                    adPlayerView.player.setVolume(muted ? 0.F : 1.f);
                }

                // Listener entries of the wrong type are ignored silently rather than rejected.
                if (progressListenerObj != null && progressListenerObj instanceof ProgressListener) {
                    adPlayerView.setProgressListener((ProgressListener) progressListenerObj);
                }

                if (stateChangeListenerObj != null && (stateChangeListenerObj instanceof StateChangeListener)) {
                    adPlayerView.setStateChangeListener((StateChangeListener) stateChangeListenerObj);
                }

                if (firstFrameObj != null && (firstFrameObj instanceof FirstFrameListener)) {
                    adPlayerView.setFirstFrameListener((FirstFrameListener) firstFrameObj);
                }

                // PauseType.Other is set only when HybridTemplateRules reports no native fallback
                // for this ad. Otherwise the view keeps its default pause type.
                if (!HybridTemplateRules.shouldUseNativeFallback(adResponse)) {
                    adPlayerView.setPauseType(PauseType.Other);
                }

                //将广告内容View添加到父布局中
                FrameLayout.LayoutParams adContentViewLayoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // The view fills its container on both axes. FrameLayout parameters are used
                // whatever ViewGroup subclass the container is.
                adPlayerView.setLayoutParams(adContentViewLayoutParams);
                adPlayerContainer.addView(adPlayerView);

                // Every later operation finds the view through this key. Calling preparePlayer
                // again replaces the stored reference, so later calls act only on the newest view.
                context.put("temp_adPlayerView", adPlayerView);

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider create player : " + adPlayerView);

                if (callback != null) {
                    // True means the view was built and attached, not that the video is prepared,
                    // since preparation continues on the executor.
                    callback.onResult(true);
                }
            } else {
                if (callback != null) {
                    // Reached when the container is absent or is not a ViewGroup. It has already
                    // been removed from the map at this point.
                    callback.onResult(new IllegalArgumentException("PreparePlayer, video container is null or not ViewGroup"));
                }
            }

        } catch (Exception e) {
            // Unlike seekTo and the query operations, failures here pass the exception itself to
            // the callback.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider createPlayer failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }

    }

    /**
     * getPlayerView returns either the stored view or a String describing why it is unavailable.
     * The String case is turned into an IllegalArgumentException carrying that text.
     */
    public static void start(ComponentContext context, ApiResultCallback callback) {
        try {
            Object adPlayerView = getPlayerView(context);
            if (adPlayerView instanceof String) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException(String.valueOf(adPlayerView)));
                }
            } else {
                ((BlurVideoView) adPlayerView).start();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider Player started");
                if (callback != null) {
                    callback.onResult(true);
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider start failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * The pause type is read only from request.params under "pause_type", never from paramsData.
     * Missing or wrongly typed values fall back to PauseType.Normal.
     */
    public static void pause(ComponentContext context, ComponentIntermediateState request, ApiResultCallback callback) {
        try {
            PauseType pauseType = null;
            if (request != null && request.params != null) {
                if (request.params.containsKey("pause_type") && request.params.get("pause_type") instanceof PauseType) {
                    pauseType = (PauseType) request.params.get("pause_type");
                }
            }
            Object adPlayerView = getPlayerView(context);
            if (adPlayerView instanceof String) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException(String.valueOf(adPlayerView)));
                }

                return;
            }

            if (adPlayerView instanceof BlurVideoView) {
                BlurVideoView videoView = (BlurVideoView) adPlayerView;
                // The pause type is set on every pause, so this overwrites the PauseType.Other
                // that preparePlayer may have set.
                videoView.setPauseType(pauseType != null ? pauseType : PauseType.Normal);
                videoView.pause();
            }

            // Success is logged and reported once a view was found, without checking whether
            // playback was actually running.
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
     * The parameter lookup matches updateMute: paramsData when it is a Map, otherwise the whole
     * request.params map, not a nested entry.
     */
    public static void seekTo(Object paramsData, ComponentIntermediateState request, ComponentContext context, ApiResultCallback callback) {
        try {
            Map<String, Object> paramsMap = null;
            if (paramsData != null && paramsData instanceof Map) {
                paramsMap = (Map<String, Object>) paramsData;
            } else if (request != null) {
                paramsMap = request.params;
            }


            if (paramsMap == null) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("seekTo, paramsData is null"));
                }
                return;
            }

            Object videoPercentTemp = paramsMap.get("videoPercent");
            // "videoPercent" is any Number treated as a fraction of the duration. Missing or
            // non-numeric values produce the error in the else branch.
            if (videoPercentTemp != null && videoPercentTemp instanceof Number) {
                double videoPercent = ((Number) videoPercentTemp).doubleValue();

                Object adPlayerView = getPlayerView(context);
                if (adPlayerView instanceof String) {
                    if (callback != null) {
                        callback.onResult(new IllegalArgumentException(String.valueOf(adPlayerView)));
                    }

                    return;
                }


                BlurVideoView adPlayerViewT = (BlurVideoView) adPlayerView;
                if (adPlayerViewT.player != null) {
                    long duration = adPlayerViewT.player.getDuration();
                    // The target is the fraction times the player's duration, truncated toward
                    // zero. Example: 0.25 × 40000 = 10000, and 0.3333 × 1000 = 333.3, which
                    // becomes 333. Values outside 0 to 1 are not clamped, so 1.5 × 40000 = 60000
                    // is passed as is.
                    long seekPosition = (long) (videoPercent * duration);
                    adPlayerViewT.player.seekTo(seekPosition);
                }
                // Reports true even when the view has no player and no seek took place.
                if (callback != null) {
                    callback.onResult(true);
                }


            } else {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("seekToPosition, no seekToPosition in paramsData"));
                }

            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider seekTo failed", e);
            if (callback != null) {
                // Failures here report false rather than the exception.
                callback.onResult(false);
            }

        }
    }

    /**
     * Mute changes update both the view's muted flag and, when a player exists, its volume,
     * matching what preparePlayer applied at setup.
     */
    public static void updateMute(Object paramsData, ComponentIntermediateState request, ComponentContext context, ApiResultCallback callback) {
        try {
            Map<String, Object> paramsMap = null;
            if (paramsData != null && paramsData instanceof Map) {
                paramsMap = (Map<String, Object>) paramsData;
            } else if (request != null) {
                paramsMap = request.params;
            }

            if (paramsMap == null) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("seekTo, paramsData is null"));
                }
                return;
            }

            Object muteTemp = paramsMap.get("isMute");
            // Only a Boolean "isMute" is accepted. Anything else, including a string, yields the
            // IllegalArgumentException in the else branch.
            if (muteTemp != null && muteTemp instanceof Boolean) {
                // 最终转成 float
                boolean isMute = (boolean) muteTemp;

                Object adPlayerView = getPlayerView(context);
                if (adPlayerView instanceof String) {
                    if (callback != null) {
                        callback.onResult(new IllegalArgumentException(String.valueOf(adPlayerView)));
                    }

                    return;
                }


                BlurVideoView adPlayerViewT = (BlurVideoView) adPlayerView;
                adPlayerViewT.muted = isMute;
                if (adPlayerViewT.player != null) {
                    adPlayerViewT.player.setVolume(isMute ? 0.F : 1.f);
                }
                if (callback != null) {
                    // True is reported even without a player. In that case only the muted flag on
                    // the view changed.
                    callback.onResult(true);
                }

            } else {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("updateVolume, no isMute in intermediateState"));
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider setVolume failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * A view without a player counts as not playing, so the callback gets false rather than an
     * error.
     */
    public static void isPlaying(ComponentContext context, ApiResultCallback callback) {
        try {
            Object adPlayerView = getPlayerView(context);
            if (adPlayerView instanceof String) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException(String.valueOf(adPlayerView)));
                }

                return;
            }


            BlurVideoView adPlayerViewT = (BlurVideoView) adPlayerView;
            boolean isPlaying = adPlayerViewT.player != null && adPlayerViewT.player.isPlaying();
            if (callback != null) {
                // The callback runs before the log line, so a callback that throws skips the log
                // and reaches the catch, which calls the callback again with false.
                callback.onResult(isPlaying);
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider Player , isPlaying = " + isPlaying);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider isPlaying failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }

    }

    /**
     * The position comes from the view's own getCurrentPosition, not from its player directly, and
     * is reported as a Long.
     */
    public static void getCurrentPosition(ComponentContext context, ApiResultCallback callback) {
        try {
            Object adPlayerView = getPlayerView(context);
            if (adPlayerView instanceof String) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException(String.valueOf(adPlayerView)));
                }

                return;
            }


            BlurVideoView videoView = (BlurVideoView) adPlayerView;
            long currentPosition = videoView.getCurrentPosition();
            if (callback != null) {
                callback.onResult(currentPosition);
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider Player , currentPosition = " + currentPosition);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider getCurrentPosition failed", e);
            if (callback != null) {
                // On failure the callback receives 0L, the same value a real position at the start
                // would give.
                callback.onResult(0L);
            }

        }
    }

    /**
     * Like getCurrentPosition, this reads from the view rather than from its player and reports
     * the value as a Long.
     */
    public static void getDuration(ComponentContext context, ApiResultCallback callback) {
        try {
            Object adPlayerView = getPlayerView(context);
            if (adPlayerView instanceof String) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException(String.valueOf(adPlayerView)));
                }

                return;
            }


            BlurVideoView videoView = (BlurVideoView) adPlayerView;
            long duration = videoView.getDuration();
            if (callback != null) {
                callback.onResult(duration);
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider Player , currentPosition = " + duration);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "VideoPlayerApiProvider getDuration failed", e);
            if (callback != null) {
                // On failure the callback receives 0 boxed as an Integer, whereas success passes a
                // Long.
                callback.onResult(0);
            }
        }
    }

    /**
     * The view is destroyed before its key is removed. If destroy throws, the key remains and the
     * callback receives false.
     */
    public static void release(ComponentContext context, ApiResultCallback callback) {
        try {
            Object adPlayerView = getPlayerView(context);
            if (adPlayerView instanceof String) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException(String.valueOf(adPlayerView)));
                }

                return;
            }


            BlurVideoView videoView = (BlurVideoView) adPlayerView;
            videoView.destroy();
            if (callback != null) {
                // The callback is told true before the context entry is removed, so code run from
                // the callback can still find the view through getPlayerView.
                callback.onResult(true);
            }

            if (context != null) {
                // After removal, every operation except preparePlayer gets the "not a AdVideoView"
                // message until a new player is prepared.
                context.remove("temp_adPlayerView");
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
     * Never returns null. It returns the stored BlurVideoView or one of three diagnostic Strings,
     * and callers tell the two apart with instanceof String.
     */
    public static Object getPlayerView(ComponentContext context) {
        try {
            if (context != null) {
                Object adPlayerView = context.get("temp_adPlayerView");
                // A missing entry and a value of another type both yield the same message.
                if (!(adPlayerView instanceof BlurVideoView)) {
                    return "getPlayerView, adPlayerView is not a AdVideoView";
                } else {
                    return adPlayerView;
                }
            } else {
                return "getPlayerView, context is null";
            }
        } catch (Exception e) {
            // Exceptions from the context lookup are logged only. The method then falls through to
            // the default message.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [VideoPlayerApiProvider] getPlayerView Failed: ", e));
        }

        return "getPlayerView default";
    }


    /**
     * This is the core method where the `name` is used to dispatch the call.
     */
    @Override
    public final void execute(
            String name,
            Object paramsData,
            ComponentIntermediateState request,
            ComponentContext context,
            boolean pure,
            ApiResultCallback callback) {
        // A null name makes the String switch throw a NullPointerException. That lands in this
        // catch, so the callback receives the failure message.
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider execute: " + name);

            // Each case forwards only the arguments that operation uses. The pure flag is not
            // passed to any of them.
            switch (name) {
                case "preparePlayer":
                    // 初始化播放器
                    preparePlayer(paramsData, request, context, callback);
                    break;
                case "start":
                    start(context, callback);
                    break;
                case "pause":
                    pause(context, request, callback);
                    break;
                case "seekTo":
                    seekTo(paramsData, request, context, callback);
                    break;
                case "getCurrentPosition":
                    getCurrentPosition( context, callback);
                    break;
                case "getDuration":
                    getDuration(context, callback);
                    break;
                case "updateMute":
                    updateMute(paramsData, request, context, callback);
                    break;
                case "isPlaying":
                    isPlaying(context, callback);
                    break;
                case "release":
                    release(context, callback);
                    break;
                default:
                    // Handle unknown methods
                    String message = "Unknown method: " + name;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "VideoPlayerApiProvider  " + message);
                    if (callback != null) {
                        // Unknown names are reported to the callback as a plain message String,
                        // not as an exception.
                        callback.onResult(message);
                    }
                    break;
            }
        } catch (Exception e) {
            String message = " execute failed: " + name + "  Exception = " + e;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, StringUtils.format("VideoPlayerApiProvider execute failed: ", name), e);
            if (callback != null) {
                // Failures that escape an operation reach the callback as a String that includes
                // the name and the exception text.
                callback.onResult(message);
            }
        }
    }
}

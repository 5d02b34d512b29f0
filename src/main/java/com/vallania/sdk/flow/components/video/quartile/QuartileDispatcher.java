/*
 * Sends one quartile milestone to up to three outputs chosen by mask bits: bit 1 a
 * "video_progress" track event with durations and volume, bit 2 a "video_event" ApiRequest posted
 * through the executor with the config and the matching VideoEventType, and bit 4 an OmsdkUtils
 * progress report. It holds no state beyond its three constructor inputs. Both the immediate and
 * the delayed coordinator paths call dispatch.
 */
package com.vallania.sdk.flow.components.video.quartile;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkUtils;

import org.json.JSONObject;

// 视频 Quartile 上报的"执行路径"：唯一一份统一的事件分派逻辑
// 本类不感知 path A / path B，只按 mask 派发。
//
// 持有的三项输入：
//   - ComponentContext（Metrics 与 OmSdk 上报用）
//   - MainThreadCallback（派发 video_event 请求）
//   - JSONObject 原始 config（随 video_event 请求一起派发）
public final class QuartileDispatcher {
    public final ComponentContext context;
    public final MainThreadCallback executor;
    public final JSONObject config;

    public QuartileDispatcher(ComponentContext context, MainThreadCallback executor, JSONObject config) {
        this.context = context;
        this.executor = executor;
        this.config = config;
    }

    // mask != 0 时根据 bit 派发到对应输出：1 = metrics，2 = network，4 = omsdk
    public final void dispatch(int milestone, long watchDuration, long videoDuration, boolean muted, BaseVideoView videoView, int mask) {
        // Only 25, 50 and 75 are accepted; any other value returns before logging or sending
        // anything.
        switch (milestone) {
            case 25:
            case 50:
            case 75:
                break;
            default:
                return;
        }
        // A zero mask, which a backfill task with no matching mode produces, sends nothing.
        if (mask == 0) return;
        VallaniaLog.log(CUSTOM, "[VideoQuartileDispatcher] dispatch milestone=" + milestone
                + " mask=" + mask
                + " watch=" + watchDuration
                + " duration=" + videoDuration
                + " mute=" + muted);

        // Bits are tested independently. For example, mask 5 sends metrics and OMSDK but no
        // network request, mask 3 sends metrics and network, and mask 7 sends all three.
        if ((mask & 1) != 0) {
            if (context == null) {
                VallaniaLog.log(CUSTOM, "[VideoQuartileDispatcher] skip metrics milestone=" + milestone + " (context null)");
            } else {
                // Volume is read from the view when dispatch runs, which for a delayed task is
                // later than the progress it reports; the view must be non-null whenever this
                // branch runs.
                float volume = videoView.getOutputVolume();
                TrackManager.getInstance().track(new TrackEventData(context, "video_progress")
                        .putData("progress", milestone)
                        .putExtraData("actual_video_duration", videoDuration)
                        .putExtraData("watch_duration", watchDuration)
                        .putExtraData("volume", volume));
            }
        }

        if ((mask & 2) != 0) {
            // Maps 25, 50 and 75 to firstQuartile, midpoint and thirdQuartile; the null check only
            // matters for values the filter above already rejects.
            VideoEventType vastVideoEvent = null;
            switch (milestone) {
                case 25:
                    vastVideoEvent = VideoEventType.firstQuartile;
                    break;
                case 50:
                    vastVideoEvent = VideoEventType.midpoint;
                    break;
                case 75:
                    vastVideoEvent = VideoEventType.thirdQuartile;
                    break;
            }
            if (vastVideoEvent != null) {
                ApiRequest request = new ApiRequest();
                request.type = "video_event";
                // The config object and the event enum go into the request params as they are; the
                // executor handles the request from there.
                request.params.put("config", config);
                request.params.put("video_event", vastVideoEvent);
                executor.post(request);
            }
        }

        if ((mask & 4) != 0) {
            // OMSDK receives the same percentage as the milestone, together with the video
            // duration and mute state captured by the caller.
            int omsdkQuartile = 0;
            switch (milestone) {
                case 25:
                    omsdkQuartile = 25;
                    break;
                case 50:
                    omsdkQuartile = 50;
                    break;
                case 75:
                    omsdkQuartile = 75;
                    break;
            }
            if (omsdkQuartile > 0) {
                OmsdkUtils.reportVideoProgress(context, omsdkQuartile, videoDuration, muted);
            }
        }
    }
}

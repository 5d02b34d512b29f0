/*
 * Reports which tracking-URL sources are empty for the ad stored under the "show_ad" key of a
 * ComponentContext, as a comma-separated list of node numbers. Both static methods work the same
 * way. Each picks a branch by ad type and adds 1 for missing video trackers, 2 for missing
 * top-level URLs and 3 for missing native trackers, then joins the numbers. Any exception,
 * including a bad cast, is logged and yields an empty string.
 */
package com.vallania.sdk.base.common;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.NativeResponse;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.ArrayList;

public abstract class ExtendHelper {

    /**
     * 获取 Impression 流转环节的异常字符串 (例如 "1,2,3")
     */
    public static String getImpressionIreValue(ComponentContext bundle) {
        // The try also covers the cast below: a value under "show_ad" that is not an AdResponse
        // throws ClassCastException, which the catch turns into an empty string.
        try {
            if (bundle == null) return "";

            AdResponse response = (AdResponse) bundle.get("show_ad");
            if (response == null) return "";

            String[] imgImpUrls = response.getImpurls();
            ArrayList<Integer> errorNodes = new ArrayList<>();

            // The flags are tested in the order video, image, web video, so if several are true
            // the native-video branch wins and the others are skipped.
            boolean isVideo = response.isNativeVideoType();
            boolean isImg = response.isNativeImageType();
            boolean isWebVideo = response.isNonNativeVideoType();

            if (isVideo) {
                VideoResponse videoResponse = response.getVideoResponse();
                NativeResponse nativeResponse = response.getNativeResponse();

                // Within a branch the checks run in ascending node order, so the output is always
                // sorted. For example, a native video with top-level URLs present, no video
                // trackers and a null native response collects [1, 3] and returns "1,3".
                if (videoResponse == null || videoResponse.getImpTrackers() == null || videoResponse.getImpTrackers().length == 0)
                    errorNodes.add(1);
                if (imgImpUrls == null || imgImpUrls.length == 0) errorNodes.add(2);
                if (nativeResponse == null || nativeResponse.getImpTrackers() == null || nativeResponse.getImpTrackers().length == 0)
                    errorNodes.add(3);
            } else if (isImg) {
                NativeResponse nativeResponse = response.getNativeResponse();
                if (imgImpUrls == null || imgImpUrls.length == 0) errorNodes.add(2);
                if (nativeResponse == null || nativeResponse.getImpTrackers() == null || nativeResponse.getImpTrackers().length == 0)
                    errorNodes.add(3);
            } else if (isWebVideo) {
                VideoResponse videoResponse = response.getVideoResponse();
                if (videoResponse == null || videoResponse.getImpTrackers() == null || videoResponse.getImpTrackers().length == 0)
                    errorNodes.add(1);
                if (imgImpUrls == null || imgImpUrls.length == 0) errorNodes.add(2);
            } else {
                // Ad types matching none of the three flags are checked only for top-level
                // impression URLs, so the result is either "" or "2".
                if (imgImpUrls == null || imgImpUrls.length == 0) errorNodes.add(2);
            }

            // An empty string here means nothing is missing, but the early returns and the catch
            // also give "", so an empty result can mean either no gaps or no data.
            if (errorNodes.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            // The separator is written before every element except the first, so there is never a
            // trailing comma.
            for (int i = 0; i < errorNodes.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(errorNodes.get(i));
            }
            return sb.toString();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ExtendHelper] getImpIreValue Failed: ", e));
            return "";
        }
    }

    /**
     * 获取 Click 流转环节的异常字符串 (例如 "1,3")
     */
    public static String getClickCreValue(ComponentContext bundle) {
        try {
            if (bundle == null) return "";

            // Same lookup and cast as the impression method; the checks below mirror it, with
            // click URLs and click trackers in place of impression ones.
            AdResponse response = (AdResponse) bundle.get("show_ad");
            if (response == null) return "";

            String[] clickUrls = response.getClickUrls();
            ArrayList<Integer> errorNodes = new ArrayList<>();

            boolean isVideo = response.isNativeVideoType();
            boolean isImg = response.isNativeImageType();
            boolean isWebVideo = response.isNonNativeVideoType();

            // Node numbers refer to the same sources as for impressions: 1 is video click
            // trackers, 2 is top-level click URLs and 3 is native click trackers.
            if (isVideo) {
                VideoResponse videoResponse = response.getVideoResponse();
                NativeResponse nativeResponse = response.getNativeResponse();

                if (videoResponse == null || videoResponse.getClickTrackers() == null || videoResponse.getClickTrackers().length == 0)
                    errorNodes.add(1);
                if (clickUrls == null || clickUrls.length == 0) errorNodes.add(2);
                if (nativeResponse == null || nativeResponse.getClickTrackers() == null || nativeResponse.getClickTrackers().length == 0)
                    errorNodes.add(3);
            } else if (isImg) {
                NativeResponse nativeResponse = response.getNativeResponse();
                if (clickUrls == null || clickUrls.length == 0) errorNodes.add(2);
                if (nativeResponse == null || nativeResponse.getClickTrackers() == null || nativeResponse.getClickTrackers().length == 0)
                    errorNodes.add(3);
            } else if (isWebVideo) {
                VideoResponse videoResponse = response.getVideoResponse();
                if (videoResponse == null || videoResponse.getClickTrackers() == null || videoResponse.getClickTrackers().length == 0)
                    errorNodes.add(1);
                if (clickUrls == null || clickUrls.length == 0) errorNodes.add(2);
            } else {
                if (clickUrls == null || clickUrls.length == 0) errorNodes.add(2);
            }

            if (errorNodes.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < errorNodes.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(errorNodes.get(i));
            }
            return sb.toString();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ExtendHelper] getClickCreValue Failed: ", e));
            return "";
        }
    }
}

/*
 * Tries to open the Play Store inline-install overlay for an interstitial-video or rewarded ad,
 * and succeeds at most once per flow context. tryOpen runs a chain of checks and returns false at
 * the first one that fails. Failures about the activity, an installed app or intent resolution are
 * tracked as error events through reportOpenError. A successful launch is marked in the context
 * and tracked as a success.
 */
package com.vallania.sdk.flow.inlineinstall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ActivityStartHelper;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public abstract class InlineInstallAutoOpener {

    /**
     * Stored in the ComponentContext after a successful launch; while present, later tryOpen calls
     * on the same context return false.
     */
    private static final String KEY_INLINE_INSTALL_OPENED = "inline_install_opened";

    public static boolean tryOpen(ComponentContext componentContext,
                                  Activity activity,
                                  AdResponse adResponse,
                                  String sceneId) {
        // A missing context or response, the opened flag, the feature switch, the ad type or an
        // empty inline-install URL ends the attempt quietly with no tracking. Only the checks from
        // the activity onward report errors.
        if (componentContext == null || adResponse == null) {
            return false;
        }
        try {
            if (componentContext.containsKey(KEY_INLINE_INSTALL_OPENED)) {
                return false;
            }
            if (!adResponse.getEnableAutoOpenInlineInstall()) {
                return false;
            }
            if (!adResponse.isInterstitialVideoType() && !adResponse.isRewardAdType()) {
                return false;
            }
            VideoResponse videoResponse = adResponse.getVideoResponse();
            if (videoResponse == null) {
                return false;
            }
            if (TextUtils.isEmpty(videoResponse.getClickInlineInstallUrl())) {
                return false;
            }
            // A null, finishing or destroyed activity cannot launch the overlay, so each case is
            // tracked with its own reason.
            if (activity == null) {
                reportOpenError(componentContext, sceneId, "activity is null");
                return false;
            }
            if (activity.isFinishing()) {
                reportOpenError(componentContext, sceneId, "activity isFinishing");
                return false;
            }
            if (activity.isDestroyed()) {
                reportOpenError(componentContext, sceneId, "activity is Destroyed");
                return false;
            }
            // If the ad's bundle is already installed, there is nothing to install.
            if (ActivityStartHelper.isAppInstalled(activity, adResponse.getBundle())) {
                reportOpenError(componentContext, sceneId, "app is installed");
                return false;
            }
            // The intent is pinned to the store package and carries overlay and caller extras.
            // resolveActivity returns null when no activity in that package handles the URL, for
            // example when the store app is absent.
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(videoResponse.getClickInlineInstallUrl()));
            intent.putExtra("overlay", true);
            intent.putExtra("callerId", activity.getPackageName());
            intent.setPackage("com.android.vending");
            // 判断是否支持
            if(intent.resolveActivity(activity.getPackageManager()) == null) {
                reportOpenError(componentContext, sceneId, "package not supported");
                return false;
            }
            // The flag is set only after the launch call returns. If startActivityForResult
            // throws, the catch tracks the error and the flag stays unset, so a later call may try
            // again.
            activity.startActivityForResult(intent,803803);
            componentContext.put(KEY_INLINE_INSTALL_OPENED, Boolean.TRUE);
            try {
                // A tracking failure is swallowed so it cannot turn a successful open into a false
                // result.
                TrackManager.getInstance().track(new TrackEventData(componentContext, "auto_show_inline_install")
                        .putData("status", "success")
                        .putData("scene_id", sceneId));
            } catch (Throwable ignored) {
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "InlineInstallAutoOpener: opened at stage=" + sceneId);
            return true;
        } catch (Throwable th) {
            // Any unexpected throw is tracked with its message, which may be null, and logged; the
            // method then returns false.
            reportOpenError(componentContext, sceneId, th.getMessage());
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> InlineInstallAutoOpener.tryOpen Failed: ", th));
        }
        return false;
    }
    /**
     * Sends an auto_show_inline_install event with status error, the scene id and the reason. A
     * null context skips it, and tracking failures are ignored.
     */
    public static void reportOpenError(ComponentContext componentContext, String sceneId, String error) {
        if (componentContext == null) {
            return;
        }
        try {
            TrackManager.getInstance().track(new TrackEventData(componentContext, "auto_show_inline_install")
                    .putData("status", "error")
                    .putData("scene_id", sceneId)
                    .putData("error_msg", error));
        } catch (Throwable ignored) {
        }
    }
}

/*
 * Decides whether to open the Play Store inline install overlay for an interstitial video or
 * reward ad, and opens it at most once per FlowContext. tryOpen runs a fixed chain of checks and
 * returns false at the first that fails. Checks on the ad itself fail silently, while later
 * failures send an error tracking event through reportError: activity state, app already
 * installed, the store unable to handle the intent, or any thrown error. On success it starts the
 * store activity, marks the context as opened and sends a success event.
 */
package com.vallania.sdk.flow.inlineinstall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.ErrorMessages;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AppUtil;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

/**
 * Inline Install automatic opening logic
 */
public abstract class InlineInstallAutoOpener {
    /**
     * Inline install open requestCode
     */
    private static final int REQUEST_CODE_OPEN_INLINE_INSTALL = 803803;

    /**
     * Stored in the FlowContext only after startActivityForResult returns; if the start throws,
     * the flag stays unset and a later call may try again.
     */
    private static final String OPENED_KEY = "inline_install_opened";

    /**
     * Attempt to automatically open Inline Install
     */
    public static boolean tryOpen(FlowContext flowContext, Activity activity, AdResponse adResponse, String sceneId) {
        try {
            // From here through the install URL check, failures return false without any tracking
            // event.
            if (flowContext == null || adResponse == null ) {
                return false;
            }
            if (flowContext.getBoolean(OPENED_KEY)) {
                return false;
            }

            boolean isEnable = adResponse.getEnableAutoOpenInlineInstall();
            if (!isEnable) {
                return false;
            }

            if ( !(adResponse.isInterstitialVideoType() || adResponse.isRewardAdType()) ) {
                return false;
            }

            VideoResponse videoResponse = adResponse.getVideoResponse();
            if (videoResponse == null) {
                return false;
            }

            if (TextUtils.isEmpty(videoResponse.getClickInlineInstallUrl())) {
                return false;
            }

            if (activity == null) {
                reportError(flowContext, sceneId, "activity is null");
                return false;
            }

            if (activity.isFinishing()) {
                reportError(flowContext, sceneId, "activity isFinishing");
                return false;
            }

            if (activity.isDestroyed()) {
                reportError(flowContext, sceneId, "activity is Destroyed");
                return false;
            }

            // If the ad's bundle is already installed, the store page is not opened and an error
            // event is sent.
            boolean isAppInstalled = AppUtil.isAppInstalled(activity, adResponse.getBundle());
            if (isAppInstalled) {
                reportError(flowContext, sceneId, "app is installed");
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(videoResponse.getClickInlineInstallUrl()));
            intent.putExtra("overlay", true);
            intent.putExtra("callerId", activity.getPackageName());
            // Naming the store package limits resolution to that app; resolveActivity returns null
            // when it is absent or cannot handle the URL, which is reported as package not
            // supported.
            intent.setPackage("com.android.vending");

            boolean isCanGoStore = intent.resolveActivity(activity.getPackageManager()) != null;
            if (!isCanGoStore) {
                reportError(flowContext, sceneId, "package not supported");
                return false;
            }

            activity.startActivityForResult(intent, REQUEST_CODE_OPEN_INLINE_INSTALL);
            flowContext.put(OPENED_KEY, Boolean.TRUE);
            // A tracking failure is ignored here so it cannot turn an already opened store page
            // into a false return.
            try {
                TrackManager.getInstance().dispatchEvent(new TrackEvent(flowContext, "auto_show_inline_install")
                        .addParam("status", "success")
                        .addParam("scene_id", sceneId)
                );
            } catch (Throwable e) {}
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "InlineInstallAutoOpener: opened at stage=" + sceneId);
            return true;
        } catch (Throwable e) {
            // Any Throwable from the checks or the start lands here; getMessage may be null, and
            // that null is then sent as error_msg.
            reportError(flowContext, sceneId, e.getMessage());
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessages.format("    >> InlineInstallAutoOpener.tryOpen Failed: ", e));
            return false;
        }
    }

    /**
     * Does nothing when flowContext is null, and swallows any tracking failure so that callers on
     * error paths are not interrupted.
     */
    public static void reportError(FlowContext flowContext, String scene, String info) {
        try {
            if (flowContext != null) {
                TrackManager.getInstance().dispatchEvent(new TrackEvent(flowContext, "auto_show_inline_install")
                        .addParam("status", "error")
                        .addParam("scene_id", scene)
                        .addParam("error_msg", info)
                );
            }
        } catch (Throwable e) {}
    }


}

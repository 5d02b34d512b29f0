/*
 * Applies an MRAID ad's orientation properties to the host activity and later puts back the
 * orientation the activity requested before the first change. applyOrientation reads
 * forceOrientation and allowOrientationChange from the bridge. getCurrentOrientation and
 * isOrientationLocked answer queries from the context's configuration and the system auto-rotate
 * setting. update, getOrientation, isLocked and unregister simply delegate to those four methods.
 * restoreOrientation does nothing unless applyOrientation has run at least once with a non-null
 * activity and bridge.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;

import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.OrientationProperties;

/**
 * 方向控制器
 */
public final class OrientationController {

    public final Context context;

    /**
     * Supplies the activity for restoreOrientation, while applyOrientation uses the activity
     * passed to it.
     */
    public final MraidAdView activityHolder;

    /** -32768 means no orientation has been saved yet. */
    public int savedOrientation = -32768;

    public OrientationController(MraidAdView activityHolder, Context context) {
        this.activityHolder = activityHolder;
        this.context = context;
    }

    /**
     * Apply the orientation properties to the activity.
     */
    public final void applyOrientation(Activity activity, MraidBridge bridge) {
        if (activity == null || bridge == null) return;

        // Only the first apply records the value. For example, if the activity requested -1
        // (unspecified) and the ad then forced landscape, a second apply would otherwise save
        // landscape and the restore would never return to -1.
        if (savedOrientation == -32768) {
            savedOrientation = activity.getRequestedOrientation();
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 getOrientationProperties: " + bridge.orientationProperties);

        OrientationProperties props = bridge.orientationProperties;
        int forceOrientation = props.forceOrientation;
        boolean allowOrientationChange = props.allowOrientationChange;

        if (allowOrientationChange) {
            // Indices other than 0 to 2 match no case, so the requested orientation is left as it
            // was.
            switch (CampaignUtils.ordinal(forceOrientation)) {
                case 0:
                    // Portrait
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 1:
                    // Landscape
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 2:
                    // None => follow the sensor
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
            }
        } else {
            // Lock to the current or forced orientation
            switch (CampaignUtils.ordinal(forceOrientation)) {
                case 0:
                    // Lock to portrait
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 1:
                    // Lock to landscape
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                // Unlike the same index in the branch above, which follows the sensor, this pins
                // whatever the configuration currently reports. An undefined configuration
                // orientation falls back to NOSENSOR.
                case 2:
                    // Lock to current orientation
                    int currentOrientation = activity.getResources().getConfiguration().orientation;
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                    break;
            }
        }
    }

    /**
     * Restore the orientation to what it was before the ad changed it.
     */
    public final void restoreOrientation() {
        try {
            Activity activity = activityHolder.getActivity();
            // savedOrientation is not reset afterwards, so a second restore sets the same value
            // again.
            if (activity != null && savedOrientation != -32768) {
                activity.setRequestedOrientation(savedOrientation);
            }
        } catch (Throwable ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " restoreOrientation error: " + ex);
        }
    }

    /**
     * Get the current device orientation.
     */
    public final String getCurrentOrientation() {
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        try {
            // If reading the configuration throws, the portrait default above is kept.
            orientation = context.getResources().getConfiguration().orientation;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " getCurrentOrientation error: " + e);
        }
        // Any value other than portrait, including an undefined orientation, is reported as
        // "landscape".
        return (orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape";
    }

    /**
     * Check if the device orientation is locked.
     */
    public final boolean isOrientationLocked() {
        // A missing context counts as locked.
        if (null == context) return true;
        try {
            // An auto-rotate value of 0 means rotation is off. A missing setting also defaults to
            // 0, and any exception falls through to true, so unknown cases report locked.
            int rotation = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION,
                    0
            );
            return rotation == 0;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " isOrientationLocked error: " + e);
        }
        return true;
    }

    public final void update(Activity activity, MraidBridge bridge) {
        applyOrientation(activity, bridge);
    }

    public final String getOrientation() {
        return getCurrentOrientation();
    }

    public final boolean isLocked() {
        return isOrientationLocked();
    }

    public final void unregister() {
        restoreOrientation();
    }
}

package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;

import com.vallania.sdk.ads.banner.BannerErrorFormatter;
import com.vallania.sdk.base.common.ErrorFormatter;
import com.vallania.sdk.base.common.campaign.OrientationMapper;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.OrientationSpec;

/**
 * Handles MRAID orientation properties and current-orientation queries
 * for the host Activity.
 */
public final class OrientationController {

    public final Context context;
    public final ActivityProvider bridge;

    /** Orientation saved before the first applyOrientation call; -32768 while nothing is saved. */
    public int savedOrientation = -32768;

    public OrientationController(ActivityProvider bridge, Context context) {
        this.bridge = bridge;
        this.context = context;
    }

    /**
     * Applies the orientation properties carried by a bridge request.
     *
     * @param activity the current host Activity (may be {@code null}; call is ignored)
     * @param req      the bridge request carrying the {@link OrientationSpec}
     */
    public final void applyOrientation(Activity activity, BridgeRequest req) {
        // Checked before saving, so a null call never records an orientation.
        if (activity == null || req == null) return;
        // Only the first call saves, so later calls cannot overwrite the Activity's original
        // orientation. The value is never reset, even by restoreOrientation.
        if (savedOrientation == -32768) {
            savedOrientation = activity.getRequestedOrientation();
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "Bridge-V2 getOrientationProperties: " + req.orientation);
        // Assumes a non-null req carries a non-null spec.
        OrientationSpec op = req.orientation;
        final int orientation = op.orientation;
        // map() yields the ordinal of the requested orientation
        if (op.forceOrientation) {
            // Forced: 0 and 1 lock portrait or landscape, 2 follows the sensor, and any other
            // value leaves the orientation unchanged.
            switch (OrientationMapper.map(orientation)) {
                case 0: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
                case 1: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
                case 2: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); break;
            }
        } else {
            switch (OrientationMapper.map(orientation)) {
                case 0: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
                case 1: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
                // Not forced: 2 locks whatever the device shows now instead of following the
                // sensor.
                case 2: {
                    int deviceOrientation = activity.getResources().getConfiguration().orientation;
                    if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    break;
                }
            }
        }
    }

    /**
     * Restores the Activity's requested orientation to what it was before the
     * first {@link #applyOrientation} call.
     */
    public final void restoreOrientation() {
        try {
            Activity activity = bridge.getActivity();
            if (activity == null) return;
            // If applyOrientation never saved a value, the Activity is left as it is.
            if (savedOrientation != -32768) {
                activity.setRequestedOrientation(savedOrientation);
            }
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format(" restoreOrientation error: ", t));
        }
    }

    /**
     * Returns the current device screen orientation as {@code "portrait"} or
     * {@code "landscape"}.
     */
    public final String getCurrentOrientation() {
        // Falls back to portrait if reading the configuration throws.
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        try {
            orientation = context.getResources().getConfiguration().orientation;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerErrorFormatter.format(" getCurrentOrientation error: ", e));
        }
        // Every value other than portrait, including undefined, is reported as "landscape".
        return orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
    }

    /**
     * Returns {@code true} if the device's auto-rotate setting is disabled,
     * meaning the orientation cannot change automatically.
     */
    public final boolean isOrientationLocked() {
        // No context counts as locked, as does any failure reading the setting.
        if (context == null) return true;
        try {
            // A missing setting reads as 0, which is treated as locked.
            int rotation = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION,
                    0);
            return rotation == 0;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerErrorFormatter.format(" isOrientationLocked error: ", e));
            return true;
        }
    }
}

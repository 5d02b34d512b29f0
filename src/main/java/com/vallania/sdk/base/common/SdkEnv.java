package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.track.db.TrackDao;

/**
 * The SDK's process-wide environment set by SdkInitTask: the context and the one track database
 * that every track reporter shares.
 */
public final class SdkEnv {
    public volatile Context context;
    public volatile TrackDao trackDao;
}

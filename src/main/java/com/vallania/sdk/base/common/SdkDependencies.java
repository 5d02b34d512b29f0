/*
 * Mutable holder for a Context and a TrackDao, both null until assigned.
 */
package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.track.db.TrackDao;

public final class SdkDependencies {
    public Context context;
    public TrackDao trackDatabase;
}

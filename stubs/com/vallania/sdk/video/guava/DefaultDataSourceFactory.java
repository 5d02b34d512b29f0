package com.vallania.sdk.video.guava;

import android.content.Context;

/**
 * Stand-in for ExoPlayer's DefaultDataSourceFactory: keeps the context and user agent.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    public final android.content.Context context;
    public final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }
}

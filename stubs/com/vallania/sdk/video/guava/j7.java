package com.vallania.sdk.video.guava;

import android.content.Context;

/**
 * Stand-in for ExoPlayer's DefaultDataSourceFactory (j7): keeps the context and user agent.
 */
public final class j7 implements c6 {
    public final android.content.Context a;
    public final String b;

    public j7(Context context, String userAgent) {
        this.a = context;
        this.b = userAgent;
    }
}

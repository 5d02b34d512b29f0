/*
 * Immutable record of a lost WebView render process. It keeps the RenderProcessGoneDetail
 * alongside the renderer priority, exit code, reason, crash flag and a tag, and type() reports the
 * fixed event type 2.
 */
package com.vallania.sdk.base.common.mraid.v2.event;

import android.webkit.RenderProcessGoneDetail;

public final class RenderProcessGoneEvent implements MraidEvent {
    public final int rendererPriority;
    public final RenderProcessGoneDetail detail;
    public final int exitCode;
    public final String reason;
    public final boolean didCrash;
    public final String tag;


    public RenderProcessGoneEvent(int rendererPriority, RenderProcessGoneDetail detail, int exitCode, String reason, boolean didCrash, String tag) {
        this.rendererPriority = rendererPriority;
        this.detail = detail;
        this.exitCode = exitCode;
        this.reason = reason;
        this.didCrash = didCrash;
        this.tag = tag;
    }

    @Override
    public int type() {
        return 2;
    }
}

/*
 * Immutable event value that bundles a WebView render-process-gone detail with a process id,
 * priority, message, crash flag and location string. Each field is set once in the constructor.
 */
package com.vallania.sdk.base.common.mraid.v2.event;

import android.webkit.RenderProcessGoneDetail;

/**
 * Event carrying the details of a WebView render process that has gone away.
 */
public final class RenderProcessGoneEvent implements MraidEvent {

    public final int processId;

    public final RenderProcessGoneDetail detail;
    public final int priority;
    public final String message;
    public final boolean crashed;
    public final String location;

    public RenderProcessGoneEvent(int processId, RenderProcessGoneDetail detail, int priority, String message, boolean crashed, String location) {
        this.processId = processId;
        this.detail = detail;
        this.priority = priority;
        this.message = message;
        this.crashed = crashed;
        this.location = location;
    }

    @Override
    public int getEventType() {
        // Constant type code that does not depend on any field.
        return 2;
    }
}

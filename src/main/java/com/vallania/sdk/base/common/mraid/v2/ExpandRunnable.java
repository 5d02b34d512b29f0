/*
 * Captures a layout manager and the arguments of one open call, then makes that call later when
 * the task runs.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;

/**
 * Holds expand arguments so applyExpandState can run later on whichever thread runs this task.
 */
public final class ExpandRunnable implements Runnable {
    public final Context context;
    public final boolean useTwoPart;
    public final int expandState;
    public final MraidLayoutManager controller;

    public ExpandRunnable(MraidLayoutManager host, Context context, boolean useTwoPart,
                          int expandState) {
        this.controller = host;
        this.context = context;
        this.useTwoPart = useTwoPart;
        this.expandState = expandState;
    }

    @Override
    public final void run() {
        // This is the same open call that MraidAdView's layout refresh makes directly with the
        // transition flag and the current session's state.
        this.controller.open(this.context, this.useTwoPart, this.expandState);
    }
}

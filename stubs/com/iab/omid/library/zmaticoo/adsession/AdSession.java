/*
 * Stand-in for the IAB Open Measurement SDK (OMSDK, com.iab.omid.library.*), which is not served
 * on Maven Central. Only the classes and members the SDK calls are here. Sessions accept the calls
 * and record them (AdSession#events) instead of measuring.
 */
package com.iab.omid.library.zmaticoo.adsession;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSession {
    public final AdSessionConfiguration configuration;
    public final AdSessionContext context;
    /** Every call the session accepted, in order (e.g. "start", "impressionOccurred"). */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public final List<View> friendlyObstructions = new ArrayList<>();
    private WeakReference<View> adView = new WeakReference<>(null);
    private boolean started;
    private boolean finished;
    boolean hasAdEvents;
    boolean hasMediaEvents;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    /**
     * Unlike OMSDK, which throws when createAdSession is called before Omid.activate, this stub
     * builds a session whatever Omid.isActive() returns.
     */
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("configuration and context are required");
        }
        return new AdSession(configuration, context);
    }

    public void start() {
        if (!started && !finished) {
            started = true;
            events.add("start");
        }
    }

    public void finish() {
        if (!finished) {
            finished = true;
            adView.clear();
            friendlyObstructions.clear();
            events.add("finish");
        }
    }

    public void registerAdView(View view) {
        if (!finished) {
            adView = new WeakReference<>(view);
            events.add("registerAdView");
        }
    }

    public View getAdView() {
        return adView.get();
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
        if (finished) {
            return;
        }
        if (view == null) {
            throw new IllegalArgumentException("FriendlyObstruction is null");
        }
        if (!friendlyObstructions.contains(view)) {
            friendlyObstructions.add(view);
        }
    }

    public void removeAllFriendlyObstructions() {
        if (!finished) {
            friendlyObstructions.clear();
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    void record(String event) {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        events.add(event);
    }
}

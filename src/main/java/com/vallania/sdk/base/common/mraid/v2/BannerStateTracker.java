package com.vallania.sdk.base.common.mraid.v2;

import android.webkit.RenderProcessGoneDetail;

import com.vallania.sdk.base.common.StringUtil;
import com.vallania.sdk.base.common.banner.BannerListener;
import com.vallania.sdk.base.common.banner.ReadWriteFlags;
import com.vallania.sdk.base.common.banner.StateBannerListener;
import com.vallania.sdk.base.common.campaign.OrientationMapper;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.StateNames;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * Tracks the ad's MRAID state for a single ad session and forwards state
 * changes, impression conditions and errors to the {@link BannerListener}.
 */
public final class BannerStateTracker {

    public final MraidAdConfig config;
    public final BannerCallbacks listener;

    /** Passed with the error callback while the ad is visible. */
    public boolean closeRequested = false;

    /** Set by {@link #onError} so the error callbacks fire only once. */
    public volatile boolean destroyed = false;

    /** Visibility reported for closeable ads, see {@link #isVisible()}. */
    public boolean visibleOnScreen = false;

    /** Impression conditions consulted by {@link #isConditionMet()}. */
    public final ReadWriteFlags conditions = new ReadWriteFlags();

    public boolean clicked = false;

    public boolean finished = false;

    public boolean loaded = false;

    public BannerStateTracker(MraidAdConfig config, BannerCallbacks listener) {
        this.config = config;
        this.listener = listener;
    }

    /**
     * Sets the request's state, pushes it to the MRAID JS side, and fires
     * {@code StateBannerListener.onStateChanged()} if the state actually changed.
     *
     * @param s       the new state constant (see {@link StateNames})
     * @param request the current bridge request
     */
    public final void setState(int s, BridgeRequest request) {
        if (request == null) return;
        // Read before the write below so the change check compares against the previous state.
        int lastState = request.getState();
        // The state is stored and pushed to JS only when isAllowed() is false.
        if (!request.isAllowed()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setState: ".concat(StateNames.nameOf(s)));
            request.state = s;

            String name = "loading";
            // Values map() does not place in 0..4 are pushed as "loading".
            switch (OrientationMapper.map(s)) {
                case 0:
                    name = "loading";
                    break;
                case 1:
                    name = "default";
                    break;
                case 2:
                    name = "expanded";
                    break;
                case 3:
                    name = "resized";
                    break;
                case 4:
                    name = "hidden";
                    break;
                default:
                    break;
            }
            request.webView.runJavascript(StringUtil.concat("mraid.setState('", name, "');"));
        }

        BannerListener current;
        // Fires whenever s differs from the earlier state, even if the write above was skipped,
        // and only for StateBannerListener.
        if (lastState != s && (current = listener.listener) instanceof StateBannerListener) {
            ((StateBannerListener) current).onStateChanged(s);
        }
    }

    /**
     * False once an error has been reported or when there is no response. Closeable ads need only
     * the impressed flag; "finish_and_imp" needs the full impression check; all others need
     * finished. Flags are read under the read lock.
     */
    public final boolean isConditionMet() {
        if ((destroyed))
            return false;

        final MraidAdConfig mraidAdConfig = this.config;
        AdResponse response = mraidAdConfig.response;
        if (response == null) {
            return false;
        }

        if (mraidAdConfig.closeable) {
            conditions.lock.readLock().lock();
            try {
                return conditions.impressed;
            } finally {
                conditions.lock.readLock().unlock();
            }
        }

        if ("finish_and_imp".equals(response.getImpConditionType())) {
            return conditions.isImpressionComplete();
        }

        conditions.lock.readLock().lock();
        try {
            return conditions.finished;
        } finally {
            conditions.lock.readLock().unlock();
        }
    }

    /**
     * Returns {@code true} if the ad view is currently visible.
     *
     * <p>For closeable ads, uses the {@link #visibleOnScreen} flag;
     * otherwise always returns {@code true}.
     */
    public final boolean isVisible() {
        return config.closeable ? visibleOnScreen : true;
    }

    /**
     * Fires the appropriate error callback on the ad listener, at most once.
     *
     * @param errCode  the component error describing what failed
     * @param detail   the render-process-gone details, or {@code null}
     */
    public final void onError(ComponentError errCode, RenderProcessGoneDetail detail) {
        // Set before any callback runs, so a later or nested call returns here and no second error
        // is reported.
        if (destroyed) return;
        destroyed = true;
        // Render-process loss takes priority over the error-code callbacks.
        if ((detail != null)) {
            boolean visible = isVisible();
            BannerListener current = listener.listener;
            if (current != null) {
                current.onRenderProcessGone(detail, visible);
            }
        } else if ((isVisible())) {
            // isVisible() is already true here, so this equals closeRequested.
            boolean closed = isVisible() && closeRequested;
            BannerListener current = listener.listener;
            if (current != null) {
                current.onError(errCode, closed);
            }
        } else {
            // Not visible: the single-argument callback, with no close flag.
            BannerListener current = listener.listener;
            if (current != null) {
                current.onError(errCode);
            }
        }
    }
}

package com.vallania.sdk.video.exo;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ExoPlayer's Timeline: a list of windows, one period each. EMPTY has no window;
 * single(uid) is the one-window timeline of one media source.
 */
public abstract class Timeline {
    public static final Timeline EMPTY = new Windows(Collections.emptyList());

    /** Stand-in for Timeline.Period. */
    public static final class Period {
        public int windowIndex;
        public Object uid;
    }

    public abstract int getWindowCount();

    public abstract Object getUidOfPeriod(int periodIndex);

    public boolean isEmpty() {
        return getWindowCount() == 0;
    }

    /**
     * An unknown or null uid gives window 0 here, whereas ExoPlayer's lookup would get period
     * index -1.
     */
    public Period getPeriodByUid(Object uid, Period period) {
        period.uid = uid;
        period.windowIndex = 0;
        for (int i = 0; i < getWindowCount(); i++) {
            if (uid != null && uid.equals(getUidOfPeriod(i))) {
                period.windowIndex = i;
            }
        }
        return period;
    }

    public static Timeline single(Object uid) {
        return new Windows(Collections.singletonList(uid));
    }

    private static final class Windows extends Timeline {
        private final List<Object> uids;

        Windows(List<Object> uids) {
            this.uids = uids;
        }

        @Override
        public int getWindowCount() {
            return uids.size();
        }

        @Override
        public Object getUidOfPeriod(int periodIndex) {
            return uids.get(periodIndex);
        }
    }
}

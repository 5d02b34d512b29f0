package com.vallania.sdk.video.exo;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ExoPlayer's Timeline (s2): a list of windows, one period each. c() isEmpty,
 * a(uid, period) getPeriodByUid (the period's c is its window index). EMPTY has no window;
 * single(uid) is the one-window timeline of one media source.
 */
public abstract class s2 {
    public static final s2 EMPTY = new Windows(Collections.emptyList());

    /** Stand-in for Timeline.Period: {@code c} is the window index. */
    public static final class Period {
        public int c;
        public Object uid;
    }

    public abstract int windowCount();

    public abstract Object uid(int windowIndex);

    public boolean c() {
        return windowCount() == 0;
    }

    public Period a(Object uid, Period period) {
        period.uid = uid;
        period.c = 0;
        for (int i = 0; i < windowCount(); i++) {
            if (uid != null && uid.equals(uid(i))) {
                period.c = i;
            }
        }
        return period;
    }

    public static s2 single(Object uid) {
        return new Windows(Collections.singletonList(uid));
    }

    private static final class Windows extends s2 {
        private final List<Object> uids;

        Windows(List<Object> uids) {
            this.uids = uids;
        }

        @Override
        public int windowCount() {
            return uids.size();
        }

        @Override
        public Object uid(int windowIndex) {
            return uids.get(windowIndex);
        }
    }
}

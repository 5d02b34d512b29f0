/*
 * Runs a main-thread countdown against the elapsed-realtime clock, reporting the remaining
 * milliseconds to a callback and finishing at most once per start. start arms the timer,
 * optionally already paused by a reason. resume removes a reason and, once none remain, moves the
 * end time forward by the paused span and ticks at once. tick reschedules itself so that later
 * ticks fall on whole-second boundaries. reset, cancel and stop clear all state and pending ticks
 * so that start can run again.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.EnumSet;

public final class CountdownTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable tickRunnable = this::tick;
    public final CountdownCallback callback;
    /**
     * States currently holding the countdown paused; ticks do nothing unless this set is empty.
     */
    public final EnumSet<HybridTemplateState> pauseReasons = EnumSet.noneOf(HybridTemplateState.class);
    public boolean started;
    public boolean finished;
    public long endTime;
    public long pauseTime;

    public CountdownTimer(CountdownCallback callback) {
        this.callback = callback;
    }

    /**
     * Ignored once started or finished until reset. A duration of zero or less finishes
     * immediately and calls onFinish without any tick.
     */
    public void start(long durationMillis, HybridTemplateState reason) {
        if (started || finished) {
            return;
        }
        started = true;
        pauseReasons.clear();
        if (reason != null) {
            pauseReasons.add(reason);
        }

        if (durationMillis > 0) {
            long now = SystemClock.elapsedRealtime();
            endTime = now + durationMillis;
            // When starting paused, pauseTime records the start time so that resume can extend
            // endTime by the time spent paused.
            if (!pauseReasons.isEmpty()) {
                pauseTime = now;
            } else {
                pauseTime = 0;
                handler.removeCallbacks(tickRunnable);
                // The first tick is posted one second after start.
                handler.postDelayed(tickRunnable, Math.max(0L, 1000));
                return;
            }
            return;
        }

        finished = true;
        pauseReasons.clear();
        pauseTime = 0;
        endTime = 0;
        if (callback != null) {
            try {
                callback.onFinish();
            } catch (Exception ignored) {
            }
        }
    }

    public void resume(HybridTemplateState reason) {
        if (!started || finished) {
            return;
        }
        if (!pauseReasons.remove(reason)) {
            return;
        }
        if (!pauseReasons.isEmpty()) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (pauseTime > 0 && endTime > 0) {
            // Shifts the deadline by the pause length: with endTime 10000, pauseTime 2000 and now
            // 5000, endTime becomes 13000, so 8000 ms still remain.
            endTime = now - pauseTime + endTime;
        }
        pauseTime = 0;
        handler.removeCallbacks(tickRunnable);
        handler.post(tickRunnable);
    }

    public void reset() {
        started = false;
        finished = false;
        pauseReasons.clear();
        pauseTime = 0;
        endTime = 0;
        handler.removeCallbacks(tickRunnable);
    }

    public void tick() {
        if (!started || finished || !pauseReasons.isEmpty()) {
            return;
        }

        long remaining = Math.max(0, endTime - SystemClock.elapsedRealtime());
        try {
            if (callback != null) {
                callback.onTick(remaining);
            }
        } catch (Exception ignored) {
        }

        // onTick may reset the timer or finish it, so the state is checked again before
        // rescheduling.
        if (!started || finished || !pauseReasons.isEmpty()) {
            return;
        }

        if (remaining > 0) {
            // Waits until the next whole second: with 2500 ms left the delay is 500 and the next
            // tick sees 2000; with 3000 left the delay is a full 1000.
            long nextDelay = remaining <= 0 ? 0 : (remaining % 1000 == 0 ? 1000 : remaining % 1000);
            handler.removeCallbacks(tickRunnable);
            handler.postDelayed(tickRunnable, Math.max(0L, nextDelay));
            return;
        }

        // finished is set before onFinish runs, so a re-entrant tick or start returns early and
        // the callback fires once.
        finished = true;
        handler.removeCallbacks(tickRunnable);
        if (callback != null) {
            try {
                callback.onFinish();
            } catch (Exception ignored) {
            }
        }
    }


    public void cancel() { reset(); }

    public void stop() { reset(); }
}

/*
 * Plays or pauses a video depending on whether its anchor view is on screen. Attach events, scroll
 * events and explicit calls all go through scheduleVisibilityCheck, which throttles immediate
 * checks and always queues one trailing check. updateVisibility then starts the player when any
 * part of the view shows and sends a video_pause request when none does. The playing flag records
 * the last action, so start and pause fire only on changes; AttachStateListener also clears this
 * flag on detach.
 */
package com.vallania.sdk.flow.components.helper;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.PauseType;
import com.vallania.sdk.flow.components.video.PlayVideoCommand;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ApiRequest;

public final class VideoVisibilityTracker {

    /**
     * Bound to the main looper, so every check it posts runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final View anchorView;
    public PlayVideoCommand player;

    public ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Kept as a single instance so removeCallbacks can cancel the pending trailing check.
     */
    public final Runnable visibilityTask = () -> updateVisibility();
    public boolean playing = false;
    public long lastCheckMillis = 0L;

    public VideoVisibilityTracker(View video, PlayVideoCommand playVideoCommand) {
        this.anchorView = video;
        this.player = playVideoCommand;

        registerAttachListener(video);
    }

    public void registerAttachListener(View anchor) {
        if (anchor == null) {
            return;
        }
        try {
            // The scroll listener is created before the attach listener is added, so it already
            // exists when attach hooks it into the view tree.
            this.scrollListener = this::scheduleVisibilityCheck;
            anchor.addOnAttachStateChangeListener(new ViewAttachListener(this));
        } catch (Exception ignore) {
        }
    }

    // =========================================================
    // Visibility scheduling
    // =========================================================

    public void scheduleVisibilityCheck() {
        try {
            // always re-check 100ms after the latest event
            if (visibilityTask != null) {
                // Each call cancels the previous trailing check and queues a new one, so a final
                // check runs 100 ms after the last event.
                handler.removeCallbacks(visibilityTask);
                handler.postDelayed(visibilityTask, 100L);
            }

            // immediate check at most once per 100ms
            long now = System.currentTimeMillis();
            // Example: events at 0, 40, 90 and 150 ms give immediate checks at 0 and 150 only,
            // plus the trailing check at 250.
            if (now - lastCheckMillis < 100) return;
            lastCheckMillis = now;

            // Posted rather than called inline, so the check runs on the main thread after the
            // current event finishes.
            handler.post(this::updateVisibility);
        } catch (Exception e) {
        }
    }

    public void updateVisibility() {
        try {
            if (anchorView == null) return;
            if (player == null) return;

            final float ratio = getVisibleRatio(anchorView);
            // Any visible pixel counts; the ratio is only compared with zero.
            final boolean visible = ratio > 0;

            if (visible) {
                // Starts the player only on a change from not playing.
                if (!playing) {
                    playing = true;
                    player.playVideo();
                }
                return;
            }

            if (!visible) {
                // Pauses only on a change from playing, using the player's presenter executor and
                // config with pause type Other.
                if (playing) {
                    playing = false;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] pause video ");
                    MainThreadCallback callback = player.presenter.executor;
                    if (callback != null) {
                        ApiRequest request = new ApiRequest();
                        request.action = "video_pause";
                        request.params.put("config", player.presenter.config);
                        request.params.put("pause_type", PauseType.Other);
                        callback.handle(request);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    // =========================================================
    // Scroll listener management
    // =========================================================

    public void addScrollListener(View anchor) {
        try {
            final ViewTreeObserver vto = anchor.getViewTreeObserver();
            // A dead observer is skipped, since adding a listener to it would throw.
            if (vto.isAlive() && scrollListener != null) {
                vto.addOnScrollChangedListener(scrollListener);
            }
        } catch (Exception ignore) {
        }
    }

    public void removeScrollListener(View anchor) {
        try {
            final ViewTreeObserver vto = anchor.getViewTreeObserver();
            if (vto.isAlive() && scrollListener != null) {
                vto.removeOnScrollChangedListener(scrollListener);
            }
        } catch (Exception ignore) {
        }
    }

    private static float getVisibleRatio(View view) {
        try {
            // isShown is false when this view or an ancestor is not VISIBLE, or when the view is
            // not attached.
            if (!view.isShown()) return 0f;
            final Rect rect = new Rect();
            final boolean visible = view.getGlobalVisibleRect(rect);
            if (!visible) return 0f;
            final int visibleArea = rect.width() * rect.height();
            final int totalArea = view.getWidth() * view.getHeight();
            // Example: a 200x100 view with a 200x50 visible rect gives 10000 / 20000 = 0.5; a
            // zero-sized view gives 0.
            return totalArea > 0 ? (visibleArea * 1f / totalArea) : 0f;
        } catch (Exception ignored) {
            return 0f;
        }
    }
}

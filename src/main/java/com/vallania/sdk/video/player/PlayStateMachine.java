/*
 * Tracks a video player's playback state as guarded transitions. Each event method tries one or
 * more moves from an expected state to a new state through updateState. A move applies only if the
 * current state still matches. On success it records the prior state for backState(), logs the
 * move and notifies the listener with the owning player. Release, failure and reset apply from any
 * state.
 */
package com.vallania.sdk.video.player;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.player.PlayState;

import java.util.concurrent.atomic.AtomicReference;

public class PlayStateMachine {
    private final AtomicReference<PlayState> currentState;
    /**
     * Holds the state in effect before the last successful transition.
     */
    private final AtomicReference<PlayState> backState;

    private IVideoPlayer player;

    private IVideoPlayer.OnPlayerStateChangeListener onStateChangeListener;

    public PlayStateMachine(final IVideoPlayer player) {
        this.player = player;
        currentState = new AtomicReference<>(PlayState.IDLE);
        backState = new AtomicReference<>(PlayState.IDLE);
    }

    // A null targetState allows the transition from any current state.
    private void updateState(final PlayState targetState, final PlayState newState, final String action) {
        try {
            PlayState oldState = currentState.get();
            if (targetState != null && oldState != targetState) {
                return;
            }

            // compareAndSet makes the move a no-op if another thread changed the state after the
            // read above. Without it, that change would be overwritten.
            if (currentState.compareAndSet(oldState, newState)) {
                backState.set(oldState);
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new StringBuilder()
                        .append(" updateState ")
                        .append(action)
                        .append("  oldState = ")
                        .append(oldState)
                        .append("   newState = ")
                        .append(newState)
                        .toString()
                );
                // The listener is read once into a local, so a concurrent
                // setOnStateChangeListener(null) cannot null it between the check and the call.
                IVideoPlayer.OnPlayerStateChangeListener listener = onStateChangeListener;
                if (listener != null) {
                    listener.onStateChanged(player, newState);
                }
            }
        } catch (Throwable e) {
            // Any throwable, including one from the listener, is logged and swallowed. The state
            // change itself is not undone.
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new StringBuilder()
                    .append("updateState exception: ")
                    .append(e)
                    .toString());
        }
    }

    public PlayState getState() {
        return currentState.get();
    }

    public PlayState getBackState() {
        return backState.get();
    }

    public void setOnStateChangeListener(final IVideoPlayer.OnPlayerStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    public void backState() {
        // Restores the saved state without logging or notifying the listener. backState is not
        // updated, so repeated calls have no further effect.
        currentState.set(backState.get());
    }
    public void onPrepare() {
        updateState(PlayState.IDLE, PlayState.PREPARE, "prepare...");
    }

    public void onBuffering() {
        // At most one of these calls matches. After a move to BUFFERING, the later guards fail.
        // From PAUSED, the first two are no-ops and the third applies.
        updateState(PlayState.PREPARE, PlayState.BUFFERING, "buffering...");
        updateState(PlayState.STARTED, PlayState.BUFFERING, "buffering...");
        updateState(PlayState.PAUSED, PlayState.BUFFERING, "buffering...");
    }

    public void onStarted() {
        updateState(PlayState.BUFFERING, PlayState.STARTED, "started...");
        updateState(PlayState.PREPARE, PlayState.STARTED, "started...");
        updateState(PlayState.PAUSED, PlayState.STARTED, "started...");
    }

    public void onPaused() {
        updateState(PlayState.BUFFERING, PlayState.PAUSED, "paused...");
        updateState(PlayState.STARTED, PlayState.PAUSED, "paused...");
    }

    public void onCompleted() {
        updateState(PlayState.STARTED, PlayState.COMPLETED, "completed...");
        updateState(PlayState.BUFFERING, PlayState.COMPLETED, "completed...");
    }

    public void onRelease() {
        // No guard is given, so this also succeeds when already RELEASE, and the listener fires
        // again.
        updateState(null, PlayState.RELEASE, "completed...");
    }

    public void onFailed() {
        updateState(null, PlayState.FAILED, "failed...");
    }

    public void reset() {
        updateState(null, PlayState.IDLE, "reset！");
    }
}

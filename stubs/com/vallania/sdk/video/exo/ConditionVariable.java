package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's util.ConditionVariable, the "constructor finished" condition of
 * SimpleExoPlayer (its field {@code constructorFinished}). The stand-in player is ready when built,
 * so the condition is open from the start.
 */
public final class ConditionVariable {
    private boolean isOpen;

    public ConditionVariable(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public synchronized void open() {
        isOpen = true;
        notifyAll();
    }

    /** Blocks until the condition is open. */
    public synchronized void block() {
        while (!isOpen) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}

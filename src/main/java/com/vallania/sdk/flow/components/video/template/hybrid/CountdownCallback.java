package com.vallania.sdk.flow.components.video.template.hybrid;

/**
 * Listener for CountdownTimer. Exceptions thrown from either method are caught and ignored by the
 * timer.
 */
public interface CountdownCallback {
    /**
     * Called every tick.
     *
     * @param millisLeft remaining ms (>= 0)
     */
    void onTick(long millisLeft);

    /**
     * Called once when countdown reaches zero for the first time.
     */
    void onFinish();
}

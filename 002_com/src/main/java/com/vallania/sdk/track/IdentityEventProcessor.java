package com.vallania.sdk.track;

/**
 * 恒等{@link EventProcessorBase}
 */
public final class IdentityEventProcessor extends EventProcessorBase {

    /**
     * Returns the same instance unchanged, so the reporting pass receives the original event.
     */
    @Override
    public TrackEvent process(TrackEvent event) {
        return event;
    }
}

package com.vallania.sdk.flow.components.video.template.style.model;

/**
 * Repeating emphasis animation of a component (PULSE, HIGHLIGHT, GLOW, SHAKE); delays in seconds.
 */
public final class LoopAnimation {
    public String animationId;
    public int startDelay;
    public float duration;
    public int repeatCount;
}

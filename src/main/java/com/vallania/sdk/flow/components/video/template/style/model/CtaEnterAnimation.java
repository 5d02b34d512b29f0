package com.vallania.sdk.flow.components.video.template.style.model;

/**
 * One-shot entrance animation of a component (FADE_IN, SLIDE_FROM_*); delays in seconds.
 */
public final class CtaEnterAnimation {
    public String animationId;
    public int startDelay;
    public float duration;
}

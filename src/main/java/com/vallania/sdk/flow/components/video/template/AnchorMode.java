package com.vallania.sdk.flow.components.video.template;

/**
 * Edge of the video a template component is anchored to; its size pushes the video's margin on
 * that edge (ordinals: 1 top, 2 bottom, 3 left, 4 right).
 */
public enum AnchorMode {
    NONE,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
}

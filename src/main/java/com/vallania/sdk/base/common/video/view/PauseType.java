package com.vallania.sdk.base.common.video.view;

/**
 * Why the video is paused. Other (a popup, a command from a template) blocks the automatic
 * resume when the view becomes visible again; Normal allows it.
 */
public enum PauseType {
    Normal,
    Other
}

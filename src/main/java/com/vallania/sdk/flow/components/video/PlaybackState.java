/*
 * Mutable playback flags with a URL and label defaulting to empty.
 */
package com.vallania.sdk.flow.components.video;

public final class PlaybackState {

    public boolean enabled;
    public boolean ended;
    public boolean paused;
    public String url = "";
    public String label = "";
}

/*
 * Defines what video-playing code needs from a container. The title, description, mute and
 * close-button defaults do nothing or return null, so a container without those views need not
 * override them.
 */
package com.vallania.sdk.flow.components.video;

import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.flow.components.IAdContainer;

public interface VideoContainer extends IAdContainer {
    FrameLayout getContainer();

    View getIconView();
    View getAdView(); 
    default void setTitle(String title) {}
    default void setDescription(String description) {}
    default void setMuted(boolean muted) {}
    default View getCloseButton() {
        return null;
    }
    View getCardView();
    void setProgress(int progress);
}

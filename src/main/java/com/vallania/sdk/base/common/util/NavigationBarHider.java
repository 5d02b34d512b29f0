package com.vallania.sdk.base.common.util;

import android.view.View;

/**
 * Watches the window system-UI visibility and re-asserts the immersive flags
 * whenever the navigation bar comes back.
 */
public final class NavigationBarHider implements View.OnSystemUiVisibilityChangeListener {

    public final View view;

    public NavigationBarHider(View view) {
        this.view = view;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // If the navigation bar is now visible, hide it again to keep the UI fullscreen.
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            ViewUtils.hideSystemUi(view);
        }
    }
}

/*
 * Re-hides system UI through ActivityStartHelper.hideSystemUi on the held view whenever a
 * visibility change arrives with the hide-navigation flag cleared.
 */
package com.vallania.sdk.base.common.util;

import android.view.View;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

        public final View view;

        public SystemUiVisibilityListener(View v) {
            this.view = v;
        }

        @Override
        public final void onSystemUiVisibilityChange(int visibility) {
            final boolean navigationVisible = ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
            if (navigationVisible) {
                ActivityStartHelper.hideSystemUi(view);
            }
        }
    }

package com.vallania.sdk.base.common.view;

import android.view.View;

/**
 * No-op click listener; used by {@link LoadingView} to swallow clicks.
 */
public final class NoOpClickListener implements View.OnClickListener {

    /**
     * Does nothing; having a listener at all makes the view consume clicks.
     */
    @Override
    public final void onClick(final View view) {
        // Intentionally empty.
    }
}

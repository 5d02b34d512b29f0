/*
 * Click listener that finishes the given DravivanInnerActivity on any click, whichever view fired
 * it.
 */
package com.vallania.sdk.base.common;

import android.view.View;

public final class CloseActivityClickListener implements View.OnClickListener {
    public final DravivanInnerActivity activity;

    public CloseActivityClickListener(DravivanInnerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.finish();
    }
}

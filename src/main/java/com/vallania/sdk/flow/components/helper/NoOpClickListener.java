/*
 * Click listener that ignores taps; DisclaimerHelper sets it on the disclosure label.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {

    }
}

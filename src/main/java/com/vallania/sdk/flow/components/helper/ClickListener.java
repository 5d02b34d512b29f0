package com.vallania.sdk.flow.components.helper;

import android.view.View;

/** A click on a view, with the touch-down point (TouchClickDetector). */
public interface ClickListener {
    void onClick(View view, float x, float y);
}

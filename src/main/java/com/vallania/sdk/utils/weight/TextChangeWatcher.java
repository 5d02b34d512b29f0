/*
 * Forwards each text edit of a TextView to the shared AutoSizeText so its font size is recomputed.
 */
package com.vallania.sdk.utils.weight;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeWatcher implements TextWatcher {
    public final AutoSizeText sizer;

    public TextChangeWatcher(AutoSizeText sizer) {
        this.sizer = sizer;
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only this callback acts; the other two are left empty.
     */
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        sizer.resizeText();
    }

    public final void afterTextChanged(Editable s) {
    }
}

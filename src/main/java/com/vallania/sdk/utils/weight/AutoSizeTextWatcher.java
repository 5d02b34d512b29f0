package com.vallania.sdk.utils.weight;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Refits the helper's text size on every text change. The before and after callbacks do nothing.
 */
public final class AutoSizeTextWatcher implements TextWatcher {
    public final AutoSizeTextHelper helper;

    public AutoSizeTextWatcher(AutoSizeTextHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        helper.autoSize();
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}

package com.vallania.sdk.base.common.mraid.v2;

import java.util.Locale;

public final class ExpandProperties {
    public int width;
    public int height;

    public ExpandProperties() {
        // Width and height stay 0 until a valid value is set
        width = 0;
        height = 0;
    }

    @Override
    public final String toString() {
        // useCustomClose is always reported as false.
        return String.format(Locale.US, "{width:%d,height:%d,useCustomClose:'%s'}", width, height, false);
    }
}

/*
 * Width and height for MRAID expand properties; toString renders the object literal for
 * mraid.setExpandProperties, with useCustomClose fixed to 'false'.
 */
package com.vallania.sdk.base.common.mraid.v2;

import java.util.Locale;

public final class ExpandProperties {
    public int width = 0;
    public int height = 0;

    @Override
    public final String toString() {
        // Locale.US keeps the %d digits ASCII whatever the device locale; for example, 320 by 480
        // gives {width:320,height:480,useCustomClose:'false'}.
        return String.format(Locale.US, "{width:%d,height:%d,useCustomClose:'false'}", width, height);
    }
}

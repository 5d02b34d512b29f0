/*
 * Holds a width and height and renders them as an object literal, such as
 * {width:320,height:50,useCustomClose:'false'}; Locale.US fixes the digit format, and
 * useCustomClose is always 'false'.
 */
package com.vallania.sdk.base.common.mraid;

import java.util.Formatter;
import java.util.Locale;

public final class SizeProperties {

    public int width = 0;
    public int height = 0;

    @Override
    public final String toString(){
        Formatter formatter = new Formatter(Locale.US);
        String retVal =
            formatter.format("{width:%d,height:%d,useCustomClose:'%s'}", width,
                height, "false").toString();
        formatter.close();
        return retVal;
    }

}

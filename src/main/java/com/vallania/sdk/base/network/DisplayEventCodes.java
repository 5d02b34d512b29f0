/*
 * Maps four display event names to the integer codes 0 to 3, filled once in a static block when
 * the class loads.
 */
package com.vallania.sdk.base.network;

import java.util.HashMap;

/**
 * 展示事件编号
 */
public abstract class DisplayEventCodes {
    public static final HashMap eventCodes = new HashMap(4);

    static {
        eventCodes.put("template_play", 0);
        eventCodes.put("vast_companion", 1);
        eventCodes.put("endcard1_display", 2);
        eventCodes.put("endcard2_display", 3);
    }
}

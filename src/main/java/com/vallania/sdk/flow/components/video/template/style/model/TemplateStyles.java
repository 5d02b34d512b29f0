/*
 * Keeps component styles grouped by Orientation, with each orientation mapping a key to its
 * ComponentStyle, and can copy the whole structure.
 */
package com.vallania.sdk.flow.components.video.template.style.model;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class TemplateStyles {
    /**
     * Keys are Orientation values, and EnumMap iterates them in enum declaration order.
     */
    public final EnumMap stylesByOrientation;

    public TemplateStyles() {
        this.stylesByOrientation = new EnumMap(Orientation.class);
    }

    /**
     * Makes a two-level copy: each orientation gets a fresh HashMap and each non-null style is
     * copied with ComponentStyle.copy, so changes to the copy never reach this object's maps. Keys
     * are kept and null styles stay null.
     */
    public final TemplateStyles copy() {
        TemplateStyles templateStyles = new TemplateStyles();
        for (Map.Entry<Orientation, Map<String, ComponentStyle>> entry : (Set<Map.Entry<Orientation, Map<String, ComponentStyle>>>) this.stylesByOrientation.entrySet()) {
            Orientation key = entry.getKey();
            Map<String, ComponentStyle> value = entry.getValue();
            HashMap hashMap = new HashMap();
            for (Map.Entry<String, ComponentStyle> entry2 : value.entrySet()) {
                ComponentStyle copy;
                ComponentStyle value2 = entry2.getValue();
                String key2 = entry2.getKey();
                if (value2 != null) {
                    copy = value2.copy();
                } else {
                    copy = null;
                }
                hashMap.put(key2, copy);
            }
            templateStyles.stylesByOrientation.put(key, hashMap);
        }
        return templateStyles;
    }
}

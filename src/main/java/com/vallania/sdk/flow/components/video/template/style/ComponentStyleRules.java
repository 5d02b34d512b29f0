/*
 * Fixed table of which style types each component id may use; the style code checks it before
 * applying visibility, clickability, timing, entrance or loop animation.
 */
package com.vallania.sdk.flow.components.video.template.style;

import static com.vallania.sdk.flow.components.video.template.style.ComponentStyleType.CLICKABLE;
import static com.vallania.sdk.flow.components.video.template.style.ComponentStyleType.CTA_ENTER_ANIMATION;
import static com.vallania.sdk.flow.components.video.template.style.ComponentStyleType.DISPLAY_TIMING;
import static com.vallania.sdk.flow.components.video.template.style.ComponentStyleType.LOOP_ANIMATION;
import static com.vallania.sdk.flow.components.video.template.style.ComponentStyleType.VISIBILITY;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class ComponentStyleRules {
    /**
     * Unmodifiable after class initialisation; ids not listed allow no style type.
     */
    public static final Map<String, Set<ComponentStyleType>> componentStyles;

    static {
        Map<String, Set<ComponentStyleType>> styles = new HashMap<>();
        // container_video_view allows only CLICKABLE, so the video area can be made non-clickable
        // but never hidden or timed.
        styles.put("container_video_view", EnumSet.of(CLICKABLE));
        // Only cta_banner and accessory allow CTA_ENTER_ANIMATION, so other ids never get an
        // entrance animation.
        styles.put("cta_banner", EnumSet.of(VISIBILITY, CLICKABLE, DISPLAY_TIMING, CTA_ENTER_ANIMATION));
        styles.put("cta_card", EnumSet.of(VISIBILITY, CLICKABLE, DISPLAY_TIMING));
        styles.put("cta_pop", EnumSet.of(VISIBILITY, CLICKABLE));
        styles.put("cta_button", EnumSet.of(CLICKABLE, DISPLAY_TIMING, LOOP_ANIMATION));
        styles.put("accessory", EnumSet.of(VISIBILITY, CLICKABLE, DISPLAY_TIMING, LOOP_ANIMATION, CTA_ENTER_ANIMATION));
        styles.put("endcard_root_view", EnumSet.of(VISIBILITY, CLICKABLE));
        styles.put("endcard_cta_view", EnumSet.of(VISIBILITY, CLICKABLE));
        styles.put("endcard_cta_button", EnumSet.of(CLICKABLE, VISIBILITY, LOOP_ANIMATION, DISPLAY_TIMING));
        componentStyles = Collections.unmodifiableMap(styles);
    }

    /**
     * Returns false for a null or unknown id. Example: hasStyle with cta_pop and DISPLAY_TIMING is
     * false because cta_pop lists only VISIBILITY and CLICKABLE, so its timing is ignored.
     */
    public static boolean hasStyle(String componentId, ComponentStyleType type) {
        if (componentId == null) {
            return false;
        }
        final Set<ComponentStyleType> set = componentStyles.get(componentId);
        return set != null && set.contains(type);
    }
}

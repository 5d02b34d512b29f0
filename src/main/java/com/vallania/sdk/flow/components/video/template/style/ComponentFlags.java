/*
 * Holds a fixed table from component id strings to the set of features each component supports,
 * built once in a static initializer, and answers feature queries against it. hasFlag is a map
 * lookup followed by a set membership test, so an id missing from the table behaves the same as an
 * id with no features.
 */
package com.vallania.sdk.flow.components.video.template.style;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 组件属性功能标志解析字典中心：
 * 为每个本地解析的组件 ID（如 "cta_card"）独家配备快查平面集合。
 * 使得在 O(1) 常数时间内单独评估活动组件的某种特性是否放行。
 */
public abstract class ComponentFlags {

    // 组件 ID 到其支持的功能标志集合的只读注册表
    public static final Map<String, Set<ComponentFeature>> componentFlagMap;

    static {
        // The map is filled here and then wrapped read-only, so new ids can only be added by
        // editing this block.
        HashMap<String, Set<ComponentFeature>> buildMap = new HashMap<>();

        // 1. 全屏交互主视频区域：仅支持点击控制
        buildMap.put("container_video_view", EnumSet.of(ComponentFeature.CLICKABLE));

        // 2. 各项辅助悬浮任务按钮
        // 横幅卡片：支持显隐、点击、显示时机以及入场动画
        buildMap.put("cta_banner", EnumSet.of(
                ComponentFeature.VISIBILITY,
                ComponentFeature.CLICKABLE,
                ComponentFeature.DISPLAY_TIMING,
                ComponentFeature.CTA_ENTER_ANIMATION
        ));
        // Compared with cta_banner, the card lacks only CTA_ENTER_ANIMATION.
        buildMap.put("cta_card", EnumSet.of(
                ComponentFeature.VISIBILITY,
                ComponentFeature.CLICKABLE,
                ComponentFeature.DISPLAY_TIMING
        ));
        // cta_pop has no DISPLAY_TIMING, so any timing check on it returns false.
        buildMap.put("cta_pop", EnumSet.of(
                ComponentFeature.VISIBILITY,
                ComponentFeature.CLICKABLE
        ));

        // 跳转按钮：支持点击、显示时机及循环动画
        buildMap.put("cta_button", EnumSet.of(
                ComponentFeature.CLICKABLE,
                ComponentFeature.DISPLAY_TIMING,
                ComponentFeature.LOOP_ANIMATION
        ));

        // 附属组件：支持显隐、点击、显示时机、循环动画以及入场动画
        buildMap.put("accessory", EnumSet.of(
                ComponentFeature.VISIBILITY,
                ComponentFeature.CLICKABLE,
                ComponentFeature.DISPLAY_TIMING,
                ComponentFeature.LOOP_ANIMATION,
                ComponentFeature.CTA_ENTER_ANIMATION
        ));

        // 3. 视频结束推荐卡片系列
        buildMap.put("endcard_cta_view", EnumSet.of(
                ComponentFeature.VISIBILITY,
                ComponentFeature.CLICKABLE
        ));
        // EnumSet ignores the order listed here, and membership tests do not depend on it.
        buildMap.put("endcard_cta_button", EnumSet.of(
                ComponentFeature.CLICKABLE,
                ComponentFeature.VISIBILITY,
                ComponentFeature.LOOP_ANIMATION,
                ComponentFeature.DISPLAY_TIMING
        ));

        // The wrapper blocks put and remove on the outer map; the EnumSet values are the same
        // objects built above.
        componentFlagMap = Collections.unmodifiableMap(buildMap);
    }

    /**
     * 判断指定组件 ID 是否携带了指定属性标签
     *
     * @param id      特定的组件名字 ID 字符串
     * @param feature 询问的功能点标志 (Feature)
     * @return 是否支持
     */
    public static boolean hasFlag(String id, ComponentFeature feature) {
        if (id == null) {
            return false;
        }
        Set<ComponentFeature> flags = componentFlagMap.get(id);
        // An unknown id yields null from the map and therefore false. hasFlag("cta_button",
        // VISIBILITY) is false because that set omits VISIBILITY, while hasFlag("cta_button",
        // CLICKABLE) is true.
        return flags != null && flags.contains(feature);
    }
}

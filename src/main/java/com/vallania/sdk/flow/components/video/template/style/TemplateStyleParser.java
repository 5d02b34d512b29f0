/*
 * Turns a template style JSON string into a TemplateStyle model holding, per orientation,
 * component styles plus video, webview and widget styles. parse first tries the "portrait" and
 * "landscape" objects through parseOrientation. Only if neither yields a component does it read a
 * root-level componentStyles array and apply it to both orientations. It then reads the view style
 * sections separately with parseStyles, so view styles are captured whichever component format was
 * used. Any error during parsing makes parse return null instead of a partially filled model.
 */
package com.vallania.sdk.flow.components.video.template.style;

import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ControlStyle;
import com.vallania.sdk.base.common.util.AnchorConfigParser;
import com.vallania.sdk.flow.components.video.template.style.model.ComponentStyle;
import com.vallania.sdk.flow.components.video.template.style.model.CtaEnterAnimation;
import com.vallania.sdk.flow.components.video.template.style.model.DisplayTiming;
import com.vallania.sdk.flow.components.video.template.style.model.LoopAnimation;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;
import com.vallania.sdk.flow.components.video.template.style.model.WidgetStyle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TemplateStyleParser {

    public static TemplateStyle parse(String jsonString, String templateId) {
        // Null or empty input returns null without logging.
        if (TextUtils.isEmpty(jsonString)) return null;

        try {
            JSONObject rootObj = new JSONObject(jsonString);
            TemplateStyle templateStyleModel = new TemplateStyle();
            boolean portraitParsed = parseOrientation(templateStyleModel, rootObj.optJSONObject("portrait"), Orientation.PORTRAIT);
            boolean landscapeParsed = parseOrientation(templateStyleModel, rootObj.optJSONObject("landscape"), Orientation.LANDSCAPE);

            // Fall back to a root-level componentStyles array shared by both orientations
            if (!portraitParsed && !landscapeParsed) {
                JSONArray componentStyles = rootObj.optJSONArray("componentStyles");
                if (componentStyles != null && componentStyles.length() > 0) {
                    // The same array is parsed twice, so each orientation gets its own
                    // ComponentStyle instances and later changes to one orientation do not affect
                    // the other.
                    parseComponentStyles(templateStyleModel, componentStyles, Orientation.PORTRAIT);
                    parseComponentStyles(templateStyleModel, componentStyles, Orientation.LANDSCAPE);
                }
            }

            parseStyles(templateStyleModel, rootObj.optJSONObject("portrait"), rootObj.optJSONObject("landscape"));
            return templateStyleModel;
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("TemplateStyleParser parse failed: ", t));
            return null;
        }
    }

    /**
     * Returns true only if at least one component was stored for this orientation; false tells
     * parse that it may fall back to the root array. An array in the orientation's own
     * componentStyles takes priority over the key-per-component format.
     */
    public static boolean parseOrientation(TemplateStyle model, JSONObject root, Orientation orientation) {
        if (root == null) return false;
        JSONArray componentStyles = root.optJSONArray("componentStyles");
        // An empty componentStyles array falls through to the key scan, where "componentStyles"
        // itself is skipped because its value is an array, not an object.
        if (componentStyles != null && componentStyles.length() > 0) {
            parseComponentStyles(model, componentStyles, orientation);
            return true;
        }
        // Every key other than the view style sections is treated as a component id
        Map<String, ComponentStyle> tempComponentStyles = new HashMap<>();
        boolean hasComponent = false;
        // Keys whose value is not a JSON object are ignored; e.g.
        // {"cta":{"visibility":0},"video_style":{…},"flag":true} stores only "cta".
        for (Iterator<String> iterator = root.keys(); iterator.hasNext(); ) {
            String id = iterator.next();
            if (!TextUtils.isEmpty(id) && !"video_style".equals(id) && !"webview_style".equals(id) && !"widget_style".equals(id)) {
                JSONObject componentStyle = root.optJSONObject(id);
                if (componentStyle != null) {
                    ComponentStyle componentStyleModel = new ComponentStyle();
                    componentStyleModel.id = id;
                    parseComponentStyle(componentStyleModel, componentStyle);
                    tempComponentStyles.put(id, componentStyleModel);
                    hasComponent = true;
                }
            }
        }
        if (!hasComponent) return false;
        // Replaces any existing map for this orientation with a copy, unlike parseComponentStyles,
        // which merges into the existing map.
        model.componentStyles.put(orientation, new HashMap<>(tempComponentStyles));
        return true;
    }

    /**
     * Each of the six entries (video, webview and widget for each orientation) is stored only when
     * its section is present and parses to non-null, so absent sections leave no key in the maps
     * rather than a null value.
     */
    public static void parseStyles(TemplateStyle model, JSONObject portraitObj, JSONObject landscapeObj) {
        ControlStyle videoStyle;
        ControlStyle webviewStyle;
        WidgetStyle widgetStyle;
        JSONObject styleObj;
        styleObj = portraitObj == null ? null : portraitObj.optJSONObject("video_style");
        videoStyle = styleObj == null ? null : AnchorConfigParser.parseAnchor(styleObj);
        if (videoStyle != null) model.videoStyles.put(Orientation.PORTRAIT, videoStyle);
        styleObj = portraitObj == null ? null : portraitObj.optJSONObject("webview_style");
        webviewStyle = styleObj == null ? null : AnchorConfigParser.parseAnchor(styleObj);
        if (webviewStyle != null) model.webviewStyles.put(Orientation.PORTRAIT, webviewStyle);
        widgetStyle = parseWidgetStyle(portraitObj);
        if (widgetStyle != null) model.widgetStyles.put(Orientation.PORTRAIT, widgetStyle);
        styleObj = landscapeObj == null ? null : landscapeObj.optJSONObject("video_style");
        videoStyle = styleObj == null ? null : AnchorConfigParser.parseAnchor(styleObj);
        if (videoStyle != null) model.videoStyles.put(Orientation.LANDSCAPE, videoStyle);
        styleObj = landscapeObj == null ? null : landscapeObj.optJSONObject("webview_style");
        webviewStyle = styleObj == null ? null : AnchorConfigParser.parseAnchor(styleObj);
        if (webviewStyle != null) model.webviewStyles.put(Orientation.LANDSCAPE, webviewStyle);
        widgetStyle = parseWidgetStyle(landscapeObj);
        if (widgetStyle != null) model.widgetStyles.put(Orientation.LANDSCAPE, widgetStyle);
    }

    /**
     * Returns null when the orientation object, its widget_style section or every usable entry is
     * missing, so parseStyles stores nothing for that orientation.
     */
    public static WidgetStyle parseWidgetStyle(JSONObject orientationObj) {
        if (orientationObj == null) return null;
        JSONObject widgetObj = orientationObj.optJSONObject("widget_style");
        if (widgetObj == null) return null;
        WidgetStyle widgetStyleModel = new WidgetStyle();
        java.util.Iterator<String> keys = widgetObj.keys();
        while (keys.hasNext()) {
            String widgetId = keys.next();
            // Empty ids and non-object values are skipped rather than failing the whole widget
            // section.
            if (TextUtils.isEmpty(widgetId)) continue;
            JSONObject styleObj = widgetObj.optJSONObject(widgetId);
            if (styleObj == null) continue;
            ControlStyle styleProperty = AnchorConfigParser.parseAnchor(styleObj);
            // Visibility is normalised to three states: absent gives null, 0 gives 0, and any
            // other value gives 1; e.g. 2 becomes 1, and a non-numeric string falls back to 1.
            Integer visibility = styleObj.has("visibility") ? (styleObj.optInt("visibility", 1) == 0 ? 0 : 1) : null;
            styleProperty.visibility = visibility;
            if (widgetId != null) {
                widgetStyleModel.styles.put(widgetId, styleProperty);
            }
        }
        if (widgetStyleModel.styles.isEmpty()) return null;
        return widgetStyleModel;
    }

    /**
     * Entries that are not objects or that lack a non-empty "id" are skipped. When two entries
     * share an id, the later one overwrites the earlier. The orientation's map is created lazily
     * on first use and otherwise merged into.
     */
    public static void parseComponentStyles(TemplateStyle model, JSONArray componentStylesArray, Orientation orientation) {
        for (int i = 0; i < componentStylesArray.length(); i++) {
            JSONObject componentJson = componentStylesArray.optJSONObject(i);
            if (componentJson == null) continue;
            String id = componentJson.optString("id");
            if (TextUtils.isEmpty(id)) continue;
            ComponentStyle styleModel = new ComponentStyle();
            styleModel.id = id;
            parseComponentStyle(styleModel, componentJson);
            if (styleModel.id != null) {
                Map<String, ComponentStyle> styleMap = model.componentStyles.get(orientation);
                if (styleMap == null) {
                    styleMap = new HashMap<>();
                    model.componentStyles.put(orientation, styleMap);
                }
                styleMap.put(styleModel.id, styleModel);
            }
        }
    }

    /**
     * Only keys present in obj are assigned, so absent keys keep the ComponentStyle defaults. A
     * present key whose value is not an object sets the matching animation or timing field to
     * null. A non-numeric visibility or clickable value becomes 0 through optInt.
     */
    public static void parseComponentStyle(ComponentStyle style, JSONObject obj) {
        if (obj.has("visibility")) {
            style.visibility = obj.optInt("visibility");
        }
        if (obj.has("clickable")) {
            style.clickable = obj.optInt("clickable");
        }
        if (obj.has("displayTiming")) {
            style.displayTiming = parseDisplayTiming(obj.optJSONObject("displayTiming"));
        }
        if (obj.has("loopAnimation")) {
            style.loopAnimation = parseLoopAnimation(obj.optJSONObject("loopAnimation"));
        }
        if (obj.has("ctaEnterAnimation")) {
            style.ctaEnterAnimation = parseCtaEnterAnimation(obj.optJSONObject("ctaEnterAnimation"));
        }
    }

    private static DisplayTiming parseDisplayTiming(JSONObject obj) {
        if (obj == null) return null;
        DisplayTiming displayTiming = new DisplayTiming();
        // Negative delays are clamped to zero; e.g. showDelay -500 becomes 0, while a missing
        // value also gives 0.
        displayTiming.showDelay = Math.max(0, obj.optInt("showDelay", 0));
        displayTiming.hideDelay = Math.max(0, obj.optInt("hideDelay", 0));
        return displayTiming;
    }

    private static LoopAnimation parseLoopAnimation(JSONObject obj) {
        if (obj == null) return null;
        String animationId = obj.optString("animationId");
        // An animation without an animationId is dropped entirely, so the component gets no loop
        // animation.
        if (TextUtils.isEmpty(animationId)) return null;
        LoopAnimation loopAnimation = new LoopAnimation();
        loopAnimation.animationId = animationId;
        loopAnimation.startDelay = Math.max(0, obj.optInt("startDelay", 0));
        // Defaults are 0.8 for duration and -1 for repeatCount. repeatCount is not clamped, unlike
        // startDelay.
        loopAnimation.duration = (float) obj.optDouble("duration", 0.8);
        loopAnimation.repeatCount = obj.optInt("repeatCount", -1);
        // repeatInterval is read but not stored
        Math.max(0, obj.optInt("repeatInterval", 3));
        return loopAnimation;
    }

    private static CtaEnterAnimation parseCtaEnterAnimation(JSONObject obj) {
        if (obj == null) return null;
        String animationId = obj.optString("animationId");
        // Same rules as the loop animation parser, but the default duration is 0.6 and there are
        // no repeat fields.
        if (TextUtils.isEmpty(animationId)) return null;
        CtaEnterAnimation animation = new CtaEnterAnimation();
        animation.animationId = animationId;
        animation.startDelay = Math.max(0, obj.optInt("startDelay", 0));
        animation.duration = (float) obj.optDouble("duration", 0.6);
        return animation;
    }
}

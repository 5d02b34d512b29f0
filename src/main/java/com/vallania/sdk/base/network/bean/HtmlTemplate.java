/*
 * Turns a JSON array of template objects into HtmlTemplate instances and back. parseList hands
 * each element to fromJson, which copies id, html, data_map and res_list into fields and sends
 * config through toJsonObject and parseConfig; parseConfig in turn builds two WidgetStyle values
 * with parseWidgetStyle and putWidgetStyle. toJsonArray writes back the stored rawJson when
 * present, so a parsed item keeps every original key, and rebuilds a smaller object only for items
 * made without it. Malformed pieces fall back to defaults or null instead of throwing.
 */
package com.vallania.sdk.base.network.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.vallania.sdk.base.common.util.StyleProperty;
import com.vallania.sdk.base.common.util.ViewStyleParser;
import com.vallania.sdk.flow.components.video.template.style.model.WidgetStyle;

/**
 * 对应 json 中数组的单个元素。
 */
public final class HtmlTemplate {
    /** 支持的版本区间 */
    public static final int VERSION_MIN = 26990001;
    public static final int VERSION_MAX = 26999999;

    /** 元素的 id */
    public int templateId;

    /** 元素中的 html 内容（HTML 模板） */
    public String html = "";

    /** 元素中的 data_map（以字符串保存） */
    public String dataMap = "";

    /** 元素中的 res_list（跳过空字符串） */
    public ArrayList resList = new ArrayList();

    /** 元素中的 config（按样式解析） */
    public TemplateStyle config = new TemplateStyle();

    /** 原始 json 对象（用于回写） */
    public JSONObject rawJson;

    /**
     * Both bounds are inclusive: 26990001 and 26999999 pass, 27000000 fails.
     */
    public static boolean isVersionSupported(int htmlTagsConfigVersion) {
        return htmlTagsConfigVersion >= VERSION_MIN
                && htmlTagsConfigVersion <= VERSION_MAX;
    }

    public static ArrayList parseList(JSONArray arr) {
        // Returns null instead of an empty list, both for missing input and, below, when no
        // element could be parsed, so callers must null-check.
        if (arr == null || arr.length() == 0) {
            return null;
        }
        ArrayList result = new ArrayList(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            // optJSONObject yields null for elements that are not objects, so these are skipped
            // along with objects that fromJson rejected.
            HtmlTemplate item = fromJson(arr.optJSONObject(i));
            if (item != null) {
                result.add(item);
            }
        }
        return result.isEmpty() ? null : result;
    }

    public static JSONArray toJsonArray(List list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        JSONArray arr = new JSONArray();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            HtmlTemplate item = (HtmlTemplate) it.next();
            if (item == null) {
                continue;
            }
            // The stored original is preferred so keys not kept in fields, such as config, survive
            // the round trip.
            if (item.rawJson != null) {
                arr.put(item.rawJson);
                continue;
            }
            try {
                // A rebuilt object carries only id, html, data_map and res_list, and a failing put
                // drops just this item.
                JSONObject o = new JSONObject();
                o.put("id", item.templateId);
                o.put("html", item.html);
                o.put("data_map", item.dataMap);
                o.put("res_list", new JSONArray(item.resList));
                arr.put(o);
            } catch (Exception ignore) {
            }
        }
        return arr.length() == 0 ? null : arr;
    }

    private static HtmlTemplate fromJson(JSONObject o) {
        if (o == null) {
            return null;
        }
        try {
            HtmlTemplate item = new HtmlTemplate();
            item.rawJson = o;
            item.templateId = optIntValue(o, "id", 0);

            item.html = o.optString("html", "");

            // data_map may arrive as a string or as a nested JSON value; a nested value is kept as
            // its JSON text, while an absent or null value leaves an empty string.
            Object dm = o.opt("data_map");
            String dataMapStr = "";
            if (dm != null && dm != JSONObject.NULL) {
                dataMapStr = dm instanceof String ? (String) dm : dm.toString();
            }
            item.dataMap = dataMapStr;

            JSONArray resArr = o.optJSONArray("res_list");
            ArrayList resList = new ArrayList();
            if (resArr != null) {
                for (int j = 0; j < resArr.length(); j++) {
                    // Empty entries are dropped, so a res_list of a, empty, b gives a two-item
                    // list.
                    String s = resArr.optString(j, "");
                    if (!TextUtils.isEmpty(s)) {
                        resList.add(s);
                    }
                }
            }
            item.resList = resList;

            // config may be a JSONObject or a string holding JSON; toJsonObject handles both, and
            // anything else gives a default TemplateStyle.
            Object cfg = o.opt("config");
            item.config = parseConfig(toJsonObject(cfg));
            return item;
        } catch (Exception ignore) {
        }
        return null;
    }

    public static TemplateStyle parseConfig(JSONObject cfg) {
        TemplateStyle style = new TemplateStyle();
        if (cfg == null) {
            return style;
        }
        // Only this field falls back to 0; the others keep their TemplateStyle starting value when
        // the key is absent or not numeric.
        style.alignment = optIntValue(cfg, "nav_btn_enable", 0);
        style.margin = optIntValue(cfg, "nav_btn_delay", style.margin);
        style.fontFamily = cfg.optString("nav_btn_txt", style.fontFamily);
        style.padding = optIntValue(cfg, "webview_load_timeout", style.padding);
        style.maxLines = optIntValue(cfg, "heartbeat_interval", style.maxLines);
        style.textSize = optIntValue(cfg, "heartbeat_miss_threshold", style.textSize);

        // portrait feeds titleStyle and landscape feeds ctaStyle; either ends up null when its
        // object or its widget_style is missing.
        JSONObject portraitObj = toJsonObject(cfg.opt("portrait"));
        style.titleStyle = parseWidgetStyle(portraitObj);
        JSONObject landscapeObj = toJsonObject(cfg.opt("landscape"));
        style.ctaStyle = parseWidgetStyle(landscapeObj);
        return style;
    }

    public static WidgetStyle parseWidgetStyle(JSONObject widget) {
        if (widget == null) {
            return null;
        }
        JSONObject ws = toJsonObject(widget.opt("widget_style"));
        if (ws == null) {
            return null;
        }
        WidgetStyle out = new WidgetStyle();
        putWidgetStyle(out, "close", ws.optJSONObject("close"));
        putWidgetStyle(out, "nav", ws.optJSONObject("nav"));
        putWidgetStyle(out, "adlogo", ws.optJSONObject("adlogo"));
        putWidgetStyle(out, "disclaimer", ws.optJSONObject("disclaimer"));
        // Null rather than an empty WidgetStyle when none of the four keys held an object.
        return out.styles.isEmpty() ? null : out;
    }

    public static void putWidgetStyle(WidgetStyle dst, String key, JSONObject src) {
        if (src == null) {
            return;
        }
        StyleProperty p = ViewStyleParser.parse(src);
        // Color, background color, font and gravity parsed from src are cleared, so only the other
        // parsed properties plus visibility are kept.
        p.color = null;
        p.backgroundColor = null;
        p.font = null;
        p.gravity = 0;
        Integer visibility;
        if (!src.has("visibility")) {
            visibility = null;
        } else {
            // Visibility has three states: absent gives null, 0 gives 0, and any other value, such
            // as 8 or a value that is not numeric, gives 1.
            visibility = src.optInt("visibility", 1) == 0 ? 0 : 1;
        }
        p.visibility = visibility;
        dst.styles.put(key, p);
    }

    public static JSONObject toJsonObject(Object raw) {
        if (raw == null || raw == JSONObject.NULL) {
            return null;
        }
        if (raw instanceof JSONObject) {
            return (JSONObject) raw;
        }
        if (raw instanceof String) {
            // Whitespace is trimmed first; a blank or malformed string, and any type other than
            // JSONObject or String, yields null.
            String s = ((String) raw).trim();
            if (TextUtils.isEmpty(s)) {
                return null;
            }
            try {
                return new JSONObject(s);
            } catch (Exception ignore) {
                return null;
            }
        }
        return null;
    }

    public static int optIntValue(JSONObject obj, String key, int defaultValue) {
        // obj must be non-null. A Number is truncated by intValue, so 2.9 gives 2; a string is
        // trimmed and parsed, so " 15 " gives 15 and "abc" gives the default.
        if (!obj.has(key)) {
            return defaultValue;
        }
        Object raw = obj.opt(key);
        if (raw instanceof Number) {
            return ((Number) raw).intValue();
        }
        if (raw instanceof String) {
            try {
                return Integer.parseInt(((String) raw).trim());
            } catch (NumberFormatException ignore) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}

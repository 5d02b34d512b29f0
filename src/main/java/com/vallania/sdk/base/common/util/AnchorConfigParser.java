/*
 * Turns an anchor JSON object into a ControlStyle. The anchor name is normalised to one of the
 * nine VALID_ANCHORS values. Width and height are parsed through DimensionValue, and margins are
 * clamped to zero or more. superview is kept only when it is "ad" or "video", and ltr is reduced
 * to 0 or 1. A null object returns a fresh ControlStyle with none of these fields assigned.
 */
package com.vallania.sdk.base.common.util;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class AnchorConfigParser {

    /** 支持的 anchor 枚举值 */
    public static final HashSet VALID_ANCHORS;
    static {
        VALID_ANCHORS = new HashSet();
        VALID_ANCHORS.add("top");
        VALID_ANCHORS.add("bottom");
        VALID_ANCHORS.add("left");
        VALID_ANCHORS.add("right");
        VALID_ANCHORS.add("center");
        VALID_ANCHORS.add("top_left");
        VALID_ANCHORS.add("top_right");
        VALID_ANCHORS.add("bottom_left");
        VALID_ANCHORS.add("bottom_right");
    }


    /**
     * 从 JSON 解析锚点控件样式
     *
     * @param json anchor JSON 对象
     * @return 解析后的 ControlStyle，不会为 null
     */
    public static ControlStyle parseAnchor(JSONObject json) {
        ControlStyle controlStyle = new ControlStyle();
        if (json == null) {
            return controlStyle;
        }

        // A missing key gives null here, so both an absent key and an empty string fall through to
        // the "bottom" default.
        String anchor = json.optString("anchor", null);
        if (TextUtils.isEmpty(anchor)) {
            anchor = "bottom";
        } else {
            anchor = anchor.trim().toLowerCase();
            // Unknown names are repaired by substring: "TopLeft" lowercases to "topleft", contains
            // top and left, and becomes "top_left"; "upper-right" contains only right and becomes
            // "right"; a name with none of the four words becomes "bottom".
            if (!VALID_ANCHORS.contains(anchor)) {
                boolean hasTop = anchor.contains("top");
                boolean hasBottom = anchor.contains("bottom");
                boolean hasLeft = anchor.contains("left");
                boolean hasRight = anchor.contains("right");

                // Contradictory names such as "top-bottom" or "left_right" fall back to "bottom".
                if (hasTop && hasBottom || hasLeft && hasRight) {
                    anchor = "bottom";
                } else {
                    String vertical = hasTop ? "top" : (hasBottom ? "bottom" : null);
                    String horizontal = hasLeft ? "left" : (hasRight ? "right" : null);

                    if (vertical != null && horizontal != null) {
                        anchor = vertical + "_" + horizontal;
                    } else {
                        anchor = vertical != null ? vertical : (horizontal != null ? horizontal : "bottom");
                    }
                }
            }
        }
        controlStyle.anchor = anchor;
        controlStyle.width = DimensionValue.parse(json.opt("w"));
        controlStyle.height = DimensionValue.parse(json.opt("h"));
        // Negative margins become 0, and a missing or non-numeric value uses the default 0.
        controlStyle.marginTop = Math.max(0, json.optInt("marginTop", 0));
        controlStyle.marginBottom = Math.max(0, json.optInt("marginBottom", 0));
        controlStyle.marginLeft = Math.max(0, json.optInt("marginLeft", 0));
        controlStyle.marginRight = Math.max(0, json.optInt("marginRight", 0));
        String superview = json.optString("superview", null);
        if (!TextUtils.isEmpty(superview)) {
            superview = superview.trim().toLowerCase();
            if (!"ad".equals(superview) && !"video".equals(superview)) {
                superview = null;
            }
        } else {
            superview = null;
        }
        controlStyle.superview = superview;

        // Any ltr value other than exactly 1 is stored as 0.
        controlStyle.ltr = (json.optInt("ltr", 0) == 1) ? 1 : 0;
        return controlStyle;
    }


}

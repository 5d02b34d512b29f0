/*
 * Builds a StyleProperty from a style JSON object. The layout comes from
 * AnchorConfigParser.parseAnchor and is copied field by field, then colours, font and gravity are
 * read from the JSON.
 */
package com.vallania.sdk.base.common.util;

import org.json.JSONObject;

/**
 * Parses a widget style: the layout through {@link AnchorConfigParser}, then colours, font and
 * gravity.
 */
public abstract class ViewStyleParser {

    public static StyleProperty parse(JSONObject json) {
        ControlStyle layout = AnchorConfigParser.parseAnchor(json);
        StyleProperty p = new StyleProperty();
        // Each layout field is copied by hand, so a field added to ControlStyle must also be
        // copied here.
        p.anchor = layout.anchor;
        p.width = layout.width;
        p.height = layout.height;
        p.marginTop = layout.marginTop;
        p.marginBottom = layout.marginBottom;
        p.marginLeft = layout.marginLeft;
        p.marginRight = layout.marginRight;
        p.superview = layout.superview;
        p.ltr = layout.ltr;
        p.visibility = layout.visibility;
        // With a null json, or absent keys, colour and font stay null and gravity stays 0.
        if (json != null) {
            p.color = json.optString("color", null);
            p.backgroundColor = json.optString("backgroundColor", null);
            p.font = json.optString("font", null);
            p.gravity = json.optInt("gravity", 0);
        }
        return p;
    }
}

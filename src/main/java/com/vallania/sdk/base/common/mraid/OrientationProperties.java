package com.vallania.sdk.base.common.mraid;

import java.util.Map;

/**
 * The page's mraid.setOrientationProperties: whether the orientation may change, and the one to
 * force (1 portrait, 2 landscape, 3 none).
 */
public final class OrientationProperties {
    public boolean allowOrientationChange = true;
    public int forceOrientation = 3;

    /**
     * "allowOrientationChange" is false only for the exact string "false"; an unknown or missing
     * "forceOrientation" gives none.
     */
    public static OrientationProperties parse(Map<String, String> args) {
        OrientationProperties properties = new OrientationProperties();
        properties.allowOrientationChange = !"false".equals(args.get("allowOrientationChange"));
        String force = args.get("forceOrientation");
        if ("portrait".equals(force)) {
            properties.forceOrientation = 1;
        } else if ("landscape".equals(force)) {
            properties.forceOrientation = 2;
        } else {
            properties.forceOrientation = 3;
        }
        return properties;
    }

    @Override
    public String toString() {
        String force = forceOrientation == 1 ? "portrait" : forceOrientation == 2 ? "landscape" : "none";
        return "{allowOrientationChange:" + allowOrientationChange + ",forceOrientation:'" + force + "'}";
    }
}

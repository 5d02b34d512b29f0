package com.vallania.sdk.base.common.mraid;

import com.vallania.sdk.base.common.campaign.CampaignStatusCodes;
import com.vallania.sdk.base.common.util.Checks;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the close-button layout, built from a map of string values: its size, a position code from
 * 1 to 7, offsets and whether it may go offscreen. toString writes these back as an object literal
 * with quoted strings. It picks the position name from the ordinal that
 * CampaignStatusCodes.toOrdinal returns for the stored code, and prints top-right when no case
 * matches.
 */
public final class CloseProperties {
    public int width = 0;
    public int height = 0;
    /**
     * Defaults to 3, the same code fromMap assigns for top-right, so a map without
     * customClosePosition keeps that code.
     */
    public int closePosition = 3;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean allowOffscreen = false;

    /**
     * A null map makes the first get throw NullPointerException. The catch swallows it, so a null
     * map returns an instance with every default.
     */
    public static CloseProperties fromMap(HashMap map) {
        CloseProperties closeProperties = new CloseProperties();
        // Each numeric field is parsed on its own, and a missing or non-numeric value keeps the
        // default for that field only. For example, a bad "height" keeps width, the offsets,
        // allowOffscreen and the position.
        try {
            closeProperties.width = Checks.parseInt(map.get("width"), closeProperties.width);
            closeProperties.height = Checks.parseInt(map.get("height"), closeProperties.height);
            closeProperties.offsetX = Checks.parseInt(map.get("offsetX"), closeProperties.offsetX);
            closeProperties.offsetY = Checks.parseInt(map.get("offsetY"), closeProperties.offsetY);
            // Only the exact string "true" sets this. Values such as Boolean.TRUE or "TRUE" leave
            // it false.
            closeProperties.allowOffscreen = "true".equals(map.get("allowOffscreen"));
            // A non-String value makes this cast throw ClassCastException, which the catch
            // swallows. The fields parsed above keep their values, and closePosition stays 3.
            String position = (String) map.get("customClosePosition");
            // An absent or unknown position name matches no branch and leaves closePosition
            // unchanged.
            if ("top-left".equals(position)) {
                closeProperties.closePosition = 1;
            } else if ("top-center".equals(position)) {
                closeProperties.closePosition = 2;
            } else if ("top-right".equals(position)) {
                closeProperties.closePosition = 3;
            } else if ("center".equals(position)) {
                closeProperties.closePosition = 4;
            } else if ("bottom-left".equals(position)) {
                closeProperties.closePosition = 5;
            } else if ("bottom-center".equals(position)) {
                closeProperties.closePosition = 6;
            } else if ("bottom-right".equals(position)) {
                closeProperties.closePosition = 7;
            }
        } catch (Exception e) {
            // ignored
        }
        return closeProperties;
    }

    @Override
    public final String toString() {
        // Starts at top-right, so an ordinal outside 0 to 6 still prints a valid name.
        String position = "top-right";
        switch (CampaignStatusCodes.toOrdinal(this.closePosition)) {
            case 0:
                position = "top-left";
                break;
            case 1:
                position = "top-center";
                break;
            case 2:
                position = "top-right";
                break;
            case 3:
                position = "center";
                break;
            case 4:
                position = "bottom-left";
                break;
            case 5:
                position = "bottom-center";
                break;
            case 6:
                position = "bottom-right";
                break;
        }

        String offscreen = "false";
        if (this.allowOffscreen) {
            offscreen = "true";
        }


        // Locale.US keeps the %d digits ASCII whatever the device locale is. The formatter is
        // closed once the string has been taken from it.
        Formatter formatter = new Formatter(Locale.US);
        // For example, width 320, height 50, position name top-left, offsets 0 and allowOffscreen
        // false give
        // {width:320,height:50,customClosePosition:'top-left',offsetX:0,offsetY:0,allowOffscreen:'false'}.
        String result = formatter.format("{width:%d,height:%d,customClosePosition:'%s',offsetX:%d,offsetY:%d,allowOffscreen:'%s'}"
                , this.width, this.height, position, this.offsetX, this.offsetY, offscreen).toString();
        formatter.close();
        return result;
    }
}

package com.vallania.sdk.base.common.mraid;

import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.util.Checks;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * The <code>ResizeProperties</code> class is an internal representation of the
 * resize properties that may be set by the MRAID <code>resize()</code>
 * method.
 *
 */
public final class ResizeProperties {
  /**
   * Codes 1 to 7 follow the order in fromMap; the default 3 is "top-right".
   */
  public int customClosePosition = 3;

  public int height = 0;

  public int width = 0;

  public int offsetX = 0;

  public int offsetY = 0;

  public boolean allowOffscreen = false;

  public ResizeProperties() {
  }

  /**
   * Converts a map of String key-value pairs representing resize properties
   * into the corresponding properties object. Relevant for handling a
   * <code>mraid.resize()</code> call from the ad.
   *
   * @param p
   *          the key-value pairs describing the ad's requested resize
   *          properties.
   * @return a <code>ResizeProperties</code> object equivalent to the
   *         key-value pairs.
   */
  public static ResizeProperties fromMap(HashMap p) {
    ResizeProperties properties = new ResizeProperties();

    // Each numeric field is parsed on its own, and a missing, non-String or non-numeric value
    // keeps the default for that field only. For example, a bad "offsetX" keeps width, height,
    // offsetY, allowOffscreen and the close position.
    try {
      properties.width = Checks.parseInt(p.get("width"), properties.width);
      properties.height = Checks.parseInt(p.get("height"), properties.height);
      properties.offsetX = Checks.parseInt(p.get("offsetX"), properties.offsetX);
      properties.offsetY = Checks.parseInt(p.get("offsetY"), properties.offsetY);
      // Only the exact string "true" enables it; a missing or other value gives false.
      properties.allowOffscreen = "true".equals(p
        .get("allowOffscreen"));
      String p2Str = (String) p
        .get("customClosePosition");
      // A missing or unknown position keeps the default 3.
      if ("top-left".equals(p2Str)) {
        properties.customClosePosition = 1;
      } else if ("top-center".equals(p2Str)) {
        properties.customClosePosition = 2;
      } else if ("top-right".equals(p2Str)) {
        properties.customClosePosition = 3;
      } else if ("center".equals(p2Str)) {
        properties.customClosePosition = 4;
      } else if ("bottom-left".equals(p2Str)) {
        properties.customClosePosition = 5;
      } else if ("bottom-center".equals(p2Str)) {
        properties.customClosePosition = 6;
      } else if ("bottom-right".equals(p2Str)) {
        properties.customClosePosition = 7;
      }

    } catch (Exception ignored) {
      // ignore parsing errors - properties struct will contain default values
    }

    return properties;
  }

  /**
   * Javascript representation of the resize properties: <code>
   * {
   *   width: <width in pixels>,
   *   height: <height in pixels>,
   *   customClosePosition: <corner, string>,
   *   offsetX: <offsetX in pixels, relative to starting corner>,
   *   offsetY: <offsetY in pixels, relative to starting corner>,
   *   allowOffscreen: <boolean>
   * }
   * </code>
   *
   * @return the Javascript representation of the resize properties.
   */
  @Override
  public final String toString() {
    // This is the fallback when the switch matches no case 0 to 6.
    String p1Str = "top-right";
    switch (CampaignUtils.ordinal(customClosePosition)) {
      case 0:
        p1Str = "top-left";
        break;
      case 1:
        p1Str = "top-center";
        break;
      case 2:
        p1Str = "top-right";
        break;
      case 3:
        p1Str = "center";
        break;
      case 4:
        p1Str = "bottom-left";
        break;
      case 5:
        p1Str = "bottom-center";
        break;
      case 6:
        p1Str = "bottom-right";
        break;
      default:
        break;
    }

    String allowOffscreenStr = "false";
    if (allowOffscreen) {
      allowOffscreenStr = "true";
    }
    // Locale.US keeps the %d output in ASCII digits whatever the device locale, so the JavaScript
    // literal stays parseable.
    Formatter f = new Formatter(Locale.US);
    // allowOffscreen is written as a quoted string, not a JS boolean. Example:
    // {width:320,height:50,customClosePosition:'top-right',offsetX:0,offsetY:0,allowOffscreen:'false'}.
    f.format("{width:%d,height:%d,customClosePosition:'%s',offsetX:%d,offsetY:%d,allowOffscreen:'%s'}",
      width,
      height,
      p1Str,
      offsetX,
      offsetY,
      allowOffscreenStr);
    String properties = f.toString();
    f.close();
    return properties;
  }
}

/*
 * Maps an ad format name to a fixed integer code, from BANNER = 1 up to SPLASH = 5, by exact,
 * case-sensitive match.
 */
package com.vallania.sdk.base.common;

/**
 * AdFormat 枚举解析器
 */
public abstract class AdFormatParser {
    
    /**
     * 解析 AdFormat 字符串为整数值
     */
    public static int parseAdFormat(String formatName) {
        if (formatName == null) {
            throw new NullPointerException("Name is null");
        }
        
        switch (formatName) {
            case "BANNER":
                return 1;
            case "INTERSTITIAL":
                return 2;
            case "NATIVE":
                return 3;
            case "REWARDED_VIDEO":
                return 4;
            case "SPLASH":
                return 5;
            // Unknown names such as banner in lower case throw IllegalArgumentException with an
            // enum-style message, while a null name throws NullPointerException before the switch.
            default:
                throw new IllegalArgumentException("No enum constant com.vallania.sdk.base.common.AdFormat." + formatName);
        }
    }
}

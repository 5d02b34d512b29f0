package com.vallania.sdk.base.common;

/**
 * The SDK's ad types, with the int code the server and the ad controllers use (the same numbers as
 * CommonConstants.BANNER ... SPLASH; 0 is the default/unknown type). The aliases are callers'
 * names for the same constants.
 */
public enum AdType {
    DEFAULT(0),
    BANNER(CommonConstants.BANNER),
    INTERSTITIAL(CommonConstants.INTERSTITIAL),
    REWARDED_VIDEO(CommonConstants.REWARDED),
    NATIVE(CommonConstants.NATIVE),
    INTERACT(CommonConstants.INTERACT),
    SPLASH(CommonConstants.SPLASH),
    BANNER_V3(7);

    public static final AdType UNKNOWN = DEFAULT;
    public static final AdType REWARD = REWARDED_VIDEO;
    public static final AdType REWARDED = REWARDED_VIDEO;
    /** the two types whose in-use check AdResponseStatusManager can switch on */
    public static final AdType PRIMARY_CHECKED = BANNER;
    public static final AdType SECONDARY_CHECKED = NATIVE;

    public final int code;
    public final int value;
    /** the code as the ad request sends it ("adload_type") and as the response parser reads it */
    public final int adLoadType;
    public final int adFormat;

    AdType(int code) {
        this.code = code;
        this.value = code;
        this.adLoadType = code;
        this.adFormat = code;
    }

    /** unknown codes give DEFAULT */
    public static AdType fromValue(int code) {
        for (AdType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return DEFAULT;
    }

    /** by the ad response's type name ("banner", "reward", "interstitial-video", ...) */
    public static AdType fromValue(String adType) {
        if (adType == null) {
            return DEFAULT;
        }
        if (adType.startsWith("reward")) {
            return REWARDED_VIDEO;
        }
        if (adType.startsWith("interstitial")) {
            return INTERSTITIAL;
        }
        if (adType.startsWith("native")) {
            return NATIVE;
        }
        if (adType.startsWith("banner")) {
            return BANNER;
        }
        if (adType.startsWith("splash")) {
            return SPLASH;
        }
        return DEFAULT;
    }

    public static AdType fromInt(int code) {
        return fromValue(code);
    }

    public static AdType of(int code) {
        return fromValue(code);
    }

    public static AdType fromCode(int code) {
        return fromValue(code);
    }

    public static AdType fromFormat(int code) {
        return fromValue(code);
    }

    public static AdType from(int code) {
        return fromValue(code);
    }

    public int getValue() {
        return code;
    }
}

package com.vallania.sdk.utils;

import com.vallania.sdk.flow.context.ComponentContext;

/** {@link OmsdkUtils} under the names the banner classes use. */
public abstract class BannerUtils extends OmsdkUtils {

    /** The banner's OM session ends when the banner is closed. */
    public static void onBannerClosed(ComponentContext context) {
        destroyOmSession(context);
    }

    public static void handleClick(ComponentContext context) {
        notifyAdClick(context);
    }

    public static void release(ComponentContext context) {
        destroyOmSession(context);
    }
}

package com.vallania.sdk.utils;

import com.vallania.sdk.flow.context.ComponentContext;

/** {@link OmsdkUtils#notifyAdClick} under the name the video click tracker uses. */
public abstract class AdClickHandler extends OmsdkUtils {

    public static void handleClick(ComponentContext context) {
        notifyAdClick(context);
    }
}

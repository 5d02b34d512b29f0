package com.vallania.sdk.base.common.util;

import android.view.View;

/** {@link AnimationUtils#playAnim} under the name the end card delegate uses. */
public abstract class ButtonAnimationHelper {

    public static void apply(int animType, View view) {
        AnimationUtils.playAnim(view, animType);
    }
}

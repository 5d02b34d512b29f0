package com.vallania.sdk.base.common.mraid;

import android.content.Context;

/**
 * The MRAID bridge script with its environment (MRAID_ENV), as built by MraidScriptLoader from
 * the bundled mraid_v2.js.
 */
public abstract class MraidJsProvider extends MraidScriptLoader {

    public static String getMraidJs(Context context) {
        return buildEnvScript(context);
    }
}

package com.vallania.sdk.base.common.metadata;

import android.content.Context;

/** The user agent sources in the order MainUserAgentTask tries them; see {@link UserAgentUtils}. */
public abstract class UserAgentSources {

    public static String primary(Context context) {
        return UserAgentUtils.getUserAgentFromWebSettings(context);
    }

    public static String secondary(Context context) {
        return UserAgentUtils.getUserAgentViaReflection(context);
    }

    public static String tertiary(Context context) {
        return UserAgentUtils.getUserAgentFromWebView(context);
    }

    public static String fallback() {
        return UserAgentUtils.buildFallbackUserAgent();
    }
}

package com.vallania.sdk.base.common.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;

/**
 * Tells whether a URL names one of the given hosts.
 */
public abstract class CheckUtils {

    /** True when the url contains any non-empty entry of hosts. */
    public static boolean containsAny(String url, String[] hosts) {
        return hosts != null && containsAny(url, Arrays.asList(hosts));
    }

    public static boolean containsAny(String url, Collection<String> hosts) {
        if (TextUtils.isEmpty(url) || hosts == null) {
            return false;
        }
        for (String host : hosts) {
            if (!TextUtils.isEmpty(host) && url.contains(host)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchHost(String url, String[] hosts) {
        return containsAny(url, hosts);
    }

    public static boolean matchHost(String url, Collection<String> hosts) {
        return containsAny(url, hosts);
    }
}

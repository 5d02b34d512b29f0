package com.vallania.sdk.base.common.util;

import com.vallania.sdk.base.network.AdResponse;

/** The name another version gives {@link DownloadChecker#isResponseReady}. */
public abstract class AdResponseUtil {

    public static boolean checkResponseIsValid(AdResponse response, boolean checkCache) {
        return DownloadChecker.isResponseReady(response, checkCache);
    }
}

package com.vallania.sdk.base.common.util;

import android.webkit.WebResourceResponse;

/** Answers favicon requests with {@link BlankImageResponses}' blank image. */
public abstract class FaviconResponses extends BlankImageResponses {

    public static WebResourceResponse createFaviconResponse() {
        return createBlankWebResource();
    }
}

package com.vallania.sdk.base.network;

import java.io.IOException;

/**
 * Parses a direct OkHttp ad answer with its loader's rules.
 */
public final class AdLoaderResponseParser implements ResponseParser {
    public final AdLoader loader;

    public AdLoaderResponseParser(AdLoader loader) {
        this.loader = loader;
    }

    @Override
    public Object parse(okhttp3.Response httpResponse) throws AdLoadError, IOException {
        return loader.parseAdResponse(httpResponse);
    }
}

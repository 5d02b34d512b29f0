/*
 * Converts an HTTP response into an ad unit setting, tagging each result with the load type fixed
 * at construction, and rejects a non-2xx code or a missing body before any JSON is read.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.HttpStatusMessages;
import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.network.AdLoadError;
import com.vallania.sdk.base.network.ResponseParser;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

public final class AdUnitSettingParser implements ResponseParser {
    /**
     * Fixed per parser instance and handed unchanged to AdUnitSetting.fromJson on every parse.
     */
    public final int adLoadType;

    public AdUnitSettingParser(int adLoadType) {
        this.adLoadType = adLoadType;
    }

    @Override
    public Object parse(Response response) throws AdLoadError, IOException {
        int code = response.code();
        // Both bounds are inclusive, so 200 and 299 pass while 199 or 300 throw.
        if (code < 200 || code > 299) {
            throw new AdLoadError(code, HttpStatusMessages.format(code, "AdUnitSetting unexpected response code "));
        }
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("AdUnitSetting empty response body");
        }
        // Only 2xx codes reach parsing. Any other code becomes an AdLoadError that carries the
        // status, and a null body becomes an IOException.
        return AdUnitSetting.fromJson(adLoadType, body.string());
    }
}

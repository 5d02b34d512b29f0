/*
 * Turns an OkHttp response for the app-settings endpoint into an AppSettingResponse. Non-2xx
 * statuses raise an AdLoadError, and a missing body raises an IOException.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.HttpStatusMessages;
import com.vallania.sdk.base.network.AdLoadError;
import com.vallania.sdk.base.network.AppSettingResponse;
import com.vallania.sdk.base.network.ResponseParser;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

/**
 * Parses AppSettings responses for OkHttp direct-request routes.
 */
public final class AppSettingParser implements ResponseParser {

    @Override
    public Object parse(Response response) throws AdLoadError, IOException {
        int code = response.code();
        // Only 200 to 299 pass. For example, a 404 becomes an AdLoadError that carries code 404
        // and a formatted message.
        if (code < 200 || code > 299) {
            throw new AdLoadError(code, HttpStatusMessages.format(code, "AppSetting unexpected response code "));
        }
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("AppSetting empty response body");
        }
        // body.string() reads the whole body into memory, and the text is then handed to
        // AppSettingResponse.parse.
        return AppSettingResponse.parse(body.string());
    }
}

/*
 * Turns an OkHttp response from the ad-type settings call into an AdSettingModel. A 2xx status
 * with a body is parsed as JSON. A 2xx with no body throws IOException. Any other status throws
 * AdLoadError with the code and a formatted message.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.HttpStatusMessages;
import com.vallania.sdk.base.common.setting.model.AdSettingModel;
import com.vallania.sdk.base.network.AdLoadError;
import com.vallania.sdk.base.network.ResponseParser;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

public final class AdTypeSettingParser implements ResponseParser {

    public AdTypeSettingParser() {
    }

    @Override
    public Object parse(Response response) throws AdLoadError, IOException {
        int responseCode = response.code();
        if (responseCode >= 200 && responseCode <= 299) {
            ResponseBody body = response.body();
            if (body != null) {
                // string() reads the whole body. Whatever fromJson returns is passed on unchecked,
                // and AdTypeSettingCallback treats a null result as an error.
                return AdSettingModel.fromJson(body.string());
            } else {
                throw new IOException("AdTypeSetting empty response body");
            }
        } else {
            throw new AdLoadError(responseCode, HttpStatusMessages.format(responseCode, "AdTypeSetting unexpected response code "));
        }
    }
}

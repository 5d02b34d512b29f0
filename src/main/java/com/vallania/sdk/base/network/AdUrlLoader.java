/*
 * Builds and sends the ad request for one main-host base URL on behalf of an AdLoader. request
 * appends "/ad" to the base URL and builds parameters from the loader's placement. It then chooses
 * a request class from the cached app settings, stores that request on the loader, logs it and
 * passes it to the loader's sendRequest. An AdLoaderListener wrapping the callback receives the
 * result. Any throwable raised along the way is logged and handed to callback.onError.
 */
package com.vallania.sdk.base.network;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.host.AdUrlHandler;
import com.vallania.sdk.base.network.host.MainHostCallback;
import com.vallania.sdk.base.network.host.MainHostUrlUtils;

import java.io.IOException;

public final class AdUrlLoader implements  AdUrlHandler{
    public final AdLoader host;
    public final Context context;

    public AdUrlLoader(AdLoader adLoader, Context appContext) {
        host = adLoader;
        context = appContext;
    }

    @Override
    public void request(String baseUrl, MainHostCallback callback) {
        try {
            String fullUrl = MainHostUrlUtils.appendPath(baseUrl, "/ad");
            // An empty URL from appendPath ends this attempt with an IOException naming the base
            // URL, before any request is built.
            if (TextUtils.isEmpty(fullUrl)) {
                IOException err = new IOException("invalid ad url for ".concat(baseUrl));
                callback.onError(err);
                return;
            }

            BaseAdParameter parameter = host.buildRequestParams(fullUrl,host.placementId, "");
            AdLoaderListener listener = new AdLoaderListener(callback);

            AppSettingResponse settings = SettingsHolder.INSTANCE.response;
            // JsonAdRequest is used only when settings are loaded and useStreamParser is 1. A null
            // settings response or any other value selects AdResponseRequest, which also takes the
            // placement id. The request is kept on host.request, and the lines after this read it
            // back from there.
            host.request = settings != null && settings.useStreamParser == 1
                    ? new JsonAdRequest(parameter, host.adUnit, context, host.requestId, listener)
                    : new AdResponseRequest(parameter, host.adUnit, host.placementId, context, host.requestId, listener);

            // A request without a body is logged as "<no body>" instead of failing on a null byte
            // array.
            String requestLog = host.request.getBody() != null
                    ? new String(host.request.getBody())
                    : "<no body>";
            VallaniaLog.log(VallaniaLog.AdLogEvent.REQUESTED, host.request.getUrl(), requestLog);

            host.sendRequest(host.request, listener);

        } catch (Throwable error) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    LogFormatter.format(" >> [AdLoader] MainHost attempt failed ", error));
            callback.onError(error);
        }
    }
}

/*
 * A Volley request that streams the ad response body through JsonReader into an
 * AdResponseIterator. Every failure is returned as an error Response wrapping an AdLoadError, not
 * thrown. Caching is disabled. deliverResponse passes successes to the listener unless the request
 * was canceled.
 */
package com.vallania.sdk.base.network;

import android.content.Context;
import android.util.JsonReader;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public final class JsonAdRequest extends DravivanRequest {

    public final Listener listener;
    public final AdType adUnit;
    public final String requestId;

    /**
     * Instantiates a new ad request.
     * @param params        the params
     * @param adUnit        the ad unit
     * @param context       context
     * @param requestId     the sdk request id
     * @param listener      the listener
     */
    public JsonAdRequest(
            final BaseAdParameter params,
            final AdType adUnit,
            final Context context,
            final String requestId,
            final Listener listener) {
        super(context, params, listener);
        this.listener = listener;
        this.adUnit = adUnit;
        this.requestId = requestId;
        // Disabled so that each load reaches the network and not a cached response.
        setShouldCache(false);
    }

    @Override
    public final Response parseNetworkResponse(final NetworkResponse rawNetworkResponse) {
        // A null response counts as no fill, with no HTTP status.
        if (rawNetworkResponse == null) {
            final AdLoadError error = new AdLoadError(AdLoadError.NO_FILL, (CampaignUtils) null);
            return new Response(error);
        }

        final int statusCode = rawNetworkResponse.statusCode;
        // Status 204 and, below, an empty body both give NO_FILL with the response's status code.
        if (statusCode == 204) {
            return new Response(
                    new AdLoadError(rawNetworkResponse)
            );
        }

        try {
            final byte[] data = rawNetworkResponse.data;
            if (data == null || data.length == 0) {
                return new Response(
                        new AdLoadError(rawNetworkResponse)
                );
            }

            // The charset name comes from the response headers; an unknown name throws and becomes
            // BAD_BODY in the last catch.
            final String paramsEncoding = HttpHeaderParser.parseCharset(rawNetworkResponse.headers);
            InputStream is = new ByteArrayInputStream(rawNetworkResponse.data);
            InputStreamReader inputStreamReader = new InputStreamReader(is, Charset.forName(paramsEncoding));
            JsonReader reader = new JsonReader(inputStreamReader);
            final AdResponseEnvelope envelope;
            // The reader is closed on both the failure and the success paths before the error is
            // rethrown.
            try {
                envelope = AdResponseParser.parseEnvelope(reader, adUnit.adLoadType, requestId);
            } catch (Throwable t) {
                reader.close();
                throw t;
            }
            reader.close();
            // Same check order as AdLoader.parseAdResponse: code 1008, then state 1, then a
            // missing ad list.
            if (envelope.code == 1008) {
                return new Response(new AdLoadError(AdLoadError.TOO_SHORT, (CampaignUtils) null));
            }
            if (envelope.state == 1) {
                return new Response(new AdLoadError(AdLoadError.BLACK_DEVICE, (CampaignUtils) null));
            }
            if (!envelope.hasAdResponses) {
                return new Response(parseNetworkError(envelope.message));
            }
            return new Response(
                    new AdResponseIterator(envelope.nextUrl, envelope.adResponses),
                    HttpHeaderParser.parseCacheHeaders(rawNetworkResponse)
            );
        } catch (final AdLoadError ex) {
            return new Response(ex);
        } catch (final Exception ex) {
            return new Response(new AdLoadError(ex, AdLoadError.BAD_BODY));
        }
    }

    @Override
    public final void deliverResponse(final Object result) {
        // Canceled requests get no callback at all.
        final AdResponseIterator response = (AdResponseIterator) result;
        if (!isCanceled()) {
            listener.onSuccessResponse(response);
        }
    }
}

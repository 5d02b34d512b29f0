/*
 * Fetches ads and parses the response body with a streaming JsonReader into an AdResponseBatch,
 * which goes to the listener unless the request was canceled. Every parse failure comes back as an
 * error Response carrying an SdkNetworkError; none is thrown out of parseNetworkResponse.
 */
package com.vallania.sdk.base.network;

import android.content.Context;
import android.util.JsonReader;

import com.vallania.sdk.base.common.AdRequestConfig;
import com.vallania.sdk.base.common.paramter.RequestBuilder;
import com.vallania.sdk.base.network.volley.Cache;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public final class JsonStreamAdRequest extends DravivanRequest {

   public final String requestId;
   public final AdRequestConfig requestConfig;
   public final DravivanRequest.Listener listener;

   public JsonStreamAdRequest(
           RequestBuilder requestBuilder,
           AdRequestConfig requestConfig,
           Context context,
           String requestId,
           DravivanRequest.Listener listener) {
      super(context, requestBuilder, listener);
      this.listener = listener;
      this.requestConfig = requestConfig;
      this.requestId = requestId;
      // Responses from this request are not stored in the request cache.
      this.setShouldCache(false);
   }

   @Override
   public final Response parseNetworkResponse(NetworkResponse response) {
      // A null response and status 204 both count as no fill, so the body is never read for them.
      if (response == null) {
         SdkNetworkError error = new SdkNetworkError("response_null",
                 SdkNetworkError.NO_FILL);
         return new Response(error);
      }

      if (response.statusCode == 204) {
         SdkNetworkError error = new SdkNetworkError(response.statusCode, "http_204",
                 SdkNetworkError.NO_FILL);
         return new Response(error);
      }

      try {
         byte[] body = response.data;
         if (body == null || body.length == 0) {
            SdkNetworkError error = new SdkNetworkError(response.statusCode, "body_empty",
                    SdkNetworkError.NO_FILL);
            return new Response(error);
         }

         // Decodes with the charset named in the response headers; an unsupported name throws,
         // which the generic catch below turns into BAD_BODY.
         String charsetName = HttpHeaderParser.parseCharset(response.headers);
         InputStreamReader streamReader = new InputStreamReader(new ByteArrayInputStream(response.data),
                 Charset.forName(charsetName));
         JsonReader jsonReader = new JsonReader(streamReader);

         ParsedAdResponse parsed;
         try {
            parsed = AdResponseReader.read(jsonReader, this.requestConfig.adLoadType, this.requestId);
         } finally {
            // The reader is closed even when reading throws, before the error reaches the catch
            // blocks.
            jsonReader.close();
         }

         // The check order matches AdLoader.parseAdResponse: code 1008, then state 1, then the
         // presence of ads.
         if (parsed.code == 1008) {
            SdkNetworkError error = new SdkNetworkError(SdkNetworkError.TOO_SHORT);
            return new Response(error);
         } else if (parsed.state == 1) {
            SdkNetworkError error = new SdkNetworkError(SdkNetworkError.BLACK_DEVICE);
            return new Response(error);
         } else if (!parsed.hasAds) {
            SdkNetworkError error = parseNetworkError(parsed.message);
            return new Response(error);
         } else {
            AdResponseBatch batch = new AdResponseBatch(parsed.nextUrl, parsed.adResponses);
            Cache.Entry cache = HttpHeaderParser.parseCacheHeaders(response);
            return new Response(batch, cache);
         }
      } catch (SdkNetworkError e) {
         return new Response(e);
      } catch (Exception e) {
         SdkNetworkError error = new SdkNetworkError(e, SdkNetworkError.BAD_BODY);
         return new Response(error);
      }
   }

   @Override
   public final void deliverResponse(Object response) {
      // The cast relies on parseNetworkResponse, which returns an AdResponseBatch as the only
      // success value.
      AdResponseBatch batch = (AdResponseBatch) response;
      // A request canceled after parsing does not reach the listener.
      if (!this.isCanceled()) {
         this.listener.onSuccessResponse(batch);
      }
   }
}

/*
 * Builds the ordered list of ad responses from a server reply and exposes it as an Iterator that
 * never throws. The JSON constructor walks the "ad_responses" array, stamps each entry through
 * buildAdResponse and stops early at a "clear" entry. The list constructor wraps a list that is
 * already built. Both constructors throw AdLoadError when the list ends up empty, so every
 * instance starts with at least one element, and nextUrl carries the follow-up URL from the reply.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.UuidUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdResponseIterator implements Iterator<AdResponse> {
    public String nextUrl;
    public final Iterator<AdResponse> iterator;

    public AdResponseIterator(String nextUrl, List<AdResponse> responseList) throws AdLoadError {
        this.nextUrl = nextUrl;
        this.iterator = responseList.iterator();
        if (!this.iterator.hasNext()) {
            throw new AdLoadError();
        }
    }

    public AdResponseIterator(JSONObject responseJson, AdType requestParams, String loadSessionId) throws JSONException, AdLoadError {
        this.nextUrl = responseJson.optString("x-next-url");

        int black = responseJson.optInt("black");
        int ort = responseJson.optInt("ort");
        JSONArray jsonArray = responseJson.getJSONArray("ad_responses");
        List<AdResponse> responseList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                JSONObject response = jsonArray.getJSONObject(i);
                AdResponse adResponse = buildAdResponse(response, requestParams.adFormat, ort, loadSessionId);
                if (adResponse == null) {
                    continue;
                }
                // A "clear" entry ends parsing: entries after it are ignored, the entry itself is
                // not added, and nextUrl is blanked so it no longer names a follow-up.
                if ("clear".equals(adResponse.getAdType())) {
                    this.nextUrl = "";
                    break;
                }
                responseList.add(adResponse);
            } catch (JSONException ex) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "JSONException ex = " + ex);
            } catch (AdLoadError ex) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "SDKNetworkError ex = " + ex);

                if (ex.reason == AdLoadError.WARMING_UP) {
                    throw ex;
                }
            } catch (Exception ex) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "Exception ex = " + ex);
            }
        }

        this.iterator = responseList.iterator();
        if (!this.iterator.hasNext()) {
            throw new AdLoadError();
        }
    }

    /**
     * Writes four fields into the JSON object in place: id (adRequestId, or a random UUID when
     * that is missing or empty), create_time in epoch milliseconds, ort and ad_format. It then
     * parses the object's text into an AdResponse. A null result is returned as is, and the
     * constructor skips it.
     */
    public static AdResponse buildAdResponse(JSONObject response, int adFormat, int ort, String loadSessionId) throws JSONException, AdLoadError {
        String id = response.optString("adRequestId");
        if (TextUtils.isEmpty(id)) {
            int flag = UuidUtil.flag;
            id = UUID.randomUUID().toString();
        }

        response.put("id", id);
        response.put("create_time", System.currentTimeMillis());
        response.put("ort", ort);
        response.put("ad_format", adFormat);

        AdResponse adResponse = AdResponse.toAdResponse(response.toString());
        if (adResponse != null) {
            adResponse.setLoadSessionId(loadSessionId);
        }

        return adResponse;
    }

    @Override
    public final boolean hasNext() {
        try {
            return this.iterator.hasNext();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null instead of throwing once the list is exhausted, so a caller that ignores
     * hasNext gets null rather than NoSuchElementException.
     */
    @Override
    public final AdResponse next() {
        try {
            return this.iterator.next();
        } catch (Exception e) {
            return null;
        }
    }
}

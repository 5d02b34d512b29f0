/*
 * Parses a server ad response into a list of ad entries and hands them out one at a time through
 * the Iterator interface. The constructor reads a next-page URL and an "ort" value, then runs each
 * "ad_responses" entry through parseAdResponse. That method stamps an id, a create time and ort
 * onto the entry's JSON before converting it. Parsing stops at the first entry whose ad type is
 * "clear", and an instance is only built when at least one entry survives.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.SdkConstants;
import com.vallania.sdk.base.manager.SharedLocks;
import com.vallania.sdk.base.manager.TimeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdResponseIterator implements Iterator {
    /**
     * Backing iterator over the parsed list; hasNext and next delegate to it.
     */
    public final Iterator iterator;
    /**
     * Empty when the response lacks "x-next-url", since optString returns "" for a missing key,
     * and cleared to "" when a "clear" entry is met.
     */
    public String nextUrl;

    /**
     * getJSONArray throws JSONException when "ad_responses" is missing or not an array, so that
     * case fails the whole construction rather than one entry.
     */
    public AdResponseIterator(String loadSessionId, JSONObject serverResponse) throws JSONException, SdkNetworkException {
        nextUrl = serverResponse.optString("x-next-url");
        serverResponse.optInt("black");
        int ort = serverResponse.optInt("ort");
        JSONArray adResponses = serverResponse.getJSONArray("ad_responses");
        List<AdResponse> adResponseList = new ArrayList<>();
        for (int i = 0; i < adResponses.length(); i++) {
            try {
                JSONObject json = adResponses.getJSONObject(i);
                AdResponse adResponse = parseAdResponse(json, ort, loadSessionId);
                if (adResponse != null) {
                    // A "clear" ad stops parsing and drops the next-page URL
                    if (!"clear".equals(adResponse.getAdType())) {
                        adResponseList.add(adResponse);
                    } else {
                        nextUrl = "";
                        break;
                    }
                }
            } catch (JSONException ex) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "JSONException ex = " + ex);

            } catch (SdkNetworkException ex) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "SDKNetworkError ex = " + ex);
                // Error code 1 aborts the whole parse; any other failure only skips that entry and
                // the loop continues.
                if (ex.errorCode == 1) throw ex;
            } catch (Exception ex) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "Exception ex = " + ex);
            }
        }

        iterator = adResponseList.iterator();
        // Covers every way to end up empty, e.g. all entries failing or the first entry being
        // "clear", so callers never receive an empty iterator.
        if (!iterator.hasNext()) {
            throw new SdkNetworkException();
        }

    }

    /**
     * Mutates the passed JSON in place: keeps a non-empty server "adRequestId" as "id", otherwise
     * uses a random UUID. A null conversion result is passed back and skipped by the caller.
     */
    public static AdResponse parseAdResponse(JSONObject json, int ort, String loadSessionId) throws JSONException, SdkNetworkException {
        String adRequestId = json.optString("adRequestId");
        if (TextUtils.isEmpty(adRequestId)) {
            int idType = SdkConstants.idType;
            adRequestId = UUID.randomUUID().toString();
        }
        json.put("id", adRequestId);

        ReentrantReadWriteLock readWriteLock = SharedLocks.readWriteLock;

        json.put("create_time", TimeManager.ServerTimeProvider.now());
        json.put("ort", ort);
        AdResponse adResponse = AdResponse.toAdResponse(json.toString());
        if (adResponse != null) {
            adResponse.setLoadSessionId(loadSessionId);
        }
        return adResponse;
    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public Object next() {
        return (AdResponse) this.iterator.next();
    }
}

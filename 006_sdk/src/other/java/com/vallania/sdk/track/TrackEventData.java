/*
 * Collects the fields for one tracking call from an event name and an optional flow context: the
 * session, an auto-load flag, isHb, request and ad identifiers, and recovery details. The context
 * is read by string keys. For ad fields, a shown ad response in the context is preferred over the
 * default ad model. A second constructor lets an explicit ad response override the group id and
 * type code. putData chains extra pairs into the data map, and TrackManager.track passes the
 * finished object to the logging provider.
 */
package com.vallania.sdk.track;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.mobileads.adflow.AdFlow;

import java.util.HashMap;

public final class TrackEventData {

    /**
     * Extra payload filled through putData; it starts empty for every instance.
     */
    public final HashMap<String, Object> data = new HashMap<>();

    public String eventName;

    public String adGroupId;
    public String dsp;
    public String crid;
    public int adTypeCode;
    public String eventId;
    public String adUnitId;
    public String sessionId;
    public String requestId;
    public String recoveryScene;
    public int isHb;
    public int autoLoad = 0;
    public boolean recoveredFromDatabase;
    public String actionName;
    public String settingsValue;

    /**
     * Every read from the context sits inside one try block, so a failure partway through leaves
     * the later fields at their defaults.
     */
    public TrackEventData(String eventName, FlowContext flowContext) {
        try {
            // An empty name leaves eventName null, but the raw parameter is still used for the
            // fallback session id below.
            if (!TextUtils.isEmpty(eventName)) {
                this.eventName = eventName;
            }
            // Without a context the session id is derived from the name, for example "load" gives
            // "load_session_id"; with a context it is whatever is stored under "adSessionId",
            // possibly null.
            sessionId = flowContext == null ? eventName + "_session_id" : (String) flowContext.get("adSessionId");
            boolean isAutoLoad = false;
            // The flag is read only when the key is present; a stored null would fail on unboxing
            // and be caught below.
            if (flowContext != null && flowContext.contains("is_auto_load")) {
                isAutoLoad = (boolean) flowContext.get("is_auto_load");
            }
            autoLoad = isAutoLoad ? 1 : 0;
            settingsValue = SdkSettings.adSetting.config.settingsValue;
            // Without a context isHb is set to -1 and the constructor returns, so every ad and
            // recovery field keeps its default.
            if (flowContext == null) {
                isHb = -1;
                return;
            }
            // A non-empty bid token forces isHb to 1; otherwise the stored "is_hb" value is used,
            // or 0 when that key is absent.
            String bidToken = (String) flowContext.get("bidToken");
            if (TextUtils.isEmpty(bidToken)) {
                if (flowContext.contains("is_hb")) {
                    isHb = (Integer) flowContext.get("is_hb");
                } else {
                    isHb = 0;
                }
            } else {
                isHb = 1;
            }
            // Ad fields come from the shown response when there is one; otherwise only the ad unit
            // id is taken from the default ad model.
            AdResponse responseAd = (AdResponse) flowContext.get("show_ad");
            if (responseAd != null) {
                // Each response field is copied only when non-empty, so an empty value leaves the
                // field null rather than "".
                if (!TextUtils.isEmpty(responseAd.getRequestId())) {
                    requestId = responseAd.getRequestId();
                }
                if (!TextUtils.isEmpty(responseAd.getAdType())) {
                    int adCode = 0;
                    String adType = responseAd.getAdType();
                    if (!TextUtils.isEmpty(adType)) {
                        // Only the two interstitial types get codes: "interstitial-banner" gives
                        // 1, "interstitial-video" gives 2, and any other non-empty type gives 0.
                        switch (adType) {
                            case "interstitial-banner":
                                adCode = 1;
                                break;
                            case "interstitial-video":
                                adCode = 2;
                                break;
                            default:
                        }
                    }
                    adTypeCode = adCode;
                }
                if (!TextUtils.isEmpty(responseAd.getAdGroupId())) {
                    adGroupId = responseAd.getAdGroupId();
                }
                if (!TextUtils.isEmpty(responseAd.getDsp())) {
                    dsp = responseAd.getDsp();
                }
                if (!TextUtils.isEmpty(responseAd.getCrid())) {
                    crid = responseAd.getCrid();
                }
                if (!TextUtils.isEmpty(responseAd.getAdUnitId())) {
                    adUnitId = responseAd.getAdUnitId();
                }
            } else {
                AdFlow adModel = (AdFlow) flowContext.get("default_ad_model");
                if (adModel != null) {
                    adUnitId = adModel.getAdUnitId();
                }
            }
            if (flowContext.contains("recovered_from_database")) {
                recoveredFromDatabase = (boolean) flowContext.get("recovered_from_database");
            }
            if (flowContext.contains("recovery_scene")) {
                recoveryScene = (String) flowContext.get("recovery_scene");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [TrackEventData] compose data failed:" + e.getMessage());
        }
    }

    /**
     * Runs the context constructor first, then overwrites only the group id and type code from the
     * given response; dsp, crid, request id and ad unit id still come from the context alone.
     */
    public TrackEventData(String eventName, FlowContext flowContext, AdResponse responseAd) {
        this(eventName, flowContext);
        if (responseAd == null) {
            return;
        }
        if (!TextUtils.isEmpty(responseAd.getAdGroupId())) {
            adGroupId = responseAd.getAdGroupId();
        }
        // The same type-to-code mapping as in the context constructor, so a response of type
        // "interstitial-video" sets the code to 2 even if the context gave 1.
        if (!TextUtils.isEmpty(responseAd.getAdType())) {
            int adCode = 0;
            String adType = responseAd.getAdType();
            if (!TextUtils.isEmpty(adType)) {
                switch (adType) {
                    case "interstitial-banner":
                        adCode = 1;
                        break;
                    case "interstitial-video":
                        adCode = 2;
                        break;
                    default:
                }
            }
            adTypeCode = adCode;
        }
    }

    /**
     * Returns this so calls can be chained; a repeated key replaces the earlier value.
     */
    public TrackEventData putData(String key, Object value) {
        try {
            data.put(key, value);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [TrackEventData] add data failed:" + e.getMessage());
        }
        return this;
    }
}

/*
 * Builds the flat set of tracking fields for one event from a FlowContext map, the loaded SDK
 * settings and, optionally, an explicit AdResponse. The first constructor reads mediation, session
 * id, the auto-load flag, header bidding and the shown ad's ids from the context. The second
 * constructor runs the first and then overwrites fields with any non-empty values from the given
 * response. addData puts extra key/value pairs on the same instance. A failure while composing is
 * logged, and every field not yet assigned keeps its default.
 */
package com.vallania.sdk.track;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.mobileads.adflow.AdFlowModel;

import java.util.HashMap;

public final class TrackEventData {

    /**
     * Event name
     */
    public String eventName;

    /**
     * Mediation of the ad
     */
    public String mediation;

    /**
     * Ad session id
     */
    public String sessionId;

    /**
     * Ad type: 1 interstitial banner, 2 interstitial video, 0 otherwise
     */
    public int adType;

    /**
     * Free-form extra values filled only through addData; a later put with the same key replaces
     * the earlier value.
     */
    public final HashMap extras = new HashMap<>();

    /**
     * Request id of the ad response
     */
    public String requestId;

    /**
     * Creative id of the ad
     */
    public String crid;

    /**
     * Ad group id of the ad response
     */
    public String adGroupId;

    /**
     * Ad unit id of the ad
     */
    public String adUnitId;

    /**
     * DSP of the ad response
     */
    public String dsp;

    /**
     * Ad placement
     */
    public String adPlacement;

    /**
     * Ad scene
     */
    public String adScene;

    /**
     * Whether the event is header bidding
     * -1 no context
     * 0 not header bidding
     * 1 header bidding
     */
    public int headerBidding;

    /**
     * Whether the ad was loaded automatically
     * 0 default
     * 1 autoLoad
     */
    public int autoLoad = 0;

    /**
     * Copied from the settings config each time an instance is built, after the
     * "appSettingTestIds" entry has been ensured loaded.
     */
    public String testIds;

    /**
     * Set only when the context holds "recovered_from_database"; otherwise it stays false.
     */
    public boolean recoveredFromDatabase;

    public String recoveryScene;

    /**
     * Each context read below is a cast of a map value, so a value of the wrong type throws and
     * skips every later step through the catch at the end.
     */
    public TrackEventData(String event, FlowContext context) {

        try {
            // An empty or null event name leaves eventName null.
            if (!TextUtils.isEmpty(event))
                eventName = event;
            if (context != null) {
                mediation = (String) context.get("mediation");
            }

            // Without a context the session id is derived from the event name, e.g. "load" gives
            // "load_session_id"; a null name gives "null_session_id" by string concatenation.
            sessionId = context == null ? (event + "_session_id") : (String) context.get("adSessionId");
            boolean isAutoLoad;
            if (context != null && context.containsKey("is_auto_load")) {
                // Unboxing a missing-typed or null value throws here, which ends composition
                // before testIds and headerBidding are set.
                isAutoLoad = (boolean) context.get("is_auto_load");
            } else {
                isAutoLoad = false;
            }
            autoLoad = isAutoLoad ? 1 : 0;

            SdkSettings settings = SettingsHolder.INSTANCE;
            settings.ensureLoaded("appSettingTestIds", false);
            testIds = settings.config.testIds;
            // A null context still gets testIds, but header bidding is marked -1 and no ad fields
            // are read.
            if (context == null) {
                headerBidding = -1;
                return;
            }

            // A non-empty bidToken always means header bidding (1); otherwise the context's
            // "is_hb" value is used, or 0 when absent.
            if (TextUtils.isEmpty((String) context.get("bidToken"))) {
                headerBidding = context.containsKey("is_hb") ? (int) context.get("is_hb") : 0;
            } else {
                headerBidding = 1;
            }

            // The shown ad's response takes precedence; only when it is absent is the default ad
            // model consulted, and that path sets adUnitId alone.
            AdResponse adResponse = (AdResponse) context.get("show_ad");
            if (adResponse != null) {
                if (!TextUtils.isEmpty(adResponse.getRequestId())) {
                    requestId = adResponse.getRequestId();
                }
                if (!TextUtils.isEmpty(adResponse.getAdType())) {
                    // Unknown type strings map to 0, e.g. "rewarded" gives 0, while
                    // "interstitial-video" gives 2; an empty type leaves adType unchanged.
                    switch (adResponse.getAdType()) {
                        case "interstitial-banner":
                            adType = 1;
                            break;
                        case "interstitial-video":
                            adType = 2;
                            break;
                        default:
                            adType = 0;
                            break;
                    }
                }
                if (!TextUtils.isEmpty(adResponse.getAdGroupId())) {
                    adGroupId = adResponse.getAdGroupId();
                }
                if (!TextUtils.isEmpty(adResponse.getDsp())) {
                    dsp = adResponse.getDsp();
                }
                if (!TextUtils.isEmpty(adResponse.getCrid())) {
                    crid = adResponse.getCrid();
                }
                if (!TextUtils.isEmpty(adResponse.getAdUnitId())) {
                    adUnitId = adResponse.getAdUnitId();
                }
            } else {
                AdFlowModel adUnit = (AdFlowModel) context.get("default_ad_model");
                if (adUnit != null) {
                    adUnitId = adUnit.getAdUnitId();
                }
            }
            // The recovery fields are read only from the context, so a response-only path never
            // sets them.
            if (context.containsKey("recovered_from_database")) {
                recoveredFromDatabase = (boolean) context.get("recovered_from_database");
            }
            if (context.containsKey("recovery_scene")) {
                recoveryScene = (String) context.get("recovery_scene");
            }
        } catch (Exception e) {
            // Fields assigned before the exception remain; the instance is still usable.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackEventData] compose data failed:"
                    + e.getMessage());
        }
    }

    /**
     * Values from the explicit response win over those taken from the context's "show_ad", but
     * only where they are non-empty, e.g. an empty dsp here keeps the context's dsp.
     */
    public TrackEventData(String event, FlowContext context, AdResponse adResponse) {
        this(event, context);
        if (adResponse == null) return;
        if (!TextUtils.isEmpty(adResponse.getAdGroupId())) {
            adGroupId = adResponse.getAdGroupId();
        }
        if (!TextUtils.isEmpty(adResponse.getAdType())) {
            switch (adResponse.getAdType()) {
                case "interstitial-banner":
                    adType = 1;
                    break;
                case "interstitial-video":
                    adType = 2;
                    break;
                default:
                    adType = 0;
                    break;
            }
        }

        if (!TextUtils.isEmpty(adResponse.getRequestId())) {
            requestId = adResponse.getRequestId();
        }
        if (!TextUtils.isEmpty(adResponse.getDsp())) {
            dsp = adResponse.getDsp();
        }
        if (!TextUtils.isEmpty(adResponse.getCrid())) {
            crid = adResponse.getCrid();
        }
        if (!TextUtils.isEmpty(adResponse.getAdUnitId())) {
            adUnitId = adResponse.getAdUnitId();
        }
    }

    /**
     * Returns this so calls can be chained, e.g. new TrackEventData(...).addData("a",
     * 1).addData("b", 2).
     */
    public TrackEventData addData(String k, Object v) {
        try {
            extras.put(k, v);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackEventData] add data failed:"
                    + e.getMessage());
        }
        return this;
    }

}

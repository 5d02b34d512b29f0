package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;

import org.json.JSONObject;

import java.util.Map;

/**
 * The v3 ad request parameters a hybrid page asks for (getV3Params): the common query and body of
 * an ad request (protocol version, platform, SDK version, device, app and consent fields) plus the
 * ad unit of this ad, as one JSON object.
 */
public abstract class V3ParamsBuilder {

    public static String build(AdResponse adResponse, ComponentContext context) {
        try {
            BaseAdParameter parameter = new BaseAdParameter("");
            parameter.prepareCommon();
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> e : parameter.getQuery().entrySet()) {
                json.put(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, Object> e : parameter.getBody().entrySet()) {
                json.put(e.getKey(), e.getValue());
            }
            if (adResponse != null) {
                json.put("a_id", adResponse.getAdUnitId());
            }
            return json.toString();
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge] getV3Params failed: " + t);
            return "{}";
        }
    }
}

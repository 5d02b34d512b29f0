/*
 * Copies six fields inherited from Disclaimer into a JSONObject under snake_case keys, returning
 * null for a null argument or when any put throws.
 */
package com.vallania.sdk.base.network.bean;

import org.json.JSONObject;

public final class AdDisclosure extends Disclaimer {

    public static JSONObject toJsonObject(AdDisclosure adDisclosure){
        if (adDisclosure == null) return null;
        try {
            JSONObject json = new JSONObject();
            json.put("text", adDisclosure.text);
            json.put("percent", adDisclosure.percent);
            json.put("about_advertiser_link", adDisclosure.aboutAdvertiserLink);
            json.put("advertiser_info", adDisclosure.advertiserInfo);
            json.put("recommendations_rules", adDisclosure.recommendationsRules);
            json.put("erid", adDisclosure.erid);
            return json;
        } catch (Exception e) {
            return null;
        }
    }

}

/*
 * Builds the JSON body for a bid request. Construction reaches this class's prepareCommon through
 * the BaseRequest constructor, which fills in device, app and consent fields. setBidInfo then adds
 * the bidder, placement, floor and a token tied to one server timestamp. Because prepareCommon is
 * overridden here, the query parameters and body fields that CommonRequest.prepareCommon would add
 * are never set on this request.
 */
package com.vallania.sdk.base.common.paramter;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.metadata.ConsentInfo;
import com.vallania.sdk.base.common.metadata.DeviceInfo;
import com.vallania.sdk.base.common.metadata.DeviceMetadata;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.manager.ConsentState;
import com.vallania.sdk.base.manager.ConsentStateHolder;
import com.vallania.sdk.base.manager.SharedLocks;
import com.vallania.sdk.base.manager.TimeManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DravivanBidParameter extends CommonRequest {
    public DravivanBidParameter(String url) {
       super(url);
    }

    /**
     * Returns with nothing added when pid is null or empty; otherwise pid must parse as an
     * integer, since Integer.valueOf throws NumberFormatException for text such as "abc". The bid
     * floor is always 0.1.
     */
    public void setBidInfo(String bidder,String pid){
        if(TextUtils.isEmpty(pid)){
            return;
        }
        addBody("adx_id",bidder);
        addBody("placement_id",Integer.valueOf(pid));
        addBody("bid_floor", Double.valueOf(0.1));

        ReentrantReadWriteLock lock = SharedLocks.lock;
        // One server time is read and passed both to the token and to the timestamp field, so the
        // two values always match.
        long ts = TimeManager.instance.getServerTime();
        addBody("sdk_token", VallaNiaAds.getBiddingToken(pid,ts));
        addBody("timestamp", Long.valueOf(ts));

    }

    /**
     * Runs from the BaseRequest constructor, before this object's own constructor body; if no
     * device metadata is held yet, the body stays empty and only setBidInfo's fields are sent.
     */
    @Override
    public void prepareCommon() {
        DeviceMetadata deviceMetadata = MetadataHolder.instance;
        if (deviceMetadata == null) {
            return;
        }
        addBody("os", "Android");
        addBody("device_type", Integer.valueOf(deviceMetadata.deviceInfo.deviceType));
        addBody("language", DeviceInfo.getDeviceLanguage());
        addBody("bundle", deviceMetadata.appInfo.bundleId);
        addBody("make", deviceMetadata.deviceInfo.manufacturer);
        addBody("model", deviceMetadata.deviceInfo.deviceModel);
        addBody("osv", deviceMetadata.deviceInfo.platformVersion);
        addBody("width", Integer.valueOf(deviceMetadata.deviceInfo.context.getResources().getDisplayMetrics().widthPixels));
        addBody("height", Integer.valueOf(deviceMetadata.deviceInfo.context.getResources().getDisplayMetrics().heightPixels));
        addBody("connection_type", Integer.valueOf(deviceMetadata.getNetworkType()));
        Context deviceContext = deviceMetadata.deviceInfo.context;
        String carrier;
        if (deviceContext == null) {
            carrier = "";
        } else {
            // The carrier is the numeric operator code followed directly by the operator name,
            // with no separator between them.
            TelephonyManager telephonyManager = (TelephonyManager) deviceContext.getSystemService("phone");
            carrier = new StringBuilder().append(telephonyManager.getNetworkOperator())
                    .append(telephonyManager.getNetworkOperatorName()).toString();
        }
        addBody("carrier", carrier);
        ConsentState consentState = ConsentStateHolder.state;
        addBody("privacy", Integer.valueOf(consentState.isAllowed() ? 1 : 0));
        addBody("dnt", Integer.valueOf(VallaNiaAds.isDoNotTrackStatus() ? 1 : 0));
        ConsentInfo consentInfo = consentState.consentInfo;
        String consentString = (consentInfo == null) ? "" : consentInfo.consentString;
        // gdpr starts from the global setting; when a consent string is stored it takes the stored
        // gdprEnabled flag instead, so a global true with gdprEnabled false sends 0.
        int gdprConsent = VallaNiaAds.isGDPRConsent() ? 1 : 0;
        int infoConsent = 1;
        ConsentInfo currentConsentInfo = consentState.consentInfo;
        if (currentConsentInfo != null) {
            infoConsent = currentConsentInfo.gdprEnabled ? 1 : 0;
        }
        // a stored consent string takes precedence over the global setting
        if (!TextUtils.isEmpty(consentString)) {
            gdprConsent = infoConsent;
        }
        addBody("gdpr", Integer.valueOf(gdprConsent));
        addBody("ua", deviceMetadata.deviceInfo.userAgent);
        addBody("iabtcf", DeviceMetadata.getTcfPrivacyJson());
        // The advertising id is added only when consent allows it, which is the same test that
        // sets privacy to 1.
        if ( consentState.isAllowed()) {
            addBody("device_id", deviceMetadata.deviceInfo.googleAid);
        }


    }
}

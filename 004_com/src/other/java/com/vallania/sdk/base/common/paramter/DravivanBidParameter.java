/*
 * Builds the body for a bid request. Construction fills the device, app and privacy fields through
 * the overridden prepareCommon, and setBidInfo then adds the placement, the floor, the token and a
 * timestamp. Because prepareCommon here replaces the one in CommonParameter, no query values are
 * added, and the body keys use their own names, such as language and connection_type.
 */
package com.vallania.sdk.base.common.paramter;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.authority.PrivacyAuthority;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.DeviceMetadata;
import com.vallania.sdk.base.common.metadata.DeviceProfile;
import com.vallania.sdk.base.common.metadata.MetadataProvider;
import com.vallania.sdk.base.manager.ConsentHolder;

public class DravivanBidParameter extends CommonParameter {
    public DravivanBidParameter(String url) {
        super(url);
    }

    /**
     * A null or empty placementId leaves the body unchanged. A non-numeric placementId makes
     * Integer.valueOf throw after adx_id was already put, so the body keeps adx_id without
     * placement_id, and the error is only logged.
     */
    public void setBidInfo (String adxId, String placementId){
        try{
            if(TextUtils.isEmpty(placementId)){
                return;
            }
            addBody("adx_id", adxId);
            addBody("placement_id",Integer.valueOf(placementId));
            addBody("bid_floor", 0.1);
            // The time is read once and passed to both the token call and the timestamp field, so
            // the two always carry the same value.
            long ts = System.currentTimeMillis();
            addBody("sdk_token", VallaNiaAds.getBiddingToken(placementId,ts));
            addBody("timestamp",ts);
        }catch(Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, ErrorFormatter.format("setBidInfo, Exception : ", e));
        }
    }
    /**
     * Runs from the RequestParameter constructor, so it runs before setBidInfo can be called. With
     * no current metadata nothing is added. dnt, coppa and device_id are put only when their
     * condition holds, so otherwise the key is absent rather than 0.
     */
    @Override
    public void prepareCommon() {
        try {
            DeviceMetadata m = MetadataProvider.current;
            if(m == null) return;
            addBody("os","Android");
            addBody("device_type", m.deviceMetaData.networkTypeCode);
            addBody("language", DeviceProfile.getLanguage());
            addBody("bundle", m.appMetaData.bundleId);
            addBody("make", m.deviceMetaData.manufacturer);
            addBody("model", m.deviceMetaData.model);
            addBody("osv", m.deviceMetaData.osVersion);
            addBody("width", m.getScreenWidth());
            addBody("height", m.getScreenHeight());
            addBody("connection_type",m.getConnectType());
            addBody("carrier", m.getNetworkOperator());
            addBody("privacy", ConsentHolder.INSTANCE.isPrivacyRestricted() ? 1:0);
            if (PrivacyAuthority.getInstance().getNotTrackStatus()) {
                addBody("dnt" , 1);
            }
            addBody("gdpr", ConsentHolder.INSTANCE.isGdprApplicable() ? 1:0);
            if (PrivacyAuthority.getInstance().getCoppaStatus() == 1) {
                addBody("coppa" , 1);
            }
            addBody("ua", m.deviceMetaData.userAgent);
            addBody("iabtcf", DeviceMetadata.getGdprConsentJson());
            if(ConsentHolder.INSTANCE.isPrivacyRestricted()){
                addBody("device_id", m.deviceMetaData.cachedDeviceId);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, ErrorFormatter.format("prepareCommon, Exception : ", e));
        }
    }
}

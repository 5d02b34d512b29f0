/*
 * Builds a bid request body. setBidInfo adds the format, placement id, a fixed floor, a bidding
 * token and its timestamp. prepareCommon overrides the parent to add device, app and consent
 * fields from the shared metadata, and unlike the parent it adds no query parameters. Both methods
 * write through the inherited addBody and catch every exception by logging it, which keeps any
 * fields added before the failure.
 */
package com.vallania.sdk.base.common.paramter;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.authority.AuthorityManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.AdMetadata;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.manager.ConsentManager;

public class DravivanBidParameter extends RequestParameter {

    /**
     * Uses the one-argument parent constructor, which does not add the common body up front.
     */
    public DravivanBidParameter(String url) {
        super(url);
    }

    /**
     * Bidding 请求需要的参数
     */
    public void setBidInfo(String adf, String pid) {
        try {
            // A null or empty placement id skips every field. A non-numeric id throws from
            // Integer.valueOf after adx_id has already been added, and the catch logs it.
            if (TextUtils.isEmpty(pid))
                return;
            //Dravivan AdFormat
            addBody("adx_id", adf);
            //Dravivan Ad Spot ID
            addBody("placement_id", Integer.valueOf(pid));
            //Floor price
            addBody("bid_floor", 0.1d);
            //Bidding token
            long timestamp = System.currentTimeMillis();
            // The same timestamp goes to the token generator and is also sent as its own field, so
            // the two values match.
            addBody("sdk_token", VallaNiaAds.getBiddingToken(pid, timestamp));
            //timestamp
            addBody("timestamp", timestamp);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, BannerLogFormatter.format( "setBidInfo, Exception : ",e));
        }

    }

    @Override
    public void prepareCommon() {
        try {
            AdMetadata metadata = MetadataHolder.metadata;
            // Without metadata nothing is added, including the consent fields.
            if (metadata == null) {
                return;
            }
            // Operation system
            addBody("os",  "Android");
            // Device type
            addBody("device_type", metadata.deviceInfo.deviceType);
            // Language
            addBody("language", metadata.deviceInfo.getLanguage());
            // Application Bundle
            addBody("bundle", metadata.appInfo.bundleId);
            // 手机制造厂商
            addBody("make", metadata.deviceInfo.make);
            // 手机型号
            addBody("model", metadata.deviceInfo.model);
            // 系统版本
            addBody("osv", metadata.deviceInfo.osVersion);
            // 屏幕的宽度
            addBody("width", metadata.getWidth());
            // 屏幕的高度
            addBody("height", metadata.getHeight());
            // 网络类型（ Wi-Fi 、5G、无网络）
            addBody("connection_type", metadata.getConnectionType());
            // 运营商
            addBody("carrier", metadata.getCarrier());
            // 隐私授权是否同意
            addBody("privacy", ConsentManager.consentState.isPrivacyConsented() ? 1 : 0);
            // 是否限制个信息追踪技术
            if (AuthorityManager.getInstance().isDoNotTrack()) {
                // dnt is sent only when true. Otherwise the key is left out rather than sent as 0,
                // unlike privacy and gdpr.
                addBody("dnt", 1);
            }
            // 是否允许在 EEA 地区投放个性化广告
            addBody("gdpr", ConsentManager.consentState.isGdprApplicable() ? 1 : 0);
            // 是否面向儿童设计
            if (AuthorityManager.getInstance().getDesignedForChildren() == 1) {
                addBody("coppa", 1);
            }
            // User agent
            addBody("ua", metadata.deviceInfo.userAgent);
            // 加密传递欧盟用户资格和同意授权信息
            addBody("iabtcf", AdMetadata.getIabTcf());
            // 设备 ID
            if (ConsentManager.consentState.isPrivacyConsented()) {
                // The device id is included only with privacy consent, which is read again here
                // from the same consent state.
                addBody("device_id", metadata.deviceInfo.deviceId);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, BannerLogFormatter.format( "prepareCommon, Exception : ",e));
        }

    }
}

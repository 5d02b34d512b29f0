/*
 * Holds one ad as the server delivers it, and converts it between JSON text and a Java object.
 * toAdResponse reads the full set of known keys from a JSON string and fills fallbacks for absent
 * keys. toSimpleAdResponse reads only a subset of those keys. toJsonString writes the fields back
 * under the same key names so the text can be parsed again. After parsing, callers read the object
 * through getters; setters exist for status, the HB flag, polling, MRAID, the load session and the
 * impression condition. Expiry checks combine the parsed creation time and lifetime in seconds
 * with the device clock.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.util.JsonUtils;
import com.vallania.sdk.base.network.bean.AdvertiserInfo;
import com.vallania.sdk.base.network.bean.TrackUrl;
import com.vallania.sdk.base.network.bean.VideoResponse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdResponse implements Serializable {

    /**
     * Log tag, used only by toJsonString when writing a field fails.
     */
    private static String TAG = "AdResponse";
    /**
     * 广告ID，每一个广告的唯一ID
     */
    private String mId;

    /**
     * 广告状态
     */
    private int mStatus;

    /**
     * 广告扩展类型
     */
    private int mExtendType;

    /**
     * 广告创建时间
     */
    private long mCreateTime;

    /**
     * 广告单元ID
     */
    private String mAdUnitId;

    /**
     * 广告位ID
     */
    private String mPlacementId;

    /**
     * 广告类型：reward、banner、banner-video、interstitial-video、interstitial-banner
     */
    private String mAdType;

    /**
     * 需求方
     */
    private String mDsp;

    /**
     * 广告组ID
     */
    private String mAdGroupId;

    /**
     * 广告类型的完整标识
     */
    private String mFullAdType;

    /**
     * 广告请求唯一ID
     */
    private String mRequestId;

    /**
     * Banner HTML模板下载地址
     */
    private String mTemplateUrl;

    /**
     * Banner HTML模板ID
     */
    private int mAdTemplateId;

    /**
     * 第一个尾帧模板id
     */
    private int mEndcard1Id;

    /**
     * 广告模板
     */
    private String mEndcard1;

    /**
     * 第二个尾帧模板id
     */
    private int mEndcard2Id;

    /**
     * 广告模板
     */
    private String mEndcard2;

    /**
     * 加载广告地址
     */
    private String mLoadUrl;

    /**
     * 广告曝光上报的URL
     */
    private String[] mImpurls;

    /**
     * 广告点击上报的URL
     */
    private String[] mClickUrls;

    /**
     * 广告过期时间，s
     */
    private int mExpire;

    /**
     * 视频素材下载地址
     */
    private String mMediaFile;

    /**
     * 视频素材下载地址(多份)
     */
    private String[] mResource;

    /**
     * 广告关闭倒计时
     */
    private int mCountdown;

    /**
     * 视频时长
     */
    private int mVideoDuration;

    /**
     * 时间戳
     */
    private long mTs;

    /**
     * 广告自动播放，0：手动、1、自动
     */
    private int mAuto;

    /**
     * 广告点击后打开方式，默认1
     */
    private int mClickModel;

    /**
     * 应用市场地址
     */
    private String mBundle;

    /**
     * 广告目标地址
     */
    private String mLandingPageUrl;

    /**
     * 广告跟踪地址
     */
    private String mFinalUrl;

    /**
     * 广告默认地址
     */
    private String mDefaultUrl;

    /**
     * 分类
     */
    private double mCat;

    /**
     * 价格
     */
    private double mPrice;

    /**
     * 物料ID
     */
    private String mCrid;

    /**
     * 广告曝光条件
     */
    private int mImpStandard;

    /**
     * 原生点击序列，默认 0,1,2,3,4,5
     */
    private String mClickNativeSequence;

    /**
     * Sequence string for clicks inside a WebView. toAdResponse falls back to "0,1,2,3,4,5" when
     * the key is absent, the same as the native sequence. toSimpleAdResponse never reads it, so it
     * stays null there.
     */
    private String mClickWebViewSequence;

    /**
     * 广告的跳转行为
     */
    private int mCampaignType;

    /**
     * 激励广告获得奖励的节点（时间）
     */
    private int mRewardTime;

    /**
     * 奖励回调跟踪
     */
    private String mRewardCallbackTracking;

    /**
     * 广告模板类型
     */
    private String mPlayTemplateId = "1001";
    /**
     * Like the play template id above, this initial value survives toSimpleAdResponse, which reads
     * neither template key. toAdResponse falls back to the same value when "endcard_template_id"
     * is missing, so parsed and unparsed objects agree.
     */
    private String mEndCardTemplateId = "2001";

    /**
     * 激励视频时长
     */
    private int mRewardedDuration;

    /**
     * 用户点击就给奖励
     */
    private int mShouldRewardOnClick;

    /**
     * 是否：HB广告， 1：是，0：否
     */
    private int mIsHB;

    /**
     * 是否：可轮询广告， 1：是，0：否
     */
    private int mPolling;

    /**
     * 预留字段
     */
    private JSONObject mJsonBody;

    /**
     * 自定义字段
     */
    private Map<String, String> mServerExtras;

    /**
     * Parsed from "ort" with 1 as the fallback, so a response without that key reports 1 rather
     * than 0.
     */
    private int mOrt;

    /**
     * Built by toAdResponse from the "disclaimer" value read as a JSON string. It stays null when
     * that string is empty or cannot be parsed as an object.
     */
    private AdvertiserInfo mDisclaimer;
    private int mBottomView;
    /**
     * Built by passing the optString value of "video_response" to VideoResponse.toVideoResponse.
     * toJsonString writes it back as a string under the same key.
     */
    private VideoResponse mVideoResponse;
    /**
     * Stays null unless "omv" holds a non-empty string, so callers of getOmv must handle null.
     */
    private List<TrackUrl> mOmv;
    private int mMraid;//0:默认 1:开启mraid

    public String getId() {
        return mId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getExtendType() {
        return mExtendType;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public String getAdType() {
        return mAdType;
    }

    public String getDsp() {
        return mDsp;
    }

    public String getAdGroupId() {
        return mAdGroupId;
    }

    public String getFullAdType() {
        return mFullAdType;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getTemplateUrl() {
        return mTemplateUrl;
    }

    public String[] getImpurls() {
        return mImpurls;
    }

    public String getLoadUrl() {
        return mLoadUrl;
    }

    public String[] getClickUrls() {
        return mClickUrls;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public int getExpire() {
        return mExpire;
    }

    public String getMediaFile() {
        return mMediaFile;
    }

    public double getCat() {
        return mCat;
    }

    public int getAuto() {
        return mAuto;
    }

    public int getClickModel() {
        return mClickModel;
    }

    public String getBundle() {
        return mBundle;
    }

    public int getCountdown() {
        return mCountdown;
    }

    public int getVideoDuration() {
        return mVideoDuration;
    }

    public String getLandingPageUrl() {
        return mLandingPageUrl;
    }

    public String getFinalUrl() {
        return mFinalUrl;
    }

    public String getDefaultUrl() {
        return mDefaultUrl;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCrid() {
        return mCrid;
    }

    public int getImpStandard() {
        return mImpStandard;
    }

    public int getRewardedDuration() {
        return mRewardedDuration;
    }

    public int shouldRewardOnClick() {
        return mShouldRewardOnClick;
    }

    public int isHB() {
        return mIsHB;
    }

    public void setIsHB(int isHB) {
        mIsHB = isHB;
    }

    public int getPolling() {
        return mPolling;
    }

    public void setPolling(int polling) {
        mPolling = polling;
    }

    public JSONObject getJsonBody() {
        return mJsonBody;
    }

    public Map<String, String> getServerExtras() {
        return mServerExtras;
    }

    public int getOrt() {
        return mOrt;
    }

    /**
     * A creation time or lifetime of zero or less counts as already expired. An ad parsed without
     * "create_time" gets 0 from optLong, so it is never usable. mCreateTime is in milliseconds and
     * mExpire in seconds. Example: create_time 1,000,000 and expire 3600 expire once the clock
     * reaches 1,000,000 + 3,600,000 = 4,600,000 ms.
     */
    public boolean isExpire() {
        if (mCreateTime <= 0 || mExpire <= 0) {
            return true;
        }
        long currentTime = System.currentTimeMillis();
        // The 1000L literal makes the multiplication long. An int product would overflow for any
        // expire above about 2,147,483 seconds.
        long nativeCacheEffectiveTime = mCreateTime + mExpire * 1000L;
        return currentTime >= nativeCacheEffectiveTime;
    }

    /**
     * @return ms
     */
    public long getValidTime() {
        // Returns 0 in the same cases where isExpire reports true, otherwise the milliseconds
        // left. Example: create_time 1,000,000, expire 3600 and clock 4,000,000 give 600,000 ms.
        // At clock 5,000,000 the difference is negative and is clamped to 0.
        if (mCreateTime <= 0 || mExpire <= 0) {
            return 0;
        }
        long time = 0;
        try {
            long currentTime = System.currentTimeMillis();
            long nativeCacheEffectiveTime = mCreateTime + mExpire * 1000L;
            time = nativeCacheEffectiveTime - currentTime;
        } catch (Exception ignored) {
        }
        return time <= 0 ? 0 : time;
    }

    public ImpressionData getImpressionData() {
        return null;
    }

    public String getClickWebViewSequence() {
        return mClickWebViewSequence;
    }

    public String getClickNativeSequence() {
        return mClickNativeSequence;
    }

    public int getCampaignType() {
        return mCampaignType;
    }

    public VideoResponse getVideoResponse() {
        return mVideoResponse;
    }

    public List<TrackUrl> getOmv() {
        return mOmv;
    }

    public int getMraid() {
        return mMraid;
    }

    public void setMraid(int mraid) {
        this.mMraid = mraid;
    }

    /**
     * Only the value 1 counts as enabled; any other number is treated as off. Both parsers fall
     * back to 0 when "mraid" is absent.
     */
    public boolean isMraid() {
        return mMraid == 1;
    }

    /**
     * Filled by the parsers only when the JSON actually carries "load_session_id", otherwise by
     * setLoadSessionId. Without either it stays null, not an empty string.
     */
    private String mLoadSessionId;

    public String getLoadSessionId() {
        return mLoadSessionId;
    }

    public void setLoadSessionId(String loadSessionId) {
        mLoadSessionId = loadSessionId;
    }

    /**
     * toAdResponse falls back to "imp_only" when the key is missing. toSimpleAdResponse never
     * reads it, so it stays null unless the setter is called.
     */
    private String mImpConditionType;

    public String getImpConditionType() {
        return mImpConditionType;
    }

    public void setImpConditionType(String impConditionType) {
        mImpConditionType = impConditionType;
    }


    /**
     * 广告是否为激励广告类型
     */
    public boolean isRewardAdType() {
        // The literal is the receiver of equals, so a null ad type yields false instead of
        // throwing.
        if ("reward".equals(getAdType())) {
            return true;
        }
        return false;
    }

    /**
     * 广告是否为Banner类型
     */
    public boolean isBannerAdType() {
        boolean isBannerAdType = false;
        if ("banner".equals(getAdType())) {
            isBannerAdType = true;
        }
        return isBannerAdType;
    }

    /**
     * 广告是否为Banner视频类型
     */
    public boolean isBannerVideoAdType() {
        boolean isBannerVideoAdType = false;
        if ("banner-video".equals(getAdType())) {
            isBannerVideoAdType = true;
        }
        return isBannerVideoAdType;
    }

    /**
     * 广告是否为插屏视频类型
     */
    public boolean isInterstitialVideoType() {
        boolean isInterstitialVideoType = false;
        if ("interstitial-video".equals(getAdType())) {
            isInterstitialVideoType = true;
        }
        return isInterstitialVideoType;
    }

    /**
     * 广告是否为插屏广告
     */
    public boolean isInterstitialType() {
        boolean isInterstitialType = false;
        // Both interstitial variants count here, while isInterstitialVideoType matches only the
        // video one. "banner-video" belongs to neither.
        if ("interstitial-video".equals(getAdType())
                || "interstitial-banner".equals(getAdType())) {
            isInterstitialType = true;
        }
        return isInterstitialType;
    }

    /**
     * 广告是否为全屏视频广告
     */
    public boolean isFullVideoType() {
        // True for "reward", "interstitial-video" and "interstitial-banner". "banner",
        // "banner-video" and unknown types give false.
        return isInterstitialType() || isRewardAdType();
    }

    public int getRewardTime() {
        return mRewardTime;
    }

    public String getRewardCallbackTracking() {
        return mRewardCallbackTracking;
    }

    public String getEndCardTemplateId() {
        return mEndCardTemplateId;
    }

    public String getPlayTemplateId() {
        return mPlayTemplateId;
    }

    public AdvertiserInfo getDisclaimer() {
        return mDisclaimer;
    }

    /**
     * Prints only id and status, so log lines stay short however many URLs the response carries.
     */
    @Override
    public String toString() {
        return "AdResponse{" +
                "mId='" + mId + '\'' +
                ", mStatus=" + mStatus +
                '}';
    }

    /**
     * Returns null for a null or empty string, and for text that is not a JSON object. Otherwise
     * each field comes from an opt* lookup, so a missing key yields "" for strings, 0 for numbers
     * and NaN for price, or the explicit fallback given, rather than an exception.
     */
    public static AdResponse toAdResponse(final String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            // Constructing the JSONObject is the step that throws on malformed text. The outer
            // catch turns that into a null result.
            JSONObject jsonBody = new JSONObject(jsonString);
            AdResponse adResponse = new AdResponse();
            adResponse.mId = jsonBody.optString("id");
            adResponse.mCreateTime = jsonBody.optLong("create_time");
            adResponse.mStatus = jsonBody.optInt("status");
            adResponse.mExtendType = jsonBody.optInt("extend_type");
            adResponse.mPlacementId = jsonBody.optString("pid");
            adResponse.mAdUnitId = jsonBody.optString("ad_unit_id");
            adResponse.mAdType = jsonBody.optString("adType");
            adResponse.mDsp = jsonBody.optString("dsp");
            adResponse.mOrt = jsonBody.optInt("ort", 1);
            adResponse.mAdGroupId = jsonBody.optString("ad_group_id");
            adResponse.mFullAdType = jsonBody.optString("full_ad_type");
            adResponse.mCampaignType = jsonBody.optInt("campaign_type");
            // The request id uses the camelCase key "adRequestId", like "adType", while the keys
            // around it are snake_case. toJsonString writes the same spellings back.
            adResponse.mRequestId = jsonBody.optString("adRequestId");
            adResponse.mTemplateUrl = jsonBody.optString("template_url");
            adResponse.mAdTemplateId = jsonBody.optInt("ad_template_id");
            adResponse.mEndcard1Id = jsonBody.optInt("endcard1_id");
            adResponse.mEndcard1 = jsonBody.optString("endcard1");
            adResponse.mEndcard2Id = jsonBody.optInt("endcard2_id");
            adResponse.mEndcard2 = jsonBody.optString("endcard2");
            adResponse.mLoadUrl = jsonBody.optString("loadurl");
            adResponse.mImpurls = JsonUtils.toStringArray(jsonBody.optJSONArray("impurls"));
            adResponse.mClickUrls = JsonUtils.toStringArray(jsonBody.optJSONArray("clkurls"));
            // Without an "expire" key the ad lives 3600 seconds, one hour, from create_time. An
            // explicit 0 or negative value makes isExpire true at once.
            adResponse.mExpire = jsonBody.optInt("expire", 3600);
            adResponse.mMediaFile = jsonBody.optString("video_url");
            adResponse.mResource = JsonUtils.toStringArray(jsonBody.optJSONArray("resources"));
            adResponse.mCat = jsonBody.optDouble("cat", 1);
            adResponse.mAuto = jsonBody.optInt("auto");
            adResponse.mClickModel = jsonBody.optInt("click_model", 1);
            adResponse.mBundle = jsonBody.optString("bundle");
            adResponse.mLandingPageUrl = jsonBody.optString("landing_page_url");
            adResponse.mDefaultUrl = jsonBody.optString("default_url");
            adResponse.mFinalUrl = jsonBody.optString("final_url");
            // optDouble gives NaN when "price" is missing or not numeric. toJsonString checks for
            // NaN before writing this value.
            adResponse.mPrice = jsonBody.optDouble("price");
            adResponse.mCrid = jsonBody.optString("crid");
            // Both click sequences share the fallback "0,1,2,3,4,5" when the server omits them.
            adResponse.mClickNativeSequence = jsonBody.optString("click_native_sequence", "0,1,2,3,4,5");
            adResponse.mClickWebViewSequence = jsonBody.optString("click_webview_sequence", "0,1,2,3,4,5");
            adResponse.mImpStandard = jsonBody.optInt("imp_standard");
            adResponse.mCountdown = jsonBody.optInt("countdown");
            adResponse.mVideoDuration = jsonBody.optInt("video_duration");
            adResponse.mTs = jsonBody.optLong("ts");
            adResponse.mRewardedDuration = jsonBody.optInt("rewarded_duration");
            adResponse.mShouldRewardOnClick = jsonBody.optInt("should_reward_on_click");
            adResponse.mIsHB = jsonBody.optInt("is_hb");
            adResponse.mPolling = jsonBody.optInt("polling");
            adResponse.mBottomView = jsonBody.optInt("bottom_view");
            adResponse.mVideoResponse = VideoResponse.toVideoResponse(jsonBody.optString("video_response"));
            // The "" fallback lets the emptiness check decide. With no "omv" key the list stays
            // null instead of being parsed from nothing.
            String omv = jsonBody.optString("omv", "");
            if (!TextUtils.isEmpty(omv)) {
                adResponse.mOmv = TrackUrl.parseList(omv);
            }

            // optJSONObject returns null unless "json_body" holds an object, so a string value
            // under that key leaves this field null.
            adResponse.mJsonBody = jsonBody.optJSONObject("json_body");
            // The map is built from the whole top-level object, not from a nested key.
            // toJsonString, by contrast, writes the map under "server_extras".
            adResponse.mServerExtras = JsonUtils.toMap(jsonBody);

            adResponse.mMraid = jsonBody.optInt("mraid", 0);
            adResponse.mRewardTime = jsonBody.optInt("reward_time", 0);
            adResponse.mRewardCallbackTracking = jsonBody.optString("reward_callback_tracking");
            // These fallbacks repeat the field initializers, so absent keys keep "1001" and
            // "2001".
            adResponse.mPlayTemplateId = jsonBody.optString("play_template_id", "1001");
            adResponse.mEndCardTemplateId = jsonBody.optString("endcard_template_id", "2001");

            // The has check keeps the id null when the key is absent; optString alone would store
            // an empty string.
            if (jsonBody.has("load_session_id")) {
                adResponse.mLoadSessionId = jsonBody.optString("load_session_id");
            }
            adResponse.mImpConditionType = jsonBody.optString("imp_condition_type", "imp_only");

            String disclaimer = jsonBody.optString("disclaimer", "");
            if (!TextUtils.isEmpty(disclaimer)) {
                // A separate try means a malformed disclaimer only leaves mDisclaimer null.
                // Without it, the outer catch would discard the whole ad.
                try {
                    JSONObject disclaimerJson = new JSONObject(disclaimer);
                    AdvertiserInfo advertiserInfo = new AdvertiserInfo();
                    advertiserInfo.text = disclaimerJson.optString("text", "");
                    advertiserInfo.percent = disclaimerJson.optInt("percent", 0);
                    advertiserInfo.aboutAdvertiserLink = disclaimerJson.optString("about_advertiser_link", "");
                    advertiserInfo.advertiserInfo = disclaimerJson.optString("advertiser_info");
                    adResponse.mDisclaimer = advertiserInfo;
                } catch (Exception ignored) {
                }
            }
            return adResponse;
        } catch (Exception e) {
            // Any parse failure is logged and ends in a null return, so every caller must
            // null-check.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("toAdResponse, e = ", e));
        }
        return null;
    }

    /**
     * Lighter parse of the same JSON. It does not read the tracking URLs, load URL, landing,
     * default and final URLs, click sequences, imp_standard, countdown, video_duration,
     * rewarded_duration, should_reward_on_click, bottom_view, video_response, omv, json_body,
     * server extras, reward_callback_tracking, template ids, imp_condition_type or disclaimer.
     * Those fields keep null or 0, except the two template ids, which keep "1001" and "2001" from
     * their initializers.
     */
    public static AdResponse toSimpleAdResponse(final String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            JSONObject jsonBody = new JSONObject(jsonString);
            AdResponse adResponse = new AdResponse();
            adResponse.mId = jsonBody.optString("id");
            adResponse.mCreateTime = jsonBody.optLong("create_time");
            adResponse.mStatus = jsonBody.optInt("status");
            adResponse.mExtendType = jsonBody.optInt("extend_type");
            adResponse.mPlacementId = jsonBody.optString("pid");
            adResponse.mAdUnitId = jsonBody.optString("ad_unit_id");
            adResponse.mAdType = jsonBody.optString("adType");
            adResponse.mDsp = jsonBody.optString("dsp");
            adResponse.mOrt = jsonBody.optInt("ort", 1);
            adResponse.mAdGroupId = jsonBody.optString("ad_group_id");
            adResponse.mFullAdType = jsonBody.optString("full_ad_type");
            adResponse.mCampaignType = jsonBody.optInt("campaign_type");
            adResponse.mRequestId = jsonBody.optString("adRequestId");
            adResponse.mTemplateUrl = jsonBody.optString("template_url");
            adResponse.mAdTemplateId = jsonBody.optInt("ad_template_id");
            adResponse.mEndcard1Id = jsonBody.optInt("endcard1_id");
            adResponse.mEndcard1 = jsonBody.optString("endcard1");
            adResponse.mEndcard2Id = jsonBody.optInt("endcard2_id");
            adResponse.mEndcard2 = jsonBody.optString("endcard2");
            // The same expire, ort, cat and click_model fallbacks apply as in toAdResponse, so
            // expiry checks behave alike after either parse.
            adResponse.mExpire = jsonBody.optInt("expire", 3600);
            adResponse.mMediaFile = jsonBody.optString("video_url");
            adResponse.mResource = JsonUtils.toStringArray(jsonBody.optJSONArray("resources"));
            adResponse.mCat = jsonBody.optDouble("cat", 1);
            adResponse.mAuto = jsonBody.optInt("auto");
            adResponse.mClickModel = jsonBody.optInt("click_model", 1);
            adResponse.mBundle = jsonBody.optString("bundle");
            adResponse.mPrice = jsonBody.optDouble("price");
            adResponse.mCrid = jsonBody.optString("crid");
            adResponse.mTs = jsonBody.optLong("ts");
            adResponse.mIsHB = jsonBody.optInt("is_hb");
            adResponse.mPolling = jsonBody.optInt("polling");

            adResponse.mMraid = jsonBody.optInt("mraid", 0);
            adResponse.mRewardTime = jsonBody.optInt("reward_time", 0);

            if (jsonBody.has("load_session_id")) {
                adResponse.mLoadSessionId = jsonBody.optString("load_session_id");
            }
            return adResponse;
        } catch (Exception e) {
            // Handled like the full parser: the exception is logged and the method falls through
            // to return null.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("toAdResponse, e = ", e));
        }
        return null;
    }

    /**
     * Writes fields under the keys toAdResponse reads, so the result can be parsed back. Null
     * strings and arrays are left out rather than written as JSON null, while every int, long and
     * the cat double are written, zero included. A null adResponse fails at the first field access
     * inside the try, leaving jsonBody empty.
     */
    public static String toJsonString(AdResponse adResponse) {
        JSONObject jsonBody = new JSONObject();
        try {
            if (adResponse.mId != null) {
                jsonBody.put("id", adResponse.mId);
            }
            jsonBody.put("status", adResponse.mStatus);
            jsonBody.put("extend_type", adResponse.mExtendType);
            jsonBody.put("create_time", adResponse.mCreateTime);
            if (adResponse.mPlacementId != null) {
                jsonBody.put("pid", adResponse.mPlacementId);
            }
            if (adResponse.mAdUnitId != null) {
                jsonBody.put("ad_unit_id", adResponse.mAdUnitId);
            }
            if (adResponse.mAdType != null) {
                jsonBody.put("adType", adResponse.mAdType);
            }
            if (adResponse.mDsp != null) {
                jsonBody.put("dsp", adResponse.mDsp);
            }
            jsonBody.put("ort", adResponse.mOrt);
            if (adResponse.mAdGroupId != null) {
                jsonBody.put("ad_group_id", adResponse.mAdGroupId);
            }
            if (adResponse.mFullAdType != null) {
                jsonBody.put("full_ad_type", adResponse.mFullAdType);
            }
            jsonBody.put("campaign_type", adResponse.mCampaignType);
            if (adResponse.mRequestId != null) {
                jsonBody.put("adRequestId", adResponse.mRequestId);
            }
            if (adResponse.mTemplateUrl != null) {
                jsonBody.put("template_url", adResponse.mTemplateUrl);
            }
            jsonBody.put("ad_template_id", adResponse.mAdTemplateId);

            if (adResponse.mEndcard1 != null) {
                jsonBody.put("endcard1", adResponse.mEndcard1);
            }
            if (adResponse.mEndcard2 != null) {
                jsonBody.put("endcard2", adResponse.mEndcard2);
            }
            jsonBody.put("endcard1_id", adResponse.mEndcard1Id);
            jsonBody.put("endcard2_id", adResponse.mEndcard2Id);
            if (adResponse.mLoadUrl != null) {
                jsonBody.put("loadurl", adResponse.mLoadUrl);
            }
            // The converted array is checked for null before put, so an absent array leaves its
            // key out of the output.
            JSONArray impurlsArray = JsonUtils.toJsonArray(adResponse.mImpurls);
            if (impurlsArray != null) {
                jsonBody.put("impurls", impurlsArray);
            }
            JSONArray clkurlsArray = JsonUtils.toJsonArray(adResponse.mClickUrls);
            if (clkurlsArray != null) {
                jsonBody.put("clkurls", clkurlsArray);
            }
            jsonBody.put("expire", adResponse.mExpire);
            if (adResponse.mMediaFile != null) {
                jsonBody.put("video_url", adResponse.mMediaFile);
            }
            JSONArray resourceArray = JsonUtils.toJsonArray(adResponse.mResource);
            if (resourceArray != null) {
                jsonBody.put("resources", resourceArray);
            }
            jsonBody.put("cat", adResponse.mCat);
            jsonBody.put("auto", adResponse.mAuto);
            jsonBody.put("click_model", adResponse.mClickModel);
            if (adResponse.mBundle != null) {
                jsonBody.put("bundle", adResponse.mBundle);
            }
            jsonBody.put("countdown", adResponse.mCountdown);
            jsonBody.put("video_duration", adResponse.mVideoDuration);
            jsonBody.put("ts", adResponse.mTs);
            if (adResponse.mLandingPageUrl != null) {
                jsonBody.put("landing_page_url", adResponse.mLandingPageUrl);
            }
            if (adResponse.mDefaultUrl != null) {
                jsonBody.put("default_url", adResponse.mDefaultUrl);
            }
            if (adResponse.mFinalUrl != null) {
                jsonBody.put("final_url", adResponse.mFinalUrl);
            }
            // JSONObject.put throws for NaN, and price is NaN whenever the parsed JSON lacked it.
            // Skipping it here keeps that exception from cutting off every key written after this
            // one.
            if (!Double.isNaN(adResponse.mPrice)) {
                jsonBody.put("price", adResponse.mPrice);
            }
            if (adResponse.mCrid != null) {
                jsonBody.put("crid", adResponse.mCrid);
            }
            if (adResponse.mClickNativeSequence != null) {
                jsonBody.put("click_native_sequence", adResponse.mClickNativeSequence);
            }
            if (adResponse.mClickWebViewSequence != null) {
                jsonBody.put("click_webview_sequence", adResponse.mClickWebViewSequence);
            }
            jsonBody.put("imp_standard", adResponse.mImpStandard);
            jsonBody.put("rewarded_duration", adResponse.mRewardedDuration);
            jsonBody.put("should_reward_on_click", adResponse.mShouldRewardOnClick);
            jsonBody.put("is_hb", adResponse.mIsHB);
            jsonBody.put("polling", adResponse.mPolling);
            jsonBody.put("bottom_view", adResponse.mBottomView);
            // Written as a string because toAdResponse reads "video_response" and "omv" with
            // optString and parses that text itself.
            String videoResponseString = VideoResponse.toJsonString(adResponse.mVideoResponse);
            if (videoResponseString != null) {
                jsonBody.put("video_response", videoResponseString);
            }
            String omvList = TrackUrl.toJsonArray(adResponse.mOmv);
            if (omvList != null) {
                jsonBody.put("omv", omvList);
            }
            if (adResponse.mJsonBody != null) {
                jsonBody.put("json_body", adResponse.mJsonBody);
            }
            // Null or empty maps are left out; otherwise the entries are copied one by one into a
            // new nested object.
            if (adResponse.mServerExtras != null && !adResponse.mServerExtras.isEmpty()) {
                JSONObject serverExtras = new JSONObject();
                for (Map.Entry<String, String> entry : adResponse.mServerExtras.entrySet()) {
                    serverExtras.put(entry.getKey(), entry.getValue());
                }
                jsonBody.put("server_extras", serverExtras);
            }
            jsonBody.put("mraid", adResponse.mMraid);
            // Written only when set, so re-parsing the output keeps a missing session id as null
            // through the has check.
            if (adResponse.mLoadSessionId != null) {
                jsonBody.put("load_session_id", adResponse.mLoadSessionId);
            }
            jsonBody.put("reward_time", adResponse.mRewardTime);
            if (adResponse.mRewardCallbackTracking != null) {
                jsonBody.put("reward_callback_tracking", adResponse.mRewardCallbackTracking);
            }
            if (adResponse.mPlayTemplateId != null) {
                jsonBody.put("play_template_id", adResponse.mPlayTemplateId);
            }
            if (adResponse.mEndCardTemplateId != null) {
                jsonBody.put("endcard_template_id", adResponse.mEndCardTemplateId);
            }
            if (adResponse.mImpConditionType != null) {
                jsonBody.put("imp_condition_type", adResponse.mImpConditionType);
            }
            // Written only when a disclaimer is present, which after parsing means the
            // "disclaimer" string could be read as JSON.
            if (adResponse.mDisclaimer != null) {
                jsonBody.put("disclaimer", adResponse.mDisclaimer);
            }
        } catch (Exception e) {
            // A failure stops writing at that key. Fields already put remain, and the partial
            // object is still returned as text.
            DeveloperLog.LogD(TAG, e.getMessage());
        }
        return jsonBody.toString();
    }
}

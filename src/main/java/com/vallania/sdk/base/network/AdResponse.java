/*
 * Holds one parsed ad and converts it both ways between JSON text and typed fields. toAdResponse
 * (full) or toSimpleAdResponse (subset) builds an instance; the getters and ad-type predicates
 * serve display code; toJsonObject/toJsonString write it back, largely under the keys the parsers
 * read, so it can be stored and parsed again. Parsing runs in a fixed order: plain fields first,
 * then the inline-install config, then the setting string, whose parseSetting fills the blur,
 * click-interval, browser-agent, autoclose and end-card delay fields. Last comes
 * parseEcFieldsFromJson, which reads the video response and end-card ids already set. Expiry is a
 * creation time in milliseconds plus a lifetime in seconds.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.util.JsonArrayUtil;
import com.vallania.sdk.base.network.bean.AdDisclosure;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.base.network.bean.AutoOpenInlineInstallPos;
import com.vallania.sdk.base.network.bean.EndCardItem;
import com.vallania.sdk.base.network.bean.HtmlTemplate;
import com.vallania.sdk.base.network.bean.HybridTemplate;
import com.vallania.sdk.base.network.bean.NativeResponse;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.base.network.bean.TrackingEntry;
import com.vallania.sdk.base.network.bean.VideoResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.vallania.sdk.base.network.volley.ImpressionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable so an instance can be stored or passed as a whole. Field values mostly
 * come from the static parsers below, and the setters let those parsers and other callers fill
 * fields one at a time.
 */
public class AdResponse implements Serializable {

    /**
     * Tag handed to DeveloperLog when toJsonObject catches an exception.
     */
    private static String TAG = "AdResponse";

    /**
     * Fallback for enable_mraid_refactor when the key is absent, and also the field's initial
     * value, so both parsers and a fresh object agree.
     */
    static final int DEFAULT_ENABLED_MRAID_REFACTOR = 0;

    /**
     * Fallback for enable_blur_effect. With 1, isBlurEffectEnabled returns true until a setting
     * string says otherwise.
     */
    static final int DEFAULT_ENABLE_BLUR_EFFECT = 1;

    /**
     * Fallback for enable_browser_agent. With 0, isBrowserAgentEnabled stays false unless the
     * setting string sets the key to 1.
     */
    static final int DEFAULT_ENABLE_BROWSER_AGENT = 0;

    /**
     * Click interval in milliseconds, used when the setting string lacks click_interval_ms or
     * gives a negative value.
     */
    public static final int DEFAULT_CLICK_INTERVAL_MS = 2000;

    /**
     * Fallback for release_superseded_component. With 1, isReleaseSupersededComponent is true by
     * default.
     */
    static final int DEFAULT_RELEASE_SUPERSEDED_COMPONENT = 1;

    /**
     * Fallback for ad_failed_autoclose. With 1, isAdFailedAutoclose is true by default.
     */
    static final int DEFAULT_AD_FAILED_AUTOCLOSE = 1;

    /**
     * Fallback for ec_close_delay in the setting string, and the initial value of mEcCloseDelay.
     */
    public static final int DEFAULT_EC_CLOSE_DELAY = 5;

    /**
     * Sentinel stored in the close-button click count and hotspot when the response omits them, so
     * a value equal to it marks the field as absent.
     */
    public static final int DEFAULT_CLOSE_BT_FIELD = -100;

    /**
     * Render width used when render_width is absent. It is paired with DEFAULT_RENDER_HEIGHT
     * below.
     */
    public static final int DEFAULT_RENDER_WIDTH = 320;

    public static final int DEFAULT_RENDER_HEIGHT = 50;

    /**
     * Default click sequence strings, kept as comma-separated text and returned unparsed by the
     * getters. Each one is used when its click_*_sequence key is missing.
     */
    static final String DEFAULT_CLICK_SPECIAL_SEQUENCE = "7,6,3";
    static final String DEFAULT_CLICK_NATIVE_SEQUENCE = "6,0,1,2,4,5";
    static final String DEFAULT_CLICK_WEBVIEW_SEQUENCE = "0,1,2,4";

    /**
     * Fallback for ort in both parsers.
     */
    static final int DEFAULT_ORT = 1;

    /**
     * Lifetime in seconds used when expire is absent. isExpire multiplies it by 1000, so the
     * default gives an ad 3,600,000 ms after create_time.
     */
    static final int DEFAULT_EXPIRE = 3600;

    /**
     * Fallback for click_model in both parsers.
     */
    static final int DEFAULT_CLICK_MODEL = 1;

    /**
     * Fallback for cat, which is read as a double.
     */
    static final double DEFAULT_CAT = 1.0;

    /**
     * Fallback for imp_condition_type in toAdResponse. toSimpleAdResponse never sets that field,
     * so it stays null there.
     */
    static final String DEFAULT_IMP_CONDITION_TYPE = "imp_only";

    private String mId;

    private int mStatus;

    private int mExtendType;

    private int adFormat;

    /**
     * Read from the JSON key pid and written back under the same key.
     */
    private String mPlacementId;

    private String mAdUnitId;

    private String mAdType;

    private String mDsp;

    @Nullable
    private String mAdGroupId;

    @Nullable
    private String mFullAdType;

    /**
     * Read from and written to the key adRequestId, which is camelCase unlike most keys here.
     */
    private String mRequestId;

    private String mTemplateUrl;

    private String mTemplateStyleId;

    private String mTemplateStyleUrl;

    private int mAdTemplateId;

    /**
     * Starts from endcard1_id, but parseEcFieldsFromJson may overwrite it from ec_list when that
     * list passes hasEcList. The same holds for mEndcard2Id.
     */
    private int mEndcard1Id;

    /**
     * Has no getter. Only toJsonObject reads it, writing it back under endcard1. The same holds
     * for mEndcard2.
     */
    private String mEndcard1;

    private int mEndcard2Id;

    private String mEndcard2;

    private String mLoadUrl;

    /**
     * Arrays built by JsonArrayUtil from impurls and clkurls. toSimpleAdResponse leaves both null.
     */
    private String[] mImpurls;

    private String[] mClickUrls;

    /**
     * Creation moment in milliseconds on the System.currentTimeMillis clock, which isExpire and
     * getValidTime compare it with. Zero or less counts as expired.
     */
    private long mCreateTime;

    /**
     * Lifetime in seconds; it is multiplied by 1000 before being added to mCreateTime.
     */
    private int mExpire;

    private String mMediaFile;

    /**
     * Has no getter. It is set from resources and read only by toJsonObject.
     */
    private String[] mResource;

    private double mCat;

    private int mAuto;

    private int mClickModel;

    private String mBundle;

    private int mCountdown;

    private int mVideoDuration;

    /**
     * Parsed with optDouble and no fallback, so a missing price leaves NaN, which toJsonObject
     * then skips.
     */
    private double mPrice;

    private String mLandingPageUrl;

    private String mDefaultUrl;

    private String mDeeplink;

    private String mFallbackUrl;

    private String mFinalUrl;

    private String mCrid;

    private String mAdomain;

    /**
     * Initialized to the defaults so that an instance not built by toAdResponse, which sets all
     * three sequences, still returns usable strings.
     */
    private String mClickSpecialSequence = DEFAULT_CLICK_SPECIAL_SEQUENCE;

    private String mClickNativeSequence = DEFAULT_CLICK_NATIVE_SEQUENCE;

    private String mClickWebViewSequence = DEFAULT_CLICK_WEBVIEW_SEQUENCE;

    private int mImpStandard;

    /**
     * Read from ts and written back by toJsonObject; no getter exposes it.
     */
    private long mTs;

    @Nullable
    private int mRewardedDuration;

    private int mShouldRewardOnClick;

    private int mIsHB;

    private int mPolling;

    /**
     * Set from bottom_view and read only by toJsonObject.
     */
    private int mBottomView;

    private int mCampaignType;

    private int mOrt;

    private VideoResponse mVideoResponse;

    private NativeResponse mNativeResponse;

    private TemplateData mTemplateData;

    /**
     * Built from the omv value, which toAdResponse parses as a JSON array held in a string. It
     * stays null when the key is missing or empty.
     */
    private List<TrackingEntry> mOmv;

    @Nullable
    private AdJsonBody mJsonBody;

    /**
     * toAdResponse fills this from JsonArrayUtil.toMap applied to the whole response object.
     */
    @NonNull
    private Map<String, String> mServerExtras;

    /**
     * isMraid tests this for exactly 1; getMraid returns the raw int.
     */
    private int mMraid;

    /**
     * Set only when load_session_id is present. Otherwise it stays null and toJsonObject omits the
     * key.
     */
    private String mLoadSessionId;

    private String mImpConditionType;

    private int mRewardTime;

    private String mRewardCallbackTracking;

    /**
     * The initial value survives only in toSimpleAdResponse. toAdResponse overwrites it with
     * optString, which yields an empty string when the key is missing; mEndCardTemplateId behaves
     * the same way.
     */
    private String mPlayTemplateId = "1001";

    private String mEndCardTemplateId = "2001";

    private AdDisclosure mDisclaimer;

    private int enabledMraidRefactor = DEFAULT_ENABLED_MRAID_REFACTOR;

    private int mRenderWidth = DEFAULT_RENDER_WIDTH;

    private int mRenderHeight = DEFAULT_RENDER_HEIGHT;

    private int mAdFailedAutoclose = DEFAULT_AD_FAILED_AUTOCLOSE;

    /**
     * Both close-button fields start at DEFAULT_CLOSE_BT_FIELD, and toAdResponse uses the same
     * fallback, so a fresh object and a parsed response without these keys match.
     */
    private int mCloseBtClickCount = DEFAULT_CLOSE_BT_FIELD;

    private int mCloseBtHotspot = DEFAULT_CLOSE_BT_FIELD;

    /**
     * Stored as an int; getEnableAutoOpenInlineInstall treats only 1 as enabled.
     */
    private int mAutoOpenInlineInstall;

    /**
     * Non-null from the start, and applyInlineInstallConfig always replaces it with another fresh
     * object rather than editing it.
     */
    @NonNull
    private AutoOpenInlineInstallPos mAutoOpenInlineInstallPos = new AutoOpenInlineInstallPos();

    private int mEnableClickInlineInstall;

    private int mEnableAutoOpenInlineTrack;

    /**
     * Raw setting JSON, kept so toJsonObject can write it back. The blur, browser-agent,
     * click-interval, release, autoclose and end-card close-delay fields are all derived from it
     * by parseSetting.
     */
    private String mSettingJsonString;

    private int mEnableBlurEffect = DEFAULT_ENABLE_BLUR_EFFECT;

    private int mEnableBrowserAgent = DEFAULT_ENABLE_BROWSER_AGENT;


    /**
     * Milliseconds. parseSetting never stores a negative value here.
     */
    private int mClickIntervalMs = DEFAULT_CLICK_INTERVAL_MS;

    private int mReleaseSupersededComponent = DEFAULT_RELEASE_SUPERSEDED_COMPONENT;

    private int mEcCloseDelay = DEFAULT_EC_CLOSE_DELAY;

    /**
     * Endcard related fields.
     */

    @Nullable
    private HybridTemplate mHybridTemplate;

    /**
     * Should be set through setEcTemplates, which also rebuilds the zip URL and resource lists
     * from it. Assigning the field directly would leave those two lists out of step.
     */
    @Nullable
    private List<HtmlTemplate> mEcTemplates;

    /* Html template zip urls.
     */
    @NonNull
    private List<String> mEcTemplateZipUrls = new ArrayList<>();

    /* Html template resources.
     */
    @NonNull
    private List<String> mEcTemplateResList = new ArrayList<>();

    /**
     * Null rather than empty when ec_list is present but yields no usable items.
     */
    @Nullable
    private List<EndCardItem> mEcList;

    /**
     * v_aclose flag, 1 when absent.
     */
    private int mVAclose = 1;

    public String getId() {
        return mId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getExtendType() {
        return mExtendType;
    }

    public int getAdFormat() {
        return adFormat;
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

    @Nullable
    public String getAdGroupId() {
        return mAdGroupId;
    }

    public int getEndcard2Id() {
        return mEndcard2Id;
    }

    public int getEndcard1Id() {
        return mEndcard1Id;
    }

    @Nullable
    public String getFullAdType() {
        return mFullAdType;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getTemplateUrl() {
        return mTemplateUrl;
    }

    public String getTemplateStyleId() {
        return mTemplateStyleId;
    }

    public String getTemplateStyleUrl() {
        return mTemplateStyleUrl;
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

    public String getDeeplink() {
        return mDeeplink;
    }

    public String getFallbackUrl() {
        return mFallbackUrl;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCrid() {
        return mCrid;
    }

    public String getAdomain() {
        return mAdomain;
    }

    public int getImpStandard() {
        return mImpStandard;
    }

    public int getRewardedDuration() {
        return mRewardedDuration;
    }

    /**
     * Returns the raw int flag, not a boolean, even though the name reads like a test; isHB below
     * works the same way.
     */
    public int shouldRewardOnClick() {
        return mShouldRewardOnClick;
    }

    public int isHB() {
        return mIsHB;
    }

    public void setIsHB(int mIsHB) {
        this.mIsHB = mIsHB;
    }

    public int getPolling() {
        return mPolling;
    }

    public void setPolling(int mPolling) {
        this.mPolling = mPolling;
    }

    /**
     * Only the value 1 counts as enabled. Any other number from the setting string reads as
     * disabled; the same holds for the other boolean setting getters.
     */
    public boolean isBlurEffectEnabled() {
        return mEnableBlurEffect == 1;
    }

    public boolean isBrowserAgentEnabled() {
        return mEnableBrowserAgent == 1;
    }

    public int getClickIntervalMs() {return mClickIntervalMs;
    }

    public boolean isReleaseSupersededComponent() {
        return mReleaseSupersededComponent == 1;
    }

    public boolean isAdFailedAutoclose(){
        return mAdFailedAutoclose == 1;
    }

    @Nullable
    public AdJsonBody getJsonBody(){
        return mJsonBody;
    }

    @NonNull
    public Map<String, String> getServerExtras(){
        return mServerExtras;
    }

    public int getOrt() {
        return mOrt;
    }

    /**
     * A missing or non-positive create time or lifetime counts as already expired. Otherwise the
     * ad expires once now reaches createTime + expire*1000. For example, create_time 1,000,000
     * with expire 3600 expires at 4,600,000 ms.
     */
    public boolean isExpire() {
        if (mCreateTime <= 0 || mExpire <= 0) {
            return true;
        }
        // The 1000L keeps the multiplication in long arithmetic, so a large expire value cannot
        // overflow int.
        if (System.currentTimeMillis() >= mCreateTime + mExpire * 1000L) {
            return true;
        }
        return false;
    }

    /**
     * Returns how long the ad can be displayed.
     * @return ms
     */
    public long getValidTime() {
        long validTime = 0;
        // Returns 0 for a missing or non-positive create time or lifetime, matching isExpire,
        // which calls such ads expired.
        if (mCreateTime <= 0 || mExpire <= 0) {
            return validTime;
        }

        try {
            // Same arithmetic as isExpire. For example, created at 1,000,000 with expire 3600 and
            // now at 4,000,000 gives 600,000 ms left.
            validTime =  mCreateTime + mExpire * 1000L - System.currentTimeMillis();
        } catch (Exception e) {

        }

        // Negative remainders are clamped to 0, so an expired ad reports 0 rather than a negative
        // time.
        return validTime > 0 ? validTime : 0;
    }

    public ImpressionData getImpressionData() {
        ImpressionData impressionData = null;
        return impressionData;
    }

    public String getClickWebViewSequence() {
        return mClickWebViewSequence;
    }

    public String getClickNativeSequence() {
        return mClickNativeSequence;
    }

    public String getClickSpecialSequence() {
        return mClickSpecialSequence;
    }

    public int getCampaignType() {
        return mCampaignType;
    }

    public VideoResponse getVideoResponse() {
        return mVideoResponse;
    }

    public NativeResponse getNativeResponse() {
        return mNativeResponse;
    }

    public List<TrackingEntry> getOmv() {
        return mOmv;
    }

    public int getMraid(){
        return mMraid;
    }

    public void setMraid(int mraid){
        this.mMraid = mraid;
    }

    public boolean isMraid(){
        return mMraid == 1;
    }

    public String getLoadSessionId() {
        return mLoadSessionId;
    }

    public void setLoadSessionId(String loadSessionId) {
        this.mLoadSessionId = loadSessionId;
    }

    public String getImpConditionType() {
        return mImpConditionType;
    }

    public void setImpConditionType(String impConditionType) {
        this.mImpConditionType = impConditionType;
    }

    /**
     * Return true if the ad is reward ad.
     */
    public boolean isRewardAdType() {
        // The literal is on the left so a null ad type gives false instead of throwing; the other
        // type predicates do the same.
        return "reward".equals(getAdType());
    }

    /**
     * Return true if the ad is banner ad.
     */
    public boolean isBannerAdType() {
        return "banner".equals(getAdType());
    }

    /**
     * Return true if the ad is banner video ad.
     */
    public boolean isBannerVideoAdType() {
        return "banner-video".equals(getAdType());
    }


    /**
     * Return true if the ad is an interstitial video.
     */
    public boolean isInterstitialVideoType() {
        return "interstitial-video".equals(getAdType());
    }

    /**
     * Return true if the ad is a Interstitial ad.
     */
    public boolean isInterstitialType() {
        // Covers both interstitial variants, so isInterstitialVideoType above is the narrower
        // check.
        return "interstitial-video".equals(getAdType())
                || "interstitial-banner".equals(getAdType());
    }

    public boolean isFullVideoType(){
        // True for interstitial-video, interstitial-banner and reward.
        return isInterstitialType() || isRewardAdType();
    }

    /*
     * Return true if the ad is a Native type.
     */
    public boolean isNativeType() {
        return "native-image".equals(getAdType())
                || "native-video".equals(getAdType());
    }

    public boolean isNativeImageType(){
        return "native-image".equals(getAdType());
    }

    public boolean isNativeVideoType() {
        return "native-video".equals(getAdType());
    }

    public boolean isNonNativeVideoType(){
        // Groups the non-native video types. Reward is included, so a reward ad is both full-video
        // and non-native-video.
        return "interstitial-video".equals(getAdType())
                || "banner-video".equals(getAdType())
                || "reward".equals(getAdType());
    }

    public int getRewardTime(){
        return mRewardTime;
    }

    public String getRewardCallbackTracking(){
        return mRewardCallbackTracking;
    }

    public String getEndCardTemplateId(){
        return mEndCardTemplateId;
    }

    public String getPlayTemplateId(){
        return mPlayTemplateId;
    }

    /**
     * Returns the disclaimer of the ad.
     */
    public AdDisclosure getDisclaimer() {
        return mDisclaimer;
    }

    /**
     * Return Mraid enabled flag.
     */
    public int getEnabledMraidRefactor(){
        return enabledMraidRefactor;
    }

    /**
     * Return MRAID rendering height.
     */
    public int getRenderHeight(){
        return mRenderHeight;
    }

    /**
     * Return MRAID rendering width.
     */
    public int getRenderWidth(){
        return mRenderWidth;
    }

    /**
     * Return MRAID template data.
     */
    public TemplateData getTemplateData(){
        return mTemplateData;
    }

    public int getAdTemplateId(){
        return mAdTemplateId;
    }

    @Nullable
    public HybridTemplate getHybridTemplate() {
        return mHybridTemplate;
    }

    @Nullable
    public List<HtmlTemplate> getEcTemplates() {
        return mEcTemplates;
    }

    /**
     * Returns a HtmlTemplate by templateId from the ec_templates list by scanning it.
     *
     * @param templateId ID of the template to find.
     * @return HtmlTemplate if found, otherwise null.
     */
    @Nullable
    public HtmlTemplate getEcTemplateById(int templateId) {
        if (mEcTemplates == null) {
            return null;
        }
        // Linear scan that returns the first match, so if two templates share an id the earlier
        // one wins. Null entries are skipped.
        for (HtmlTemplate tpl : mEcTemplates) {
            if (tpl != null && tpl.templateId == templateId) {
                return tpl;
            }
        }
        return null;
    }

    /**
     * Defaults to DEFAULT_CLOSE_BT_FIELD when absent.
     */
    public int getCloseBtClickCount() {
        return mCloseBtClickCount;
    }

    /**
     * Defaults to DEFAULT_CLOSE_BT_FIELD when absent.
     */
    public int getCloseBtHotspot() {
        return mCloseBtHotspot;
    }

    /**
     * These getters use the get prefix but return booleans. Each treats only a stored 1 as
     * enabled.
     */
    public boolean getEnableAutoOpenInlineInstall() {
        return mAutoOpenInlineInstall == 1;
    }

    @NonNull
    public AutoOpenInlineInstallPos getAutoOpenInlineInstallPos() {
        return mAutoOpenInlineInstallPos;
    }

    public boolean getEnableClickInlineInstall() {
        return mEnableClickInlineInstall == 1;
    }

    public boolean getEnableAutoOpenInlineTrack() {
        return mEnableAutoOpenInlineTrack == 1;
    }

    public void setAutoOpenInlineInstall(int autoOpenInlineInstall) {
        mAutoOpenInlineInstall = autoOpenInlineInstall;
    }

    public void setAutoOpenInlineInstallPos(@NonNull AutoOpenInlineInstallPos autoOpenInlineInstallPos) {
        mAutoOpenInlineInstallPos = autoOpenInlineInstallPos;
    }

    public void setEnableClickInlineInstall(int enableClickInlineInstall) {
        mEnableClickInlineInstall = enableClickInlineInstall;
    }

    public void setEnableAutoOpenInlineTrack(int enableAutoOpenInlineTrack) {
        mEnableAutoOpenInlineTrack = enableAutoOpenInlineTrack;
    }

    @Nullable
    public List<EndCardItem> getEcList() {
        return mEcList;
    }

    public int getVAclose() {
        return mVAclose;
    }

    /**
     * Endcard close delay, read from the setting JSON (ec_close_delay).
     */
    public int getEcCloseDelay() {
        return mEcCloseDelay;
    }

    /**
     * Check of having a display event list in an increasing order.
     */
    public boolean hasEcList() {
        try {
            if (mEcList == null || mEcList.isEmpty()) {
                return false;
            }

            // Ranks come from DisplayEventCodes.eventCodes, keyed by scene name. The list passes
            // only if every scene has a rank and the ranks strictly increase.
            HashMap<String, Integer> eventCodes = DisplayEventCodes.eventCodes;

            // Starts at -1 so that a first item with a rank of 0 or more passes the comparison.
            int lastOrder = -1;
            for (EndCardItem item : mEcList) {
                // A null entry fails the whole check instead of being skipped, unlike
                // setEcTemplates and getJsonArrayEcList.
                if (item == null) {
                    return false;
                }

                String scene = item.scene;
                Integer order = eventCodes.get(scene);
                // A scene missing from the map also fails the check.
                if (order == null) {
                    return false;
                }

                // Using <= rejects a repeated rank as well as a backward step. If the map ranked
                // scenes A at 1 and B at 3, [A, B] would pass while [B, A] and [A, A] would fail.
                if (order <= lastOrder) {
                    return false;
                }

                lastOrder = order;
            }

            return true;
        } catch (Throwable e) {
            // Any unexpected error counts as having no valid list.
            return false;
        }
    }

    public void setId(String id) {
        mId = id;
    }

    public void setAdType(String adType) {
        mAdType = adType;
    }

    public void setDsp(String dsp) {
        mDsp = dsp;
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdGroupId(String adGroupId) {
        mAdGroupId = adGroupId;
    }

    public void setFullAdType(String fullAdType) {
        mFullAdType = fullAdType;
    }

    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    public void setTemplateUrl(String templateUrl) {
        mTemplateUrl = templateUrl;
    }

    public void setTemplateStyleId(String templateStyleId) {
        mTemplateStyleId = templateStyleId;
    }

    public void setTemplateStyleUrl(String templateStyleUrl) {
        mTemplateStyleUrl = templateStyleUrl;
    }

    public void setEndcard1(String endcard1) {
        mEndcard1 = endcard1;
    }

    public void setEndcard2(String endcard2) {
        mEndcard2 = endcard2;
    }

    public void setLoadUrl(String loadUrl) {
        mLoadUrl = loadUrl;
    }

    public void setMediaFile(String mediaFile) {
        mMediaFile = mediaFile;
    }

    public void setBundle(String bundle) {
        mBundle = bundle;
    }

    public void setLandingPageUrl(String landingPageUrl) {
        this.mLandingPageUrl = landingPageUrl;
    }

    public void setDefaultUrl(String defaultUrl) {
        this.mDefaultUrl = defaultUrl;
    }

    public void setDeeplink(String deeplink) {
        this.mDeeplink = deeplink;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.mFallbackUrl = fallbackUrl;
    }

    public void setFinalUrl(String finalUrl) {
        this.mFinalUrl = finalUrl;
    }

    public void setCrid(String crid) {
        this.mCrid = crid;
    }

    public void setAdomain(String adomain) {
        this.mAdomain = adomain;
    }

    public void setClickSpecialSequence(String clickSpecialSequence) {
        this.mClickSpecialSequence = clickSpecialSequence;
    }

    public void setClickNativeSequence(String clickNativeSequence) {
        this.mClickNativeSequence = clickNativeSequence;
    }

    public void setClickWebViewSequence(String clickWebViewSequence) {
        this.mClickWebViewSequence = clickWebViewSequence;
    }

    public void setRewardCallbackTracking(String tracking){
        this.mRewardCallbackTracking = tracking;
    }

    public void setPlayTemplateId(String playTemplateId){
        this.mPlayTemplateId = playTemplateId;
    }

    public void setEndCardTemplateId(String endCardTemplateId) {
        this.mEndCardTemplateId = endCardTemplateId;
    }

    public void setLoadSessionIdInternal(String loadSessionId) {
        this.mLoadSessionId = loadSessionId;
    }

    public void setImpConditionTypeInternal(String impConditionType) {
        this.mImpConditionType = impConditionType;
    }
    /**
     * Writes the same field as setStatus. The parsers use the Internal variants for status-like
     * flags, and both paths have the same effect.
     */
    public void setStatusInternal(int status) {
        this.mStatus = status;
    }

    public void setExtendType(int extendType) {
        this.mExtendType = extendType;
    }

    public void setAdFormat(int adFormat) {
        this.adFormat = adFormat;
    }

    public void setOrt(int ort) {
        this.mOrt = ort;
    }

    public void setCampaignType(int campaignType) {
        this.mCampaignType = campaignType;
    }

    public void setAdTemplateId(int id){
        this.mAdTemplateId = id;
    }

    public void setEndcard1Id(int endcardId){
        this.mEndcard1Id = endcardId;
    }

    public void setEndcard2Id(int endcardId){
        this.mEndcard2Id = endcardId;
    }

    public void setExpire(int expire) {
        this.mExpire = expire;
    }

    public void setAuto(int auto) {
        this.mAuto = auto;
    }

    public void setClickModel(int clickModel) {
        this.mClickModel = clickModel;
    }

    public void setImpStandard(int impStandard) {
        this.mImpStandard = impStandard;
    }

    public void setCountdown(int countdown) {
        this.mCountdown = countdown;
    }

    public void setVideoDuration(int videoDuration) {
        this.mVideoDuration = videoDuration;
    }

    public void setRewardedDuration(int duration) {
        this.mRewardedDuration = duration;
    }

    public void setShouldRewardOnClick(int onClick) {
        this.mShouldRewardOnClick = onClick;
    }

    public void setIsHBInternal(int isHB) {
        this.mIsHB = isHB;
    }

    public void setPollingInternal(int polling) {
        this.mPolling = polling;
    }

    public void setBottomView(int bottomView) {
        this.mBottomView = bottomView;
    }

    public void setMraidInternal(int mraid) {
        this.mMraid = mraid;
    }

    public void setRewardTime(int rewardTime) {
        this.mRewardTime = rewardTime;
    }

    public void setEnabledMraidRefactor(int enabledMraidRefactor){
        this.enabledMraidRefactor = enabledMraidRefactor;
    }

    public void setRenderWidth(int renderWidth){
        this.mRenderWidth = renderWidth;
    }

    public void setRenderHeight(int renderHeight){
        this.mRenderHeight = renderHeight;
    }

    public void setCloseBtClickCount(int closeBtClickCount) {
        this.mCloseBtClickCount = closeBtClickCount;
    }

    public void setCloseBtHotspot(int closeBtHotspot) {
        this.mCloseBtHotspot = closeBtHotspot;
    }

    /**
     *  Update the raw JSON configuration of the ad.
     */
    public void setSettingJsonString(String json){
        // The string is stored before parsing because parseSetting reads the field. An empty or
        // null string leaves the derived fields as they were.
        mSettingJsonString = json;
        // Update fields with JSON.
        this.parseSetting();
    }

    public void setHybridTemplate(HybridTemplate hybridTemplate) {
        mHybridTemplate = hybridTemplate;
    }

    public void setEcTemplates(@Nullable List<HtmlTemplate> templates) {
        // Keeps the given list and rebuilds both derived lists from scratch, so a second call
        // replaces them rather than appending. A null list leaves both empty, while null templates
        // and empty html values are skipped.
        this.mEcTemplates = templates;
        List<String> zipUrlList = new ArrayList<>();
        List<String> resList = new ArrayList<>();

        if (templates != null) {
            for (HtmlTemplate tpl : templates) {
                if (tpl == null) {
                    continue;
                }

                if (!TextUtils.isEmpty(tpl.html)) {
                    zipUrlList.add(tpl.html);
                }

                if (tpl.resList != null) {
                    // Resource lists are concatenated with duplicates kept. For example, templates
                    // with resList [a, b] and [b] give [a, b, b].
                    resList.addAll(tpl.resList);
                }
            }
        }

        // Assigned only after the loop, so both fields switch to the new lists once building is
        // done.
        mEcTemplateZipUrls = zipUrlList;
        mEcTemplateResList = resList;
    }

    public void setEcList(@Nullable List<EndCardItem> list) {
        mEcList = list;
    }

    public void setVAclose(int vAclose) {
        mVAclose = vAclose;
    }

    public void setCreateTime(long createTime) {
        this.mCreateTime = createTime;
    }

    public void setTs(long ts) {
        this.mTs = ts;
    }

    public void setCat(double cat) {
        this.mCat = cat;
    }

    public void setPrice(double price) {
        this.mPrice = price;
    }

    public void setImpurls(String[] impurls) {
        this.mImpurls = impurls;
    }

    public void setClickUrls(String[] clickurls) {
        this.mClickUrls = clickurls;
    }

    public void setResource(String[] resource) {
        this.mResource = resource;
    }

    public void setServerExtras(Map<String, String> extras){
        this.mServerExtras = extras;
    }

    public void setVideoResponse(VideoResponse videoResponse) {
        this.mVideoResponse = videoResponse;
    }

    public void setNativeResponse(NativeResponse nativeResponse) {
        this.mNativeResponse = nativeResponse;
    }

    public void setTemplateData(TemplateData templateData){
        this.mTemplateData = templateData;
    }

    public void setDisclaimer(AdDisclosure disclosure) {
        this.mDisclaimer = disclosure;
    }

    public void setOmv(List<TrackingEntry> omv) {
        this.mOmv = omv;
    }

    public void setJsonBody(JSONObject jsonBody){
        // Converts through AdJsonBody.toAdJsonBody; the raw JSONObject is not kept.
        this.mJsonBody = AdJsonBody.toAdJsonBody(jsonBody);
    }


    @Override
    public String toString() {
        // Prints only the id and status.
        return "AdResponse{" +
                "mId='" + mId + '\'' +
                ", mStatus=" + mStatus +
                '}';
    }

    /**
     * Return mraid type of ad response.
     */
    public static String getMraidType(int type){
        // Only 1 and 2 have their own names. 0, negatives and any other number fall through to
        // html.
        if (type == 1){
            return "mraid";
        } else if (type == 2){
            return "generic";
        } else {
            return "html";
        }
    }

    public static void applyInlineInstallConfig(AdResponse r, @Nullable JSONObject config) {
        // A null config is replaced with an empty object, so the same opt defaults apply: the
        // position falls back to a fresh default and both flags fall back to 0.
        if (config == null) {
            config = new JSONObject();
        }

        // pos is optional. Without it, the position keeps AutoOpenInlineInstallPos's own initial
        // values.
        JSONObject pos = config.optJSONObject("auto_open_inline_install_pos");

        AutoOpenInlineInstallPos autoOpenPos = new AutoOpenInlineInstallPos();
        if (pos != null) {
            try {
                // Each opt call supplies its own default (video 1.0, the others 0), so a partial
                // pos object keeps defaults for missing keys. video is read as a double and
                // narrowed to float.
                double videoTime = pos.optDouble("video", 1.0);
                autoOpenPos.video = (float)videoTime;
                autoOpenPos.companion = pos.optInt("companion", 0);
                autoOpenPos.endCardOne = pos.optInt("ec1", 0);
                autoOpenPos.endCardTwo = pos.optInt("ec2", 0);
                autoOpenPos.lastEndCard = pos.optInt("last_ec", 0);
            } catch (Throwable ignore) {}
        }

        // Set even when pos was absent, so a later call without config resets a previously parsed
        // position instead of merging with it.
        r.setAutoOpenInlineInstallPos(autoOpenPos);
        r.setEnableClickInlineInstall(config.optInt("enable_click_inline_install", 0));
        r.setEnableAutoOpenInlineTrack(config.optInt("enable_auto_open_inline_track", 0));
    }

    @NonNull
    private static JSONObject buildInlineInstallConfigJson(AdResponse r) {
        // Mirrors applyInlineInstallConfig with the same three keys, so toJsonObject's output
        // feeds straight back into that parser. The position's inner keys come from
        // AutoOpenInlineInstallPos.toJsonObject.
        JSONObject root = new JSONObject();

        JSONObject posJson;
        AutoOpenInlineInstallPos posObj = r.getAutoOpenInlineInstallPos();
        posJson = posObj.toJsonObject();

        // Put failures are ignored, leaving a partly filled object instead of failing the whole
        // serialization.
        try {
            root.put("auto_open_inline_install_pos", posJson);
            root.put("enable_click_inline_install", r.mEnableClickInlineInstall);
            root.put("enable_auto_open_inline_track", r.mEnableAutoOpenInlineTrack);
        } catch (Throwable ignore) {}

        return root;
    }

    private void parseSetting(){
        // Each key is read with its DEFAULT_ constant as fallback, so a missing key resets the
        // field to the default rather than keeping an earlier value. Malformed JSON throws before
        // any field changes, and the error is only logged.
        try {
            if (!TextUtils.isEmpty(mSettingJsonString)){
                JSONObject jsonObj = new JSONObject(mSettingJsonString);

                mEnableBlurEffect = jsonObj.optInt("enable_blur_effect", DEFAULT_ENABLE_BLUR_EFFECT);

                int interval = jsonObj.optInt("click_interval_ms", DEFAULT_CLICK_INTERVAL_MS);
                // Negative intervals are replaced: -5 becomes 2000, while 0 is kept as is.
                mClickIntervalMs = interval >= 0 ? interval : DEFAULT_CLICK_INTERVAL_MS;

                mEnableBrowserAgent = jsonObj.optInt("enable_browser_agent", DEFAULT_ENABLE_BROWSER_AGENT);

                mReleaseSupersededComponent = jsonObj.optInt("release_superseded_component", DEFAULT_RELEASE_SUPERSEDED_COMPONENT);

                mAdFailedAutoclose = jsonObj.optInt("ad_failed_autoclose", DEFAULT_AD_FAILED_AUTOCLOSE);

                // Unlike the click interval, this value has no range check, so any int, negatives
                // included, is stored.
                mEcCloseDelay = jsonObj.optInt("ec_close_delay", DEFAULT_EC_CLOSE_DELAY);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("parseSetting, e = ", e));
        }
    }

    /**
     * Parse endcard configuration and endcard list from JSON.
     */
    private static void parseEcFieldsFromJson(AdResponse target, JSONObject jsonObj) {
        // Must run after the video response and the top-level endcard1_id/endcard2_id are set,
        // because it reads the first and may overwrite the second.
        try {
            // v_aclose
            target.setVAclose(jsonObj.optInt("v_aclose", 1));

            // ec_list
            JSONArray ecListJson = jsonObj.optJSONArray("ec_list");
            // When ec_list is absent, the existing list is left untouched (null on a fresh
            // object). When present, the list is rebuilt from scratch.
            if (ecListJson != null) {
                List<EndCardItem> ecList = new ArrayList<>();
                for (int i = 0; i < ecListJson.length(); i++) {
                    // Each item has its own try, so one bad entry is dropped without losing the
                    // rest.
                    try {
                        JSONObject itemObj = ecListJson.optJSONObject(i);
                        if (itemObj == null) {
                            continue;
                        }

                        String scene = null;
                        // has() is checked first so a missing scene stays null. Items without a
                        // scene are skipped, and template_id defaults to 0.
                        if (itemObj.has("scene")) {
                            scene = itemObj.optString("scene", null);
                        }

                        if (scene != null) {
                            int templateId = itemObj.optInt("template_id", 0);

                            // next is optional and stays null when absent.
                            String next = null;
                            if (itemObj.has("next")) {
                                next = itemObj.optString("next", null);
                            }

                            EndCardItem item = new EndCardItem(templateId, scene, next);
                            ecList.add(item);
                        }
                    } catch (Exception ignore) {

                    }
                }

                // Set to null if list is empty.
                target.setEcList(ecList.isEmpty() ? null : ecList);
            }

            // ec_templates
            JSONArray ecArr = jsonObj.optJSONArray("ec_templates");
            // Called whether or not ec_templates is present. setEcTemplates then rebuilds the
            // derived zip URL and resource lists from whatever parseList returns.
            target.setEcTemplates(HtmlTemplate.parseList(ecArr));

            // Unless the list is fully known and strictly ordered, the ids from endcard1_id and
            // endcard2_id stay as parsed. Passing this check also guarantees that the loop below
            // meets no null item and no repeated scene.
            if (!target.hasEcList()) {
                return;
            }

            // Assign the legacy endcard1_id & endcard2_id from the ec list.
            for (EndCardItem item : target.getEcList()) {
                // A vast_companion item counts only when the video response carries a companion.
                // Otherwise it is skipped and the scan continues.
                if ("vast_companion".equals(item.scene)) {
                    if (target.getVideoResponse() == null || target.getVideoResponse().getCompanion() == null) {
                        continue;
                    }
                    target.setEndcard1Id(item.templateId);
                    // next names another scene. Because hasEcList rejects repeated scenes, at most
                    // one item matches; if none does, endcard2 keeps its earlier value.
                    if (!TextUtils.isEmpty(item.next)) {
                        for (EndCardItem nextItem : target.getEcList()) {
                            if (item.next.equals(nextItem.scene)) {
                                target.setEndcard2Id(nextItem.templateId);
                            }
                        }
                    }

                    // Returns right after the companion entry, so later display items cannot
                    // override the ids it set. Display items seen earlier have already applied,
                    // and the companion overwrites only what it sets.
                    return;
                } else if ("endcard1_display".equals(item.scene)) {
                    // Without a qualifying companion, display items assign the ids directly. Each
                    // scene appears at most once here.
                    target.setEndcard1Id(item.templateId);
                } else if ("endcard2_display".equals(item.scene)) {
                    target.setEndcard2Id(item.templateId);
                }
            }
        } catch (Throwable e) {
            // Errors are only logged. Fields set before the failure keep their values, and the
            // caller's parse continues.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("parseEcFieldsFromJson, e = ", e));
        }
    }

    public static AdResponse toAdResponse(String adData) {
        // Returns null for empty input, and also when any step outside the separately guarded
        // blocks throws, such as malformed JSON or an omv entry that is not an object. The caller
        // then gets no half-built object.
        if (TextUtils.isEmpty(adData)) {
            return null;
        }

        AdResponse rsp = null;
        try {
            JSONObject jsonObj = new JSONObject(adData);

            rsp = new AdResponse();

            // optString without a fallback returns an empty string for a missing key. These string
            // fields are therefore empty rather than null after parsing, and toJsonObject writes
            // them back.
            rsp.setId(jsonObj.optString("id"));
            rsp.setCreateTime(jsonObj.optLong("create_time"));
            rsp.setStatus(jsonObj.optInt("status"));
            rsp.setExtendType(jsonObj.optInt("extend_type"));
            rsp.setAdFormat(jsonObj.optInt("ad_format"));
            rsp.setPlacementId(jsonObj.optString("pid"));
            rsp.setAdUnitId(jsonObj.optString("ad_unit_id"));
            rsp.setAdType(jsonObj.optString("adType"));
            rsp.setDsp(jsonObj.optString("dsp"));
            // Keys with a DEFAULT_ fallback get that default when absent; other numeric keys
            // without a fallback become 0.
            rsp.setOrt(jsonObj.optInt("ort", DEFAULT_ORT));
            rsp.setAdGroupId(jsonObj.optString("ad_group_id"));
            rsp.setFullAdType(jsonObj.optString("full_ad_type"));
            rsp.setCampaignType(jsonObj.optInt("campaign_type"));
            rsp.setRequestId(jsonObj.optString("adRequestId"));

            rsp.setTemplateUrl(jsonObj.optString("template_url"));
            rsp.setTemplateStyleId(jsonObj.optString("template_style_id"));
            rsp.setTemplateStyleUrl(jsonObj.optString("template_style_url"));
            rsp.setAdTemplateId(jsonObj.optInt("ad_template_id"));
            rsp.setEndcard1Id(jsonObj.optInt("endcard1_id"));
            rsp.setEndcard1(jsonObj.optString("endcard1"));
            rsp.setEndcard2Id(jsonObj.optInt("endcard2_id"));
            rsp.setEndcard2(jsonObj.optString("endcard2"));

            rsp.setLoadUrl(jsonObj.optString("loadurl"));
            // impurls and clkurls go through JsonArrayUtil, and toJsonObject writes them back
            // under the same keys.
            rsp.setImpurls(JsonArrayUtil.toStringArray(jsonObj.optJSONArray("impurls")));
            rsp.setClickUrls(JsonArrayUtil.toStringArray(jsonObj.optJSONArray("clkurls")));

            // expire falls back to 3600 seconds, so a response without it gets an hour after
            // create_time. create_time has no fallback and becomes 0, which isExpire treats as
            // expired.
            rsp.setExpire(jsonObj.optInt("expire", DEFAULT_EXPIRE));
            rsp.setMediaFile(jsonObj.optString("video_url"));
            rsp.setResource(JsonArrayUtil.toStringArray(jsonObj.optJSONArray("resources")));
            rsp.setCat(jsonObj.optDouble("cat", DEFAULT_CAT));
            rsp.setAuto(jsonObj.optInt("auto"));
            rsp.setClickModel(jsonObj.optInt("click_model", DEFAULT_CLICK_MODEL));

            rsp.setBundle(jsonObj.optString("bundle"));
            rsp.setLandingPageUrl(jsonObj.optString("landing_page_url"));
            rsp.setDefaultUrl(jsonObj.optString("default_url"));
            rsp.setDeeplink(jsonObj.optString("deeplink_url"));
            rsp.setFallbackUrl(jsonObj.optString("fallback_url"));
            rsp.setFinalUrl(jsonObj.optString("final_url"));
            // No fallback here: a missing price becomes NaN, the optDouble default, which
            // toJsonObject checks for before writing.
            rsp.setPrice(jsonObj.optDouble("price"));

            rsp.setCrid(jsonObj.optString("crid"));
            rsp.setAdomain(jsonObj.optString("adomain"));

            rsp.setClickSpecialSequence(jsonObj.optString("click_special_sequence", DEFAULT_CLICK_SPECIAL_SEQUENCE));
            rsp.setClickNativeSequence(jsonObj.optString("click_native_sequence", DEFAULT_CLICK_NATIVE_SEQUENCE));
            rsp.setClickWebViewSequence(jsonObj.optString("click_webview_sequence", DEFAULT_CLICK_WEBVIEW_SEQUENCE));

            rsp.setImpStandard(jsonObj.optInt("imp_standard"));
            rsp.setCountdown(jsonObj.optInt("countdown"));

            rsp.setVideoDuration(jsonObj.optInt("video_duration"));

            rsp.setTs(jsonObj.optLong("ts"));
            rsp.setRewardedDuration(jsonObj.optInt("rewarded_duration"));
            rsp.setShouldRewardOnClick(jsonObj.optInt("should_reward_on_click"));
            rsp.setIsHBInternal(jsonObj.optInt("is_hb"));
            rsp.setPollingInternal(jsonObj.optInt("polling"));
            rsp.setBottomView(jsonObj.optInt("bottom_view"));

            // Sub-objects are read with optString, which also turns a nested JSON object into its
            // text. This accepts both the string form and the object form that toJsonObject
            // writes.
            rsp.setVideoResponse(VideoResponse.toVideoResponse(jsonObj.optString("video_response")));
            rsp.setNativeResponse(NativeResponse.toNativeResponse(jsonObj.optString("nativeResponse")));
            rsp.setTemplateData(TemplateData.toTemplateData(jsonObj.optString("template_data")));

            // set omv tracking object
            String omv = jsonObj.optString("omv", "");
            if (!TextUtils.isEmpty(omv)) {
                List<TrackingEntry> omvList = new ArrayList<>();
                JSONArray omvArray = new JSONArray(omv);
                for (int index = 0; index < omvArray.length(); index++) {
                    JSONObject trackObj = omvArray.getJSONObject(index);
                    // A missing url, vendor or params becomes an empty string.
                    TrackingEntry tracking = new TrackingEntry(trackObj.optString("url",""), trackObj.optString("vendor",""), trackObj.optString("params",""));
                    omvList.add(tracking);
                }
                rsp.setOmv(omvList);
            }
            rsp.setJsonBody(jsonObj.optJSONObject("json_body"));
            // The extras map is built by JsonArrayUtil.toMap from the whole response object, not
            // from a nested key.
            rsp.setServerExtras(JsonArrayUtil.toMap(jsonObj));

            rsp.setMraidInternal(jsonObj.optInt("mraid",0));
            rsp.setRewardTime(jsonObj.optInt("reward_time",0));

            rsp.setRewardCallbackTracking(jsonObj.optString("reward_callback_tracking"));

            // play_template_id and endcard_template_id replace the field initializers even when
            // absent, with an empty string.
            rsp.setPlayTemplateId(jsonObj.optString("play_template_id"));

            rsp.setEndCardTemplateId(jsonObj.optString("endcard_template_id"));

            // Guarded by has() so that a missing key leaves the field null instead of empty.
            if (jsonObj.has("load_session_id")) {
                rsp.setLoadSessionIdInternal(jsonObj.optString("load_session_id"));
            }

            rsp.setImpConditionTypeInternal(jsonObj.optString("imp_condition_type", DEFAULT_IMP_CONDITION_TYPE));

            // The disclaimer is a JSON object held in a string. Its own try means a malformed
            // disclaimer is dropped without failing the response.
            String disclaimer = jsonObj.optString("disclaimer", "");
            if(!TextUtils.isEmpty(disclaimer)){
                try {
                    JSONObject disclaimerObject = new JSONObject(disclaimer);
                    AdDisclosure disclaimerValue = new AdDisclosure();
                    disclaimerValue.text = disclaimerObject.optString("text", "");
                    disclaimerValue.percent = disclaimerObject.optInt("percent", 0);
                    disclaimerValue.aboutAdvertiserLink = disclaimerObject.optString("about_advertiser_link", "");
                    // advertiser_info has no explicit fallback, so it becomes an empty string when
                    // missing.
                    disclaimerValue.advertiserInfo = disclaimerObject.optString("advertiser_info");
                    rsp.setDisclaimer(disclaimerValue);
                }catch (Exception ignore) {
                }
            }

            // Fields that may be absent fall back to their defaults.
            rsp.setEnabledMraidRefactor(jsonObj.optInt("enable_mraid_refactor", DEFAULT_ENABLED_MRAID_REFACTOR));

            rsp.setRenderWidth(jsonObj.optInt("render_width", DEFAULT_RENDER_WIDTH));
            rsp.setRenderHeight(jsonObj.optInt("render_height", DEFAULT_RENDER_HEIGHT));
            rsp.setCloseBtClickCount(jsonObj.optInt("close_bt_click_count", DEFAULT_CLOSE_BT_FIELD));
            rsp.setCloseBtHotspot(jsonObj.optInt("close_bt_hotspot", DEFAULT_CLOSE_BT_FIELD));
            rsp.setAutoOpenInlineInstall(jsonObj.optInt("auto_open_inline_install", 0));
            // A missing inline_install_config resets the position and both inline flags to their
            // defaults.
            applyInlineInstallConfig(rsp, jsonObj.optJSONObject("inline_install_config"));
            // An empty setting string leaves the derived setting fields at their initial defaults.
            rsp.setSettingJsonString(jsonObj.optString("setting", ""));

            // hybrid_template.
            String hybridTplString = jsonObj.optString("hybrid_template", "");
            if (!TextUtils.isEmpty(hybridTplString)) {
                rsp.setHybridTemplate(HybridTemplate.toHybridTemplate(hybridTplString));
            }

            // Kept last because it reads the video response and may overwrite the end-card ids set
            // above. Run earlier, every vast_companion entry would be skipped and the top-level
            // ids would overwrite the list-derived ones.
            parseEcFieldsFromJson(rsp, jsonObj);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toAdResponse, e = ", e));

            // Any failure discards the partly built object.
            rsp = null;
        }

        return rsp;
    }

    /**
     * Simplified version of toAdResponse.
     * @param adData json string
     * @return null if adData is empty
     */
    public static AdResponse toSimpleAdResponse(String adData) {
        // Reads a subset of toAdResponse's keys with the same fallbacks. URLs, tracking lists,
        // click sequences, video, native and template data, disclaimer, render size, close-button
        // and hybrid template fields are not read and keep their initial values. Empty input and
        // parse errors return null.
        if (TextUtils.isEmpty(adData)) {
            return null;
        }

        AdResponse rsp = null;
        try {
            JSONObject jsonObj = new JSONObject(adData);

            rsp = new AdResponse();

            rsp.setId(jsonObj.optString("id"));
            rsp.setCreateTime(jsonObj.optLong("create_time"));
            rsp.setStatus(jsonObj.optInt("status"));
            rsp.setExtendType(jsonObj.optInt("extend_type"));
            rsp.setPlacementId(jsonObj.optString("pid"));
            rsp.setAdUnitId(jsonObj.optString("ad_unit_id"));
            rsp.setAdType(jsonObj.optString("adType"));
            rsp.setDsp(jsonObj.optString("dsp"));
            rsp.setOrt(jsonObj.optInt("ort", DEFAULT_ORT));
            rsp.setAdGroupId(jsonObj.optString("ad_group_id"));
            rsp.setFullAdType(jsonObj.optString("full_ad_type"));
            rsp.setCampaignType(jsonObj.optInt("campaign_type"));
            rsp.setRequestId(jsonObj.optString("adRequestId"));

            rsp.setTemplateUrl(jsonObj.optString("template_url"));
            rsp.setTemplateStyleId(jsonObj.optString("template_style_id"));
            rsp.setTemplateStyleUrl(jsonObj.optString("template_style_url"));
            rsp.setAdTemplateId(jsonObj.optInt("ad_template_id"));
            rsp.setEndcard1Id(jsonObj.optInt("endcard1_id"));
            rsp.setEndcard1(jsonObj.optString("endcard1"));
            rsp.setEndcard2Id(jsonObj.optInt("endcard2_id"));
            rsp.setEndcard2(jsonObj.optString("endcard2"));

            rsp.setExpire(jsonObj.optInt("expire", DEFAULT_EXPIRE));
            rsp.setMediaFile(jsonObj.optString("video_url"));
            rsp.setResource(JsonArrayUtil.toStringArray(jsonObj.optJSONArray("resources")));
            rsp.setCat(jsonObj.optDouble("cat", DEFAULT_CAT));
            rsp.setAuto(jsonObj.optInt("auto"));
            rsp.setClickModel(jsonObj.optInt("click_model", DEFAULT_CLICK_MODEL));

            rsp.setBundle(jsonObj.optString("bundle"));
            rsp.setPrice(jsonObj.optDouble("price"));

            rsp.setCrid(jsonObj.optString("crid"));
            rsp.setAdomain(jsonObj.optString("adomain"));

            rsp.setTs(jsonObj.optLong("ts"));
            rsp.setIsHBInternal(jsonObj.optInt("is_hb"));
            rsp.setPollingInternal(jsonObj.optInt("polling"));

            rsp.setMraidInternal(jsonObj.optInt("mraid",0));
            rsp.setRewardTime(jsonObj.optInt("reward_time",0));

            if (jsonObj.has("load_session_id")) {
                rsp.setLoadSessionIdInternal(jsonObj.optString("load_session_id"));
            }

            // Fields that may be absent fall back to their defaults.
            rsp.setEnabledMraidRefactor(jsonObj.optInt("enable_mraid_refactor", DEFAULT_ENABLED_MRAID_REFACTOR));
            rsp.setAutoOpenInlineInstall(jsonObj.optInt("auto_open_inline_install", 0));
            applyInlineInstallConfig(rsp, jsonObj.optJSONObject("inline_install_config"));
            rsp.setSettingJsonString(jsonObj.optString("setting", ""));
            // Runs with no video response set, so any vast_companion entry in ec_list is skipped
            // and only the display scenes can set end-card ids.
            parseEcFieldsFromJson(rsp, jsonObj);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toAdResponse, e = ", e));
            rsp = null;
        }

        return rsp;
    }

    public static String toJsonString(AdResponse response) {
        // Delegates to toJsonObject, which always returns an object, possibly a partial one.
        JSONObject adObj = toJsonObject(response);

        return adObj.toString();
    }

    @NonNull
    public static JSONObject toJsonObject(AdResponse response) {
        // Strings, arrays and nested objects are written only when non-null; plain numbers are
        // always written. Work is split into two try blocks: a failure in the first returns what
        // was written so far and skips the second, while a failure in the second keeps everything
        // put before it.
        JSONObject adObj = new JSONObject();

        try {
            if (response.getId() != null) {
                adObj.put("id", response.getId());
            }

            adObj.put("status", response.getStatus());
            adObj.put("extend_type", response.getExtendType());
            adObj.put("create_time", response.getCreateTime());
            adObj.put("ad_format", response.getAdFormat());

            if (response.getPlacementId() != null) {
                adObj.put("pid", response.getPlacementId());
            }

            if (response.getAdUnitId() != null) {
                adObj.put("ad_unit_id", response.getAdUnitId());
            }


            if (response.getAdType() != null) {
                adObj.put("adType", response.getAdType());
            }

            if (response.getDsp() != null) {
                adObj.put("dsp", response.getDsp());
            }

            adObj.put("ort", response.getOrt());

            if (response.getAdGroupId() != null) {
                adObj.put("ad_group_id", response.getAdGroupId());
            }

            if (response.getFullAdType() != null) {
                adObj.put("full_ad_type", response.getFullAdType());
            }

            adObj.put("campaign_type", response.getCampaignType());

            if (response.getRequestId() != null) {
                adObj.put("adRequestId", response.getRequestId());
            }

            if (response.getTemplateUrl() != null) {
                adObj.put("template_url", response.getTemplateUrl());
            }

            if (response.getTemplateStyleId() != null) {
                adObj.put("template_style_id", response.getTemplateStyleId());
            }

            if (response.getTemplateStyleUrl() != null) {
                adObj.put("template_style_url", response.getTemplateStyleUrl());
            }

            adObj.put("ad_template_id", response.getAdTemplateId());

            if (response.mEndcard1 != null) {
                adObj.put("endcard1", response.mEndcard1);
            }

            if (response.mEndcard2 != null) {
                adObj.put("endcard2", response.mEndcard2);
            }

            adObj.put("endcard1_id", response.getEndcard1Id());
            adObj.put("endcard2_id", response.getEndcard2Id());

            if (response.getLoadUrl() != null) {
                adObj.put("loadurl", response.getLoadUrl());
            }

            // A null result from JsonArrayUtil leaves the key out, as for clkurls and resources
            // below.
            JSONArray impurls = JsonArrayUtil.toJsonArray(response.getImpurls());

            if (impurls != null) {
                adObj.put("impurls", impurls);
            }

            JSONArray clkurls = JsonArrayUtil.toJsonArray(response.getClickUrls());

            if (clkurls != null) {
                adObj.put("clkurls", clkurls);
            }

            adObj.put("expire", response.getExpire());

            if (response.getMediaFile() != null) {
                adObj.put("video_url", response.getMediaFile());
            }

            JSONArray resources = JsonArrayUtil.toJsonArray(response.mResource);

            if (resources != null) {
                adObj.put("resources", resources);
            }

            adObj.put("cat", response.getCat());
            adObj.put("auto", response.getAuto());
            adObj.put("click_model", response.getClickModel());

            if (response.getBundle() != null) {
                adObj.put("bundle", response.getBundle());
            }

            adObj.put("countdown", response.getCountdown());
            adObj.put("video_duration", response.getVideoDuration());
            // mTs, mResource, mEndcard1 and mEndcard2 have no getters, so the fields are read
            // directly.
            adObj.put("ts", response.mTs);

            if (response.getLandingPageUrl() != null) {
                adObj.put("landing_page_url", response.getLandingPageUrl());
            }

            if (response.getDefaultUrl() != null) {
                adObj.put("default_url", response.getDefaultUrl());
            }

            if (response.getFinalUrl() != null) {
                adObj.put("final_url", response.getFinalUrl());
            }

            if (response.getDeeplink() != null) {
                adObj.put("deeplink_url", response.getDeeplink());
            }

            if (response.getFallbackUrl() != null) {
                adObj.put("fallback_url", response.getFallbackUrl());
            }

            // v_aclose is always written. ec_list is written only when non-empty, and an error
            // while building it is ignored so the rest of the object is still written.
            adObj.put("v_aclose", response.getVAclose());
            if (response.getEcList() != null
                    && !response.getEcList().isEmpty()) {
                try {
                    JSONArray ecList = getJsonArrayEcList(response);

                    if (ecList != null) {
                        adObj.put("ec_list", ecList);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            DeveloperLog.LogD(TAG, e.getMessage());
            return adObj;
        }

        try {
            // NaN marks a missing price after parsing. JSONObject.put rejects NaN, so writing it
            // would throw and skip the rest of this block.
            if (!Double.isNaN(response.getPrice())) {
                adObj.put("price", response.getPrice());
            }

            if (response.getCrid() != null) {
                adObj.put("crid", response.getCrid());
            }

            if (response.getAdomain() != null) {
                adObj.put("adomain", response.getAdomain());
            }

            if (response.getClickSpecialSequence() != null) {
                adObj.put("click_special_sequence", response.getClickSpecialSequence());
            }

            if (response.getClickNativeSequence() != null) {
                adObj.put("click_native_sequence", response.getClickNativeSequence());
            }

            if (response.getClickWebViewSequence() != null) {
                adObj.put("click_webview_sequence", response.getClickWebViewSequence());
            }

            adObj.put("imp_standard", response.getImpStandard());
            adObj.put("rewarded_duration", response.getRewardedDuration());
            adObj.put("should_reward_on_click", response.shouldRewardOnClick());
            adObj.put("is_hb", response.isHB());
            adObj.put("polling", response.getPolling());
            adObj.put("bottom_view", response.mBottomView);
            if (response.mVideoResponse != null) {
                JSONObject videoResponseObj = VideoResponse.toJsonObject(response.mVideoResponse);
                if (videoResponseObj != null) {
                    adObj.put("video_response", videoResponseObj);
                }
            }

            // The native response is written as a string rather than an object; the parser's
            // optString reads it either way.
            String nativeAdString = NativeResponse.toJsonString(response.mNativeResponse);

            if (nativeAdString != null) {
                adObj.put("nativeResponse", nativeAdString);
            }

            if (response.getTemplateData() != null) {
                JSONObject templateDataObj = TemplateData.toJsonObject(response.getTemplateData());
                if (templateDataObj != null) {
                    adObj.put("template_data", templateDataObj);
                }
            }

            // omv is written in the string form from TrackingEntry.toJsonString, matching the
            // parser, which reads omv as text and then parses it.
            String omv = TrackingEntry.toJsonString(response.getOmv());
            if(omv != null){
                adObj.put("omv", omv);
            }

            if(response.getJsonBody() !=null){
                JSONObject jsonObject = AdJsonBody.toJsonObject(response.getJsonBody());
                if(jsonObject!= null){
                    adObj.put("json_body", jsonObject);
                }
            }

            // Extras go under server_extras as a nested object of string values.
            if(response.getServerExtras()!=null && !response.getServerExtras().isEmpty()){
                JSONObject jsonObject = new JSONObject();
                for(Map.Entry<String,String> entry: response.getServerExtras().entrySet()){
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
                adObj.put("server_extras", jsonObject);
            }
            adObj.put("mraid", response.getMraid());
            if(response.getLoadSessionId() != null){
                adObj.put("load_session_id", response.getLoadSessionId());
            }
            adObj.put("reward_time", response.getRewardTime());
            if(response.getRewardCallbackTracking() != null){
                adObj.put("reward_callback_tracking",response.getRewardCallbackTracking());
            }
            if(response.getPlayTemplateId() != null){
                adObj.put("play_template_id",response.getPlayTemplateId());
            }
            if(response.getEndCardTemplateId() != null){
                adObj.put("endcard_template_id",response.getEndCardTemplateId());
            }
            if(response.getImpConditionType() != null){
                adObj.put("imp_condition_type", response.getImpConditionType());
            }
            if(response.getDisclaimer() != null){
                JSONObject jsonObject = AdDisclosure.toJsonObject(response.getDisclaimer());
                if(jsonObject!= null){
                    adObj.put("disclaimer", jsonObject);
                }
            }

            adObj.put("enable_mraid_refactor", response.getEnabledMraidRefactor());
            adObj.put("render_width", response.getRenderWidth());
            adObj.put("render_height", response.getRenderHeight());
            adObj.put("close_bt_click_count", response.getCloseBtClickCount());
            adObj.put("close_bt_hotspot", response.getCloseBtHotspot());
            // The auto-open flag is written as its raw int, since the getter only exposes it as a
            // boolean.
            adObj.put("auto_open_inline_install", response.mAutoOpenInlineInstall);

            // buildInlineInstallConfigJson always returns an object, so this key is always
            // present.
            JSONObject inlineInstallConfig = buildInlineInstallConfigJson(response);
            if (inlineInstallConfig != null) {
                adObj.put("inline_install_config", inlineInstallConfig);
            }

            // The raw setting string is written back so that a later parse runs parseSetting again
            // and rebuilds the derived flags.
            if (response.mSettingJsonString != null) {
                adObj.put("setting", response.mSettingJsonString);
            }
            if (response.getHybridTemplate() != null) {
                JSONObject hybridTemplate = HybridTemplate.toJsonObject(response.getHybridTemplate());
                if (hybridTemplate != null) {
                    adObj.put("hybrid_template", hybridTemplate);
                }
            }

            // Only the template list is stored. The zip URL and resource lists are rebuilt by
            // setEcTemplates when the object is parsed again.
            if (response.getEcTemplates() != null
                    && !response.getEcTemplates().isEmpty()) {
                JSONArray ecTemplates = HtmlTemplate.toJsonArray(response.getEcTemplates());
                if (ecTemplates != null) {
                    adObj.put("ec_templates", ecTemplates);
                }
            }
        } catch (Exception e) {
            // Only logged; the returned object holds every key put before the failure.
            DeveloperLog.LogD(TAG, e.getMessage());
        }

        return adObj;
    }

    @NonNull
    private static JSONArray getJsonArrayEcList(AdResponse response) throws JSONException {
        // Skips null items and omits next when it is null, giving the shape parseEcFieldsFromJson
        // reads back: scene, template_id and an optional next. An empty list yields an empty
        // array, not null.
        JSONArray ecList = new JSONArray();
        if (response.getEcList() != null) {
            for (EndCardItem item : response.getEcList()) {
                if (item == null) {
                    continue;
                }

                JSONObject ecItem = new JSONObject();
                ecItem.put("scene", item.scene);
                ecItem.put("template_id", item.templateId);
                if (item.next != null) {
                    ecItem.put("next", item.next);
                }

                ecList.put(ecItem);
            }
        }
        return ecList;
    }

    /** {@link #getJsonBody} under the name other callers use. */
    public AdJsonBody getAdJsonBody() {
        // Returns the same value as getJsonBody, null included.
        return getJsonBody();
    }
}

/*
 * Decides whether an automatic ad load may start and which ad a session can show.
 * isCanStartAutoLoad checks switches from SettingsHolder.appSettings and bumps the caller's
 * counter when they all pass. checkSessionReady uses getReadyAdResponse, which tests the ad under
 * "adResponse" and then the one under "cached_ad_response" in the session's FlowContext through
 * isAdResponseReady. The winner and its source label are then written back to that context.
 * getAdWithSource reads the same context in its own order and makes no readiness check.
 */
package com.vallania.sdk.base.common.util;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;
import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;

import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AdSession;
import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.DeviceInfoHolder;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.IsReadyApiProvider;
import com.vallania.sdk.flow.context.FlowContext;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;

public abstract class AdControllerUtil {

    /**
     * Runs its gates in order and returns false at the first that fails: global block, trigger
     * point, ad type membership, network mode, per-play count, then interval. autoLoadRetryCount
     * is incremented only when every gate passes, so it counts granted auto-loads.
     * lastAutoTriggerTime is only read here, so the caller must record the new time itself.
     */
    public static boolean isCanStartAutoLoad(String triggerPoint, int autoLoadTrigger, AtomicInteger autoLoadRetryCount,
                                             long lastAutoTriggerTime){
        try {
            //全局关闭自动加载
            AppSettingManager appSettings = SettingsHolder.appSettings;
            if(appSettings.isRequestBlocked()){
                return false;
            }
            //触发点过滤
            if(!TextUtils.isEmpty(triggerPoint)){
                return false;
            }
            //广告类型不在自动加载范围内
            appSettings.fetchSettingsSafely("autoLoadTrigger", false);
            int[] autoLoadAdTypes = appSettings.settings.autoLoadAdTypes;
            if(autoLoadAdTypes==null||autoLoadAdTypes.length<=0){
                return false;          
            }
            boolean inTypes=false;
            for(int i=0;i<autoLoadAdTypes.length;i++){
                if(autoLoadAdTypes[i]==autoLoadTrigger){
                    inTypes=true;
                    break;
                }            
            }
            if(!inTypes){
                return false;
            }
            
            appSettings.fetchSettingsSafely("autoLoadWifiOnly", false);
            int autoLoadMode = appSettings.settings.autoLoadWifiOnlyMode;
            // With mode 1 only a device type of 2 may go on; any other mode skips this gate.
            if(autoLoadMode==1&&DeviceInfoHolder.deviceInfo.getDeviceType()!=2){
                return false;
            }
            //每次播放自动加载的次数
            appSettings.fetchSettingsSafely("autoLoadMaxCount", false);
            int autoLoadMaxCount = appSettings.settings.autoLoadMaxCount;
            // Example: with autoLoadMaxCount 3 and the counter at 3 the load is refused; at 2 it
            // passes, and the increment below makes it 3.
            if(autoLoadMaxCount<=autoLoadRetryCount.get()){
                return false;
            }
            appSettings.fetchSettingsSafely("autoLoadInterval", false);
            long autoLoadInterval =  appSettings.settings.autoLoadInterval;
            // Compares against the monotonic elapsedRealtime clock, so lastAutoTriggerTime must
            // come from the same clock. Example: interval 5000 and a last trigger 3000 ms ago
            // gives 3000 < 5000, so false.
            if(SystemClock.elapsedRealtime() - lastAutoTriggerTime < autoLoadInterval){
                return false;
            }
            autoLoadRetryCount.incrementAndGet();
            return true;
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, MessageFormatter.format("    >> [AdControllerUtil] isCanStartAutoLoad Failed: ", e));
        }
        return false;

    }

    /**
     * 检查广告是否可展示
     */
    public static boolean checkSessionReady(AdSession session) {
        try {
            // On failure lastShowFailReason is set in the FlowContext. On success the ad, its id
            // and its source label are stored and any earlier failure reason is cleared, so later
            // steps see one consistent state.
            AdResponse availableAdResponse = getReadyAdResponse(session);


            if (availableAdResponse == null) {
                session.state.flowContext.put("lastShowFailReason", "no available adResponse");
                return false;
            }

            session.state.flowContext.put("current_ad", availableAdResponse);
            session.state.flowContext.put("current_used_ad_id", availableAdResponse.getId()); 
            session.state.flowContext.put("current_used_ad_source", getAdSourceName(availableAdResponse, session));
            session.state.flowContext.remove("lastShowFailReason");

            return true;
        } catch (Exception e) {
            session.state.flowContext.put("lastShowFailReason", "Session ready check exception: " + e.getMessage());
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, "Session ready check failed", e);
            return false;
        }
    }
     /**
      * The network ad wins over the cached ad when both are ready, and settings are fetched again
      * before each check. Returns null when neither is present and ready. Unlike
      * checkSessionReady, this method does not catch exceptions.
      */
     public static AdResponse getReadyAdResponse(AdSession session) {
        // 优先级1：检查网络加载的广告
        FlowContext flowContext = session.state.flowContext;
        AdResponse networkAd = (AdResponse) flowContext.get("adResponse");
        if (networkAd != null) {
            AppSettingManager appSettings = SettingsHolder.appSettings;
            appSettings.fetchSettingsSafely("checkReadyWithIO", false);
            boolean checkReadyWithIO = appSettings.settings.checkReadyWithIo;
            if (isAdResponseReady(networkAd, flowContext, checkReadyWithIO)) {
                VallaniaLog.log(CUSTOM, "Using network ad: " + networkAd.getId());
                return networkAd;
            }
        }

        // 优先级2：检查缓存的广告
        AdResponse cachedAd = (AdResponse) flowContext.get("cached_ad_response");
        if (cachedAd != null) {
            AppSettingManager appSettings = SettingsHolder.appSettings;
            appSettings.fetchSettingsSafely("checkReadyWithIO", false);
            boolean checkReadyWithIO = appSettings.settings.checkReadyWithIo;
            if (isAdResponseReady(cachedAd, flowContext, checkReadyWithIO)) {
                VallaniaLog.log(CUSTOM, "Using cached ad: " + cachedAd.getId());
                return cachedAd;
            }
        }

        VallaniaLog.log(CUSTOM, "No available ad found");
        return null;
    }
    
    public static String getAdSourceName(AdResponse response, AdSession session) {
        FlowContext flowContext = session.state.flowContext;

        AdResponse networkAd = (AdResponse) flowContext.get("adResponse");
        // Matches by id rather than by reference, network slot first; an ad found in neither slot
        // gives "unknown".
        if (networkAd != null && networkAd.getId().equals(response.getId())) {
            return "network";
        }

        AdResponse cachedAd = (AdResponse) flowContext.get("cached_ad_response");
        if (cachedAd != null && cachedAd.getId().equals(response.getId())) {
            return "cache";
        }

        return "unknown";
    }

    /**
     * Returns false for null, for status 2, for an error reported through the callback, or for any
     * exception; otherwise the boolean left by the provider's callback.
     */
    public static boolean isAdResponseReady(AdResponse adResponse, FlowContext context, boolean checkReadyWithIO) {
        if (adResponse == null) {
            return false;
        }

        try {
            if (adResponse.getStatus() == 2) {
                return false;
            }

            ApiProvider isReadyProvider = ApiRegistry.instance.getProvider("IsReady");
            if (isReadyProvider == null) {
                isReadyProvider = new IsReadyApiProvider();
            }

            HashMap<String, Object> inputs = new HashMap<>();
            inputs.put("adResponse", adResponse);

            // One-element arrays let the callback that receives them write results this method can
            // read. They are read as soon as invoke returns, so a callback that has not run by
            // then leaves the default false.
            final boolean[] result = {false};
            final Exception[] error = {null};

            isReadyProvider.invoke("checkWithConfig", inputs, null, context, checkReadyWithIO, new ReadyCheckCallback(result, error));

            if (error[0] != null) {
                VallaniaLog.log(CUSTOM_WITH_THROWABLE, "IsReady check failed for ad: " + adResponse.getId(), error[0]);
                return false;
            }

            return result[0];

        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, "isAdResponseReady failed for ad: " + adResponse.getId(), e);
            return false;
        }
    }
    
    
    /**
     * The order here is cached, then memory cache, then network, unlike getReadyAdResponse. The
     * network pair is returned even when "adResponse" is absent, so its first item may be null.
     */
    public  static Pair<AdResponse, String> getAdWithSource(FlowContext flowContext) {
        if (flowContext.get("cached_ad_response") != null) {
            return new Pair<>((AdResponse) flowContext.get("cached_ad_response"), "cached");
        }

        if (flowContext.get("memory_cache_ad") != null) {
            return new Pair<>((AdResponse) flowContext.get("memory_cache_ad"), "memory");
        }

        return new Pair<>((AdResponse) flowContext.get("adResponse"), "network");
    }
}

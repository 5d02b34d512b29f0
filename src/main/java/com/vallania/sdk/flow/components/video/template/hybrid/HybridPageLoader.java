/*
 * Builds the WebView for a hybrid video template and fills it with the template's index.html after
 * swapping placeholder tokens for JSON. Control runs createWebView, then loadTemplate, which
 * checks for index.html and hands renderTemplate to the IO pool. renderTemplate reads the file and
 * substitutes settings, local mute state, device and consent data, the offer and the flow name,
 * then posts loadHtml, which loads the text under a per-template base URL. The listener hears
 * onStart before scheduling, and onError for a missing file, a refused schedule, an empty page or
 * a released WebView.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.metadata.DeviceMetadata;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.model.AdSettingModel;
import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.common.util.FileUtils;
import com.vallania.sdk.base.common.webview.AdWebView;
import com.vallania.sdk.base.manager.AdManagerHolder;
import com.vallania.sdk.base.manager.GdprConsentChecker;
import com.vallania.sdk.base.network.AppSettingResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.components.video.template.hybrid.inject.HybridDataInjector;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class HybridPageLoader {
    public final int templateId;
    /**
     * The supplier is read in renderTemplate, so the offer is fetched when the page is rendered,
     * not when the loader is built; a null supplier puts null under the offer key.
     */
    public final OfferSupplier offerSupplier;
    public final String unitId;
    public final AdType adType;
    /**
     * Injected as-is for the current-flow placeholder.
     */
    public final String flowName;
    /**
     * Source of the mute value read by buildLocalSettingJson; it may be null.
     */
    public final ComponentContext flowContext;

    public HybridPageLoader(int templateId,
                            String offer,
                            String unitId,
                            AdType adType,
                            ComponentContext flowContext) {
        // Wraps the fixed offer string in a supplier and fixes the flow name to "video".
        this(templateId, () -> offer, unitId, adType, "video", flowContext);
    }

    public HybridPageLoader(int templateId,
                            OfferSupplier offerSupplier,
                            String unitId,
                            AdType adType,
                            String flowName,
                            ComponentContext flowContext) {
        this.templateId = templateId;
        this.offerSupplier = offerSupplier;
        this.unitId = unitId;
        this.adType = adType;
        this.flowName = flowName;
        this.flowContext = flowContext;
    }

    public final AdWebView createWebView(Context context,
                                   File templateDir,
                                   HybridRenderListener canvasListener,
                                   HybridPageListener pageListener,
                                   HybridJumpListener jumpStartListener) {
        AdWebView webView = new AdWebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The client gets the template directory and the same base URL string that loadHtml later
        // uses, both built from templateId; changing the format in one place only would make the
        // two differ.
        HybridWebViewClient webViewClient = new HybridWebViewClient(
                templateDir,
                "https://cta.local/" + templateId + "/",
                canvasListener,
                jumpStartListener,
                pageListener
        );
        webView.setWebViewClient(webViewClient);
        return webView;
    }

    public final void loadTemplate(File templateDir, AdWebView webView, HybridListener listener) {
        // Existence is checked on the caller's thread, so a missing page fails at once without
        // using the IO pool.
        File indexFile = new File(templateDir, "index.html");
        if (!indexFile.exists()) {
            listener.onError();
            return;
        }

        // onStart fires before scheduling, so a listener can see onStart followed by onError when
        // the pool refuses the task.
        listener.onStart();
        boolean scheduled = ThreadPoolManager.executeIO(() -> {
            renderTemplate(indexFile, webView, listener);
        });
        // executeIO reports whether the task was accepted; a refused task never renders, so the
        // error is raised here.
        if (!scheduled) {
            listener.onError();
        }
    }

    public final void renderTemplate(File indexFile, AdWebView webView, HybridListener listener) {
        String html;
        try {
            // A read failure leaves html null, which skips the substitution block and makes
            // loadHtml report onError.
            html = FileUtils.readText(indexFile);
        } catch (java.io.IOException e) {
            html = null;
        }
        if (!TextUtils.isEmpty(html)) {
            // All values are gathered first; each escapeValue call receives its key together with
            // this whole map.
            LinkedHashMap<String, String> values = new LinkedHashMap<>();
            values.put("`{ZMAT_APP_SETTING}`",
                    AppSettingResponse.toJsonString(SettingsHolder.appSettingManager.settings));
            values.put("`{ZMAT_ADTYPE_SETTING}`",
                    AdSettingModel.toJsonString(AdSettingManager.viewSettings.getSettings(adType)));
            values.put("`{ZMAT_UNIT_SETTING}`",
                    AdUnitSetting.toJsonString(AdSettings.unitSettings.getUnitSetting(adType, unitId)));
            values.put("`{ZMAT_LOCAL_SETTING}`", buildLocalSettingJson());
            values.put("`{ZMAT_PLATFORM}`", buildPlatformJson());
            values.put("`{ZMAT_OFFER}`", offerSupplier == null ? null : offerSupplier.get());
            // Unlike the other keys, this one has no surrounding backticks, so the token replaced
            // in the page is the bare form.
            values.put("{ZMAT_CURRENT_FLOW}", flowName);

            // Replacements run one key at a time in this order, and each pass works on the output
            // of the previous one.
            html = HybridDataInjector.replacePlaceholder(
                    html,
                    "`{ZMAT_APP_SETTING}`",
                    HybridDataInjector.escapeValue("`{ZMAT_APP_SETTING}`", values));
            html = HybridDataInjector.replacePlaceholder(
                    html,
                    "`{ZMAT_ADTYPE_SETTING}`",
                    HybridDataInjector.escapeValue("`{ZMAT_ADTYPE_SETTING}`", values));
            html = HybridDataInjector.replacePlaceholder(
                    html,
                    "`{ZMAT_UNIT_SETTING}`",
                    HybridDataInjector.escapeValue("`{ZMAT_UNIT_SETTING}`", values));
            html = HybridDataInjector.replacePlaceholder(
                    html,
                    "`{ZMAT_LOCAL_SETTING}`",
                    HybridDataInjector.escapeValue("`{ZMAT_LOCAL_SETTING}`", values));
            html = HybridDataInjector.replacePlaceholder(
                    html,
                    "`{ZMAT_PLATFORM}`",
                    HybridDataInjector.escapeValue("`{ZMAT_PLATFORM}`", values));
            html = HybridDataInjector.replacePlaceholder(
                    html,
                    "`{ZMAT_OFFER}`",
                    HybridDataInjector.escapeValue("`{ZMAT_OFFER}`", values));
            html = HybridDataInjector.replacePlaceholder(
                    html,
                    "{ZMAT_CURRENT_FLOW}",
                    HybridDataInjector.escapeValue("{ZMAT_CURRENT_FLOW}", values));
        }

        // Copied into a final local so the lambda can capture it, since html is reassigned above.
        final String finalHtml = html;
        // Loading is handed to ExecutorHub.threadPools rather than done on the IO thread that read
        // the file.
        ExecutorHub.threadPools.execute(() -> loadHtml(finalHtml, webView, listener));
    }

    public final void loadHtml(String html, AdWebView webView, HybridListener listener) {
        // An empty page, or a WebView released while rendering ran, ends in onError instead of a
        // load.
        if (TextUtils.isEmpty(html) || webView.released) {
            listener.onError();
            return;
        }

        // The page is loaded from a string with the template base URL as its origin and no history
        // URL.
        webView.loadDataWithBaseURL(
                "https://cta.local/" + templateId + "/",
                html,
                "text/html",
                "UTF-8",
                null
        );
    }

    /**
     * Reads the component holder from the flow context and inverts it into videoMute: holder
     * Integer 1 gives 0, while any other Integer, a non-Integer, a null context or a thrown
     * exception gives 1.
     */
    private String buildLocalSettingJson() {
        int videoMute = 0;
        try {
            if (flowContext != null) {
                Object holder = flowContext.getComponentHolder();
                if (holder instanceof Integer) {
                    videoMute = (int) holder;
                }
            }
        } catch (Exception ignored) {
        }

        videoMute = videoMute != 1 ? 1 : 0;
        try {
            JSONObject object = new JSONObject();
            object.put("videoMute", videoMute);
            return object.toString();
        } catch (Throwable ignored) {
        }
        // If JSONObject fails, the same one-field object is built by hand, e.g. {"videoMute":1}.
        return "{\"videoMute\":" + videoMute + "}";
    }

    /**
     * Collects device, app and consent fields into one JSON object for the platform placeholder;
     * any Throwable discards the partial object and falls back to the os field alone.
     */
    private String buildPlatformJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("os", "android");
            object.put("sdkv", "2.0.7.0");

            DeviceMetadata deviceMetadata = MetadataHolder.deviceMetadata;
            // Without device metadata, only os and sdkv are sent.
            if (deviceMetadata == null) {
                return object.toString();
            }

            // Optional string fields are added only when non-empty, so the page must treat each of
            // them as possibly absent.
            if (!TextUtils.isEmpty(deviceMetadata.deviceInfo.osVersion)) {
                object.put("osv", deviceMetadata.deviceInfo.osVersion);
            }
            if (!TextUtils.isEmpty(deviceMetadata.deviceInfo.manufacturer)) {
                object.put("make", deviceMetadata.deviceInfo.manufacturer);
            }
            if (!TextUtils.isEmpty(deviceMetadata.deviceInfo.brand)) {
                object.put("brand", deviceMetadata.deviceInfo.brand);
            }
            if (!TextUtils.isEmpty(deviceMetadata.deviceInfo.model)) {
                object.put("model", deviceMetadata.deviceInfo.model);
            }
            if (!TextUtils.isEmpty(deviceMetadata.deviceInfo.display)) {
                object.put("build", deviceMetadata.deviceInfo.display);
            }
            object.put("dtype", deviceMetadata.deviceInfo.deviceClass);
            object.put("width", deviceMetadata.getScreenWidth());
            object.put("height", deviceMetadata.getScreenHeight());
            object.put("dpi", deviceMetadata.getScreenDensity());
            // Wall-clock time minus time since boot gives the approximate boot moment in epoch
            // milliseconds, e.g. 1,000,000 ms now and 400,000 ms since boot gives 600,000.
            object.put("btime", System.currentTimeMillis() - SystemClock.elapsedRealtime());
            object.put("cpu_number", deviceMetadata.deviceInfo.cpuCount);
            object.put("cpu_speed", 0);
            object.put("rom", deviceMetadata.deviceInfo.getTotalMemory());
            object.put("fm", deviceMetadata.deviceInfo.getAvailMemory());
            object.put("ram", deviceMetadata.deviceInfo.getDynamicSnapshot().totalMemory);
            object.put("free_ram", deviceMetadata.deviceInfo.getDynamicSnapshot().availableMemory);
            object.put("battery", deviceMetadata.getGdprStatus());
            object.put("btch", deviceMetadata.isGdprApplies() ? 1 : 0);
            object.put("lowp", deviceMetadata.deviceInfo.getDynamicSnapshot().powerSaveMode ? 1 : 0);
            if (!TextUtils.isEmpty(deviceMetadata.deviceInfo.getLanguage())) {
                object.put("lang", deviceMetadata.deviceInfo.getLanguage());
            }
            object.put("jb", deviceMetadata.deviceInfo.proxyEnabled ? 1 : 0);
            if (!TextUtils.isEmpty(TimeZone.getDefault().getID())) {
                object.put("tz", TimeZone.getDefault().getID());
            }
            // The offset in milliseconds divided by 60000 gives minutes, e.g. 19,800,000 ms
            // becomes 330; integer division truncates toward zero.
            object.put("zo", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
            String country = "";
            // The country lookup has its own guard, so a failure here only drops sys_country
            // instead of the whole object.
            try {
                country = Locale.getDefault().getCountry();
            } catch (Exception e) {
                country = "";
            }
            if (!TextUtils.isEmpty(country)) {
                object.put("sys_country", country);
            }
            if (!TextUtils.isEmpty(deviceMetadata.deviceInfo.getDynamicSnapshot().networkOperatorName)) {
                object.put("carrier", deviceMetadata.deviceInfo.getDynamicSnapshot().networkOperatorName);
            }
            object.put("contype", deviceMetadata.getConnectionType());

            if (!TextUtils.isEmpty(deviceMetadata.sessionState.packageName)) {
                object.put("bundle", deviceMetadata.sessionState.packageName);
            }
            if (!TextUtils.isEmpty(deviceMetadata.sessionState.versionName)) {
                object.put("appv", deviceMetadata.sessionState.versionName);
            }
            object.put("appc", deviceMetadata.sessionState.versionCode);
            object.put("apps", deviceMetadata.sessionState.apkSize);
            object.put("unity", 0);
            object.put("tsdk", deviceMetadata.sessionState.targetSdkVersion);
            object.put("msdk", deviceMetadata.sessionState.minSdkVersion);
            object.put("fit", deviceMetadata.sessionState.firstInstallTime);
            // Divided by 1000 with truncation, e.g. 1,500,999 becomes 1,500, while ts below stays
            // as raw milliseconds.
            object.put("flt", deviceMetadata.sessionState.firstLaunchTime / 1000L);
            object.put("ts", System.currentTimeMillis());

            if (!TextUtils.isEmpty(deviceMetadata.instanceId)) {
                object.put("session", deviceMetadata.instanceId);
            }

            // buildConsentJson is called twice: once for the emptiness test and once for the
            // value.
            if (!TextUtils.isEmpty(DeviceMetadata.buildConsentJson())) {
                object.put("iabtcf", DeviceMetadata.buildConsentJson());
            }

            if (!TextUtils.isEmpty(deviceMetadata.deviceInfo.userAgent)) {
                object.put("ua", deviceMetadata.deviceInfo.userAgent);
            }

            if (!TextUtils.isEmpty(deviceMetadata.getMpStatus())) {
                object.put("mpstatus", deviceMetadata.getMpStatus());
            }

            // This flag gates the three identifiers below and is also reported as privacy 1 or 0;
            // lmt is sent either way.
            int sendPrivateInfo = AdManagerHolder.consentChecker.shouldSendPrivateInfo() ? 1 : 0;
            object.put("lmt", deviceMetadata.deviceInfo.limitAdTracking ? 1 : 0);
            if (sendPrivateInfo == 1) {
                if (!TextUtils.isEmpty(deviceMetadata.getDeviceId())) {
                    object.put("uid", deviceMetadata.getDeviceId());
                }
                if (!TextUtils.isEmpty(deviceMetadata.deviceInfo.cachedAdvertisingId)) {
                    object.put("did", deviceMetadata.deviceInfo.cachedAdvertisingId);
                }
                if (!TextUtils.isEmpty(deviceMetadata.deviceInfo.cachedOaid)) {
                    object.put("appsid", deviceMetadata.deviceInfo.cachedOaid);
                }
            }
            object.put("privacy", sendPrivateInfo);
            object.put("gdpr", AdManagerHolder.consentChecker.getGdprConsentLevel());
            // -1 marks that app settings are not loaded.
            object.put("is_gdpr_area", SettingsHolder.appSettingManager.settings == null ? -1 : SettingsHolder.appSettingManager.settings.isGdprArea);
            object.put("ccpa", GdprConsentChecker.getStoredBooleanConsent());
            // A null consentInfo turns us_privacy, gpp and gpp_sid into empty strings, which are
            // then left out.
            String us_privacy = AdManagerHolder.consentChecker.consentInfo == null ? "" : AdManagerHolder.consentChecker.consentInfo.uspPrivacy;
            if (!TextUtils.isEmpty(us_privacy)) {
                object.put("us_privacy", us_privacy);
            }
            String gpp = AdManagerHolder.consentChecker.consentInfo == null ? "" : AdManagerHolder.consentChecker.consentInfo.gppString;
            if (!TextUtils.isEmpty(gpp)) {
                object.put("gpp", gpp);
            }
            String gpp_Sid = AdManagerHolder.consentChecker.consentInfo == null ? "" : AdManagerHolder.consentChecker.consentInfo.gppSid;
            if (!TextUtils.isEmpty(gpp_Sid)) {
                object.put("gpp_sid", gpp_Sid);
            }
            object.put("coppa", GdprConsentChecker.getStoredIntConsent());
            return object.toString();
        } catch (Throwable ignored) {
        }
        // Fallback returned when building the object throws.
        return "{\"os\":\"android\"}";
    }
}

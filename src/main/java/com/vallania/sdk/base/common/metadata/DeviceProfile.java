/*
 * Gathers a snapshot of device attributes for the SDK and answers later queries about memory,
 * disk, power, battery and language. The constructor reads build fields, network type and CPU
 * count, then loads persisted ids from preferences, schedules RootCheckTask and resolves a user
 * agent. The user agent goes through loadUserAgent and then fetchUserAgent, trying several sources
 * in turn and saving the first non-empty result to preferences. Public fields are shared with
 * executor tasks and callbacks, so some of them can change after construction. Disk space is
 * cached in a pair that tasks refresh, while memory, power and battery are read fresh on each
 * call.
 */
package com.vallania.sdk.base.common.metadata;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.prefs.PreferenceStore;
import com.vallania.sdk.base.common.util.DeviceUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Locale;

/**
 * Fields filled asynchronously are written from executor threads: rooted and diskSpaceInfo by
 * tasks, storedKey by the app set id callback.
 */
public final class DeviceProfile {
    public boolean rooted;
    public String osVersion;
    public String manufacturer;
    public String model;
    public String displayVersion;
    public String brand;
    /**
     * Filled once at construction by DeviceUtils and never refreshed here.
     */
    public int networkTypeCode;
    public int cpuCount;

    /**
     * Starts as an empty string and is replaced by the persisted gaid preference during
     * construction, if that step is reached.
     */
    public String cachedDeviceId = "";
    public String storedKey = "";
    public String userAgent = "";
    /**
     * Holds (total, free) bytes of the data directory as Long values, and stays null until the
     * first disk query.
     */
    public Pair diskSpaceInfo;
    public final Context context;

    @SuppressWarnings({"StringConcatenationMissingWhitespace", "MagicNumber"})
    public DeviceProfile(Context context) {
        // The context is assigned before anything that can fail, so it is set even if construction
        // returns early.
        this.context = context;

        // Any exception in this block ends the constructor early, so no stored ids are loaded, no
        // root check is scheduled and no user agent is resolved.
        try {
            this.osVersion = Build.VERSION.RELEASE;
            this.manufacturer = Build.MANUFACTURER;
            this.model = Build.MODEL;
            String product = Build.PRODUCT;
            this.brand = Build.BRAND;
            this.displayVersion = Build.DISPLAY;
            this.networkTypeCode = DeviceUtils.getNetworkTypeCode(context);
            this.cpuCount = Runtime.getRuntime().availableProcessors();
            try {
                String gmsVersionName = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ZMDeviceMetaData]  initData Failed: ", e));
            return;
        }

        // A missing package is ignored, but any other exception here also ends the constructor
        // before preferences are read.
        try {
            try {
                String webViewVersionName = this.context.getPackageManager().getPackageInfo("com.google.android.webview", 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ZMDeviceMetaData]  initData Failed: ", e));
            return;
        }

        try {
            // Stored values are loaded before RootCheckTask is scheduled, so a fresh app set id
            // from that task overwrites the stored one rather than the reverse.
            this.cachedDeviceId = (String)PreferenceKeys.gaid.getValue();
            this.storedKey = (String)PreferenceKeys.appSetId.getValue();
            // Runs on the light executor and takes this profile, so it can write rooted and
            // storedKey after the constructor has returned.
            ExecutorManager.executeLight(new RootCheckTask(this), "ZMDeviceMetaData-initData");
            // Called on whatever thread builds the profile; loadUserAgent decides whether the
            // fetch runs now or is posted to the main thread.
            this.loadUserAgent(this.context);
        } catch (Exception e) {
            // A failure here is logged and the constructor simply ends, keeping any values already
            // assigned.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ZMDeviceMetaData]  initData Failed: ", e));
        }

    }

    /**
     * A persisted user agent is used first. Only when none is stored is it fetched, directly on
     * the main thread or by posting there.
     */
    public final void loadUserAgent(Context context) {
        // A user agent already in memory short-circuits everything, so repeated calls cost
        // nothing.
        if(TextUtils.isEmpty(this.userAgent)) {
            String aua = (String) PreferenceKeys.userAgent.getValue();
            if(!TextUtils.isEmpty(aua)) {
                this.userAgent = aua;
            } else {
                // With no stored value and no context, userAgent stays empty and nothing is
                // scheduled.
                if(context == null) {
                    return;
                }

                // WebView objects must be used on the main thread, so the fetch runs inline only
                // when the caller is already there.
                if(Looper.myLooper() == Looper.getMainLooper()) {
                    this.fetchUserAgent(context);
                } else {
                    (new Handler(Looper.getMainLooper())).post(new UserAgentTask(this, context));
                }
            }

        }
    }

    @SuppressWarnings("MagicNumber")
    public final void fetchUserAgent(Context context) {
        // Rechecked because a posted UserAgentTask can run after another path has already filled
        // the field.
        if(TextUtils.isEmpty(this.userAgent)) {
            StringBuilder sb;
            try {
                // WebSettings.getDefaultUserAgent exists only from API 17, so older devices skip
                // straight to the later sources.
                if(Build.VERSION.SDK_INT >= 17) {
                    this.userAgent = WebSettings.getDefaultUserAgent(context);
                    if(!TextUtils.isEmpty(this.userAgent)) {
                        // Each source that succeeds saves its value, so on the next launch
                        // loadUserAgent finds it and no WebView work is needed.
                        PreferenceStore.setValue(PreferenceKeys.userAgent, this.userAgent);
                    }
                }
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData]  obtainUserAgentStrImp Failed: " + e);
            }

            if(TextUtils.isEmpty(this.userAgent)) {
                try {
                    // Reflective fallback through a non-public WebSettings constructor. Any
                    // failure is logged, and the next source is tried.
                    Constructor constructor = WebSettings.class.getDeclaredConstructor(new Class[]{Context.class, WebView.class});
                    constructor.setAccessible(true);
                    this.userAgent = ((WebSettings)constructor.newInstance(new Object[]{context, null})).getUserAgentString();
                    // The constructor's accessibility is reset only on success; if newInstance
                    // throws, the catch below handles it.
                    constructor.setAccessible(false);
                    if(!TextUtils.isEmpty(this.userAgent)) {
                        PreferenceStore.setValue(PreferenceKeys.userAgent, this.userAgent);
                    }
                } catch (Throwable e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData]  obtainUserAgentStrImp Failed: " + e);
                }

                if(TextUtils.isEmpty(this.userAgent)) {
                    try {
                        // Builds a real WebView just to read its default settings, and destroys it
                        // right after reading.
                        WebView webView = new WebView(context);
                        this.userAgent = webView.getSettings().getUserAgentString();
                        webView.destroy();
                        if(!TextUtils.isEmpty(this.userAgent)) {
                            PreferenceStore.setValue(PreferenceKeys.userAgent, this.userAgent);
                        }
                    } catch (Throwable e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData]  obtainUserAgentStrImp Failed: " + e);
                    }
                }

                // Last resort: a synthetic string built from build fields, or a fixed string when
                // the release or model is empty. This step always leaves userAgent non-empty
                // unless an exception is thrown.
                if(TextUtils.isEmpty(this.userAgent)) {
                    try {
                        String release = Build.VERSION.RELEASE;
                        String model = Build.MODEL;
                        String buildVersion = Build.DISPLAY;
                        if(!TextUtils.isEmpty(release) && !TextUtils.isEmpty(model)) {
                            // Example: release "13", model "X1", display "ABC.1" gives
                            // "Mozilla/5.0 (Linux; Android 13; X1 Build/ABC.1) AppleWebKit/535.19
                            // ...".
                            sb = new StringBuilder("Mozilla/5.0 (Linux; Android ").append(release).append("; ").append(model).append(" Build/");
                            // An empty display string still produces the text, ending that part
                            // with "Build/)".
                            this.userAgent = sb.append(TextUtils.isEmpty(buildVersion)?"":buildVersion).append(") AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19").toString();
                        } else {
                            this.userAgent = "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";
                        }

                        if(!TextUtils.isEmpty(this.userAgent)) {
                            PreferenceStore.setValue(PreferenceKeys.userAgent, this.userAgent);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ZMDeviceMetaData]  setAUA Failed: ", e));
                    }
                }
            }

        }
    }

    /**
     * Returns (total, available) in MiB, truncated to int. Example: 4294967296 bytes gives 4096.
     * Returns (0, 0) on failure.
     */
    public final Pair getMemoryInfo() {
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
            return new Pair(Integer.valueOf((int)(memoryInfo.totalMem / 1048576L)), Integer.valueOf((int)(memoryInfo.availMem / 1048576L)));
        } catch (Exception ignored) {
        }
        return new Pair(0, 0);
    }

    /**
     * The first call measures synchronously. Later calls return the cached value and schedule a
     * refresh, so the result can be one call stale.
     */
    public final long getTotalDiskSpace() {
        if(this.diskSpaceInfo == null) {
            File memoryInfo = Environment.getDataDirectory();
            // The first measurement is taken on the calling thread, which makes the first call a
            // blocking file system query.
            this.diskSpaceInfo = new Pair(memoryInfo.getTotalSpace(), memoryInfo.getFreeSpace());
        } else {
            ExecutorManager.executeLight(new DiskSpaceTask(this), "ZMDeviceMetaData-updateDeviceMemoryInfo");
        }

        // Unboxing needs first to be a Long, which holds for the pair built here from
        // getTotalSpace.
        return ((Long) this.diskSpaceInfo.first);
    }

    /**
     * Same caching and refresh rule as getTotalDiskSpace, but returns the free byte count. Calling
     * both in a row on a fresh profile measures once and then schedules one refresh.
     */
    public final long getFreeDiskSpace() {
        if(this.diskSpaceInfo == null) {
            File memoryInfo = Environment.getDataDirectory();
            this.diskSpaceInfo = new Pair(memoryInfo.getTotalSpace(), memoryInfo.getFreeSpace());
        } else {
            ExecutorManager.executeLight(new DiskSpaceTask(this), "ZMDeviceMetaData-updateDeviceMemoryInfo");
        }

        return ((Long) this.diskSpaceInfo.second);
    }

    /**
     * Any exception, including a null service causing a NullPointerException, yields false.
     */
    public final boolean isPowerSaveMode() {
        try {
            return ((PowerManager)this.context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Queries ActivityManager on every call. On failure the (0, 0) pair holds Integer zeros, so
     * the cast still works and 0 is returned.
     */
    public final long getAvailMemory() {
        return (long) ((Integer) getMemoryInfo().second);
    }

    /**
     * Same path as getAvailMemory, but returns the total, for example 4096 for 4 GiB.
     */
    public final long getTotalMemory() {
        return (long) ((Integer)getMemoryInfo().first);
    }

    /**
     * Passing a null receiver returns the last sticky BATTERY_CHANGED intent without registering
     * anything. Returns null for a null context or on failure.
     */
    public static Pair getBatteryInfo(Context context) {
        if (context == null) {
            return null;
        } else {
            int level = 0;
            int total = 0;
            boolean charging = false;

            try {
                IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                Intent batteryStatus = context.registerReceiver((BroadcastReceiver) null, filter);
                if (batteryStatus != null) {
                    // Without a sticky intent, level and total stay 0.
                    level = batteryStatus.getIntExtra("level", -1);
                }

                if (batteryStatus != null) {
                    total = batteryStatus.getIntExtra("scale", -1);
                }

                // The percent is level / scale * 100. Example: level 3, scale 5 gives 60.
                int percent = (int) ((float) level / (float) total * 100.0F);
                // Without an intent the status stays -1, which counts as not charging.
                int status = -1;
                if (batteryStatus != null) {
                    status = batteryStatus.getIntExtra("status", -1);
                }

                // Status 2 is BATTERY_STATUS_CHARGING and 5 is BATTERY_STATUS_FULL; both count as
                // charging.
                charging = status == 2 || status == 5;
                // The pair is (Integer percent, Boolean charging); callers cast each element back.
                return new Pair(percent, charging);
            } catch (Exception ignored) {}

            return null;
        }
    }

    /**
     * The configuration locale's language wins over Locale.getDefault() when it is non-empty.
     * Returns "" on any failure.
     */
    public static String getLanguage() {
        String language = "";

        try {
            // If no context is available, the later resource call throws, and the catch returns
            // "".
            Context context = AppContextHolder.getInstance().getContext();
            Locale locale = Locale.getDefault();
            // The default locale's language is kept as a fallback in case the configuration's
            // language is empty.
            language = locale.getLanguage().trim();
            Configuration config = context.getResources().getConfiguration();
            Locale sysLocale = config.locale;
            if (sysLocale != null && !sysLocale.getLanguage().trim().isEmpty()) {
                language = sysLocale.getLanguage().trim();
            }
        } catch (Exception ignored) {
            language = "";
        }


        return language;
    }
}

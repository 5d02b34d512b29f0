/*
 * Gathers fixed device traits when constructed: build strings, screen density, CPU count, a root
 * heuristic and two strings read from preferences. It then starts a DeviceInfoLoader thread and
 * resolves the WebView user agent. The user agent comes from preferences first; otherwise
 * loadUserAgent runs on the main thread, either directly or through a UserAgentTask posted to the
 * main looper. Memory, power mode, storage, battery and language are not stored but read on demand
 * by the getters.
 */
package com.vallania.sdk.base.common.metadata;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.prefs.PrefsKeys;
import com.vallania.sdk.base.common.prefs.PrefsWriter;
import com.vallania.sdk.base.common.util.DeviceCheckUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Locale;

public final class DeviceInfo {
    public final Context context;
    public final String osVersion;
    // model
    public final String manufacturer;
    public final String model;
    public final String brand;

    public final int screenDensity;

    // Various a few fixed state about the running device.

    public final boolean rooted;
    public final int cpuCount;

    public final String displayBuild;
    public String cachedString1 = "";
    public String cachedString2 = "";

    /**
     * Starts empty. When the constructor runs on a background thread with nothing cached, it stays
     * empty until the posted UserAgentTask runs on the main thread.
     */
    public String userAgent = "";

    public DeviceInfo(final Context context) {
        this.context = context;
        osVersion = Build.VERSION.RELEASE;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        final String product = Build.PRODUCT;
        brand = Build.BRAND;
        displayBuild = Build.DISPLAY;
        screenDensity = DeviceCheckUtils.getScreenDensity(context);
        cpuCount = Runtime.getRuntime().availableProcessors();
        String version;
        // A package that isn't installed gives an empty version instead of throwing.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        boolean rooted = false;
        // The device counts as rooted if the build tags contain "test-keys", if Superuser.apk
        // exists, or if an "su" file exists in any of the listed directories. The loop stops at
        // the first hit; for example, /system/xbin/su alone is enough.
        if ((Build.TAGS != null && Build.TAGS.contains("test-keys"))
                || new File("/system/app/Superuser.apk").exists()) {
            rooted = true;
        } else {
            final String[] pathsToCheck =
                    new String[]{
                            "/sbin/", "/system/bin/", "/system/xbin/", "/system/sd/xbin/",
                            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/",
                            "/data/local/",
                    };
            for (final String path : pathsToCheck) {
                if (new File(path + "su").exists()) {
                    rooted = true;
                    break;
                }
            }
        }
        this.rooted = rooted;
        // Both strings are taken from preferences and replace the "" initial values.
        cachedString1 = (String) PrefsKeys.cachedString1.read();
        cachedString2 = (String) PrefsKeys.cachedString2.read();

        // The loader thread receives this partly built instance and runs alongside the rest of the
        // constructor.
        new Thread(new DeviceInfoLoader(this)).start();

        Context appContext = this.context;
        // UA
        if (TextUtils.isEmpty(userAgent)) {
            String cachedUA = (String) PrefsKeys.userAgent.read();
            if (!TextUtils.isEmpty(cachedUA)) {
                userAgent = cachedUA;
            } else {
                if (appContext != null) {
                    // On the main thread the user agent is loaded synchronously. Elsewhere the
                    // load is posted to the main looper, so the constructor can return before
                    // userAgent is set.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        loadUserAgent(appContext);
                    } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new UserAgentTask(this, appContext));
                    }
                }
            }
        }
    }

    /**
     * Tries WebSettings.getDefaultUserAgent first. If that throws or returns empty, it falls back
     * to reflectively constructing WebSettings with this context and a null WebView, then reading
     * its user agent string. Any non-empty result is persisted, so later constructions take the
     * preferences path. Exceptions on both paths are swallowed.
     */
    public final void loadUserAgent(Context context) {
        try {
            userAgent = WebSettings.getDefaultUserAgent(context);
            if (!TextUtils.isEmpty(userAgent)) {
                PrefsWriter.write(PrefsKeys.userAgent, userAgent);
            }
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(userAgent)) {
            try {
                Constructor constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                constructor.setAccessible(true);
                WebSettings settings = (WebSettings) constructor.newInstance(context, null);
                userAgent = settings.getUserAgentString();
                constructor.setAccessible(false);
                if (!TextUtils.isEmpty(userAgent)) {
                    PrefsWriter.write(PrefsKeys.userAgent, userAgent);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Integer division by 1024 * 1024 gives whole mebibytes, truncated. For example, 4,000,000,000
     * bytes gives 3814. The value is cast to int before widening to long. Both the total and
     * available figures are computed, and the Pair selects the total.
     */
    public final long getTotalMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        final int MEGA_BIT = 1024 * 1024;
        return new Pair<>((int) (mi.totalMem / MEGA_BIT), (int) (mi.availMem / MEGA_BIT)).first;
    }

    /**
     * Uses the same conversion as getTotalMemory, but returns the available-memory half of the
     * pair.
     */
    public final long getAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        final int MEGA_BIT = 1024 * 1024;
        return new Pair<>((int) (mi.totalMem / MEGA_BIT), (int) (mi.availMem / MEGA_BIT)).second;
    }

    public final boolean isPowerSaveMode() {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isPowerSaveMode();
    }

    /**
     * Returns bytes for the data partition, unlike the memory getters, which return mebibytes.
     */
    public static long getTotalDataSpace() {
        File data = Environment.getDataDirectory();
        return new Pair<>(data.getTotalSpace(), data.getFreeSpace()).first;
    }

    public static long getFreeDataSpace() {
        File data = Environment.getDataDirectory();
        return new Pair<>(data.getTotalSpace(), data.getFreeSpace()).second;
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the sticky battery intent
     * without registering anything. A null context or any exception returns null.
     */
    public static Pair<Integer, Boolean> getBatteryInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent intent = context.registerReceiver(null, filter);
            int level = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
            int scale = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 0;
            // The level is a truncated percentage: level 45 with scale 50 gives 90. If the intent
            // is null, both values are 0; 0/0 as a float is NaN, which casts to 0.
            int batteryLevel = (int) (((float) level / scale) * 100.0f);

            int status = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : 0;
            // Both a charging status and a full status count as charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            return new Pair<>(batteryLevel, isCharging);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts from the default Locale language, trimmed. It replaces that with the app resources'
     * configuration locale whenever that language is non-empty, so a default of "en" with a
     * configuration of "de" gives "de". The context comes from ContextHolder, not from any
     * instance.
     */
    public static String getLanguage() {
        Context context = ContextHolder.getInstance().getContext();
        String language = Locale.getDefault().getLanguage().trim();
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale != null && !locale.getLanguage().trim().isEmpty()) {
            language = locale.getLanguage().trim();
        }
        return language;
    }
}

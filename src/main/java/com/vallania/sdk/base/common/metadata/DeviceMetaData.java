/*
 * Gathers device properties and caches them in public fields. The constructor reads build
 * constants and values persisted in Prefs, then starts background work: an init task, the
 * advertising-id lookup and the user-agent load. Storage figures and a dynamic snapshot (battery,
 * power save, dark mode, do-not-disturb, keyboard languages, RAM, brightness, volume, VPN/proxy,
 * carrier) are computed lazily. On the main thread both return a placeholder and queue a
 * background refresh, while other threads compute them directly. Static helpers read input-method
 * languages, secure settings, storage, locale language and battery state, and several final
 * methods forward under alternate names.
 */
package com.vallania.sdk.base.common.metadata;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.webkit.WebView;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefWriter;
import com.vallania.sdk.base.common.prefs.Prefs;
import com.vallania.sdk.base.common.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Collects and caches device meta data.
 */
public final class DeviceMetaData {

    /**
     * Set from Build.DISPLAY in the constructor and copied into display, so both fields hold the
     * same string.
     */
    public String displayId;

    public String hardware;

    public int deviceClass;

    public String manufacturer;
    /**
     * May be null: fetchAdvertisingIds and buildSnapshot test for null, while getScreenDensityDpi
     * relies on its catch to return 0.
     */
    public final Context appContext;
    /** The name other callers use for appContext. */
    public final Context context;

    public String model;

    public String osVersion;

    public int cpuCount;

    public volatile boolean initialized;

    /**
     * Seeded from Prefs in the constructor; volatile so a value written by another thread is seen
     * by readers without locking.
     */
    public volatile String cachedAdvertisingId = "";

    public volatile boolean limitAdTracking = false;

    /**
     * Both callbacks wrap this object, so the ids reach the instance from whichever thread the
     * task finishes on. Every failure path hands them an empty string instead.
     */
    public void fetchAdvertisingIds() {
        Context context = appContext;
        GaidCallback gaidCallback = new GaidCallback(this);
        AppSetIdCallback appSetIdCallback = new AppSetIdCallback(this);
        ThreadPoolExecutor threadPool = AdvertisingIdProvider.THREAD_POOL;
        // With no context nothing can be queried, so both callbacks are answered synchronously
        // with "" and callers still get a result.
        if (context == null) {
            gaidCallback.onResult("");
            appSetIdCallback.onResult("");
            return;
        }
        // The application-wide context is preferred, so the queued task does not hold on to the
        // context passed to the constructor.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        try {
            // If submission throws, for example when the executor rejects the task, the catch
            // below answers both callbacks with "".
            AdvertisingIdProvider.EXECUTOR.execute(new ObtainIdsTask(context, gaidCallback, appSetIdCallback));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("[AdvertisingIdProvider] obtainIdsAsync submit failed: ", e));
            gaidCallback.onResult("");
            appSetIdCallback.onResult("");
        }
    }

    /**
     * Stays empty until a value comes from Prefs, the background loader or a WebView;
     * fetchUserAgent loads only while it is empty.
     */
    public volatile String userAgent = "";

    /**
     * The (0, 0) placeholder returned while storage is unknown or unreadable.
     */
    public static final Pair<Long, Long> EMPTY_STORAGE_INFO = new Pair<>(0L, 0L);

    /**
     * Despite the name, holds (total, free) data-partition space in MB. It is null until the first
     * successful read.
     */
    public volatile Pair<Long, Long> memoryInfo;

    /**
     * Example: the first call on the main thread queues MemoryInfoTask and returns (0, 0). A call
     * from a worker thread reads the disk and caches the pair, so later calls on any thread return
     * it at once.
     */
    public Pair<Long, Long> getStorageInfo() {
        try {
            if (memoryInfo != null) {
                return memoryInfo;
            }
            // Disk statistics are read synchronously only off the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return memoryInfo = readStorageInfo();
            }
            // Until memoryInfo is set, main-thread callers keep receiving the placeholder.
            TaskExecutor.submit(new MemoryInfoTask(this), "ZMDeviceMetaData-updateDeviceMemoryInfo");
            return EMPTY_STORAGE_INFO;
        } catch (Exception ignore) {
            return EMPTY_STORAGE_INFO;
        }
    }

    /**
     * The field is assigned before the write, so it keeps the new value even when persisting fails
     * and only a log entry records the failure.
     */
    public void updateUserAgent(String newUserAgent) {
        try {
            userAgent = newUserAgent;
            PrefWriter.write(Prefs.userAgent, userAgent);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [ZMDeviceMetaData]  updateUa Failed: ", e));
        }

    }

    /**
     * Loaded from Prefs in the constructor; 0 when no value was stored.
     */
    public volatile int cachedFlag = 0;
    /**
     * Serialises snapshot rebuilds made by worker threads in getDynamicSnapshot.
     */
    public final Object lock = new Object();

    /**
     * A snapshot counts as fresh for 5 seconds of elapsedRealtime, which is monotonic and
     * unaffected by wall-clock changes.
     */
    private static final long SNAPSHOT_TTL_MS = 5000L;
    /**
     * Volatile so the fast path can read it without taking the lock.
     */
    public volatile DeviceSnapshot snapshot;
    public static final DeviceSnapshot EMPTY_SNAPSHOT = new DeviceSnapshot();
    /**
     * Stops the main thread from queueing a second refresh while one is pending. Here it is reset
     * only when submit reports failure.
     */
    public final AtomicBoolean refreshing = new AtomicBoolean(false);

    /**
     * Example: a snapshot stamped at 10000 ms is returned as is at 14999 ms and is stale at 15000
     * ms. When stale, the main thread queues at most one refresh and returns the old snapshot or
     * EMPTY_SNAPSHOT. Worker threads rebuild under the lock instead.
     */
    public DeviceSnapshot getDynamicSnapshot() {
        long now = SystemClock.elapsedRealtime();
        DeviceSnapshot s = snapshot;
        if (s != null && now - s.timestamp < SNAPSHOT_TTL_MS) {
            return s;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Only the caller that flips the flag from false to true submits the task, so a burst
            // of calls queues a single refresh.
            if (refreshing.compareAndSet(false, true)) {
                boolean ok = TaskExecutor.submit(new SnapshotRefreshTask(this),
                        "ZMDeviceMetaData-refreshDynamicSnapshot");
                if (!ok) refreshing.set(false);
            }
            return s != null ? s : EMPTY_SNAPSHOT;
        }

        // Freshness is checked again inside the lock, so threads that waited behind a rebuild
        // reuse its result instead of rebuilding.
        synchronized (lock) {
            now = SystemClock.elapsedRealtime();
            DeviceSnapshot cur = snapshot;
            if (cur != null && now - cur.timestamp < SNAPSHOT_TTL_MS) return cur;
            cur = buildSnapshot();
            // The timestamp is taken after the build, so the 5-second window counts from
            // completion.
            cur.timestamp = SystemClock.elapsedRealtime();
            snapshot = cur;
            return cur;
        }
    }

    /**
     * 构建动态快照：电池 / 省电 / 深色模式 / 免扰 / 键盘 / 内存 /
     * 代理与 VPN / 运营商信息等。
     */
    public DeviceSnapshot buildSnapshot() {
        // Each data source below has its own try block, so a failure leaves defaults in only that
        // source's fields.
        DeviceSnapshot s = new DeviceSnapshot();
        Context ctx = appContext;
        // Without a context the snapshot keeps all its default values.
        if (ctx == null) {
            return s;
        }

        try {
            // Passing a null receiver returns the last sticky battery broadcast without
            // registering anything.
            Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level  = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale  = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (scale > 0 && level >= 0) {
                    // Example: level 45 on scale 50 gives 90. Fractions are truncated, and the
                    // field stays at its default when either extra is missing.
                    s.batteryLevel = (int) ((level / (float) scale) * 100f);
                }
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery is reported as charging too.
                s.charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("buildSnapshot battery err: ", e));
        }

        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                s.powerSaveMode = pm.isPowerSaveMode();
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("buildSnapshot powerSave err: ", e));
        }

        try {
            // The system resources are read, not the app's, so an app-level night-mode override
            // does not change the result.
            int nightMode = Resources.getSystem().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            s.darkMode = nightMode == Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("buildSnapshot darkMode err: ", e));
        }

        try {
            boolean dnd;
            // Before API 23 the global zen_mode setting is read instead, and any non-zero value
            // counts as enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager nm = (NotificationManager)
                        ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    int filter = nm.getCurrentInterruptionFilter();
                    // Any filter other than ALL or UNKNOWN (priority, alarms or none) counts as
                    // do-not-disturb.
                    dnd = filter != NotificationManager.INTERRUPTION_FILTER_ALL
                            && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
                } else {
                    dnd = false;
                }
            } else {
                //noinspection deprecation
                dnd = Settings.Global.getInt(ctx.getContentResolver(),
                        "zen_mode", 0) != 0;
            }
            s.doNotDisturb = dnd;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("buildSnapshot dnd err: ", e));
        }

        try {
            s.inputLanguages = getInputLanguages(ctx);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("buildSnapshot inputLanguage err: ", e));
        }

        try {
            // totalMem and availMem are in bytes and are stored unconverted.
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(mi);
                s.totalMemory     = mi.totalMem;
                s.availableMemory = mi.availMem;
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("buildSnapshot ram err: ", e));
        }

        try {
            // The raw value runs from 0 to 255. For example, 128 gives about 0.502 and 255 gives
            // 1.0.
            int raw = Settings.System.getInt(ctx.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1);
            // raw<0 表示查询失败 → 返回 -1
            s.screenBrightness = (raw < 0) ? -1f : (raw / 255f);
        } catch (Throwable e) {
            s.screenBrightness = -1f;
        }

        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int cur = am.getStreamVolume   (AudioManager.STREAM_MUSIC);
                // Example: volume 7 of a maximum of 15 gives about 0.467. A maximum of 0 yields -1
                // to avoid dividing by zero.
                s.volumeRatio = max > 0 ? cur / (float) max : -1f;
            }
        } catch (Throwable e) {
            s.volumeRatio = -1f;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // On API 23 and above, the active network's transports are checked. Earlier
                // versions ask for the VPN-type network and whether it is connected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network n  = cm.getActiveNetwork();
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    s.vpnActive = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                } else {
                    //noinspection deprecation
                    NetworkInfo vpn = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                    s.vpnActive = vpn != null && vpn.isConnected();
                }
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("buildSnapshot vpn err: ", e));
        }

        try {
            s.proxyActive = DeviceUtils.isProxyEnabled();
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("buildSnapshot proxy err: ", e));
        }

        // A VPN takes precedence over a proxy; with neither, the type stays null.
        s.networkType  = s.vpnActive ? "vpn"
                : (s.proxyActive ? "http_proxy" : null);
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // The numeric operator code and the operator name are joined with no separator.
                s.networkOperatorName = tm.getNetworkOperator() + tm.getNetworkOperatorName();

                // The SIM operator code is filled only when the SIM is ready; otherwise the field
                // keeps its default.
                if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    String plmn = tm.getSimOperator();
                    // The first three characters are split from the rest with a dash. For example,
                    // "310260" becomes "310-260", and a three-character code gives "310-".
                    s.simOperatorCode = (!TextUtils.isEmpty(plmn) && plmn.length() >= 3)
                            ? (plmn.substring(0, 3) + "-" + plmn.substring(3))
                            : "";
                }

                // The network operator code is formatted the same way but does not depend on the
                // SIM state.
                String plmn = tm.getNetworkOperator();
                s.networkOperatorCode = (!TextUtils.isEmpty(plmn) && plmn.length() >= 3)
                        ? (plmn.substring(0, 3) + "-" + plmn.substring(3))
                        : "";
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("buildSnapshot carrier err: ", e));
        }

        return s;
    }

    /**
     * Returns the total space for data storage in MB.
     *
     * @return the total data storage in MB
     */
    public long getTotalStorageMb() {
        // Returns 0 from the main thread until storage has been cached by a background read.
        return getStorageInfo().first;
    }

    /**
     * Returns the free space for data storage in MB.
     *
     * @return the free data storage in MB
     */
    public long getFreeStorageMb() {
        return getStorageInfo().second;
    }

    /**
     * Obtain the screen's DPI.
     *
     * @return Returns the screen DPI for use in conversion of pixel densities.
     */
    public int getScreenDensityDpi() {
        // Returns 0 when appContext is null or the metrics cannot be read.
        try {
            return appContext.getResources().getDisplayMetrics().densityDpi;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Seeded only from Prefs in the constructor.
     */
    public volatile String cachedHttpProxy = "";

    /**
     * Constructor for DeviceMetaData. Reads static device properties and cached values,
     * then starts the asynchronous collection of ids and the user agent.
     *
     * @param appContext Application context
     */
    public DeviceMetaData(Context appContext) {
        // Both fields refer to the same context object.
        this.appContext = appContext;
        this.context = appContext;
        try {
            osVersion = Build.VERSION.RELEASE;
            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;
            String product = Build.PRODUCT;
            brand = Build.BRAND;
            displayId = Build.DISPLAY;
            display = displayId;
            // Falls back to Build.DEVICE when HARDWARE is empty.
            hardware = !TextUtils.isEmpty(Build.HARDWARE) ? Build.HARDWARE : Build.DEVICE;

            deviceClass = DeviceUtils.getDeviceType(appContext);
            cpuCount  = Runtime.getRuntime().availableProcessors();

            cachedAdvertisingId = Prefs.advertisingId.get();
            // The stored Boolean may be absent; null counts as false.
            limitAdTracking = Prefs.limitAdTracking.get() != null && Prefs.limitAdTracking.get();
            cachedHttpProxy = Prefs.cachedHttpProxy.get();
            // cachedOaid is seeded from the stored app set id.
            cachedOaid = PrefKeys.appSetId.get();

            Integer sc1 = Prefs.cachedFlag.get();
            cachedFlag = null != sc1 ? sc1 : 0;

            // Persisted values are read before any background work starts, so they are available
            // as soon as the constructor returns. fetchUserAgent runs while userAgent is still
            // empty, so it always performs a load here.
            TaskExecutor.submit(new InitDataTask(this), "ZMDeviceMetaData-initData");
            fetchAdvertisingIds();
            fetchUserAgent(appContext);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [ZMDeviceMetaData]  initData Failed: ", e));
        }
    }

    /**
     * Does nothing once userAgent is set. Otherwise it adopts the persisted value at once and
     * still starts a background load; if submit returns false, the callback is answered with "".
     */
    public void fetchUserAgent(Context context) {
        if (TextUtils.isEmpty(userAgent)) {
            String ua = Prefs.userAgent.get();
            if (!TextUtils.isEmpty(ua)) {
                userAgent = ua;
            }
            if (null != context) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [ZMDeviceMetaData123]  start obtain ua in background");

                UaLoadCallback callback = new UaLoadCallback(this, context);
                if (!TaskExecutor.submit(new UaBackgroundLoader(context, callback), "obtainUserAgent")) {
                    callback.onResult("");
                }
            }
        }
    }

    /**
     * Reads the UA from the given WebView; does nothing off the main thread.
     */
    public void updateUserAgentFromWebView(WebView webView) {
        // WebView settings are used only on the main thread; calls from other threads return
        // silently.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        try {
            String uAt = webView.getSettings().getUserAgentString();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    bu>> [ZMDeviceMetaData]  getUserAgentForWebView, uAt = " + uAt);
            // The value is persisted only when it is non-empty and differs from the current one,
            // which avoids redundant writes.
            if (!TextUtils.isEmpty(uAt) && !uAt.equals(userAgent)) {
                userAgent = uAt;
                PrefWriter.write(Prefs.userAgent, userAgent);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [ZMDeviceMetaData]  getUserAgentForWebView Failed: ", e));
        }
    }

    /**
     * Chooses the default input method from the secure setting, falling back to the first enabled
     * one. It then takes that method's keyboard subtypes, reorders them by the
     * enabled_input_methods setting, converts each to a BCP 47 tag and removes duplicates while
     * keeping the order. The result is unmodifiable, and empty when nothing qualifies.
     */
    public static List<String> getInputLanguages(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return Collections.emptyList();
        }

        List<InputMethodInfo> enabledMethods = imm.getEnabledInputMethodList();
        if (enabledMethods == null || enabledMethods.isEmpty()) {
            return Collections.emptyList();
        }

        // A null result matches no id, so the first enabled method is used.
        String defaultInputMethodId = readSecureSetting(context, Settings.Secure.DEFAULT_INPUT_METHOD);

        InputMethodInfo defaultMethod = null;
        for (int i = 0; i < enabledMethods.size(); i++) {
            final InputMethodInfo method = enabledMethods.get(i);
            if (method == null || method.getId() == null) {
                continue;
            }
            if (method.getId().equals(defaultInputMethodId)) {
                defaultMethod = method;
                break;
            }
        }
        if (defaultMethod == null) {
            defaultMethod = enabledMethods.get(0);
        }

        if (defaultMethod == null) {
            return Collections.emptyList();
        }

        // The first query excludes implicitly enabled subtypes; only if it finds none is the query
        // repeated with them allowed.
        List<InputMethodSubtype> subtypes = imm.getEnabledInputMethodSubtypeList(defaultMethod, false);
        if (subtypes == null || subtypes.isEmpty()) {
            subtypes = imm.getEnabledInputMethodSubtypeList(defaultMethod, true);
        }

        if (subtypes == null || subtypes.isEmpty()) {
            return Collections.emptyList();
        }

        // Re-order subtypes by the order stored in the enabled_input_methods setting.
        try {
            // If reordering fails, the subtypes keep the order the system returned.
            subtypes = orderSubtypesByHistory(context, defaultMethod.getId(), subtypes);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("orderSubtypesByUserHistory err: ", t));
        }

        // A LinkedHashSet keeps the first occurrence of each tag and drops later duplicates.
        Set<String> langs = new LinkedHashSet<>();
        for (int i = 0; i < subtypes.size(); i++) {
            InputMethodSubtype sub = subtypes.get(i);
            if (sub == null) {
                continue;
            }
            String mode = sub.getMode();
            // A subtype with an empty mode is still treated as a keyboard.
            if (!TextUtils.isEmpty(mode) && !"keyboard".equalsIgnoreCase(mode)) {
                continue;
            }

            String lang = "";
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On API 24 and above the language tag is used directly. The legacy locale
                    // string is parsed only when the tag is empty.
                    lang = sub.getLanguageTag();
                    if (TextUtils.isEmpty(lang)) {
                        lang = sub.getLocale();
                        if (TextUtils.isEmpty(lang)) {
                            lang = "";
                        } else {
                            // Example: "en_US" becomes "en-US". "sr_RS_#Latn" is cut at "_#" to
                            // "sr_RS" and becomes "sr-RS", so the script part is dropped. An
                            // ill-formed part makes the builder throw, and the catch yields "".
                            String normalized = lang.replace('-', '_');
                            int atIndex = normalized.indexOf("_#");
                            if (atIndex >= 0) {
                                normalized = normalized.substring(0, atIndex);
                            }
                            String[] parts = normalized.split("_");
                            if (parts.length == 0 || TextUtils.isEmpty(parts[0])) {
                                lang = "";
                            } else {
                                Locale.Builder builder = new Locale.Builder();
                                builder.setLanguage(parts[0]);
                                if (parts.length >= 2 && !TextUtils.isEmpty(parts[1])) {
                                    builder.setRegion(parts[1]);
                                }
                                Locale locale = builder.build();
                                lang = locale.toLanguageTag();
                                // "und" is the tag of an empty locale and is treated as no
                                // language.
                                if (TextUtils.isEmpty(lang) || "und".equals(lang)) {
                                    lang = "";
                                }
                            }
                        }
                    }
                } else {
                    // Below API 24 only the locale string exists, and it is parsed the same way as
                    // above.
                    String locale = sub.getLocale();
                    if (TextUtils.isEmpty(locale)) {
                        lang = "";
                    } else {
                        String normalized = locale.replace('-', '_');
                        int atIndex = normalized.indexOf("_#");
                        if (atIndex >= 0) {
                            normalized = normalized.substring(0, atIndex);
                        }
                        String[] parts = normalized.split("_");
                        if (parts.length == 0 || TextUtils.isEmpty(parts[0])) {
                            lang = "";
                        } else {
                            Locale.Builder builder = new Locale.Builder();
                            builder.setLanguage(parts[0]);
                            if (parts.length >= 2 && !TextUtils.isEmpty(parts[1])) {
                                builder.setRegion(parts[1]);
                            }
                            Locale l = builder.build();
                            lang = l.toLanguageTag();
                            if (TextUtils.isEmpty(lang) || "und".equals(lang)) {
                                lang = "";
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                lang = "";
            }

            if (!TextUtils.isEmpty(lang)) {
                langs.add(lang);
            }
        }

        if (langs.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(langs));
    }

    /**
     * Returns null for a null context, an empty key, a blocked read or a read error.
     */
    public static String readSecureSetting(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return null;
        }

        // enabled_input_methods is not read when the target SDK is above 33.
        if (Settings.Secure.ENABLED_INPUT_METHODS.equals(key)) {
            final int targetSdk;
            try {
                // If the target SDK cannot be determined, the setting is not read at all.
                targetSdk = context.getApplicationInfo().targetSdkVersion;
            } catch (Throwable t) {
                return null;
            }
            if (targetSdk > 33) {
                return null;
            }
        }

        try {
            // Returns null when the setting does not exist.
            return Settings.Secure.getString(context.getContentResolver(), key);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "readSecureString " + key + " err: " + t);
            return null;
        }
    }

    /**
     * Reorders input subtypes by the subtype hash codes listed for the given input method
     * in the Secure setting "enabled_input_methods" (entries separated by ':', the
     * input method id and its subtype hash codes separated by ';').
     */
    public static List<InputMethodSubtype> orderSubtypesByHistory(Context context,
                                                                  String inputMethodId,
                                                                  List<InputMethodSubtype> subtypes) {
        // With no id or at most one subtype there is nothing to reorder, and the list is returned
        // unchanged.
        if (TextUtils.isEmpty(inputMethodId) || subtypes.size() <= 1) {
            return subtypes;
        }

        String history = readSecureSetting(context, Settings.Secure.ENABLED_INPUT_METHODS);
        if (TextUtils.isEmpty(history)) {
            return subtypes;
        }

        List<String> orderedIds = Collections.emptyList();
        if (!TextUtils.isEmpty(inputMethodId)) {
            // Example: history "a/.Ime;111;222:b/.Other;333" with id "a/.Ime" yields the ordered
            // ids [111, 222]. The search stops at the first entry for the id that lists subtypes.
            String[] entries = history.split(":");
            for (int i = 0; i < entries.length; i++) {
                String entry = entries[i];
                if (TextUtils.isEmpty(entry)) {
                    continue;
                }
                int sep = entry.indexOf(';');
                String id = sep >= 0 ? entry.substring(0, sep) : entry;
                if (!inputMethodId.equals(id)) {
                    continue;
                }
                // A matching entry with no subtype list is skipped, so a later entry with the same
                // id can still be used.
                if (sep < 0 || sep + 1 >= entry.length()) {
                    continue;
                }
                String rest = entry.substring(sep + 1);
                String[] ids = rest.split(";");
                ArrayList<String> list = new ArrayList<>();
                for (int j = 0; j < ids.length; j++) {
                    if (!TextUtils.isEmpty(ids[j])) {
                        list.add(ids[j]);
                    }
                }
                if (!list.isEmpty()) {
                    orderedIds = list;
                }
                break;
            }
        }

        // With no listed ids the original list is returned as is, including any null elements.
        if (orderedIds.isEmpty()) {
            return subtypes;
        }

        ArrayList<InputMethodSubtype> ordered = new ArrayList<>();
        boolean[] used = new boolean[subtypes.size()];

        // Each listed id claims the first unused subtype whose hashCode, as a decimal string,
        // equals it. Example: for subtypes A(222), B(111) and C(999) with ids [111, 222], the
        // result starts B, A.
        for (int h = 0; h < orderedIds.size(); h++) {
            String id = orderedIds.get(h);
            for (int i = 0; i < subtypes.size(); i++) {
                if (used[i]) {
                    continue;
                }
                InputMethodSubtype sub = subtypes.get(i);
                if (sub == null) {
                    continue;
                }
                if (id.equals(String.valueOf(sub.hashCode()))) {
                    used[i] = true;
                    ordered.add(sub);
                    break;
                }
            }
        }

        // Unmatched subtypes are appended in their original order, and null elements are dropped,
        // so the example ends B, A, C.
        for (int i = 0; i < subtypes.size(); i++) {
            if (used[i]) {
                continue;
            }
            if (subtypes.get(i) == null) {
                continue;
            }
            ordered.add(subtypes.get(i));
        }

        return ordered;
    }

    public String brand;

    /**
     * Integer division truncates to whole MB. For example, 1610612736 bytes gives 1536.
     */
    public static Pair<Long, Long> readStorageInfo() {
        try {
            File path  = Environment.getDataDirectory();
            // total and free partition space, in bytes (1 byte = 0.000000954 Mb)
            long total = path.getTotalSpace() / (1024 * 1024);
            long free  = path.getFreeSpace()  / (1024 * 1024);
            return new Pair<>(total, free);
        } catch (Exception ignored) {
            // Failures return a new (0, 0) pair rather than EMPTY_STORAGE_INFO.
            return new Pair<>(0L, 0L);
        }
    }

    /**
     * Prefers the language of the first locale in the app's configuration and falls back to the
     * JVM default language when that is missing or blank. Returns "" on any exception.
     */
    public static String getLanguage() {
        try {
            Context appContext = AppContextHolder.get().getContext();
            String noUseLocale = Locale.getDefault().getLanguage().trim();
            Locale usedLocale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                usedLocale = appContext.getResources().getConfiguration().getLocales().get(0);
            } else {
                usedLocale = appContext.getResources().getConfiguration().locale;
            }
            if (null == usedLocale || usedLocale.getLanguage().trim().isEmpty()) {
                return noUseLocale;
            }
            return usedLocale.getLanguage().trim();
        } catch (Exception e) {
            return "";
        }
    }

    // ======== from the 2.0.7.0 copy ========

    public volatile String cachedOaid = "";

    /** Set by RootAndPackageChecker: true when root signs were found. */
    public volatile boolean proxyEnabled;

    public String display;

    /**
     * Same as updateUserAgent, including persisting the value.
     */
    public final void saveUserAgent(final String ua) {
        updateUserAgent(ua);
    }

    /**
     * Despite the name, this returns (total, free) space of the data partition in MB, as
     * getStorageInfo does.
     */
    public final Pair<Long, Long> getMemoryInfo() {
        return getStorageInfo();
    }

    /**
     * Returns data-partition space in MB, not RAM; RAM figures are in the snapshot's totalMemory
     * and availableMemory.
     */
    public final long getTotalMemory() {
        return getTotalStorageMb();
    }

    /**
     * Free data-partition space in MB, with the same main-thread behaviour as getStorageInfo.
     */
    public final long getAvailMemory() {
        return getFreeStorageMb();
    }

    /**
     * Same result as getScreenDensityDpi, including 0 on failure.
     */
    public final int getDensityDpi() {
        return getScreenDensityDpi();
    }

    /** The name the web views use for updateUserAgentFromWebView. */
    public void apply(WebView webView) {
        updateUserAgentFromWebView(webView);
    }

    /**
     * (battery level in percent, charging) from the sticky battery broadcast; (-1, false) when it
     * cannot be read. A full battery counts as charging.
     */
    public static Pair<Integer, Boolean> getBatteryInfo(Context context) {
        // A null context throws inside the try and falls through to (-1, false).
        try {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Example: level 3 on scale 4 gives 75. A missing level or scale gives -1, while
                // the charging flag is still taken from the status.
                int percent = scale > 0 && level >= 0 ? (int) ((level / (float) scale) * 100f) : -1;
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                return new Pair<>(percent, charging);
            }
        } catch (Throwable ignored) {
        }
        return new Pair<>(-1, false);
    }
}

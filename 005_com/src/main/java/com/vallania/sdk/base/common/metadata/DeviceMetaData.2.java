package com.vallania.sdk.base.common.metadata;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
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
import android.webkit.WebView;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefStore;
import com.vallania.sdk.base.common.util.SystemUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceMetaData {
    /**
     * volatile so values written by other threads are seen without locking.
     */
    public volatile String cachedAdvertisingId = "";
    public volatile boolean limitAdTracking = false;

    public volatile String cachedOaid = "";

    public String osVersion;
    public String manufacturer;
    public String brand;
    public String model;

    public volatile boolean proxyEnabled;
    public final Context appContext;
    public String display;
    public String hardware;

    public int deviceClass;


    public int cpuCount;

    public volatile String userAgent = "";

    // ======== 动态状态快照缓存 ========
    public static final ConsentData EMPTY_SNAPSHOT = new ConsentData();

    /**
     * Read without the lock on the fast path, hence volatile.
     */
    public volatile ConsentData cachedSnapshot;
    // 串行化动态快照 cache miss 路径，避免并发重复构建
    public final Object snapshotLock = new Object();
    // 已派发到后台刷新 snapshot 的执行中标记，避免在主线程里多次请求动态 snapshot 时反复提交后台任务
    public final AtomicBoolean snapshotRefreshing = new AtomicBoolean(false);

    public final void obtainAdvertisingIds() {
        Context context = appContext;
        AdvertisingIdCallback advertisingIdCallback = new AdvertisingIdCallback(this);
        AppSetIdCallback appSetIdCallback = new AppSetIdCallback(this);
        // With no context, both callbacks still get "" so each one is resolved.
        if (context == null) {
            advertisingIdCallback.onResult("");
            appSetIdCallback.onResult("");
            return;
        }
        // Prefers the application context so the background task does not keep a shorter-lived
        // context alive.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        try {
            IdProviderExecutors.worker.execute(
                    new AdvertisingIdTask(context, advertisingIdCallback, appSetIdCallback));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[AdvertisingIdProvider] obtainIdsAsync submit failed: " + e);
            advertisingIdCallback.onResult("");
            appSetIdCallback.onResult("");
        }
    }

    public final void saveUserAgent(final String ua) {
        try {
            // The in-memory value is set before persisting, so it stays updated even if the write
            // throws.
            this.userAgent = ua;
            PrefStore.set(PrefKeys.userAgent, userAgent);
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData]  updateUa Failed: " + th);
        }
    }

    /**
     * 返回最近 5s 内的动态快照；主线程调用 cache miss 时只触发一次后台刷新
     * （返回 stale 或空 POJO），避免 AM/PM 同步 binder 阻塞造成 ANR。
     * 非主线程 cache miss 直接同步构建，但通过 {@link #snapshotLock} 串行化。
     */
    public final ConsentData getDynamicSnapshot() {
        final long now = SystemClock.elapsedRealtime();
        final ConsentData cur = cachedSnapshot;
        // The lock-free fast path relies on elapsedRealtime, which is monotonic. Wall-clock
        // changes cannot make a snapshot look fresh or stale.
        if (cur != null && now - cur.snapshotAt < 5000) {
            return cur;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 主线程路径：cache miss 时不进入 snapshotLock，不同步执行 buildSnapshot；
            // 触发一次异步刷新（submit 拒绝时回滚标记），本次返回 stale 或空 POJO。
            if (snapshotRefreshing.compareAndSet(false, true)) {
                final boolean submitted = ThreadPoolManager.executeLight(
                        new SnapshotRefreshTask(this), "ZMDeviceMetaData-refreshDynamicSnapshot");
                if (!submitted) {
                    snapshotRefreshing.set(false);
                }
            }
            // Never blocks the main thread. The caller gets the stale snapshot or the shared
            // EMPTY_SNAPSHOT, which must not be modified because every caller receives the same
            // instance.
            return cur != null ? cur : EMPTY_SNAPSHOT;
        }
        // 非主线程：串行化构建并同步返回。
        synchronized (snapshotLock) {
            // Re-checks freshness under the lock, since another thread may have built a snapshot
            // while this one waited. Without this, each waiting thread would rebuild it.
            final long now2 = SystemClock.elapsedRealtime();
            final ConsentData cur2 = cachedSnapshot;
            if (cur2 != null && now2 - cur2.snapshotAt < 5000) {
                return cur2;
            }
            final ConsentData built = buildSnapshot();
            // Stamped after the build finishes, so the 5000 ms window counts from when the data
            // was complete.
            built.snapshotAt = SystemClock.elapsedRealtime();
            cachedSnapshot = built;
            return built;
        }
    }

    /**
     * Builds the dynamic snapshot in one pass. Returns a fresh POJO; callers
     * are expected to assign {@code snapshotAt} and stash a cached reference.
     */
    public final ConsentData buildSnapshot() {
        final ConsentData snap = new ConsentData();
        Context ctx = appContext;
        if (ctx == null) return snap;

        // Battery — ACTION_BATTERY_CHANGED sticky broadcast (no receiver needed
        // because we pass null receiver).
        try {
            // Passing a null receiver returns the current sticky battery intent without
            // registering anything, so nothing needs unregistering.
            Intent batt = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batt != null) {
                int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (scale > 0 && level >= 0) {
                    // Converts to a truncated percentage, for example level 45 of scale 50 gives
                    // 90. The value is skipped when scale is not positive or level is missing.
                    snap.batteryPct = (int) ((float) level / scale * 100f);
                }
                int status = batt.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery is reported as charging too.
                snap.charging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "buildSnapshot battery err: " + e);
        }

        // Power save
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                snap.powerSave = pm.isPowerSaveMode();
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "buildSnapshot powerSave err: " + e);
        }

        // RAM
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(mi);
                snap.totalMem = mi.totalMem;
                snap.availMem = mi.availMem;
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "buildSnapshot ram err: " + e);
        }

        // Screen brightness (system setting, -1 if unavailable)
        try {
            int bn = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
            // Converts the 0–255 setting to a 0..1 ratio, for example 128 gives about 0.502. The
            // value is -1 when the setting is unavailable.
            snap.screenBrightness = (bn < 0) ? -1f : (bn / 255f);
        } catch (Throwable e) {
            snap.screenBrightness = -1f;
        }

        // Music stream volume ratio
        try {
            AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                int maxV = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int curV = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // For example, 7 of 15 gives about 0.467. A non-positive max gives -1 to avoid
                // dividing by zero.
                snap.volumeRatio = maxV <= 0 ? -1f : (curV / (float) maxV);
            }
        } catch (Throwable e) {
            snap.volumeRatio = -1f;
        }

        // VPN active
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // getActiveNetwork needs API 23, so older releases fall back to the VPN
                // NetworkInfo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    snap.vpnActive = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                } else {
                    NetworkInfo vpn = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                    snap.vpnActive = vpn != null && vpn.isConnected();
                }
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "buildSnapshot vpn err: " + e);
        }

        // Proxy
        try {
            snap.proxySet = SystemUtils.isProxySet();
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "buildSnapshot proxy err: " + e);
        }

        // netProxyType — priority VPN > HTTP proxy > none. Derived from vpnActive/proxySet so
        // the network info is read at most once per snapshot build.
        snap.netProxyType = snap.vpnActive ? "vpn" : (snap.proxySet ? "http_proxy" : null);

        // carrier (networkOperator + name); simOperator; localCarrierPlmn
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Joins the numeric operator code and the operator name with no separator.
                snap.carrier = tm.getNetworkOperator() + tm.getNetworkOperatorName();
                // simOperator is only assigned when the SIM is ready. Otherwise it keeps its
                // default.
                if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    String simOperator = tm.getSimOperator();
                    String simOp = "";
                    // Splits the first three digits off with a dash, for example "310260" gives
                    // "310-260". Exactly three digits give "310-". Shorter or empty values give
                    // "".
                    if (!TextUtils.isEmpty(simOperator) && simOperator.length() >= 3) {
                        simOp = simOperator.substring(0, 3)
                                + "-" + simOperator.substring(3);
                    }
                    snap.simOperator = simOp;
                }
                String networkOperator = tm.getNetworkOperator();
                String localPlmn = "";
                if (!TextUtils.isEmpty(networkOperator)
                        && networkOperator.length() >= 3) {
                    localPlmn = networkOperator.substring(0, 3)
                            + "-" + networkOperator.substring(3);
                }
                snap.localCarrierPlmn = localPlmn;
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "buildSnapshot carrier err: " + e);
        }

        return snap;
    }

    public final void loadUserAgent(final Context context) {
        // Only runs while no UA is known. A value stored on disk is applied first so readers have
        // something, but a background load is still started.
        if (TextUtils.isEmpty(userAgent)) {
            final String uaFromDisk = (String) PrefKeys.userAgent.get();
            if (!TextUtils.isEmpty(uaFromDisk)) {
                userAgent = uaFromDisk;
            }
            if (context != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData123]  start obtain ua in background");

                UaLoadCallback callback = new UaLoadCallback(this, context);
                final boolean submitted = ThreadPoolManager.executeLight(
                        new UaBackgroundLoader(context, callback), "obtainUserAgent");
                if (!submitted) {
                    // 后台线程提交失败兜底：直接回调空 UA
                    callback.onResult("");
                    return;
                }
            }
        }
    }

    private static final String TAG1 = "    bu>> [ZMDeviceMetaData]  ";

    public final void updateUserAgentFromWebView(final WebView webView) {
        // WebView settings must be read on the main thread. Calls from other threads are ignored.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        try {
            final String uAt = webView.getSettings().getUserAgentString();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG1 + "getUserAgentForWebView, uAt = " + uAt);
            // Persists only a non-empty UA that has changed, which avoids repeated preference
            // writes.
            if (!TextUtils.isEmpty(uAt) && !uAt.equals(userAgent)) {
                userAgent = uAt;
                PrefStore.set(PrefKeys.userAgent, userAgent);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData]  getUserAgentForWebView Failed: " + e);
        }
    }

    public DeviceMetaData(final Context context) {
        appContext = context;
        try {
            osVersion = Build.VERSION.RELEASE;

            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;

            final String productName = Build.PRODUCT;
            brand = Build.BRAND;


            display = Build.DISPLAY;

            // hardware 或 device
            String hardwareStr = Build.HARDWARE;

            // Falls back to DEVICE when HARDWARE is empty.
            if (TextUtils.isEmpty(hardwareStr)) {
                hardwareStr = Build.DEVICE;
            }

            hardware = hardwareStr;


            // 读取设备等级
            deviceClass = SystemUtils.getDeviceClass(context);


            cpuCount = Runtime.getRuntime().availableProcessors();

            // ======== restore cached values ========
            cachedAdvertisingId = (String) PrefKeys.gaid.get();
            // The null check avoids an unboxing exception when no value was stored.
            limitAdTracking = PrefKeys.lmt.get() != null && (Boolean) PrefKeys.lmt.get();
            // cachedOaid is restored from the appSetId key.
            cachedOaid = (String) PrefKeys.appSetId.get();

            ThreadPoolManager.executeLight(new RootAndPackageChecker(this), "ZMDeviceMetaData-initData");

            // ======== async advertising-id fetch ========
            obtainAdvertisingIds();

            // 获取ua
            loadUserAgent(context);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData]  initData Failed: " + e);
        }
    }

    public static final Pair EMPTY_MEMORY_INFO = new Pair(0L, 0L);
    public volatile Pair cachedMemoryInfo;

    /**
     * Despite the name, this returns (total, free) space of the data partition in MB from
     * getDiskSpaceMb. Once set, this method never clears the cached value.
     */
    public final Pair getMemoryInfo() {
        try {
            Pair cur = cachedMemoryInfo;
            if (cur != null) {
                return cur;
            }
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Off the main thread the value is computed synchronously. Concurrent callers may
                // each compute it, and the last write wins.
                return cachedMemoryInfo = getDiskSpaceMb();
            } else {
                // On the main thread this returns (0, 0) and leaves the disk query to a background
                // task.
                ThreadPoolManager.executeLight(new MemoryInfoTask(this), "ZMDeviceMetaData-updateDeviceMemoryInfo");
                return EMPTY_MEMORY_INFO;
            }
        } catch (Exception e) {
        }
        return EMPTY_MEMORY_INFO;
    }

    public final long getTotalMemory() {
        // The raw Pair holds boxed Long values, so this cast unboxes the MB total.
        return (long) getMemoryInfo().first;
    }

    public final long getAvailMemory() {
        return (long) getMemoryInfo().second;
    }

    public final int getDensityDpi() {

        int density = 0;
        try {
            // Stays 0 when resources cannot be read.
            density = appContext.getResources().getDisplayMetrics().densityDpi;
        } catch (Exception e) {

        }
        return density;

    }

    // 获取系统语言：简写2位
    public static String getLanguage2() {

        try {
            final Context context = AppContextHolder.getInstance().getContext();
            final String language = Locale.getDefault().getLanguage().trim();
            Locale locale = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 and later, uses the first configured locale. It falls back to the
                // default locale's language when that locale is null or has a blank language.
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }
            // locale 可能为null，所以做一个判断
            if (locale == null) {
                return language;
            } else if (locale.getLanguage().trim().isEmpty()) {
                return language;
            } else {
                return locale.getLanguage().trim();
            }
        } catch (Exception e) {

        }
        // Returns "" when anything above throws, for example when there is no context.
        return "";
    }

    /**
     * 检测当前设备的内部存储空间，sd卡容量不计入
     */
    public static Pair getDiskSpaceMb() {
        try {
            File dataDir = Environment.getDataDirectory();

            // 总容量（MB）
            long totalMemorySize = dataDir.getTotalSpace() / (1024 * 1024);

            // 剩余容量（MB）
            long freeMemorySize = dataDir.getFreeSpace() / (1024 * 1024);
            return new Pair(totalMemorySize, freeMemorySize);

        } catch (Exception e) {

            return new Pair(0L, 0L);
        }


    }
}

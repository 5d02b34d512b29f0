/*
 * Collects the host app's package metadata and a persisted first-launch time into public fields.
 * The constructor does not fill them itself: it queues an AppMetaDataTask on ThreadPoolManager's
 * light pool, and that task calls loadAppMetaData on a worker thread. Until that task runs, every
 * field keeps its default ("" or 0), so code that reads the fields right after construction can
 * see those defaults. Each lookup that fails leaves only its own group of fields at their
 * defaults.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefProperty;
import com.vallania.sdk.base.common.prefs.PrefStore;

import java.io.File;

/**
 * Application metadata.
 */
public final class AppMetaData {
    /** The app key the host passed to init. */
    public String appKey = "";
    // App name
    public String appLabel = "";
    // Package name
    public String packageName = "";

    // APK size
    public long apkSize;
    // App version
    public String versionName = "";
    public int versionCode = 0;
    // App target SDK version
    public int targetSdkVersion = 0;
    // App min SDK version
    public int minSdkVersion = 0;
    // debuggable flag
    public boolean debuggable;
    // first install time in seconds
    public long firstInstallTime;
    // first launch time in milliseconds
    public long firstLaunchTime;

    /**
     * AppMetaData Constructor.
     *  @param  context The Android Context.
     *
     */
    public AppMetaData(Context context) {
        // Use the application context if no context is provided
        if (context == null) {
            // If the holder has no context either, loadAppMetaData returns at once and all fields
            // stay at their defaults.
            context = AppContextHolder.getInstance().getContext();
        }

        // Execute the AppMetaDataTask on the thread pool executor
        ThreadPoolManager.executeLight(new AppMetaDataTask(this, context), "ZMAppMetaData-Constructor");
    }

    public final void loadAppMetaData(final Context context) {
        // A null context leaves every field at its default.
        if (context == null) return;

        final PackageManager packageManager = context.getPackageManager();

        packageName = context.getPackageName();

        ApplicationInfo applicationInfo = null;
        try {
            // A NameNotFoundException is ignored, so applicationInfo stays null and apkSize,
            // targetSdkVersion, minSdkVersion and debuggable keep their defaults.
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        if (applicationInfo != null) {
            // Byte size of the base APK file at publicSourceDir; File.length returns 0 if the file
            // cannot be read.
            apkSize = new File(applicationInfo.publicSourceDir).length();
            targetSdkVersion = applicationInfo.targetSdkVersion;

            // ApplicationInfo.minSdkVersion exists only from API 24 (N), so on older devices
            // minSdkVersion stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                minSdkVersion = applicationInfo.minSdkVersion;
            }

            debuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            // firstInstallTime is in milliseconds since the epoch; dividing by 1000 keeps whole
            // seconds, e.g. 1700000000123 becomes 1700000000.
            firstInstallTime = packageInfo.firstInstallTime / 1000;
        }

        PrefProperty firstLaunchTimeProperty = PrefKeys.firstLaunchTime;
        long firstLaunchTimeValue = (Long) firstLaunchTimeProperty.getValue();
        // A stored value of zero or less means no first launch has been recorded yet.
        if (firstLaunchTimeValue <= 0) {
            firstLaunchTimeValue = System.currentTimeMillis();
            // Persisting the current time means later loads read this same value, so
            // firstLaunchTime is fixed at the first load.
            PrefStore.setValue(firstLaunchTimeProperty, Long.valueOf(firstLaunchTimeValue));
        }

        // Kept in milliseconds, unlike firstInstallTime, which is in seconds.
        firstLaunchTime = firstLaunchTimeValue;
    }
}

package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.prefs.PreferenceStore;

import java.io.File;

public final class AppMetaData {
    public String appLabel = "";
    /**
     * The package name of the current application.
     */
    public String packageName = "";
    /**
     * The version name of the current application.
     */
    public String versionName = "";
    /**
     * The version code of the current application.
     */
    public int versionCode = 0;
    /**
     * The size of the current application.
     */
    public long apkSize = 0;
    /**
     * The installation time of the current application, in seconds.
     */
    public long firstInstallTime;
    /**
     * The target version of the current app.
     */
    public int targetSdk = 0;
    public int minSdk = 0;  // <uses-sdk android:minSdkVersion=/>
    /**
     * The first start time of the current app.
     */
    public long firstLaunchTime;
    /**
     * Indicates whether the current app is a debug version.
     */
    public boolean debuggable;

    /**
     * Collection runs on a background executor, so the fields keep their defaults until it
     * finishes. There is no signal when that happens.
     */
    public AppMetaData(Context context) {
        if (context == null) {
            context = AppContextHolder.getInstance().getContext();
        }
        ExecutorManager.executeLight(new MetaDataRunnable(this, context), "ZMAppMetaData-Constructor");
    }

    public void collectMetaData(Context context) {
        if (context == null) {
            return;
        }
        final PackageManager pm = context.getPackageManager();
        this.packageName = context.getPackageName();
        ApplicationInfo appInfo = null;
        try {
            // Failure leaves apkSize, targetSdk, minSdk and debuggable at their defaults.
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (null != appInfo) {
            // APK size in bytes. File.length gives 0 if the path cannot be read.
            apkSize = new File(appInfo.publicSourceDir).length();
            targetSdk = appInfo.targetSdkVersion;
            if (Build.VERSION.SDK_INT >= 24) {
                // Introduced in API 24
                minSdk = appInfo.minSdkVersion;
            }
            debuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (null != packageInfo) {
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            // Converted from milliseconds to seconds, e.g. 5500 ms becomes 5.
            firstInstallTime = packageInfo.firstInstallTime / 1000;
        }
        // Stays in milliseconds, unlike firstInstallTime. The cast requires the stored preference
        // to hold a Long.
        long firstLaunchTime = (Long) PreferenceKeys.firstLaunchTime.getValue();
        // A value of 0 or less means it was never recorded. It is written once, so later launches
        // keep the first value.
        if (firstLaunchTime <= 0) {
            firstLaunchTime = System.currentTimeMillis();
            PreferenceStore.setValue(PreferenceKeys.firstLaunchTime, firstLaunchTime);
        }
        this.firstLaunchTime = firstLaunchTime;
    }
}

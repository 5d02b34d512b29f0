/*
 * Keeps the download cache folder within a byte budget. configure sets the static maxCacheSize to
 * the smaller of a configured number of megabytes and a share of the free space in the app's files
 * directory, then calls freeSpaceIfNeeded. freeSpaceIfNeeded uses getFolderSize to total every
 * file under the cache folder and collect the deletion candidates. If the total goes past the
 * budget less 20 MB, it deletes the older half of those files together with their "-header"
 * sidecars. checkSpaceAvailable separately reports whether at least 20 MB of disk is free.
 */
package com.vallania.sdk.base.common.download.utils;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.model.DownloadModel;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.setting.model.config.CacheConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public abstract class CacheManager {
    /**
     * the Max size of caching space
     */
    public static long maxCacheSize = 1024 * 1024 * 500L;

    public static void configure() {
        CacheConfig cacheConfig = SdkSettings.appSetting.settingResponse.getConfig().cacheConfig;

        int maxCacheSize = cacheConfig.maxCacheSize;
        double cacheFileSizePercent = cacheConfig.cacheFileSizePercent;


        // The config value is in megabytes, so 300 becomes 300 * 1048576 = 314572800 bytes.
        long maxSpaceSize = maxCacheSize * 1024 * 1024L;
        long cacheFreeSpace;
        try {
            cacheFreeSpace = AppContextHolder.getInstance().getAppContext().getFilesDir().getFreeSpace();
        } catch (Exception e) {
            // If free space cannot be read, it counts as zero, which drives the final capacity to
            // zero through the min below.
            cacheFreeSpace = 0;
        }
        // For example, 2 GB free with a percent of 0.1 allows about 204.8 MB.
        long maxDiskCapacity = (long) (cacheFreeSpace * cacheFileSizePercent);
        // The tighter of the two limits wins, so a small disk shrinks the budget even when the
        // configured size is large.
        long finalDiskCapacity = Math.min(maxSpaceSize, maxDiskCapacity);
        CacheManager.maxCacheSize = finalDiskCapacity;

        VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "config maxSpaceSize" + formatSize(maxSpaceSize) +
                "  _cacheFreeSpace=" + formatSize(cacheFreeSpace) +
                "_maxDiskCapacity=" + formatSize(maxDiskCapacity) +
                "_finalDiskCapacity=" + formatSize(finalDiskCapacity));

        // This only logs. With a budget at or below zero, the check in freeSpaceIfNeeded never
        // passes, so each call removes half of the collected files.
        if (finalDiskCapacity <= 0) {
            VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "cache disk capacity size <=0, no cache active.");
        }

        freeSpaceIfNeeded();
    }

    public static void freeSpaceIfNeeded() {
        try {
            ArrayList<File> files = new ArrayList<>();
            // The files list is filled as a side effect and holds only non-header files, which are
            // the deletion candidates.
            long cachedFileSize = getFolderSize(FileCache.getCacheDir(), files);
            VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "cachedFileSize=" + formatSize(cachedFileSize) +
                    "_maxCacheSize=" + formatSize(CacheManager.maxCacheSize));
            // Clearing starts once usage passes the budget less a 20 MB margin, for example above
            // 480 MB when the budget is 500 MB.
            if (cachedFileSize <= CacheManager.maxCacheSize - 20 * 1024 * 1024) {
                VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "no need clear cache");
                return;
            }
            int size = files.size();
            // Integer division, so 5 files clear 2 and a single file clears none.
            int clearFileSizeNum = size / 2;
            // Ascending lastModified puts the oldest files first, so the loop below removes the
            // oldest half.
            Collections.sort(files, (file2, file3) -> Long.compare(file2.lastModified(), file3.lastModified()));
            VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "need clear cache file count：" + clearFileSizeNum);
            for (int i = 0; i < clearFileSizeNum; i++) {
                VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "clear file name：" + files.get(i).getName() + "_path=" + files.get(i).getAbsolutePath() + "_time:" + files.get(i).lastModified());
                try {
                    File file = files.get(i);
                    // Each cached file may have a sidecar at the same path with "-header"
                    // appended, which holds its DownloadModel as JSON.
                    File fileConfig = new File(files.get(i).getAbsolutePath() + "-header");
                    if (fileConfig.exists()) {
                        DownloadModel headerBean = DownloadModelJson.readFromFile(fileConfig);
                        if (headerBean != null) {
                            // The url comes from the sidecar, so FileCache's entry for that url is
                            // updated with null before the files go.
                            FileCache.updateDownloadModel(headerBean.url, null);
                        }
                        VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "clear file name：" + fileConfig.getName() + "_path" + files.get(i).getAbsolutePath() + "_time:" + files.get(i).lastModified());
                        fileConfig.delete();
                    }
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    // skip files that cannot be removed
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    LogFormatter.format("    >> [CacheManager] freeSpaceIfNeeded failed: ", e));

        }
    }

    // Get the current directory and the size of all subdirectories
    public static long getFolderSize(File file, ArrayList<File> files) {
        long size = 0;
        try {
            // listFiles returns null for a non-directory or on an I/O error, and the size then
            // stays 0.
            File[] fileList = file.listFiles();
            if (fileList != null) {
                for (File aFileList : fileList) {
                    // If the next level is a folder, iterate recursively
                    if (aFileList.isFile()) {
                        // Header sidecars count toward the total size but are never added as
                        // candidates, since they are deleted alongside their data file.
                        size = size + aFileList.length();
                        if (!aFileList.getName().endsWith("-header")) {
                            files.add(aFileList);
                        }
                    } else {
                        // Subdirectories are walked recursively, and their files join the same
                        // list.
                        size = size + getFolderSize(aFileList, files);
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    LogFormatter.format("    >> [CacheManager] getFolderSize failed: ", e));

        }
        return size;
    }


    public static boolean checkSpaceAvailable() {
        long free = 0;
        try {
            free = AppContextHolder.getInstance().getAppContext().getFilesDir().getFreeSpace();
        } catch (Exception e) {
            free = 0;
        }
        VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "checkSpaceAvailable, availableBytes = " + free);
        // 20 * 1024 * 1024 = 20971520 bytes is the minimum free space needed to report true.
        long min = 20 * 1024 * 1024;
        if (free < min) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Takes a byte count and renders it as megabytes with two decimals, so 1572864 becomes "1.50
     * MB".
     */
    public static String formatSize(long sizeMB) {
        double mb = (double) sizeMB / (1024 * 1024);
        return String.format(Locale.ENGLISH, "%.2f MB", mb);
    }
}

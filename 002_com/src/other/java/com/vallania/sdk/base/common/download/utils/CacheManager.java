/*
 * Keeps the on-disk download cache under a size limit. applyConfig derives maxCacheSize from the
 * cache strategy config and the free space of the app's files directory, then calls
 * freeSpaceIfNeeded. That method walks the cache directory with getFolderSize and, once usage
 * nears the limit, deletes the least recently modified half of the data files together with their
 * "-header" files. checkSpaceAvailable separately reports whether at least 20 MB of free space
 * remain.
 */
package com.vallania.sdk.base.common.download.utils;

import com.vallania.sdk.ads.interstitialads.MessageFormatter;
import com.vallania.sdk.base.common.ContextProvider;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.model.CacheHeaderInfo;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.config.AdFlowConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * CacheManager
 *
 * 缓存管控策略,通过 {@link FileCache} 管理容量,
 * {@link #maxCacheSize} 是缓存容量上限。
 */
public abstract class CacheManager {

    /**
     * Defaults to 500 MB (524,288,000 bytes) until applyConfig overwrites it. freeSpaceIfNeeded
     * reads it as its limit.
     */
    public static long maxCacheSize  = 500 * 1024 * 1024;

    public static void applyConfig() {
        int maximumRamUsage = 500;
        double maxRamUsageRatio = 0.03;

        // Keys missing from the config keep the defaults of 500 MB and a ratio of 0.03.
        JSONObject cacheConfig = AdFlowConfig.getInstance().getCacheStrategyConfig();
        if (cacheConfig != null) {
            try {
                maximumRamUsage     = cacheConfig.optInt("maximumRamUsage", maximumRamUsage);
                maxRamUsageRatio    = cacheConfig.optDouble("maximumRamUsageRatio", maxRamUsageRatio);

            } catch (Exception ignored) {
            }
        }
        // With the default of 500, this gives 524,288,000 bytes.
        long maxSpaceSize = maximumRamUsage * 1024 * 1024L;

        //总剩余空间
        long cacheFreeSpace = 0;
        try {
            cacheFreeSpace = ContextProvider.get().getContext().getFilesDir().getFreeSpace();
        } catch (Exception ignored) {
        }

        // Example: 10 GB free at ratio 0.03 gives about 307 MB, so the disk bound wins over 500
        // MB. If free space could not be read it stays 0, which makes the limit 0.
        long maxDiskCapacity = (long) (cacheFreeSpace * maxRamUsageRatio);

        long finalDiskCapacity = Math.min(maxSpaceSize, maxDiskCapacity);

        maxCacheSize = finalDiskCapacity;

        logSize("config maxSpaceSize" + formatSize(maxSpaceSize) + "  _cacheFreeSpace=" + formatSize(cacheFreeSpace)
                + "_maxDiskCapacity=" + formatSize(maxDiskCapacity)
                + "_finalDiskCapacity=" +formatSize(finalDiskCapacity));

        if (finalDiskCapacity <= 0) {
            logSize("cache disk capacity size <=0, no cache active.");
        }
        // Runs even with a zero limit; the threshold is then negative, so any cached data present
        // is trimmed.
        freeSpaceIfNeeded();
    }


    public static void freeSpaceIfNeeded() {

        try {
            ArrayList<File> cacheFiles = new ArrayList<>();

            long cachedFileSize = getFolderSize(FileCache.getCacheDir(), cacheFiles);
            logSize("cachedFileSize=" + formatSize(cachedFileSize) + "_maxCacheSize="
                    + formatSize(maxCacheSize));
            // Cleanup starts only when usage exceeds the limit minus a 20 MB margin; with the 500
            // MB default, above 480 MB. The measured size includes header files.
            if (cachedFileSize <= (maxCacheSize - 20 * 1024 * 1024)) {
                logSize("no need clear cache");
                return;
            }

            // Half the data files, rounded down, are removed per call regardless of their sizes,
            // so one call may not bring usage below the limit. For example, 7 files gives 3.
            int removeSize = cacheFiles.size() / 2;

            // Sorts oldest lastModified first. DownloadUtils.updateFileTime refreshes this time,
            // so recently touched files sort last and survive longest.
            Collections.sort(cacheFiles, (o1, o2) -> Long.compare(o1.lastModified(), o2.lastModified()));

            logSize("need clear cache file count：" + removeSize);

            for (int i = 0; i < removeSize; i++) {
                logSize("clear file name：" + cacheFiles.get(i).getName() + "_path=" +
                        cacheFiles.get(i).getAbsolutePath() + "_time:" + cacheFiles.get(i).lastModified());
                // Each file is handled in its own try block, so one failing deletion does not stop
                // the rest of the loop.
                try {
                    File file = cacheFiles.get(i);
                    // The header is the data file's absolute path with "-header" appended,
                    // matching the suffix that getFolderSize excludes.
                    File headerFile = new File(cacheFiles.get(i).getAbsolutePath() + "-header");
                    if (headerFile.exists()) {
                        CacheHeaderInfo cacheHeaderInfo = CacheHeaderIo.readHeader(headerFile);
                        if(cacheHeaderInfo != null) {
                            // The URL recorded in the header is passed to FileCache.remove before
                            // the files themselves are deleted. A header that cannot be read
                            // yields null and is skipped.
                            FileCache.remove(cacheHeaderInfo.fileUrl, null);
                        }
                        logSize("clear file name：" + headerFile.getName() +
                                "_path" + cacheFiles.get(i).getAbsolutePath() + "_time:" + cacheFiles.get(i).lastModified());
                        headerFile.delete();
                    }
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception ignored) {

                }

            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    MessageFormatter.format("    >> [CacheManager] freeSpaceIfNeeded failed: ", e));
        }
    }

    /**
     * Recurses into subdirectories. The returned size counts header files, but only non-header
     * files go into outCacheFiles, so headers are deleted only together with their data files. A
     * directory that cannot be listed adds 0. An exception is logged and the sum so far is
     * returned.
     */
    public static long getFolderSize(File folder, ArrayList<File> outCacheFiles) {
        long size = 0;
        try {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        size += file.length();
                        if (!file.getName().endsWith("-header")) {
                            outCacheFiles.add(file);
                        }
                    } else {
                        size += getFolderSize(file, outCacheFiles);
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    MessageFormatter.format("    >> [CacheManager] getFolderSize failed: ", e));
        }
        return size;
    }

    /**
     * Returns false below 20 MB (20,971,520 bytes) free. This includes the case where free space
     * can't be read, because the value then stays 0.
     */
    public static boolean checkSpaceAvailable() {
        long availableBytes = 0;
        try {
            //总剩余空间
            availableBytes = ContextProvider.get().getContext().getFilesDir().getFreeSpace();
        } catch (Exception ignored) {
        }
        logSize("checkSpaceAvailable, availableBytes = " + availableBytes);

        if (availableBytes < 20 * 1024 * 1024) {
            return false;
        }

        return true;
    }

    private static void logSize(String message) {
        VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, message);
    }

    /**
     * Converts bytes to megabytes with two decimals. Locale.ENGLISH keeps the decimal point a dot;
     * 524,288,000 gives "500.00 MB".
     */
    public static String formatSize(long size) {
        double sizeInMB = size / (1024.0 * 1024.0);
        return String.format(Locale.ENGLISH, "%.2f MB", sizeInMB);
    }
}

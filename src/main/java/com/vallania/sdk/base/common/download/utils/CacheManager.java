/*
 * Keeps the download cache directory under a size limit. configure sets maxCacheSize to the
 * smaller of a fixed megabyte cap and a share of the free space in the app's files directory.
 * trimCache sums every file under the cache directory; when the total reaches within 20 MB of that
 * limit or goes above it, it deletes the least recently modified half of the data files together
 * with their "-header" companions. applyConfig runs CacheConfigLoader, which calls configure and
 * then trimCache on the caller's thread.
 */
package com.vallania.sdk.base.common.download.utils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.model.CacheHeaderModel;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public abstract class CacheManager {
    /**
     * Measured in bytes; it starts at 500 MB and is replaced by configure, so a trim before any
     * configure call measures against 500 MB.
     */
    public static long maxCacheSize = 500 * 1024 * 1024;
    private static final long MIN_FREE_SPACE = 20 * 1024 * 1024;


    public static void configure(int maximumRamUsage, double maximumRamUsageRatio) {
        // Example: a 500 MB cap is 524,288,000 bytes. With 10,737,418,240 free bytes and a ratio
        // of 0.03 the disk share is 322,122,547, so maxCacheSize becomes about 307.20 MB.
        long maxSpaceSize = maximumRamUsage * 1024 * 1024L;
        long _cacheFreeSpace = AppContextHolder.getInstance().getContext().getFilesDir().getFreeSpace();
        long maxDiskCapacity = (long) (_cacheFreeSpace * maximumRamUsageRatio);
        long finalDiskCapacity = Math.min(maxSpaceSize, maxDiskCapacity);
        maxCacheSize = finalDiskCapacity;
        String logText = "config maxSpaceSize" + formatMegabytes(maxSpaceSize) +
                "  _cacheFreeSpace=" + formatMegabytes(_cacheFreeSpace) +
                "_maxDiskCapacity=" + formatMegabytes(maxDiskCapacity) +
                "_finalDiskCapacity=" + formatMegabytes(finalDiskCapacity);
        VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, logText);
        // A zero or negative limit is only logged; trimCache then treats every cache as over the
        // limit, because its threshold falls below zero.
        if (finalDiskCapacity <= 0) {
            VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "cache disk capacity size <=0, no cache active.");
        }
    }



    /** Applies the cache strategy of the ad flow config and trims the cache to it. */
    public static void applyConfig() {
        // Runs the loader synchronously on the calling thread.
        new CacheConfigLoader().run();
    }

    /** {@link #applyConfig} under the name another init task uses. */
    public static void initialize() {
        applyConfig();
    }

    public static void trimCache() {
        File _cacheDir = FileCache.getFileDir();
        ArrayList<File> fileList = new ArrayList<>();
        // The sum includes header files, but only data files go into fileList, so header sizes
        // count against the limit while each pair is removed through its data file.
        long cachedFileSize = sumFileSizes(_cacheDir, fileList);
        VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "cachedFileSize=" + formatMegabytes(cachedFileSize) + "_maxCacheSize=" + formatMegabytes(maxCacheSize));
        // With a maxCacheSize of 500 MB, trimming starts only above 480 MB.
        if (cachedFileSize <= maxCacheSize - MIN_FREE_SPACE) {
            VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "no need clear cache");
            return;
        }
        try {
            // remove the older half of the cached files
            int clearFileCount = fileList.size() / 2;
            // Sorted by ascending last-modified time, so index 0 is the file left untouched the
            // longest; touchFile refreshes this time to keep a file from being trimmed.
            Collections.sort(fileList, (o1, o2) -> Long.compare(o1.lastModified(), o2.lastModified()));
            VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "need clear cache file count\uff1a" + clearFileCount);
            for (int i = 0; i < clearFileCount; i++) {
                VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "clear file name\uff1a" + fileList.get(i).getName()
                        + "_path=" + fileList.get(i).getAbsolutePath()
                        + "_time:" + fileList.get(i).lastModified());

                try {
                    File fileInfoArr = fileList.get(i);
                    // The header sits at the data path plus "-header". The stored model for the
                    // URL recorded in that header is cleared before the header and the data file
                    // are deleted.
                    File headerFile = new File(fileList.get(i).getAbsolutePath() + "-header");
                    if (headerFile.exists()) {
                        CacheHeaderModel _headerModelCache = DownloadModelReader.readHeader(headerFile);
                        if (_headerModelCache != null) {
                            FileCache.updateDownloadModel(_headerModelCache.url, (CacheHeaderModel) null);
                        }
                        VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "clear file name\uff1a" + headerFile.getName() + "_path" + fileList.get(i).getAbsolutePath() + "_time:" + fileList.get(i).lastModified());
                        headerFile.delete();
                    }
                    if (fileInfoArr.exists()) {
                        fileInfoArr.delete();
                    }
                } catch (Exception e) {
                    // Skip files that cannot be removed
                }

            }
        } catch (Exception e) {
            // Stop clearing on failure
        }
    }



    /**
     * Recurses into subdirectories and adds the byte length of every regular file. listFiles
     * returns null for a directory it cannot read, which then counts as 0.
     */
    public static long sumFileSizes(File dir, ArrayList<File> filearray) {
        long sum = 0;
        File[] listFiles = dir.listFiles();
        if (listFiles != null) {
            for (File listFile : listFiles) {
                if (listFile.isFile()) {
                    sum += listFile.length();
                    if (!listFile.getName().endsWith("-header")) {
                        filearray.add(listFile);
                    }
                } else {
                    sum += sumFileSizes(listFile, filearray);
                }
            }
        }
        return sum;
    }

    /**
     * Check if there is sufficient disk space available
     * @return true if at least 20 MB are free, false otherwise
     */
    public static boolean hasFreeSpace() {
        long availableBytes = AppContextHolder.getInstance().getContext().getFilesDir().getFreeSpace();
        VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "checkSpaceAvailable, availableBytes = " + availableBytes);
        if (availableBytes < MIN_FREE_SPACE) {
            return false;
        }
        return true;
    }

    /**
     * Example: 1,572,864 bytes gives "1.50 MB"; Locale.ENGLISH keeps the decimal separator a dot.
     */
    public static String formatMegabytes(long bytes) {
        double megabytes = (double) bytes / (1024 * 1024);
        return String.format(Locale.ENGLISH, "%.2f MB", megabytes);
    }
}

/*
 * Keeps the on-disk download cache under a byte limit held in the static maxCacheSize.
 * configureCacheSize derives that limit from settings and free space, then trims at once.
 * freeSpaceIfNeeded walks the cache folder through getFolderSize, and when the total comes within
 * CACHE_FREE_SPACE of the limit it deletes the oldest half of the data files along with their
 * "-header" metadata and FileCache entries. Trimming uses the default limit until
 * configureCacheSize has run.
 */
package com.vallania.sdk.base.common.download.utils;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;
import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.model.DownloadModel;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.model.config.CacheConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public abstract class CacheManager {
    private static final String TAG = "CacheManager";
    private static final int CACHE_FREE_SPACE = 20971520;
    /**
     * Used until configureCacheSize replaces it.
     */
    public static long maxCacheSize = 500 * 1024 * 1024L;

    /**
     * The limit is the smaller of the configured size and a share of free space. For example,
     * maxSizeMb 100 gives 104857600 bytes, and 1000000000 free bytes with freeSpaceRatio 0.1 gives
     * 100000000, so the limit becomes 100000000. If free space can't be read it counts as zero,
     * the limit drops to zero or below, and the trim that follows deletes half the files.
     */
    public static void configureCacheSize() {
        CacheConfig cacheConfig = SettingsHolder.settings.config.get().cacheConfig;
        long maxSpaceSize = cacheConfig.maxSizeMb * 1024 * 1024L;
        long cacheFreeSpace;
        try {
            cacheFreeSpace = AppContextHolder.get().getContext().getFilesDir().getFreeSpace();
        } catch (Exception e) {
            cacheFreeSpace = 0L;
        }
        long maxDiskCapacity = (long) (cacheFreeSpace * cacheConfig.freeSpaceRatio);
        long finalDiskCapacity = Math.min(maxSpaceSize, maxDiskCapacity);
        maxCacheSize = finalDiskCapacity;
        VallaniaLog.log(TAG, CUSTOM, "config maxSpaceSize" + formatSize(maxSpaceSize) + "  "
                + "_cacheFreeSpace=" + formatSize(cacheFreeSpace) + "_maxDiskCapacity=" + formatSize(maxDiskCapacity)
                + "_finalDiskCapacity" + "=" + formatSize(finalDiskCapacity) + "");
        if (finalDiskCapacity <= 0) {
            VallaniaLog.log(TAG, CUSTOM, "cache disk capacity size " + "<=0, no cache active.");
        }

        freeSpaceIfNeeded();
    }

    public static void freeSpaceIfNeeded() {
        try {
            ArrayList<File> cacheFileArray = new ArrayList<>();
            long cachedFileSize = getFolderSize(FileCache.getCacheDir(), cacheFileArray);

            VallaniaLog.log(TAG, CUSTOM, "cachedFileSize=" + formatSize(cachedFileSize)
                    + "_maxCacheSize=" + formatSize(maxCacheSize));

            // Trimming starts only when the total, header files included, is above maxCacheSize
            // minus CACHE_FREE_SPACE, which leaves that much headroom.
            if (cachedFileSize <= (maxCacheSize - CACHE_FREE_SPACE)) {
                VallaniaLog.log(TAG, CUSTOM, "no need clear cache");
                return;
            }

            int sizeOfList = cacheFileArray.size();

            // Uses integer division: with 5 data files 2 are deleted, and a lone file is never
            // deleted.
            int needClearFileCount = sizeOfList / 2;

            // oldest files first
            Collections.sort(cacheFileArray, (file1, file2) -> {
                long compareResult;
                long file1LastModified = file1.lastModified();
                long file2LastModified = file2.lastModified();

                compareResult = file1LastModified - file2LastModified;
                // Reduces the long difference to -1, 0 or 1, because a comparator must return an
                // int.
                return compareResult == 0 ? 0 : compareResult > 0 ? 1 : -1;
            });

            VallaniaLog.log(TAG, CUSTOM, "need clear cache file count：" + needClearFileCount);
            for (int index = 0; index < needClearFileCount; index++) {
                VallaniaLog.log(TAG, CUSTOM, "clear file name：" + cacheFileArray.get(index).getName() + "_path="
                        + cacheFileArray.get(index).getAbsolutePath() + "_time:" + cacheFileArray.get(index).lastModified());
                // Each file has its own catch, so one failure doesn't stop the rest.
                try {
                    File cacheFile = cacheFileArray.get(index);
                    File cacheFileHeader = new File(cacheFileArray.get(index).getAbsolutePath() + "-header");
                    if (cacheFileHeader.exists()) {
                        DownloadModel downloadModel = DownloadModelJson.readModel(cacheFileHeader);
                        if (downloadModel != null) {
                            // Passes the URL read from the header to FileCache.remove before the
                            // files are deleted.
                            FileCache.remove(downloadModel.url, (DownloadModel) null);
                        }
                        VallaniaLog.log(TAG, CUSTOM, "clear file name：" + cacheFileHeader.getName() + "_path" +
                                cacheFileArray.get(index).getAbsolutePath() + "_time:" + cacheFileArray.get(index).lastModified());
                        cacheFileHeader.delete();
                    }
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE,
                    ErrorFormatter.format("    >> [CacheManager] freeSpaceIfNeeded failed: ", e));
        }
    }

    /**
     * Adds up the length of every file under root, recursing into folders, and collects each file
     * whose name doesn't end in "-header" into cacheFileArray. An unlistable folder adds nothing,
     * and an error partway through returns the sum so far.
     */
    public static long getFolderSize(File root, ArrayList<File> cacheFileArray) {
        long size = 0;
        try {
            File[] files = root.listFiles();
            if (files == null) {
                return size;
            }
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                    if (!file.getName().endsWith("-header")) {
                        cacheFileArray.add(file);
                    }
                } else {
                    size += getFolderSize(file, cacheFileArray);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE,
                    ErrorFormatter.format("    >> [CacheManager] getFolderSize failed: ", e));
        }
        return size;
    }

    /**
     * Free space that can't be read counts as zero, so the check then fails.
     */
    public static boolean checkSpaceAvailable() {
        long availableBytes;
        try {
            availableBytes = AppContextHolder.get().getContext().getFilesDir().getFreeSpace();
        } catch (Exception e) {
            availableBytes = 0;
        }
        VallaniaLog.log(TAG, CUSTOM, "checkSpaceAvailable, availableBytes = " + availableBytes);
        return availableBytes >= CACHE_FREE_SPACE;
    }

    /**
     * Divides by 1024 twice and keeps two decimals with a dot, so 1572864 gives "1.50 MB".
     */
    public static String formatSize(long bytesCount) {
        double a = bytesCount / 1024.0 / 1024.0;
        return String.format(Locale.ENGLISH, "%.2f MB", a);
    }
}

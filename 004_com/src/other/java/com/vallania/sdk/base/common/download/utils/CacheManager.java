/*
 * Keeps the download cache directory within a size limit. initialize sets maxCacheSize to the
 * smaller of a configured megabyte cap and a configured fraction of free space in the app files
 * directory, then runs freeSpaceIfNeeded. That method totals the cache with getFolderSize, which
 * also collects the non-header files. When the total passes the limit less a 20MB reserve, it
 * deletes the older half of those files along with each one's "-header" companion and FileCache
 * entry. checkSpaceAvailable separately reports whether 20MB of free space remains.
 */
package com.vallania.sdk.base.common.download.utils;

import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.model.CacheHeader;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.model.config.CacheStrategyConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * 缓存工具
 */
public abstract class CacheManager {

    /**
     * Default of 524,288,000 bytes, kept until initialize replaces it with the computed limit.
     */
    public static long maxCacheSize = 1024 * 1024 * 500;			// 500MB

    /**
     * 缓存初始化
     */
    public static void initialize() {
        // 最大使用缓存容量/比例
        CacheStrategyConfig cacheConfig = SettingsHolder.Holder.INSTANCE.getSettings().cacheConfig;
        int maximumRamUsage = cacheConfig.maximumRamUsage;
        double maximumRamUsageRatio = cacheConfig.maximumRamUsageRatio;
        // 配置的最大缓存容量
        long maxSpaceSize = maximumRamUsage * 1024 * 1024L;
        // 可用空间
        long _cacheFreeSpace;
        try {
            _cacheFreeSpace =
                    ContextHolder.getInstance().getContext().getFilesDir().getFreeSpace();
        } catch (Exception e) {
            // A failed free-space lookup yields 0, which makes the final capacity 0 as well.
            _cacheFreeSpace =0L;
        }
        // cache最大可用空间 = 可用空间 * 比例
        long _maxDiskCapacity = (long) (_cacheFreeSpace * maximumRamUsageRatio);
        // 当前优选的缓存容量( 容量小于 cache 可用空间 )
        long _finalDiskCapacity = Math.min(maxSpaceSize, _maxDiskCapacity);
        maxCacheSize = _finalDiskCapacity;
        String log = "config maxSpaceSize" + formatMegabytes(maxSpaceSize) + "  _cacheFreeSpace=" + formatMegabytes(_cacheFreeSpace) +
                "_maxDiskCapacity=" + formatMegabytes(_maxDiskCapacity) + "_finalDiskCapacity=" + formatMegabytes(_finalDiskCapacity);
        VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, log);
        // Only logged: maxCacheSize still takes the non-positive value, so the threshold in
        // freeSpaceIfNeeded is negative and its cleanup step runs on every call.
        if (_finalDiskCapacity <= 0) {
            VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "cache disk capacity size <=0, no cache active.");
        }
        freeSpaceIfNeeded();
    }

    public static void freeSpaceIfNeeded() {
        try {
            long _sum = 0;
            ArrayList<File> mfile = new ArrayList<>();
            _sum = getFolderSize(FileCache.getCacheDir(), mfile);
            String log = "cachedFileSize=" + formatMegabytes(_sum) + "_maxCacheSize="+ formatMegabytes(maxCacheSize);
            VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, log);
            // Cleanup starts only above the limit minus 20MB; with a 300MB limit, a 290MB cache is
            // trimmed while a 280MB cache is left alone.
            if (_sum <= maxCacheSize-20*1024*1024) {// 预留20MB空间
                VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "no need clear cache");
                return;
            }

            // Half the collected data files, rounded down, however far the size is over: 5 files
            // remove 2, and 1 file removes none.
            int _sub = mfile.size()/2;

            // Ascending by modification time, so the first _sub entries are the oldest.
            Collections.sort(mfile, (o1, o2) -> (Long.compare(o1.lastModified(), o2.lastModified())));
            VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "need clear cache file count："+_sub);
            for (int i = 0; i < _sub; i++) {
                log = "clear file name：" + mfile.get(i).getName() + "_path=" + mfile.get(i).getAbsolutePath() + "_time:" + mfile.get(i).lastModified();
                VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, log);
                try {
                    File array = mfile.get(i);
                    File header = new File(mfile.get(i).getAbsolutePath() + "-header");
                    if (header.exists()) {
                        // The header holds the key under which FileCache tracks the entry; if it
                        // cannot be read, the index entry stays but both files are still deleted.
                        CacheHeader cacheHeader = CacheHeaderReader.read(header);
                        if (cacheHeader != null) {
                            FileCache.remove(cacheHeader.key, (CacheHeader) null);
                        }
                        log = "clear file name：" + header.getName() + "_path" + mfile.get(i).getAbsolutePath() + "_time:" + mfile.get(i).lastModified();
                        VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, log);
                        header.delete();
                    }
                    // The data file is deleted whether or not a header existed; the surrounding
                    // catch lets the loop continue past a file that fails.
                    if (array.exists())
                        array.delete();
                }catch (Exception e){
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    MessageFormatter.format("    >> [CacheManager] freeSpaceIfNeeded failed: ", e));
        }
    }


    /**
     * Recurses into subdirectories, adding every regular file's length to the total and appending
     * data files to mfile; a null listFiles result, such as for a missing directory, contributes
     * 0.
     */
    public static long getFolderSize(File dir, ArrayList mfile) {
        long size = 0;
        try {

            //-header文件计入总大小，但不加入待清理列表
            File[] files = dir.listFiles();
            if (files != null) {
                for (File temp : files) {
                    if (temp.isFile()) {
                        size += temp.length();
                        if (!temp.getName().endsWith("-header")){
                            mfile.add(temp);
                        }
                    } else {
                        size += getFolderSize(temp, mfile);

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
     * True only when at least 20,971,520 bytes are free in the files directory; a failed lookup
     * counts as 0 and returns false.
     */
    public static boolean checkSpaceAvailable() {
        long availableBytes=0L;

        try {
            availableBytes = ContextHolder.getInstance().getContext().getFilesDir().getFreeSpace();
        } catch (Exception e) {
            availableBytes =0L;
        }

        VallaniaLog.log("CacheManager", VallaniaLog.AdLogEvent.CUSTOM, "checkSpaceAvailable, availableBytes = " + availableBytes);
        if (availableBytes < (20 * 1024 * 1024)) {
            return false;
        }
        return true;
    }

    public static String formatMegabytes(long bytes) {
        // Example: 1,572,864 bytes gives "1.50 MB"; Locale.ENGLISH keeps the decimal point
        // regardless of device locale.
        double mb = bytes / (1024.0 * 1024.0);
        return String.format(Locale.ENGLISH, "%.2f MB", mb);
    }

}

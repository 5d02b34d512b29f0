/*
 * Keeps downloaded files on disk under the app's files directory and tracks each URL's download
 * state in memory. getFilePathWithSuffix builds every path: http URLs map into the cache directory
 * through CacheFileUtils.parseCacheFileName, and other URIs keep their own path. Each content file
 * has a "-header" sibling. existCache reads that header into a DownloadModel, stores it in
 * downloadModelCache through updateDownloadModel, and judges it with isDownloadValid, while
 * isCacheValid applies the same check to the in-memory entry without reading the disk. init
 * creates the directory tree and then queues CacheInitTask.
 */
package com.vallania.sdk.base.common.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.download.model.DownloadModel;
import com.vallania.sdk.base.common.download.utils.CacheFileUtils;
import com.vallania.sdk.base.common.download.utils.CacheInitTask;
import com.vallania.sdk.base.common.download.utils.DownloadModelReader;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.FileUtils;
import com.vallania.sdk.base.common.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class FileCache {

    /**
     * url 到 DownloadModel 的缓存
     */
    public static final ConcurrentHashMap downloadModelCache = new ConcurrentHashMap<>();

    /**
     * The directory getters are called for their side effect of creating the root, persistent and
     * cache directories before CacheInitTask is queued. They catch their own errors, so this catch
     * only sees a failure from building or queuing the task.
     */
    public static void init() {
        try {
            getRootDir();
            getPersistentDir();
            getCacheDir();
            TaskExecutor.execute(new CacheInitTask(), "CacheManager-init");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,BannerLogFormatter.format("    >> [FileCache]  initCache Failed: ", e));
        }
    }

    /**
     * Resolves <files dir>/vallania and creates it if missing. The File is returned even when
     * mkdirs fails, and null comes back only when an exception occurs, for example with a null
     * context.
     */
    public static File getRootDir() {
        File file = null;
        try {
            Context context = AppContextHolder.getInstance().getContext();
            String absPath = context.getFilesDir().getAbsolutePath() + File.separator + "vallania";
            file = new File(absPath);
            if (!file.exists()) file.mkdirs();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,BannerLogFormatter.format("    >> [FileCache] getRootDir Failed: ", e));
        }
        return file;
    }

    public static File getPersistentDir() {
        File cacheDir = null;
        try {
            // If getRootDir returned null this line throws, and the method then logs the error and
            // returns null.
            String absPath = getRootDir().getAbsolutePath() + File.separator + "persistent";
            cacheDir = new File(absPath);
            FileUtils.createDirs(absPath);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,BannerLogFormatter.format("    >> [FileCache] getPersistentDir Failed: ", e));
            return null;
        }
        return cacheDir;
    }

    /**
     * getFilePathWithSuffix calls this on every lookup, so FileUtils.createDirs runs each time a
     * cache path is built. It returns null when the root directory is unavailable.
     */
    public static File getCacheDir() {
        File file = null;
        try {
            String cache_dir_name = "cache";
            String absPath = getRootDir().getAbsolutePath() + File.separator + cache_dir_name;
            file = new File(absPath);
            FileUtils.createDirs(absPath);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,BannerLogFormatter.format("    >> [FileCache] getFileDir Failed: ", e));
            return null;
        }
        return file;
    }



    /**
     * Checks only the in-memory model, so a URL never loaded by existCache yields false. A null
     * url makes containsKey throw, and that exception is caught, so it also yields false.
     */
    public static boolean isCacheValid(int targetProgress, String url) {
        boolean exist = false;
        try {
            if (downloadModelCache.containsKey(url)) {
                DownloadModel downloadModel = (DownloadModel) downloadModelCache.get(url);
                return isDownloadValid(downloadModel, targetProgress);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,BannerLogFormatter.format("    >> [FileCache]  existCacheSync Failed: ", e));
        }
        return exist;
    }

    /**
     * Synchronized on the class, so concurrent checks cannot read and publish header data at the
     * same time. Both the content file and its "-header" file must exist; otherwise it returns
     * false and leaves the memory entry untouched.
     */
    public static synchronized boolean existCache(int targetProgress, String url) {
        boolean exist = false;
        try {
            File contentFile = getCacheFile(url);
            File headerFile = getCacheFileWithSuffix(url, "-header");

            if (!FileUtils.exists(headerFile) || !FileUtils.exists(contentFile)) {
                VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM,"existCache, no cache, header or content not exists" + "   url = " + url);
                return exist;
            }

            CacheFileUtils.touch(headerFile);
            CacheFileUtils.touch(contentFile);
            // The header is re-read on every call, so the memory entry follows the disk. A null
            // result removes the url from downloadModelCache and makes the answer false.
            DownloadModel downloadModel =  DownloadModelReader.read(headerFile);
            updateDownloadModel(url, downloadModel);
            exist = isDownloadValid(downloadModel, targetProgress);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"    >> [FileCache]"
                    + "  existCacheSync Failed: " + e + "   url = " + url);
        }
        return exist;
    }

    /**
     * Returns false for a null model, for an expired model, or when the downloaded share, as a
     * whole percent, is below currentProgress. Any exception also gives false.
     */
    public static boolean isDownloadValid(DownloadModel downloadModel, int currentProgress) {
        boolean exist = false;
        try {
            VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM,"isDownloadValid, downloadModel = " + downloadModel);
            if (downloadModel == null) {
                return exist;
            }

            // 无缓存的情况
            if (downloadModel.cacheTime > 0 && downloadModel.maxAge > 0
                    && (downloadModel.cacheTime + downloadModel.maxAge) < System.currentTimeMillis()) {

                // Expiry applies only when both cacheTime and maxAge are positive, and their sum
                // is compared with System.currentTimeMillis(). For example, cacheTime 1,000,000
                // and maxAge 60,000 expire once the clock passes 1,060,000.
                VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM,"isDownloadValid, no cache, cache file is timeout" + "   url = " + downloadModel.url);
                return false;
            }

            // 进度是否达到指定进度
            double cachePercent = (double) downloadModel.currentLength / downloadModel.totalLength * 100.0;
            // The lengths are divided as doubles and the percent is truncated: 999 of 1000 gives
            // 99.9, cast to 99, which fails a target of 100. A zero totalLength does not throw:
            // 0/0 is NaN, cast to 0, and a positive length over 0 is Infinity, cast to
            // Integer.MAX_VALUE.
            exist = (int) cachePercent >= currentProgress;

            if (exist) {
                VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM,"isDownloadValid, has cache"  + "    url = " + downloadModel.url);
            } else {
                VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM,"isDownloadValid, no cache, currentProgress is less than target" + "   url = " + downloadModel.url);
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,BannerLogFormatter.format("    >> [FileCache]  isDownloadValid Failed: ", e));
        }

        return exist;
    }


    /**
     * Empty urls are ignored. A model whose url differs from the key is not stored and leaves any
     * existing entry in place, so this method never files a model under another URL.
     */
    public static void updateDownloadModel(String url, DownloadModel downloadModel) {

        if (TextUtils.isEmpty(url)) {
            return;
        }

        try {

            // downloadModel 为 null 时清除 url 相关数据
            if (downloadModel == null) {
                downloadModelCache.remove(url);
                return;
            }

            // 创建更新缓存
            if (TextUtils.equals(url, downloadModel.url)) {
                downloadModelCache.put(url, downloadModel);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,BannerLogFormatter.format("    >> [FileCache]  updateDownloadModel Failed: ", e));
        }
    }

    public static DownloadModel getDownloadModel(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        try {
            return (DownloadModel) downloadModelCache.get(url);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,BannerLogFormatter.format("    >> [FileCache]  getDownloadModel Failed: ", e));
        }

        return null;
    }

    /**
     * Returns the path with the suffix appended to the file name, null when no name or path can be
     * derived, and an empty string when an exception is thrown, for example for a null url.
     * Callers test the result with TextUtils.isEmpty to cover both cases.
     */
    public static String getFilePathWithSuffix(String url, String suffix) {

        String encryptPath = "";
        File cacheDir = getCacheDir();
        try {
            File cacheFile = null;
            // Any url starting with "http", https included, goes into the cache directory, using
            // the "path" and "name" parts from parseCacheFileName joined with no separator.
            if (url.startsWith("http")) {
                HashMap cacheFileNameMap = CacheFileUtils.parseCacheFileName(url);


                String cacheFilePath = (String) cacheFileNameMap.get("path");
                String cacheFileName = (String) cacheFileNameMap.get("name");
                if (TextUtils.isEmpty(cacheFileName)) {
                    return null;
                }

                if (!TextUtils.isEmpty(suffix)) {
                    cacheFileName += suffix;
                }

                cacheFile = new File(cacheDir, cacheFilePath + cacheFileName);
            } else {
                Uri file = Uri.parse(url);
                if (TextUtils.isEmpty(file.getPath())) {
                    return null;
                }
                if (TextUtils.isEmpty(suffix)) {

                    cacheFile = new File(file.getPath());
                } else {
                    cacheFile = new File(file.getPath() + "-header");
                }
            }
            encryptPath = cacheFile.getPath();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,BannerLogFormatter.format("    >> [FileCache]  getFilePathWithSuffix Failed: ", e));
        }
        return encryptPath;
    }

    public static File getCacheFile(String url) {
        File cacheFile = getCacheFileWithSuffix(url, null);
        return cacheFile;
    }

    /**
     * Returns null when no path can be derived or an exception occurs. Otherwise it returns the
     * File after CacheFileUtils.touch, which runs on every lookup, even one that only checks
     * whether the file exists.
     */
    public static File getCacheFileWithSuffix(String url, String suffix) {
        File cacheFile = null;
        try {
            String filePath = getFilePathWithSuffix(url, suffix);
            if (TextUtils.isEmpty(filePath)) {
                return null;
            }
            cacheFile = new File(filePath);
            CacheFileUtils.touch(cacheFile);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,BannerLogFormatter.format("    >> [FileCache]  getCacheFileWithSuffix Failed: ", e));
            return null;
        }
        return cacheFile;
    }

    /**
     * Needs both the content file and the header file. It reads the header as JSON text and
     * returns its "Content-Type" field. optString returns an empty string when that field is
     * absent, and null comes back when a file is missing, the header is empty or parsing fails.
     */
    public static String getCacheFileType(String url) {

        String cacheFileType = null;
        try {
            File contentFile = getCacheFile(url);

            File headerFile = getCacheFileWithSuffix(url, "-header");
            if (!FileUtils.exists(contentFile)) {
                return null;
            }

            if (!FileUtils.exists(headerFile)) {
                return null;
            }

            FileInputStream inputStream = null;
            if (headerFile != null && headerFile.exists()) {
                inputStream = new FileInputStream(headerFile);
            }
            if (inputStream == null) {
                return null;
            }

            String headerJsonObject = StreamUtils.readString(inputStream);
            if (TextUtils.isEmpty(headerJsonObject)) {
                return null;
            }

            JSONObject jsonTypeRoot = new JSONObject(headerJsonObject);
            cacheFileType = jsonTypeRoot.optString("Content-Type");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,BannerLogFormatter.format("    >> [FileCache]  getCacheFileType Failed: ", e));
        }

        return cacheFileType;
    }

}

/*
 * Manages the on-disk download cache under the app's files directory, along with an in-memory map
 * of parsed cache headers. Each URL maps to a content file in the "cache" directory plus a sibling
 * file whose name adds the "-header" suffix. checkExistCache reads that header from disk, stores
 * the model in downloadModels, and compares downloaded size against total size, while isCacheReady
 * answers from the map alone. The other methods derive file paths from a URL, delete both files,
 * or read the content type from the header JSON. The methods at the end forward to these checks
 * under other names.
 */
package com.vallania.sdk.base.common.download;

import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.download.model.CacheHeaderModel;
import com.vallania.sdk.base.common.download.utils.CacheInitTask;
import com.vallania.sdk.base.common.download.utils.DownloadModelReader;
import com.vallania.sdk.base.common.download.utils.DownloadUtils;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.FileUtils;
import com.vallania.sdk.base.common.util.StreamUtils;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class FileCache {
    private static final String TAG = "FileCache";

    /**
     * Header models keyed by URL. They are stored by checkExistCache through updateDownloadModel
     * and removed by deleteCacheFile. isCacheReady reads only this map, so it returns false for a
     * URL until a model has been stored here.
     */
    public static final ConcurrentHashMap<String, CacheHeaderModel> downloadModels = new ConcurrentHashMap<>();

    /**
     * Initialize the cache manager
     */
    public static void initCache() {
        // Creates the root, persistent and cache directories on the calling thread, then hands
        // CacheInitTask to the light pool. Any exception thrown here is only logged.
        try {
            getRootDir();
            getPersistentDir();
            getFileDir();
            final CacheInitTask cacheTask = new CacheInitTask();
            ThreadPoolManager.executeLight(cacheTask, "CacheManager-init");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [FileCache]  initCache Failed: ", e));
        }
    }

    /**
     * Get the root directory of the file.
     */
    public static File getRootDir() {
        File baseDir = null;
        try {
            // The root is the app's files directory plus "vallania". mkdirs runs only when the
            // directory is missing, and the method returns null if getting the context or building
            // the path fails.
            final File filesDir = AppContextHolder.getInstance().getContext().getFilesDir();
            final String basePath = filesDir.getAbsolutePath() + File.separator + "vallania";
            baseDir = new File(basePath);
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [FileCache] getRootDir Failed: ", e));
        }
        return baseDir;
    }

    /**
     * Get the Persistent directory of the file.
     */
    public static File getPersistentDir() {
        File persistentDir = null;
        try {
            // If getRootDir returned null this line throws, and the outer catch makes the method
            // return null. A failing createDir on its own is ignored, and the File is still
            // returned.
            String persistentPath = getRootDir().getAbsolutePath() + File.separator + "persistent";
            persistentDir = new File(persistentPath);
            try {
                FileUtils.createDir(new File(persistentPath));
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [FileCache] getPersistentDir Failed: ", e));
        }
        return persistentDir;
    }

    /**
     * Get the cache path of the file.
     */
    public static File getFileDir() {
        File fileDir = null;
        try {
            // Follows the same pattern with the "cache" subdirectory, which getFilePathWithSuffix
            // uses as the base for URLs starting with "http".
            String fileDirPath = getRootDir().getAbsolutePath() + File.separator + "cache";
            fileDir = new File(fileDirPath);
            try {
                FileUtils.createDir(new File(fileDirPath));
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [FileCache] getFileDir Failed: ", e));
        }
        return fileDir;
    }

    /**
     * Tries the memory map first and falls back to reading the header from disk. Both checks
     * require a 100% download.
     */
    public static boolean existCache(String url) {
        if (isCacheReady(100, url)) {
            return true;
        }
        return checkExistCache(100, url);
    }

    public static boolean isCacheReady(int targetProgress, String url) {
        try {
            // A URL with no stored model returns false without touching the disk.
            if (!downloadModels.containsKey(url)) {
                return false;
            }
            return isDownloadValid(downloadModels.get(url), targetProgress);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [FileCache]  existCacheSync Failed: ", e));
        }
        return false;
    }

    /**
     * Check whether an available cache exists and verify its completeness.
     *
     * @param targetProgress    The percentage (0-100) of the progress when we consider the file cached.
     * @param url               the url of the file.
     * @return true if the file exists and is complete, otherwise false.
     */
    public static synchronized boolean checkExistCache(int targetProgress, String url) {
        // The method is synchronized on the FileCache class, so checks for all URLs run one at a
        // time. Both the header file and the content file must be valid before the header is read.
        try {
            final File contentFile = getCacheFile(url);
            final File headerFile = getCacheFileWithSuffix(url, "-header");

            if (!FileUtils.isValidFile(headerFile) || !FileUtils.isValidFile(contentFile)) {
                VallaniaLog.log(TAG, VallaniaLog.AdLogEvent.CUSTOM, "existCache, no cache, header or content not exists   url = " + url);
                return false;
            }

            DownloadUtils.ensureReadable(headerFile);
            DownloadUtils.ensureReadable(contentFile);

            CacheHeaderModel result = DownloadModelReader.readHeader(headerFile);
            // Stores the freshly read header even when it falls short of targetProgress; a null
            // result removes the URL's model.
            updateDownloadModel(url, result);

            return isDownloadValid(result, targetProgress);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "    >> [FileCache]  existCacheSync Failed: " + e + "   url = " + url);
        }

        return false;
    }

    public static boolean isDownloadValid(CacheHeaderModel result, int targetProgress) {
        try {
            VallaniaLog.log(TAG, VallaniaLog.AdLogEvent.CUSTOM, "isDownloadValid, downloadModel = " + result);
            boolean hasCache = false;
            // A null model counts as no cache.
            if (result != null) {
                // Downloaded percentage, truncated to a whole number
                hasCache = (int) ((double) result.currentSize / result.totalSize * 100.0) >= targetProgress;
                if (hasCache) {
                    VallaniaLog.log(TAG, VallaniaLog.AdLogEvent.CUSTOM, "isDownloadValid, has cache    url = " + result.url);
                } else {
                    VallaniaLog.log(TAG, VallaniaLog.AdLogEvent.CUSTOM, "isDownloadValid, no cache, currentProgress is less than target   url = " + result.url);
                }
            }
            return hasCache;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [FileCache]  isDownloadValid Failed: ", e));
        }
        return false;
    }

    /**
     * Update the model information of the file
     */
    public static void updateDownloadModel(String url, CacheHeaderModel model) {
        // Empty urls are ignored. A null model removes the entry. A model whose url differs from
        // the key is not stored, so the map never holds a header under a different URL.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            if (model == null) {
                downloadModels.remove(url);
                return;
            }
            if (!TextUtils.equals(url, model.url)) {
                return;
            }
            downloadModels.put(url, model);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [FileCache]  updateDownloadModel Failed: ", e));
        }
    }

    public static CacheHeaderModel getDownloadModel(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        try {
            return downloadModels.get(url);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [FileCache]  getDownloadModel Failed: ", e));
            return null;
        }
    }

    /**
     * For URLs starting with "http", DownloadUtils.parseUrl supplies a path and a name, and the
     * file goes under the cache directory. Other URLs are parsed as a Uri and their path is used
     * directly. Returns null when no name or path can be derived, and "" on an exception.
     */
    public static String getFilePathWithSuffix(String url, String suffix) {
        final File dir = getFileDir();

        try {
            File file;
            if (url.startsWith("http")) {
                HashMap<String, String> urlMap = DownloadUtils.parseUrl(url);
                String path = urlMap.get("path");
                String name = urlMap.get("name");
                if (TextUtils.isEmpty(name)) {
                    return null;
                }
                if (!TextUtils.isEmpty(suffix)) {
                    name += suffix;
                }
                // The path, the name and the suffix are joined as plain strings, with no separator
                // added between them.
                file = new File(dir, path + name);
            } else {
                Uri parsedUri = Uri.parse(url);
                if (TextUtils.isEmpty(parsedUri.getPath())) {
                    return null;
                }
                if (TextUtils.isEmpty(suffix)) {
                    file = new File(parsedUri.getPath());
                } else {
                    file = new File(parsedUri.getPath() + "-header");
                }
            }
            return file.getPath();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [FileCache]  getFilePathWithSuffix Failed: ", e));
        }

        return "";
    }

    /**
     * Get the file object in the cache directory corresponding to the url
     *
     */
    public static File getCacheFile(String url) {
        return getCacheFileWithSuffix(url, null);
    }

    /**
     * getFilePathWithSuffix signals no file with either null or "", and both lead to null here.
     * Otherwise the File is returned whether or not it exists, after ensureReadable has run on it.
     */
    public static File getCacheFileWithSuffix(String url, String suffix) {
        try {
            String filePath = getFilePathWithSuffix(url, suffix);
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                DownloadUtils.ensureReadable(file);
                return file;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [FileCache]  getCacheFileWithSuffix Failed: ", e));
        }

        return null;
    }

    /**
     * Deletes whichever of the content and header files are valid, then removes the memory model
     * so that isCacheReady reports false for this URL.
     */
    public static void deleteCacheFile(String url) {
        try {
            final File contentFile = getCacheFile(url);
            if (FileUtils.isValidFile(contentFile)) {
                VallaniaLog.log(TAG, VallaniaLog.AdLogEvent.CUSTOM,
                        "delete content file when error : " + contentFile.delete());
            }
            final File headerFile = getCacheFileWithSuffix(url, "-header");
            if (FileUtils.isValidFile(headerFile)) {
                VallaniaLog.log(TAG, VallaniaLog.AdLogEvent.CUSTOM,
                        "delete header file when error : " + headerFile.delete());
            }
            downloadModels.remove(url);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [FileCache]  deleteCacheFile Failed: ", e));
        }
    }

    /**
     * Both files must be valid. The header is read as a string, parsed as JSON, and its
     * "Content-Type" value returned; optString gives "" when that key is absent. A missing file,
     * an empty header or a parse error yields null.
     */
    public static String getCacheFileType(String url) {
        try {
            final File contentFile = getCacheFile(url);
            final File headerFile = getCacheFileWithSuffix(url, "-header");

            if (!FileUtils.isValidFile(contentFile)) {
                return null;
            }

            if (!FileUtils.isValidFile(headerFile)) {
                return null;
            }

            // read the header file contents
            FileInputStream headerInput = null;
            if (headerFile != null && headerFile.exists()) {
                headerInput = new FileInputStream(headerFile);
            }

            if (headerInput == null) {
                return null;
            }

            String content = StreamUtils.readToString(headerInput);
            if (TextUtils.isEmpty(content)) {
                return null;
            }

            JSONObject jsonObject = new JSONObject(content);
            return jsonObject.optString("Content-Type");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("    >> [FileCache]  getCacheFileType Failed: ", e));
        }

        return null;
    }

    // The same checks under the names other callers use.

    /** {@link #isCacheReady} (memory only). */
    public static boolean isCached(int targetProgress, String url) {
        return isCacheReady(targetProgress, url);
    }

    /** {@link #checkExistCache} (reads the header from disk). */
    public static boolean exists(int targetProgress, String url) {
        return checkExistCache(targetProgress, url);
    }

    /** {@link #checkExistCache}. */
    public static boolean isCachedFile(int targetProgress, String url) {
        return checkExistCache(targetProgress, url);
    }

    /** {@link #checkExistCache}. */
    public static boolean isCachedFallback(int targetProgress, String url) {
        return checkExistCache(targetProgress, url);
    }

    /** {@link #checkExistCache}. */
    public static boolean isCacheValid(int targetProgress, String url) {
        return checkExistCache(targetProgress, url);
    }

    /** {@link #checkExistCache}. */
    public static boolean verify(int targetProgress, String url) {
        return checkExistCache(targetProgress, url);
    }

    /** {@link #checkExistCache}. */
    public static boolean verifyStrict(int targetProgress, String url) {
        return checkExistCache(targetProgress, url);
    }

    /** {@link #getCacheFileType}. */
    public static String getMimeType(String url) {
        return getCacheFileType(url);
    }

    /** {@link #initCache}. */
    public static void init() {
        initCache();
    }

    /** {@link #getFileDir}. */
    public static File getCacheDir() {
        return getFileDir();
    }

    /** {@link #existCache(String)} at the given completeness. */
    public static boolean existCache(int targetProgress, String url) {
        // Example: with targetProgress 50 and a stored model at 60%, this returns true without
        // reading the disk.
        return isCacheReady(targetProgress, url) || checkExistCache(targetProgress, url);
    }

    /**
     * {@link #checkExistCache} (sync, reads the header from disk) or {@link #isCacheReady}
     * (memory only), with the reason when the file is not ready.
     */
    public static CacheCheckResult checkCache(String url, int targetProgress, boolean sync) {
        // When sync is true, the disk read also refreshes downloadModels; when false, only the map
        // is consulted.
        boolean ready = sync ? checkExistCache(targetProgress, url) : isCacheReady(targetProgress, url);
        return ready ? CacheCheckResult.SUCCESS : CacheCheckResult.failed(url, targetProgress);
    }

    /** {@link #checkCache} reading the header from disk. */
    public static CacheCheckResult checkCacheStrict(int targetProgress, String url) {
        // This method takes targetProgress before url, while checkCache takes url first.
        return checkCache(url, targetProgress, true);
    }
}

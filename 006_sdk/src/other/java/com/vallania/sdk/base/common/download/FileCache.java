/*
 * Keeps downloaded files under the app's files directory in a "vallania" root with "cache" and
 * "persistent" subfolders, and mirrors each URL's parsed header data in an in-memory map. A URL
 * maps to a content file and a sibling "-header" file. existCache checks both files on disk,
 * parses the header into a DownloadModel, stores it in the map and then judges expiry and
 * completeness through isDownloadValid. existCacheSync applies the same judgement to the map
 * alone, so it answers false until something has stored a model for that URL. getCacheFileType
 * reads the same header file as JSON.
 */
package com.vallania.sdk.base.common.download;

import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.download.model.DownloadModel;
import com.vallania.sdk.base.common.download.utils.DownloadFileUtils;
import com.vallania.sdk.base.common.download.utils.DownloadModelParser;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.FileMover;
import com.vallania.sdk.base.common.util.StreamUtils;
import com.vallania.sdk.base.manager.TimeProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * On-disk cache under filesDir/vallania with "cache" and "persistent" subdirectories, plus an
 * in-memory map of parsed download models keyed by URL.
 */
public class FileCache {

    /**
     * Holds at most one model per URL: updateDownloadModel only stores a model whose own url
     * equals the key and removes the entry when given null, and existCacheSync reads nothing else.
     */
    public static final ConcurrentHashMap<String, DownloadModel> modelCache = new ConcurrentHashMap<>();

    /**
     * Builds filesDir/vallania from the held context and creates it when missing. Returns null if
     * getting the context or path throws, which makes the two subdirectory getters below fail into
     * their catch blocks and return null as well.
     */
    public static File getRootDir() {
        File rootDir = null;
        try {
            String rootPath = ContextHolder.getInstance().getContext().getFilesDir().getAbsolutePath() + File.separator + "vallania";
            rootDir = new File(rootPath);
            if(!rootDir.exists()){
                rootDir.mkdirs();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileCache] getRootDir Failed: " + e);
        }
        return rootDir;
    }

    public static File getPersistentDir() {
        try {
            String persistentPath = getRootDir().getAbsolutePath() + File.separator + "persistent";
            File persistentDir = new File(persistentPath);
            FileMover.ensureDirectory(persistentPath);
            return persistentDir;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileCache] getPersistentDir Failed: " + e);
        }
        return null;
    }

    public static File getCacheDir() {
        try {
            String cachePath = getRootDir().getAbsolutePath() + File.separator + "cache";
            File cacheDir = new File(cachePath);
            FileMover.ensureDirectory(cachePath);
            return cacheDir;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileCache] getFileDir Failed: " + e);
        }
        return null;
    }


    /**
     * Never touches the disk, so it is cheaper than existCache but can only answer true for URLs
     * whose model is already in modelCache; a null url makes containsKey throw, which the catch
     * turns into false.
     */
    public static boolean existCacheSync(int progress, String url) {
        try {
            if(!modelCache.containsKey(url)){
                return false;
            }
            DownloadModel downloadModel = modelCache.get(url);
            return isDownloadValid(downloadModel, progress);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileCache]  existCacheSync Failed: " + e);
        }
        return false;
    }

    /**
     * Synchronized on the class so that header parsing and the map update for one check finish
     * before another check starts. Both files must pass FileMover.isValid, and their modified
     * times are refreshed before parsing. The parsed model replaces the map entry, or removes it
     * if parsing yields null, before validity is decided.
     */
    public synchronized static boolean existCache(int progress, String url) {

        String message = "existCache, no cache, header or content not exists   url = ";
        try {
            boolean exists = false;
            File cacheFile = getCacheFile(url);
            File headerFile = getCacheFileWithSuffix(url, "-header");
            if(FileMover.isValid(headerFile) && FileMover.isValid(cacheFile)){
                DownloadFileUtils.updateModifiedTime(headerFile);
                DownloadFileUtils.updateModifiedTime(cacheFile);
                DownloadModel downloadModel = DownloadModelParser.parseModel(headerFile);
                updateDownloadModel(url, downloadModel);
                exists = isDownloadValid(downloadModel, progress);
            }else{
                message = message + url;
                VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM, message);
            }
            return exists;
        } catch (Exception e) {
            message = "existCache, no cache, e " + e + "   url = " + url;
            VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM, message);
        }
        return false;
    }

    public static boolean isDownloadValid(DownloadModel downloadModel, int targetProgress) {
        try {
            VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM, "isDownloadValid, downloadModel = " + downloadModel);
            if (downloadModel == null) {
                return false;
            }
            // Expiry applies only when both downloadTime and expireDuration are positive; e.g.
            // downloadTime 1000, expireDuration 500 and a current time of 1600 give 1500 < 1600,
            // so the entry counts as expired.
            if(downloadModel.downloadTime >0 && downloadModel.expireDuration>0
                    && (downloadModel.downloadTime + downloadModel.expireDuration < TimeProvider.instance.currentTimeMillis())){
                VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM, "isDownloadValid, no cache, cache file is timeout   url = " + downloadModel.url);
                return false;
            }
            // Truncates toward zero: 1023 of 2048 bytes is 49.95 percent, kept as 49, so a target
            // of 50 fails, while 2048 of 2048 gives exactly 100 and meets the 100 that
            // FileDownloadManager asks for.
            int current = (int) ((double) downloadModel.currentLength / downloadModel.totalLength * 100.0);
            boolean exists = current >= targetProgress;
            if (exists) {
                VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM, "isDownloadValid, has cache    url = " + downloadModel.url);
            } else {
                VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM, "isDownloadValid, no cache, currentProgress is less than target   url = " + downloadModel.url);
            }
            return exists;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileCache]  isDownloadValid Failed: " + e);
        }
        return false;
    }

    /**
     * Ignores empty URLs and skips a non-null model whose url differs from the key, so a header
     * describing another URL never lands under this key.
     */
    public static void updateDownloadModel(String url, DownloadModel downloadModel) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }

            if (downloadModel == null) {
                modelCache.remove(url);
            } else if (TextUtils.equals(url, downloadModel.url)) {
                modelCache.put(url, downloadModel);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileCache]  updateDownloadModel Failed: " + e);
        }

    }

    /**
     * Maps a URL to a path, touching the file system only through getCacheDir. A URL beginning
     * with "http" is split by DownloadFileUtils.parseUrl into path and name, giving
     * cacheDir/path+name+suffix; e.g. suffix "-header" turns the name "a.mp4" into "a.mp4-header".
     * Anything else is parsed as a Uri and its path is used directly. Returns null when the name
     * or Uri path is empty and an empty string on any exception; getCacheFileWithSuffix treats
     * both as no file.
     */
    public static String getFilePathWithSuffix(String url, String suffix) {
        File fileDir = getCacheDir();
        try{
            File file;
            if (url.startsWith("http")) {
                HashMap<String, String> map = DownloadFileUtils.parseUrl(url);
                String path = map.get("path");
                String name = map.get("name");
                if (TextUtils.isEmpty(name)) {
                    return null;
                }
                if (!TextUtils.isEmpty(suffix)) {
                    name += suffix;
                }
                file = new File(fileDir, path + name);
            } else {
                Uri uri = Uri.parse(url);
                if (TextUtils.isEmpty(uri.getPath())) {
                    return null;
                }
                if (TextUtils.isEmpty(suffix)) {
                    file = new File(uri.getPath());
                } else {
                    file = new File(uri.getPath() + "-header");
                }
            }
            return file.getPath();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileCache]  getFilePathWithSuffix Failed: " + e);
            return "";
        }

    }

    public static File getCacheFile(String url) {
        return getCacheFileWithSuffix(url,null);
    }

    /**
     * Returns null when no path can be derived, and otherwise calls
     * DownloadFileUtils.updateModifiedTime on every lookup, before the caller checks whether the
     * file is valid.
     */
    public static File getCacheFileWithSuffix(String url, String suffix){
        try{
            String filePath = getFilePathWithSuffix(url, suffix);
            if(TextUtils.isEmpty(filePath)){
                return null;
            }
            File file = new File(filePath);
            DownloadFileUtils.updateModifiedTime(file);
            return file;
        }catch (Exception err){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileCache]  getCacheFileWithSuffix Failed: " + err);
        }
        return null;
    }

    /**
     * Requires both the content file and its header file to pass FileMover.isValid, then reads the
     * header as a JSON object and returns its Content-Type entry. optString yields an empty string
     * when that key is absent; an empty header, a missing file or any read or parse error returns
     * null.
     */
    public static String getCacheFileType(String url) {
        File cacheFile = getCacheFile(url);
        File headerFile = getCacheFileWithSuffix(url, "-header");
        if (FileMover.isValid(cacheFile) && FileMover.isValid(headerFile)) {
            FileInputStream input = null;
            try {
                String headerContent = null;
                input = (headerFile != null && headerFile.exists()) ? new FileInputStream(headerFile) : null;
                if (input == null) {
                    return null;
                } else {
                    headerContent = StreamUtils.readString(input);
                }

                if (TextUtils.isEmpty(headerContent)) {
                    return null;
                } else {
                    String mimeType = new JSONObject(headerContent).optString("Content-Type");
                    return mimeType;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileCache]  getCacheFileType Failed: " + e);
            }
        } else {
            return null;
        }
        return null;
    }
}

/*
 * Maps a download url to an extraction directory under an "unzip" folder of the file cache root,
 * and extracts a downloaded zip into it. unzip serializes work for each url through a LockEntry
 * kept in cacheLocks, reference-counted so that releaseLock can drop the entry once no caller
 * holds it. Extraction goes into a sibling ".tmp" directory, which replaces the target by rename
 * only when it is non-empty, so a non-empty target is treated as a finished cache hit. After a
 * successful extraction or a cache hit, the downloaded file is removed from FileCache. Failures
 * found inside unzip are reported as an UnzipResult with an error code.
 */
package com.vallania.sdk.base.common.download;

import android.net.Uri;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.download.utils.DownloadUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.FileUtils;
import com.vallania.sdk.base.common.util.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadCache {

    /**
     * Shared instance: cacheLocks belongs to each instance, so callers that must serialize on the
     * same url have to go through this one.
     */
    public final static DownloadCache instance = new DownloadCache();
    //key:url
    public final ConcurrentHashMap<String, LockEntry> cacheLocks = new ConcurrentHashMap<>();

    /**
     * Returns "unzip" under the FileCache root and creates it if needed; returns null when the
     * root is unavailable, creation fails or anything throws.
     */
    public static File getRootDir() {
        try {
            File rootDir = FileCache.getRootDir();
            if (null == rootDir) {
                return null;
            }
            File dirUnzip = new File(rootDir, "unzip");
            if (dirUnzip.exists() || dirUnzip.mkdirs()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UnzipManager] getRootDir, dir=" + dirUnzip.getAbsolutePath());
                return dirUnzip;
            }
            return null;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("[UnzipManager] getRootDir failed: ", e));
            return null;
        }
    }

    public static File getUnzipDir(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            File root = getRootDir();
            if (null == root) {
                return null;
            }
            File dir = null;
            // 使用path,name
            if (url.startsWith("http")) {
                HashMap<String, String> map = DownloadUtils.parseUrl(url);
                String path = map.get("path");
                String name = map.get("name");
                if (!TextUtils.isEmpty(name)) {
                    dir = new File(root, (path == null ? "" : path) + (name == null ? "" : name));
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UnzipManager] getUnzipDir for http url, path=" + path + ", name=" + name + ", dir=" + dir);
                }
            } else {
                // 本地资源，使用 filename + hash(url)
                String filename = null;
                try {
                    String path = Uri.parse(url).getPath();
                    if (!TextUtils.isEmpty(path)) {
                        filename = new File(path).getName();
                    }
                } catch (Exception ignored) {
                }
                if (!TextUtils.isEmpty(filename)) {
                    File local = new File(root, "local");
                    dir = new File(local, filename + "_" + HashUtils.hash(url));
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UnzipManager] getUnzipDir for local url, name=" + filename + ", dir=" + dir);
                }
            }
            if (null == dir) {
                return null;
            }
            // 校验路径在根目录内，防止路径穿越
            try {
                String rootPath = root.getCanonicalPath();
                String dirPath = dir.getCanonicalPath();
                if (dirPath.equals(rootPath) || dirPath.startsWith(rootPath + File.separator)) {
                    return dir;
                }
            } catch (Exception ignored) {
            }
            return null;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UnzipManager] getUnzipDir failed: " + e + ", url=" + url);
            return null;
        }
    }

    /**
     * True only for an existing directory with at least one entry; unzip uses this both as its
     * cache-hit test and to check extracted output.
     */
    public static boolean isNonEmptyDir(File dir) {
        try {
            if (null == dir || !dir.exists() || !dir.isDirectory()) {
                return false;
            }
            File[] children = dir.listFiles();
            return null != children && children.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called once the zip content is in place; errors are logged rather than thrown.
     */
    public static void deleteDownloadCache(String url) {
        try {
            FileCache.deleteCacheFile(url);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UnzipManager] delete download cache after unzip success, url=" + url);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UnzipManager] delete download cache failed: " + e + ", url=" + url);
        }
    }

    /**
     * Reads the first four bytes and accepts the file only when all four were read and each
     * matches one of the fixed signature values; a short file or read error gives false.
     */
    public static boolean isZipFile(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] magic = new byte[4];
            int read = fis.read(magic);
            boolean isZip = read >= 4
                    && magic[0] == 0x50
                    && magic[1] == 0x4B
                    && (magic[2] == 0x03 || magic[2] == 0x05 || magic[2] == 0x07)
                    && (magic[3] == 0x04 || magic[3] == 0x06 || magic[3] == 0x08);
            fis.close();
            return isZip;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Depth-first: children go before their directory, because File.delete fails on a non-empty
     * directory. Results of delete are not checked.
     */
    public static void deleteDir(File dir) {
        if (null == dir || !dir.exists()) {
            return;
        }
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (null != children) {
                for (File child : children) {
                    deleteDir(child);
                }
            }
        }
        dir.delete();
    }

    public UnzipResult unzip(File zipFile, String url) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UnzipManager] unzip start, url=" + url + ", zipFile=" + zipFile);
        if (TextUtils.isEmpty(url)) {
            return new UnzipResult(false, "URL_EMPTY", "url is empty", null);
        }
        if (!zipFile.exists() || !zipFile.isFile()) {
            File dir = getUnzipDir(url);
            return new UnzipResult(false, "ZIP_FILE_INVALID", "zip file is invalid", dir);
        }

        LockEntry lockEntry;
        // Get-or-create and increment under the map monitor, so releaseLock from another thread
        // cannot remove this entry between lookup and use.
        synchronized (cacheLocks) {
            lockEntry = cacheLocks.get(url);
            if (null == lockEntry) {
                lockEntry = new LockEntry();
                cacheLocks.put(url, lockEntry);
            }
            lockEntry.refCount++;
        }
        // Locked after leaving the monitor, so calls for other urls are not blocked while this url
        // waits.
        lockEntry.lock.lock();
        try {
            File dir = getUnzipDir(url);
            if (null == dir) {
                return new UnzipResult(false, "UNZIP_DIR_UNAVAILABLE", "unzip target dir is unavailable", null);
            }
            // A non-empty target means an earlier call finished; the zip is not read again, the
            // dir's time is refreshed and the download is still deleted.
            if (isNonEmptyDir(dir)) {
                DownloadUtils.touch(dir);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UnzipManager] unzip cache hit, dir=" + dir);
                deleteDownloadCache(url);
                return new UnzipResult(true, null, null, dir);
            }

            if (!isZipFile(zipFile)) {
                if (dir.exists()) {
                    deleteDir(dir);
                }
                return new UnzipResult(false, "ZIP_FORMAT_INVALID", "file is not a zip", dir);
            }

            // Extracting into "<dir>.tmp" keeps partial output out of dir, where the cache-hit
            // check would accept it.
            File tempDir = new File(dir.getAbsolutePath() + ".tmp");
            // A temp dir left by an interrupted run is cleared first.
            if (tempDir.exists()) {
                deleteDir(tempDir);
            }
            if (!tempDir.exists() && !tempDir.mkdirs()) {
                return new UnzipResult(false, "UNZIP_DIR_UNAVAILABLE", "create temp unzip dir failed", dir);
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UnzipManager] unzip file to temp dir, tempDir=" + tempDir + ", targetDir=" + dir);
            try {
                FileUtils.unzipTo(zipFile, tempDir);
            } catch (Exception e) {
                if (tempDir.exists()) {
                    deleteDir(tempDir);
                }
                String errorCode;
                // The code is chosen by message text: a message containing "outside of the target
                // dir" gives ZIP_SECURITY_BLOCKED, anything else UNZIP_FAILED.
                if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("outside of the target dir")) {
                    errorCode = "ZIP_SECURITY_BLOCKED";
                } else {
                    errorCode = "UNZIP_FAILED";
                }
                return new UnzipResult(false, errorCode, "unzip failed: " + e.getMessage(), dir);
            }

            if (!isNonEmptyDir(tempDir)) {
                if (tempDir.exists()) {
                    deleteDir(tempDir);
                }
                if (dir.exists()) {
                    deleteDir(dir);
                }
                return new UnzipResult(false, "ZIP_FORMAT_INVALID", "zip has no valid content", dir);
            }

            // The old target is removed before the rename, since renaming onto an existing
            // directory can fail.
            if (dir.exists()) {
                deleteDir(dir);
            }
            File parentDir = dir.getParentFile();
            if (null != parentDir && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            // renameTo reports failure by returning false, not by throwing, so the temp dir is
            // cleaned up here.
            if (!tempDir.renameTo(dir)) {
                if (tempDir.exists()) {
                    deleteDir(tempDir);
                }
                return new UnzipResult(false, "UNZIP_FAILED", "rename temp unzip dir failed", dir);
            }

            DownloadUtils.touch(dir);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UnzipManager] unzip success, dir=" + dir);
            deleteDownloadCache(url);
            return new UnzipResult(true, null, null, dir);
        } catch (Exception e) {
            File dir = getUnzipDir(url);
            return new UnzipResult(false, "UNZIP_FAILED", "unzip exception: " + e.getMessage(), dir);
        } finally {
            // Unlock first, then drop the reference; an unlock error is ignored so releaseLock
            // still runs.
            try {
                lockEntry.lock.unlock();
            } catch (Exception ignored) {
            }
            releaseLock(url, lockEntry);
        }
    }

    /**
     * Decrements the count and removes the mapping once it reaches zero, but only if the url still
     * maps to this entry, so a different entry under the same url is never dropped.
     */
    public void releaseLock(String url, LockEntry lockEntry) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        synchronized (cacheLocks) {
            lockEntry.refCount--;
            if (lockEntry.refCount <= 0 && cacheLocks.get(url) == lockEntry) {
                cacheLocks.remove(url);
            }
        }
    }

    /** {@link #getUnzipDir} under the name other callers use. */
    public static File getUnzippedDir(String url) {
        return getUnzipDir(url);
    }

    /** The unzip cache is keyed by the zip's url. */
    public static String getUnzipKey(String url) {
        return url;
    }

    /** True when the zip of the url has a non-empty unzip dir. */
    public static boolean isUnzipped(String url) {
        return isNonEmptyDir(getUnzipDir(url));
    }
}

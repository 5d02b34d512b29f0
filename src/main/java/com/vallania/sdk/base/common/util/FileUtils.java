/*
 * File helpers: two ZIP extractors, existence and creation checks, a GIF URL test, and reading a
 * whole file as text. unzip writes the contents of every file entry to one fixed
 * ad_flow_config.json under the target directory, while unzipTo keeps each entry's own name and
 * folder structure. Both compare canonical paths and throw IOException for a path outside the
 * target directory, and entries already written stay on disk when that happens. The methods after
 * the marker comment only forward to the ones above.
 */
package com.vallania.sdk.base.common.util;

import android.net.Uri;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class FileUtils {

    /**
     * Fixed output name for unzip; entry names in the archive are not used to place files.
     */
    private static final String AD_FLOW_CONFIG_FILE_NAME = "ad_flow_config.json";

    public static void unzip(File file, File targetDir) throws IOException{
        if (!targetDir.exists()) {
            // The mkdirs result is ignored; if the directory cannot be made, opening the output
            // file later throws FileNotFoundException.
            targetDir.mkdirs();
        }
        try (ZipInputStream fZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            ZipEntry ze;
            while ((ze = fZip.getNextEntry()) != null) {
                // f is the same path for every entry, so each file entry reopens and truncates it,
                // and only the bytes of the last file entry remain.
                File f = new File(targetDir, AD_FLOW_CONFIG_FILE_NAME);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handle unzip, file = " + f);
                // 安全处理：规范化路径并验证不逃逸出目标目录
                String targetDirPath = targetDir.getCanonicalPath();
                String filePath;
                filePath = f.getCanonicalPath();

                // 防止路径遍历攻击：检查文件路径是否在目标目录内
                if (!filePath.startsWith(targetDirPath + File.separator)) {
                    throw new IOException("Entry is outside of the target dir: " + ze.getName());
                }

                if (ze.isDirectory()) {
                    // A folder entry has nothing to write, and f is the config file's path, not a
                    // folder to create.
                } else {
                    // 创建父目录
                    File parent = f.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }

                    // 写入文件 - 直接写入目标文件路径
                    try (BufferedOutputStream  fos = new BufferedOutputStream(new FileOutputStream(f))) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies exactly one entry.
                        while ((bytesRead = fZip.read(buffer)) > 0) {
                            fos.write(buffer, 0, bytesRead);
                        }
                    }
                }
                fZip.closeEntry();
            }
        }
    }

    // 检查文件是否存在
    public static boolean fileExists(File file) {
        if (file == null) {
            return false;
        }
        try {
            // exists can throw SecurityException; that and any other exception are read as
            // "missing".
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }


    // 确保文件存在（不存在则创建文件，并创建父目录）
    public static boolean ensureFile(File file) {
        if (file == null) {
            return false;
        }
        try {
            if (file.exists()) {
                // An existing path counts as success even when it is a directory.
                return true;
            }

            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    return false;
                }
            }

            // createNewFile returns false if the file appeared after the exists check, so a
            // concurrent creator makes this call return false.
            return file.createNewFile();
        } catch (Exception e) {
            return false;
        }
    }

    // 确保目录存在（不存在则创建目录）
    public static void ensureDirectory(String pathname) {
        File file;
        try {
            // new File(null) throws NullPointerException, so a null pathname returns silently.
            file = new File(pathname);
        } catch (Exception e) {
            return;
        }

        try {
            if (!file.exists()) {
                // The mkdirs result is dropped, so callers get no signal when creation fails.
                file.mkdirs();
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean isGifUrl(String url) {
        if (url == null) return false;
        try {
            Uri uri = Uri.parse(url);
            // Only the last path segment is tested, so a query string does not hide the extension:
            // "/img/a.GIF?w=2" gives segment "a.GIF" and true. Lowercasing in Locale.US keeps
            // locale-specific case rules out of the comparison.
            String path = uri.getLastPathSegment();
            if (path == null) return false;
            return path.toLowerCase(Locale.US).endsWith(".gif");
        } catch (Exception e) {
            return false;
        }
    }

    // ======== the names other callers use ========

    public static void createDir(File dir) {
        // A null dir is ignored, with no exception.
        if (dir != null) {
            ensureDirectory(dir.getPath());
        }
    }

    public static boolean isValid(File file) {
        return fileExists(file);
    }

    public static boolean isValidFile(File file) {
        return fileExists(file);
    }

    /** A GIF url counts as unusable for a static image. */
    public static boolean isInvalidPath(String url) {
        return isGifUrl(url);
    }

    /** Installs a downloaded ad flow config archive into dir, as unzip does. */
    public static void saveToDir(File file, File dir) throws IOException {
        unzip(file, dir);
    }

    /** Whole file as UTF-8 text. */
    public static String readText(File file) throws IOException {
        // readStreamAsString closes the stream and try-with-resources closes it again; closing an
        // already closed stream has no effect.
        try (FileInputStream in = new FileInputStream(file)) {
            return StreamUtils.readStreamAsString(in);
        }
    }

    /**
     * Extracts every entry of the archive under targetDir, keeping entry names; an entry that
     * would land outside targetDir is refused.
     */
    public static void unzipTo(File file, File targetDir) throws IOException {
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        // Resolved once before the loop, whereas unzip resolves it again for each entry.
        String targetDirPath = targetDir.getCanonicalPath();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            ZipEntry ze;
            while ((ze = zip.getNextEntry()) != null) {
                File f = new File(targetDir, ze.getName());
                // For example, an entry "../x.txt" resolves into targetDir's parent, fails the
                // prefix test and stops the whole extraction; an entry resolving to targetDir
                // itself also fails, because the trailing separator is required.
                if (!f.getCanonicalPath().startsWith(targetDirPath + File.separator)) {
                    throw new IOException("Entry is outside of the target dir: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    // Parents of file entries are also created below, so archives without
                    // directory entries still extract.
                    f.mkdirs();
                } else {
                    File parent = f.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = zip.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
                zip.closeEntry();
            }
        }
    }
}

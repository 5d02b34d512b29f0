package com.vallania.sdk.base.common.download;

import java.io.File;

/**
 * The unzip checks of {@link DownloadCache} under the names the asset check uses: a zip counts
 * once it is unpacked into a non-empty directory.
 */
public final class ZipUtils {
    public static final ZipUtils INSTANCE = new ZipUtils();

    private ZipUtils() {
    }

    /** {@link DownloadCache#getUnzipDir}: the directory the zip at url unpacks into. */
    public File getZipFile(String url) {
        return DownloadCache.getUnzipDir(url);
    }

    /** {@link DownloadCache#isNonEmptyDir}. */
    public static boolean isZipValid(File unzipDir) {
        return DownloadCache.isNonEmptyDir(unzipDir);
    }
}

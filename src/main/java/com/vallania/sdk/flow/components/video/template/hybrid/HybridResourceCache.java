package com.vallania.sdk.flow.components.video.template.hybrid;

import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unzipped hybrid template directories (holding index.html), keyed by their zip URL; AdController
 * registers them after the download, the templates render only what is registered here.
 */
public final class HybridResourceCache {

    public static final HybridResourceCache INSTANCE = new HybridResourceCache();
    public static final HybridResourceCache instance = INSTANCE;

    public final ConcurrentHashMap<String, File> cachedFiles = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, File> cache = cachedFiles;
    public final ConcurrentHashMap<String, File> files = cachedFiles;

    /**
     * The registered directory (the template root the page loader reads index.html from), or null
     * when the URL is empty, not registered or its index.html is gone.
     */
    public File getLoadableFile(String zipUrl) {
        if (TextUtils.isEmpty(zipUrl)) {
            return null;
        }
        File dir = cachedFiles.get(zipUrl);
        if (dir == null) {
            return null;
        }
        File index = new File(dir, "index.html");
        return index.exists() ? dir : null;
    }
}

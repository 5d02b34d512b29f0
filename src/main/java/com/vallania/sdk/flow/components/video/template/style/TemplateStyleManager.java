/*
 * Loads an ad's template style from its downloaded, unzipped directory and backfills missing
 * orientations from a bundled default asset. loadTemplateStyle gets the unzip directory from
 * DownloadCache, uses prepareDataJson (helped by findJsonFile and copyFile) to place a data.json
 * at the top of it, reads it with readFile and readStream, and parses it with TemplateStyleParser.
 * Every failure path returns getFallbackStyle, which builds new maps holding copy() results of the
 * default entries. loadDefaultStyle parses the asset at most once per successful cache and stores
 * it in cachedDefaultStyle, which both the merge and the fallback read.
 */
package com.vallania.sdk.flow.components.video.template.style;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.download.DownloadCache;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ControlStyle;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.video.template.style.model.ComponentStyle;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;
import com.vallania.sdk.flow.components.video.template.style.model.WidgetStyle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Responsible for finding the data.json file in the template download directory, parsing styles by
 * orientation, and filling orientations missing from it with the embedded default.json.
 */
public final class TemplateStyleManager {

    /**
     * Shared instance; cachedDefaultStyle lives on it, so all callers going through INSTANCE share
     * one cached default.
     */
    public static final TemplateStyleManager INSTANCE = new TemplateStyleManager();

    /**
     * Caches the parsed default.json.
     */
    public final AtomicReference<TemplateStyle> cachedDefaultStyle = new AtomicReference<>();

    /**
     * Loads the downloaded template style of the response. Orientations missing from it are filled from
     * default.json; on failure a copy of the default style is returned.
     *
     * @param response Contains the template style download URL and template style id.
     * @return Completed style object, guaranteed not null.
     */
    public final TemplateStyle loadTemplateStyle(AdResponse response) {
        String zipUrl = response.getTemplateStyleUrl();
        String styleId = response.getTemplateStyleId();
        // Both a null and an empty URL mean no downloaded style, so the default copy is returned
        // without touching the disk.
        if (TextUtils.isEmpty(zipUrl)) {
            return getFallbackStyle(styleId);
        }
        try {
            // prepareDataJson yields null when the directory is absent or holds no .json file
            // anywhere beneath it.
            File jsonFile = prepareDataJson(DownloadCache.getUnzipDir(zipUrl));
            if (jsonFile == null) {
                return getFallbackStyle(styleId);
            }
            // readFile returns an empty string instead of throwing, so a read failure reaches the
            // parser and is caught by the null check below.
            String json = readFile(jsonFile);
            TemplateStyle remote = TemplateStyleParser.parse(json, styleId);
            if (remote == null) {
                return getFallbackStyle(styleId);
            }
            // Never null: it returns the cached style, a parsed style or an empty TemplateStyle.
            TemplateStyle defaults = loadDefaultStyle();
            // Completion logic: an orientation missing entirely from the downloaded file takes copies of the entries
            // defined for it in the local default.json.
            if (!remote.componentStyles.containsKey(Orientation.PORTRAIT)) {
                // Backfill runs only when the whole orientation is absent; if the downloaded file
                // defines PORTRAIT with one component, no default PORTRAIT components are added.
                Map<String, ComponentStyle> portraitDefaults = defaults.componentStyles.get(Orientation.PORTRAIT);
                if (portraitDefaults != null) {
                    for (Map.Entry<String, ComponentStyle> entry : portraitDefaults.entrySet()) {
                        ComponentStyle defaultComponent = entry.getValue();
                        // Default entries with a null value or a null id are skipped, and copies
                        // are keyed by their own id rather than the default map's key.
                        ComponentStyle missingComponent = defaultComponent != null ? defaultComponent.copy() : null;
                        if (missingComponent != null && missingComponent.id != null) {
                            Map<String, ComponentStyle> remoteMap = remote.componentStyles.get(Orientation.PORTRAIT);
                            // The map is created lazily, so if every default entry is skipped the
                            // orientation stays absent from the result.
                            if (remoteMap == null) {
                                remoteMap = new HashMap<>();
                                remote.componentStyles.put(Orientation.PORTRAIT, remoteMap);
                            }
                            remoteMap.put(missingComponent.id, missingComponent);
                        }
                    }
                }
            }
            // Same rule for LANDSCAPE; only componentStyles are backfilled, primary, secondary and
            // widget properties are left as parsed.
            if (!remote.componentStyles.containsKey(Orientation.LANDSCAPE)) {
                Map<String, ComponentStyle> landscapeDefaults = defaults.componentStyles.get(Orientation.LANDSCAPE);
                if (landscapeDefaults != null) {
                    for (Map.Entry<String, ComponentStyle> entry : landscapeDefaults.entrySet()) {
                        ComponentStyle defaultComponent = entry.getValue();
                        ComponentStyle missingComponent = defaultComponent != null ? defaultComponent.copy() : null;
                        if (missingComponent != null && missingComponent.id != null) {
                            Map<String, ComponentStyle> remoteMap = remote.componentStyles.get(Orientation.LANDSCAPE);
                            if (remoteMap == null) {
                                remoteMap = new HashMap<>();
                                remote.componentStyles.put(Orientation.LANDSCAPE, remoteMap);
                            }
                            remoteMap.put(missingComponent.id, missingComponent);
                        }
                    }
                }
            }
            return remote;
        } catch (Throwable t) {
            // Any Throwable, including parser errors, is logged and turned into the default copy,
            // so this method does not throw from the work inside the try.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("TemplateStyleManager load template style failed: ", t));
            return getFallbackStyle(styleId);
        }
    }

    /**
     * Builds a deep copy of the embedded default.json style, used when the downloaded style cannot be loaded.
     */
    public final TemplateStyle getFallbackStyle(String styleId) {
        // Returns a new TemplateStyle each call; the cached default itself is never handed out
        // here.
        TemplateStyle defaults = loadDefaultStyle();
        TemplateStyle result = new TemplateStyle();

        // Deep copy the baseline attributes of already parsed default.json.
        for (Map.Entry<Orientation, Map<String, ComponentStyle>> entry : defaults.componentStyles.entrySet()) {
            Map<String, ComponentStyle> newMap = new HashMap<>();
            for (Map.Entry<String, ComponentStyle> sub : entry.getValue().entrySet()) {
                // Null values are kept as null under the same key, so the key set matches the
                // default.
                newMap.put(sub.getKey(), sub.getValue() != null ? sub.getValue().copy() : null);
            }
            result.componentStyles.put(entry.getKey(), newMap);
        }

        for (Map.Entry<Orientation, ControlStyle> entry : defaults.primaryProperties.entrySet()) {
            result.primaryProperties.put(entry.getKey(), entry.getValue() != null ? entry.getValue().copy() : null);
        }

        for (Map.Entry<Orientation, ControlStyle> entry : defaults.secondaryProperties.entrySet()) {
            result.secondaryProperties.put(entry.getKey(), entry.getValue() != null ? entry.getValue().copy() : null);
        }

        for (Map.Entry<Orientation, WidgetStyle> entry : defaults.widgetStyles.entrySet()) {
            WidgetStyle copyStyle = null;
            if (entry.getValue() != null) {
                // A widget style is rebuilt by copying each property; a null widget style stays
                // null under its orientation.
                copyStyle = new WidgetStyle();
                for (Map.Entry<String, ControlStyle> widgetSub : entry.getValue().properties.entrySet()) {
                    copyStyle.properties.put(widgetSub.getKey(),
                            widgetSub.getValue() != null ? widgetSub.getValue().copy() : null);
                }
            }
            result.widgetStyles.put(entry.getKey(), copyStyle);
        }

        if (TextUtils.isEmpty(styleId)) {
            // do nothing.
        }
        return result;
    }

    /**
     * Returns the cached default, parsing the bundled asset on the first call that has an
     * application context.
     */
    public final TemplateStyle loadDefaultStyle() {
        TemplateStyle cached = cachedDefaultStyle.get();
        if (cached != null) {
            return cached;
        }
        Context context = AppContextHolder.getInstance().getContext();
        if (context == null) {
            // This empty style is not cached, so a later call made once the context is available
            // can still load the asset.
            return new TemplateStyle();
        }
        try {
            InputStream is = context.getAssets().open("vallania/template_styles/default.json");
            String json = readStream(is);
            TemplateStyle style = TemplateStyleParser.parse(json, "default");
            if (style != null) {
                // compareAndSet keeps only the first stored style if two threads parse at once,
                // though each caller returns the instance it parsed.
                cachedDefaultStyle.compareAndSet(null, style);
                return style;
            }
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("TemplateStyleManager read default style failed: ", t));
        }
        TemplateStyle empty = new TemplateStyle();
        // A missing or unparseable asset caches an empty style, so later calls do not retry the
        // asset; this call returns its own empty instance even if another thread stored one first.
        cachedDefaultStyle.compareAndSet(null, empty);
        return empty;
    }

    /**
     * Returns data.json directly inside the directory. If it is missing, the first .json file found under the
     * directory is moved there. Returns null when no data.json can be prepared, so the caller falls back to
     * default.json.
     */
    public static File prepareDataJson(File assetsDir) {
        if (assetsDir == null || !assetsDir.exists() || !assetsDir.isDirectory()) {
            return null;
        }
        File direct = new File(assetsDir, "data.json");
        // An existing top-level data.json is used as is, with no search.
        if (direct.isFile()) {
            return direct;
        }
        File found = findJsonFile(assetsDir);
        if (found == null) {
            return null;
        }
        if (!found.isFile()) {
            return null;
        }
        if (found.equals(direct)) {
            return found;
        }
        try {
            File parent = direct.getParentFile();
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            // Moving is tried first; if the rename fails, the content is copied and the source
            // deleted, and the ignored delete result means the source may remain.
            if (found.renameTo(direct)) {
                return direct;
            }
            if (copyFile(found, direct)) {
                //noinspection ResultOfMethodCallIgnored
                found.delete();
                return direct;
            }
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("TemplateStyleManager rename data.json failed: ", t));
        }
        // Reached when both rename and copy fail or an exception is thrown; a partly written
        // data.json may then be left behind.
        return null;
    }

    /**
     * Finds a .json file directly in the directory, then searches its subdirectories; null if none is found.
     */
    public static File findJsonFile(File dir) {
        // listFiles returns null when the path is not a directory or cannot be listed, which ends
        // this branch of the search.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return null;
        }
        // Files at the current level win over anything in subdirectories: with dir/y.json and
        // dir/a/x.json, y.json is returned. Among siblings the pick follows listFiles order, which
        // is not sorted.
        for (File child : children) {
            if (child == null) {
                continue;
            }
            if (child.isFile() && child.getName().endsWith(".json")) {
                return child;
            }
        }
        for (File child : children) {
            if (child == null) {
                continue;
            }
            if (child.isDirectory()) {
                // Depth-first: the first subdirectory holding a match anywhere beneath it ends the
                // search.
                File sub = findJsonFile(child);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when every byte was written and the destination exists as a file; any
     * failure is logged and yields false.
     */
    public static boolean copyFile(File src, File dst) {
        try (FileInputStream in = new FileInputStream(src);
                FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            return dst.isFile();
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("TemplateStyleManager copy data.json failed: ", t));
            return false;
        }
    }

    public static String readFile(File file) {
        // A missing file gives an empty string rather than an exception.
        if (!file.exists()) {
            return "";
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            return readStream(fis);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("TemplateStyleManager read file failed: ", t));
            return "";
        }
    }

    public static String readStream(InputStream is) {
        if (is == null) {
            return "";
        }
        // The caller's stream is closed here by try-with-resources, which is how the asset stream
        // opened in loadDefaultStyle gets closed.
        try (InputStream input = is; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            // Bytes are decoded once after reading everything, so a multi-byte UTF-8 character
            // split across two 1024-byte reads still decodes correctly.
            return bos.toString(StandardCharsets.UTF_8.name());
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("TemplateStyleManager read stream failed: ", t));
            return "";
        }
    }
}

/*
 * Builds the JavaScript injected into an MRAID web view: an MRAID_ENV object with app id,
 * advertising id, tracking and COPPA flags, followed by the bundled MRAID script. Scripts are read
 * from app assets and cached in static fields shared by all callers, and caching one version
 * blanks the other.
 */
package com.vallania.sdk.base.common.mraid;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.authority.AuthorityManager;
import com.vallania.sdk.base.common.metadata.MetadataManager;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.manager.NetworkManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public abstract class MraidScriptLoader {

    public static String mraidV1Script = "";
    public static String mraidV2Script = "";

    public static String buildEnvScript(Context context) {
        loadScripts(context, true);
        String packageName = context != null ? context.getPackageName() : "";
        if (TextUtils.isEmpty(packageName)) {
            packageName = "";
        }
        String ifa = "";
        // The advertising id is read only when NetworkManager is enabled and metadata exists;
        // otherwise ifa stays empty, which also makes limitAdTracking true.
        if (NetworkManager.instance.isEnabled() && MetadataManager.instance != null) {
            ifa = MetadataManager.instance.deviceMetaData.cachedAdvertisingId;
        }
        AuthorityManager.getInstance();
        boolean coppa = PrefKeys.COPPA.get().intValue() == 1;
        boolean lat = TextUtils.isEmpty(ifa);
        // The multiline regex strips lines beginning with // that are followed by a newline, so
        // such a line at the very end with no newline is kept.
        return "var MRAID_ENV = {\n" +
                "        version: \"3.0\",\n" +
                "        sdk: \"vallania\",\n" +
                "        sdkVersion: \"2.0.5.0\",\n" +
                "        appId: \"" + packageName + "\",\n" +
                "        ifa: \"" + ifa + "\",\n" +
                "        limitAdTracking: " + lat + ",\n" +
                "        coppa: " + coppa + ",\n" +
                "        androidExpandFixBug: 1\n" +
                "    };\n" +
                "    window.MRAID_ENV = MRAID_ENV;\n" +
                "    window.mraidEnv = MRAID_ENV;\n" + mraidV2Script.replaceAll("(?m)^//.*(?=\\n)", "");
    }

    public static void loadScripts(Context context, boolean mraidV2) {
        if (mraidV2) {
            // The asset is read only while the cache is empty, so a failed read, which returns an
            // empty string, is tried again on the next call.
            if (TextUtils.isEmpty(mraidV2Script)) {
                mraidV2Script = readAsset(context, "mraid_v2.js");
            }
            if (!TextUtils.isEmpty(mraidV2Script)) {
                mraidV1Script = "";
            }
        } else {
            if (TextUtils.isEmpty(mraidV1Script)) {
                mraidV1Script = readAsset(context, "mraid_v1.js");
            }
            if (!TextUtils.isEmpty(mraidV1Script)) {
                mraidV2Script = "";
            }
        }
    }

    public static String readAsset(Context context, String assetName) {
        try (InputStream stream = context.getAssets().open(assetName)) {
            // Sizes the buffer from available() and reads once, decoding as UTF-8; any error,
            // including a missing asset or null context, yields an empty string.
            byte[] buffer = new byte[stream.available()];
            //noinspection ResultOfMethodCallIgnored
            stream.read(buffer);
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return "";
        }
    }
}

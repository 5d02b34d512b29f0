/*
 * Prepares values for a hybrid HTML template: escapeValue turns a map entry into text that cannot
 * close a surrounding script tag or break a JavaScript string, and replacePlaceholder writes a
 * value over every occurrence of a marker.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.inject;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.LinkedHashMap;

public abstract class HybridDataInjector {

    /**
     * A missing, null or empty entry yields the four-letter text null, and a value that is not a
     * String throws ClassCastException at the cast.
     */
    public static String escapeValue(String key, LinkedHashMap data) {
        final String val = (String) data.get(key);
        if (TextUtils.isEmpty(val)) return "null";
        return val.replace("<", "\\u003C")
                .replace(">", "\\u003E")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public static String replacePlaceholder(String html, String placeholder, String value) {
        if (html == null || html.indexOf(placeholder) < 0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridDataInjector] placeholder NOT found: ".concat(placeholder));
            return html;
        }

        StringBuilder sb = new StringBuilder(html.length());
        int i = 0;

        while (true) {
            int idx = html.indexOf(placeholder, i);
            if (idx < 0) break;

            sb.append(html, i, idx)
                    .append(value);

            // Example: a{X}b{X} with marker {X} and value 1 gives a1b1; scanning resumes after
            // each marker in the original text, so inserted text is never rescanned.
            i = idx + placeholder.length();
        }

        sb.append(html.substring(i));
        return sb.toString();
    }

}

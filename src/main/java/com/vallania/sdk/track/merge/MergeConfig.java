/*
 * Reads merge settings from the shared settings response and falls back to defaults whenever a
 * setting is missing or reading it throws. getMergeMax sizes batches, and isWhitelisted picks the
 * events that skip merging.
 */
package com.vallania.sdk.track.merge;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;

public abstract class MergeConfig {

    public static int getMergeMax() {
        try {
            int v = SettingsHolder.instance.response.mergeMax;
            // A zero or negative setting becomes 100, the same default used when reading fails.
            return v > 0 ? v : 100;
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportConfig getMergeMax failed", th);
            return 100;
        }
    }

    public static boolean isWhitelisted(String eventName) {
        try {
            String whitelist;
            try {
                whitelist = SettingsHolder.instance.response.mergeWlist;
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportConfig getMergeWhitelist failed", th);
                whitelist = null;
            }
            // A missing list is treated as empty, so every name is then reported as not listed.
            if (whitelist == null) {
                whitelist = "";
            }
            try {
                if (!TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(whitelist)) {
                    // The list is comma-separated, and entries are trimmed before an exact,
                    // case-sensitive match: with "open, click", "click" matches but "Click" does
                    // not.
                    for (String str : whitelist.split(",")) {
                        if (str != null && eventName.equals(str.trim())) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportConfig isInWhitelist failed", th);
                return false;
            }
        } catch (Throwable th2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportConfig isWhitelistEvent failed", th2);
            return false;
        }
    }
}

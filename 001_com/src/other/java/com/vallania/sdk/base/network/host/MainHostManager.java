/*
 * Keeps an ordered list of API hosts to try and remembers the last host that answered
 * successfully. buildHostQueue reads the remote host string and backup flag from SettingsHolder
 * and hands them to buildQueueFromRaw, which merges remote hosts, the built-in online host and
 * optional backup hosts into a deduplicated list of normalized values, moving the remembered host
 * to the front. markHostSuccess stores that host in Prefs.store, and onSdkInit and
 * onAppSettingUpdated call pruneLastSuccess so that a stale value is cleared before it can be
 * promoted. Every method catches Throwable, logs it and returns a fallback value instead of
 * throwing.
 */
package com.vallania.sdk.base.network.host;

import android.text.TextUtils;

import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefWriter;
import com.vallania.sdk.base.common.prefs.Prefs;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 主域名管理器
 *
 * 同一时刻仅维护一个 lastSuccess。
 * 持久化存储 APP 当前成功访问的 baseUrl，并构建域名请求队列。
 */
public abstract class MainHostManager {

    /**
     * 构建域名请求队列
     *
     * 顺序：
     * 1. AdSettings.sdk_server_host
     * 2. CommonConstants 内置兜底域名
     * 3. CommonConstants 备用域名（可通过配置关闭）
     * 4. lastSuccess 域名移到队首
     */
    public static List<String> buildHostQueue() {
        // Declared outside the try so it stays defined for the whole method; the catch path does
        // not use it.
        String rawServerHost = "";
        try {
            AdSettings settings = SettingsHolder.settings;
            // With no settings loaded yet the remote part of the queue is built from an empty
            // string.
            rawServerHost = settings != null ? settings.getSdkServerHost() : "";
            // Missing settings count as backups enabled, so the queue still holds more than the
            // single online host.
            boolean backupEnabled = settings == null || settings.isBackupEnabled();
            String lastSuccess = getLastSuccess();
            List<String> queue = buildQueueFromRaw(rawServerHost, backupEnabled, lastSuccess);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [MainHostManager] buildQueue raw=" + rawServerHost +
                            ", enableBackup=" + backupEnabled +
                            ", lastSuccess=" + lastSuccess +
                            ", queue=" + queue);
            return queue;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostManager] buildQueue failed: ", e));
            try {
                // The first fallback is a one-element list from CommonConstants.getHost(), not the
                // online and backup hosts used by buildQueueFromRaw.
                return Collections.singletonList(CommonConstants.getHost());
            } catch (Throwable fallbackError) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [MainHostManager] buildQueue fallback failed: ", fallbackError));
                // An empty list is the last resort, so callers must handle having no host to try.
                return Collections.emptyList();
            }
        }
    }

    /**
     * Builds the request host queue from the raw server host string.
     */
    public static List<String> buildQueueFromRaw(String rawServerHost,
                                                 boolean enableBackup,
                                                 String lastSuccess) {
        try {
            // Remote hosts go first, in the order parseHosts returns them.
            List<String> remoteHosts = HostUtils.parseHosts(rawServerHost);
            ArrayList<String> queue = new ArrayList<String>();
            for (int i = 0; i < remoteHosts.size(); i++) {
                // appendUnique normalizes each entry and drops duplicates, so later equality
                // checks against normalized values are consistent.
                appendUnique(queue, remoteHosts.get(i));
            }

            // The online host is appended after the remote hosts and is skipped if a remote entry
            // already normalizes to the same value.
            appendUnique(queue, CommonConstants.getOnlineHost());
            if (enableBackup) {
                appendBackupHosts(queue);
            }

            String lastSuccessNormalized = HostUtils.normalizeHost(lastSuccess);
            if (!TextUtils.isEmpty(lastSuccessNormalized)) {
                // lastSuccess is only reordered, never inserted: if it is not in the queue (index
                // -1) the queue stays as built. For example [a, b, c] with lastSuccess c becomes
                // [c, a, b], while lastSuccess d leaves [a, b, c].
                int index = indexOfExact(queue, lastSuccessNormalized);
                // Index 0 is skipped because the host is already first.
                if (index > 0) {
                    queue.remove(index);
                    queue.add(0, lastSuccessNormalized);
                }
            }
            return queue;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostManager] buildQueue(raw) failed: ", e));
            try {
                // This fallback leaves out the remote hosts and the lastSuccess reordering,
                // keeping only the local hosts.
                ArrayList<String> fallback = new ArrayList<String>();
                appendUnique(fallback, CommonConstants.getOnlineHost());
                if (enableBackup) {
                    appendBackupHosts(fallback);
                }
                return fallback;
            } catch (Throwable fallbackError) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [MainHostManager] buildQueue(raw) fallback failed: ", fallbackError));
                return Collections.emptyList();
            }
        }
    }

    /**
     * 标记当前域名请求成功
     *
     * 将规范化后的 baseUrl 保存为 lastSuccess。
     */
    public static void markHostSuccess(String baseUrl) {
        try {
            String baseUrlNormalized = HostUtils.normalizeHost(baseUrl);
            // An empty normalized value is not stored, so a bad input never overwrites the current
            // lastSuccess.
            if (TextUtils.isEmpty(baseUrlNormalized)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [MainHostManager] markHostSuccess skip, invalid baseUrl=".concat(baseUrl));
                return;
            }
            // The normalized form is stored, which is the same form buildQueueFromRaw and
            // pruneLastSuccess compare against.
            PrefWriter.write(Prefs.store, baseUrlNormalized);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [MainHostManager] markHostSuccess lastSuccess=" + baseUrlNormalized);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostManager] markHostSuccess failed: ", e));
        }
    }

    public static String getLastSuccess() {
        try {
            String url = (String) Prefs.store.get();
            // A missing value and a failed read both come back as the empty string, which the
            // callers treat as "no lastSuccess".
            return url != null ? url : "";
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostManager] getLastSuccess failed: ", e));
            return "";
        }
    }

    public static void clearLastSuccess() {
        try {
            // Clearing writes an empty string, so getLastSuccess returns "" and the isEmpty checks
            // elsewhere treat it as absent.
            PrefWriter.write(Prefs.store, "");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostManager] clearLastSuccess");
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostManager] clearLastSuccess failed: ", e));
        }
    }

    public static void onSdkInit() {
        try {
            AdSettings settings = SettingsHolder.settings;
            String rawServerHost = settings != null ? settings.getSdkServerHost() : "";
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [MainHostManager] onSdkInit prune, sdk_server_host=" +
                            rawServerHost + ", lastSuccess=" + getLastSuccess());
            // Checks the stored host against the remote host list that is current at startup.
            pruneLastSuccess(rawServerHost);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostManager] onSdkInit failed: ", e));
        }
    }

    public static void onAppSettingUpdated(AppSettings oldSettings, AppSettings newSettings) {
        try {
            String oldHost = oldSettings != null ? oldSettings.getSdkServerHost() : "";
            String newHost = newSettings != null ? newSettings.getSdkServerHost() : "";
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [MainHostManager] onAppSettingUpdated" +
                            (TextUtils.equals(oldHost, newHost) ? " sdk_server_host unchanged"
                                    : " sdk_server_host changed") +
                            ", old=" + oldHost +
                            ", new=" + newHost +
                            ", lastSuccess=" + getLastSuccess());
            // Pruning runs against the new host string whether or not it changed; the
            // changed/unchanged flag only affects the log.
            pruneLastSuccess(newHost);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostManager] onAppSettingUpdated failed: ", e));
        }
    }

    /**
     * Rule A: lastSuccess must belong to the current remote host queue.
     * If sdk_server_host is empty, or the list no longer contains lastSuccess,
     * clear lastSuccess.
     *
     * A lastSuccess that is one of the local fallback hosts (CommonConstants)
     * is always cleared, since those are not part of the remote host queue.
     */
    public static void pruneLastSuccess(String rawServerHost) {
        try {
            String lastSuccess = getLastSuccess();
            // Nothing stored, so there is nothing to check or clear.
            if (TextUtils.isEmpty(lastSuccess)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [MainHostManager] pruneLastSuccess skip, lastSuccess empty");
                return;
            }

            String lastSuccessNormalized = HostUtils.normalizeHost(lastSuccess);
            if (TextUtils.isEmpty(lastSuccessNormalized)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [MainHostManager] pruneLastSuccess clear, invalid last=".concat(lastSuccess));
                // A stored value that normalizes to empty cannot match any queue entry, so it is
                // removed.
                clearLastSuccess();
                return;
            }

            // This check runs before the remote-list check, so a built-in host is cleared even if
            // the remote list also contains it.
            if (isLocalFallbackHost(lastSuccessNormalized)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [MainHostManager] pruneLastSuccess clear, last is local fallback=" +
                                lastSuccessNormalized);
                clearLastSuccess();
                return;
            }

            List<String> remoteHosts = HostUtils.parseHosts(rawServerHost);
            // Matching uses List.contains, so it is an exact equals between the normalized
            // lastSuccess and each parsed host.
            if (!remoteHosts.contains(lastSuccessNormalized)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [MainHostManager] pruneLastSuccess clear, not in remote" +
                                ", last=" + lastSuccessNormalized +
                                ", remote=" + remoteHosts);
                clearLastSuccess();
                return;
            }

            // Reaching here means the value is non-empty, valid, not built-in and still listed
            // remotely, so it stays stored.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [MainHostManager] pruneLastSuccess keep last=" + lastSuccessNormalized);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostManager] pruneLastSuccess failed: ", e));
        }
    }

    static boolean isLocalFallbackHost(String url) {
        try {
            // Comparison is an exact equals on the given string; a null url throws here and ends
            // in the catch, giving false.
            if (url.equals(CommonConstants.getOnlineHost())) {
                return true;
            }
            List<String> backups = CommonConstants.getBackupHosts();
            for (int i = 0; i < backups.size(); i++) {
                if (url.equals(backups.get(i))) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [MainHostManager] isLocalFallbackHost failed: " + e);
            return false;
        }
    }

    public static void appendBackupHosts(ArrayList<String> queue) {
        try {
            // If reading or iterating the backups fails partway, hosts appended before the failure
            // stay in the queue.
            List<String> backups = CommonConstants.getBackupHosts();
            for (int i = 0; i < backups.size(); i++) {
                appendUnique(queue, backups.get(i));
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostManager] appendBackupHosts failed: ", e));
        }
    }

    public static void appendUnique(ArrayList<String> target, String value) {
        try {
            // Values are stored only in normalized form; a value that normalizes to empty is
            // dropped.
            String normalized = HostUtils.normalizeHost(value);
            if (TextUtils.isEmpty(normalized)) {
                return;
            }
            // Duplicate check is a linear scan, which is fine for short host lists.
            if (indexOfExact(target, normalized) >= 0) {
                return;
            }
            target.add(normalized);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostManager] appendUnique failed: ", e));
        }
    }

    public static int indexOfExact(ArrayList<String> target, String value) {
        // A null value returns -1 without scanning.
        if (value == null) {
            return -1;
        }
        try {
            for (int i = 0; i < target.size(); i++) {
                // Case-sensitive exact match; the first matching index is returned.
                if (value.equals(target.get(i))) {
                    return i;
                }
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostManager] indexOfExact failed: ", e));
        }
        // Also returned when the scan throws, so a failure looks the same as "not found".
        return -1;
    }
}

package com.vallania.sdk.base.network.host;

import android.text.TextUtils;

import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefStore;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.AppSettingResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Description: Main domain management center.
 * - Maintain remote candidate base URLs: {@link AppSettingManager#getSdkServerHost()}.
 * - Maintain fallback domains: {@link CommonConstants#getOnlineHost()}(D), {@link CommonConstants#getBackupHost()}(E).
 * - Maintain the last successful base URL: {@link PrefKeys#mainHostLastSuccess}.
 *
 * <p>The remote candidates can change, and whether E is used is controlled remotely ({@link AppSettingManager#isBackupHostEnabled()}).</p>
 */
public abstract class MainHostManager {

  /**
   * Gets the candidate base URL queue for the main server.
   *
   * <ol>
   *   <li>The last successful base URL is moved to the front (if it is in the queue).</li>
   *   <li>Remote candidates in order; then D, then E (if {@link AppSettingManager#isBackupHostEnabled()}, or if no settings are available).</li>
   * </ol>
   *
   * <p>On failure, falls back to {@link CommonConstants#getHost()}; if that fails too, an empty queue is returned.</p>
   */
  public static List<String> buildQueue() {
    try {
      final AppSettingManager settings = SettingsHolder.appSettings;
      // With no settings the raw value is empty, so there are no remote candidates and the queue
      // is just D and E.
      final String raw = settings != null ? settings.getSdkServerHost() : "";
      // Missing settings count as backup enabled, so E is still appended in that case.
      final boolean backupEnabled = settings == null || settings.isBackupHostEnabled();
      final String lastSuccess = getLastSuccess();
      final List<String> queue = buildQueueFromRaw(raw, backupEnabled, lastSuccess);
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostManager] buildQueue raw=" + raw + ", enableBackup=" + backupEnabled + ", lastSuccess=" + lastSuccess + ", queue=" + queue);
      return queue;
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostManager] buildQueue failed: ", e));
      try {
        // This fallback entry is not trimmed or validated, unlike every entry built by
        // buildQueueFromRaw.
        return Collections.singletonList(CommonConstants.getHost());
      } catch (Throwable fallbackError) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostManager] buildQueue fallback failed: ", fallbackError));
        return Collections.emptyList();
      }
    }
  }

  /**
   * Builds the candidate queue from the raw {@code sdk_server_host} value.
   *
   * <p>Safety degradation: If the parsing/normalization fails, fall back to D; if E is enabled, it is appended to the end; If all fail, an empty queue is returned.</p>
   */
  public static List<String> buildQueueFromRaw(String raw, boolean backupEnabled, String lastSuccessUrl) {
    try {
      final ArrayList<String> queue = new ArrayList<String>();
      // 0) Remote candidates (comma-separated, trimmed and de-duplicated)
      for (String host : MainHostUrlUtils.parseSdkServerHosts(raw)) {
        // Entries are trimmed again and compared exactly, so a remote candidate equal to D or E
        // keeps its earlier position and is not added a second time.
        appendUnique(queue, host);
      }
      // 1) Fall back to D; then E (if enabled)
      appendUnique(queue, CommonConstants.getOnlineHost());
      if (backupEnabled) {
        appendUnique(queue, CommonConstants.getBackupHost());
      }

      // 2) The last successful base URL is moved to the top if it is in the queue and is not the first
      String lastSuccess = MainHostUrlUtils.trimBaseUrl(lastSuccessUrl);
      // An empty or invalid cached value trims to null and leaves the order untouched.
      if (!TextUtils.isEmpty(lastSuccess)) {
        int idx = indexOfExact(queue, lastSuccess);
        // Only an entry already in the queue is promoted: -1 means the cached URL is not a current
        // candidate and is never injected, 0 means it is already first. Example: queue [A, B, D]
        // with last B gives [B, A, D].
        if (idx > 0) {
          queue.remove(idx);
          // The re-added string equals the removed entry, since both are trimmed the same way, so
          // the queue size does not change.
          queue.add(0, lastSuccess);
        }
      }
      // May be empty when no remote candidate is valid and D and E are invalid too; callers must
      // handle an empty queue.
      return queue;
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostManager] buildQueue(raw) failed: ", e));
      try {
        // This fallback drops the remote candidates and the cached URL, keeping only D and, if
        // enabled, E.
        final ArrayList<String> fb = new ArrayList<String>();
        appendUnique(fb, CommonConstants.getOnlineHost());
        if (backupEnabled) {
          appendUnique(fb, CommonConstants.getBackupHost());
        }
        return fb;
      } catch (Throwable fallbackError) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostManager] buildQueue(raw) fallback failed: ", fallbackError));
        return Collections.emptyList();
      }
    }
  }


  /**
   * Marks a base URL as successful (cached for the next request).
   *
   * <ul>
   *   <li>The base URL is trimmed and validated before it is stored.</li>
   *   <li>Failures are logged and never thrown.</li>
   * </ul>
   */
  public static void markHostSuccess(String baseUrl) {

    try {
      String host = MainHostUrlUtils.trimBaseUrl(baseUrl);
      if (TextUtils.isEmpty(host)) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostManager] markHostSuccess skip, invalid baseUrl=".concat(baseUrl));
        return;
      }
      // The trimmed form is stored so it compares exactly with the trimmed entries built in
      // buildQueueFromRaw.
      PrefStore.setValue(PrefKeys.mainHostLastSuccess, host);
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostManager] markHostSuccess lastSuccess=" + host);
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostManager] markHostSuccess failed: ", e));
    }
  }


  /**
   * Gets the last successful base URL; never returns null.
   */
  public static String getLastSuccess() {
    try {
      // A stored value that is not a String throws here and is reported as empty.
      final String v = PrefKeys.mainHostLastSuccess.get();
      return v == null ? "" : v;
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostManager] getLastSuccess failed: ", e));
      return "";
    }
  }

  /**
   * Clears the cached last successful base URL.
   */
  public static void clearLastSuccess() {
    try {
      // Clearing writes an empty string, which getLastSuccess returns and pruneLastSuccess treats
      // as nothing cached.
      PrefStore.setValue(PrefKeys.mainHostLastSuccess, "");
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostManager] clearLastSuccess");
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostManager] clearLastSuccess failed: ", e));
    }
  }


  /**
   * SDK initialization: prunes the cached last successful base URL against the current {@code sdk_server_host}.
   * <p>See {@link #pruneLastSuccess(String)} for the rules.</p>
   */
  public static void onSdkInit() {
    try {
      final AppSettingManager settings = SettingsHolder.appSettings;
      final String host = settings != null ? settings.getSdkServerHost() : "";
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostManager] onSdkInit prune, sdk_server_host=" + host + ", lastSuccess=" + getLastSuccess());
      pruneLastSuccess(host);
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostManager] onSdkInit failed: ", e));
    }
  }


  /**
   * Listener for configuration updates: like {@link #onSdkInit()}, prunes the cache against the new candidate list.
   * <p>The prune runs whether or not the host field changed; the candidate list alone decides whether the cache is kept.</p>
   */
  public static void onAppSettingUpdated(AppSettingResponse oldSetting, AppSettingResponse newSetting) {
    try {
      final String oldHost = oldSetting != null ? oldSetting.getSdkServerHost() : "";
      final String newHost = newSetting != null ? newSetting.getSdkServerHost() : "";
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostManager] onAppSettingUpdated" + (TextUtils.equals(oldHost, newHost) ? " sdk_server_host unchanged" : " sdk_server_host changed") + ", old=" + oldHost + ", new=" + newHost + ", lastSuccess=" + getLastSuccess());
      // With a null new setting the candidate list is empty, so any valid cached URL is cleared.
      pruneLastSuccess(newHost);
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostManager] onAppSettingUpdated failed: ", e));
    }
  }

  /**
   * Cache cleaning policy: the cached last successful base URL is cleared if it is invalid, if it is D or E,
   * or if it is not in the remote candidate list; otherwise it is kept.
   */
  public static void pruneLastSuccess(String remoteHostRaw) {
    try {
      final String last = getLastSuccess();
      if (TextUtils.isEmpty(last)) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostManager] pruneLastSuccess skip, lastSuccess empty");
        return;
      }
      final String normalized = MainHostUrlUtils.trimBaseUrl(last);
      if (TextUtils.isEmpty(normalized)) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostManager] pruneLastSuccess clear, invalid last=" + last);
        clearLastSuccess();
        return;
      }
      // D and E are appended to every queue; a cached D or E would be promoted ahead of all remote
      // candidates, so it is not kept. The constants are compared as returned, without trimming.
      if (normalized.equals(CommonConstants.getOnlineHost())
          || normalized.equals(CommonConstants.getBackupHost())) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostManager] pruneLastSuccess clear, last is D/E=" + normalized);
        clearLastSuccess();
        return;
      }
      final List<String> candidates = MainHostUrlUtils.parseSdkServerHosts(remoteHostRaw);
      // Exact string match: a trailing slash or case difference counts as absent and clears the
      // cache.
      if (!candidates.contains(normalized)) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostManager] pruneLastSuccess clear, not in remote, last=" + normalized + ", remote=" + candidates);
        clearLastSuccess();
        return;
      }
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostManager] pruneLastSuccess keep last=" + normalized);
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostManager] pruneLastSuccess failed: ", e));
    }
  }

  public static void appendUnique(ArrayList<String> out, String url) {
    try {
      String normalized = MainHostUrlUtils.trimBaseUrl(url);
      if (TextUtils.isEmpty(normalized)) {
        return;
      }
      if (indexOfExact(out, normalized) >= 0) {
        return;
      }
      out.add(normalized);
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostManager] appendUnique failed: ", e));
    }
  }

  /**
   * Linear search with equals; returns -1 for a null target, no match, or any error such as a null
   * list.
   */
  public static int indexOfExact(ArrayList<String> list, String target) {
    if (target == null) return -1;
    // The loop has no condition; it ends only through the returns inside the try.
    for (int i = 0; ; i++) {
      try {
        if (i >= list.size()) return -1;
        if (target.equals(list.get(i))) return i;
      } catch (Throwable t) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostManager] indexOfExact failed: ", t));
        return -1;
      }
    }
  }

}

package com.vallania.sdk.base.network.host;

import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Description: Main domain URL utility functions (failures are logged, never thrown).
 */
public abstract class MainHostUrlUtils {

  /**
   * Builds the full address by appending {@code path} to the trimmed base URL.
   * <p>If the path is null or empty, only the base URL is returned; if the base URL is invalid, null is returned.</p>
   */
  public static String appendPath(String baseUrl, String path) {
    try {
      String base = trimBaseUrl(baseUrl);
      if (base == null) return null;
      if (TextUtils.isEmpty(path)) return base;
      return base + path;
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostUrlUtils] appendPath failed: ", e));
      return null;
    }
  }


  /**
   * Trims spaces and checks that the result is a valid URL.
   *
   * <p>Return null on null, empty, or invalid.</p>
   */
  public static String trimBaseUrl(String baseUrl) {
    try {
      if (TextUtils.isEmpty(baseUrl)) return null;
      String s = baseUrl.trim();
      if (s.isEmpty()) return null;
      // Used only as a check: a string without a recognised scheme, such as "a.com", throws and
      // yields null.
      new URL(s);
      return s;
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostUrlUtils] trimBaseUrl failed: ", e));
      return null;
    }
  }

  /**
   * Parses {@code sdk_server_host} (supports multiple, separated by commas), trims and validates each entry, and returns them de-duplicated in order.
   */
  public static List<String> parseSdkServerHosts(String raw) {
    try {
      if (TextUtils.isEmpty(raw)) return Collections.emptyList();
      String[] parts = raw.split(",");
      // Keeps first-seen order while dropping duplicates.
      Set<String> set = new LinkedHashSet<String>();
      for (int i = 0; i < parts.length; i++) {
        String h = trimBaseUrl(parts[i]);
        if (h != null) set.add(h);
      }
      return new ArrayList<String>(set);
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostUrlUtils] parseSdkServerHosts failed: ", e));
      return Collections.emptyList();
    }
  }
}

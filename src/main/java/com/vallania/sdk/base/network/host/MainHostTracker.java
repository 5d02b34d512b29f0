package com.vallania.sdk.base.network.host;

import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * Description: Main domain switching tracking.
 */
public abstract class MainHostTracker {

  /**
   * Reports main domain switching events (does nothing if either host is empty).
   *
   * @param beforeHost baseUrl before switching
   * @param afterHost baseUrl after switching
   * @param path The path.
   * @param status Switching status.
   * @param t throwable
   */
  public static void trackSwitch(String beforeHost, String afterHost, String path, String status, Throwable t) {
    try {
      // No event is sent unless both hosts are non-empty; path and status are not checked.
      if (TextUtils.isEmpty(beforeHost)) {
        return;
      }
      if (TextUtils.isEmpty(afterHost)) {
        return;
      }
      TrackEventData event = new TrackEventData(null, "domain_switching");
      event.putData("status", status);

      // Stays 0 when there is no throwable or no positive HTTP status code can be extracted from
      // it.
      int errorCode = 0;
      try {
        int code = FailureUtils.extractHttpStatusCode(t);
        if (code > 0) {
          errorCode = code;
        }
      } catch (Throwable ignored) {
      }
      event.putData("error_code", errorCode);

      // Empty string rather than null when there is no throwable or it has no message.
      String msg = "";
      try {
        if (t != null && t.getMessage() != null) {
          msg = t.getMessage();
        }
      } catch (Throwable ignored) {
      }
      event.putData("error_msg", msg);


      event.putExtraData("before_host", beforeHost);
      event.putExtraData("after_host", afterHost);
      event.putExtraData("path", path);

      TrackManager.getInstance().track(event);
    } catch (Throwable e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostTracker] trackSwitch failed: ", e));
    }
  }

}

/*
 * Creates Open Measurement (OM) ad sessions and forwards ad playback events to them. The first
 * part builds `AdSession` objects: for a `WebView`, where the creative's JavaScript reports
 * events, or for native content with verification scripts built from `TrackingEntry` data and the
 * OM service script cached in `omidJs`. The event methods look up an `OMSDKApiProvider` under the
 * key "om_sdk" in a `ComponentContext` and call its `execute` with an event name. They do nothing
 * when the context or provider is null and catch any exception, so a failure never reaches the
 * player. The later static methods are other names that delegate to the same event methods.
 */
package com.vallania.sdk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.zmaticoo.adsession.AdSession;
import com.iab.omid.library.zmaticoo.adsession.AdSessionConfiguration;
import com.iab.omid.library.zmaticoo.adsession.AdSessionContext;
import com.iab.omid.library.zmaticoo.adsession.CreativeType;
import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.zmaticoo.adsession.ImpressionType;
import com.iab.omid.library.zmaticoo.adsession.Owner;
import com.iab.omid.library.zmaticoo.adsession.Partner;
import com.iab.omid.library.zmaticoo.adsession.VerificationScriptResource;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.bean.TrackingEntry;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class OmsdkUtils {

  /**
   * Process-wide cache of the OM service script text; `createNativeAdSession` fills it from the
   * raw resource only while it is null or empty, and every later native session reuses it.
   */
  public static String omidJs;

  /**
   * create session
   */
  public static AdSession createJavascriptAdSession(WebView webView,
      int creativeSubType) {
    // Stays null if any OM factory call throws, so callers must handle a null session; the
    // exception is only logged.
    AdSession adSession = null;
    try {
      // Owner of Impression Event
      Owner impressionOwner = Owner.JAVASCRIPT;
      // Owner of Media Event
      Owner mediaOwner = Owner.JAVASCRIPT;
      // A `creativeSubType` of 0 leaves media events without an owner; any other value lets the
      // creative's JavaScript own them alongside impressions.
      if (creativeSubType == 0) {
        mediaOwner = Owner.NONE;
      }
      Partner partner = Partner.createPartner("vallania", "2.0.7.0");
      AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
          CreativeType.DEFINED_BY_JAVASCRIPT, ImpressionType.DEFINED_BY_JAVASCRIPT,
          impressionOwner, mediaOwner, false);
      // No content URL and an empty custom reference string are given to the session context.
      AdSessionContext adSessionContext = AdSessionContext.createJavascriptAdSessionContext(partner, webView,
          null, "");
      adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils createNativeAdSession failed", e);
    }
    return adSession;
  }

  /**
   * Video creatives count the impression at LOADED, and other creatives at BEGIN_TO_RENDER; NATIVE
   * owns both impression and media events. Returns null if any step throws.
   */
  public static AdSession createNativeAdSession(Context context,
      boolean isVideo,
      List<TrackingEntry> omVerificationObjList) {
    AdSession adSession = null;
    try {
      Owner owner = Owner.NATIVE;
      CreativeType creativeType = isVideo ? CreativeType.VIDEO : CreativeType.NATIVE_DISPLAY;
      ImpressionType impressionType = isVideo ? ImpressionType.LOADED : ImpressionType.BEGIN_TO_RENDER;
      Partner partner = Partner.createPartner("vallania", "2.0.7.0");
      AdSessionConfiguration configuration = AdSessionConfiguration.createAdSessionConfiguration(creativeType,
          impressionType, owner, owner, false);
      // Can come back empty: a null list makes `size()` throw inside the helper, which catches it
      // and returns an empty list, and entries without a URL are skipped.
      ArrayList<VerificationScriptResource> resourceList = createVerificationResources(omVerificationObjList);
      // When the read fails, `readOmidJs` returns "" and the cache stays empty, so the next native
      // session tries the resource again.
      if (TextUtils.isEmpty(omidJs)) {
        omidJs = readOmidJs(context);
      }
      AdSessionContext adSessionContext = AdSessionContext
          .createNativeAdSessionContext(partner, omidJs, resourceList, null, "");

      adSession = AdSession.createAdSession(configuration, adSessionContext);
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils createNativeAdSession failed", e);
    }
    return adSession;
  }

  /**
   * Each entry with vendor, params and URL all non-empty gives a resource with parameters; an
   * entry with only a URL gives one without parameters; an entry without a URL is skipped. A
   * malformed URL throws inside the loop and ends it, so for entries A, B (bad URL), C the result
   * holds only A.
   */
  public static ArrayList<VerificationScriptResource> createVerificationResources(
      List<TrackingEntry> omVerificationObjList) {
    ArrayList<VerificationScriptResource> resourceList = new ArrayList<>();
    try {
      for (int i = 0; i < omVerificationObjList.size(); i++) {
        TrackingEntry omVerificationObj = omVerificationObjList.get(i);
        String vendor_key = omVerificationObj.vendor;
        String params = omVerificationObj.params;
        String verification_script_url = omVerificationObj.url;
        if (!TextUtils.isEmpty(vendor_key) && (!TextUtils.isEmpty(params) && !TextUtils.isEmpty(
            verification_script_url))) {
          // You should create this object only when the vendor_key、params、verification_script_url are not null.
          VerificationScriptResource scriptResource = VerificationScriptResource
              .createVerificationScriptResourceWithParameters(vendor_key,
                  new URL(verification_script_url), params);
          resourceList.add(scriptResource);
        } else if (!TextUtils.isEmpty(verification_script_url)) {
          VerificationScriptResource scriptResource = VerificationScriptResource
              .createVerificationScriptResourceWithoutParameters(new URL(verification_script_url));
          resourceList.add(scriptResource);
        }
        // Logged for every entry, including those that were skipped.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
            "OmsdkUtilsomVerificationObj = " + omVerificationObj.toString());
      }
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
          "Failed to create Verification ScriptResource With Parameters", e);
    }
    return resourceList;
  }

  /**
   * A null session is ignored, and exceptions from the session are logged instead of being
   * rethrown.
   */
  public static void addFriendlyObstruction(AdSession adSession,
      View view,
      FriendlyObstructionPurpose purpose,
      String reason) {
    try {
      if (adSession != null) {
        adSession.addFriendlyObstruction(view, purpose, reason);
      }
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils addFriendlyObstruction failed", e);
    }
  }

  /**
   * Reads the whole `omsdk_v1` raw resource in a single `read` into a buffer sized by
   * `available()`, then decodes it as UTF-8. Returns "" when an `IOException` occurs.
   */
  public static String readOmidJs(Context context) {
    String omidJs = "";
    try {
      Resources resources = context.getResources();
      try (InputStream inputStream = resources.openRawResource(R.raw.omsdk_v1)) {
        int size = inputStream.available();
        byte[] buffer = new byte[size];
        int bytesRead = inputStream.read(buffer);
        omidJs = new String(buffer, 0, bytesRead, "UTF-8");
      }
    } catch (IOException e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils getOmidJsFromFile failed", e);
    }
    return omidJs;

  }

  public static void setPlaybackPaused(ComponentContext mComponentContext, boolean paused) {
    if (mComponentContext != null) {
      try {

        // The cast fails if something other than an `OMSDKApiProvider` is stored under "om_sdk";
        // the empty catch below swallows that.
        OMSDKApiProvider omApi = (OMSDKApiProvider) mComponentContext.get("om_sdk");
        if (omApi != null) {
          // The same `paused` flag selects the event name and is also passed as the event
          // argument.
          omApi.execute(paused ? "pause" : "resume", paused, null, null, true, null);
        }
      } catch (Exception e) {

      }

    }
  }

  public static void notifySkipped(ComponentContext mComponentContext) {
    if (mComponentContext != null) {
      try {

        OMSDKApiProvider omApi = (OMSDKApiProvider) mComponentContext.get("om_sdk");
        if (omApi != null) {
          omApi.execute("skipped", null, null, null, true, null);
        }
      } catch (Exception e) {

      }

    }
  }

  public static void notifyAdClick(ComponentContext mComponentContext) {
    if (mComponentContext != null) {
      try {

        OMSDKApiProvider omApi = (OMSDKApiProvider) mComponentContext.get("om_sdk");
        if (omApi != null) {
          omApi.execute("onAdClick", null, null, null, true, null);
        }
      } catch (Exception e) {

      }

    }
  }

  /**
   * Sends the percent as an int, the duration converted from milliseconds to seconds (30000 ms
   * becomes 30.0), and the volume as 0 or 1. The missing-provider and missing-context cases are
   * logged before they are skipped.
   */
  public static void reportVideoProgress(ComponentContext mComponentContext, int progress, float duration, boolean mute) {
    try {
      if (mComponentContext != null) {
        OMSDKApiProvider omApi = (OMSDKApiProvider) mComponentContext.get("om_sdk");
        if (omApi != null) {
          VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
              "[OmsdkUtils] om progress=" + progress + " duration=" + duration + " mute=" + mute);
          Map<String, Object> params = new HashMap<>();
          // 视频总时长秒
          params.put("videoTotalDuration", duration / 1000F);
          // 视频音量静音下=0 非静音下=1
          params.put("videoVolume", mute ? 0F : 1F);
          // 视频播放进度, 只传int型
          params.put("videoCurrentProgress", progress);
          // 执行检测流程, 不用回调
          omApi.execute("checkProgress", params, null, null, true, null);

        } else {
          VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
              "[OmsdkUtils] skip om progress=" + progress + " (omApi null)");
        }
      } else {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
            "[OmsdkUtils] skip om progress=" + progress + " (context null)");
      }
    } catch (Exception e) {

    }
  }

  public static void destroyOmSession(ComponentContext mComponentContext) {
    if (mComponentContext != null) {
      try {

        OMSDKApiProvider omApi = (OMSDKApiProvider) mComponentContext.get("om_sdk");
        if (omApi != null) {
          // Unlike the other events, this passes the `ComponentContext` itself and `false` as the
          // fifth argument.
          omApi.execute("destroy", null, null, mComponentContext, false, null);
        }
      } catch (Exception e) {

      }

    }
  }

  // ======== moved in from the 2.0.4.2 copy ========

  /**
   * get the script content
   *
   * @param file File
   * @return String
   */
  public static String readOmidJsFile(File file) {
    // The file is read in one `read` sized by `available()`. Any exception, such as a missing
    // file, is logged, and "" is returned.
    try (final InputStream inputStream = new FileInputStream(file)) {
      byte[] buffer = new byte[inputStream.available()];
      int read = inputStream.read(buffer);  // 读取字节数
      return new String(buffer, 0, read, "UTF-8");
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils getOmidJsFromFile failed", e);
    }
    return "";
  }

  /**
   * start OMSDK
   *
   * @param context
   * @param view
   */
  public static void startOmsdk(ComponentContext context, View view) {
    if (context == null) {
      return;
    }
    try {
      OMSDKApiProvider omsdkApiProvider = (OMSDKApiProvider) context.get("om_sdk");
      if (omsdkApiProvider == null) {
        return;
      }
      // Passes the view as the event argument and the context as the fourth argument.
      omsdkApiProvider.execute("start", view, null, context, true, null);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Reports progress from the current and total time in ms; only exactly 0, 25, 50, 75 or 99
   * percent is sent.
   */
  public static void sendVideoProgress(ComponentContext context, float currentTime, float totalTime, boolean muted) {
    // The cast truncates the ratio: 7500 of 30000 ms gives 25 and 7600 gives 25.33, which becomes
    // 25. Every call while the truncated value equals a milestone reports again, so repeated calls
    // near 25% send 25 more than once, and 99 stands in for completion.
    int progress = (int) ((currentTime / totalTime) * 100);
    if (progress == 0 || progress == 25 || progress == 50 || progress == 75 || progress == 99) {
      reportVideoProgress(context, progress, totalTime, muted);
    }
  }

  // ======== the names other callers use ========

  /** A native video session, as the 2.0.4.2 OM provider asks for it. */
  public static AdSession createNativeAdSession(Context context, List<TrackingEntry> omVerificationObjList) {
    // Always builds a video session, with LOADED impressions.
    return createNativeAdSession(context, true, omVerificationObjList);
  }

  public static void startSession(ComponentContext context, View view) {
    startOmsdk(context, view);
  }

  public static void reportSkip(ComponentContext context) {
    notifySkipped(context);
  }

  /**
   * `finishSession`, `destroySession` and `destroyOmsdk` all route to `destroyOmSession`.
   */
  public static void finishSession(ComponentContext context) {
    destroyOmSession(context);
  }

  public static void destroySession(ComponentContext context) {
    destroyOmSession(context);
  }

  public static void destroyOmsdk(ComponentContext context) {
    destroyOmSession(context);
  }

  /** Tells the OM session that the player started buffering. */
  public static void notifyBufferingStart(ComponentContext context) {
    if (context == null) {
      return;
    }
    try {
      OMSDKApiProvider omApi = (OMSDKApiProvider) context.get("om_sdk");
      if (omApi != null) {
        // Follows the same lookup and silent-failure pattern as the other event methods.
        omApi.execute("onBufferingStart", null, null, null, true, null);
      }
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Same as `reportSkip`; both send the "skipped" event.
   */
  public static void trackSkipped(ComponentContext context) {
    notifySkipped(context);
  }
}

/*
 * Collects the advertising id and the limit-ad-tracking flag on a background thread, then starts
 * app set id collection. It first asks the Play services binder through
 * AdvertisingIdProvider.getAdvertisingIdInfo up to three times. For whatever is still missing, it
 * falls back to the AdvertisingIdClient library through reflective callables run by
 * callWithTimeout. On every path the id reaches the KeyPrefSaver exactly once, either as the found
 * id or as an empty string. The flag, when known, is stored on the saver's device info and in
 * PrefStore.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefStore;

public class AdvertisingIdCollector implements Runnable {
  public final KeyPrefSaver callback;
  public final MetaPrefSaver appSetCallback;
  public final Context context;

  public AdvertisingIdCollector(Context context, KeyPrefSaver keyPrefSaver, MetaPrefSaver metaPrefSaver) {
    this.context = context;
    this.callback = keyPrefSaver;
    this.appSetCallback = metaPrefSaver;
  }

  @Override // java.lang.Runnable
  public final void run() {
    boolean delivered;
    String source;
    Object advertisingIdInfo;
    Context context = this.context;
    KeyPrefSaver keyPrefSaver = this.callback;
    if (context == null) {
      keyPrefSaver.saveKey("");
    } else {
      if (context.getApplicationContext() != null) {
        context = this.context.getApplicationContext();
      }
      // The binder wait polls for onServiceConnected, which Android delivers on the main thread,
      // so blocking that thread would stall until every timeout expired.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdvertisingIdProvider] collectAdvertisingId cannot run on main thread");
        keyPrefSaver.saveKey("");
      } else {
        long startTime = SystemClock.elapsedRealtime();
        String gaid = null;
        Boolean limitAdTracking = null;
        source = null;
        int attempt = -1;
        delivered = false;
        // Up to three attempts through the Play services binder, with a growing timeout
        for (int i = 1; i <= 3; i++) {
          try {
            // Timeouts grow with the attempt: 3000, 6000 and 9000 ms, so binder waits alone can
            // add up to 18 s before the fallback.
            long timeoutMillis = i * 3000;
            AdvertisingIdResult advertisingIdInfo2 = AdvertisingIdProvider.getAdvertisingIdInfo(context, timeoutMillis);
            if (advertisingIdInfo2 != null) {
              // The first non-empty id wins and is saved at once; later attempts only look for the
              // flag and never overwrite the id.
              if (gaid == null && !TextUtils.isEmpty(advertisingIdInfo2.gaid)) {
                String serviceGaid = advertisingIdInfo2.gaid;
                gaid = serviceGaid;
                source = "service";
                attempt = i;
                keyPrefSaver.saveKey(serviceGaid);
                delivered = true;
              }
              if (limitAdTracking == null) {
                Boolean resultLimitAdTracking = advertisingIdInfo2.limitAdTracking;
                if (resultLimitAdTracking != null) {
                  limitAdTracking = resultLimitAdTracking;
                }
              }
              // Retries continue while either value is missing, so a found id with an unknown flag
              // still costs the later attempts.
              if (gaid != null && limitAdTracking != null) {
                break;
              }
            }
          } catch (Throwable unused) {
          }
        }
        // Fall back to the AdvertisingIdClient library via reflection
        if ((gaid == null || limitAdTracking == null) && (advertisingIdInfo = AdvertisingIdProvider.callWithTimeout(new AdvertisingIdInfoCallable(context), 11000L)) != null) {
          if (gaid == null) {
            String libraryGaid = (String) AdvertisingIdProvider.callWithTimeout(new AdvertisingIdCallable(advertisingIdInfo), 1000L);
            if (!TextUtils.isEmpty(libraryGaid)) {
              keyPrefSaver.saveKey(libraryGaid);
              delivered = true;
              gaid = libraryGaid;
              attempt = 1;
              source = "library";
            }
          }
          if (limitAdTracking == null) {
            limitAdTracking = (Boolean) AdvertisingIdProvider.callWithTimeout(new LimitAdTrackingCallable(advertisingIdInfo), 1000L);
          }
        }
        // Makes sure the saver hears back even when neither source produced an id.
        if (!delivered) {
          keyPrefSaver.saveKey("");
        }
        if (limitAdTracking != null) {
          boolean booleanValue = limitAdTracking.booleanValue();
          keyPrefSaver.deviceInfo.limitAdTracking = booleanValue;
          PrefStore.setValue(PrefKeys.lmt, limitAdTracking);
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdvertisingIdProvider] gaid src=" + source + ", attempt=" + attempt + ", hasId=" + (!TextUtils.isEmpty(gaid)) + ", hasLmt=" + (limitAdTracking != null) + ", cost=" + (SystemClock.elapsedRealtime() - startTime) + "ms");
      }
    }
    // Runs on every path, including the null-context and main-thread ones, with the original
    // context; obtainAppSetId handles those cases itself by saving an empty value.
    AdvertisingIdProvider.obtainAppSetId(this.context, this.appSetCallback);
  }
}

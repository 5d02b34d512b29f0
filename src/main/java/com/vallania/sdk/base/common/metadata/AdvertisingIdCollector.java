package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefStore;

/**
 * Collects the advertising id and the limit-ad-tracking flag. The app set id is then always
 * requested, whatever happened before.
 */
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
    boolean z;
    String str;
    Object advertisingIdInfo;
    Context context = this.context;
    KeyPrefSaver keyPrefSaver = this.callback;
    // Every path that gets no id saves an empty key, so the saver always receives a value.
    if (context == null) {
      keyPrefSaver.saveKey("");
    } else {
      if (context.getApplicationContext() != null) {
        context = this.context.getApplicationContext();
      }
      // The binder wait and the reflective calls block, so the main thread gets an empty key
      // instead.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdvertisingIdProvider] collectAdvertisingId cannot run on main thread");
        keyPrefSaver.saveKey("");
      } else {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        String str2 = null;
        Boolean bool = null;
        str = null;
        int i = -1;
        z = false;
        // Up to three attempts through the Play services binder, with a growing timeout
        for (int i2 = 1; i2 <= 3; i2++) {
          // Any failure, including a checked exception rethrown unwrapped, only ends this attempt.
          try {
            // The timeout grows with each attempt: 3000, 6000, then 9000 ms.
            long j = i2 * 3000;
            AdvertisingIdResult advertisingIdInfo2 = AdvertisingIdProvider.getAdvertisingIdInfo(context, j);
            if (advertisingIdInfo2 != null) {
              // The first non-empty id wins. Later attempts only look for the still-missing flag.
              if (str2 == null && !TextUtils.isEmpty(advertisingIdInfo2.gaid)) {
                String str3 = advertisingIdInfo2.gaid;
                str2 = str3;
                str = "service";
                i = i2;
                keyPrefSaver.saveKey(str3);
                z = true;
              }
              if (bool == null) {
                Boolean bool2 = advertisingIdInfo2.limitAdTracking;
                if (bool2 != null) {
                  bool = bool2;
                }
              }
              // Stop as soon as both the id and the flag are known.
              if (str2 != null && bool != null) {
                break;
              }
            }
          } catch (Throwable unused) {
          }
        }
        // Fall back to the AdvertisingIdClient library via reflection
        if ((str2 == null || bool == null) && (advertisingIdInfo = AdvertisingIdProvider.callWithTimeout(new AdvertisingIdInfoCallable(context), 11000L)) != null) {
          // Only values still missing are taken from the library. The client gets up to 11000 ms
          // and each getter up to 1000 ms.
          if (str2 == null) {
            String str4 = (String) AdvertisingIdProvider.callWithTimeout(new AdvertisingIdCallable(advertisingIdInfo), 1000L);
            if (!TextUtils.isEmpty(str4)) {
              keyPrefSaver.saveKey(str4);
              z = true;
              str2 = str4;
              // For the library source, the attempt is always reported as 1.
              i = 1;
              str = "library";
            }
          }
          if (bool == null) {
            bool = (Boolean) AdvertisingIdProvider.callWithTimeout(new LimitAdTrackingCallable(advertisingIdInfo), 1000L);
          }
        }
        if (!z) {
          keyPrefSaver.saveKey("");
        }
        // The flag is stored only when some source reported it; otherwise the stored preference is
        // not touched.
        if (bool != null) {
          boolean booleanValue = bool.booleanValue();
          keyPrefSaver.deviceInfo.limitAdTracking = booleanValue;
          PrefStore.setValue(PrefKeys.lmt, bool);
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdvertisingIdProvider] gaid src=" + str + ", attempt=" + i + ", hasId=" + (!TextUtils.isEmpty(str2)) + ", hasLmt=" + (bool != null) + ", cost=" + (SystemClock.elapsedRealtime() - elapsedRealtime) + "ms");
      }
    }
    // Runs on every path, including a null context or the main thread, since obtainAppSetId checks
    // both itself.
    AdvertisingIdProvider.obtainAppSetId(this.context, this.appSetCallback);
  }
}

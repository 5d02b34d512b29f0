/*
 * Fetches the advertising id and limit-ad-tracking flag on a worker thread, then the app set id.
 * run binds the identifier service up to three times through
 * AdvertisingIdProvider.queryGaidService with growing timeouts. It then fills any missing value
 * from the Play Services client library through runWithTimeout, and finally calls loadAppSetId.
 * The id goes to gaidCallback and the flag goes into the callback's sdkMetadata and Prefs. One
 * summary line is logged at the end.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefWriter;
import com.vallania.sdk.base.common.prefs.Prefs;

public final class AdvertisingIdCollector implements Runnable {
    public final Context appContext;
    public final GaidCallback gaidCallback;
    public final AppSetIdCallback appSetIdCallback;

    public AdvertisingIdCollector(Context context, GaidCallback gaidCallback, AppSetIdCallback appSetIdCallback) {
        this.appContext = context;
        this.gaidCallback = gaidCallback;
        this.appSetIdCallback = appSetIdCallback;
    }

    @Override
    public final void run() {
        Context context = this.appContext;
        GaidCallback callback = this.gaidCallback;
        // A null context reports "" here but still falls through to loadAppSetId at the end, which
        // reports "" again for a null context.
        if (context == null) {
            callback.onResult("");
        } else {
            Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // Binding and waiting block the thread, so a call on the main thread reports "" and
            // skips collection.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdvertisingIdProvider] collectAdvertisingId cannot run on main thread");
                callback.onResult("");
            } else {
                long startTime = SystemClock.elapsedRealtime();
                String gaid = null;
                Boolean limitAdTracking = null;
                boolean delivered = false;
                String source = null;
                // attempt stays -1 and source stays null when no id is found, and both are logged
                // as they are.
                int attempt = -1;
                for (int i = 1; i <= 3; i++) {
                    AdvertisingIdResult result;
                    try {
                        // Timeouts grow with the attempt: 3000, 6000, then 9000 ms. A null result
                        // or any exception, such as NameNotFoundException when the Play Store
                        // package is absent, moves on to the next attempt.
                        result = AdvertisingIdProvider.queryGaidService(applicationContext, ((long) i) * 3000);
                        if (result == null) {
                            continue;
                        }
                        // The first non-empty id is kept and delivered once; later attempts run
                        // only to pick up a flag that is still missing.
                        if (gaid == null && !TextUtils.isEmpty(result.gaid)) {
                            gaid = result.gaid;
                            source = "service";
                            try {
                                callback.onResult(gaid);
                                delivered = true;
                                attempt = i;
                            } catch (Throwable th) {
                                // If the callback throws, the loop skips this result's flag and
                                // moves to the next attempt; delivered stays false.
                                attempt = i;
                                continue;
                            }
                        }
                    } catch (Throwable th) {
                        continue;
                    }
                    if (limitAdTracking == null && result.limitAdTracking != null) {
                        limitAdTracking = result.limitAdTracking;
                    }
                    // Stops early once both values are known, e.g. attempt 1 returning both an id
                    // and a flag ends after a single bind.
                    if (gaid != null && limitAdTracking != null) {
                        break;
                    }
                }
                // Fall back to the Play Services client library for whatever the service did not return
                Object gmsClient;
                // The client is obtained with an 11000 ms budget; a timeout or failure yields null
                // and skips this fallback entirely.
                if ((gaid == null || limitAdTracking == null)
                        && (gmsClient = AdvertisingIdProvider.runWithTimeout(new GmsClientTask(applicationContext), 11000)) != null) {
                    if (gaid == null) {
                        String libraryGaid = (String) AdvertisingIdProvider.runWithTimeout(new AdvertisingIdCallable(gmsClient), 1000);
                        if (!TextUtils.isEmpty(libraryGaid)) {
                            source = "library";
                            // The library path makes a single call, so attempt is reported as 1.
                            attempt = 1;
                            callback.onResult(libraryGaid);
                            delivered = true;
                            gaid = libraryGaid;
                        }
                    }
                    if (limitAdTracking == null) {
                        limitAdTracking = (Boolean) AdvertisingIdProvider.runWithTimeout(new LimitAdTrackingTask(gmsClient), 1000);
                    }
                }
                // The callback always receives a value, "" when no id was delivered.
                if (!delivered) {
                    callback.onResult("");
                }
                if (limitAdTracking != null) {
                    boolean booleanValue = limitAdTracking.booleanValue();
                    callback.sdkMetadata.limitAdTracking = booleanValue;
                    PrefWriter.write(Prefs.LIMIT_AD_TRACKING, limitAdTracking);
                }
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                StringBuilder message = new StringBuilder(80);
                message.append("[AdvertisingIdProvider] gaid src=");
                message.append(source);
                message.append(", attempt=");
                message.append(attempt);
                message.append(", hasId=");
                message.append(!TextUtils.isEmpty(gaid));
                message.append(", hasLmt=");
                message.append(limitAdTracking != null);
                message.append(", cost=");
                message.append(SystemClock.elapsedRealtime() - startTime);
                message.append("ms");
                VallaniaLog.log(adLogEvent, message.toString());
            }
        }
        // Uses the raw appContext, not the application context derived above.
        AdvertisingIdProvider.loadAppSetId(this.appContext, this.appSetIdCallback);
    }
}

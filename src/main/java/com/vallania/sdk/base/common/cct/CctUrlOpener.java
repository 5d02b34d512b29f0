/*
 * Opens a URL in a Custom Tab using an open type and an optional CustomTabActivityHelper, both
 * read from the handler's extras. The intent is built on that helper's session. Open type 0, or a
 * context that is not an Activity, is refused with SdkException. Type 1 also requests a
 * partial-height tab sized to half the screen height. Each builder option is tried on its own so a
 * library lacking one still opens the tab, and any failure reaches the caller as SdkException.
 */
package com.vallania.sdk.base.common.cct;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

import com.vallania.sdk.base.common.exception.SdkException;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.ClickUrlHandler;

public final class CctUrlOpener {
    private static final String ACTION_NAME = "OPEN_CCT_BROWSER";

    private CctUrlOpener() {
    }

    @SuppressLint("WrongConstant")
    public static void open(Context context, Uri destinationUri, ClickUrlHandler handler) throws SdkException {
        try {
            Object helper = handler.extras.get("cct_helper");
            // Stays 0, the refused type, when the extra is missing or not an Integer, so callers
            // must set cct_open_type to open anything.
            int openType = 0;
            Object t = handler.extras.get("cct_open_type");
            if (t instanceof Integer) {
                openType = (int) t;
            }

            if (openType == 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">>> cct not support");
                throw new SdkException(ACTION_NAME + " " + " not open " + destinationUri + "  " + " e = " + "not support cct");
            }

            CustomTabsSession session = null;
            if (!(context instanceof Activity)) {
                throw new SdkException(ACTION_NAME + " " + " not open " + destinationUri + "  " + " e = " + "not support cct");
            }
            // Without a stored helper, session stays null and the intent is built without a
            // session.
            if (helper instanceof CustomTabActivityHelper) {
                CustomTabActivityHelper ch = (CustomTabActivityHelper) helper;
                session = ch.getSession();
            }


            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
            try {
                builder.setUrlBarHidingEnabled(false);
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">>> cct not support setUrlBarHidingEnabled");
            }
            try {
                builder.setShowTitle(true);
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">>> cct not support setShowTitle");
            }

            // Fallback of 1000 px when display metrics can't be read; otherwise half the screen
            // height, e.g. a 2400 px tall screen gives 1200.
            int dp = 1000;
            try {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                int screenHeight = displayMetrics.heightPixels;

                double percentage = 0.5;
                dp = (int) (screenHeight * percentage);
            } catch (Exception e) {
                // ignore
            }

            if (openType == 1) {
                try {
                    // ACTIVITY_HEIGHT_DEFAULT leaves the tab's resize behaviour at the browser's
                    // default.
                    builder.setInitialActivityHeightPx(dp, CustomTabsIntent.ACTIVITY_HEIGHT_DEFAULT);
                } catch (Throwable e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">>> cct not support setInitialActivityHeightPx");
                }
            }

            try {
                builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">>> cct not support setShareState");
            }


            CustomTabsIntent intent = builder.build();
            if (openType == 1) {
                try {
                    // Writes the same height straight into the intent extras, so it is still set
                    // when the builder call above failed and was only logged.
                    intent.intent.putExtra("androidx.browser.customtabs.extra.INITIAL_ACTIVITY_HEIGHT_IN_PIXEL", dp);
                } catch (Throwable e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">>> cct not support androidx.browser.customtabs.extra.INITIAL_ACTIVITY_HEIGHT_IN_PIXEL");
                }
            }
            // 确定使用的包名
            String packageName = CustomTabsHelper.getPackageNameToUse(context);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">>> use cct open packageName " + packageName);

            // No package name means no browser to target, so the tab is not launched.
            if (TextUtils.isEmpty(packageName)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">>> cct not support");
                throw new SdkException(ACTION_NAME + " " + " not open " + destinationUri + "  " + " e = " + "not support cct");
            }

            // Restricts the intent to the chosen browser package before launching.
            intent.intent.setPackage(packageName);
            intent.launchUrl(context, destinationUri);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">>> url action=" + ACTION_NAME + " handle " + destinationUri + "  success");
        } catch (SdkException sdkEx) {
            // Rethrown unchanged so its message is not wrapped again by the generic handler below.
            throw sdkEx;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">>> url action=" + ACTION_NAME + " handle " + destinationUri + "  failed, e = " + e);
            throw new SdkException(ACTION_NAME + " " + " not open " + destinationUri + "  " + " e = " + e.getMessage());
        }
    }
}

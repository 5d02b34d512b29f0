/*
 * Creates Open Measurement (OM SDK) ad sessions for native ads and relays playback and interaction
 * events to an OM provider kept in a FlowContext. createNativeAdSession picks a video or display
 * configuration, adds the verification scripts built by createVerificationResources, and supplies
 * the OM JavaScript that readOmidJs loads into the shared omidJs field. The event methods (start,
 * pause or resume, skip, click, progress checkpoints, destroy) each look up the provider
 * registered as "om_sdk" and do nothing when the context or provider is absent. Session-creation
 * and obstruction failures are logged, while exceptions in the event methods are caught without
 * logging.
 */
package com.vallania.sdk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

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
import com.vallania.sdk.base.network.bean.OmVerification;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.context.FlowContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OMSDK工具类
 */
public abstract class OmsdkUtils {

    /**
     * Shared cache of the OM JavaScript text used by every session. It starts null and
     * createNativeAdSession fills it whenever it is empty; because readOmidJs returns an empty
     * string on an I/O error, a failed read is retried on the next session.
     */
    public static String omidJs;

    /**
     * Returns null instead of throwing when any step fails, so callers must check the result.
     * isVideo true gives a VIDEO creative whose impression is counted on LOADED; false gives
     * NATIVE_DISPLAY counted on BEGIN_TO_RENDER.
     */
    public static AdSession createNativeAdSession(Context context, boolean isVideo, List<OmVerification> list) {
        try {
            Partner partner = Partner.createPartner("vallania", "2.0.5.1");
            CreativeType creativeType = isVideo ? CreativeType.VIDEO : CreativeType.NATIVE_DISPLAY;
            ImpressionType impressionType = isVideo ? ImpressionType.LOADED : ImpressionType.BEGIN_TO_RENDER;
            // The two Owner.NATIVE arguments make the native layer the owner of both impression
            // and media events.
            AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                    creativeType,
                    impressionType,
                    Owner.NATIVE,
                    Owner.NATIVE, false);
            ArrayList<VerificationScriptResource> verificationScriptResources = createVerificationResources(list);

            if (TextUtils.isEmpty(omidJs)) {
                omidJs = readOmidJs(context);
            }
            // The null and empty arguments leave the optional content URL and custom reference
            // data unset.
            return AdSession.createAdSession(
                    adSessionConfiguration,
                    AdSessionContext.createNativeAdSessionContext(partner, omidJs, verificationScriptResources, null, ""));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils createNativeAdSession failed", e);
            return null;
        }
    }

    /**
     * Converts verification entries into OM resources. An entry with a vendor key, parameters and
     * a script URL becomes a parameterised resource, one with only a script URL becomes a plain
     * one, and one without a URL is skipped. The whole loop shares one try, so a malformed URL, a
     * null entry or a null list stops processing and returns the resources built so far, which is
     * an empty list for a null list.
     */
    public static ArrayList<VerificationScriptResource> createVerificationResources(List<OmVerification> list) {
        ArrayList<VerificationScriptResource> verificationScriptResources = new ArrayList<>();
        try {
            for (int i = 0; i < list.size(); i++) {
                OmVerification om = list.get(i);
                String vendorKey = om.vendorKey;
                String params = om.parameters;
                String scriptUrl = om.scriptUrl;
                if (!TextUtils.isEmpty(vendorKey) && !TextUtils.isEmpty(params) && !TextUtils.isEmpty(scriptUrl)) {
                    verificationScriptResources.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, new URL(scriptUrl), params));
                } else if (!TextUtils.isEmpty(scriptUrl)) {
                    verificationScriptResources.add(VerificationScriptResource.createVerificationScriptResourceWithoutParameters(new URL(scriptUrl)));
                }
                // Logged for each entry, including entries skipped for lacking a script URL.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OmsdkUtils" + "omVerificationObj = " + om.toString());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to create Verification ScriptResource With Parameters", e);
        }
        return verificationScriptResources;
    }


    /**
     * A null session makes this a no-op, and exceptions from the session are logged rather than
     * rethrown.
     */
    public static void addFriendlyObstruction(AdSession adSession, View view, FriendlyObstructionPurpose friendlyObstructionPurpose, String str) {
        if (adSession != null) {
            try {
                adSession.addFriendlyObstruction(view, friendlyObstructionPurpose, str);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils addFriendlyObstruction failed", e);
            }
        }
    }

    /**
     * Reads the bundled raw resource omsdk_v1 as UTF-8 text. The buffer is sized from available()
     * and only the bytes returned by the single read() are decoded. On an IOException the empty
     * string is returned, which createNativeAdSession treats as not yet loaded.
     */
    public static String readOmidJs(Context context) {
        String result = "";
        Resources res = context.getResources();

        try (InputStream inputStream = res.openRawResource(R.raw.omsdk_v1)) {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int len = inputStream.read(buffer);
            result = new String(buffer, 0, len, "UTF-8");
        } catch (IOException e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils getOmidJsFromFile failed", e);
            return result;
        }
        return result;

    }

    public static void startSession(FlowContext flowContext, View view) {
        OMSDKApiProvider omsdkApiProvider;
        if (flowContext == null) {
            return;
        }
        try {
            // Each event method repeats this lookup; the cast assumes the object under "om_sdk" is
            // an OMSDKApiProvider, and a ClassCastException is swallowed by the catch below.
            omsdkApiProvider = (OMSDKApiProvider) flowContext.getProvider("om_sdk");
            if (omsdkApiProvider == null) {
                return;
            }
            // Passes the view and the flowContext itself; destroySession passes the context in the
            // same position, while the other events pass null there.
            omsdkApiProvider.invoke("start", view, null, flowContext, true, null);
        } catch (Exception e) {
        }
    }

    public static void setPaused(FlowContext flowContext, boolean isPaused) {
        OMSDKApiProvider omsdkApiProvider;
        if (flowContext == null) {
            return;
        }
        try {
            omsdkApiProvider = (OMSDKApiProvider) flowContext.getProvider("om_sdk");
            if (omsdkApiProvider == null) {
                return;
            }

            // The flag both selects the command and is passed as the first argument: true sends
            // "pause" with true, false sends "resume" with false.
            omsdkApiProvider.invoke(isPaused ? "pause" : "resume", isPaused, null, null, true, null);
        } catch (Exception e) {
        }
    }

    public static void sendSkipped(FlowContext flowContext) {
        OMSDKApiProvider omsdkApiProvider;
        if (flowContext == null) {
            return;
        }
        try {
            omsdkApiProvider = (OMSDKApiProvider) flowContext.getProvider("om_sdk");
            if (omsdkApiProvider == null) {
                return;
            }
            omsdkApiProvider.invoke("skipped", null, null, null, true, null);
        } catch (Exception e) {
        }
    }

    public static void sendAdClick(FlowContext flowContext) {
        OMSDKApiProvider omsdkApiProvider;
        if (flowContext == null) {
            return;
        }
        try {
            omsdkApiProvider = (OMSDKApiProvider) flowContext.getProvider("om_sdk");
            if (omsdkApiProvider == null) {
                return;
            }
            omsdkApiProvider.invoke("onAdClick", null, null, null, true, null);
        } catch (Exception e) {
        }
    }

    public static void reportVideoProgress(FlowContext flowContext, float currentPosition, float totalDuration, boolean isMute) {
        OMSDKApiProvider omsdkApiProvider;
        if (flowContext == null) {
            return;
        }
        try {
            omsdkApiProvider = (OMSDKApiProvider) flowContext.getProvider("om_sdk");
            if (omsdkApiProvider == null) {
                return;
            }
            // Truncates to a whole percent, and only the exact values 0, 25, 50, 75 and 99 send
            // anything. For a total of 10000, positions 2500 to 2599 all give 25 and every such
            // call reports again, while 2600 gives 26 and sends nothing. A totalDuration of 0 with
            // position 0 yields NaN, which casts to 0 and still sends the 0 checkpoint.
            int percent = (int) (currentPosition / totalDuration * 100);
            if (percent == 0) {
                Map<String, Object> map = new HashMap<>();
                // Duration is divided by 1000 before sending, so 15000 becomes 15.0; volume is 0
                // when muted and 1 otherwise, and the progress value is the matched checkpoint.
                map.put("videoTotalDuration", totalDuration / 1000);
                map.put("videoVolume", isMute ? 0f : 1f);
                map.put("videoCurrentProgress", 0);
                omsdkApiProvider.invoke("checkProgress", map, null, null, true, null);
            } else if (percent == 25) {
                Map<String, Object> map = new HashMap<>();
                map.put("videoTotalDuration", totalDuration / 1000);
                map.put("videoVolume", isMute ? 0f : 1f);
                map.put("videoCurrentProgress", 25);
                omsdkApiProvider.invoke("checkProgress", map, null, null, true, null);
            } else if (percent == 50) {
                Map<String, Object> map = new HashMap<>();
                map.put("videoTotalDuration", totalDuration / 1000);
                map.put("videoVolume", isMute ? 0f : 1f);
                map.put("videoCurrentProgress", 50);
                omsdkApiProvider.invoke("checkProgress", map, null, null, true, null);
            } else if (percent == 75) {
                Map<String, Object> map = new HashMap<>();
                map.put("videoTotalDuration", totalDuration / 1000);
                map.put("videoVolume", isMute ? 0f : 1f);
                map.put("videoCurrentProgress", 75);
                omsdkApiProvider.invoke("checkProgress", map, null, null, true, null);
            } else if (percent == 99) {
                Map<String, Object> map = new HashMap<>();
                map.put("videoTotalDuration", totalDuration / 1000);
                map.put("videoVolume", isMute ? 0f : 1f);
                map.put("videoCurrentProgress", 99);
                omsdkApiProvider.invoke("checkProgress", map, null, null, true, null);
            }
        } catch (Exception e) {
        }
    }
    /**
     * 通知 OMSDK 销毁会话
     */
    public static void destroySession(FlowContext flowContext) {
        OMSDKApiProvider omsdkApiProvider;
        if (flowContext == null) {
            return;
        }
        try {
            omsdkApiProvider = (OMSDKApiProvider) flowContext.getProvider("om_sdk");
            if (omsdkApiProvider == null) {
                return;
            }
            omsdkApiProvider.invoke("destroy", null, null, flowContext, false, null);
        } catch (Exception e) {
        }
    }
}

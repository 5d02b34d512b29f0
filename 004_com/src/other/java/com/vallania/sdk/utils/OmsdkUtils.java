/*
 * Wraps the IAB Open Measurement library for native video ads in two groups. createNativeAdSession
 * builds an AdSession from a fixed partner, a video configuration, verification scripts made from
 * TrackUrl entries, and the script text cached in omidJs. That text is read from a bundled raw
 * resource when empty and may be replaced by a downloaded copy. The remaining calls look up an
 * OMSDKApiProvider under the key om_sdk in a ComponentContext and pass it a command name through
 * execute. On failure the builders return null or an empty result, and the forwarders do nothing
 * when the context, provider or call fails.
 */
package com.vallania.sdk.utils;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;
import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;
import static com.vallania.sdk.base.common.logging.VallaniaLog.log;

import android.content.Context;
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
import com.vallania.sdk.base.network.bean.TrackUrl;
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
     * Shared script cache, filled lazily by createNativeAdSession and overwritten by
     * ScriptDownloadListener. An empty value makes the next session reload the bundled resource.
     */
    public static String omidJs;

    /**
     * Returns null if any step throws. A null or failing monitorExtra only shortens the
     * verification list, because createVerificationResources catches its own errors.
     */
    public static AdSession createNativeAdSession(Context context, List<TrackUrl> monitorExtra) {
        try {
            Partner partner = Partner.createPartner("examplepartner", "1.0");
            // The arguments are creative type, impression type, impression owner, media events
            // owner and whether verification scripts are isolated. Both owners are native and
            // isolation is off.
            AdSessionConfiguration mAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.VIDEO, ImpressionType.LOADED, Owner.NATIVE, Owner.NATIVE, false);
            ArrayList<VerificationScriptResource> verificationScriptResources = createVerificationResources(monitorExtra);
            if (TextUtils.isEmpty(omidJs)) {
                omidJs = loadOmidJs(context);
            }
            // Passes no content URL and an empty custom reference string.
            AdSessionContext mAdSessionContext = AdSessionContext.createNativeAdSessionContext(
                    partner, omidJs, verificationScriptResources, null, "");
            return AdSession.createAdSession(mAdSessionConfiguration, mAdSessionContext);
        } catch (Exception e) {
            log(CUSTOM_WITH_THROWABLE, "OmsdkUtils createNativeAdSession failed", e);
            return null;
        }
    }

    /**
     * An entry with vendor, params and url all non-empty becomes a resource with parameters, and
     * one with only a url becomes a resource without them. An entry without a url is skipped but
     * still logged. Any exception, such as a malformed URL, a null entry or a null list, ends the
     * loop and returns the resources built so far.
     */
    public static ArrayList<VerificationScriptResource> createVerificationResources(List<TrackUrl> omMonitorExtra) {
        ArrayList<VerificationScriptResource> resources = new ArrayList<>();
        try {
            for (int i = 0; i < omMonitorExtra.size(); i++) {
                TrackUrl om_extra = omMonitorExtra.get(i);
                final String vendorKey = om_extra.vendor;
                final String verificationParameters = om_extra.params;
                final String url = om_extra.url;

                if (!TextUtils.isEmpty(vendorKey) && !TextUtils.isEmpty(verificationParameters) && !TextUtils.isEmpty(url)) {
                    VerificationScriptResource scriptResource = VerificationScriptResource
                            .createVerificationScriptResourceWithParameters(vendorKey, new URL(url), verificationParameters);
                    resources.add(scriptResource);
                } else if (!TextUtils.isEmpty(url)) {
                    VerificationScriptResource scriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(new URL(url));
                    resources.add(scriptResource);
                }

                log(CUSTOM, "OmsdkUtils" + "omVerificationObj = " + om_extra);
            }
        } catch (Exception e) {
            log(CUSTOM_WITH_THROWABLE, "Failed to create Verification ScriptResource With Parameters", e);
        }
        return resources;
    }

    public static void addFriendlyObstruction(AdSession adSession, View obsView,
                                              FriendlyObstructionPurpose friendlyObstructionPurpose,
                                              String obsInfo) {
        // Does nothing for a null session; errors from the library are logged.
        try {
            if (adSession != null) {
                adSession.addFriendlyObstruction(obsView, friendlyObstructionPurpose, obsInfo);
            }
        } catch (Exception e) {
            log(CUSTOM_WITH_THROWABLE, "OmsdkUtils addFriendlyObstruction failed", e);
        }
    }

    /**
     * get the script content
     *
     * @param context Context
     * @return String
     */
    public static String loadOmidJs(Context context) {
        // Sizes the buffer from available() and fills it with a single read, then decodes only the
        // bytes actually read as UTF-8. An IOException returns an empty string.
        try (final InputStream inputStream = context.getResources().openRawResource(R.raw.omsdk_v1)) {
            byte[] buffer = new byte[inputStream.available()];
            int read = inputStream.read(buffer);  // 读取字节数
            return new String(buffer, 0, read, "UTF-8");
        } catch (IOException e) {
            log(CUSTOM_WITH_THROWABLE, "OmsdkUtils getOmidJsFromFile failed", e);
        }
        return "";
    }


    /**
     * get the script content
     *
     * @param file File
     * @return String
     */
    public static String readOmidJsFile(File file) {
        // Uses the same single-read scheme as loadOmidJs, but any exception, including a missing
        // file, returns an empty string.
        try (final InputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[inputStream.available()];
            int read = inputStream.read(buffer);  // 读取字节数
            return new String(buffer, 0, read, "UTF-8");
        } catch (Exception e) {
            log(CUSTOM_WITH_THROWABLE, "OmsdkUtils getOmidJsFromFile failed", e);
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
            // The cast throws ClassCastException if om_sdk holds another type, and the catch below
            // swallows it.
            OMSDKApiProvider omsdkApiProvider = (OMSDKApiProvider) context.get("om_sdk");
            if (omsdkApiProvider == null) {
                return;
            }
            // Passes the view as the second argument and the context as the fourth, with true in
            // the fifth slot.
            omsdkApiProvider.execute("start", view, null, context, true, null);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * pauseOrResume OMSDK
     *
     * @param context
     * @param isPause
     */
    public static void pauseOrResumeOmsdk(ComponentContext context, boolean isPause) {
        if (context == null) {
            return;
        }
        try {
            OMSDKApiProvider omsdkApiProvider = (OMSDKApiProvider) context.get("om_sdk");
            if (omsdkApiProvider == null) {
                return;
            }
            // isPause picks the command, pause or resume, and is also passed as the second
            // argument.
            omsdkApiProvider.execute(isPause ? "pause" : "resume", isPause, null, null, true, null);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * call omsdk skip method
     *
     * @param context
     */
    public static void sendSkipped(ComponentContext context) {
        if (context == null) {
            return;
        }
        try {
            OMSDKApiProvider omsdkApiProvider = (OMSDKApiProvider) context.get("om_sdk");
            if (omsdkApiProvider == null) {
                return;
            }
            // Passes only the command name and true; the other arguments are null.
            omsdkApiProvider.execute("skipped", null, null, null, true, null);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * call omsdk click method
     *
     * @param context
     */
    public static void sendAdClick(ComponentContext context) {
        if (context == null) {
            return;
        }
        try {
            OMSDKApiProvider omsdkApiProvider = (OMSDKApiProvider) context.get("om_sdk");
            if (omsdkApiProvider == null) {
                return;
            }
            // Uses the same call shape as sendSkipped, with the command onAdClick.
            omsdkApiProvider.execute("onAdClick", null, null, null, true, null);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * report video progress at 0, 25, 50, 75 and 99 percent
     *
     * @param context
     * @param currentTime
     * @param totalTime
     * @param muted
     */
    public static void sendVideoProgress(ComponentContext context, float currentTime, float totalTime, boolean muted) {
        if (context == null) {
            return;
        }
        try {
            OMSDKApiProvider adSession = (OMSDKApiProvider) context.get("om_sdk");
            if (adSession == null) {
                return;
            }
            // The percentage is truncated to an int, and only exactly 0, 25, 50, 75 or 99 is
            // reported. For example, 2500 of 10000 gives 25 and reports, while 2600 gives 26 and
            // does nothing. With totalTime 0, a currentTime of 0 gives NaN, which casts to 0. A
            // positive currentTime gives Infinity, which casts to Integer.MAX_VALUE and reports
            // nothing.
            int progress = (int) ((currentTime / totalTime) * 100);
            if (progress == 0) {
                final Map<String, Object> data = new HashMap<>();
                // Duration is sent as totalTime / 1000, so 10000 becomes 10.0. Volume is 0 when
                // muted and 1 otherwise.
                data.put("videoTotalDuration", totalTime / 1000);
                data.put("videoVolume", muted ? 0.0F : 1.0F);
                data.put("videoCurrentProgress", 0);
                adSession.execute("checkProgress", data, null, null, true, null);
            } else if (progress == 25) {
                final Map<String, Object> data = new HashMap<>();
                data.put("videoTotalDuration", totalTime / 1000);
                data.put("videoVolume", muted ? 0.0F : 1.0F);
                data.put("videoCurrentProgress", 25);
                adSession.execute("checkProgress", data, null, null, true, null);
            } else if (progress == 50) {
                final Map<String, Object> data = new HashMap<>();
                data.put("videoTotalDuration", totalTime / 1000);
                data.put("videoVolume", muted ? 0.0F : 1.0F);
                data.put("videoCurrentProgress", 50);
                adSession.execute("checkProgress", data, null, null, true, null);
            } else if (progress == 75) {
                final Map<String, Object> data = new HashMap<>();
                data.put("videoTotalDuration", totalTime / 1000);
                data.put("videoVolume", muted ? 0.0F : 1.0F);
                data.put("videoCurrentProgress", 75);
                adSession.execute("checkProgress", data, null, null, true, null);
            } else if (progress == 99) {
                final Map<String, Object> data = new HashMap<>();
                data.put("videoTotalDuration", totalTime / 1000);
                data.put("videoVolume", muted ? 0.0F : 1.0F);
                data.put("videoCurrentProgress", 99);
                adSession.execute("checkProgress", data, null, null, true, null);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * destroy OMSDK
     *
     * @param context
     */
    public static void destroyOmsdk(ComponentContext context) {
        if (context == null) {
            return;
        }
        try {
            OMSDKApiProvider adSession = (OMSDKApiProvider) context.get("om_sdk");
            if (adSession == null) {
                return;
            }
            // Unlike the other forwarders, this one passes false in the fifth slot and the context
            // as the fourth argument.
            adSession.execute("destroy", null, null, context, false, null);
        } catch (Exception e) {
            // ignore
        }
    }
}

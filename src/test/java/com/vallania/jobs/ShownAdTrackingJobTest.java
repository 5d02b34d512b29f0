package com.vallania.jobs;

import com.iab.omid.library.zmaticoo.adsession.AdSession;
import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.R;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.TemplatePlayComponent;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.utils.OmsdkUtils;
import com.vallania.standin.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The shown ad: once rewarded 20001 is shown through the public API, the third-party
 * trackers of its answer go out through TrackingApiProvider and TrackHandler, an event batch names
 * the placement, and a viewability session (OMSDK stand-in, R.raw.omsdk_v1) opens and closes with
 * the ad; log batches go through the flow's Logging provider to the upload URL of the host setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.shownsandbox")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the SDK's state is static: the public-API run goes first
public class ShownAdTrackingJobTest {

    private static final String PID = "20001";

    /** The tracker paths (/track/NAME) the stand-in recorded for the placement, in order. */
    public static List<String> trackers(AdServer server, String pid) {
        return server.hits().stream().filter(h -> h.path.startsWith("/track/") && pid.equals(h.param("pid")))
                .map(h -> h.path.substring(7)).collect(Collectors.toList());
    }

    @Test
    public void a_theShownAdsTrackersAnEventBatchAndAViewabilitySessionReachTheStandIn() throws Exception {
        AdServer server = AdServer.start().pointSdkHere();
        try {
            // the answer carries an OM verification entry and a VAST companion (the end card) with its trackers
            server.placement(PID).companions = new JSONArray().put(new JSONObject().put("static_resource", server.creativeUrl("image.png", PID))
                    .put("click_through_url", server.landing(PID)).put("click_trackers", new JSONArray().put(server.track("endcard_click", PID, "c")))
                    .put("track_event", new JSONObject().put("creativeView", new JSONArray().put(server.track("endcard_view", PID, "c")))));
            server.placement(PID).adExtra.put("omv", new JSONArray().put(new JSONObject()
                    .put("vendor", "standin.example").put("url", server.baseUrl() + "/omid/verify.js").put("params", "pid=" + PID)));
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
            host.rewardedVideo(PID);
            AdActivity ad = (AdActivity) HostLoop.launchStartedActivity(15_000, 5_000);
            assertNotNull(host.events.toString(), ad);
            AtomicReference<AdSession> session = new AtomicReference<>();
            assertTrue(HostLoop.playUntil(ad, () -> {
                if (session.get() == null && ad.activeComponent instanceof TemplatePlayComponent) {
                    OMSDKApiProvider om = (OMSDKApiProvider) ((TemplatePlayComponent) ad.activeComponent).presenter.componentContext.get("om_sdk");
                    session.set(om == null ? null : om.adSession);
                }
                return host.saw("RewardedVideoListener.onRewardedEndCardShow");
            }, 15_000));
            HostLoop.tap(ad.findViewById(R.id.endcard_container_img));
            // the close button shows only when the end card's close countdown ends (Robolectric time, so let it run)
            assertTrue(HostLoop.playUntil(ad, () -> ad.findViewById(R.id.ad_close).isShown(), 10_000));
            HostLoop.tap(ad.findViewById(R.id.ad_close));
            assertTrue(HostLoop.playUntil(ad, () -> host.saw("RewardedVideoListener.onRewardedVideoAdClosed"), 5_000));

            List<String> expected = List.of("load", "start", "imp", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                    "reward", "endcard_view", "click", "endcard_click");
            assertTrue(server.report(), HostLoop.waitUntil(() -> trackers(server, PID).containsAll(expected), 5_000));
            assertEquals(PID, EventBatches.find(EventBatches.with(server, "track_imp"), "track_imp").getString("unit_id"));
            // the viewability session opened with the bundled script and the answer's verification, and closed with the ad
            assertEquals(List.of("registerAdView", "start", "loaded", "impressionOccurred", "firstQuartile", "midpoint",
                    "thirdQuartile", "complete", "finish"), session.get().events);
            assertEquals(OmsdkUtils.readOmidJs(RuntimeEnvironment.getApplication()), session.get().context.omidJsScriptContent);
            assertEquals("standin.example", session.get().context.verificationScriptResources.get(0).vendorKey);
        } finally {
            server.stop();
        }
    }

    /** The flow's Logging provider queues log entries and posts them as one batch to the upload URL of the host setting. */
    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.logupload") // a fresh flow config, its providers made once the SDK points here
    public void b_logBatchesGoToTheUploadUrlOfTheHostSetting() throws Exception {
        AdServer server = AdServer.start().pointSdkHere();
        try {
            AdFlowConfig.getInstance(); // registers the flow config's apiProviders, Logging among them
            ComponentContext flow = new ComponentContext();
            flow.put("logs", new JSONArray().put(new JSONObject().put("adSessionId", "s1").put("eventName", "show").put("eventData", PID))
                    .put(new JSONObject().put("adSessionId", "s1").put("eventName", "close")).put(new JSONObject().put("eventName", "no session")));
            List<Object> results = new java.util.ArrayList<>();
            for (String call : new String[]{"collectBatch(logs)", "flush()"}) {
                ApiRegistry.INSTANCE.execute(new ApiCallConfig("@{Logging." + call + "}", false), flow, results::add);
            }
            assertEquals(List.of(true, true), results);
            assertTrue(server.awaitHit("/logs/upload", 5_000));
            JSONArray batch = new JSONArray(server.hits("/logs/upload").get(0).body);
            assertEquals(2, batch.length());
            assertEquals("show", batch.getJSONObject(0).getString("eventName"));
            assertEquals(PID, batch.getJSONObject(0).getString("eventData"));
            assertTrue(batch.getJSONObject(1).getString("uniqueKey").startsWith(batch.getJSONObject(0).getString("uniqueKey").split("_")[0] + "_"));
        } finally {
            server.stop();
        }
    }

    /** OMSDKApiProvider.init: a video answer opens a session only when it names a verification entry. */
    @Test
    public void c_aVideoAnswerWithoutVerificationOpensNoViewabilitySession() throws Exception {
        List<Object> results = new java.util.ArrayList<>();
        OMSDKApiProvider without = new OMSDKApiProvider(), with = new OMSDKApiProvider();
        without.execute("init", AdResponse.toAdResponse("{\"adType\":\"reward\"}"), null, null, false, results::add);
        with.execute("init", AdResponse.toAdResponse("{\"adType\":\"reward\",\"omv\":[{\"url\":\"http://127.0.0.1/v.js\"}]}"), null, null, false, results::add);
        assertEquals(List.of(false, true), results);
        assertEquals(null, without.adSession);
        assertNotNull(with.adSession);
    }
}

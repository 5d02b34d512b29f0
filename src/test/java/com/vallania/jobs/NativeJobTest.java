/*
 * Drives native ads from load to destroy through the SDK's public loader and checks each outcome
 * twice: in the listener's callbacks and in the requests the local ad server recorded. Every test
 * gets a fresh host activity and a finished SDK init from setUp, while one server, started by the
 * first setUp, serves all tests and is stopped once after the class. Loads go through loader,
 * which turns each listener callback into an entry of a caller's list, and load, which waits for
 * that list's first entry and requires it to be the ad. Tests run in name order, so state the SDK
 * keeps carries from one test into the next.
 */
package com.vallania.jobs;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.R;
import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.ads.nativead.NativeAd;
import com.vallania.sdk.ads.nativead.NativeAdListener;
import com.vallania.sdk.ads.nativead.NativeAdLoader;
import com.vallania.sdk.ads.nativead.NativeAdOptions;
import com.vallania.sdk.ads.nativead.VideoLifecycleCallbacks;
import com.vallania.sdk.ads.nativead.VideoOptions;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.network.DravivanBidHelper;
import com.vallania.sdk.base.network.DravivanBidResponse;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.standin.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native ads, through the public API against the stand-in ad server: NativeAdLoader
 * loads, the ad's fields come from the server's answer, bindViews shows it in the host's own views
 * (image 40001, video 40002), a click on a bound view reaches the listener and the click trackers,
 * and AdChoices opens the disclosure page; then a load by a bid, the load errors, the display
 * failure of a video without a MediaView, VideoOptions.startMuted with the volume button, and
 * destroy. Own sandbox: the SDK's init state is static and one-way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.nativesandbox")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NativeJobTest {

    /** One server for the class: the SDK keeps the host of the first app setting it read. */
    private static AdServer server;
    private ExampleActivity host;

    @Before
    public void setUp() {
        // The field is static and checked for null, so only the first test's setUp starts the
        // server and points the SDK at it; each later test reuses it.
        if (server == null) {
            server = AdServer.start().pointSdkHere();
        }
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Robolectric's MediaPlayer shadow reports every source as 5000 ms long with no
        // preparation delay, so the video ads can prepare and play inside the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host.initSdk(AdServer.DEMO_APP_KEY);
        // Every test below assumes an initialised SDK; the host logs the init success line within
        // 10 s or setUp fails.
        assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    /** A loader whose listener adds the loaded ad, or a line per other callback, to out. */
    private static NativeAdLoader loader(String placementId, NativeAdOptions options, List<Object> out) {
        // The SDK adds to out while the test thread reads it, so every caller passes a
        // CopyOnWriteArrayList.
        return new NativeAdLoader.Builder(placementId).withNativeAdOptions(options).withAdListener(new NativeAdListener() {
            @Override public void onAdLoaded(DravivanIds ids, NativeAd ad) { out.add(ad); }
            // Failures are logged as "failed " plus the code, for example "failed 20105", which is
            // the exact text test c compares against.
            @Override public void onAdFailedToLoad(DravivanIds ids, ComponentError e) { out.add("failed " + e.getErrorCode()); }
            @Override public void onAdClicked(DravivanIds ids) { out.add("clicked"); }
            @Override public void onAdDisplayed(DravivanIds ids) { out.add("displayed"); }
            @Override public void onAdDisplayFailed(DravivanIds ids, ComponentError e) { out.add("displayFailed " + e.getErrorCode()); }
        }).build();
    }

    /**
     * Options with only the video start-muted flag set; test e calls this with true and then
     * false.
     */
    private static NativeAdOptions startMuted(boolean muted) {
        return new NativeAdOptions.Builder().setVideoOptions(new VideoOptions.Builder().setStartMuted(muted).build()).build();
    }

    /**
     * Fails if nothing arrives within 15 s or if the first callback was not onAdLoaded; the ad
     * returned is that first entry.
     */
    private NativeAd load(String placementId, NativeAdOptions options, List<Object> out) {
        loader(placementId, options, out).loadAd();
        assertTrue(server.report(), HostLoop.waitUntil(() -> !out.isEmpty(), 15_000));
        assertTrue(out.toString(), out.get(0) instanceof NativeAd);
        return (NativeAd) out.get(0);
    }

    /** is_muted of the video_start events the SDK sent for the placement, in order. */
    private List<Boolean> videoStartMuted(String placementId) throws Exception {
        List<Boolean> out = new ArrayList<>();
        // Each /event hit body is JSON with a data array of events; a video_start counts when the
        // hit's whole body mentions the placement id, so every video_start in a batch that names
        // 40002 anywhere is counted.
        for (AdServer.Hit hit : server.hits("/event")) {
            JSONArray events = new JSONObject(hit.body).getJSONArray("data");
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                if ("video_start".equals(e.optString("event_name")) && hit.body.contains(placementId)) {
                    // getBoolean throws when is_muted is missing, so a video_start without it
                    // fails the test rather than being skipped.
                    out.add(e.getBoolean("is_muted"));
                }
            }
        }
        return out;
    }

    @Test
    public void a_theExampleLoadsBindsAndClicksAnImageAndAVideoNativeAd() {
        // The same flow runs for the image placement and then the video placement; the server's
        // title, body and cta for each must reappear in the loaded-ad log line and on the host's
        // CTA view.
        for (String pid : new String[]{"40001", "40002"}) {
            AdServer.Placement p = server.placement(pid);
            TextView cta = host.showNative(pid);
            assertTrue(server.report(), HostLoop.playUntil(host, () -> host.saw("NativeAdListener.onAdDisplayed " + pid), 15_000));
            assertTrue(host.events.toString(), host.saw("NativeAdListener.onAdLoaded " + pid + " headline=\"" + p.title
                    + "\" body=\"" + p.body + "\" cta=\"" + p.cta + "\" advertiser=\"Stand-in Advertiser\" video=" + pid.equals("40002")));
            assertEquals(p.cta, cta.getText().toString());
            cta.performClick();
            assertTrue(host.events.toString(), HostLoop.waitUntil(() -> host.saw("NativeAdListener.onAdClicked " + pid), 5_000));
            // The click must also reach the server as a native_click tracker hit whose pid is this
            // placement.
            assertTrue(server.report(), HostLoop.waitUntil(() -> server.hits("/track/native_click").stream()
                    .anyMatch(h -> pid.equals(h.param("pid"))), 5_000));
            // the example's AdChoicesView opens the SDK's disclosure page in its inner browser
            ((ViewGroup) cta.getParent()).getChildAt(0).performClick();
            // Takes the next activity start Robolectric recorded; the AdChoices click must have
            // started the SDK's inner browser activity, and a null means it started nothing.
            Intent disclosure = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertTrue(String.valueOf(disclosure), disclosure != null
                    && disclosure.getComponent().getClassName().endsWith("DravivanInnerActivity"));
        }
        // Only the video placement fires onVideoStart; the image ad must never report one.
        assertTrue(host.saw("VideoLifecycleCallbacks.onVideoStart 40002"));
        assertFalse(host.saw("VideoLifecycleCallbacks.onVideoStart 40001"));
    }

    @Test
    public void b_loadByBidLoadsTheBidsAnswer() {
        // The list ends up holding either the bid's request id or an "error " line; its first
        // entry is then used as the bid id for the load.
        List<String> bid = new CopyOnWriteArrayList<>();
        DravivanBidHelper.bidRequest("adx-1", "40001", new DravivanBidHelper.BidResultListener() {
            @Override public void onSuccessResponse(DravivanBidResponse response) { bid.add(response.getRequestId()); }
            @Override public void onErrorResponse(String error) { bid.add("error " + error); }
        });
        assertTrue(server.report(), HostLoop.waitUntil(() -> !bid.isEmpty(), 10_000));
        List<Object> out = new CopyOnWriteArrayList<>();
        // Loads by the bid's request id instead of a plain request, with null options.
        loader("40001", null, out).loadAd(bid.get(0));
        assertTrue(server.report(), HostLoop.waitUntil(() -> !out.isEmpty(), 15_000));
        assertEquals(server.placement("40001").title, ((NativeAd) out.get(0)).getHeadline());
        // The SDK fetched the bid result using that same request_id, as the first
        // /getBiddingResult hit shows.
        assertEquals(bid.get(0), server.hits("/getBiddingResult").get(0).param("request_id"));
    }

    @Test
    public void c_loadErrorsReachOnAdFailedToLoad() {
        // Three failing cases start together and are awaited once: an empty bid id, placement
        // 99001, and two loads on one loader.
        List<Object> emptyBid = new CopyOnWriteArrayList<>();
        loader("40001", null, emptyBid).loadAd("");
        List<Object> noFill = new CopyOnWriteArrayList<>();
        loader("99001", null, noFill).loadAd();
        List<Object> twice = new CopyOnWriteArrayList<>();
        NativeAdLoader loader = loader("40001", null, twice);
        loader.loadAd();
        loader.loadAd();
        // twice needs two entries: the refused second load reports first and the first load's ad
        // follows, which fixes the order checked below.
        assertTrue(server.report(), HostLoop.waitUntil(() -> !emptyBid.isEmpty() && !noFill.isEmpty() && twice.size() == 2, 15_000));
        assertEquals("[failed 20103]", emptyBid.toString());
        assertEquals("[failed 20105]", noFill.toString());
        // the second load while the first is pending is refused; the first still loads
        assertEquals("failed 20102", twice.get(0));
        assertTrue(twice.get(1) instanceof NativeAd);
    }

    @Test
    public void d_aVideoAdBoundWithoutAMediaViewFailsToDisplay() {
        List<Object> out = new CopyOnWriteArrayList<>();
        // The video placement is bound with a null MediaView and only a CTA clickable; display
        // must fail with 30111 within 3 s, and no displayed entry may appear.
        NativeAd ad = load("40002", null, out);
        LinearLayout root = new LinearLayout(host);
        TextView cta = new TextView(host);
        root.addView(cta);
        host.setContentView(root);
        ad.bindViews(root, null, Collections.singletonList(cta));
        assertTrue(out.toString(), HostLoop.waitUntil(() -> out.contains("displayFailed 30111"), 3_000));
        assertFalse(out.contains("displayed"));
    }

    @Test
    public void e_startMutedDecidesTheVideosSoundAndItsButtonTurnsItOver() throws Exception {
        for (boolean muted : new boolean[]{true, false}) {
            // Hits are cleared each round so videoStartMuted sees only this round's video_start
            // events and the single-element comparison holds.
            server.clearHits();
            List<Object> out = new CopyOnWriteArrayList<>();
            NativeAd ad = load("40002", startMuted(muted), out);
            // Only onVideoMute matters here; it logs the new mute state so the volume-button click
            // can be checked.
            ad.getMediaContent().getVideoController().setVideoLifecycleCallbacks(new VideoLifecycleCallbacks() {
                @Override public void onVideoStart() { }
                @Override public void onVideoPlay() { }
                @Override public void onVideoPause() { }
                @Override public void onVideoEnd() { }
                @Override public void onVideoMute(boolean mute) { out.add("mute " + mute); }
            });
            LinearLayout root = new LinearLayout(host);
            MediaView media = new MediaView(host);
            // The MediaView gets a fixed 320x180 area in the content root, giving the video a
            // laid-out surface to play in.
            root.addView(media, new LinearLayout.LayoutParams(320, 180));
            host.setContentView(root);
            ad.bindViews(root, media, Collections.emptyList());
            assertTrue(out.toString(), HostLoop.playUntil(host, () -> out.contains("displayed"), 15_000));
            assertTrue(server.report(), HostLoop.waitUntil(() -> server.report().contains("video_start"), 5_000));
            // Exactly one video_start event, with is_muted equal to the option: [true] in the
            // first round, [false] in the second.
            assertEquals(Collections.singletonList(muted), videoStartMuted("40002"));
            // the ad's volume button turns it over, and the host hears of it
            media.findViewById(R.id.ic_volume).performClick();
            // Checked without waiting: after starting muted the click must already have logged
            // "mute false", and the reverse in the second round.
            assertTrue(out.toString(), out.contains("mute " + !muted));
            // Ends this round's ad before the second round loads 40002 again.
            ad.destroy();
        }
    }

    @Test
    public void f_destroyDetachesTheAdFromItsViewsAndTheLoaderFromItsListener() {
        List<Object> out = new CopyOnWriteArrayList<>();
        NativeAd ad = load("40001", null, out);
        LinearLayout root = new LinearLayout(host);
        TextView cta = new TextView(host);
        MediaView media = new MediaView(host);
        root.addView(cta);
        root.addView(media, new LinearLayout.LayoutParams(320, 180));
        host.setContentView(root);
        ad.bindViews(root, media, Collections.singletonList(cta));
        assertTrue(out.toString(), HostLoop.waitUntil(() -> out.contains("displayed"), 5_000));
        // Binding put exactly one child into the MediaView; destroy must take it out again.
        assertEquals(1, media.getChildCount());

        ad.destroy();
        // Destroy is proven both in the view tree and by a native_destroy 40001 line in the
        // server's report.
        assertTrue(server.report(), HostLoop.waitUntil(() -> media.getChildCount() == 0
                && server.report().contains("native_destroy 40001"), 5_000));
        // This click after destroy must not reach the listener; the final comparison of out proves
        // it.
        cta.performClick();
        // a destroyed loader's load still runs, but its listener hears nothing more
        NativeAdLoader loader = loader("40001", null, out);
        // The /ad count is taken before the load so the wait below can see this load's request
        // arrive even though its listener is gone.
        int asked = server.count("/ad");
        loader.loadAd();
        loader.destroy();
        assertTrue(server.report(), HostLoop.waitUntil(() -> server.count("/ad") > asked, 5_000));
        // Gives any late callback half a second to land before out is compared.
        HostLoop.waitUntil(() -> false, 500);
        // out must hold only the first ad and its display: no click after destroy and nothing from
        // the destroyed loader.
        assertEquals("[" + ad + ", displayed]", out.toString());
    }
}

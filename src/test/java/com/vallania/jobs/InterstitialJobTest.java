/*
 * Tests the interstitial API end to end against AdServer, and then checks a few rules of the
 * InterstitialAd facade on their own. Before each test, a fresh server is started, ExampleActivity
 * is built and init is awaited; after each test the server is stopped. The first test reads the
 * host's recorded event strings, filtered to one placement, to check the exact order of callbacks
 * and the isReady values. The other tests attach their own listener with listen() and call
 * InterstitialAd directly. Each test names its own instrumented package, which gives it a separate
 * sandbox.
 */
package com.vallania.jobs;

import android.app.Activity;

import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.standin.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The interstitial through the public API against the stand-in ad server: two
 * placements load, one is shown in the SDK's AdActivity (video, then end card), its end card is
 * tapped and closed; a no-fill and an unknown placement fail with the SDK's codes. Then the rules
 * the facade rests on. Each test has its own sandbox: the SDK's state is static.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialJobTest {

    /**
     * Both fields are replaced before every test, so no test sees another test's server or host.
     */
    private AdServer server;
    private ExampleActivity host;

    @Before
    public void setUp() {
        server = AdServer.start().pointSdkHere();
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        host.initSdk(AdServer.DEMO_APP_KEY);
        // Every test needs init to have succeeded before it can load anything.
        assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Strips "Interstitial <id> " from each host event, so "Interstitial 10001 onAdClosed" becomes
     * "onAdClosed". The trailing space in the prefix stops one placement id from matching a longer
     * id that starts with it.
     */
    private List<String> events(String id) {
        String prefix = "Interstitial " + id + " ";
        return host.events.stream().filter(e -> e.startsWith(prefix)).map(e -> e.substring(prefix.length())).collect(Collectors.toList());
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.intersandbox1")
    public void loadsTwoShowsOneThroughItsEndCardAndNoFillFailsWithTheSdkCode() {
        // All four placements load at once; 99001 is expected to get no fill and 55555 is unknown
        // to the server.
        host.interstitial("10001", "10002", "99001", "55555");
        Activity ad = HostLoop.launchStartedActivity(15_000, 5_000);
        assertTrue(server.report(), ad instanceof AdActivity);
        // Only 10001 is shown, which launches the AdActivity above.
        assertTrue(HostLoop.playUntil(ad, () -> host.saw("Interstitial 10001 onAdDisplayed"), 5_000));
        // Tapping the video's CTA card is the source of the single onAdClicked and the single
        // /track/click hit.
        HostLoop.tap(ad.findViewById(R.id.cta_card));
        assertTrue(HostLoop.playUntil(ad, () -> host.saw("Interstitial 10001 onEndCardShow"), 20_000));
        assertTrue(HostLoop.playUntil(ad, () -> ad.findViewById(R.id.ad_close).isShown(), 10_000));
        HostLoop.tap(ad.findViewById(R.id.ad_close));
        assertTrue(HostLoop.playUntil(ad, () -> host.saw("Interstitial 10001 onAdClosed"), 5_000));

        // The full order for the shown placement: isReady is true after load and false again once
        // the ad is displayed.
        assertEquals(List.of("loadAd isReady=false", "onAdLoadSuccess isReady=true", "showAd",
                "onAdDisplayed isReady=false", "onAdClicked", "onEndCardShow", "onAdClosed"), events("10001"));
        assertEquals(List.of("loadAd isReady=false", "onAdLoadSuccess isReady=true"), events("10002"));
        // Index 1 is the first event after the "loadAd" entry, which is the load result.
        assertEquals("onAdLoadFailed code=20105 message=load failed no ad fill", events("99001").get(1));
        assertEquals("onAdLoadFailed code=20107 message=load failed placement not found or inactive", events("55555").get(1));
        // Only one /ad request was made for 10001.
        assertEquals(1, server.hits("/ad").stream().filter(h -> "10001".equals(h.param("pid"))).count());
        assertTrue(server.report(), server.count("/track/imp") == 1 && server.count("/track/click") == 1 && server.count("/landing") == 1);
        // Showing 10001 used up its ad, but 10002 stays ready because it was never shown.
        assertTrue(!InterstitialAd.isReady("10001") && InterstitialAd.isReady("10002"));
    }

    /** Records the placement's load and show results as "failed CODE", "displayFailed CODE", "loaded". */
    private static List<String> listen(String id) {
        // A copy-on-write list lets callbacks add entries while the test thread polls and compares
        // the list.
        List<String> out = new CopyOnWriteArrayList<>();
        InterstitialAd.setAdListener(id, new InterstitialAdListener() {
            @Override public void onAdLoadSuccess(DravivanIds d) { out.add("loaded"); }
            @Override public void onAdLoadFailed(DravivanIds d, ComponentError e) { out.add("failed " + e.getErrorCode()); }
            @Override public void onAdDisplayFailed(DravivanIds d, ComponentError e) { out.add("displayFailed " + e.getErrorCode()); }
        });
        return out;
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.intersandbox2")
    public void showWithNothingLoadedFailsAndASecondLoadWhileOneRunsIsRefused() {
        List<String> events = listen("10001");
        // showAd is called before any load, so the first recorded entry has to be a display
        // failure.
        InterstitialAd.showAd("10001");
        assertTrue(HostLoop.waitUntil(() -> !events.isEmpty(), 5_000));
        InterstitialAd.loadAd("10001");
        // The second load starts while the first is still running; it is expected to fail at once,
        // before the first one reports loaded.
        InterstitialAd.loadAd("10001");
        assertTrue(HostLoop.waitUntil(() -> events.contains("loaded"), 15_000));
        // The expected order is: the show failure, then the refused second load, then the first
        // load succeeding.
        assertEquals(List.of("displayFailed 30101", "failed 20102", "loaded"), events);
        // Exactly one /ad request was made, so the refused load never reached the server.
        assertEquals(0, server.count("/ad") - 1);
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.intersandbox3")
    public void destroyReleasesThePlacementSoItsListenerHearsNoMore() {
        List<String> events = listen("10002");
        // destroy runs after the listener is set and before the load, so the load that follows
        // succeeds without reaching that listener.
        InterstitialAd.destroy("10002");
        InterstitialAd.loadAd("10002");
        assertTrue(server.report(), HostLoop.waitUntil(() -> InterstitialAd.isReady("10002"), 15_000));
        // The placement loads, as isReady shows, yet the listener has recorded nothing.
        assertEquals(List.of(), events);
    }
}

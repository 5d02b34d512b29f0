/*
 * Drives banners end to end through ExampleActivity and one AdServer: loads and shows, the close
 * control, page messages for click and close, and markup that fails decoding. Each test builds a
 * fresh activity and waits for the SDK's init callback, while the server lives for the whole class
 * and is stopped once after the last test. Tests run in name order (a, b, c, d, e), so placements
 * an earlier test registers stay on the shared server. play runs page script on every poll so
 * banner pages can report back, and the asserts read both the host's event log and the server's
 * hit record.
 */
package com.vallania.jobs;

import android.view.View;

import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.banner.BannerAdListener;
import com.dravivan.sdk.ad.banner.BannerAdOptions;
import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.R;
import com.vallania.standin.AdServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The banner, through the public API (the example's BannerAd step) against the stand-in
 * ad server: an HTML and a video banner get ready and show (the stand-in records their impression
 * trackers), an unknown placement fails; the close control; markup that is not Base64.
 * Robolectric runs no page script: HostLoop.runPages plays it. Own sandbox: init state is static.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.bannersandbox")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BannerJobTest {

    /** One server for the class: the SDK keeps the first app setting's host for the sandbox. */
    private static AdServer server;
    private ExampleActivity host;

    @Before
    public void setUp() {
        // Created on the first setUp only, since @Before runs before every test; later tests reuse
        // it so the SDK keeps one host for the sandbox.
        if (server == null) {
            server = AdServer.start().pointSdkHere();
        }
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        host.initSdk(AdServer.DEMO_APP_KEY);
        // Loads must not start before init has finished, so each test begins only after the
        // success callback is logged.
        assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
        // Every media source reports a 5000 ms duration and no prepare delay, so video banners can
        // prepare under Robolectric's ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 15 s, and before each check runs the page scripts of every view under the
     * window's decor view, since page events happen only when runPages plays them.
     */
    private boolean play(BooleanSupplier until) {
        return HostLoop.playUntil(host, () -> {
            HostLoop.runPages(host.getWindow().getDecorView());
            return until.getAsBoolean();
        }, 15_000);
    }

    @Test
    public void a_htmlAndVideoBannersShowAndAnUnknownPlacementFails() {
        host.showBanner("30001");
        host.showBanner("30002");
        // 55555 is not registered on the server, so this request is expected to fail, with code
        // 20107, while the other two show.
        host.showBanner("55555");
        // The failure message carries the event log and the server report, so a timeout shows how
        // far each banner got.
        assertTrue(host.events + "\n" + server.report(), play(() -> host.saw("BannerAdListener.onBannerAdShow 30001")
                && host.saw("BannerAdListener.onBannerAdShow 30002") && host.saw("BannerAdListener.onBannerAdFailed")));
        assertTrue(host.saw("BannerAdListener.onBannerAdReady 30001"));
        assertTrue(host.saw("BannerAdListener.onBannerAdReady 30002"));
        assertTrue(host.events.toString(), host.saw("BannerAdListener.onBannerAdFailed 55555 code=20107"));
        // Impression trackers are told apart by their pid parameter, so each shown banner must
        // have its own /track/imp hit.
        assertTrue(server.report(), server.hits("/track/imp").stream().anyMatch(h -> "30001".equals(h.param("pid"))));
        assertTrue(server.report(), server.hits("/track/imp").stream().anyMatch(h -> "30002".equals(h.param("pid"))));
    }

    @Test
    public void b_theCloseControlClosesOnlyWhenTheOptionAllowsIt() {
        server.placement("30012", AdServer.BANNER, "banner");
        server.placement("30013", AdServer.BANNER, "banner");
        BannerAd closable = host.showBanner("30012");
        // Built directly with builder defaults, which the test expects to leave the close control
        // GONE, while showBanner's banner keeps it VISIBLE.
        BannerAd fixed = new BannerAd(host, new BannerAdOptions.Builder("30013").build());
        // An empty listener: this banner's events are not checked, only its close view.
        fixed.setAdListener(new BannerAdListener() { });
        ((android.view.ViewGroup) host.findViewById(android.R.id.content)).addView(fixed);
        fixed.loadAd();
        // Waits until a banner has shown and the fixed banner has inflated its close view, because
        // findViewById returns null before that.
        assertTrue(play(() -> host.saw("BannerAdListener.onBannerAdShow")
                && fixed.findViewById(R.id.banner_close) != null));
        assertEquals(View.GONE, fixed.findViewById(R.id.banner_close).getVisibility());
        assertEquals(View.VISIBLE, closable.findViewById(R.id.banner_close).getVisibility());
        // Tapping close first reveals the "not interested" choice; only tapping that is expected
        // to close the banner and log onBannerAdClosed.
        closable.findViewById(R.id.banner_close).performClick();
        assertTrue(HostLoop.waitUntil(() -> closable.findViewById(R.id.tv_close_not_interested).isShown(), 2_000));
        closable.findViewById(R.id.tv_close_not_interested).performClick();
        assertTrue(host.events.toString(), HostLoop.waitUntil(() -> host.saw("BannerAdListener.onBannerAdClosed 30012"), 3_000));
    }

    /** The banner page turns a tap into its click message: a landing URL clicks through once; an empty one is no click. */
    @Test
    public void d_thePagesClickMessageClicksThroughOnce() {
        server.placement("30014", AdServer.BANNER, "banner");
        BannerAd banner = host.showBanner("30014");
        assertTrue(play(() -> host.saw("BannerAdListener.onBannerAdShow 30014")));
        // An empty url is expected to be ignored: pageMessage reports the message delivered, yet
        // no click event follows within a second.
        assertTrue(HostLoop.pageMessage(banner, "click", "{\"url\":\"\"}"));
        assertFalse(HostLoop.waitUntil(() -> host.saw("BannerAdListener.onBannerAdClicked"), 1_000));
        HostLoop.pageMessage(banner, "click", "{\"url\":\"" + server.landing("30014") + "\"}");
        // The click starts an activity whose destination_key holds the landing URL;
        // nextStartedActivity waits up to 5 s for it.
        android.content.Intent page = HostLoop.nextStartedActivity(5_000);
        assertTrue(host.events.toString(), host.saw("BannerAdListener.onBannerAdClicked 30014"));
        assertEquals(server.landing("30014"), page.getStringExtra("destination_key"));
        assertTrue(server.report(), HostLoop.waitUntil(() -> server.hits("/track/click").stream().anyMatch(h -> "30014".equals(h.param("pid"))), 5_000));
        // Two click messages were sent, but only the one with a URL may produce a /track/click hit
        // for this pid.
        assertEquals(1, server.hits("/track/click").stream().filter(h -> "30014".equals(h.param("pid"))).count());
    }

    /** The page's close message closes the banner as its close control does. */
    @Test
    public void e_thePagesCloseMessageClosesTheBanner() {
        server.placement("30015", AdServer.BANNER, "banner");
        BannerAd banner = host.showBanner("30015");
        assertTrue(play(() -> host.saw("BannerAdListener.onBannerAdShow 30015")));
        // Same close path as the control, reached through the page's close message instead of a
        // tap.
        assertTrue(HostLoop.pageMessage(banner, "close", "{}"));
        assertTrue(host.events.toString(), HostLoop.waitUntil(() -> host.saw("BannerAdListener.onBannerAdClosed 30015"), 3_000));
    }

    @Test
    public void c_markupThatIsNotBase64FailsTheShow() throws Exception {
        // Plain HTML in template_url, where the banner expects Base64, is expected to fail the
        // show with code 40000 and the message "data is not base64".
        server.placement("30011", AdServer.BANNER, "banner").adExtra.put("template_url", "<html><body>plain</body></html>");
        host.showBanner("30011");
        assertTrue(host.events.toString(), play(() -> host.saw("BannerAdListener.onBannerAdShowFailed")));
        assertTrue(host.events.toString(), host.saw("BannerAdListener.onBannerAdShowFailed 30011 code=40000 message=data is not base64"));
        // A failed show must not fire an impression tracker.
        assertTrue(server.hits("/track/imp").stream().noneMatch(h -> "30011".equals(h.param("pid"))));
    }
}

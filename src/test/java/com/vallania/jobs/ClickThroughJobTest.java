/*
 * Follows what an interstitial's taps open, from the host's side. Each test inits the SDK in a
 * fresh ExampleActivity against its own AdServer, registers placements whose ad answer carries the
 * click fields of its case, then calls the example's clickAd step. What a tap opened is read from
 * host.opened, and redirect and tracker requests from the server's hit record. install adds apps
 * to Robolectric's package manager, which changes how later taps in the same test resolve, so
 * within a test the cases without an app come first. Each test names its own instrumented package,
 * so the SDK's static state is not shared between tests.
 */
package com.vallania.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import com.dravivan.sdk.core.DravivanAds;
import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.DravivanInnerActivity;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.standin.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Click-through as a host app gets it: the example's step shows an interstitial and taps
 * its CTA (R.id.cta_card) on the SDK's AdActivity; what each tap opened is read from Robolectric's
 * record of started activities and the stand-in's record of hits. Each placement's answer carries
 * the click URL of its case. Each test has its own sandbox and server: the SDK's init is static.
 */
@RunWith(RobolectricTestRunner.class)
public class ClickThroughJobTest {

    private AdServer server;
    private ExampleActivity host;

    @Before
    public void setUp() {
        // Pointed at before init, so the app setting and every ad answer come from this server.
        server = AdServer.start().pointSdkHere();
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        host.initSdk(AdServer.DEMO_APP_KEY);
        assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An interstitial video placement of its own whose ad answer carries the given fields. */
    private String placement(String pid, Object... fields) throws Exception {
        AdServer.Placement p = server.placement(pid, AdServer.INTERSTITIAL, "interstitial-video");
        // Fields come as name-value pairs, so the count must be even; each pair is put into the
        // placement's adExtra.
        for (int i = 0; i < fields.length; i += 2) {
            p.adExtra.put((String) fields[i], fields[i + 1]);
        }
        return pid;
    }

    /**
     * A minimal video_response that holds only the click-through URL.
     */
    private static JSONObject video(String clickThroughUrl) throws Exception {
        return new JSONObject().put("click_through_url", clickThroughUrl);
    }

    /** The example's step: shows the placement and taps its CTA; what the tap opened. */
    private Intent tapped(String pid) {
        // Counting opened intents first lets the method check that exactly one new intent appeared
        // and return that one.
        int before = host.opened.size();
        // The second argument is the number of CTA taps; a null result fails with the event log
        // and server report.
        assertNotNull(host.events + "\n" + server.report(), host.clickAd(pid, 1));
        assertEquals(host.events.toString(), before + 1, host.opened.size());
        return host.opened.get(before);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app whose activity views URLs of the scheme (and, for a browser, a Custom Tabs service). */
    private static void install(String pkg, String scheme, boolean customTabs) {
        // The shadow package manager lets the test add apps that intent resolution will then find.
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(activity);
        // VIEW with DEFAULT and BROWSABLE, so links carrying the BROWSABLE category resolve to
        // this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(activity, filter);
        // A Custom Tabs service is added only for a browser, which the Custom Tabs case needs.
        if (customTabs) {
            ComponentName service = new ComponentName(pkg, pkg + ".CustomTabs");
            pm.addServiceIfNotPresent(service);
            pm.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    /**
     * The in-app browser is DravivanInnerActivity with the URL in destination_key.
     */
    private static void assertInAppBrowser(String url, Intent intent) {
        assertEquals(DravivanInnerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("destination_key"));
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.clicksandbox1")
    public void aRedirectIsFollowedOnceForTwoTapsAndTheInAppBrowserShowsItsLandingPage() {
        String landing = server.landing("10004");
        // Two taps on one ad whose click URL redirects to the landing page.
        assertNotNull(host.events + "\n" + server.report(), host.clickAd("10004", 2));

        assertEquals(host.events.toString(), 2, host.opened.size());
        assertInAppBrowser(landing, host.opened.get(0));
        assertInAppBrowser(landing, host.opened.get(1));
        // the second tap took the final URL from the cache: one redirect for two taps
        assertEquals(server.report(), 1, server.count("/redirect"));

        // Starts the in-app browser from the first opened intent to check its WebView and toolbar.
        Activity browser = Robolectric.buildActivity(DravivanInnerActivity.class, host.opened.get(0)).setup().get();
        ShadowWebView web = shadowOf((WebView) browser.findViewById(R.id.zm_wb));
        assertEquals(landing, web.getLastLoadedUrl());
        // without history, back and forward are disabled and do nothing; with it, back goes back
        assertFalse(browser.findViewById(R.id.wb_btn_back).isEnabled() || browser.findViewById(R.id.wb_btn_forward).isEnabled());
        browser.findViewById(R.id.wb_btn_forward).performClick();
        assertEquals(0, web.getGoForwardInvocations());
        // Only back history is set, so back calls goBack once, and refresh reloads without any
        // history.
        web.setCanGoBack(true);
        browser.findViewById(R.id.wb_btn_back).performClick();
        browser.findViewById(R.id.refresh_button).performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getReloadInvocations());
        assertFalse(browser.isFinishing());
        // The close button is expected to finish the browser activity.
        browser.findViewById(R.id.wb_ad_close).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.clicksandbox2")
    public void aDeepLinkOpensItsAppElseTheFallbackUrl() throws Exception {
        String fallback = server.landing("16002");
        String deepLink = "advertiser://open?item=7";
        // No app handles the advertiser scheme yet, so the tap opens the fallback URL in the
        // in-app browser.
        assertInAppBrowser(fallback, tapped(placement("16002", "deeplink_url", deepLink, "fallback_url", fallback)));

        // With an app for the scheme installed, a second placement with the same fields opens the
        // deep link itself; neither tap goes through /redirect.
        install("com.vallania.advertiser", "advertiser", false);
        assertEquals(Uri.parse(deepLink), tapped(placement("16012", "deeplink_url", deepLink, "fallback_url", fallback)).getData());
        assertEquals(0, server.count("/redirect"));
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.clicksandbox3")
    public void storeLinksOpenTheStoreAndIntentLinksAreSanitised() throws Exception {
        String store = "market://details?id=com.vallania.advertiser";
        // with neither a store nor a browser, the store link's web page is opened once
        assertEquals("https://play.google.com/store/apps/details?id=com.vallania.advertiser",
                tapped(placement("16013", "video_response", video(store))).getDataString());
        // Once a store app handles market links, a redirect to the store link is followed once and
        // the store link itself is opened.
        install("com.android.vending", "market", false);
        assertEquals(Uri.parse(store), tapped(placement("16003", "video_response",
                video(server.baseUrl() + "/redirect?to=" + AdServer.enc(store)))).getData());
        assertEquals(server.report(), 1, server.count("/redirect"));

        // The link names a component, a launch flag and the market scheme; what opens is a plain
        // market URI with no component, the BROWSABLE category and no read-URI grant.
        String intentLink = "intent://details?id=com.vallania.advertiser#Intent;scheme=market;"
                + "component=com.evil/.Steal;launchFlags=0x1;end";
        Intent opened = tapped(placement("16004", "deeplink_url", intentLink));
        assertEquals(Uri.parse(store), opened.getData());
        assertNull(opened.getComponent());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        // FLAG_GRANT_READ_URI_PERMISSION is 0x1, the launchFlags value in the link, so this checks
        // that flag was not carried over.
        assertEquals(0, opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // a redirect whose Location is a relative path is followed on the same server
        assertInAppBrowser(server.landing("16017") + "&via=302", tapped(placement("16017", "video_response",
                video(server.baseUrl() + "/redirect?to=" + AdServer.enc("/landing?pid=16017&via=302")))));
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.clicksandbox4")
    public void aStoreTapWithInlineInstallAsksTheServerForTheInlineUrlAndTheOverlayOpensOncePerAd() throws Exception {
        // The store is installed so the store link can open, and the ad's config turns on inline
        // install at click.
        install("com.android.vending", "market", false);
        String store = "market://details?id=com.vallania.advertiser";
        Intent opened = tapped(placement("16005", "video_response", video(store),
                "inline_install_config", new JSONObject().put("enable_click_inline_install", 1)));
        // The tap is expected to call /googleInlineUrl with the store link's id as target_package
        // before the store opens.
        assertEquals(server.report(), "com.vallania.advertiser", server.hits("/googleInlineUrl").get(0).param("target_package"));
        assertEquals(Uri.parse(store), opened.getData());

        // an ad that opens the store's inline install overlay itself past half its video: once per ad
        String inline = "market://details?id=com.vallania.advertiser&inline=1";
        // Zero taps: clickAd only shows the ad and returns its activity; the config asks for the
        // inline overlay at 0.5 of the video.
        Activity ad = host.clickAd(placement("16015", "video_response", video(server.landing("16015")).put("click_inline_install_url", inline),
                "auto_open_inline_install", 1, "inline_install_config", new JSONObject().put("auto_open_inline_install_pos",
                        new JSONObject().put("video", 0.5))), 0);
        // Playing on to the end card carries the video past its halfway point.
        assertTrue(HostLoop.playUntil(ad, () -> host.saw("Interstitial 16015 onEndCardShow"), 20_000));
        // The next started activity is the overlay intent for the store package with overlay set;
        // a second call that finds nothing shows it opened once.
        Intent overlay = HostLoop.nextStartedActivity(0);
        assertEquals("com.android.vending", overlay.getPackage());
        assertEquals(Uri.parse(inline), overlay.getData());
        assertTrue(overlay.getBooleanExtra("overlay", false));
        assertNull(HostLoop.nextStartedActivity(0));
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.clicksandbox5")
    public void theBrowserAgentAndCustomTabsChooseTheBrowser() throws Exception {
        String landing = server.landing("16006");
        // The placement's setting turns the browser agent on; the app's agent is set to NATIVE and
        // set back to NONE even when an assert fails.
        placement("16006", "setting", "{\"enable_browser_agent\":1}");
        DravivanAds.setBrowserAgent(VallaNiaAds.BrowserAgent.NATIVE);
        try {
            Intent opened = tapped("16006");
            // A NATIVE agent opens a plain VIEW intent for the landing URL with no component,
            // leaving the choice to the system.
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(landing), opened.getData());
            assertNull(opened.getComponent());
        } finally {
            DravivanAds.setBrowserAgent(VallaNiaAds.BrowserAgent.NONE);
        }

        // With a browser that offers Custom Tabs installed, a plain placement opens in that
        // browser's package.
        install("com.android.chrome", "http", true);
        Intent tab = tapped(placement("16016"));
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(Uri.parse(server.landing("16016")), tab.getData());
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.clicksandbox6")
    public void theEndCardAndAdChoicesOpenTheirOwnUrls() throws Exception {
        String landing = server.landing("16008");
        // The companion and the icon each get their own click URL, told apart by an added query
        // parameter.
        placement("16008", "video_response", video(landing)
                .put("companions", new JSONArray().put(video(landing + "&c=0")))
                .put("icons", new JSONArray().put(video(landing + "&choices=1"))));
        Activity ad = host.clickAd("16008", 0);
        assertNotNull(host.events + "\n" + server.report(), ad);

        // The icon is tapped while the video plays; the end card appears only after playback, so
        // the wait comes before its tap.
        assertInAppBrowser(landing + "&choices=1", host.tap(ad.findViewById(R.id.vallania_icon), "AdChoices icon"));
        assertTrue(HostLoop.playUntil(ad, () -> host.saw("Interstitial 16008 onEndCardShow"), 20_000));
        assertInAppBrowser(landing + "&c=0", host.tap(ad.findViewById(R.id.endcard_container_img), "end card"));
    }
}

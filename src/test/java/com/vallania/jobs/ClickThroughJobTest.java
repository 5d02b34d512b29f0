package com.vallania.jobs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.dravivan.sdk.core.DravivanAds;
import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.DravivanInnerActivity;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.inlineinstall.InlineInstallAutoOpener;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.standin.AdServer;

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
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 16, click-through: a click on a loaded interstitial's video goes through the click handler
 * the ad flow registers (ClickHandlerApiProvider → ClickUrlHandler → UrlAction), and what it starts
 * is read from Robolectric's record of started activities. One stand-in server for the class; each
 * test serves its own placement. Own sandbox: the SDK's init state is static.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.clicksandbox")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClickThroughJobTest {

    private static AdServer server;
    private ExampleActivity host;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = AdServer.start().pointSdkHere();
        }
        server.pointSdkHere().clearHits();
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        host.initSdk(AdServer.DEMO_APP_KEY);
        assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
        // init is once per process, Robolectric's Application once per test: the SDK holds this one
        AppContextHolder.getInstance().context = app();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /** A placement of its own whose ad answer carries the given fields. */
    private static String placement(String pid, Object... fields) throws Exception {
        AdServer.Placement p = server.placement(pid, AdServer.INTERSTITIAL, "interstitial-video");
        for (int i = 0; i < fields.length; i += 2) {
            p.adExtra.put((String) fields[i], fields[i + 1]);
        }
        return pid;
    }

    private static JSONObject video(String clickThroughUrl) throws Exception {
        return new JSONObject().put("click_through_url", clickThroughUrl);
    }

    private static String redirect(String to) {
        return server.baseUrl() + "/redirect?to=" + AdServer.enc(to);
    }

    /** Loads the placement, clicks its video twice (the example's step); the activities started. */
    private List<Intent> click(String pid) {
        long before = clicks();
        host.clickAd(pid);
        assertTrue(host.events + "\n" + server.report(), HostLoop.waitUntil(() -> clicks() >= before + 2, 15_000));
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            started.add(i);
        }
        return started;
    }

    private long clicks() {
        return host.events.stream().filter(e -> e.startsWith("click -> ")).count();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app whose activity views URLs of the scheme (and, for a browser, a Custom Tabs service). */
    private static void install(String pkg, String scheme, boolean customTabs) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(activity, filter);
        if (customTabs) {
            ComponentName service = new ComponentName(pkg, pkg + ".CustomTabs");
            pm.addServiceIfNotPresent(service);
            pm.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    private static void assertInAppBrowser(String url, Intent intent) {
        assertEquals(DravivanInnerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("destination_key"));
    }

    @Test
    public void a_aWebClickFollowsItsRedirectOpensTheInAppBrowserAndCachesTheFinalUrl() throws Exception {
        String landing = server.landing("16001");
        String clickUrl = redirect(landing);
        List<Intent> started = click(placement("16001", "video_response", video(clickUrl)));

        assertEquals(started.toString(), 2, started.size());
        assertInAppBrowser(landing, started.get(0));
        assertInAppBrowser(landing, started.get(1));
        // the second click took the final URL from the cache: one redirect hit for two clicks
        assertEquals(server.report(), 1, server.count("/redirect"));
        assertEquals(landing, host.clickedFlow.get("click_through_final_url" + clickUrl));
        assertTrue(host.events.toString(), host.saw("click -> ClickResult{clickAction='OPEN_IN_APP_BROWSER', clickSrcUrl='"
                + clickUrl + "', clickFinalUrl='" + landing + "', success=true"));

        DravivanInnerActivity browser = Robolectric.buildActivity(DravivanInnerActivity.class, started.get(0)).setup().get();
        assertEquals(landing, shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void b_aDeepLinkOpensItsAppElseTheFallbackUrl() throws Exception {
        String fallback = server.landing("16002");
        String deepLink = "advertiser://open?item=7";
        List<Intent> started = click(placement("16002", "video_response", video(server.landing("16002")),
                "deeplink_url", deepLink, "fallback_url", fallback));
        assertInAppBrowser(fallback, started.get(0));
        assertTrue(host.events.toString(), host.saw("click -> ClickResult{clickAction='OPEN_DEEP_LINK_URL'"));

        install("com.vallania.advertiser", "advertiser", false);
        started = click(placement("16012", "video_response", video(server.landing("16012")),
                "deeplink_url", deepLink, "fallback_url", fallback));
        assertEquals(Uri.parse(deepLink), started.get(0).getData());
        assertEquals(0, server.count("/redirect"));
    }

    @Test
    public void c_storeLinksOpenTheStoreAndIntentLinksAreSanitised() throws Exception {
        install("com.android.vending", "market", false);
        String store = "market://details?id=com.vallania.advertiser";
        List<Intent> started = click(placement("16003", "video_response", video(redirect(store))));
        assertEquals(Uri.parse(store), started.get(0).getData());
        assertTrue(host.events.toString(), host.saw("click -> ClickResult{clickAction='OPEN_APP_MARKET'"));

        String intentLink = "intent://details?id=com.vallania.advertiser#Intent;scheme=market;"
                + "component=com.evil/.Steal;launchFlags=0x1;end";
        started = click(placement("16004", "video_response", video(server.landing("16004")), "deeplink_url", intentLink));
        Intent opened = started.get(0);
        assertEquals(Uri.parse(store), opened.getData());
        assertNull(opened.getComponent());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(0, opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void d_aStoreClickWithInlineInstallAsksTheServerForTheInlineUrl() throws Exception {
        install("com.android.vending", "market", false);
        String store = "market://details?id=com.vallania.advertiser";
        List<Intent> started = click(placement("16005", "video_response", video(store),
                "inline_install_config", new JSONObject().put("enable_click_inline_install", 1)));
        assertEquals(server.report(), "com.vallania.advertiser", server.hits("/googleInlineUrl").get(0).param("target_package"));
        assertTrue(host.events.toString(), host.saw("click -> ClickResult{clickAction='OPEN_INLINE_INSTALL'"));
        assertEquals(Uri.parse(store), started.get(0).getData());
        assertEquals(store, host.clickedFlow.get("click_inline_install_url"));
    }

    @Test
    public void d_theInlineInstallOverlayOpensOncePerAd() throws Exception {
        install("com.android.vending", "market", false);
        String inline = "market://details?id=com.vallania.advertiser&inline=1";
        click(placement("16015", "video_response", video(server.landing("16015")).put("click_inline_install_url", inline),
                "auto_open_inline_install", 1));
        AdResponse ad = (AdResponse) host.clickedFlow.get("show_ad");
        assertTrue(InlineInstallAutoOpener.tryOpen(host.clickedFlow, host, ad, "video"));
        Intent overlay = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.android.vending", overlay.getPackage());
        assertEquals(Uri.parse(inline), overlay.getData());
        assertTrue(overlay.getBooleanExtra("overlay", false));
        assertFalse(InlineInstallAutoOpener.tryOpen(host.clickedFlow, host, ad, "video"));
    }

    @Test
    public void e_theBrowserAgentAndCustomTabsChooseTheBrowser() throws Exception {
        String landing = server.landing("16006");
        placement("16006", "video_response", video(landing), "setting", "{\"enable_browser_agent\":1}");
        DravivanAds.setBrowserAgent(VallaNiaAds.BrowserAgent.NATIVE);
        try {
            Intent opened = click("16006").get(0);
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(landing), opened.getData());
            assertNull(opened.getComponent());
        } finally {
            DravivanAds.setBrowserAgent(VallaNiaAds.BrowserAgent.NONE);
        }

        install("com.android.chrome", "http", true);
        Intent tab = click(placement("16016", "video_response", video(landing))).get(0);
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(Uri.parse(landing), tab.getData());
    }

    /** Calls the click handler the flow registers on the last clicked ad's flow; its answer. */
    private Object api(String method, Object... params) {
        ApiRequest request = new ApiRequest();
        for (int i = 0; i < params.length; i += 2) {
            request.params.put((String) params[i], params[i + 1]);
        }
        AtomicReference<Object> answer = new AtomicReference<>();
        ApiRegistry.instance.execute(new ApiCallConfig("@{ClickHandler." + method + "()}", false, request),
                host.clickedFlow, answer::set);
        assertTrue(method, HostLoop.waitUntil(() -> answer.get() != null, 10_000));
        return answer.get();
    }

    @Test
    public void g_endCardUrlAndChoicesClicksOpenTheirOwnUrls() throws Exception {
        String landing = server.landing("16008");
        click(placement("16008", "video_response", video(landing)
                .put("companions", new org.json.JSONArray().put(video(landing + "&c=0")).put(video(landing + "&c=1")))
                .put("icons", new org.json.JSONArray().put(video(landing + "&choices=1")))));

        host.clickedFlow.put("endcard_companion_index", 1);
        assertEquals(landing + "&c=1", ((ClickResult) api("handleEndCardClick", "view_context", host)).clickFinalUrl);
        assertInAppBrowser(landing + "&c=1", shadowOf(app()).getNextStartedActivity());
        assertEquals(landing + "&b=1", ((ClickResult) api("handleUrlClick", "clickUrl", landing + "&b=1")).clickFinalUrl);
        assertInAppBrowser(landing + "&b=1", shadowOf(app()).getNextStartedActivity());
        ClickResult choices = (ClickResult) api("handleAdChoicesClick");
        assertEquals("OPEN_IN_APP_BROWSER", choices.clickAction);
        assertInAppBrowser(landing + "&choices=1", shadowOf(app()).getNextStartedActivity());

        assertEquals("handleUrlClick, but clickUrl is null", ((ClickResult) api("handleUrlClick")).errorMsg);
        assertEquals("not support method: handleBannerClick", ((ClickResult) api("handleBannerClick")).errorMsg);
        host.clickedFlow.remove("show_ad");
        assertFalse(((ClickResult) api("handleVideoClick")).success);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void f_theInAppBrowserOpensOnlyWebPagesAndItsButtonsWork() {
        Intent intent = new Intent(app(), DravivanInnerActivity.class).putExtra("destination_key", "market://details?id=x");
        DravivanInnerActivity refused = Robolectric.buildActivity(DravivanInnerActivity.class, intent).setup().get();
        assertNull(shadowOf(refused.webView).getLastLoadedUrl());

        String page = server.landing("16007");
        intent.putExtra("destination_key", page);
        DravivanInnerActivity browser = Robolectric.buildActivity(DravivanInnerActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf(browser.webView);
        assertEquals(page, web.getLastLoadedUrl());
        // without history, back and forward are disabled and do nothing
        assertFalse(browser.backButton.isEnabled() || browser.forwardButton.isEnabled());
        browser.findViewById(R.id.wb_btn_forward).performClick();
        assertEquals(0, web.getGoForwardInvocations());
        web.setCanGoBack(true);
        browser.findViewById(R.id.wb_btn_back).performClick();
        browser.findViewById(R.id.refresh_button).performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getReloadInvocations());
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.wb_ad_close).performClick();
        assertTrue(browser.isFinishing());
    }
}

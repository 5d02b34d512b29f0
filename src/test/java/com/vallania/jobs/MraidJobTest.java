package com.vallania.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dravivan.sdk.ad.banner.BannerAd;
import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.base.common.mraid.MraidState;
import com.vallania.sdk.base.common.mraid.v2.ExpandDialog;
import com.vallania.sdk.base.common.mraid.v2.MraidBridge;
import com.vallania.standin.AdServer;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MRAID and HTML ads, through the public API against the stand-in ad server: an MRAID
 * banner (mraid v2: its markup carries {MRAID_JS}) and an MRAID interstitial show; page commands
 * sent to the bridge (open, expand, close, unload, resize) reach the native handler, whose answers
 * go back to the page as scripts (expand reaches "expanded", close "default"); the interstitial's
 * page close closes it; markup that is not Base64 gives 30107. Robolectric runs no page
 * script: HostLoop.runPages sends what the page's script sends on load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.mraidsandbox", shadows = MraidJobTest.PageScripts.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the interstitial's activity comes first, before the banner's landing pages
public class MraidJobTest {

    /** Records every script the SDK sends to a page (Robolectric keeps only the last). */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        static final List<String> SENT = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            SENT.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** One server for the class: the SDK keeps the first app setting's host for the sandbox. */
    private static AdServer server;
    private ExampleActivity host;

    @Before
    public void setUp() {
        if (server == null) {
            server = AdServer.start().pointSdkHere();
        }
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        host.initSdk(AdServer.DEMO_APP_KEY);
        assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    private boolean play(View root, String event) {
        return HostLoop.playUntil(host, () -> {
            HostLoop.runPages(root);
            return host.saw(event);
        }, 15_000);
    }

    /** Sends a page command to the bridge, lets the main thread run; the scripts sent back. */
    private static List<String> command(MraidBridge bridge, String url) {
        PageScripts.SENT.clear();
        bridge.nativeInvoke(url);
        HostLoop.waitUntil(() -> false, 300);
        return new java.util.ArrayList<>(PageScripts.SENT);
    }

    @Test
    public void a_mraidInterstitialAndBannerShowAndPageCommandsReachTheHandler() throws Exception {
        host.interstitial("10003");
        Activity adActivity = HostLoop.launchStartedActivity(10_000, 5_000);
        assertTrue(host.events.toString(), adActivity != null);
        assertTrue(host.events + server.report(), play(adActivity.getWindow().getDecorView(), "Interstitial 10003 onAdDisplayed"));
        // leaving the app and coming back keeps the ad: its page is paused and resumed, not torn down
        HostLoop.leaveAndReturn(adActivity);
        WebView page = webView(adActivity.getWindow().getDecorView());
        assertTrue("the ad's page was torn down", page != null);
        assertEquals("Default", MraidState.getStateName(((MraidBridge) shadowOf(page).getJavascriptInterface("MASTMRAIDWebView")).getState()));

        BannerAd banner = host.showBanner("30003");
        assertTrue(host.events + server.report(), play(banner, "BannerAdListener.onBannerAdShow 30003"));
        assertTrue(host.saw("BannerAdListener.onBannerAdReady 30003"));
        assertTrue(server.report(), server.hits("/track/imp").stream().anyMatch(h -> "30003".equals(h.param("pid"))));
        MraidBridge bridge = (MraidBridge) shadowOf(webView(banner)).getJavascriptInterface("MASTMRAIDWebView");
        assertEquals("Default", MraidState.getStateName(bridge.getState()));

        command(bridge, "mraid://open?url=" + AdServer.enc(server.landing("30003")));
        assertTrue(host.events.toString(), host.saw("BannerAdListener.onBannerAdClicked 30003"));
        assertTrue(host.saw("BannerAdListener.onBannerAdLeaveApp 30003"));
        assertTrue(server.report(), server.awaitHit("/landing", 5_000));

        List<String> sent = command(bridge, "mraid://expand");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof ExpandDialog && dialog.isShowing());
        assertTrue(sent.toString(), sent.contains("mraid.setState('expanded');"));
        assertEquals("Expanded", MraidState.getStateName(bridge.getState()));
        sent = command(bridge, "mraid://close");
        assertTrue(sent.toString(), sent.contains("mraid.setState('default');") && !dialog.isShowing());
        assertEquals("Default", MraidState.getStateName(bridge.getState()));
        command(bridge, "mraid://unload");
        assertTrue(host.events.toString(), host.saw("BannerAdListener.onBannerAdClosed 30003"));

        command((MraidBridge) shadowOf(webView(adActivity.getWindow().getDecorView())).getJavascriptInterface("MASTMRAIDWebView"), "mraid://close");
        assertTrue(host.events.toString(), HostLoop.playUntil(adActivity, () -> host.saw("Interstitial 10003 onAdClosed"), 5_000));
        assertTrue(adActivity.isFinishing());

        // the same on the path without the MRAID refactor
        server.placement("10033", AdServer.INTERSTITIAL, "interstitial-banner").mraid = true;
        server.placement("10033").adExtra.put("enable_mraid_refactor", 0);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the page's open above
        host.interstitial("10033");
        Activity legacy = HostLoop.launchStartedActivity(10_000, 5_000);
        assertTrue(host.events + server.report(), play(legacy.getWindow().getDecorView(), "Interstitial 10033 onAdDisplayed"));
        command((MraidBridge) shadowOf(webView(legacy.getWindow().getDecorView())).getJavascriptInterface("MASTMRAIDWebView"), "mraid://close");
        assertTrue(host.events.toString(), HostLoop.playUntil(legacy, () -> host.saw("Interstitial 10033 onAdClosed"), 5_000));
    }

    @Test
    public void b_markupThatIsNotBase64Gives30107() throws Exception {
        server.placement("30031", AdServer.BANNER, "banner").mraid = true;
        server.placement("30031").adExtra.put("template_url", "<html>{MRAID_JS}</html>");
        host.showBanner("30031");
        assertTrue(host.events.toString(), play(host.getWindow().getDecorView(), "BannerAdListener.onBannerAdShowFailed"));
        assertTrue(host.events.toString(), host.saw("BannerAdListener.onBannerAdShowFailed 30031 code=30107"));
    }

    @Test
    public void c_theHandlerAnswersWhatItCannotDoWithAnErrorEventToThePage() {
        server.placement("30032", AdServer.BANNER, "banner").mraid = true;
        BannerAd banner = host.showBanner("30032");
        assertTrue(host.events.toString(), play(banner, "BannerAdListener.onBannerAdShow 30032"));
        MraidBridge bridge = (MraidBridge) shadowOf(webView(banner)).getJavascriptInterface("MASTMRAIDWebView");
        command(bridge, "mraid://setResizeProperties?width=10&height=10");
        List<String> sent = command(bridge, "mraid://resize");
        assertTrue(sent.toString(), sent.contains("mraid.fireErrorEvent('Size must be at least the minimum close area size.','resize');"));
        command(bridge, "mraid://expand?url=" + AdServer.enc(server.landing("30032")));
        sent = command(bridge, "mraid://expand");
        assertTrue(sent.toString(), sent.contains("mraid.fireErrorEvent('Cannot expand two webviews','expand');"));
    }
}

/*
 * Drives the example activity through the SDK's main ad formats in one Robolectric run against an
 * in-process AdServer, printing after each step what the SDK reported to the host and what the
 * server recorded. Each step starts SDK work through the host activity and then polls with
 * HostLoop. waitUntil only idles the main looper, while playUntil also moves the clock so videos
 * and countdowns advance. Activities the SDK starts are only recorded under Robolectric, so each
 * full-screen step builds the next started one with launchStartedActivity before it can wait on
 * that activity's callbacks. All steps share one host, its event list and the server's cumulative
 * hit record, so their order matters; the restart step needs 10001 loaded, but not shown, by the
 * interstitial step before it.
 */
package com.vallania.example;

import android.content.Context;

import com.vallania.standin.AdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example host under Robolectric against the stand-in ad server and prints what the SDK
 * reported, step by step, then the server's record of hits:
 * {@code mvn -B -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The app setting JSON the SDK kept in its prefs (file vallania_sdk_default, key vallania.app_settings); "" if none. */
    public static String keptAppSetting(Context context) {
        // MODE_PRIVATE opens the prefs file the SDK wrote in this same process. run polls this
        // method until the result is non-empty before it parses the result as JSON.
        return context.getSharedPreferences("vallania_sdk_default", Context.MODE_PRIVATE)
                .getString("vallania.app_settings", "");
    }

    /**
     * One long scenario rather than separate tests, because the steps share the SDK's init, the
     * host activity and the server's counts, and later prints compare against those counts.
     */
    @Test
    public void run() throws Exception {
        // Started before the try, so the finally block only ever stops a server that exists.
        AdServer server = AdServer.start().pointSdkHere();
        try {
            System.out.println("== stand-in ad server at " + server.baseUrl()
                    + " (System property " + AdServer.HOST_PROPERTY + ")");
            // the app setting asks isReady to look in the SDK's database when nothing is queued (the restart step)
            server.appSettingExtra.put("enable_force_recovery", 1);
            // setup() takes the host through create, start and resume, so the SDK is initialised
            // from a live activity.
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();

            System.out.println("== step: init with an empty app key");
            // The empty key runs first. The wait matches the InitCallback. prefix, so any
            // callback, success or failure, ends it.
            host.initSdk("");
            HostLoop.waitUntil(() -> host.saw("InitCallback."), 5_000);

            System.out.println("== step: init with app key " + AdServer.DEMO_APP_KEY);
            host.initSdk(AdServer.DEMO_APP_KEY);
            // Three waits in order: the success callback, at least one /appsetting hit on the
            // server, and the setting persisted to prefs. Each waitUntil idles the main looper
            // between polls, so callbacks posted there get delivered.
            HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000);
            HostLoop.waitUntil(() -> server.count("/appsetting") > 0, 10_000);
            HostLoop.waitUntil(() -> !keptAppSetting(host).isEmpty(), 5_000);
            System.out.println("== settings fetched from the stand-in: appsetting=" + server.count("/appsetting")
                    + " adtypeSetting=" + server.count("/adtypeSetting")
                    + " unitSetting=" + server.count("/unitSetting")
                    + " event=" + server.count("/event"));

            // The isEmpty checks keep an empty string away from the JSONObject constructor, which
            // would throw on it. optString gives an empty string for a missing field.
            String kept = keptAppSetting(host);
            System.out.println("== the SDK kept the app setting from the stand-in: event_url="
                    + (kept.isEmpty() ? "(nothing kept)" : new JSONObject(kept).optString("event_url"))
                    + " setting=" + (kept.isEmpty() ? "" : new JSONObject(kept).optString("setting")));

            System.out.println("== step: click-through: show interstitial 10004, whose click URL redirects to its landing page; tap its CTA twice, then close it");
            // clicked may be null. In that case the end-card wait and the close tap below are both
            // skipped.
            android.app.Activity clicked = host.clickAd("10004", 2);
            System.out.println("== redirects the stand-in answered for the two taps: " + server.count("/redirect"));
            // playUntil rather than waitUntil, because the end card only comes after the video
            // plays out, and that needs the clock to advance. The close view is tapped only once
            // it is visible.
            if (clicked != null && HostLoop.playUntil(clicked, () -> host.saw("Interstitial 10004 onEndCardShow")
                    && clicked.findViewById(com.vallania.sdk.R.id.ad_close).isShown(), 20_000)) {
                // HostLoop.tap sends real down and up touch events at one point, unlike the
                // performClick used in later steps, so touch listeners on the view see them.
                HostLoop.tap(clicked.findViewById(com.vallania.sdk.R.id.ad_close));
                HostLoop.playUntil(clicked, () -> host.saw("Interstitial 10004 onAdClosed"), 5_000);
            }

            System.out.println("== step: banners in the layout: HTML 30001, video 30002, MRAID 30003, unknown 55555");
            // Every media source now reports 5000 ms. This is set directly because no activity is
            // launched for banners, so launchStartedActivity never sets it here.
            org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
            android.view.View mraidBanner = null;
            android.view.View htmlBanner = null;
            for (String pid : new String[]{"30001", "30002", "30003", "55555"}) {
                android.view.View banner = host.showBanner(pid);
                // Only the HTML and MRAID banner views are kept for later. For example, on pid
                // 30001 htmlBanner becomes that banner and mraidBanner keeps its previous value.
                mraidBanner = pid.equals("30003") ? banner : mraidBanner;
                htmlBanner = pid.equals("30001") ? banner : htmlBanner;
            }
            // Each pass plays the load script of any new ad WebView, since Robolectric runs no
            // JavaScript. The wait ends once three banners have reported a show and one has
            // reported a failure, out of the four placements.
            HostLoop.playUntil(host, () -> {
                HostLoop.runPages(host.getWindow().getDecorView());
                return host.events.stream().filter(e -> e.startsWith("BannerAdListener.onBannerAdShow")).count() >= 3
                        && host.saw("BannerAdListener.onBannerAdFailed");
            }, 20_000);
            System.out.println("== impression trackers hit: " + server.hits("/track/imp"));
            // Drains Robolectric's record of started activities, so the nextStartedActivity call
            // below returns the one this tap starts rather than one left by an earlier step.
            while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // pages earlier steps opened
            }
            // If htmlBanner is null, pageMessage finds no bridge and returns false, and the wait
            // below then times out.
            HostLoop.pageMessage(htmlBanner, "click", "{\"url\":\"" + server.landing("30001") + "\"}"); // what the page's script sends on a tap
            // Waits up to 5 s for a recorded start, then prints its component and destination_key
            // extra, or "nothing".
            android.content.Intent bannerPage = HostLoop.nextStartedActivity(5_000);
            System.out.println("== a tap on HTML banner 30001 (its page's click message) started " + (bannerPage == null ? "nothing" : bannerPage.getComponent() + " on " + bannerPage.getStringExtra("destination_key")));

            System.out.println("== step: MRAID: interstitial 10003; page commands of banner 30003; a banner (30004) whose markup is not Base64");
            host.interstitial("10003");
            // Waits up to 10 s for the SDK's activity and gives media 5000 ms. The loop then keeps
            // running page scripts in that activity's window until the display callback arrives.
            android.app.Activity mraidAd = HostLoop.launchStartedActivity(10_000, 5_000);
            HostLoop.playUntil(mraidAd, () -> {
                HostLoop.runPages(mraidAd.getWindow().getDecorView());
                return host.saw("Interstitial 10003 onAdDisplayed");
            }, 10_000);
            // The URL goes through AdServer.enc so it stays one query value inside the command.
            // Open, expand and close run in that order on the same banner, and each prints the
            // bridge state and any dialog after a 300 ms idle.
            for (String command : new String[]{"mraid://open?url=" + AdServer.enc(server.landing("30003")), "mraid://expand", "mraid://close"}) {
                System.out.println("== page -> " + command + ": " + HostLoop.pageCommand(mraidBanner, command));
            }
            // Prints each activity the open command started and drains the record as it goes.
            for (android.content.Intent i; (i = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("== the page's open started " + i.getComponent() + " on " + i.getStringExtra("destination_key"));
            }
            // pageCommand searches the interstitial's own window first and falls back to the
            // latest showing dialog only if no MRAID WebView is found there.
            System.out.println("== interstitial page -> mraid://close: " + HostLoop.pageCommand(mraidAd.getWindow().getDecorView(), "mraid://close"));
            HostLoop.playUntil(mraidAd, () -> host.saw("Interstitial 10003 onAdClosed"), 5_000);
            System.out.println("== the interstitial's activity is finishing: " + mraidAd.isFinishing());
            // Sets up 30004 on the server as an MRAID banner whose template holds plain markup,
            // then waits for the SDK's show-failure callback for it.
            server.placement("30004", AdServer.BANNER, "banner").mraid = true;
            server.placement("30004").adExtra.put("template_url", "<html>{MRAID_JS}</html>");
            host.showBanner("30004");
            HostLoop.waitUntil(() -> host.saw("BannerAdListener.onBannerAdShowFailed 30004"), 10_000);

            System.out.println("== step: rewarded video 20001: load, show, watch to the end, tap the end card's CTA, press back before and after its close button shows");
            host.rewardedVideo("20001");
            // Media is set to 5000 ms. playUntil advances 100 ms a pass, so the video can finish
            // in about 50 passes, well inside the 15 s wait.
            android.app.Activity rewarded = HostLoop.launchStartedActivity(15_000, 5_000);
            if (rewarded != null && HostLoop.playUntil(rewarded, () -> host.saw("RewardedVideoListener.onRewardedEndCardShow"), 15_000)) {
                HostLoop.tap(rewarded.findViewById(com.vallania.sdk.R.id.endcard_cta_button)); // a tap on the end card's CTA
                android.content.Intent page = HostLoop.nextStartedActivity(5_000);
                System.out.println("== the CTA started " + (page == null ? "nothing" : page.getComponent() + " on " + page.getStringExtra("destination_key")));
                // Prints waitUntil's result directly: true once the body of some /event hit holds
                // both the endcard_click name and the quoted pid.
                System.out.println("== the stand-in recorded the end card click (endcard_click in an event batch): " + HostLoop.waitUntil(() ->
                        server.hits("/event").stream().anyMatch(h -> h.body.contains("\"endcard_click\"") && h.body.contains("\"20001\"")), 10_000));
                // The first back comes before the close button shows and gets only a 1 s check.
                // The second comes after the button is visible, so the two prints show how back
                // behaves at each point.
                HostLoop.back(rewarded);
                System.out.println("== back before the close button shows: closed=" + HostLoop.waitUntil(() -> host.saw("RewardedVideoListener.onRewardedVideoAdClosed"), 1_000));
                HostLoop.playUntil(rewarded, () -> rewarded.findViewById(com.vallania.sdk.R.id.ad_close).isShown(), 10_000);
                HostLoop.back(rewarded);
                System.out.println("== back after the close button shows: closed=" + HostLoop.playUntil(rewarded, () -> host.saw("RewardedVideoListener.onRewardedVideoAdClosed"), 5_000));
            }
            // Keeps the /track/ hits whose pid parameter is 20001 and cuts the seven-character
            // /track/ prefix, so /track/imp prints as imp.
            System.out.println("== step: the trackers the stand-in recorded for the shown ad 20001: " + server.hits().stream()
                    .filter(h -> h.path.startsWith("/track/") && "20001".equals(h.param("pid"))).map(h -> h.path.substring(7)).collect(java.util.stream.Collectors.toList()));

            System.out.println("== step: templates and end cards: rewarded 21202, 21205, 21208, 21299 (an unknown template id), 21213 (a hybrid end card)");
            // Each pid runs the same cycle with 1000 ms media. A placement whose activity never
            // starts, or that does not reach TemplatePlayComponent within 3 s, is skipped by
            // continue, so the remaining pids still run.
            for (String pid : new String[]{"21202", "21205", "21208", "21299", "21213"}) {
                host.rewardedVideo(pid);
                com.vallania.sdk.flow.components.AdActivity ad = (com.vallania.sdk.flow.components.AdActivity) HostLoop.launchStartedActivity(15_000, 1_000);
                if (ad == null || !HostLoop.playUntil(ad, () -> ad.activeComponent instanceof com.vallania.sdk.flow.components.TemplatePlayComponent, 3_000)) {
                    continue;
                }
                // The template is read while TemplatePlayComponent is active, before an end card
                // replaces it. The end card is read afterwards from whichever end-card component
                // is active, else reported as none.
                Object template = ((com.vallania.sdk.flow.components.video.FullScreenVideoContainer) ((com.vallania.sdk.flow.components.TemplatePlayComponent) ad.activeComponent).presenter.adContainer).template;
                HostLoop.playUntil(ad, () -> host.saw("RewardedVideoListener.onRewardedEndCardShow " + pid), 8_000);
                Object endCard = ad.activeComponent instanceof com.vallania.sdk.flow.components.EndCard1DisplayComponent
                        ? ((com.vallania.sdk.flow.components.EndCard1DisplayComponent) ad.activeComponent).presenter.endCardTemplate
                        : ad.activeComponent instanceof com.vallania.sdk.flow.components.EndCard2DisplayComponent
                        ? ((com.vallania.sdk.flow.components.EndCard2DisplayComponent) ad.activeComponent).presenter.endCardTemplate : null;
                System.out.println("== " + pid + ": the SDK chose template " + template.getClass().getSimpleName() + " and end card "
                        + (endCard == null ? "none" : endCard.getClass().getSimpleName() + " in " + ad.activeComponent.getClass().getSimpleName()));
                // Closed with performClick, and this pid's close is waited for before the next pid
                // is loaded.
                ad.findViewById(com.vallania.sdk.R.id.ad_close).performClick();
                HostLoop.playUntil(ad, () -> host.saw("RewardedVideoListener.onRewardedVideoAdClosed " + pid), 5_000);
            }

            System.out.println("== step: web end card: rewarded 21210, whose video has a companion page (Base64 HTML)");
            host.rewardedVideo("21210");
            com.vallania.sdk.flow.components.AdActivity web = (com.vallania.sdk.flow.components.AdActivity) HostLoop.launchStartedActivity(15_000, 1_000);
            if (web != null && HostLoop.playUntil(web, () -> web.activeComponent instanceof com.vallania.sdk.flow.components.TemplatePlayComponent, 3_000)) {
                // The web view is looked up under temp_webView in the presenter's component
                // context, and playUntil keeps frames advancing until it appears.
                com.vallania.sdk.flow.context.ComponentContext flow = ((com.vallania.sdk.flow.components.TemplatePlayComponent) web.activeComponent).presenter.componentContext;
                HostLoop.playUntil(web, () -> flow.get("temp_webView") != null, 3_000); // made at the first frame; its page says it loaded:
                // Posting onLoad to the page's sdk bridge plays what the page's script would send,
                // since Robolectric runs no JavaScript.
                android.webkit.WebView page = ((com.vallania.sdk.base.common.view.AdWebViewController) flow.get("temp_webView")).getWebView();
                ((com.vallania.sdk.base.common.webview.JsBridge) org.robolectric.Shadows.shadowOf(page).getJavascriptInterface("sdk")).postMessage("onLoad", "{}");
                HostLoop.playUntil(web, () -> host.saw("RewardedVideoListener.onRewardedEndCardShow 21210"), 8_000);
                // An identity check: true only if the container exists and its first child is the
                // same WebView taken from temp_webView.
                android.view.ViewGroup webViews = web.findViewById(com.vallania.sdk.R.id.layout_webview_container);
                System.out.println("== 21210: the SDK chose end card " + web.activeComponent.getClass().getSimpleName()
                        + ", its web view found in layout_webview_container: " + (webViews != null && webViews.getChildAt(0) == page));
                web.findViewById(com.vallania.sdk.R.id.ad_close).performClick();
                HostLoop.playUntil(web, () -> host.saw("RewardedVideoListener.onRewardedVideoAdClosed 21210"), 5_000);
            }
            host.rewardedVideo("21211"); // a hybrid HTML template (12990001) whose zip the load downloaded
            com.vallania.sdk.flow.components.AdActivity hybrid = (com.vallania.sdk.flow.components.AdActivity) HostLoop.launchStartedActivity(15_000, 1_000);
            if (hybrid != null && HostLoop.playUntil(hybrid, () -> hybrid.activeComponent instanceof com.vallania.sdk.flow.components.TemplatePlayComponent, 3_000)) {
                // Only the chosen template class is printed. The end card is waited for and then
                // closed, as in the loop above.
                System.out.println("== 21211: the SDK chose template " + ((com.vallania.sdk.flow.components.video.FullScreenVideoContainer) ((com.vallania.sdk.flow.components.TemplatePlayComponent) hybrid.activeComponent).presenter.adContainer).template.getClass().getSimpleName());
                HostLoop.playUntil(hybrid, () -> host.saw("RewardedVideoListener.onRewardedEndCardShow 21211"), 8_000);
                hybrid.findViewById(com.vallania.sdk.R.id.ad_close).performClick();
                HostLoop.playUntil(hybrid, () -> host.saw("RewardedVideoListener.onRewardedVideoAdClosed 21211"), 5_000);
            }

            System.out.println("== step: native ads bound into the example's own views: image 40001, video 40002; a click on each CTA");
            // Reset to 5000 ms because the launches above left it at 1000 ms, and native ads
            // render in the host's own views with no launch that would set it.
            org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
            for (String pid : new String[]{"40001", "40002"}) {
                android.widget.TextView cta = host.showNative(pid);
                // The wait ends on either display or load failure, and the CTA is clicked in both
                // cases. After a failure, the click wait simply times out.
                if (HostLoop.playUntil(host, () -> host.saw("NativeAdListener.onAdDisplayed " + pid) || host.saw("NativeAdListener.onAdFailedToLoad " + pid), 15_000)) {
                    cta.performClick();
                    HostLoop.waitUntil(() -> host.saw("NativeAdListener.onAdClicked " + pid), 5_000);
                }
            }
            // Two native click trackers are expected, one per pid.
            HostLoop.waitUntil(() -> server.count("/track/native_click") >= 2, 3_000);
            System.out.println("== native click trackers hit: " + server.hits("/track/native_click"));

            System.out.println("== step: interstitial: load 10002, 10001 and 99001 (no fill), show 10002, tap its CTA, close its end card");
            while (org.robolectric.Shadows.shadowOf(host.getApplication()).getNextStartedActivity() != null) {
                // activities earlier steps started (the browser of a click) are not this step's
            }
            // Loads three placements in one call. Only 10002 is shown, so 10001 stays loaded for
            // the restart step.
            host.interstitial("10002", "10001", "99001");
            android.app.Activity interstitial = HostLoop.launchStartedActivity(15_000, 5_000);
            if (interstitial != null && HostLoop.playUntil(interstitial, () -> host.saw("Interstitial 10002 onAdDisplayed"), 5_000)) {
                // Taps the CTA card, then waits with the clock running for the end card and a
                // visible close button.
                HostLoop.tap(interstitial.findViewById(com.vallania.sdk.R.id.cta_card));
                HostLoop.playUntil(interstitial, () -> host.saw("Interstitial 10002 onEndCardShow")
                        && interstitial.findViewById(com.vallania.sdk.R.id.ad_close).isShown(), 20_000);
                HostLoop.tap(interstitial.findViewById(com.vallania.sdk.R.id.ad_close));
                HostLoop.playUntil(interstitial, () -> host.saw("Interstitial 10002 onAdClosed"), 5_000);
            }

            System.out.println("== step: ad cache across a restart: drop the handler of 10001 (loaded above, not shown), show what the SDK finds in its database");
            // The /ad count before the restart. For example, 12 before and 12 after the show
            // prints 0 new ad requests.
            int adRequests = server.count("/ad");
            host.showAfterRestart("10001");
            android.app.Activity recovered = HostLoop.launchStartedActivity(15_000, 5_000);
            if (recovered != null && HostLoop.playUntil(recovered, () -> host.saw("Interstitial 10001 onAdDisplayed"), 5_000)) {
                System.out.println("== 10001 shown after the restart with " + (server.count("/ad") - adRequests) + " new ad requests");
            }

            System.out.println("== click trackers hit (the ads' clkurls): " + server.hits("/track/click"));
            System.out.println("== stand-in server record");
            // The server's full record is printed last, after every step.
            System.out.print(server.report());
        } finally {
            // In finally, so a failed wait or cast in any step still stops the server.
            server.stop();
        }
    }
}

/*
 * Checks that placement 21211 plays through a HybridBridgeTemplate whose page the SDK answers over
 * the ZMATHybridBridge interface. The test waits for the TemplatePlayComponent and takes the
 * template from its FullScreenVideoContainer. It then gets the bridge from Robolectric's WebView
 * shadow and posts the page's messages in sequence: onWebReady, a tracker request, getV3Params and
 * a companion click. Each message is checked by its visible effect, which is a server hit count,
 * JavaScript evaluated back into the page, or a started Intent.
 */
package com.vallania.jobs;

import android.content.Intent;
import android.webkit.WebView;

import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.TemplatePlayComponent;
import com.vallania.sdk.flow.components.video.FullScreenVideoContainer;
import com.vallania.sdk.flow.components.video.template.BaseTemplateLayer;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridBridgeTemplate;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.standin.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hybrid HTML template (placement 21211). Own sandbox: init state is static. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.hybridtemplatesandbox")
public class HybridTemplateJobTest {

    /**
     * A hybrid template id (12990001) with its zip downloaded: HybridBridgeTemplate renders the
     * page and answers its calls on the ZMATHybridBridge interface (called as the page would); the
     * page's companion click clicks through to that companion.
     */
    @Test
    public void aHybridTemplateAnswersItsPageThroughTheBridge() throws Exception {
        AdServer server = AdServer.start().pointSdkHere();
        try {
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
            host.rewardedVideo("21211");
            // On failure, host.events is printed as the message.
            AdActivity ad = (AdActivity) HostLoop.launchStartedActivity(15_000, 3_000);
            assertNotNull(host.events.toString(), ad);
            assertTrue(HostLoop.playUntil(ad, () -> ad.activeComponent instanceof TemplatePlayComponent, 3_000));
            // The template is read from the container that is active while the video plays.
            BaseTemplateLayer template = ((FullScreenVideoContainer) ((TemplatePlayComponent) ad.activeComponent).presenter.adContainer).template;
            // The class is compared by simple name, and server.report() is the failure message if
            // the server answered with a different template.
            assertEquals(server.report(), "HybridBridgeTemplate", template.getClass().getSimpleName());
            WebView page = ((HybridBridgeTemplate) template).webView;
            HybridJsBridge bridge = (HybridJsBridge) shadowOf(page).getJavascriptInterface("ZMATHybridBridge");
            // onWebReady is posted first, before any other call, as the page would send it.
            bridge.postMessage("cta://onWebReady");
            String urls = URLEncoder.encode("[\"" + server.track("hybrid", "21211", "r1") + "\"]", "UTF-8");
            bridge.postMessage("cta://tracker?type=imp&urls=" + urls + "&callbackid=t1");
            // Exactly one hit on /track/hybrid shows that the SDK fired the tracker it was given,
            // once.
            assertTrue(server.report(), HostLoop.playUntil(ad, () -> server.count("/track/hybrid") == 1, 3_000));
            bridge.postMessage("cta://getV3Params?callbackid=v1");
            // The reply is JavaScript run in the page that carries the callback id v1, so the test
            // waits for the last evaluated script to mention it. String.valueOf covers the case
            // where nothing has been evaluated yet.
            assertTrue(HostLoop.playUntil(ad, () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("v1"), 3_000));
            // The reply's payload has to include the sdkv parameter.
            assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("sdkv"));
            // the page's companion click opens companion 0's landing page and hits its click tracker once
            bridge.postMessage("cta://onHybridClick?type=companion&companionIndex=0&callbackid=c1");
            Intent landing = HostLoop.nextStartedActivity(5_000);
            // If no Intent started, the comparison is against null, so the failure message still
            // comes from server.report().
            assertEquals(server.report(), server.landing("21211") + "&c=0", landing == null ? null : landing.getStringExtra("destination_key"));
            assertTrue(server.report(), HostLoop.playUntil(ad, () -> server.count("/track/companion_click") == 1, 3_000));
            // The companion click also counts as an ad click for the host's listener.
            assertTrue(host.events.toString(), host.saw("RewardedVideoListener.onRewardedVideoAdClicked 21211"));
            System.out.println("== 21211: template " + template.getClass().getSimpleName() + ", its page answered: tracker hit, getV3Params replied, companion clicked through");
        } finally {
            server.stop();
        }
    }
}

/*
 * Checks that placement 21213 gets a hybrid end card built from the downloaded ec_templates zip,
 * and that messages from the page go through the SDK. The test plays the ad until an
 * EndCard1DisplayComponent is active, then reads its presenter's endCardTemplate and WebView.
 * Robolectric's WebView shadow supplies both the loaded HTML and the registered JavaScript
 * interface. The test then posts the page's messages straight to that interface, in order:
 * onWebReady, a CTA click, then a companion click. After each message it checks the event batches,
 * the listener callbacks, the click tracker count and the started Intents.
 */
package com.vallania.jobs;

import android.content.Intent;
import android.webkit.WebView;

import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.EndCard1DisplayComponent;
import com.vallania.sdk.flow.components.video.template.hybrid.EndcardHybridLayer;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.standin.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hybrid end card (placement 21213): the answer's ec_templates zip is downloaded at
 * load, so once the video ends the end card is an EndcardHybridLayer showing the zip's page. The
 * page's messages reach its ZMATHybridBridge (called as the page would): its click opens the
 * landing page, its companion click the companion's click-through URL. Own sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.hybridendcardsandbox")
public class HybridEndCardJobTest {

    @Test
    public void theTemplateEndCardShowsItsPageAndItsClicksGoThrough() {
        AdServer server = AdServer.start().pointSdkHere();
        try {
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
            host.rewardedVideo("21213");
            AdActivity ad = (AdActivity) HostLoop.launchStartedActivity(15_000, 1_000);
            assertNotNull(server.report(), ad);
            // Up to 10 s for the video to end and the end card component to take over.
            assertTrue(server.report(), HostLoop.playUntil(ad, () -> ad.activeComponent instanceof EndCard1DisplayComponent, 10_000));
            Object endCard = ((EndCard1DisplayComponent) ad.activeComponent).presenter.endCardTemplate;
            // The end card has to be the hybrid layer; any other endCardTemplate type would mean
            // the zip did not take effect.
            assertTrue(server.report(), endCard instanceof EndcardHybridLayer);
            WebView page = ((EndcardHybridLayer) endCard).webView;
            // loadDataWithBaseURL may run after the component appears, so the test waits until the
            // shadow has recorded a call.
            assertTrue(HostLoop.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 5_000));
            // The marker text proves that the HTML came from this placement's zip.
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Stand-in end card template 21213"));
            // The bridge object is the one the SDK registered with the WebView under this name;
            // calling it directly stands in for the page's JavaScript.
            HybridJsBridge bridge = (HybridJsBridge) shadowOf(page).getJavascriptInterface("ZMATHybridBridge");
            bridge.postMessage("cta://onWebReady");
            // ec_hybrid_template_show is expected only after onWebReady has been posted.
            assertTrue(server.report(), HostLoop.waitUntil(() -> EventBatches.with(server, "ec_hybrid_template_show") != null, 10_000));

            bridge.postMessage("cta://onHybridClick?type=ctaView&currentFlow=endcard1");
            Intent landing = HostLoop.nextStartedActivity(5_000);
            assertNotNull(landing);
            assertEquals(server.landing("21213"), landing.getStringExtra("destination_key"));
            // The click has to produce both the endcard_click event and the host's
            // onRewardedVideoAdClicked callback for 21213.
            assertTrue(server.report(), HostLoop.waitUntil(() -> EventBatches.with(server, "endcard_click") != null
                    && host.saw("RewardedVideoListener.onRewardedVideoAdClicked 21213"), 10_000));
            // Exactly one click-tracker hit by this point.
            assertEquals(1, server.count("/track/click"));

            bridge.postMessage("cta://onHybridClick?type=companion&companionIndex=1&currentFlow=endcard1");
            Intent companion = HostLoop.nextStartedActivity(5_000);
            assertNotNull(companion);
            // The companion at index 1 resolves to the landing URL with "&companion=1" appended,
            // as served for this placement.
            assertEquals(server.landing("21213") + "&companion=1", companion.getStringExtra("destination_key"));
            // No fallback event may have been sent, so the hybrid page stayed in use throughout.
            assertNull(server.report(), EventBatches.with(server, "ec_hybrid_template_fallback"));
        } finally {
            server.stop();
        }
    }
}

/*
 * Drives one rewarded ad for placement 20001 from init to close and checks how the end card
 * handles the CTA and the back key. The CTA tap is checked three ways: through the landing Intent
 * that HostLoop captures, its destination_key, and the endcard_click event batch that EventBatches
 * finds on the server. The back-key half depends on timing: one press before the close button
 * shows must change nothing, and one press after it must close the ad.
 */
package com.vallania.jobs;

import android.app.Activity;
import android.content.Intent;

import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.R;
import com.vallania.standin.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * On a shown rewarded ad's end card (EndCardDefault1Layer), a tap on the CTA button
 * opens the ad's landing page and reports endcard_click to the stand-in; the back key does nothing
 * until the end card's close button shows, then closes the ad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.endcardsandbox")
public class EndCardJobTest {

    /**
     * This closed event is asserted twice: first that it has not yet happened, then that it has.
     */
    private static final String CLOSED = "RewardedVideoListener.onRewardedVideoAdClosed 20001";

    @Test
    public void theCtaClicksThroughAndBackClosesOnlyOnceTheCloseButtonShows() {
        AdServer server = AdServer.start().pointSdkHere();
        try {
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
            host.rewardedVideo("20001");
            Activity ad = HostLoop.launchStartedActivity(15_000, 1_000);
            assertNotNull(host.events.toString(), ad);
            // Waits up to 15 s, which lets the video play out before the end card is reached.
            assertTrue(HostLoop.playUntil(ad, () -> host.saw("RewardedVideoListener.onRewardedEndCardShow"), 15_000));

            HostLoop.tap(ad.findViewById(R.id.endcard_cta_button));
            // The landing page is the next activity started after the tap; its destination_key has
            // to equal the landing URL the server handed out for 20001.
            Intent landing = HostLoop.nextStartedActivity(5_000);
            assertNotNull(landing);
            assertEquals(server.landing("20001"), landing.getStringExtra("destination_key"));
            // Events arrive in batches, so the check passes once any accepted batch holds
            // endcard_click.
            assertTrue(server.report(), HostLoop.waitUntil(() -> EventBatches.with(server, "endcard_click") != null, 10_000));

            assertFalse(ad.findViewById(R.id.ad_close).isShown()); // still counting down
            HostLoop.back(ad);
            // The assertion is assertFalse on a wait, so it passes only if, for a full 1 s,
            // neither the closed event arrives nor the activity starts finishing.
            assertFalse(HostLoop.waitUntil(() -> host.saw(CLOSED) || ad.isFinishing(), 1_000));
            assertTrue(HostLoop.playUntil(ad, () -> ad.findViewById(R.id.ad_close).isShown(), 10_000));
            HostLoop.back(ad);
            // host.events is the failure message, so a missing close shows every callback that was
            // recorded.
            assertTrue(host.events.toString(), HostLoop.playUntil(ad, () -> host.saw(CLOSED), 5_000));
        } finally {
            server.stop();
        }
    }
}

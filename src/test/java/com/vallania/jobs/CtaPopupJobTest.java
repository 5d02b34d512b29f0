/*
 * Checks that the cta_pop style for placement 21212 turns both a tap on the video and a tap on the
 * end card's CTA into an install popup. A single test starts AdServer and initializes the SDK
 * through ExampleActivity, then requests a rewarded video and waits for the SDK's AdActivity. It
 * then reaches into the active component's presenter to read each popup controller's state.
 * HostLoop drives the waits, taps and activity launches, and the finally block always stops the
 * server.
 */
package com.vallania.jobs;

import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.R;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.EndCard1DisplayComponent;
import com.vallania.sdk.flow.components.TemplatePlayComponent;
import com.vallania.sdk.flow.components.endcard.EndCardCtaPopupController;
import com.vallania.sdk.flow.components.endcard.EndCardNativeContainer;
import com.vallania.sdk.flow.components.video.FullScreenVideoContainer;
import com.vallania.standin.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The CTA install popup (placement 21212): the answer's template style (a zip holding
 * data.json) names cta_pop, so a tap on the video opens CtaInstallPopupController's popup instead
 * of clicking through; endcard_cta_pop does the same for the end card's CTA. Own sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.ctapopupsandbox")
public class CtaPopupJobTest {

    @Test
    public void aStyleWithCtaPopOpensThePopupOnAVideoTap() {
        // pointSdkHere comes before the host is built, so the init call below talks to this
        // server.
        AdServer server = AdServer.start().pointSdkHere();
        try {
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            // Nothing can be requested until init reports success; the wait allows up to 10 s.
            assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
            host.rewardedVideo("21212");
            AdActivity ad = (AdActivity) HostLoop.launchStartedActivity(15_000, 3_000);
            assertNotNull(host.events.toString(), ad);
            // The video plays inside a TemplatePlayComponent, and the casts on the next line
            // depend on that type.
            assertTrue(HostLoop.playUntil(ad, () -> ad.activeComponent instanceof TemplatePlayComponent, 3_000));
            FullScreenVideoContainer video = (FullScreenVideoContainer) ((TemplatePlayComponent) ad.activeComponent).presenter.adContainer;
            // The flag has to come from the downloaded style; server.report() is the failure
            // message, so a wrong answer shows up with the server's side of the exchange.
            assertTrue(server.report(), video.ctaPopup.ctaPopEnabled);
            HostLoop.tap(ad.findViewById(R.id.container_video_view));
            // The popup shows in place of a click-through, so the test checks the overlay rather
            // than a started activity.
            assertTrue(HostLoop.playUntil(ad, () -> video.ctaPopup.overlay != null && video.ctaPopup.overlay.isShowing(), 2_000));
            assertTrue(ad.findViewById(R.id.cta_install_popup_content).isShown());
            // The popup is closed so the video can run on to its end card; the end-card half of
            // the test waits on that.
            video.ctaPopup.dismissForExit();
            assertTrue(HostLoop.playUntil(ad, () -> host.saw("RewardedVideoListener.onRewardedEndCardShow 21212"), 8_000));
            // Once onRewardedEndCardShow has fired, the active component is the end card, which is
            // why this cast chain can reach styleApplier.
            EndCardCtaPopupController endCardPopup = ((EndCardNativeContainer) ((EndCard1DisplayComponent) ad.activeComponent).presenter).styleApplier;
            assertTrue(endCardPopup.ctaEnabled);
            HostLoop.tap(ad.findViewById(R.id.endcard_cta_view));
            assertTrue(HostLoop.playUntil(ad, () -> endCardPopup.popup != null && endCardPopup.popup.isShowing(), 2_000));
            System.out.println("== 21212: a video tap opened CtaInstallPopupController's popup, an end card CTA tap EndCardCtaPopupController's");
        } finally {
            // Stopping the server in finally means a failed assertion cannot leave it running.
            server.stop();
        }
    }
}

package com.vallania.jobs;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.R;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.EndCard1DisplayComponent;
import com.vallania.sdk.flow.components.EndCard2DisplayComponent;
import com.vallania.sdk.flow.components.TemplatePlayComponent;
import com.vallania.sdk.flow.components.endcard.EndCardNativeContainer;
import com.vallania.sdk.flow.components.video.FullScreenVideoContainer;
import com.vallania.sdk.flow.components.video.template.BaseTemplateLayer;
import com.vallania.sdk.flow.components.video.template.TemplateIdResolver;
import com.vallania.sdk.flow.components.video.template.TemplateLayerFactory;
import com.vallania.standin.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The full-screen video is laid out by the template its answer names (ad_template_id; an
 * unknown id falls back to 1200) and after it PostVideoRouterComponent picks the end card: the
 * template data's 2601, the image end card 2602, or end card 2 (2603) when the answer has no image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.templatessandbox")
public class TemplatesJobTest {

    @Test
    public void eachAnswerGetsItsTemplateAndEndCardWithTheirViews() {
        // The 21299 row names an id no template has, so it expects the 1200 fallback; 21208
        // expects end card 2 because its answer has no image.
        String[][] cases = { // placement, template layer, a view it fills, end card layer, a view it fills
                {"21202", "Template1202Layer", "zm_template_title=Stand-in Sneakers", "EndCard2601Layer", "zm_template_title=Stand-in Sneakers"},
                {"21205", "Template1205Layer", "cta_banner", "EndCardDefault1Layer", "endcard_cta_button=Install"},
                {"21208", "Template1208Layer", "fl_video", "EndCardDefault2Layer", "description=No image: end card 2."},
                {"21299", "Template1200Layer", "cta_card", "EndCardDefault1Layer", "endcard_cta_button=Install"}};
        // Started before try so that the finally block can always stop it, even when an assertion
        // fails.
        AdServer server = AdServer.start().pointSdkHere();
        try {
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            // Ads are requested only after the init callback is seen, with up to 10 s of
            // Robolectric time to get there.
            assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
            // Cases run one after another in the same host activity; each closes its ad and waits
            // for the close callback before the next placement is requested.
            for (String[] c : cases) {
                host.rewardedVideo(c[0]);
                // A null activity fails with the host's event log as the message, which shows how
                // far the flow got.
                AdActivity ad = (AdActivity) HostLoop.launchStartedActivity(15_000, 1_000);
                assertNotNull(host.events.toString(), ad);
                // The template is read only once the template player is the active component;
                // before that its presenter is not there to cast.
                assertTrue(HostLoop.playUntil(ad, () -> ad.activeComponent instanceof TemplatePlayComponent, 3_000));
                BaseTemplateLayer template = ((FullScreenVideoContainer) ((TemplatePlayComponent) ad.activeComponent).presenter.adContainer).template;
                assertEquals(c[1], template.getClass().getSimpleName());
                assertFilled(ad, c[2]);
                // The end card callback carries the placement id, so a callback left over from an
                // earlier case does not match.
                assertTrue(HostLoop.playUntil(ad, () -> host.saw("RewardedVideoListener.onRewardedEndCardShow " + c[0]), 8_000));
                // The active component must be one of the two end card components; any other type
                // fails the cast.
                EndCardNativeContainer endCard = ad.activeComponent instanceof EndCard1DisplayComponent
                        ? ((EndCard1DisplayComponent) ad.activeComponent).presenter : ((EndCard2DisplayComponent) ad.activeComponent).presenter;
                assertEquals(c[3], endCard.endCardTemplate.getClass().getSimpleName());
                assertFilled(ad, c[4]);
                System.out.println("== " + c[0] + ": template " + c[1] + ", end card " + c[3] + " (" + ad.activeComponent.getClass().getSimpleName() + ")");
                // Clicked directly rather than through HostLoop.tap, then the close callback for
                // this placement is awaited.
                ad.findViewById(R.id.ad_close).performClick();
                assertTrue(HostLoop.playUntil(ad, () -> host.saw("RewardedVideoListener.onRewardedVideoAdClosed " + c[0]), 5_000));
            }
        } finally {
            server.stop();
        }
    }

    /** "id" is a shown view; "id=text" a shown TextView with that text. */
    private static void assertFilled(Activity activity, String spec) {
        // A limit of 2 keeps any "=" inside the expected text as part of the text.
        String[] idText = spec.split("=", 2);
        // Specs use resource names (such as cta_banner), which are looked up as ids in the
        // com.vallania.sdk package.
        View view = activity.findViewById(activity.getResources().getIdentifier(idText[0], "id", "com.vallania.sdk"));
        assertTrue(spec, view != null && view.isShown());
        if (idText.length > 1) {
            // A spec with text must name a TextView, or the cast fails.
            assertEquals(spec, idText[1], ((TextView) view).getText().toString());
        }
    }

    /** TemplateIdResolver: 1201-1203 need template data, other known ids stay, anything else is 1200. */
    @Test
    public void templateIdsFallBackAsTheResolverSays() {
        // With template data, 1202 stays 1202; without data, the same id falls back to 1200.
        assertEquals(1202, TemplateIdResolver.resolveTemplateId(true, 1202));
        assertEquals(1200, TemplateIdResolver.resolveTemplateId(false, 1202));
        // 1208 needs no template data, so it stays; 1299 is unknown and gives 1200 even with data.
        assertEquals(1208, TemplateIdResolver.resolveTemplateId(false, 1208));
        assertEquals(1200, TemplateIdResolver.resolveTemplateId(true, 1299));
    }

    /** Every template layer's layout inflates, portrait and landscape. */
    @Test
    public void everyTemplateLayoutInflatesInBothOrientations() {
        // Ids 1200 to 1210 inclusive, 11 ids in two orientations, so 22 inflations.
        for (int id = 1200; id <= 1210; id++) {
            for (int orientation : new int[]{Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE}) {
                BaseTemplateLayer layer = TemplateLayerFactory.create(id, orientation);
                FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
                View.inflate(parent.getContext(), layer.getLayoutResId(orientation), parent);
                // Inflating into the parent attaches the layout, so exactly one child shows the
                // layout resolved and inflated once.
                assertEquals(id + "/" + orientation, 1, parent.getChildCount());
            }
        }
    }
}

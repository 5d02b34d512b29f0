package com.vallania.jobs;

import android.webkit.WebView;
import android.widget.FrameLayout;

import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.common.view.AdWebViewController;
import com.vallania.sdk.base.common.webview.JsBridge;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.TemplatePlayComponent;
import com.vallania.sdk.flow.components.VastCompanionComponent;
import com.vallania.sdk.flow.components.endcard.EndCardWebViewContainer;
import com.vallania.sdk.flow.context.ComponentContext;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * The web end card: an answer whose video has a companion with a Base64 end card page
 * gets that page in a web view made at the first frame (WebView.create/load); once the page tells
 * its "sdk" bridge it loaded (Robolectric runs no script: the test calls the bridge as the page
 * would), PostVideoRouterComponent routes to vast_companion, which shows it in the
 * EndCardWebViewContainer. Own sandbox: init state is static.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.webendcardsandbox")
public class WebEndCardJobTest {

    @Test
    public void aCompanionPageBecomesTheWebEndCardAndTheDisclaimerOpens() {
        AdServer server = AdServer.start().pointSdkHere();
        try {
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
            host.rewardedVideo("21210");
            AdActivity ad = (AdActivity) HostLoop.launchStartedActivity(15_000, 1_000);
            assertNotNull(host.events.toString(), ad);
            assertTrue(HostLoop.playUntil(ad, () -> ad.activeComponent instanceof TemplatePlayComponent, 3_000));
            ComponentContext flow = ((TemplatePlayComponent) ad.activeComponent).presenter.componentContext;
            ad.findViewById(R.id.disclaimerMenu).performClick(); // the answer's disclaimer: its popup (zm_disclaimer_pop)
            android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(String.valueOf(popup), popup instanceof DisclaimerPopup && popup.isShowing()
                    && ((DisclaimerPopup) popup).contentView.findViewById(R.id.llAbout).isShown());
            popup.dismiss();
            WebView[] page = new WebView[1];
            assertTrue(HostLoop.playUntil(ad, () -> flow.get("temp_webView") instanceof AdWebViewController
                    && (page[0] = ((AdWebViewController) flow.get("temp_webView")).getWebView()) != null, 3_000));
            ((JsBridge) shadowOf(page[0]).getJavascriptInterface("sdk")).postMessage("onLoad", "{}");
            // a page message without params must not throw on the main thread
            ((JsBridge) shadowOf(page[0]).getJavascriptInterface("sdk")).postMessage("close_visible", null);
            assertTrue(host.events.toString(), HostLoop.playUntil(ad, () -> host.saw("RewardedVideoListener.onRewardedEndCardShow 21210"), 8_000));
            assertTrue(ad.activeComponent.getClass().getName(), ad.activeComponent instanceof VastCompanionComponent);
            EndCardWebViewContainer endCard = (EndCardWebViewContainer) ((VastCompanionComponent) ad.activeComponent).container;
            FrameLayout webViews = ad.findViewById(R.id.layout_webview_container);
            assertEquals(page[0], webViews.getChildAt(0));
            assertTrue(shadowOf(page[0]).getLastLoadDataWithBaseURL().data.contains("Stand-in App 21210"));
            System.out.println("== 21210: end card " + endCard.getClass().getSimpleName() + " (" + ad.activeComponent.getClass().getSimpleName() + ")");
            ad.findViewById(R.id.ad_close).performClick();
            assertTrue(HostLoop.playUntil(ad, () -> host.saw("RewardedVideoListener.onRewardedVideoAdClosed 21210"), 5_000));
        } finally {
            server.stop();
        }
    }
}

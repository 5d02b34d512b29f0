/*
 * Checks rewarded video end to end through the public API and at the controller's reward step.
 * Test a starts its own server and host, shows one ad closed early and a second watched to the
 * end, and reads the host's event log together with the server's reward-tracker hits. Test b calls
 * the controller's onAdReward directly with three prepared contexts and no ad on screen.
 */
package com.vallania.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dravivan.sdk.ad.reward.RewardAd;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.R;
import com.vallania.sdk.ads.rewardads.DravivanRewardInfo;
import com.vallania.sdk.base.common.AdController;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.DravivanSDKManager;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.standin.AdServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A rewarded video through RewardedVideoAd against the stand-in. Closed early, the SDK
 * asks to confirm (exit-confirm dialog) and grants no reward; watched to the end, it grants the
 * reward named by the stand-in's unit setting, fires the reward tracker, then completes and closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.rewardsandbox")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the SDK's state is static: the public-API run goes first
public class RewardedJobTest {

    /**
     * Placement and log prefixes shared by the checks below; saw matches them and count counts
     * them.
     */
    private static final String PID = "20001";
    private static final String REWARDED = "RewardedVideoListener.onRewardedVideoAdRewarded " + PID;
    private static final String CLOSED = "RewardedVideoListener.onRewardedVideoAdClosed " + PID;

    /**
     * Counts log lines that start with the prefix, so REWARDED also matches a line that carries
     * valid, name and amount after it.
     */
    private static long count(ExampleActivity host, String prefix) {
        return host.events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    @Test
    public void a_earlyCloseAsksToConfirmAndGrantsNothingAFullWatchGrantsTheUnitsReward() throws Exception {
        // A server for this test alone, stopped in finally even when an assertion fails.
        AdServer server = AdServer.start().pointSdkHere();
        try {
            server.placement(PID).adExtra.put("countdown", 1);
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));

            host.rewardedVideo(PID);
            Activity ad = HostLoop.launchStartedActivity(15_000, 5_000);
            assertNotNull(host.events.toString(), ad);
            View close = ad.findViewById(R.id.ad_close);
            // Presses close only once the button is both visible and really shown, so the early
            // close lands while the video runs.
            assertTrue(HostLoop.playUntil(ad, () -> close.getVisibility() == View.VISIBLE && close.isShown(), 5_000));
            String countdown = ((TextView) ad.findViewById(R.id.tvRewardTime)).getText().toString();
            assertTrue(countdown, countdown.matches("Rewards After [1-5]s")); // the app setting's reward_countdown_text
            close.performClick();
            // The early close must raise a dialog, read back as Robolectric's most recently shown
            // one.
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(confirm != null && confirm.isShowing());
            assertEquals("Keep Watching", ((TextView) confirm.findViewById(R.id.dialog_continue_watch)).getText().toString());
            // Confirming the close leads to the end card; pressing the same close id again then
            // closes the ad.
            confirm.findViewById(R.id.dialog_confirm_close).performClick();
            assertTrue(HostLoop.playUntil(ad, () -> host.saw("RewardedVideoListener.onRewardedEndCardShow"), 5_000));
            ad.findViewById(R.id.ad_close).performClick();
            assertTrue(host.events.toString(), HostLoop.playUntil(ad, () -> host.saw(CLOSED), 5_000));
            // No reward line, a skip line and zero reward-tracker hits together show that the
            // early close granted nothing.
            assertFalse(host.events.toString(), host.saw(REWARDED));
            assertTrue(host.saw("RewardedVideoListener.onRewardedAdSkip " + PID));
            assertEquals(0, server.count("/track/reward"));

            RewardAd.loadAd(PID); // 004's facade over the same controller; the step's listener shows it
            Activity second = HostLoop.launchStartedActivity(15_000, 5_000);
            assertTrue(host.events.toString(), HostLoop.playUntil(second,
                    () -> host.saw("RewardedVideoListener.onRewardedVideoAdCompleted"), 15_000));
            // The reward line carries the unit's reward from the server: valid, Gold Coins, amount
            // 25.
            assertTrue(host.events.toString(), host.saw(REWARDED + " valid=true name=Gold Coins amount=25"));
            assertTrue(HostLoop.waitUntil(() -> server.count("/track/reward") == 1, 5_000));
            second.findViewById(R.id.ad_close).performClick();
            // Two close lines in total, one per ad, while the reward was logged only once.
            assertTrue(HostLoop.playUntil(second, () -> count(host, CLOSED) == 2, 5_000));
            assertEquals(1, count(host, REWARDED));
            // After its show the placement is no longer ready; destroy then drops its handler.
            assertFalse(RewardAd.isReady(PID));
            RewardedVideoAd.destroy(PID);
        } finally {
            server.stop();
        }
    }

    /** AdController.onAdReward: valid only when the flow put reward_available=true, which also keeps reward_info. */
    @Test
    public void b_theRewardIsValidOnlyWhenTheFlowMarkedItAvailable() {
        List<DravivanRewardInfo> rewards = new CopyOnWriteArrayList<>();
        // Only onRewardedVideoAdRewarded is overridden; it records every reward handed over, valid
        // or not.
        RewardedVideoAd.setAdListener("20009", new RewardedVideoListener() {
            @Override public void onRewardedVideoAdRewarded(DravivanIds ids, DravivanRewardInfo info) { rewards.add(info); }
        });
        // The controller comes straight from the manager, so onAdReward runs without any ad being
        // shown.
        AdController controller = DravivanSDKManager.createRewardVideoAd(RuntimeEnvironment.getApplication(), "20009").controller;
        // One context with reward_available true, one without the key, one with it false; each
        // call must still call back once.
        ComponentContext marked = new ComponentContext(), unmarked = new ComponentContext(), notEarned = new ComponentContext();
        marked.put("reward_available", true);
        notEarned.put("reward_available", false);
        controller.onAdReward(marked);
        controller.onAdReward(unmarked);
        controller.onAdReward(notEarned);
        assertEquals(3, rewards.size());
        assertTrue(rewards.get(0).isRewardValid());
        assertFalse(rewards.get(1).isRewardValid());
        assertFalse(rewards.get(2).isRewardValid());
        // assertSame requires the very object given to the listener, not an equal copy.
        assertSame(rewards.get(0), marked.get("reward_info"));
        assertNull(unmarked.get("reward_info"));
    }
}

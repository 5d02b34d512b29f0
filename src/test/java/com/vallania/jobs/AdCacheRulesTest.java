/*
 * Checks two cache rules of the SDK: which kept campaigns the recovery query returns, and whether
 * a destroyed interstitial controller becomes ready again from them. The first test seeds a
 * CampaignDao with rows that each differ from a valid row in one field, then reads back which ids
 * survive and in what order. The second runs the whole SDK against an AdServer, loads once over
 * the network, then destroys the controller twice and turns the held recovery flag off between the
 * two. Each test names its own instrumented package, so the SDK's static state is not shared
 * between them.
 */
package com.vallania.jobs;

import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.vallania.example.ExampleActivity;
import com.vallania.example.ExampleHost;
import com.vallania.example.HostLoop;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.campaign.db.CampaignDao;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.standin.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ad cache rules: which kept campaigns recovery may take, and when a restarted controller looks. */
@RunWith(RobolectricTestRunner.class)
public class AdCacheRulesTest {

    /**
     * Inserts one campaign for the unit; age is subtracted from now to back-date createTime in
     * milliseconds, so the "expired" row below, aged 7,200,000 ms (two hours) against an expire of
     * 3600, is expected to drop out while rows aged 0 with the same expire stay.
     */
    private static void campaign(CampaignDao dao, String id, String unit, int status, long age, int expire, double price) {
        AdResponse ad = new AdResponse();
        ad.setId(id);
        ad.setRequestId(id);
        ad.setAdUnitId(unit);
        ad.setAdType("interstitial-video");
        ad.setAdGroupId("g");
        ad.setBundle("b");
        ad.setStatus(status);
        ad.setCreateTime(System.currentTimeMillis() - age);
        ad.setExpire(expire);
        ad.setPrice(price);
        // Stops the test at the seeding step if insertCampaign reports 0 or less, so a later
        // mismatch cannot come from a row that was never stored.
        assertTrue(dao.insertCampaign(ad) > 0);
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.adcachesandbox1")
    public void onlyValidUnexpiredCampaignsOfTheUnitNotYetQueuedComeBackDearestFirst() {
        CampaignDao dao = new CampaignDao(RuntimeEnvironment.getApplication());
        campaign(dao, "cheap", "u1", 1, 0, 3600, 1.0);
        campaign(dao, "dear", "u1", 1, 0, 3600, 3.0);
        campaign(dao, "queued", "u1", 1, 0, 3600, 2.0);
        campaign(dao, "failed", "u1", 2, 0, 3600, 5.0);
        campaign(dao, "expired", "u1", 1, 7_200_000L, 3600, 4.0);
        campaign(dao, "other", "u2", 1, 0, 3600, 6.0);

        // Trace: of six rows, "failed" has status 2, "expired" is too old, "other" belongs to u2
        // and "queued" is excluded by id, which leaves "dear" (3.0) before "cheap" (1.0), highest
        // price first.
        List<String> ids = dao.getValidCampaignsExcluding("u1", List.of("queued"), 10).stream()
                .map(AdResponse::getId).collect(Collectors.toList());
        assertEquals(List.of("dear", "cheap"), ids);
        // The last argument caps the result: with nothing excluded three rows qualify, but a limit
        // of 1 returns one.
        assertEquals(1, dao.getValidCampaignsExcluding("u1", List.of(), 1).size());
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.adcachesandbox2")
    public void aRestartedControllerRecoversInTheBackgroundOnlyWhenTheAppSettingSaysSo() throws Exception {
        AdServer server = AdServer.start().pointSdkHere();
        try {
            // Served in the app setting so the SDK starts with recovery on; the wait for the kept
            // setting below makes sure it has been applied before any load.
            server.appSettingExtra.put("enable_recovery_when_init", 1);
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            assertTrue(HostLoop.waitUntil(() -> !ExampleHost.keptAppSetting(host).isEmpty(), 10_000));
            List<String> loaded = new CopyOnWriteArrayList<>();
            InterstitialAd.setAdListener("10002", new InterstitialAdListener() {
                @Override public void onAdLoadSuccess(DravivanIds ids) { loaded.add(ids.getUnitId()); }
            });
            // One network load stores a campaign that recovery can reuse; the listener only
            // records unit ids so the wait can see the success.
            InterstitialAd.loadAd("10002");
            assertTrue(server.report(), HostLoop.waitUntil(() -> !loaded.isEmpty(), 15_000));

            // With recovery on, destroying the controller is expected to make it ready again,
            // within 5 s, without another /ad request.
            InterstitialAd.destroy("10002");
            assertTrue(HostLoop.waitUntil(() -> InterstitialAd.isReady("10002"), 5_000));
            // Turns the flag off in the held setting itself rather than through the server, so the
            // second destroy sees recovery disabled and the 2 s readiness wait must time out.
            SettingsHolder.INSTANCE.response.enableRecoveryWhenInit = 0;
            InterstitialAd.destroy("10002");
            assertFalse(HostLoop.waitUntil(() -> InterstitialAd.isReady("10002"), 2_000));
            // Exactly one /ad hit shows that the first readiness after destroy came from the kept
            // campaign, not from the network.
            assertEquals(1, server.count("/ad"));
        } finally {
            server.stop();
        }
    }
}

package com.vallania.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.vallania.example.ExampleActivity;
import com.vallania.example.ExampleHost;
import com.vallania.example.HostLoop;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.network.host.MainHostManager;
import com.vallania.standin.AdServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A second start. The app setting kept in prefs is read first: it names the hosts (the
 * first refuses, so the fetch falls over to the next, which is remembered for the ad-type and unit
 * settings) and turns on merge reporting (the merge branch: events kept in MergeTrackDao go
 * out together on the merge timer, whitelisted ones at once). The fetched setting is kept; its newer
 * ad_flow_version brings ad_flow_json down; a creative downloaded twice comes from the server once.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.settingssandbox")
    public void aSecondStartUsesTheKeptSettingsFallsOverToTheNextHostAndKeepsWhatItFetched() throws Exception {
        AdServer down = AdServer.start().pointSdkHere();
        AdServer up = AdServer.start();
        try {
            down.refuseAll = true;
            up.settingExtra.put("sdk_server_host", down.baseUrl() + "," + up.baseUrl()).put("merge_enabled", 1)
                    .put("merge_init_delay_sec", 1).put("merge_interval_sec", 1).put("merge_wlist", "INIT_FINISHED");
            String kept = up.appSetting(AdServer.DEMO_APP_KEY).toString();
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("vallania_sdk_default", Context.MODE_PRIVATE);
            prefs.edit().putString("vallania.app_settings", kept).commit();
            up.appSettingExtra.put("ad_flow_version", "2.0").put("ad_flow_json", up.creativeUrl("adflow.zip", "0"));

            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            assertTrue(HostLoop.waitUntil(() -> !kept.equals(ExampleHost.keptAppSetting(host)), 10_000));
            assertEquals(503, down.hits("/appsetting").get(0).status);
            assertEquals(200, up.hits("/appsetting").get(0).status);
            assertEquals(up.baseUrl(), MainHostManager.buildQueue().get(0));

            AdSettingManager.INSTANCE.checkUpdate(AdType.INTERSTITIAL);
            AdSettings.INSTANCE.checkUpdate(AdType.INTERSTITIAL, "10001");
            assertTrue(up.report(), HostLoop.waitUntil(() -> prefs.getAll().keySet().stream()
                    .filter(k -> k.startsWith("vallania.ad_type_setting_") || k.startsWith("vallania.ad_unit_setting_")).count() == 2, 10_000));
            assertEquals(1, down.hits().size());
            assertTrue(HostLoop.waitUntil(() -> "2.0".equals(prefs.getString("vallania.ad_flow_config_version", "")), 10_000));
            assertTrue(new File(FileCache.getPersistentDir(), "ad_flow_config.json").isFile());

            // the merge timer posts on the main looper after a delay: let the looper's clock run
            assertTrue(HostLoop.waitUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return EventBatches.with(up, "INIT_STARTED") != null && EventBatches.with(up, "INIT_FINISHED") != null;
            }, 10_000));
            JSONArray merged = EventBatches.with(up, "INIT_STARTED"), alone = EventBatches.with(up, "INIT_FINISHED");
            assertTrue(merged.toString(), merged.length() > 1);
            assertEquals(4, merged.getJSONObject(0).getInt("merge_site"));
            assertEquals(1, alone.length());
            assertTrue(alone.getJSONObject(0).isNull("merge_site"));

            List<File> files = new CopyOnWriteArrayList<>();
            String video = up.creativeUrl("video.mp4", "10001");
            for (int i = 1; i <= 2; i++) {
                FileDownloadManager.downloadFileAsync(video, (file, error) -> files.add(file));
                int n = i;
                assertTrue(HostLoop.waitUntil(() -> files.size() == n, 10_000));
            }
            assertEquals(files.get(0), files.get(1));
            assertEquals(up.report(), 1, up.count("/creative/video.mp4"));
            System.out.print(down.report() + up.report());
        } finally {
            up.stop();
            down.stop();
        }
    }

    /**
     * A restart: an ad loaded before the placement's handler is dropped (with it the
     * queue of loaded ads, as a new start of the app) is found again in the SDK's database at
     * isReady, as the app setting's enable_force_recovery asks, and shown without a second request.
     */
    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.settingssandbox2")
    public void anAdLoadedBeforeARestartIsFoundAgainInTheDatabaseAndShown() throws Exception {
        AdServer server = AdServer.start().pointSdkHere();
        try {
            server.appSettingExtra.put("enable_force_recovery", 1);
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            assertTrue(HostLoop.waitUntil(() -> !ExampleHost.keptAppSetting(host).isEmpty(), 10_000));
            List<String> loaded = new CopyOnWriteArrayList<>();
            InterstitialAd.setAdListener("10002", new InterstitialAdListener() {
                @Override public void onAdLoadSuccess(DravivanIds ids) { loaded.add(ids.getUnitId()); }
            });
            InterstitialAd.loadAd("10002");
            assertTrue(server.report(), HostLoop.waitUntil(() -> !loaded.isEmpty(), 15_000));

            host.showAfterRestart("10002");
            assertTrue(host.saw("Interstitial 10002 after a restart isReady=true"));
            Activity ad = HostLoop.launchStartedActivity(15_000, 5_000);
            assertTrue(server.report(), HostLoop.playUntil(ad, () -> host.saw("Interstitial 10002 onAdDisplayed"), 5_000));
            assertEquals(1, server.count("/ad"));
            assertTrue(server.report(), HostLoop.waitUntil(() -> EventBatches.taken(server).stream().map(b -> EventBatches.find(b, "recovery_ad"))
                    .anyMatch(e -> e != null && e.optInt("recovery_size") == 1 && e.optString("recovery_scene").equals("force_recovery_isready")), 5_000));
        } finally {
            server.stop();
        }
    }
}

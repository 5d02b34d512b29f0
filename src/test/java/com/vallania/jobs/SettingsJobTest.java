package com.vallania.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.setting.AdSettings;

import com.vallania.example.ExampleActivity;
import com.vallania.example.ExampleHost;
import com.vallania.example.HostLoop;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.network.host.MainHostManager;
import com.vallania.standin.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 20, a second start: the app setting kept in prefs names the hosts; the first refuses, so the
 * fetch falls over to the next, which is remembered and whose answer is kept; a creative downloaded
 * twice comes from the server once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.settingssandbox")
public class SettingsJobTest {

    @Test
    public void keptSettingsNameTheHostsAndTheFetchFallsOverToTheNextAndRemembersIt() throws Exception {
        AdServer down = AdServer.start().pointSdkHere();
        AdServer up = AdServer.start();
        try {
            down.refuseAll = true;
            up.settingExtra.put("sdk_server_host", down.baseUrl() + "," + up.baseUrl());
            String kept = up.appSetting(AdServer.DEMO_APP_KEY).toString();
            RuntimeEnvironment.getApplication().getSharedPreferences("vallania_sdk_default", Context.MODE_PRIVATE)
                    .edit().putString("vallania.app_settings", kept).commit();

            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            assertTrue(HostLoop.waitUntil(() -> !kept.equals(ExampleHost.keptAppSetting(host)), 10_000));
            assertEquals(503, down.hits("/appsetting").get(0).status);
            assertEquals(200, up.hits("/appsetting").get(0).status);
            assertEquals(up.baseUrl(), MainHostManager.buildQueue().get(0));

            AdSettingManager.INSTANCE.checkUpdate(AdType.INTERSTITIAL);
            AdSettings.INSTANCE.checkUpdate(AdType.INTERSTITIAL, "10001");
            SharedPreferences prefs = host.getSharedPreferences("vallania_sdk_default", Context.MODE_PRIVATE);
            assertTrue(up.report(), HostLoop.waitUntil(() -> prefs.getAll().keySet().stream()
                    .filter(k -> k.startsWith("vallania.ad_type_setting_") || k.startsWith("vallania.ad_unit_setting_")).count() == 2, 10_000));
            assertEquals(1, down.hits().size());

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
}

package com.vallania.example;

import android.content.Context;

import com.vallania.standin.AdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example host under Robolectric against the stand-in ad server and prints what the SDK
 * reported, step by step, then the server's record of hits:
 * {@code mvn -B -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The app setting JSON the SDK kept in its prefs (file vallania_sdk_default, key vallania.app_settings); "" if none. */
    public static String keptAppSetting(Context context) {
        return context.getSharedPreferences("vallania_sdk_default", Context.MODE_PRIVATE)
                .getString("vallania.app_settings", "");
    }

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start().pointSdkHere();
        try {
            System.out.println("== stand-in ad server at " + server.baseUrl()
                    + " (System property " + AdServer.HOST_PROPERTY + ")");
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();

            System.out.println("== step: init with an empty app key");
            host.initSdk("");
            HostLoop.waitUntil(() -> host.saw("InitCallback."), 5_000);

            System.out.println("== step: init with app key " + AdServer.DEMO_APP_KEY);
            host.initSdk(AdServer.DEMO_APP_KEY);
            HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000);
            HostLoop.waitUntil(() -> server.count("/appsetting") > 0, 10_000);
            HostLoop.waitUntil(() -> !keptAppSetting(host).isEmpty(), 5_000);
            System.out.println("== settings fetched from the stand-in: appsetting=" + server.count("/appsetting")
                    + " adtypeSetting=" + server.count("/adtypeSetting")
                    + " unitSetting=" + server.count("/unitSetting")
                    + " event=" + server.count("/event"));

            String kept = keptAppSetting(host);
            System.out.println("== the SDK kept the app setting from the stand-in: event_url="
                    + (kept.isEmpty() ? "(nothing kept)" : new JSONObject(kept).optString("event_url"))
                    + " setting=" + (kept.isEmpty() ? "" : new JSONObject(kept).optString("setting")));

            System.out.println("== step: click-through: load interstitial 10001 and click its video twice");
            host.clickAd("10001");
            HostLoop.waitUntil(() -> host.events.stream().filter(e -> e.startsWith("click -> ")).count() >= 2
                    || host.saw("InterstitialAdListener.onAdLoadFailed"), 15_000);
            for (android.content.Intent i; (i = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity()) != null; ) {
                System.out.println("== the click started " + i.getComponent() + " on " + i.getStringExtra("destination_key"));
            }

            System.out.println("== stand-in server record");
            System.out.print(server.report());
        } finally {
            server.stop();
        }
    }
}

package com.vallania.jobs;

import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.standin.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 15: the SDK's own events go to event_url + /event in batches; a batch the server refuses is
 * kept in SQLite (TrackDao) and goes again, marked retry, with the next one; an uncaught SDK crash
 * is reported as a "crash" event and handed on to the app's handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.tracksandbox")
public class TrackingJobTest {

    /** retry value of each event posted in a batch the server took (200), by event name. */
    static JSONObject delivered(AdServer server) {
        JSONObject out = new JSONObject();
        try {
            for (AdServer.Hit hit : server.hits("/event")) {
            JSONArray data = hit.status == 200 ? new JSONObject(hit.body).getJSONArray("data") : new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                out.put(data.getJSONObject(i).getString("event_name"), data.getJSONObject(i).optInt("retry"));
            }
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    @Test
    public void eventBatchesRetryFromTheDatabaseAndAnSdkCrashIsReportedAndHandedOn() throws Exception {
        AdServer server = AdServer.start().pointSdkHere();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            server.refuseNext("/event", 1);
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            assertTrue(HostLoop.waitUntil(() -> server.hits("/event").stream().anyMatch(h -> h.status == 503), 10_000));
            Thread.sleep(300);

            RuntimeException crash = new IllegalStateException("stand-in SDK crash");
            crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.dravivan.sdk.core.DravivanAds", "init", "DravivanAds.java", 1)});
            Thread crashing = new Thread(() -> {
                throw crash;
            });
            crashing.start();
            crashing.join();

            assertTrue(server.report(), HostLoop.waitUntil(() -> delivered(server).has("crash"), 10_000));
            assertEquals(List.of(crash), handedOn);
            JSONObject events = delivered(server);
            assertEquals(server.report(), 1, events.getInt("appsetting_success"));
            assertEquals(0, events.getInt("crash"));
            assertTrue(events.has("INIT_STARTED"));
            System.out.print(server.report());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
            server.stop();
        }
    }
}

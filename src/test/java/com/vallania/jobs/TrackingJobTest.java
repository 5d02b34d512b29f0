package com.vallania.jobs;

import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.base.common.SdkGlobals;
import com.vallania.sdk.base.common.TrackHandler;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.standin.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The SDK's own events go to event_url + /event in batches; a batch the server refuses is
 * kept in SQLite (TrackDao) and goes again, marked retry, with the next one; an uncaught SDK crash
 * is reported as a "crash" event and handed on to the app's handler; a refused third-party tracker
 * is retried (TrackHandler) and then deduplicated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.tracksandbox")
public class TrackingJobTest {

    @Test
    @SuppressWarnings("unchecked")
    public void eventBatchesRetryFromTheDatabaseACrashIsReportedAndHandedOnAndTrackersRetry() throws Exception {
        AdServer server = AdServer.start().pointSdkHere();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler testHandler = (t, e) -> handedOn.add(e);
        Thread.setDefaultUncaughtExceptionHandler(testHandler);
        try {
            server.refuseNext("/event", 1);
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            host.initSdk(AdServer.DEMO_APP_KEY);
            // the refused batch is kept in SQLite (TrackDao) until a later batch takes it, marked retry
            assertTrue(HostLoop.waitUntil(() -> server.hits("/event").stream().anyMatch(h -> h.status == 503), 10_000));
            String refused = new JSONObject(server.hits("/event").stream().filter(h -> h.status == 503).findFirst().get().body)
                    .getJSONArray("data").getJSONObject(0).getString("event_name");
            Predicate<String> retried = name -> EventBatches.taken(server).stream()
                    .anyMatch(b -> EventBatches.find(b, name) != null && EventBatches.find(b, name).optInt("retry") == 1);
            assertTrue(HostLoop.waitUntil(() -> retried.test(refused) || ((List<TrackEvent>) SdkGlobals.env.trackDao.queryEvents(0))
                    .stream().anyMatch(e -> refused.equals(e.eventName)), 10_000));

            // the app setting's exception_event puts the SDK's handler in front of the app's
            assertTrue(HostLoop.waitUntil(() -> Thread.getDefaultUncaughtExceptionHandler() != testHandler, 10_000));
            RuntimeException crash = new IllegalStateException("stand-in SDK crash");
            crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.dravivan.sdk.core.DravivanAds", "init", "DravivanAds.java", 1)});
            Thread crashing = new Thread(() -> {
                throw crash;
            });
            crashing.start();
            crashing.join();

            assertTrue(HostLoop.waitUntil(() -> EventBatches.with(server, "crash") != null, 10_000));
            assertEquals(List.of(crash), handedOn);
            JSONArray batch = EventBatches.with(server, "crash");
            assertEquals("IllegalStateException", EventBatches.find(batch, "crash").getString("crash_type"));
            assertEquals(0, EventBatches.find(batch, "crash").getInt("retry"));
            assertTrue(retried.test(refused));

            // a third-party tracker the server refuses at first goes again by TrackHandler's retry
            // rule, then counts as tracked: the same URL is not sent again before it expires
            String imp = server.track("imp", "10001", "r1");
            server.refuseNext("/track/imp", 1);
            List<Object> results = new CopyOnWriteArrayList<>();
            Map<String, Object> params = Map.of("trackUrl", imp, "max_track_retry_ctn", 2);
            TrackHandler.handleTrack(params, results::add);
            assertTrue(HostLoop.waitUntil(() -> results.size() == 1, 10_000));
            TrackHandler.handleTrack(params, results::add);
            assertTrue(HostLoop.waitUntil(() -> results.size() == 2, 5_000));
            assertEquals(List.of(503, 200), server.hits("/track/imp").stream().map(h -> h.status).collect(Collectors.toList()));
            assertTrue(((TrackResult) results.get(0)).trackingStatus && ((TrackResult) results.get(1)).cached);
            System.out.print(server.report());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
            server.stop();
        }
    }
}

package com.vallania.standin;

import com.vallania.example.ExampleActivity;
import com.vallania.example.ExampleHost;
import com.vallania.example.HostLoop;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.dravivan.sdk.core.DravivanAds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * DravivanAds.init through the example host against the stand-in ad server. The SDK's init state
 * is static and one-way, so this class asks for its own sandbox (its own instrumentedPackages)
 * and runs the empty-key case first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.standin.initsandbox")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InitThroughStandInServerTest {

    private AdServer server;
    private ExampleActivity host;

    @Before
    public void setUp() {
        server = AdServer.start().pointSdkHere();
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void a_emptyAppKeyGivesTheSdkInitError() {
        host.initSdk("");
        // Any InitCallback event ends the wait; the next line then demands that it is the error
        // with code 10100.
        assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback."), 5_000));
        assertTrue(host.events.toString(), host.saw("InitCallback.onError code=10100"));
        assertFalse(DravivanAds.isInit());
        // The empty key is refused before any /appsetting request reaches the server.
        assertEquals(0, server.count("/appsetting"));
    }

    @Test
    public void b_initSucceedsWithSettingsFromTheStandInServer() throws Exception {
        host.initSdk(AdServer.DEMO_APP_KEY);
        assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
        assertTrue(DravivanAds.isInit());
        // Polls until some /appsetting hit has a status other than 0, so that status is read only
        // once it is set.
        assertTrue(server.report(), HostLoop.waitUntil(
                () -> server.hits("/appsetting").stream().anyMatch(h -> h.status != 0), 10_000));
        AdServer.Hit appSetting = server.hits("/appsetting").get(0);
        // The first request carried the demo key in its k parameter.
        assertEquals(AdServer.DEMO_APP_KEY, appSetting.param("k"));
        assertEquals(200, appSetting.status);
        assertTrue(HostLoop.waitUntil(() -> !ExampleHost.keptAppSetting(host).isEmpty(), 5_000));
        assertEquals(server.baseUrl(), new JSONObject(ExampleHost.keptAppSetting(host)).optString("event_url"));
    }
}

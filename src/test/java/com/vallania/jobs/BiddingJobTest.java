/*
 * Exercises bidding through DravivanAds, DravivanBidHelper and InterstitialAd against a fresh
 * AdServer per test, with the SDK pointed at it. The SDK's init state is static and stays set
 * within this sandbox, and tests run in name order: a runs before any init, aa makes the first
 * init with no settings host of its own, and b and c init again. bid and listen return lists that
 * the SDK's callbacks fill, and tests poll them with HostLoop.waitUntil. Token contents are read
 * back with AdServer.readToken, which gives null for a token with the built-in prefix.
 */
package com.vallania.jobs;

import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.core.DravivanAds;
import com.sun.net.httpserver.HttpServer;
import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.network.DravivanBidHelper;
import com.vallania.sdk.base.network.DravivanBidResponse;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.standin.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Bidding, through the public API against the stand-in ad server: the token (before
 * init it carries the SDK's built-in prefix; after init the app setting's, with fields the server
 * reads back), an adapter's bid to /bidding and its win notice, and a load by the bid answer that
 * asks /getBiddingResult for it. Own sandbox: the SDK's init state is static and one-way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vallania.jobs.bidsandbox")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BiddingJobTest {

    private AdServer server;
    private ExampleActivity host;

    @Before
    public void setUp() {
        // A new server per test keeps hit counts starting at zero; pointSdkHere sends the SDK's
        // requests to it.
        server = AdServer.start().pointSdkHere();
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Asks for a bid as a mediation adapter does; the listener's answer, or "error MESSAGE". */
    private static List<String> bid(String placementId) {
        // A CopyOnWriteArrayList lets callbacks add entries while the test thread polls and reads
        // the list.
        List<String> out = new CopyOnWriteArrayList<>();
        DravivanBidHelper.bidRequest("adx-1", placementId, new DravivanBidHelper.BidResultListener() {
            @Override
            public void onSuccessResponse(DravivanBidResponse response) {
                out.add(response.getRequestId());
            }

            @Override
            public void onErrorResponse(String error) {
                out.add("error " + error);
            }
        });
        // Returned at once, before any answer arrives; callers wait for it to fill.
        return out;
    }

    private static List<String> listen(String placementId) {
        List<String> out = new CopyOnWriteArrayList<>();
        InterstitialAd.setAdListener(placementId, new InterstitialAdListener() {
            @Override
            public void onAdLoadSuccess(DravivanIds ids) {
                // Records the bidding request id the load used, so a test can match it to the
                // bid's id.
                out.add("loaded " + ids.getBiddingRequestId());
            }

            @Override
            public void onAdLoadFailed(DravivanIds ids, ComponentError error) {
                // Only the error code is kept, which is what the empty-answer case compares.
                out.add("failed " + error.getErrorCode());
            }
        });
        return out;
    }

    /**
     * Inits the SDK and waits until readToken can parse a fresh token, the sign that the app
     * setting's prefix has replaced the built-in one.
     */
    private void init() {
        host.initSdk(AdServer.DEMO_APP_KEY);
        assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
        // the app setting (and its token prefix) is applied after the init callback
        assertTrue(server.report(), HostLoop.waitUntil(
                () -> AdServer.readToken(DravivanAds.getBiddingToken("10001", 1000L)) != null, 10_000));
    }

    @Test
    public void a_tokenBeforeInitCarriesTheBuiltInPrefix() {
        // Before init no network is used: the token has the built-in prefix, readToken cannot read
        // it, and the server has no hits.
        String token = DravivanAds.getBiddingToken("10001", 1000L);
        assertTrue(token, token.startsWith(CommonConstants.AD_BIDDING_DEFAULT_TOKEN_PREFIX));
        assertNull(AdServer.readToken(token));
        assertEquals(0, server.hits().size());
    }

    @Test
    public void aa_aBidAnswerWithoutARequestIdReachesTheListenerOnceAsAnError() throws Exception {
        // the first init of this sandbox: no server host of the app setting goes before the
        // host the SDK is pointed at
        server.settingExtra.put("sdk_server_host", "");
        init();
        // a bidding host whose bid_result carries no request_id
        HttpServer bidHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bidHost.createContext("/", ex -> {
            byte[] body = "{\"code\":0,\"bid_result\":{\"ecpm\":2.5}}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bidHost.start();
        try {
            // Points the SDK's host property at this server, so /bidding goes here instead of to
            // the AdServer.
            System.setProperty(CommonConstants.HOST_PROPERTY, "http://127.0.0.1:" + bidHost.getAddress().getPort());
            List<String> bid = bid("10001");
            assertTrue(HostLoop.waitUntil(() -> !bid.isEmpty(), 10_000));
            // This wait is expected to time out; it gives a second callback one second to appear
            // before the list is compared.
            HostLoop.waitUntil(() -> bid.size() > 1, 1_000);
            // Exactly one entry: the "error " prefix added by bid, followed by the error string
            // "error".
            assertEquals(List.of("error error"), bid);
        } finally {
            // Re-points the host property at the AdServer whether or not the asserts passed, so
            // later tests do not reach the stopped bid host.
            server.pointSdkHere();
            bidHost.stop(0);
        }
    }

    @Test
    public void b_tokenBidWinNoticeAndLoadByTheBidAnswer() {
        init();
        Map<String, String> fields = AdServer.readToken(DravivanAds.getBiddingToken("10001", 1000L));
        // After init the token carries the host's package as bundle and the sdkv value the server
        // reads back.
        assertEquals(host.getPackageName(), fields.get("bundle"));
        assertEquals("2.0.7.0", fields.get("sdkv"));

        List<String> bid = bid("10001");
        assertTrue(server.report(), HostLoop.waitUntil(() -> !bid.isEmpty(), 10_000));
        String requestId = bid.get(0);
        // The AdServer's bid answers use request ids that begin with "bid-" and the placement id.
        assertTrue(bid.toString(), requestId.startsWith("bid-10001-"));
        AdServer.Hit bidding = server.hits("/bidding").get(0);
        assertEquals("10001", bidding.param("placement_id"));
        // The token sent with /bidding carries the same bundle as one read straight from
        // getBiddingToken.
        assertEquals(host.getPackageName(), AdServer.readToken(bidding.param("sdk_token")).get("bundle"));

        // Sends the win notice as an adapter would, to a tracker URL the server builds for this
        // request id.
        DravivanBidHelper.reportTrack(server.track("win", "10001", requestId));
        assertTrue(server.report(), HostLoop.waitUntil(() -> server.count("/track/win") > 0, 10_000));

        List<String> events = listen("10001");
        // Loading by request id fetches the ad from /getBiddingResult and must never call /ad.
        InterstitialAd.loadAd("10001", requestId);
        // Waits for an answered request (status 200), not just any hit, since refused hits are
        // recorded too.
        assertTrue(server.report(), HostLoop.waitUntil(() -> server.hits("/getBiddingResult").stream()
                .anyMatch(h -> h.status == 200), 10_000));
        assertEquals(requestId, server.hits("/getBiddingResult").get(0).param("request_id"));
        assertEquals(0, server.count("/ad"));
        assertTrue(events + "\n" + server.report(), HostLoop.waitUntil(() -> !events.isEmpty(), 10_000));
        assertEquals("loaded " + requestId, events.get(0));
    }

    @Test
    public void c_bidErrorsReachTheListenerAndAnEmptyBidAnswerLoadsNothing() {
        init();
        // 55555 is not registered and 99001 is expected to give no bid; both must reach
        // onErrorResponse.
        List<String> unknown = bid("55555");
        List<String> noBid = bid("99001");
        assertTrue(server.report(), HostLoop.waitUntil(() -> !unknown.isEmpty() && !noBid.isEmpty(), 10_000));
        assertTrue(unknown.toString(), unknown.get(0).startsWith("error "));
        assertTrue(noBid.toString(), noBid.get(0).startsWith("error "));
        // The server refuses the next ten /bidding requests, so this bid is expected to end in an
        // error as well.
        server.refuseNext("/bidding", 10);
        List<String> refused = bid("10001");
        assertTrue(server.report(), HostLoop.waitUntil(() -> !refused.isEmpty(), 10_000));
        assertTrue(refused.toString(), refused.get(0).startsWith("error "));

        List<String> events = listen("10002");
        // An empty bid answer fails the load with code 20103 and never reaches /getBiddingResult.
        InterstitialAd.loadAd("10002", "");
        assertTrue(HostLoop.waitUntil(() -> !events.isEmpty(), 5_000));
        assertEquals("failed 20103", events.get(0));
        assertEquals(0, server.count("/getBiddingResult"));
    }
}

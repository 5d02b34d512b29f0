package com.vallania.jobs;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;

import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.vallania.example.ExampleActivity;
import com.vallania.example.HostLoop;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.video.player.PlayState;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.video.player.VideoPlayerImpl;
import com.vallania.standin.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video playback in the SDK's views during an interstitial from the stand-in server:
 * BaseVideoView's VideoPlayerImpl plays the file the SDK downloaded on the stand-in engine and its
 * start, quartiles and completion reach the ad's video trackers; the volume toggle mutes the engine. A play error before the first
 * frame (the file is gone) shows the close button and reports 30107; one after it ends the video
 * and goes on to the end card; a player released while its file is still looked up builds no engine. Each test has its own sandbox: the SDK's state is static.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackJobTest {

    /**
     * Started anew in setUp and stopped in tearDown, so hits never carry over between tests.
     */
    private AdServer server;
    /**
     * Copy-on-write so the polling lambdas and stream reads never hit a
     * ConcurrentModificationException while listener callbacks append.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each MediaPlayer shadow is kept in creation order, so engines.get(0) is the first engine
     * built after init in this test.
     */
    private final List<ShadowMediaPlayer> engines = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // The server comes first, so the init below already talks to it.
        server = AdServer.start().pointSdkHere();
        ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        host.initSdk(AdServer.DEMO_APP_KEY);
        // Init must succeed within 10 s, or the test fails here before any ad is requested.
        assertTrue(HostLoop.waitUntil(() -> host.saw("InitCallback.onSuccess"), 10_000));
        // This is registered after init, so any engine built during init is not collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> engines.add(shadow));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Loads the placement and shows it; returns the SDK's AdActivity once the file to play is in place or gone. */
    private Activity show(String id, boolean deleteVideo) {
        // The listener is set before loadAd so that a load success at once calls showAd; each
        // callback appends one entry, so events keeps their order.
        InterstitialAd.setAdListener(id, new InterstitialAdListener() {
            @Override public void onAdLoadSuccess(DravivanIds d) { events.add("loaded"); InterstitialAd.showAd(id); }
            @Override public void onAdDisplayed(DravivanIds d) { events.add("displayed"); }
            // The failure entry carries the code and the internal message, so a test can match a
            // prefix such as "displayFailed 30107 playErrorCode=2005,".
            @Override public void onAdDisplayFailed(DravivanIds d, ComponentError e) { events.add("displayFailed " + e.getErrorCode() + " " + e.getInternalMessage()); }
            @Override public void onEndCardShow(DravivanIds d) { events.add("endcard"); }
            @Override public void onAdClosed(DravivanIds d) { events.add("closed"); }
        });
        InterstitialAd.loadAd(id);
        // Up to 15 s for the SDK to request an activity start; on timeout the server's report
        // becomes the failure message.
        assertTrue(server.report(), HostLoop.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15_000));
        File video = FileCache.getCacheFile(server.creativeUrl("video.mp4", id));
        // The && short-circuits, so the file is deleted only after it exists. With deleteVideo
        // false, !deleteVideo is true and nothing is deleted. With true, the delete must also
        // succeed.
        assertTrue(video.getPath(), HostLoop.waitUntil(video::exists, 5_000) && (!deleteVideo || video.delete()));
        // Only now is the requested activity launched, so the player finds the file present or
        // already gone.
        return HostLoop.launchStartedActivity(1_000, 5_000);
    }

    /**
     * Takes the hits under /track/ for this pid in the order the server got them, skipping load
     * and imp. substring(7) drops "/track/", so "/track/midpoint" becomes "midpoint".
     */
    private List<String> videoTrackers(String id) {
        return server.hits().stream().filter(h -> h.path.startsWith("/track/") && id.equals(h.param("pid"))
                && !h.path.equals("/track/load") && !h.path.equals("/track/imp")).map(h -> h.path.substring(7)).collect(Collectors.toList());
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.videosandbox1")
    public void theDownloadedFilePlaysThroughItsQuartilesToTheEndCard() {
        Activity ad = show("10001", false);
        assertTrue(HostLoop.playUntil(ad, () -> events.contains("displayed"), 5_000));
        // performClick is true only if the view had a click listener, so this fails both on a
        // starting volume other than 1 and on a toggle that has no handler.
        assertTrue(engines.get(0).getLeftVolume() == 1f && ad.findViewById(R.id.volume_fra).performClick());
        // The mute reaches the engine through the main loop, so it is awaited rather than read at
        // once.
        assertTrue(HostLoop.playUntil(ad, () -> engines.get(0).getLeftVolume() == 0f, 1_000));
        assertTrue(HostLoop.playUntil(ad, () -> events.contains("endcard"), 20_000));
        // An exact list, so any displayFailed or closed entry fails the test.
        assertEquals(List.of("loaded", "displayed", "endcard"), events);
        // The engine must play the cached file's path, not the creative URL.
        assertEquals(DataSource.toDataSource(FileCache.getCacheFile(server.creativeUrl("video.mp4", "10001")).getPath()), engines.get(0).getDataSource());
        // Trackers may reach the server after the end card shows, so all five are awaited before
        // their order is compared.
        assertTrue(server.report(), HostLoop.waitUntil(() -> videoTrackers("10001").size() == 5, 5_000));
        assertEquals(List.of("start", "firstQuartile", "midpoint", "thirdQuartile", "complete"), videoTrackers("10001"));
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.videosandbox2")
    public void aMissingFileFailsBeforeTheFirstFrameWithTheCloseButtonShown() {
        Activity ad = show("10002", true);
        // Two entries: "loaded", then the display failure; "displayed" is never added.
        assertTrue(HostLoop.playUntil(ad, () -> events.size() == 2, 10_000));
        assertTrue(events.toString(), events.get(1).startsWith("displayFailed 30107 playErrorCode=2005,"));
        // The list must equal exactly ["video_error"], so a "start" sent before the failure fails
        // the test.
        assertTrue(server.report(), HostLoop.waitUntil(() -> videoTrackers("10002").equals(List.of("video_error")), 5_000));
        ad.findViewById(R.id.ad_close).performClick();
        assertTrue(HostLoop.playUntil(ad, () -> events.contains("closed"), 5_000));
        // Only the first word of each entry is compared, since the failure entry carries its code
        // and message.
        assertEquals(List.of("loaded", "displayFailed", "closed"), events.stream().map(e -> e.split(" ")[0]).collect(Collectors.toList()));
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.videosandbox3")
    public void anEngineErrorAfterTheFirstFrameEndsTheVideoAndGoesOnToTheEndCard() {
        // Same placement as the missing-file case, but the file is kept, so playback gets past the
        // first frame.
        Activity ad = show("10002", false);
        assertTrue(HostLoop.playUntil(ad, () -> videoTrackers("10002").contains("firstQuartile"), 10_000));
        // Fires the first engine's error listener with what MEDIA_ERROR_UNKNOWN and extra
        // MEDIA_ERROR_IO. This happens after firstQuartile was tracked.
        engines.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(HostLoop.playUntil(ad, () -> events.contains("endcard"), 5_000));
        // The error ends the video without a displayFailed; the flow still reaches the end card.
        assertEquals(List.of("loaded", "displayed", "endcard"), events);
        assertTrue(server.report(), HostLoop.waitUntil(() -> videoTrackers("10002").contains("video_error"), 5_000));
        // The video ended on the error, so "complete" must never be tracked.
        assertTrue(videoTrackers("10002").toString(), !videoTrackers("10002").contains("complete"));
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.videosandbox4")
    public void aVideoLeftWhileItIsStillPreparingStartsOnlyOnceTheUserIsBack() {
        String video = FileCache.getCacheFile(server.creativeUrl("video.mp4", "10001")).getPath();
        // MediaInfo(5_000, 3_000) gives a 5 s duration and a 3 s preparation delay. It is
        // registered for the cached path before show so that it applies to the first engine.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(5_000, 3_000)); // preparing takes 3 s
        Activity ad = show("10001", false);
        assertTrue(HostLoop.waitUntil(() -> !engines.isEmpty(), 5_000));
        HostLoop.leave(ad); // while the engine prepares, the user switches away, back, and away again
        HostLoop.returnTo(ad);
        HostLoop.leave(ad);
        // 5 s of main-looper time is past the 3 s preparation, so preparing ends while the user is
        // away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Prepared while away, no engine may have reached STARTED.
        assertTrue(events.toString(), engines.stream().noneMatch(e -> e.getState() == ShadowMediaPlayer.State.STARTED));
        HostLoop.returnTo(ad);
        // Playback, seen as the "start" tracker, must follow the return.
        assertTrue(HostLoop.playUntil(ad, () -> videoTrackers("10001").contains("start"), 10_000));
    }

    @Test
    @Config(instrumentedPackages = "com.vallania.jobs.videosandbox5")
    public void aPlayerReleasedWhileItsFileIsStillLookedUpBuildsNoEngine() {
        // Built directly, outside any ad flow, with the application as context.
        VideoPlayerImpl player = new VideoPlayerImpl(RuntimeEnvironment.getApplication());
        player.prepare(server.creativeUrl("video.mp4", "10001"), new TextureView(RuntimeEnvironment.getApplication()));
        player.release(); // the view is gone before the file is found
        // The wait must time out: within 3 s neither the player field is set nor any MediaPlayer
        // created.
        assertFalse(HostLoop.waitUntil(() -> player.player != null || !engines.isEmpty(), 3_000));
        // Release must hold; a late file lookup must not move the state machine out of RELEASE.
        assertEquals(PlayState.RELEASE, player.stateMachine.getState());
    }
}

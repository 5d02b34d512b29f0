package com.vallania.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivan.sdk.InitConfiguration;
import com.dravivan.sdk.ad.interstitial.InterstitialAd;
import com.dravivan.sdk.ad.interstitial.InterstitialAdListener;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.core.InitCallback;
import com.vallania.sdk.base.common.DravivanIds;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.vallania.sdk.ads.rewardads.DravivanRewardInfo;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example host app: one screen that calls the SDK's public API and prints each callback it
 * gets (to stdout and to a TextView). Each job adds its step as one method here, called by
 * {@link ExampleHost}.
 */
public class ExampleActivity extends Activity {

    /** Every line printed, in order; the runner and tests read it. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private TextView console;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        console = new TextView(this);
        root.addView(console);
        setContentView(root);
    }

    /** Step: DravivanAds.init with the given app key. */
    public void initSdk(String appKey) {
        print("DravivanAds.init(appKey=\"" + appKey + "\")");
        InitConfiguration configuration = new InitConfiguration.Builder()
                .setAppKey(appKey)
                .setLogEnable(true)
                .build();
        DravivanAds.init(this, configuration, new InitCallback() {
            @Override
            public void onSuccess() {
                print("InitCallback.onSuccess isInit=" + DravivanAds.isInit()
                        + " sdk=" + DravivanAds.getSDKName() + " " + DravivanAds.getSDKVersion());
            }

            @Override
            public void onError(ComponentError error) {
                print("InitCallback.onError code=" + error.getErrorCode() + " message=" + error.getMessage());
            }
        });
    }

    /** What each tap of the click-through step opened (the activity it started), in order. */
    public final List<android.content.Intent> opened = new CopyOnWriteArrayList<>();

    /**
     * Step (click-through): loads the placement's interstitial and shows it, as the interstitial
     * step does; once the SDK's AdActivity shows it, taps its CTA (R.id.cta_card) as a user does,
     * {@code taps} times (a second tap finds the final URL of a redirect cached), printing what
     * each tap opened. Returns the ad's activity, or null when it was not shown.
     */
    public Activity clickAd(String placementId, int taps) {
        interstitial(placementId);
        Activity ad = HostLoop.launchStartedActivity(15_000, 5_000);
        if (ad == null || !HostLoop.playUntil(ad, () -> saw("Interstitial " + placementId + " onAdDisplayed"), 5_000)) {
            print("Interstitial " + placementId + " was not shown");
            return null;
        }
        for (int i = 0; i < taps; i++) {
            tap(ad.findViewById(com.vallania.sdk.R.id.cta_card), "CTA");
        }
        return ad;
    }

    /**
     * A user's tap on a view the SDK shows; prints what it opened within 10 s (the activity it
     * started, kept in {@link #opened}) and returns it, null for nothing.
     */
    public android.content.Intent tap(android.view.View view, String name) {
        HostLoop.tap(view);
        android.content.Intent started = HostLoop.nextStartedActivity(10_000);
        if (started != null) {
            opened.add(started);
        }
        print("a tap on the " + name + " opened " + (started == null ? "nothing" : started.getComponent() != null
                ? started.getComponent().getClassName() + " on " + started.getStringExtra("destination_key")
                : started.getAction() + " " + started.getData() + (started.getPackage() == null ? "" : " in " + started.getPackage())));
        return started;
    }

    /**
     * Step (interstitial): a listener on each placement prints every event as "Interstitial ID
     * EVENT"; all are loaded, and the first is shown once it has loaded. isReady is printed before
     * the load, at the load and once the ad is displayed.
     */
    public void interstitial(String show, String... others) {
        java.util.List<String> ids = new java.util.ArrayList<>(java.util.Arrays.asList(others));
        ids.add(0, show);
        for (String id : ids) {
            listen(id, show);
            print("Interstitial " + id + " loadAd isReady=" + InterstitialAd.isReady(id));
            InterstitialAd.loadAd(id);
        }
    }

    /**
     * Step (ad cache across a restart): drops the placement's handler with the ads it holds, as a
     * new start of the app does, then asks isReady and shows what the SDK finds in its database.
     */
    public void showAfterRestart(String id) {
        InterstitialAd.destroy(id);
        listen(id, null);
        print("Interstitial " + id + " after a restart isReady=" + InterstitialAd.isReady(id));
        InterstitialAd.showAd(id);
    }

    /** Prints each event of the placement as "Interstitial ID EVENT"; shows it once loaded if it is {@code show}. */
    private void listen(String id, String show) {
        InterstitialAd.setAdListener(id, new InterstitialAdListener() {
            private void on(String event) {
                print("Interstitial " + id + " " + event);
            }

            @Override
            public void onAdLoadSuccess(DravivanIds d) {
                on("onAdLoadSuccess isReady=" + InterstitialAd.isReady(id));
                if (id.equals(show)) {
                    on("showAd");
                    InterstitialAd.showAd(id);
                }
            }

            @Override
            public void onAdLoadFailed(DravivanIds d, ComponentError e) {
                on("onAdLoadFailed code=" + e.getErrorCode() + " message=" + e.getMessage());
            }

            @Override
            public void onAdDisplayed(DravivanIds d) {
                on("onAdDisplayed isReady=" + InterstitialAd.isReady(id));
            }

            @Override
            public void onAdDisplayFailed(DravivanIds d, ComponentError e) {
                on("onAdDisplayFailed code=" + e.getErrorCode() + " message=" + e.getMessage());
            }

            @Override
            public void onAdStart(DravivanIds d) {
                on("onAdStart");
            }

            @Override
            public void onAdClicked(DravivanIds d) {
                on("onAdClicked");
            }

            @Override
            public void onAdSkip(DravivanIds d) {
                on("onAdSkip");
            }

            @Override
            public void onEndCardShow(DravivanIds d) {
                on("onEndCardShow");
            }

            @Override
            public void onAdClosed(DravivanIds d) {
                on("onAdClosed");
            }
        });
    }

    /**
     * Step (rewarded video): RewardedVideoAd.setAdListener and loadAd; once loaded, isReady and
     * showAd. The SDK then starts its AdActivity (under Robolectric the host builds it, see
     * HostLoop.launchStartedActivity) and reports the reward with the name and amount of the unit.
     */
    public void rewardedVideo(String placementId) {
        print("RewardedVideoAd.loadAd(\"" + placementId + "\")");
        RewardedVideoAd.setAdListener(placementId, new RewardedVideoListener() {
            @Override public void onRewardedVideoAdLoadSuccess(DravivanIds ids) {
                print("RewardedVideoListener.onRewardedVideoAdLoadSuccess " + ids.getUnitId() + " isReady=" + RewardedVideoAd.isReady(ids));
                RewardedVideoAd.showAd(ids);
            }
            @Override public void onRewardedVideoAdLoadFailed(DravivanIds ids, ComponentError e) {
                print("RewardedVideoListener.onRewardedVideoAdLoadFailed " + ids.getUnitId() + " code=" + e.getErrorCode() + " " + e.getMessage());
            }
            @Override public void onRewardedVideoAdShowed(DravivanIds ids) { print("RewardedVideoListener.onRewardedVideoAdShowed " + ids.getUnitId()); }
            @Override public void onRewardedVideoAdShowFailed(DravivanIds ids, ComponentError e) {
                print("RewardedVideoListener.onRewardedVideoAdShowFailed " + ids.getUnitId() + " code=" + e.getErrorCode() + " " + e.getMessage());
            }
            @Override public void onRewardedVideoAdStarted(DravivanIds ids) { print("RewardedVideoListener.onRewardedVideoAdStarted " + ids.getUnitId()); }
            @Override public void onRewardedVideoAdClicked(DravivanIds ids) { print("RewardedVideoListener.onRewardedVideoAdClicked " + ids.getUnitId()); }
            @Override public void onRewardedVideoAdCompleted(DravivanIds ids) { print("RewardedVideoListener.onRewardedVideoAdCompleted " + ids.getUnitId()); }
            @Override public void onRewardedVideoAdRewarded(DravivanIds ids, DravivanRewardInfo r) {
                print("RewardedVideoListener.onRewardedVideoAdRewarded " + ids.getUnitId() + " valid=" + r.isRewardValid()
                        + " name=" + r.getRewardName() + " amount=" + r.getRewardAmount());
            }
            @Override public void onRewardedAdSkip(DravivanIds ids) { print("RewardedVideoListener.onRewardedAdSkip " + ids.getUnitId()); }
            @Override public void onRewardedEndCardShow(DravivanIds ids) { print("RewardedVideoListener.onRewardedEndCardShow " + ids.getUnitId()); }
            @Override public void onRewardedVideoAdClosed(DravivanIds ids) { print("RewardedVideoListener.onRewardedVideoAdClosed " + ids.getUnitId()); }
        });
        RewardedVideoAd.loadAd(placementId);
    }

    /**
     * Step (banner): puts a BannerAd (close control allowed) in this screen's layout and loads it;
     * prints each BannerAdListener callback. Returns the banner (a view of the layout).
     */
    public com.dravivan.sdk.ad.banner.BannerAd showBanner(String placementId) {
        print("new BannerAd(\"" + placementId + "\").loadAd()");
        com.dravivan.sdk.ad.banner.BannerAd banner = new com.dravivan.sdk.ad.banner.BannerAd(this,
                new com.dravivan.sdk.ad.banner.BannerAdOptions.Builder(placementId).setCanCloseAd(true).build());
        banner.setAdListener(new com.dravivan.sdk.ad.banner.BannerAdListener() {
            @Override public void onBannerAdReady(DravivanIds ids) { print("BannerAdListener.onBannerAdReady " + ids.getUnitId()); }
            @Override public void onBannerAdShow(DravivanIds ids) { print("BannerAdListener.onBannerAdShow " + ids.getUnitId()); }
            @Override public void onBannerAdShowFailed(DravivanIds ids, ComponentError e) {
                print("BannerAdListener.onBannerAdShowFailed " + ids.getUnitId() + " code=" + e.getErrorCode() + " message=" + e.getMessage());
            }
            @Override public void onBannerAdFailed(DravivanIds ids, ComponentError e) {
                print("BannerAdListener.onBannerAdFailed " + placementId + " code=" + e.getErrorCode() + " message=" + e.getMessage());
            }
            @Override public void onBannerAdClicked(DravivanIds ids) { print("BannerAdListener.onBannerAdClicked " + ids.getUnitId()); }
            @Override public void onBannerAdClosed(DravivanIds ids) { print("BannerAdListener.onBannerAdClosed " + ids.getUnitId()); }
            @Override public void onBannerAdLeaveApp(DravivanIds ids) { print("BannerAdListener.onBannerAdLeaveApp " + ids.getUnitId()); }
        });
        ((android.view.ViewGroup) console.getParent()).addView(banner, 0); // on top, in view above the console
        banner.loadAd();
        return banner;
    }

    /**
     * Step (native): a NativeAdLoader for the placement (its video starts with sound); once loaded,
     * prints the headline, body and CTA the SDK read, puts them in this screen's own views (at its
     * top: AdChoices, headline, body, a MediaView, the CTA) and binds them; prints each
     * NativeAdListener callback and video lifecycle event. Returns the CTA view (bound, clickable).
     */
    public TextView showNative(String placementId) {
        print("NativeAdLoader(\"" + placementId + "\").loadAd()");
        LinearLayout adView = new LinearLayout(this);
        adView.setOrientation(LinearLayout.VERTICAL);
        TextView headline = new TextView(this), body = new TextView(this), cta = new TextView(this);
        com.vallania.sdk.ads.nativead.MediaView media = new com.vallania.sdk.ads.nativead.MediaView(this);
        com.vallania.sdk.ads.nativead.AdChoicesView choices = new com.vallania.sdk.ads.nativead.AdChoicesView(this);
        for (android.view.View v : new android.view.View[]{choices, headline, body, media, cta}) {
            adView.addView(v);
        }
        ((android.view.ViewGroup) console.getParent()).addView(adView, 0);
        com.vallania.sdk.ads.nativead.NativeAdOptions options = new com.vallania.sdk.ads.nativead.NativeAdOptions.Builder()
                .setVideoOptions(new com.vallania.sdk.ads.nativead.VideoOptions.Builder().setStartMuted(false).build()).build();
        new com.vallania.sdk.ads.nativead.NativeAdLoader.Builder(placementId).withNativeAdOptions(options).withAdListener(new com.vallania.sdk.ads.nativead.NativeAdListener() {
            @Override public void onAdLoaded(DravivanIds ids, com.vallania.sdk.ads.nativead.NativeAd ad) {
                print("NativeAdListener.onAdLoaded " + placementId + " headline=\"" + ad.getHeadline() + "\" body=\"" + ad.getBody()
                        + "\" cta=\"" + ad.getCallToAction() + "\" advertiser=\"" + ad.getAdvertiser() + "\" video=" + ad.getMediaContent().hasVideoContent());
                headline.setText(ad.getHeadline());
                body.setText(ad.getBody());
                cta.setText(ad.getCallToAction());
                choices.setNativeAd(ad);
                ad.getMediaContent().getVideoController().setVideoLifecycleCallbacks(new com.vallania.sdk.ads.nativead.VideoLifecycleCallbacks() {
                    @Override public void onVideoStart() { print("VideoLifecycleCallbacks.onVideoStart " + placementId); }
                    @Override public void onVideoPlay() { print("VideoLifecycleCallbacks.onVideoPlay " + placementId); }
                    @Override public void onVideoPause() { print("VideoLifecycleCallbacks.onVideoPause " + placementId); }
                    @Override public void onVideoEnd() { print("VideoLifecycleCallbacks.onVideoEnd " + placementId); }
                    @Override public void onVideoMute(boolean mute) { print("VideoLifecycleCallbacks.onVideoMute " + placementId + " " + mute); }
                });
                ad.bindViews(adView, media, java.util.Arrays.asList(headline, cta));
            }
            @Override public void onAdFailedToLoad(DravivanIds ids, ComponentError e) {
                print("NativeAdListener.onAdFailedToLoad " + placementId + " code=" + e.getErrorCode() + " message=" + e.getMessage());
            }
            @Override public void onAdClicked(DravivanIds ids) { print("NativeAdListener.onAdClicked " + placementId); }
            @Override public void onAdDisplayed(DravivanIds ids) { print("NativeAdListener.onAdDisplayed " + placementId); }
            @Override public void onAdDisplayFailed(DravivanIds ids, ComponentError e) {
                print("NativeAdListener.onAdDisplayFailed " + placementId + " code=" + e.getErrorCode() + " message=" + e.getMessage());
            }
        }).build().loadAd();
        return cta;
    }

    /** True once a printed line starts with the prefix. */
    public boolean saw(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public void print(String line) {
        events.add(line);
        System.out.println("  [example] " + line);
        if (console != null) {
            // callbacks may arrive on the SDK's worker threads
            runOnUiThread(() -> console.append(line + "\n"));
        }
    }
}

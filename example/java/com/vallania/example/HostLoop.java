package com.vallania.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Lets the SDK's work run under Robolectric: idles the main looper while background threads work. */
public final class HostLoop {

    private HostLoop() {
    }

    /** Idles the main looper until the condition holds or timeoutMs passes; returns the condition. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * Under Robolectric an activity the SDK starts (its AdActivity) is only recorded: this builds
     * the next one started and takes it to resumed; null if none starts within timeoutMs. Media of
     * any source then plays for mediaMs (Robolectric's MediaPlayer needs to be told).
     */
    public static Activity launchStartedActivity(long timeoutMs, int mediaMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaMs, 0));
        Intent intent = nextStartedActivity(timeoutMs);
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            LAUNCHED.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity started (only recorded under Robolectric) within timeoutMs, or null. */
    public static Intent nextStartedActivity(long timeoutMs) {
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, timeoutMs);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Like waitUntil, but lets the clock run (100 ms a step) so videos play and countdowns tick,
     * and gives each TextureView under the activity its surface once, and each SurfaceView's waiting callbacks theirs (Robolectric never does).
     */
    public static boolean playUntil(Activity activity, BooleanSupplier condition, long timeoutMs) {
        Set<TextureView> surfaced = Collections.newSetFromMap(new WeakHashMap<>());
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            surface(activity.getWindow().getDecorView(), surfaced);
            destroyFinished();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return condition.getAsBoolean();
    }

    /** A user's tap on the view: touch down, then up, at the same point. */
    public static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 4, 4, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 60, android.view.MotionEvent.ACTION_UP, 4, 4, 0));
    }

    /** A user's press of the back key on the activity: key down, then up. */
    public static void back(Activity activity) {
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    }

    /** The user leaves the app and comes back: a launched activity is paused, stopped, restarted and resumed. */
    public static void leaveAndReturn(Activity activity) {
        leave(activity);
        returnTo(activity);
    }

    /** The user leaves the app: a launched activity is paused and stopped, and its window hidden (as Android does). */
    public static void leave(Activity activity) {
        for (ActivityController<? extends Activity> controller : LAUNCHED) {
            if (controller.get() == activity) {
                controller.pause().stop();
                activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user comes back: the activity is restarted and resumed, its window shown and its TextureViews given their surfaces. */
    public static void returnTo(Activity activity) {
        for (ActivityController<? extends Activity> controller : LAUNCHED) {
            if (controller.get() == activity) {
                controller.restart().start().resume().visible();
                surface(activity.getWindow().getDecorView(), Collections.newSetFromMap(new WeakHashMap<>()));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final java.util.List<ActivityController<? extends Activity>> LAUNCHED = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** As Android does: a launched activity that finished is paused, stopped and destroyed. */
    private static void destroyFinished() {
        for (ActivityController<? extends Activity> controller : LAUNCHED) {
            if (controller.get().isFinishing()) {
                LAUNCHED.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    private static final Set<View> PAGES_RUN = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Plays, once for each ad WebView under root, what its page's script does on load (Robolectric
     * runs no JavaScript): an HTML ad tells its "sdk" bridge the image was shown (image_imp); an
     * MRAID ad's script sends bridge://impression and mraid://initialize to the bridge registered
     * as MASTMRAIDWebView, then the page finishes.
     */
    public static void runPages(View root) {
        if (root instanceof android.webkit.WebView && !PAGES_RUN.contains(root)) {
            android.webkit.WebView web = (android.webkit.WebView) root;
            Object sdk = shadowOf(web).getJavascriptInterface("sdk");
            Object mraid = shadowOf(web).getJavascriptInterface("MASTMRAIDWebView");
            if (sdk instanceof com.vallania.sdk.base.common.webview.JsBridge) {
                PAGES_RUN.add(web);
                ((com.vallania.sdk.base.common.webview.JsBridge) sdk).postMessage("image_imp", "{}");
            } else if (mraid instanceof com.vallania.sdk.base.common.mraid.v2.MraidBridge && shadowOf(web).getWebViewClient() != null) {
                PAGES_RUN.add(web);
                ((com.vallania.sdk.base.common.mraid.v2.MraidBridge) mraid).nativeInvoke("bridge://impression");
                ((com.vallania.sdk.base.common.mraid.v2.MraidBridge) mraid).nativeInvoke("mraid://initialize");
                shadowOf(Looper.getMainLooper()).idle();
                shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                runPages(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /**
     * Sends a message to the "sdk" bridge of the first HTML ad WebView under root, as its page's
     * script does (sdk.postMessage(action, params)); false if there is none.
     */
    public static boolean pageMessage(View root, String action, String params) {
        Object sdk = root instanceof android.webkit.WebView ? shadowOf((android.webkit.WebView) root).getJavascriptInterface("sdk") : null;
        if (sdk instanceof com.vallania.sdk.base.common.webview.JsBridge) {
            ((com.vallania.sdk.base.common.webview.JsBridge) sdk).postMessage(action, params);
            return true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (pageMessage(((ViewGroup) root).getChildAt(i), action, params)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends an MRAID command to the bridge of the first MRAID WebView under root, as the page's
     * script would (mraid.open(url) sends "mraid://open?url=..."), lets the main thread run, and
     * returns what the native side did: the bridge state and the dialog on screen.
     */
    public static String pageCommand(View root, String command) {
        String done = pageCommandIn(root, command);
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog(); // an expanded page is in its dialog
        return done != null || shown == null || !shown.isShowing() ? done : pageCommandIn(shown.getWindow().getDecorView(), command);
    }

    private static String pageCommandIn(View root, String command) {
        if (root instanceof android.webkit.WebView
                && shadowOf((android.webkit.WebView) root).getJavascriptInterface("MASTMRAIDWebView") != null) {
            com.vallania.sdk.base.common.mraid.v2.MraidBridge bridge = (com.vallania.sdk.base.common.mraid.v2.MraidBridge)
                    shadowOf((android.webkit.WebView) root).getJavascriptInterface("MASTMRAIDWebView");
            bridge.nativeInvoke(command);
            waitUntil(() -> false, 300);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return "state=" + com.vallania.sdk.base.common.mraid.MraidState.getStateName(bridge.state)
                    + " dialog=" + (dialog != null && dialog.isShowing() ? dialog.getClass().getSimpleName() : "none");
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            String done = pageCommandIn(((ViewGroup) root).getChildAt(i), command);
            if (done != null) {
                return done;
            }
        }
        return null;
    }

    private static final Set<android.view.SurfaceHolder.Callback> CREATED = Collections.newSetFromMap(new WeakHashMap<>());

    private static void surface(View view, Set<TextureView> surfaced) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null && surfaced.add((TextureView) view)) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        }
        if (view instanceof android.view.SurfaceView) { // a SurfaceView's waiting holder callbacks hear "created"
            android.view.SurfaceHolder holder = ((android.view.SurfaceView) view).getHolder();
            for (android.view.SurfaceHolder.Callback cb : new java.util.ArrayList<>(
                    ((org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
                if (CREATED.add(cb)) {
                    cb.surfaceCreated(holder);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surface(((ViewGroup) view).getChildAt(i), surfaced);
            }
        }
    }
}

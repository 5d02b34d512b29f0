/*
 * Hosts a fullscreen ad in a bare FrameLayout and reports each lifecycle step as a broadcast
 * tagged with the identifier taken from the launching intent. onCreate sets up the window and
 * content, reads the identifier, registers the activity in AdActivityRegistry under it, then
 * announces creation. onDestroy announces destruction and then removes that entry. Every
 * announcement goes through broadcastEvent, which sends the shared broadcastExtras map along and
 * does nothing while the identifier is not positive. onResume reapplies immersive mode each time,
 * and the back key can be taken over by the attached view component.
 */
package com.vallania.sdk.flow.components;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.BaseBroadcastReceiver;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * AdActivity acts as the host Activity for fullscreen ad presentation.
 * It broadcasts its lifecycle events to registered receivers via the Android broadcast system.
 */
public class AdActivity extends Activity {

    /**
     * Read only by the back-key handling in onKeyDown; while it is null, the key gets the default
     * handling.
     */
    public BaseViewComponent viewComponent;
    /**
     * Stays -1 until onCreate reads the launch extra; any value of zero or below stops
     * broadcastEvent from sending.
     */
    public long broadcastIdentifier = -1;
    /**
     * Shared by every broadcast this activity sends; entries are added here but never removed.
     */
    public final ConcurrentHashMap broadcastExtras = new ConcurrentHashMap();
    /**
     * Root view created in onCreate; it stays null if window setup failed there.
     */
    public FrameLayout contentLayout;
    
    
    public volatile boolean ready = false;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdActivity] onCreate");

            // A recreated activity is asked to finish, but the setup below still runs, so it is
            // still registered and still announces creation.
            if (savedInstanceState != null) {
                finish();
            }

            try {
                // The no-title feature must be requested before setContentView adds content. If
                // any step here throws, onCreate returns with the identifier still -1 and no
                // registry entry.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                contentLayout = new FrameLayout(this);
                setContentView(contentLayout);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,  "AdActivity", ErrorFormatter.format("[AdActivity] onCreate to execute  failed :", e));
                return;
            }

            try {
                // A missing extra yields -1, so an activity launched without it is registered
                // under -1 and sends no broadcasts.
                broadcastIdentifier = getIntent().getLongExtra("broadcastIdentifier", -1);
            } catch (Throwable ignored) {
                broadcastIdentifier = -1;
            }

            try {
                long id = broadcastIdentifier;
                AdActivityRegistry.activities.put(id, this);
                broadcastEvent("com.dravivan.action.adactivity.created");
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,  "AdActivity", ErrorFormatter.format("[AdActivity] onCreate to execute  failed :", e));
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity", ErrorFormatter.format("[AdActivity] onCreate to execute  failed :", e));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            // Uses the insets controller on API 30 and up and the legacy system UI flags below
            // that. Because this runs on every resume, the bars are hidden again each time the
            // activity returns to the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                
                if (getWindow() != null) {
                    getWindow().setDecorFitsSystemWindows(false);
                    WindowInsetsController controller = getWindow().getInsetsController();
                    if (controller != null) {
                        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                        // Bars hidden this way reappear briefly on a swipe from the screen edge
                        // and then hide again.
                        controller.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        );
                    }
                }
            } else {
                // API < 30 
                if (getWindow() != null) {
                    getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );
                }
            }
        } catch (Exception e) {
            // Silently ignore any exceptions
        }
        // Sent even when the immersive setup failed, since any exception above is swallowed.
        broadcastEvent("com.dravivan.action.adactivity.resumed");
    }

    @Override
    public final void onStart() {
        super.onStart();
        broadcastEvent("com.dravivan.action.adactivity.started");
    }

    @Override
    public final void onPause() {
        super.onPause();
        broadcastEvent("com.dravivan.action.adactivity.paused");
    }

    @Override
    public final void onStop() {
        super.onStop();
        broadcastEvent("com.dravivan.action.adactivity.stopped");
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // The configuration stays in the shared map, so it also travels with every later
            // broadcast from this activity.
            broadcastExtras.put("ad_activity_configuration", newConfig);
            broadcastEvent("com.dravivan.action.adactivity.configurationChanged");

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,  "AdActivity", ErrorFormatter.format("[AdActivity] onConfigurationChanged to execute  failed :", e));
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            // Destruction is announced before the registry entry is dropped.
            broadcastEvent("com.dravivan.action.adactivity.destroyed");
            
            AdActivityRegistry.activities.remove(broadcastIdentifier);
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,  "AdActivity", ErrorFormatter.format("[AdActivity] onDestroy to execute  failed :", e));
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (viewComponent != null) {
                    // With a component attached, its isReady result replaces the default back
                    // handling, and true reports the key as consumed. An exception falls through
                    // to super.
                    return viewComponent.isReady();  
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,  "AdActivity", ErrorFormatter.format("[AdActivity] onKeyDown to execute  failed :", e));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void broadcastEvent(String action) {
        try {
            long id = broadcastIdentifier;
            // Example: an identifier of -1 from a missing extra returns here, so no lifecycle
            // broadcast leaves the activity.
            if (id <= 0) return;
            BaseBroadcastReceiver.sendBroadcast(
                    this,
                    id,
                    action,
                    broadcastExtras
            );
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,  "AdActivity", ErrorFormatter.format("[AdActivity] broadcast to execute  failed :", e));
        }
    }

    
}

/*
 * Drives configurable touch handling for views registered through a string-keyed command
 * interface: execute maps each method name to a handler and reports a Boolean through the optional
 * callback. A JSON config stored by "init" decides, when a view is registered, its visibility,
 * whether it is clickable, which strip of it accepts touches and how many qualifying taps must
 * build up before a click counts. Registration installs a CustomTouchListener that turns a down/up
 * pair into a click, bumps a per-control counter in clickCounts and, once the threshold is met,
 * calls the shared ViewControlClickListener. "init" must run before "registerViewByTag" for the
 * config to apply, while the click listener can be set at any time because it is read on each
 * click.
 */
package com.vallania.sdk.flow.api;

import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ClickAreaConfig;
import com.vallania.sdk.flow.model.ClickCountConfig;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ViewControlApiProvider implements ApiProvider {
    /**
     * Maps each registered tag to its view so unregisterViewByTag and clearAllViews can detach the
     * touch listeners installed on them.
     */
    public final ConcurrentHashMap<String, View> viewsByTag = new ConcurrentHashMap<>();
    /**
     * Counts qualifying releases per control name, written by incrementClickCount and read by
     * isEffectiveClick; entries only grow until resetClickCounts clears the map or
     * unregisterViewByTag zeroes one.
     */
    public final ConcurrentHashMap<String, Integer> clickCounts = new ConcurrentHashMap<>();
    /**
     * Set by the "init" command and read only when a view is registered, so changing it later
     * leaves already registered views as they were; while null, every registration gets the
     * fallback listener.
     */
    public JSONObject config;
    /**
     * Shared by every installed touch listener and read at click time, so setting it after
     * registration still takes effect; "destroy" sets it back to null, after which clicks are
     * still detected but reported to nobody.
     */
    public ViewControlClickListener clickListener;

    /**
     * Receives one callback per effective click, with no view, control name or position passed
     * along.
     */
    public interface ViewControlClickListener {
        void onViewClick();
    }

    /**
     * Subclasses decide what a successful click does; the release must come within 300 ms of the
     * press unless touchType is "touch".
     */
    public abstract class CustomTouchListener implements View.OnTouchListener {
        /**
         * Remembers whether the last down fell inside the area; cleared on release and cancel so a
         * stale press can't pair with a later up.
         */
        public boolean pressInArea;
        public final ClickAreaConfig clickArea;
        /**
         * Wall-clock time of the last down in milliseconds, compared with the release time.
         */
        public long downTime;
        /**
         * May be null, which isEffectiveClick treats as every click counting.
         */
        public final ClickCountConfig clickCount;
        public final String controlName;
        public final String touchType;

        public abstract void onClickSuccess(View view, String str, float f, float f2);

        public CustomTouchListener(String touchType, ClickAreaConfig clickArea, ClickCountConfig clickCount, String controlName) {
            this.pressInArea = false;
            this.downTime = 0L;
            this.clickArea = clickArea;
            this.clickCount = clickCount;
            this.controlName = controlName;
            this.touchType = touchType;
        }

        /**
         * Returns true for down, up and cancel so those events are consumed; any exception is
         * logged and the event left unconsumed.
         */
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            try {
                // Coordinates relative to the view, which is what isPointInArea compares against
                // the view's width and height.
                float x = event.getX();
                float y = event.getY();
                int action = event.getAction();
                // Action codes follow MotionEvent: 0 is down, 1 is up, 2 is move, 3 is cancel.
                switch (action) {
                    case 0:
                        this.pressInArea = isPointInArea(view, x, y, this.clickArea);
                        this.downTime = System.currentTimeMillis();
                        // Returning true for the down keeps the rest of the gesture, including the
                        // up, coming to this listener.
                        return true;
                    case 1:
                        long currentTime = System.currentTimeMillis();
                        boolean inArea = this.pressInArea;
                        // A click needs press and release inside the area, and a short press unless touchType is "touch"
                        if (inArea && isPointInArea(view, x, y, this.clickArea) && (currentTime - this.downTime <= 300 || "touch".equals(this.touchType))) {
                            // The counter grows before the threshold check, so with effectiveClick
                            // 3 the first qualifying release sees 1 and fails, the third sees 3
                            // and passes, and every later one passes too until the count is reset.
                            ViewControlApiProvider.this.incrementClickCount(this.controlName);
                            if (ViewControlApiProvider.this.isEffectiveClick(this.clickCount, this.controlName)) {
                                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                                String str2 = "ViewControlApiProvider click success callback controlType=" + this.controlName;
                                VallaniaLog.log(adLogEvent, str2);
                                // Raw coordinates are screen-relative, unlike x and y above.
                                onClickSuccess(view, this.controlName, event.getRawX(), event.getRawY());
                            }
                        }
                        // Cleared whether or not the release was a click.
                        this.pressInArea = false;
                        return true;
                    case 2:
                    default:
                        // Moves are not consumed and don't touch pressInArea, so sliding out and
                        // back in still ends as a click if the up lands inside the area.
                        return false;
                    case 3:
                        // A cancelled gesture never counts as a click.
                        this.pressInArea = false;
                        return true;
                }
            } catch (Exception e) {
                VallaniaLog.AdLogEvent adLogEvent2 = VallaniaLog.AdLogEvent.CUSTOM;
                String message = ErrorFormatter.format("    >> [CustomTouchListener] onTouch Failed: ", e);
                VallaniaLog.log(adLogEvent2, message);
                return false;
            }
        }

        /**
         * Tests a point in view coordinates against the configured strip; with no config, a
         * disabled one or an unrecognised position the whole view's bounds are used, edges
         * included, and a null view gives false.
         */
        public static boolean isPointInArea(View view, float x, float y, ClickAreaConfig clickArea) {
            if (view == null) {
                return false;
            }
            try {
                if (clickArea == null) {
                    return x >= 0.0f && x <= ((float) view.getWidth()) && y >= 0.0f && y <= ((float) view.getHeight());
                } else if (clickArea.enabled) {
                    int viewWidth = view.getWidth();
                    int viewHeight = view.getHeight();
                    float areaPercentage = clickArea.percentage;
                    String str = clickArea.position;
                    // The hash picks a candidate case and the equals check confirms it; a string
                    // that matches none falls through to the whole-view test below.
                    int hashCode = str.hashCode();
                    switch (hashCode) {
                        case -1383228885:
                            if (str.equals("bottom")) {
                                // Bottom strip over the full width: with height 200 and percentage
                                // 30, y must lie between 140 and 200.
                                return x >= 0.0f && x <= ((float) viewWidth) && y >= ((float) viewHeight) - ((float) viewHeight) * areaPercentage / 100.0f && y <= ((float) viewHeight);
                            }
                            break;
                        case -1364013995:
                            if (str.equals("center")) {
                                if (x >= 0.0f && x <= ((float) viewWidth)) {
                                    // Center band over the full width, split evenly about the
                                    // middle: percentage 40 gives halfRange 0.2, so with height
                                    // 200 y must lie between 60 and 140.
                                    float halfRange = areaPercentage / 100.0f / 2.0f;
                                    if (y >= (0.5f - halfRange) * ((float) viewHeight) && y <= (halfRange + 0.5f) * ((float) viewHeight)) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                            break;
                        case 115029:
                            if (str.equals("top")) {
                                // Top strip over the full width: with height 200 and percentage
                                // 30, y must lie between 0 and 60.
                                return x >= 0.0f && x <= ((float) viewWidth) && y >= 0.0f && y <= ((float) viewHeight) * areaPercentage / 100.0f;
                            }
                            break;
                        case 3317767:
                            if (str.equals("left")) {
                                // Left strip over the full height: with width 300 and percentage
                                // 50, x must lie between 0 and 150.
                                return x >= 0.0f && x <= ((float) viewWidth) * areaPercentage / 100.0f && y >= 0.0f && y <= ((float) view.getHeight());
                            }
                            break;
                        case 108511772:
                            if (str.equals("right")) {
                                // Right strip over the full height: with width 300 and percentage
                                // 50, x must lie between 150 and 300.
                                return x >= ((float) viewWidth) - ((float) viewWidth) * areaPercentage / 100.0f && x <= ((float) viewWidth) && y >= 0.0f && y <= ((float) view.getHeight());
                            }
                            break;
                    }
                    return x >= 0.0f && x <= ((float) view.getWidth()) && y >= 0.0f && y <= ((float) view.getHeight());
                }
                return x >= 0.0f && x <= ((float) view.getWidth()) && y >= 0.0f && y <= ((float) view.getHeight());
            } catch (Exception e) {
                // A null position makes hashCode throw, which lands here and counts the point as
                // outside.
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                String message = ErrorFormatter.format("    >> [ClickAreaManager] isPointInArea Failed: ", e);
                VallaniaLog.log(adLogEvent, message);
                return false;
            }
        }
    }

    /**
     * Each handler reports its own result through the callback when one is given; the outer catch
     * reports false if anything throws past a handler.
     */
    @Override
    public final void execute(String method, Object param, ComponentIntermediateState intermediateState, ComponentContext componentContext, boolean isDebug, ApiResultCallback callback) {
        try {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String str = "ViewControlApiProvider execute methodName: " + method;
            VallaniaLog.log(adLogEvent, str);
            int index = -1;
            // The name is first turned into an index, then the second switch runs the handler; an
            // unknown name keeps -1 and reaches the default branch, and a null name throws here
            // and is answered with false.
            switch (method) {
                case "unregisterAllView":
                    index = 2;
                    break;
                case "setClickListener":
                    index = 3;
                    break;
                case "registerViewByTag":
                    index = 4;
                    break;
                case "init":
                    index = 0;
                    break;
                case "resetClickCount":
                    index = 1;
                    break;
                case "destroy":
                    index = 6;
                    break;
                case "unregisterViewByTag":
                    index = 5;
                    break;
                default:
                    break;
            }
            switch (index) {
                case 0:
                    // Only a JSONObject is accepted; anything else answers false and keeps the
                    // previous config.
                    setConfig(param, callback);
                    return;
                case 1:
                    resetClickCounts();
                    if (callback != null) {
                        callback.onResult(true);
                    }
                    return;
                case 2:
                    clearAllViews();
                    if (callback != null) {
                        callback.onResult(true);
                    }
                    return;
                case 3:
                    setClickListener(param, callback);
                    return;
                case 4:
                    registerViewByTag(param, callback);
                    return;
                case 5:
                    unregisterViewByTag(param, callback);
                    return;
                // "destroy" detaches every stored view's listener, empties both maps and drops the
                // click listener; the config is kept.
                case 6:
                    clearAllViews();
                    resetClickCounts();
                    this.clickListener = null;
                    VallaniaLog.AdLogEvent adLogEvent2 = VallaniaLog.AdLogEvent.CUSTOM;
                    String str2 = "ViewControlApiProvider destroy";
                    VallaniaLog.log(adLogEvent2, str2);
                    if (callback != null) {
                        callback.onResult(true);
                        return;
                    }
                    return;
                // Unknown commands answer false.
                default:
                    VallaniaLog.AdLogEvent adLogEvent3 = VallaniaLog.AdLogEvent.CUSTOM;
                    String str3 = "ViewControlApiProvider Unknown method: " + method;
                    VallaniaLog.log(adLogEvent3, str3);
                    if (callback != null) {
                        callback.onResult(false);
                        return;
                    }
                    return;
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent4 = VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;
            VallaniaLog.log(adLogEvent4, LogFormatter.concat("ViewControlApiProvider execute failed: ", method), e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Expects a Map with "tag" (non-empty String), "view" (View) and "controlType" (String naming
     * an entry under the config's "controls"); a value of another type throws ClassCastException
     * and is answered with false.
     */
    public final void registerViewByTag(Object param, ApiResultCallback callback) {
        boolean success;
        try {
            success = false;
            if (param instanceof Map) {
                Map<String, Object> map = (Map) param;
                String tag = (String) map.get("tag");
                String controlType = (String) map.get("controlType");
                View view = (View) map.get("view");
                if (!TextUtils.isEmpty(tag) && view != null) {
                    // The tag is set on the view even when controlType is missing and registration
                    // then answers false.
                    view.setTag(tag);
                    if (controlType != null) {
                        // Stored before setup, and setupViewControl catches its own errors, so
                        // success is reported even when setup only logged a failure; a repeated
                        // tag replaces the stored view, and nothing here detaches the listener of
                        // the view it replaces.
                        this.viewsByTag.put(tag, view);
                        setupViewControl(controlType, view);
                        VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                        String str = "ViewControlApiProvider Registered view by tag: " + tag + " -> controlType:" + controlType;
                        VallaniaLog.log(adLogEvent, str);
                        success = true;
                    } else {
                        VallaniaLog.AdLogEvent adLogEvent2 = VallaniaLog.AdLogEvent.CUSTOM;
                        String str2 = "ViewControlApiProvider Unknown tag or View: " + tag;
                        VallaniaLog.log(adLogEvent2, str2);
                    }
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider tag or view is null");
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider param need map type");
            }
            if (callback != null) {
                callback.onResult(Boolean.valueOf(success));
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent3 = VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;
            VallaniaLog.log(adLogEvent3, "ViewControlApiProvider registerViewByTag failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Takes the tag string itself; a non-String or empty tag answers false, while a tag that was
     * never registered still answers true.
     */
    public final void unregisterViewByTag(Object param, ApiResultCallback callback) {
        try {
            if (!(param instanceof String)) {
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }
            String tag = (String) param;
            if (TextUtils.isEmpty(tag)) {
                if (callback != null) {
                    callback.onResult(false);
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Unregistered view failed: tag is empty");
                return;
            }
            View view = this.viewsByTag.remove(tag);
            if (view != null) {
                // With the listener gone the view no longer counts taps or reports clicks.
                view.setOnTouchListener(null);
            }
            try {
                // Zeroes the count stored under the tag's string, and only if such a key exists;
                // counts are keyed by the control name given to incrementClickCount, so a
                // control's count changes here only when its name equals the tag.
                if (!TextUtils.isEmpty(tag) && this.clickCounts != null && this.clickCounts.containsKey(tag)) {
                    this.clickCounts.put(tag, 0);
                }
            } catch (Exception e2) {
                // A failure while zeroing is logged and doesn't change the true result.
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                String str = "    >> [ViewControlApiProvider] resetClickCountsByTag Failed: " + e2;
                VallaniaLog.log(adLogEvent, str);
            }
            VallaniaLog.AdLogEvent adLogEvent2 = VallaniaLog.AdLogEvent.CUSTOM;
            String str2 = "ViewControlApiProvider Unregistered view: " + tag;
            VallaniaLog.log(adLogEvent2, str2);
            if (callback != null) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider unregisterView failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * A new config applies only to views registered after it.
     */
    public final void setConfig(Object param, ApiResultCallback callback) {
        boolean success;
        try {
            if (param instanceof JSONObject) {
                this.config = (JSONObject) param;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Config set successfully");
                success = true;
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Config set failed param error");
                success = false;
            }
            if (callback != null) {
                callback.onResult(Boolean.valueOf(success));
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;
            VallaniaLog.log(adLogEvent, "ViewControlApiProvider setConfig failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Anything but a ViewControlClickListener, null included, answers false and keeps the current
     * listener.
     */
    public final void setClickListener(Object param, ApiResultCallback callback) {
        boolean success;
        try {
            if (param instanceof ViewControlClickListener) {
                this.clickListener = (ViewControlClickListener) param;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider setClick listener set successfully");
                success = true;
            } else {
                success = false;
            }
            if (callback != null) {
                callback.onResult(Boolean.valueOf(success));
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;
            VallaniaLog.log(adLogEvent, "ViewControlApiProvider setClickListener failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Looks up controlName under "controls" and applies that entry to the view; a missing config,
     * "enabled" set to false, no "controls" object or no entry for this control each fall back to
     * applyFallback.
     */
    public final void setupViewControl(String controlName, View view) {
        try {
            if (this.config == null) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                String str = "ViewControlApiProvider No config available for: " + controlName;
                VallaniaLog.log(adLogEvent, str);
                applyFallback(controlName, view);
            } else if (!this.config.optBoolean("enabled", true)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controls config enabled false");
                applyFallback(controlName, view);
            } else {
                JSONObject controls = this.config.optJSONObject("controls");
                if (controls == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider No controls config found");
                    applyFallback(controlName, view);
                    return;
                }
                // An entry can hold "visible", "clickable", "touchType", "clickArea" and
                // "clickCount"; each missing key takes the default given in its opt call.
                JSONObject controlConfig = controls.optJSONObject(controlName);
                if (controlConfig == null) {
                    VallaniaLog.AdLogEvent adLogEvent2 = VallaniaLog.AdLogEvent.CUSTOM;
                    String str2 = "ViewControlApiProvider No config for control: " + controlName;
                    VallaniaLog.log(adLogEvent2, str2);
                    applyFallback(controlName, view);
                    return;
                }
                // Compared case-insensitively; codes 0, 8 and 4 are VISIBLE, GONE and INVISIBLE,
                // and any other value leaves the visibility unchanged.
                String visible = controlConfig.optString("visible", "visible").toLowerCase();
                if ("visible".equals(visible)) {
                    view.setVisibility(0);
                } else if ("gone".equals(visible)) {
                    view.setVisibility(8);
                } else if ("invisible".equals(visible)) {
                    view.setVisibility(4);
                }
                // Defaults to true; with false the view is made non-clickable and no listener is
                // installed here, so one set by an earlier registration of the same view stays in
                // place.
                boolean z = controlConfig.optBoolean("clickable", true);
                view.setClickable(z);
                if (z) {
                    // Only "touch" lifts the 300 ms limit in onTouch; any other value, the default
                    // "click" included, keeps it.
                    String touchType = controlConfig.optString("touchType", "click").toLowerCase();
                    VallaniaLog.AdLogEvent adLogEvent3 = VallaniaLog.AdLogEvent.CUSTOM;
                    String str3 = "ViewControlApiProvider controlType=" + controlName + " touchType:" + touchType;
                    VallaniaLog.log(adLogEvent3, str3);
                    JSONObject clickAreaConfig = controlConfig.optJSONObject("clickArea");
                    // Without a "clickArea" object the listener gets this object with its own
                    // default fields.
                    ClickAreaConfig clickArea = new ClickAreaConfig();
                    if (clickAreaConfig != null) {
                        // Off unless the config enables it; percentage defaults to 100 and
                        // position to an empty string, which matches no strip and so means the
                        // whole view.
                        clickArea.enabled = clickAreaConfig.optBoolean("enabled", false);
                        clickArea.percentage = clickAreaConfig.optInt("percentage", 100);
                        clickArea.position = clickAreaConfig.optString("position", "").toLowerCase();
                        VallaniaLog.AdLogEvent adLogEvent4 = VallaniaLog.AdLogEvent.CUSTOM;
                        String str4 = "ViewControlApiProvider controlType=" + controlName + " area config : clickAreaEnabled_" + clickArea.enabled + " clickAreaPercentage_" + clickArea.percentage + " clickAreaPosition=" + clickArea.position;
                        VallaniaLog.log(adLogEvent4, str4);
                    }
                    JSONObject clickCountConfig = controlConfig.optJSONObject("clickCount");
                    ClickCountConfig clickCount = new ClickCountConfig();
                    if (clickCountConfig != null) {
                        // Off unless enabled; effectiveClick defaults to 1, so an enabled config
                        // without it makes every qualifying click effective.
                        clickCount.enabled = clickCountConfig.optBoolean("enabled", false);
                        clickCount.effectiveClick = clickCountConfig.optInt("effectiveClick", 1);
                        VallaniaLog.AdLogEvent adLogEvent5 = VallaniaLog.AdLogEvent.CUSTOM;
                        String str5 = "ViewControlApiProvider controlType=" + controlName + " clickCount config : clickCountEnabled_" + clickCount.enabled + " clickCountEffective=" + clickCount.effectiveClick;
                        VallaniaLog.log(adLogEvent5, str5);
                    }
                    // Replaces any touch listener the view already had.
                    view.setOnTouchListener(new CustomTouchListener(touchType, clickArea, clickCount, controlName) {
                        // Reads the shared listener at click time, so the latest setClickListener
                        // call wins; an exception from the listener is logged and doesn't reach
                        // onTouch.
                        @Override
                        public final void onClickSuccess(View view2, String controlName2, float rawX, float rawY) {
                            try {
                                ViewControlClickListener listener = ViewControlApiProvider.this.clickListener;
                                if (listener != null) {
                                    listener.onViewClick();
                                }
                            } catch (Exception e) {
                                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;
                                VallaniaLog.log(adLogEvent, "ViewControlApiProvider handleViewClick failed for: " + controlName2, e);
                            }
                        }
                    });
                }
                VallaniaLog.AdLogEvent adLogEvent6 = VallaniaLog.AdLogEvent.CUSTOM;
                String str6 = "ViewControlApiProvider Setup control for: " + controlName;
                VallaniaLog.log(adLogEvent6, str6);
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent7 = VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;
            VallaniaLog.log(adLogEvent7, "ViewControlApiProvider setupViewControl failed for: " + controlName, e);
        }
    }

    /**
     * Installs a listener with the 300 ms limit but no area or count limits: a null area means the
     * whole view and a null clickCount makes isEffectiveClick always pass; visibility and
     * clickability are left untouched.
     */
    public final void applyFallback(String controlName, View view) {
        VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
        VallaniaLog.log(adLogEvent, "ViewControlApiProvider viewControl 执行兜底策略: " + controlName);
        view.setOnTouchListener(new CustomTouchListener("click", null, null, controlName) {
            // Same reporting as the configured listener: the shared click listener is read now and
            // its failures are only logged.
            @Override
            public final void onClickSuccess(View view2, String controlName2, float rawX, float rawY) {
                try {
                    ViewControlClickListener listener = ViewControlApiProvider.this.clickListener;
                    if (listener != null) {
                        listener.onViewClick();
                    }
                } catch (Exception e) {
                    VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;
                    VallaniaLog.log(adLogEvent, "ViewControlApiProvider handleViewClick failed for: " + controlName2, e);
                }
            }
        });
    }

    /**
     * Adds one to the count for controlName, starting from 0 when absent; getOrDefault is used
     * only from API 24, where Map gained it, and older versions read and null-check instead.
     */
    public final void incrementClickCount(String controlName) {
        try {
            if (this.clickCounts == null) {
                return;
            }
            int count;
            if (Build.VERSION.SDK_INT >= 24) {
                count = this.clickCounts.getOrDefault(controlName, 0).intValue();
            } else {
                Integer current = this.clickCounts.get(controlName);
                count = current == null ? 0 : current.intValue();
            }
            this.clickCounts.put(controlName, Integer.valueOf(count + 1));
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            String message = ErrorFormatter.format("    >> [ViewControlApiProvider] incrementClickCount Failed: ", e);
            VallaniaLog.log(adLogEvent, message);
        }
    }

    /**
     * Decides whether the click just counted meets the threshold; a null or disabled config, a
     * non-positive effectiveClick or any exception all let the click through, so clicks are held
     * back only when counting is enabled with a positive target.
     */
    public final boolean isEffectiveClick(ClickCountConfig clickCount, String controlName) {
        try {
            if (clickCount == null) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                String str = "ViewControlApiProvider clickCount controlType=" + controlName + " 功能未启用 默认点击生效";
                VallaniaLog.log(adLogEvent, str);
                return true;
            } else if (!clickCount.enabled) {
                VallaniaLog.AdLogEvent adLogEvent2 = VallaniaLog.AdLogEvent.CUSTOM;
                String str2 = "ViewControlApiProvider clickCount controlType=" + controlName + " 功能未启用 默认点击生效";
                VallaniaLog.log(adLogEvent2, str2);
                return true;
            } else {
                int effectiveClick = clickCount.effectiveClick;
                // When called from onTouch the count was just incremented, so the null branch
                // below is reached only if that increment stored nothing.
                Integer currentClick = this.clickCounts.get(controlName);
                if (effectiveClick <= 0) {
                    VallaniaLog.AdLogEvent adLogEvent3 = VallaniaLog.AdLogEvent.CUSTOM;
                    String str3 = "ViewControlApiProvider clickCount controlType=" + controlName + " effectiveClick 配置异常数据 默认点击生效";
                    VallaniaLog.log(adLogEvent3, str3);
                    return true;
                } else if (currentClick == null) {
                    this.clickCounts.put(controlName, 0);
                    VallaniaLog.AdLogEvent adLogEvent4 = VallaniaLog.AdLogEvent.CUSTOM;
                    String str4 = "ViewControlApiProvider clickCount controlType=" + controlName + " currentClick=1 effectiveClick=" + effectiveClick;
                    VallaniaLog.log(adLogEvent4, str4);
                    // With no stored count this click counts only when the target is 1; storing 0
                    // makes the next increment read 1.
                    return effectiveClick == 1;
                } else {
                    VallaniaLog.AdLogEvent adLogEvent5 = VallaniaLog.AdLogEvent.CUSTOM;
                    VallaniaLog.log(adLogEvent5, "ViewControlApiProvider clickCount controlType=" + controlName + " currentClick=" + currentClick + " effectiveClick=" + effectiveClick);
                    // With effectiveClick 2, counts 1, 2 and 3 give false, true and true.
                    return currentClick.intValue() >= effectiveClick;
                }
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent6 = VallaniaLog.AdLogEvent.CUSTOM;
            String message = ErrorFormatter.format("    >> [ViewControlApiProvider] isEffectiveClick Failed: ", e);
            VallaniaLog.log(adLogEvent6, message);
            return true;
        }
    }

    /**
     * Empties every per-control count, so each threshold starts over; used by "resetClickCount"
     * and "destroy".
     */
    public final void resetClickCounts() {
        try {
            if (this.clickCounts != null) {
                this.clickCounts.clear();
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Click counts reset");
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;
            VallaniaLog.log(adLogEvent, "ViewControlApiProvider Click counts reset failed", e);
        }
    }

    /**
     * Detaches the touch listener from each stored view before emptying the map; clickCounts is
     * left alone, and an exception midway leaves the map uncleared with some views still attached.
     */
    public final void clearAllViews() {
        if (this.viewsByTag == null) {
            return;
        }
        try {
            for (View view : this.viewsByTag.values()) {
                view.setOnTouchListener(null);
            }
            this.viewsByTag.clear();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider All views cleared");
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;
            VallaniaLog.log(adLogEvent, "ViewControlApiProvider clearAllViews failed for: ", e);
        }
    }
}

/*
 * Lets callers register Android views under string tags and configure them from a JSON config
 * keyed by control type. The config sets each view's visibility and clickability and attaches a
 * touch listener that decides when a tap counts. Calls arrive through execute, which routes a
 * method name to one handler and reports true or false through the result callback. A registered
 * view's listener checks that the touch lies in the configured area and meets the timing rule,
 * then bumps a per-control-type counter. Once the configured count is reached, it forwards to the
 * single business click listener. The config is read only when a view is registered, so it must be
 * set before registration to take effect.
 */
package com.vallania.sdk.flow.api;

import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.flow.model.ClickAreaConfig;
import com.vallania.sdk.flow.model.ClickCountConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 视图控制API提供者
 * <p>
 * 基于通用API架构的视图控制功能，用于管理和控制视图的可见性、触摸事件和点击区域
 */
public class ViewControlApiProvider implements ApiProvider {

    // ============== 核心数据 ==============

    public final ConcurrentHashMap<String, View> viewsByTag = new ConcurrentHashMap<>();
    /**
     * Counts valid clicks per key. The key is the control type a view was registered with, not its
     * tag, so views sharing a control type share one counter; counts only grow until a reset.
     */
    public final ConcurrentHashMap<String, Integer> clickCounts = new ConcurrentHashMap<>();
    /**
     * Expected shape: an optional "enabled" flag plus a "controls" object mapping each control
     * type to its visible, clickable, touchType, clickArea and clickCount settings.
     */
    public JSONObject config;
    /**
     * One listener shared by all registered views. Touch listeners read this field at click time,
     * so setting it after registration still takes effect, and null makes clicks do nothing.
     */
    public ViewControlClickListener clickListener;

    // ============== 点击监听器接口 ==============

    /**
     * 点击事件监听器，供业务层实现点击逻辑
     */
    public interface ViewControlClickListener {
        /**
         * 处理视图点击事件
         */
        void onClick();
    }

    // ============== ApiProvider接口实现 ==============

    @Override
    public final void execute(String methodName, Object arg, ComponentIntermediateState apiRequest,
                          ComponentContext componentContext, boolean isJSInvoker,
                          ApiResultCallback resultCallback) {
        // Handlers catch their own errors; this outer catch logs anything thrown directly in the
        // dispatch and reports it as false.
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider execute methodName: " + methodName);
            // A null methodName makes the string switch throw, which the catch below turns into a
            // false result.
            switch (methodName) {
                case "init":
                    setConfig(arg, resultCallback);
                    return;
                case "registerViewByTag":
                    registerView(arg, resultCallback);
                    return;
                case "unregisterViewByTag":
                    unregisterView(arg, resultCallback);
                    return;
                case "unregisterAllView":
                    clearAllViews();
                    if (resultCallback != null) {
                        resultCallback.onResult(true);
                    }
                    return;
                case "setClickListener":
                    setClickListener(arg, resultCallback);
                    return;
                case "resetClickCount":
                    resetClickCounts();
                    if (resultCallback != null) {
                        resultCallback.onResult(true);
                    }
                    return;
                case "destroy":
                    // Detaches listeners, clears counters and drops the click listener; config is
                    // kept, so views registered afterwards are still set up from it.
                    clearAllViews();
                    resetClickCounts();
                    clickListener = null;
                    if (resultCallback != null) {
                        resultCallback.onResult(true);
                    }
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider destroy");
                    return;
                default:
                    // Unknown names change no state and report false.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Unknown method: " + methodName);
                    if (resultCallback != null) {
                        resultCallback.onResult(false);
                    }
                    return;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, StringUtils.concat("ViewControlApiProvider execute failed: ", methodName), e);
            if (resultCallback != null) {
                resultCallback.onResult(false);
            }
        }
    }

    // ============== API方法实现 ==============

    public final void registerView(Object arg, ApiResultCallback resultCallback) {
        try {
            // The casts below are unchecked; a value of the wrong type throws ClassCastException,
            // which is caught and reported as false.
            if (arg instanceof Map) {
                Map<String, Object> paramMap = (Map<String, Object>) arg;
                String tag = (String) paramMap.get("tag");
                String controlType = (String) paramMap.get("controlType");
                View view = (View) paramMap.get("view");

                if (TextUtils.isEmpty(tag) || view == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider tag or view is null");
                    if (resultCallback != null) {
                        resultCallback.onResult(false);
                    }
                    return;
                }

                // The tag is set before controlType is checked, so a call that fails for a missing
                // controlType still leaves the tag on the view.
                view.setTag(tag);

                if (controlType != null) {
                    // A second registration under the same tag replaces the map entry, but the
                    // earlier view's touch listener is not detached here.
                    viewsByTag.put(tag, view);
                    // controlType, not tag, becomes setupViewControl's key, so both config lookup
                    // and click counting use the control type. setupViewControl catches its own
                    // errors, so success is reported even if setup stopped part way.
                    setupViewControl(view, controlType);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Registered view by tag: " + tag + " -> controlType:" + controlType);
                    if (resultCallback != null) {
                        resultCallback.onResult(true);
                    }
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Unknown tag or View: " + tag);
                    if (resultCallback != null) {
                        resultCallback.onResult(false);
                    }
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider param need map type");
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider registerViewByTag failed", e);
            if (resultCallback != null) {
                resultCallback.onResult(false);
            }
        }
    }

    public final void unregisterView(Object arg, ApiResultCallback resultCallback) {
        try {
            if (!(arg instanceof String)) {
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
                return;
            }

            String tag = (String) arg;
            if (TextUtils.isEmpty(tag)) {
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Unregistered view failed: tag is empty");
                return;
            }

            // 清除已缓存的view
            View view = viewsByTag.remove(tag);
            // Only views registered with a controlType are in the map; an unknown tag still ends
            // in a true result.
            if (view != null) {
                // Detaching the listener stops the view from counting or forwarding clicks;
                // visibility and clickable state set at registration stay as they were.
                view.setOnTouchListener(null);
            }

            // 清理点击计数
            try {
                if (!TextUtils.isEmpty(tag) && clickCounts != null) {
                    // The counter is set to zero rather than removed, and only for a key equal to
                    // this tag string; counters are keyed by control type.
                    if (clickCounts.containsKey(tag)) {
                        clickCounts.put(tag, 0);
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewControlApiProvider] resetClickCountsByTag Failed: " + e);
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Unregistered view: " + tag);
            if (resultCallback != null) {
                resultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider unregisterView failed", e);
            if (resultCallback != null) {
                resultCallback.onResult(false);
            }
        }
    }

    public final void setConfig(Object arg, ApiResultCallback resultCallback) {
        try {
            if (arg instanceof JSONObject) {
                // Replaces any earlier config; views already registered keep the listeners built
                // from the old one.
                config = (JSONObject) arg;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Config set successfully");
                if (resultCallback != null) {
                    resultCallback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Config set failed param error");
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider setConfig failed", e);
            if (resultCallback != null) {
                resultCallback.onResult(false);
            }
        }
    }

    public final void setClickListener(Object arg, ApiResultCallback resultCallback) {
        try {
            // A null or other-typed argument fails and leaves the current listener in place.
            if (arg instanceof ViewControlClickListener) {
                clickListener = (ViewControlClickListener) arg;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider setClick listener set successfully");
                if (resultCallback != null) {
                    resultCallback.onResult(true);
                }
            } else {
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider setClickListener failed", e);
            if (resultCallback != null) {
                resultCallback.onResult(false);
            }
        }
    }

    // ============== 控制设置方法 ==============

    /**
     * 应用兜底策略：当缺少ViewControl配置时的处理
     *
     * @param view View对象
     * @param tag  标签
     */
    public final void applyFallbackTouch(View view, String tag) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider viewControl 执行兜底策略: " + tag);
        // Null area and count configs mean full view bounds, the 300 ms tap limit and no count
        // threshold, so each quick tap inside the view reaches clickListener.
        view.setOnTouchListener(new CustomTouchListener("click", null, null, tag) {
            @Override
            public void onViewClick(View v, String tag, float x, float y) {
                try {
                    if (clickListener != null) {
                        clickListener.onClick();
                    }
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider handleViewClick failed for: " + tag, e);
                }
            }
        });
    }

    /**
     * tag here is the control type passed by registerView. Each missing piece — config, enabled
     * false, the controls object, or an entry for this key — falls back to applyFallbackTouch.
     */
    public final void setupViewControl(View view, String tag) {
        try {
            if (config == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider No config available for: " + tag);
                applyFallbackTouch(view, tag);
                return;
            }

            boolean enabled = config.optBoolean("enabled", true);
            if (!enabled) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controls config enabled false");
                applyFallbackTouch(view, tag);
                return;
            }

            JSONObject controls = config.optJSONObject("controls");
            if (controls == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider No controls config found");
                applyFallbackTouch(view, tag);
                return;
            }

            JSONObject viewControlConfig = controls.optJSONObject(tag);
            if (viewControlConfig == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider No config for control: " + tag);
                applyFallbackTouch(view, tag);
                return;
            }

            // Lowercased so "GONE" matches; any value other than the three below leaves the
            // current visibility unchanged.
            String visibleConfig = viewControlConfig.optString("visible", "visible").toLowerCase();
            if ("visible".equals(visibleConfig)) {
                view.setVisibility(View.VISIBLE);
            } else if ("gone".equals(visibleConfig)) {
                view.setVisibility(View.GONE);
            } else if ("invisible".equals(visibleConfig)) {
                view.setVisibility(View.INVISIBLE);
            }

            boolean clickable = viewControlConfig.optBoolean("clickable", true);
            // When clickable is false no listener is attached here, so a listener from an earlier
            // setup of the same view stays.
            view.setClickable(clickable);

            if (clickable) {
                String touchType = viewControlConfig.optString("touchType", "click").toLowerCase();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controlType=" + tag + " touchType:" + touchType);
                JSONObject clickAreaConfig = viewControlConfig.optJSONObject("clickArea");
                // Created even without clickArea JSON, so the listener always gets a non-null area
                // object whose fields then keep the class defaults.
                ClickAreaConfig clickArea = new ClickAreaConfig();
                if (clickAreaConfig != null) {
                    clickArea.enabled = clickAreaConfig.optBoolean("enabled", false);
                    clickArea.percentage = clickAreaConfig.optInt("percentage", 100);
                    // The default empty position falls to the full-area case in isPointInArea.
                    clickArea.position = clickAreaConfig.optString("position", "").toLowerCase();
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controlType=" + tag + " area config : " + "clickAreaEnabled_" + clickArea.enabled + " clickAreaPercentage_" + clickArea.percentage + " clickAreaPosition=" + clickArea.position);
                }

                JSONObject clickCountConfig = viewControlConfig.optJSONObject("clickCount");
                ClickCountConfig clickCount = new ClickCountConfig();
                if (clickCountConfig != null) {
                    clickCount.enabled = clickCountConfig.optBoolean("enabled", false);
                    // With effectiveClick N, the first N-1 valid clicks are counted but not
                    // forwarded; see isEffectiveClick.
                    clickCount.effectiveClick = clickCountConfig.optInt("effectiveClick", 1);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controlType=" + tag + " clickCount config : " + "clickCountEnabled_" + clickCount.enabled + " clickCountEffective=" + clickCount.effectiveClick);
                }

                // Replaces any touch listener already on the view.
                view.setOnTouchListener(new CustomTouchListener(touchType, clickArea, clickCount, tag) {
                    @Override
                    public void onViewClick(View v, String tag, float x, float y) {
                        try {
                            if (clickListener != null) {
                                clickListener.onClick();
                            }
                        } catch (Exception e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider handleViewClick failed for: " + tag, e);
                        }
                    }
                });
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Setup control for: " + tag);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider setupViewControl failed for: " + tag, e);
        }
    }

    // ============== 点击处理内部类 ==============

    public abstract class CustomTouchListener implements View.OnTouchListener {
        /**
         * "touch" drops the 300 ms limit; any other value, including "click", enforces it.
         */
        public final String touchType;
        public final ClickAreaConfig clickArea;
        public final ClickCountConfig clickCount;
        public final String tag;
        /**
         * Set on down only when the down point is in the area, and cleared on up and cancel so
         * each gesture is judged once.
         */
        public boolean pressed = false;
        /**
         * Wall-clock milliseconds, compared against the up time.
         */
        public long downTime = 0;

        public CustomTouchListener(String touchType, ClickAreaConfig clickArea,
                                   ClickCountConfig clickCount, String tag) {
            this.clickArea = clickArea;
            this.clickCount = clickCount;
            this.tag = tag;
            this.touchType = touchType;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // View-local coordinates, which is what isPointInArea compares against width and
                // height.
                float x = event.getX();
                float y = event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressed = isPointInArea(v, x, y, clickArea);
                        downTime = System.currentTimeMillis();
                        // Returning true on down makes this listener receive the rest of the
                        // gesture; because it consumes down and up, the view's own touch handling
                        // for them is skipped.
                        return true;

                    case MotionEvent.ACTION_UP:
                        long upTime = System.currentTimeMillis();
                        // Both the down and up points must be in the area; where the finger goes
                        // in between is not checked.
                        if (pressed && isPointInArea(v, x, y, clickArea)) {
                            boolean isValidClick;
                            if ("touch".equals(touchType)) {
                                isValidClick = true;
                            } else {
                                // Example: down at 1000 ms and up at 1250 ms gives 250, a valid
                                // click; up at 1400 ms gives 400 and is dropped, though "touch"
                                // would accept it.
                                boolean isClickTimeValid = (upTime - downTime <= 300);
                                isValidClick = isClickTimeValid;
                            }
                            if (isValidClick) {
                                // The count is raised before the threshold check, so
                                // isEffectiveClick sees this click included.
                                incrementClickCount(tag);
                                if (isEffectiveClick(clickCount, tag)) {
                                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider click success callback controlType=" + tag);
                                    // Raw screen coordinates are passed on, unlike the local ones
                                    // used for the area test.
                                    onViewClick(v, tag, event.getRawX(), event.getRawY());
                                }
                            }
                        }
                        pressed = false;
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        pressed = false;
                        return true;

                    // Moves and other actions are not consumed and leave pressed unchanged.
                    default:
                        return false;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [CustomTouchListener] onTouch Failed: ", e));
                return false;
            }
        }

        /**
         * 计算指定坐标是否在有效点击区域内
         *
         * @param x        触摸点X坐标
         * @param y        触摸点Y坐标
         * @param areaConf 点击区域配置，null表示使用默认区域
         * @return true表示在有效区域内，false表示不在区域内
         */
        public boolean isPointInArea(View view, float x, float y, ClickAreaConfig areaConf) {
            // A null or disabled area config means the whole view bounds, edges included.
            if (view == null) {
                return false;
            }
            try {
                if (areaConf == null) {
                    boolean isInDefaultArea = x >= 0
                            && x <= view.getWidth()
                            && y >= 0
                            && y <= view.getHeight();
                    return isInDefaultArea;
                }
                if (!areaConf.enabled) {
                    boolean isInDefaultArea = x >= 0
                            && x <= view.getWidth()
                            && y >= 0
                            && y <= view.getHeight();
                    return isInDefaultArea;
                }
                // percentage is used as given, without clamping to 0–100.
                final float w = view.getWidth();
                final float h = view.getHeight();
                final float pct = areaConf.percentage;

                switch (areaConf.position) {
                    case "center":
                        // Example: h=200, pct=50 gives half=0.25, so y must lie in 50–150 across
                        // the full width.
                        final float half = pct / 100f / 2f;
                        boolean inCenter = x >= 0 && x <= w
                                && y >= h * (0.5f - half) && y <= h * (0.5f + half);
                        return inCenter;

                    case "left":
                        // Example: w=300, pct=30 accepts x from 0 to 90.
                        boolean inLeft = x >= 0 && x <= w * pct / 100f
                                && y >= 0 && y <= view.getHeight();
                        return inLeft;

                    case "right":
                        // Example: w=300, pct=30 accepts x from 210 to 300.
                        boolean inRight = x >= w - w * pct / 100f && x <= w
                                && y >= 0 && y <= view.getHeight();
                        return inRight;

                    case "top":
                        // Same as left but on the vertical axis from the top edge.
                        boolean inTop = x >= 0 && x <= view.getWidth()
                                && y >= 0 && y <= h * pct / 100f;
                        return inTop;

                    case "bottom":
                        // Example: h=200, pct=25 accepts y from 150 to 200.
                        boolean inBottom = x >= 0 && x <= w
                                && y >= h - h * pct / 100f && y <= h;
                        return inBottom;

                    // Any unrecognised position, including the empty default, accepts the full
                    // bounds.
                    default:
                        boolean inFullArea = x >= 0
                                && x <= view.getWidth()
                                && y >= 0
                                && y <= view.getHeight();
                        return inFullArea;
                }
            } catch (Exception e) {
                // A null position makes the switch throw; that and any other error count as
                // outside the area.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ClickAreaManager] isPointInArea Failed: ", e));
                return false;
            }
        }

        /**
         * Called only for clicks that pass the area, timing and count checks.
         */
        public abstract void onViewClick(View v, String tag, float x, float y);
    }

    // ============== 点击计数管理 ==============

    public final void incrementClickCount(String tag) {
        try {
            if (clickCounts == null) return;

            int newCount;
            // Map.getOrDefault exists from API level 24, so older devices use get with a null
            // check; both yield current plus one, e.g. missing gives 1 and 4 gives 5.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                newCount = clickCounts.getOrDefault(tag, 0) + 1;
            } else {
                // Android 7.0以下：使用传统方式
                Integer currentCount = clickCounts.get(tag);
                newCount = (currentCount != null ? currentCount : 0) + 1;
            }

            // A null tag makes the map throw, so nothing is counted and the error is only logged.
            clickCounts.put(tag, newCount);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ViewControlApiProvider] incrementClickCount Failed: ", e));
        }
    }

    /**
     * 重置点击计数
     */
    public final void resetClickCounts() {
        try {
            if (clickCounts != null) {
                // Clears every counter, so thresholds start over for all control types.
                clickCounts.clear();
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Click counts reset");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider Click counts reset failed", e);
        }
    }

    /**
     * 清除所有视图
     */
    public final void clearAllViews() {
        if (viewsByTag != null) {
            try {
                for (View view : viewsByTag.values()) {
                    // Listeners are detached before clearing so the removed views stop counting
                    // and forwarding clicks.
                    view.setOnTouchListener(null);
                }
                viewsByTag.clear();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider All views cleared");
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider clearAllViews failed for: ", e);
            }
        }
    }

    /**
     * 计算指定tag的控件是否满足有效点击次数，true表示满足有效点击，false表示无效点击
     *
     * @param config 有效点击次数配置信息
     * @param tag    定位控件信息
     * @return true表示满足有效点击，false表示无效点击
     */
    public final boolean isEffectiveClick(ClickCountConfig config, String tag) {
        try {
            // No count config or a disabled one makes every valid click effective.
            if (config == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + tag + " 功能未启用 默认点击生效");
                return true;
            }
            if (!config.enabled) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + tag + " 功能未启用 默认点击生效");
                return true;
            }
            final int effectiveCount = config.effectiveClick;
            final Integer currentCount = clickCounts.get(tag);
            // A non-positive threshold is treated as no threshold.
            if (effectiveCount <= 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + tag + " effectiveClick 配置异常数据 默认点击生效");
                return true;
            }
            // Normally non-null because incrementClickCount has just run; null only if that
            // increment failed or counts were cleared in between. The key is then seeded with 0
            // and this click is treated as the first.
            if (currentCount == null) {
                clickCounts.put(tag, 0);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + tag + " currentClick=1" + " effectiveClick=" + effectiveCount);
                if (effectiveCount == 1) {
                    return true;
                }
                return false;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + tag + " currentClick=" + currentCount + " effectiveClick=" + effectiveCount);
            // Example with effectiveClick 3: counts 1 and 2 return false, then 3 and every later
            // click return true until a reset.
            return currentCount >= effectiveCount;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ViewControlApiProvider] isEffectiveClick Failed: ", e));
        }
        // Errors count as an effective click.
        return true;
    }
}

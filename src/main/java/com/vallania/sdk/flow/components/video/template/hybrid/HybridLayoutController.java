/*
 * Sizes and positions a container and a web view inside a host view from per-orientation styles,
 * places overlay controls relative to the container's bounds, and reports the resulting viewport
 * geometry to a callback. attachWebView puts the web view into the container's parent. bind stores
 * the callback, registers a host size listener and posts a first applyLayout. Each host resize
 * re-runs applyLayout and then posts publishViewportState. applyLayout sets FrameLayout params for
 * the container and web view, then applies each widget style, hoisting the nav button into a
 * FrameLayout once so it can take FrameLayout params. release drops the host and callback, after
 * which every layout and publish path returns early.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.HttpStatusMessages;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.LayoutBounds;
import com.vallania.sdk.base.common.util.LayoutCalculator;
import com.vallania.sdk.base.common.util.Dips;
import com.vallania.sdk.base.common.util.HeaderViewHelper;
import com.vallania.sdk.base.common.util.ControlStyle;
import com.vallania.sdk.base.common.webview.AdWebView;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.RectCalculator;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;
import com.vallania.sdk.flow.components.video.template.style.model.WidgetStyle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * WebView 与模板容器的统一布局, 以及 viewport 状态推送。
 */
public final class HybridLayoutController {

    /**
     * Not final because release sets it to null; every method reads it first and returns when it
     * is null, so clearing it stops all further layout and publishing.
     */
    public View hostView;
    public final FrameLayout container;
    public final AdWebView webView;
    public final TemplateStyle styleModel;
    /**
     * When true, applyWidget forces the volume, progress and countdown views to GONE before
     * looking at their style's visibility.
     */
    public final boolean hideControls;

    /**
     * Set by bind and cleared by release; while it is null, scheduleStatePublish queues nothing
     * and publishViewportState returns immediately.
     */
    public ViewportCallback callback;
    public final View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop,
            oldRight, oldBottom) -> {
        // Only width and height are compared, so a pure move such as bounds (0,0,1080,1920)
        // becoming (10,0,1090,1920) triggers neither a re-layout nor a publish.
        boolean sizeChanged = (oldRight - oldLeft) != (right - left) || (oldBottom - oldTop) != (bottom - top);
        if (!sizeChanged) return;
        applyLayout();
        // Publishing is posted rather than run here, so the viewport state is read on a later
        // main-thread pass, not inside this layout callback.
        scheduleStatePublish();
    };

    public HybridLayoutController(View hostView,
                           FrameLayout container,
                           AdWebView webView,
                           TemplateStyle styleModel,
                           boolean hideControls) {
        this.hostView = hostView;
        this.container = container;
        this.webView = webView;
        this.styleModel = styleModel;
        this.hideControls = hideControls;
    }

    /**
     * 将 WebView 加入 container 的父容器:
     *   - attachMode == 1 → 插到最底层 (index 0)
     *   - 其他            → 插到 container 紧邻的下一个位置;
     *                        container 不在父容器中时插到 index 1 (不超过子 View 数)
     */
    public final void attachWebView(int attachMode) {
        if (webView == null || container == null) return;
        Object parent = container.getParent();
        // If the container has no ViewGroup parent yet, nothing is added and the call is not
        // retried.
        if (!(parent instanceof ViewGroup)) return;
        ViewGroup parentGroup = (ViewGroup) parent;
        // MATCH_PARENT holds only until applyLayout replaces the size and margins, which happens
        // when a web view style exists for the current orientation.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (attachMode == 1) {
            parentGroup.addView(webView, 0, params);
        } else {
            int index = parentGroup.indexOfChild(container);
            // Index + 1 draws the web view just above the container in its parent's child order,
            // while mode 1 at index 0 puts it beneath every sibling; Math.min keeps the fallback
            // index valid for an empty parent (0 children gives index 0).
            if (index >= 0) parentGroup.addView(webView, index + 1, params);
            else parentGroup.addView(webView, Math.min(1, parentGroup.getChildCount()), params);
        }
    }

    /**
     * Schedules no viewport publish itself; publishing starts from the size listener or an
     * explicit scheduleStatePublish call.
     */
    public final void bind(ViewportCallback callback) {
        this.callback = callback;
        if (hostView != null) {
            hostView.addOnLayoutChangeListener(layoutChangeListener);
            // Posted because the host may not be measured yet, and applyLayout returns while
            // either dimension is 0.
            hostView.post(this::applyLayout);
        }
    }

    public final void applyLayout() {
        try {
            View host = hostView;
            if (host == null) return;
            int hostW = host.getWidth();
            int hostH = host.getHeight();
            // An unmeasured host skips the whole pass, including the safe-area step; the size
            // listener runs it again once a real size arrives.
            if (hostW <= 0 || hostH <= 0) return;

            // Converts the dp margins in widget styles to px, e.g. a 12dp margin at density 2.75
            // gives Math.round(33.0) = 33px.
            float density = host.getResources().getDisplayMetrics().density;
            Orientation currentOrientation = (host != null && host.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
            // Styles are looked up by the current orientation, and a missing entry skips that
            // part, so a model with only PORTRAIT styles leaves views untouched in landscape.
            ControlStyle containerStyle = styleModel != null ? styleModel.containerStyles.get(currentOrientation) : null;
            ControlStyle webViewStyle = styleModel != null ? styleModel.webViewStyles.get(currentOrientation) : null;
            WidgetStyle widgetStyle = styleModel != null ? styleModel.widgetStyles.get(currentOrientation) : null;

            if (container != null && containerStyle != null) {
                LayoutBounds b = LayoutCalculator.computeLayout(hostW, hostH, containerStyle, density);
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                // Existing FrameLayout params are changed in place and keep their other fields;
                // any other params type is replaced with fresh FrameLayout params.
                FrameLayout.LayoutParams flp = lp instanceof FrameLayout.LayoutParams
                        ? (FrameLayout.LayoutParams) lp
                        : new FrameLayout.LayoutParams(b.width, b.height);
                flp.width = b.width;
                flp.height = b.height;
                // TOP|START gravity with zero right and bottom margins makes leftMargin and
                // topMargin the absolute offset inside the host, e.g. bounds left 0, top 420,
                // width 1080, height 608 place the container at y = 420.
                flp.gravity = Gravity.TOP | Gravity.START;
                flp.leftMargin = b.left;
                flp.topMargin = b.top;
                flp.rightMargin = 0;
                flp.bottomMargin = 0;
                container.setLayoutParams(flp);
            }

            if (webView != null && webViewStyle != null) {
                // The same bounds-to-params rule as the container, computed from the web view's
                // own style.
                LayoutBounds b = LayoutCalculator.computeLayout(hostW, hostH, webViewStyle, density);
                ViewGroup.LayoutParams lp = webView.getLayoutParams();
                FrameLayout.LayoutParams flp = lp instanceof FrameLayout.LayoutParams
                        ? (FrameLayout.LayoutParams) lp
                        : new FrameLayout.LayoutParams(b.width, b.height);
                flp.width = b.width;
                flp.height = b.height;
                flp.gravity = Gravity.TOP | Gravity.START;
                flp.leftMargin = b.left;
                flp.topMargin = b.top;
                flp.rightMargin = 0;
                flp.bottomMargin = 0;
                webView.setLayoutParams(flp);
            }

            if (widgetStyle != null) {
                // widget 的 anchor 坐标相对 container 的 bounds 计算
                LayoutBounds containerBounds = LayoutCalculator.computeLayout(hostW, hostH, containerStyle, density);
                // The close style is also handed to the nav step, which uses it when the widget
                // style has no "nav" entry.
                ControlStyle closeStyle = widgetStyle.properties.get("close");
                applyWidget(R.id.close_layout, closeStyle, hostW, hostH, containerBounds, density);
                ControlStyle navStyle = widgetStyle.properties.get("nav");
                // The nav button goes through its own method because it may first have to move
                // into a FrameLayout before applyWidget accepts its params.
                applyNavigationButton(navStyle, closeStyle, hostW, hostH, containerBounds, density);
                // A key missing from properties yields a null style, and applyWidget then returns
                // without touching that view.
                applyWidget(R.id.volume_fra, widgetStyle.properties.get("volume"), hostW, hostH, containerBounds, density);
                applyWidget(R.id.vallania_icon, widgetStyle.properties.get("adlogo"), hostW, hostH, containerBounds, density);
                applyWidget(R.id.disclaimerMenu, widgetStyle.properties.get("disclaimer"), hostW, hostH, containerBounds, density);
                applyWidget(R.id.video_progress, widgetStyle.properties.get("videoProgressBar"), hostW, hostH, containerBounds, density);
            }

            // Runs on every pass that gets past the size check, even without widget styles, and
            // after all widget params are set.
            applyWidgetTopSafeArea();
        } catch (Throwable t) {
            // Any exception is logged and swallowed, so views keep whatever params were already
            // applied earlier in this pass.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("[HybridLayoutController] applyLayout failed: ", t));
        }
    }

    /** 宿主销毁时清理引用, 防止 Activity 泄漏。 */
    public final void release() {
        // The listener is removed before hostView is cleared, since removal needs the reference;
        // the final container and webView fields stay referenced.
        if (hostView != null) hostView.removeOnLayoutChangeListener(layoutChangeListener);
        callback = null;
        hostView = null;
    }

    // ─── 内部: widget 渲染 ─────────────────────────────────────────────

    public boolean navHoisted = false;

    /**
     * 将 endcard_nav_button_root 从其父容器剥离并挂到外层 FrameLayout, 然后按样式摆放
     * (无 nav 样式时沿用 close 样式)。
     * 剥离只执行一次（navHoisted 标志保证幂等）。
     */
    public final void applyNavigationButton(ControlStyle navStyle, ControlStyle closeStyle, int hostW, int hostH, LayoutBounds containerBounds, float density) {
        // Hoisting is tried only when a nav style exists; if there is no nav style and the button
        // was never hoisted, it is neither moved nor positioned.
        if (navStyle != null && !navHoisted) {
            try {
                View host = hostView;
                if (host != null) {
                    View navRoot = host.findViewById(R.id.endcard_nav_button_root);
                    if (navRoot != null && navRoot.getParent() instanceof ViewGroup) {
                        ViewGroup navParent = (ViewGroup) navRoot.getParent();
                        // A FrameLayout parent can already take FrameLayout params, so the button
                        // is only marked hoisted and left where it is.
                        if (navParent instanceof FrameLayout) {
                            navHoisted = true;
                        } else {
                            Object grandParent = navParent.getParent();
                            if (grandParent instanceof FrameLayout) {
                                FrameLayout rootFrame = (FrameLayout) grandParent;
                                int idx = rootFrame.indexOfChild(navParent);
                                // Inserts right after the old parent so the button draws above it;
                                // if the old parent is not found, the button is appended last.
                                if (idx >= 0) idx++;
                                else idx = rootFrame.getChildCount();
                                navParent.removeView(navRoot);
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                // A provisional gravity only: applyWidget below overwrites gravity
                                // and margins from the style.
                                lp.gravity = Gravity.TOP | Gravity.END;
                                rootFrame.addView(navRoot, idx, lp);
                                // The flag is set only after a move or when the parent is already
                                // a FrameLayout; after a skip or exception it stays false, so the
                                // next applyLayout tries again.
                                navHoisted = true;
                            } else {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridLayoutController] hoistNavButton skip: widget host is not FrameLayout");
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("[HybridLayoutController] hoistNavButton failed: ", t));
            }
        }
        if (navHoisted) {
            // Once hoisted, later passes position the button even without a nav style by using the
            // close style; if both are null, applyWidget returns.
            applyWidget(R.id.endcard_nav_button_root, navStyle != null ? navStyle : closeStyle, hostW, hostH, containerBounds, density);
        }
    }

    public final void applyWidgetTopSafeArea() {
        try {
            View host = hostView;
            if (host == null) return;
            View closeRoot = host.findViewById(R.id.close_layout);
            // The nav button joins the list only after hoisting; before that, null is passed in
            // its slot.
            View navRoot = navHoisted ? host.findViewById(R.id.endcard_nav_button_root) : null;
            View volumeRoot = host.findViewById(R.id.volume_fra);
            View disclaimerRoot = host.findViewById(R.id.disclaimerMenu);

            // The close button's parent becomes the root when the close view is found; otherwise
            // the host itself is used.
            View root = host;
            if (closeRoot != null && closeRoot.getParent() instanceof View) {
                root = (View) closeRoot.getParent();
            }
            // The four widget roots are passed as they are, including nulls for views not found,
            // together with MATCH_PARENT and 4dp converted to px.
            HeaderViewHelper.applyTopSafeArea(root, ViewGroup.LayoutParams.MATCH_PARENT, Dips.dpToPx(4),
                    new View[]{closeRoot, navRoot, volumeRoot, disclaimerRoot});
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("[HybridLayoutController] applyWidgetTopSafeArea failed: ", t));
        }
    }

    public final void scheduleStatePublish() {
        // publishViewportState checks host and callback again when it runs, because release may
        // clear them between posting and running.
        if (hostView == null || callback == null) return;
        hostView.post(this::publishViewportState);
    }

    /**
     * 按样式的 anchor 规则在 host 上重排 widget 子 View, 并依据样式的 visible 字段设置显隐:
     *  - visible == null → 不主动 setVisibility, 保留原有可见性;
     *  - visible == 1    → setVisibility(VISIBLE) (endcard_nav_button_root 除外);
     *  - visible != 1    → setVisibility(GONE)。
     * <p>
     * {@code containerBounds} 是 container 在 host 里的 (width, height, left, top), 单位 px;
     * "video" 类型样式的 anchor 相对它计算。
     */
    public final void applyWidget(int viewId, ControlStyle style, int hostW, int hostH, LayoutBounds containerBounds, float density) {
        if (style == null || hostView == null) return;
        final View view = hostView.findViewById(viewId);
        if (view == null) return;

        // hideControls takes priority over the style: these views are hidden and neither
        // repositioned nor made visible.
        if (hideControls && (viewId == R.id.volume_fra
                || viewId == R.id.video_progress
                || viewId == R.id.tv_count)) {
            view.setVisibility(View.GONE);
            return;
        }

        // A null visibility keeps the current state; the nav button is never made VISIBLE here,
        // only hidden when visibility is not 1.
        if (style.visibility != null) {
            if (style.visibility == 1) {
                if (viewId != R.id.endcard_nav_button_root) {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                view.setVisibility(View.GONE);
                return;
            }
        }

        ViewGroup.LayoutParams rawLp = view.getLayoutParams();
        // Only FrameLayout children are positioned, which is why the nav button is hoisted into a
        // FrameLayout first.
        if (!(rawLp instanceof FrameLayout.LayoutParams)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, HttpStatusMessages.format(viewId, "[HybridLayoutController] applyWidget skip non-FrameLayout child, id="));
            return;
        }

        // close_layout: 按 order 调整倒计时与关闭按钮的先后顺序
        if (viewId == R.id.close_layout && view instanceof LinearLayout) {
            LinearLayout llContainer = (LinearLayout) view;
            // An ltr of 1 puts the close button first, as [close, count, reward time]; any other
            // value puts it last.
            int order = style.ltr;
            View tvCount = llContainer.findViewById(R.id.tv_count);
            View tvRewardTime = llContainer.findViewById(R.id.tvRewardTime);
            View closeBtn = llContainer.findViewById(R.id.ad_close);
            
            if (tvCount != null && closeBtn != null) {
                View[] orderedViews = order == 1 ? new View[]{closeBtn, tvCount, tvRewardTime} : new View[]{tvCount, tvRewardTime, closeBtn};
                boolean sequenceCorrect = true;
                int indexCheck = 0;
                // Checks that the non-null views already sit at children 0..n-1 in the wanted
                // order, e.g. with reward time missing and order 1 it expects child 0 = close and
                // child 1 = count.
                for (View v : orderedViews) {
                    if (v == null) continue;
                    if (llContainer.getChildAt(indexCheck) != v) { sequenceCorrect = false; break; }
                    indexCheck++;
                }
                // Only when the order is wrong is each view removed and re-added at the end, so
                // they end up in the requested order after any other children; a correct order
                // avoids repeated remove/add on every pass.
                if (!sequenceCorrect) {
                    for (View v : orderedViews) {
                        if (v != null) {
                            llContainer.removeView(v);
                            llContainer.addView(v);
                        }
                    }
                }
            }
        }

        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) rawLp;

        boolean isProgressBar = (viewId == R.id.video_progress);
        // A progress bar whose anchor names neither left nor right is treated as left-anchored,
        // e.g. anchor "bottom" gives START.
        boolean hasHorizontalAnchor =
                isProgressBar && !style.anchor.contains("left") && !style.anchor.contains("right");

        // For "video" styles, margins are offsets from the container's edges rather than from the
        // host's edges.
        if ("video".equals(style.superview)) {
            int leftPx = Math.round(style.marginLeft * density);
            int rightPx = Math.round(style.marginRight * density);
            int topPx = Math.round(style.marginTop * density);
            int bottomPx = Math.round(style.marginBottom * density);

            int baseLeft = containerBounds.left;
            int baseTop = containerBounds.top;
            // The host space to the right of the container, e.g. hostW 1080, left 40, width 1000
            // gives 40; it is clamped to 0 when the container extends past the host.
            int baseRight = Math.max(0, hostW - (baseLeft + containerBounds.width));
            int baseBottom = Math.max(0, hostH - (containerBounds.top + containerBounds.height));

            int gravity = 0;
            if (style.anchor.contains("left") || hasHorizontalAnchor) {
                gravity |= Gravity.START;
                // E.g. container left 40 plus a 12dp margin at density 2.75 (33px) gives
                // leftMargin 73.
                flp.leftMargin = baseLeft + leftPx;
                flp.rightMargin = 0;
            } else if (style.anchor.contains("right")) {
                gravity |= Gravity.END;
                flp.rightMargin = baseRight + rightPx;
                flp.leftMargin = 0;
            } else {
                // Horizontal centering is expressed as a START margin: the view is measured at
                // most the container size, then with left 40, width 1000 and measured width 200
                // the margin is 40 + 400 = 440.
                view.measure(
                        View.MeasureSpec.makeMeasureSpec(Math.max(0, containerBounds.width), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(Math.max(0, containerBounds.height), View.MeasureSpec.AT_MOST));
                gravity |= Gravity.START;
                flp.leftMargin = containerBounds.left + (containerBounds.width - view.getMeasuredWidth()) / 2;
                flp.rightMargin = 0;
            }

            if (style.anchor.contains("top")) {
                gravity |= Gravity.TOP;
                flp.topMargin = baseTop + topPx;
                flp.bottomMargin = 0;
            } else if (style.anchor.contains("bottom")) {
                gravity |= Gravity.BOTTOM;
                flp.bottomMargin = baseBottom + bottomPx;
                flp.topMargin = 0;
            } else {
                // Measures only if no height is known yet, since horizontal centering may already
                // have measured the view; the same arithmetic then centers it vertically.
                if (view.getMeasuredHeight() == 0) {
                    view.measure(
                            View.MeasureSpec.makeMeasureSpec(Math.max(0, containerBounds.width), View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(Math.max(0, containerBounds.height), View.MeasureSpec.AT_MOST));
                }
                gravity |= Gravity.TOP;
                flp.topMargin = containerBounds.top + (containerBounds.height - view.getMeasuredHeight()) / 2;
                flp.bottomMargin = 0;
            }
            flp.gravity = gravity;
            // A "video" progress bar spans exactly the container's width; the host-relative branch
            // uses MATCH_PARENT instead.
            if (isProgressBar) flp.width = Math.max(0, containerBounds.width);
        } else {
            int gravity;
            // Host-relative styles map the anchor string to a fixed gravity, and an unknown or
            // empty anchor falls back to bottom center.
            if (!TextUtils.isEmpty(style.anchor)) {
                switch (style.anchor) {
                    case "top_left": gravity = Gravity.TOP | Gravity.START; break;
                    case "top_right": gravity = Gravity.TOP | Gravity.END; break;
                    case "bottom_left": gravity = Gravity.BOTTOM | Gravity.START; break;
                    case "bottom_right": gravity = Gravity.BOTTOM | Gravity.END; break;
                    case "top": gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; break;
                    case "left": gravity = Gravity.START | Gravity.CENTER_VERTICAL; break;
                    case "right": gravity = Gravity.END | Gravity.CENTER_VERTICAL; break;
                    case "center": gravity = Gravity.CENTER; break;
                    default: gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; break;
                }
            } else {
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            // Keeps the vertical part of the gravity but forces START, e.g. anchor "top" becomes
            // TOP|START for a progress bar.
            if (hasHorizontalAnchor) gravity = (gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.START;
            flp.gravity = gravity;
            flp.leftMargin = Math.round(style.marginLeft * density);
            flp.topMargin = Math.round(style.marginTop * density);
            flp.rightMargin = Math.round(style.marginRight * density);
            flp.bottomMargin = Math.round(style.marginBottom * density);
            if (isProgressBar) flp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // A single setLayoutParams commits all gravity, margin and width changes made above.
        view.setLayoutParams(flp);
    }

    public final void publishViewportState() {
        ViewportCallback cb = callback;
        View host = hostView;
        if (cb == null || host == null) return;
        FrameLayout cont = container;
        AdWebView wv = webView;

        // LinkedHashMap keeps the keys in this order: orientation, viewport, video, webView,
        // safeArea.
        Map<String, String> payload = new LinkedHashMap<>();
        Configuration cfg = host.getResources().getConfiguration();
        boolean isLandscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
        payload.put("orientation", isLandscape ? "landscape" : "portrait");

        int w = host.getWidth();
        int h = host.getHeight();
        // Values are brace strings with unquoted keys, e.g. {width:1080,height:1920}, and negative
        // sizes are clamped to 0.
        payload.put("viewport", "{width:" + Math.max(0, w) + ",height:" + Math.max(0, h) + "}");
        payload.put("video",
                RectCalculator.calculate(host, cont, w, h));
        payload.put("webView",
                RectCalculator.calculate(host, wv, w, h));

        // Always reports zero insets, whatever the layout passes above applied.
        payload.put("safeArea", "{top:0,left:0,bottom:0,right:0}");
        cb.onViewportStateChanged(payload);
    }
}

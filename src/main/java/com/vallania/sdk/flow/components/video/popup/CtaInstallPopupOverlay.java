/*
 * Shows a full-screen overlay inside the activity's content view that asks the user to confirm an
 * install, with the card popping out of the tapped point. show inflates and binds the layout and
 * hooks touch and back-press handling. It then waits for a pre-draw pass so the card can be placed
 * and scaled from measured sizes. The shared dismissed flag is set by every exit path: an outside
 * tap or back press starts the exit animation, and the install button removes the overlay at once
 * and reports onDoubleConfirm. release also drops all references, so show must run again before
 * the instance is reused.
 */
package com.vallania.sdk.flow.components.video.popup;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.download.ImageDownloadCallback;
import com.vallania.sdk.base.common.download.ImageDownloadTask;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.Dips;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.utils.weight.RoundedImageView;

/**
 * CTA 安装按钮二次确认悬浮弹窗。
 */
public final class CtaInstallPopupOverlay {

    /**
     * Full-screen root added to contentRoot; its background carries the dim and its touch listener
     * receives outside taps.
     */
    public FrameLayout popupView;
    /**
     * The card inside popupView, which the animations position, pivot and scale; it is null if the
     * layout lacks that id.
     */
    public View contentView;
    public ViewGroup contentRoot;
    public Activity activity;

    /**
     * The running entrance or exit set, kept so cancelAnimation can stop it before another starts.
     */
    public AnimatorSet animatorSet;
    public ImageDownloadTask iconDownloadTask;
    public PopupEventListener listener;
    /**
     * Held so removeFromParent removes the same instance that was registered.
     */
    public AdActivity.BackPressInterceptor backPressInterceptor;

    /**
     * Set only by handleInstallClick; it stops notifyDismissByOutside from reporting an outside
     * dismiss after a confirm.
     */
    public boolean installClicked;
    /**
     * Reset by show and set by every exit path; once true, taps, back presses and the install
     * button no longer act.
     */
    public boolean dismissed;

    /**
     * 显示悬浮弹窗。
     *
     * @param activity  当前 Activity
     * @param config    弹窗内容
     * @param clickX    点击位置在屏幕上的 X（用于弹出动画锚点）
     * @param clickY    点击位置在屏幕上的 Y
     * @param listener  事件回调
     * @return 是否成功显示
     */
    public boolean show(Activity activity,
                        FullscreenContainerInitConfig.CtaPopConfig config,
                        float clickX, float clickY,
                        PopupEventListener listener) {
        try {
            // Returns false without touching any field when the activity is finishing or has no
            // content view.
            if (activity.isFinishing()) return false;

            ViewGroup contentRoot = activity.findViewById(android.R.id.content);
            if (contentRoot == null) return false;

            this.activity = activity;
            this.contentRoot = contentRoot;
            this.listener = listener;
            // Both flags are reset so an instance can be shown again after an earlier dismiss.
            this.installClicked = false;
            this.dismissed = false;

            // 1. 加载布局
            FrameLayout popupView = (FrameLayout) activity.getLayoutInflater()
                    .inflate(R.layout.vallania_cta_install_popup, contentRoot, false);
            if (popupView == null) return false;

            this.popupView = popupView;
            this.contentView = popupView.findViewById(R.id.cta_install_popup_content);

            // 2. 绑定内容
            bindContent(popupView, config);

            // 3. 设置触摸处理
            setupTouchHandling(popupView);

            // 4. 初始状态：背景透明，内容缩小
            popupView.setBackgroundColor(Color.TRANSPARENT);
            if (contentView != null) {
                // Zero alpha and scale keep the card from flashing at full size before the
                // entrance animation runs.
                contentView.setAlpha(0f);
                contentView.setScaleX(0f);
                contentView.setScaleY(0f);
            }

            // 5. 添加到 content root
            contentRoot.addView(popupView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // 6. 注册物理返回键拦截
            registerBackPressInterceptor(activity);

            // 7. 请求焦点
            popupView.post(() -> {
                // The post runs on a later frame, so it checks again that the popup was not
                // dismissed or detached meanwhile; setupTouchHandling made the view focusable in
                // touch mode for this call.
                if (!dismissed && popupView.isAttachedToWindow()) {
                    popupView.requestFocus();
                }
            });

            // 8. 等待布局测量完成后定位并播放入场动画
            ViewTreeObserver.OnPreDrawListener preDrawListener = new PopupPreDrawListener(
                    this, popupView, clickX, clickY);
            // positionAndAnimate reads measured sizes and the popup's screen location, which are
            // only valid once layout has run.
            popupView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

            return true;
        } catch (Throwable t) {
            // A failure rolls back through release, which also detaches a popup already added and
            // unregisters its back interceptor.
            log("show Failed: ", t);
            release();
            return false;
        }
    }

    public boolean isShowing() {
        // False before the first show, after any dismiss or release, or once the view has left the
        // window.
        return !dismissed && popupView != null && popupView.isAttachedToWindow();
    }

    /**
     * 静默 dismiss：不触发 onDismissByOutside 回调。
     */
    public void dismissSilently() {
        try {
            // Unlike release, this keeps the references and the icon download, and it skips both
            // the exit animation and the listener.
            if (dismissed) return;
            dismissed = true;
            cancelAnimation();
            removeFromParent();
        } catch (Throwable t) {
            log("dismissSilently Failed: ", t);
        }
    }

    /**
     * 完全释放资源。
     */
    public void release() {
        try {
            dismissed = true;
            cancelAnimation();
            // Cancels the icon download started by bindContent.
            if (iconDownloadTask != null) {
                iconDownloadTask.cancel();
                iconDownloadTask = null;
            }
            // Must run before contentRoot and activity are nulled, since removeFromParent needs
            // both to unregister the interceptor and remove the view.
            removeFromParent();
            popupView = null;
            contentView = null;
            contentRoot = null;
            activity = null;
            listener = null;
        } catch (Throwable t) {
            log("release Failed: ", t);
        }
    }

    // ==================== 内容绑定 ====================

    public void bindContent(FrameLayout popupView, FullscreenContainerInitConfig.CtaPopConfig config) {
        // Icon
        try {
            RoundedImageView iconView = popupView.findViewById(R.id.popup_app_icon);
            if (iconView != null) {
                String iconUrl = config != null ? config.iconUrl : null;
                // With a URL the icon gets corner radius 8 and loads asynchronously through a task
                // whose callback holds the task itself. Without one the icon is GONE, so it takes
                // no space.
                if (!TextUtils.isEmpty(iconUrl)) {
                    iconView.setCornerRadius(8);
                    iconDownloadTask = new ImageDownloadTask();
                    try {
                        iconDownloadTask.url = iconUrl;
                        iconDownloadTask.imageView = iconView;
                        iconDownloadTask.callback = new ImageDownloadCallback(iconDownloadTask);
                        FileDownloadManager.downloadFileAsync(iconUrl, iconDownloadTask.callback);
                    } catch (Exception ignore) {
                    }
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Returning here leaves the title, description and install button unbound, including
            // the click callback.
            return;
        }

        try {
            // Title
            TextView titleView = popupView.findViewById(R.id.app_title);
            if (titleView != null) {
                String title = config != null ? config.title : null;
                if (!TextUtils.isEmpty(title)) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                } else {
                    // With no title the view keeps whatever text the layout gives it, but it is
                    // resized to 16 dip and moved 8dp down. The same adjustment is made when the
                    // description is missing.
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16); // 16dp 硬编码
                    ViewGroup.LayoutParams lp = titleView.getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                        mlp.topMargin = Dips.dpToPx(8); // 8dp 硬编码
                        titleView.setLayoutParams(mlp);
                    }
                }
            }

            // Description
            TextView desView = popupView.findViewById(R.id.app_des);
            if (desView != null) {
                String des = config != null ? config.desc : null;
                if (!TextUtils.isEmpty(des)) {
                    desView.setVisibility(View.VISIBLE);
                    desView.setText(des);
                } else {
                    // INVISIBLE rather than GONE keeps the description's space in the layout.
                    desView.setVisibility(View.INVISIBLE);
                    if (titleView != null) {
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16); // 16dp 硬编码
                        ViewGroup.LayoutParams lp = titleView.getLayoutParams();
                        if (lp instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                            mlp.topMargin = Dips.dpToPx(8); // 8dp 硬编码
                            titleView.setLayoutParams(mlp);
                        }
                    }
                }
            }

            // Install Button
            TextView installBtn = popupView.findViewById(R.id.install_btn);
            if (installBtn != null) {
                String confirmText = config != null ? config.buttonText : null;
                // An empty button text keeps the layout's own label.
                if (!TextUtils.isEmpty(confirmText)) {
                    installBtn.setText(confirmText);
                }
                // The callback supplies the touch coordinates, which handleInstallClick passes on
                // to onDoubleConfirm.
                AdViewHelper.setTouchCallback(installBtn, this::handleInstallClick);
            }
        } catch (Exception ignore) {
        }
    }

    // ==================== 触摸处理 ====================

    public void setupTouchHandling(FrameLayout popupView) {
        try {
            int touchSlop = ViewConfiguration.get(popupView.getContext()).getScaledTouchSlop();
            // Single-element arrays give the lambda mutable state, since captured locals must be
            // effectively final.
            float[] downPos = new float[2];
            boolean[] moved = new boolean[1];

            popupView.setOnTouchListener((v, event) -> {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downPos[0] = event.getX();
                        downPos[1] = event.getY();
                        moved[0] = false;
                        // Returning true on ACTION_DOWN is what delivers the following MOVE and UP
                        // events to this view. Every event is consumed, so nothing beneath the
                        // overlay receives touches.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(event.getX() - downPos[0]) > touchSlop
                                || Math.abs(event.getY() - downPos[1]) > touchSlop) {
                            // Once either axis passes the touch slop the gesture counts as a drag,
                            // and its UP will not dismiss.
                            moved[0] = true;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!moved[0]) {
                            // Tap: 未移动 → 点击了内容外的全屏区域
                            try {
                                // Unlike handleOutsideClick, this checks only dismissed and not
                                // whether the view is attached.
                                if (!dismissed) {
                                    dismissed = true;
                                    animateOut();
                                }
                            } catch (Throwable t) {
                                log("handleOutsideClick Failed: ", t);
                            }
                        }
                        return true;
                    default:
                        return true;
                }
            });

            if (contentView != null) {
                // A clickable card consumes touches that land on it, so only taps outside the card
                // reach the popup's listener.
                contentView.setClickable(true);
            }

            popupView.setFocusableInTouchMode(true);
        } catch (Exception ignore) {
        }
    }

    // ==================== 返回键拦截 ====================

    public void registerBackPressInterceptor(Activity activity) {
        // Back presses are intercepted only inside an AdActivity. The interceptor is
        // handleOutsideClick, so back behaves like a tap outside the card.
        if (activity instanceof AdActivity) {
            backPressInterceptor = this::handleOutsideClick;
            AdActivity adActivity = (AdActivity) activity;
            if (!adActivity.backPressInterceptors.contains(backPressInterceptor)) {
                adActivity.backPressInterceptors.add(backPressInterceptor);
            }
        }
    }

    // ==================== 入场动画 ====================

    public void positionAndAnimate(FrameLayout popupView, View contentView,
                                   float clickX, float clickY) {
        try {
            int[] location = new int[2];
            popupView.getLocationOnScreen(location);
            // Converts the click to popup-local coordinates: with the popup at screen (0, 100) and
            // a click at (500, 400), the relative point is (500, 300).
            float relativeClickX = clickX - location[0];
            float relativeClickY = clickY - location[1];

            int contentWidth = contentView.getMeasuredWidth();
            int contentHeight = contentView.getMeasuredHeight();
            // 12dp rounded to pixels; at density 2 this gives (int) 24.5 = 24.
            int edgePadding = (int) (12 * contentView.getResources().getDisplayMetrics().density + 0.5f);

            // 计算居中位置
            float targetX = relativeClickX - contentWidth / 2f;
            // Centers the card on the click: a 600x300 card gives a target of (200, 150).
            float targetY = relativeClickY - contentHeight / 2f;

            // clamp 到屏幕内
            int minX = edgePadding;
            int maxX = popupView.getWidth() - contentWidth - edgePadding;
            int minY = edgePadding;
            int maxY = popupView.getHeight() - contentHeight - edgePadding;
            // If the card is wider or taller than the popup minus both paddings, the maximum falls
            // below the minimum and is raised to it, pinning the card at the padding.
            maxX = Math.max(minX, maxX);
            maxY = Math.max(minY, maxY);

            // On a 1080-wide popup maxX is 1080 - 600 - 24 = 456, so 200 stays. A click at x 100
            // would give -200, which is clamped to 24.
            if (targetX < minX) targetX = minX;
            else if (targetX > maxX) targetX = maxX;
            if (targetY < minY) targetY = minY;
            else if (targetY > maxY) targetY = maxY;

            contentView.setX(targetX);
            contentView.setY(targetY);

            // 动画锚点 = 点击位置相对于内容左上角的偏移
            float pivotX = relativeClickX - targetX;
            if (pivotX < 0) pivotX = 0;
            else if (pivotX > contentWidth) pivotX = contentWidth;
            float pivotY = relativeClickY - targetY;
            if (pivotY < 0) pivotY = 0;
            else if (pivotY > contentHeight) pivotY = contentHeight;

            contentView.setPivotX(pivotX);
            contentView.setPivotY(pivotY);

            animateIn(popupView, contentView);
        } catch (Throwable t) {
            log("positionAndAnimate Failed: ", t);
        }
    }

    public void animateIn(FrameLayout popupView, View contentView) {
        try {
            // Any running set is stopped first so two sets never drive the same properties.
            cancelAnimation();

            // 背景淡入
            ObjectAnimator bgAnim = ObjectAnimator.ofObject(popupView, "backgroundColor",
                    new ArgbEvaluator(), 0x00000000, 0x7F000000); // (int) 127.5, 半透明黑色

            // scale x
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(contentView, View.SCALE_X, 0f, 1f);
            // scale y
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(contentView, View.SCALE_Y, 0f, 1f);
            // alpha
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(contentView, View.ALPHA, 0f, 1f);

            // The background goes from transparent to black at alpha 0x7F through ArgbEvaluator,
            // while the card scales and fades from 0 to 1. All four animations share the 300 ms
            // duration.
            AnimatorSet set = new AnimatorSet();
            set.playTogether(bgAnim, scaleXAnim, scaleYAnim, alphaAnim);
            set.setDuration(300L);
            // Overshoot tension 1.6 makes the card scale slightly past 1 before it settles.
            set.setInterpolator(new OvershootInterpolator(1.6f));
            animatorSet = set;
            set.start();
        } catch (Exception e) {
        }
    }

    // ==================== 出场动画 ====================

    public void animateOut() {
        // Callers set dismissed before calling, so this method does not check it.
        cancelAnimation();

        FrameLayout pv = popupView;
        View cv = contentView;
        // Without both views there is nothing to animate, so the popup is detached and the outside
        // dismiss is reported at once.
        if (pv == null || cv == null) {
            removeFromParent();
            notifyDismissByOutside();
            return;
        }

        // 背景淡出
        ObjectAnimator bgAnim = ObjectAnimator.ofObject(pv, "backgroundColor",
                new ArgbEvaluator(), 0x7F000000, 0x00000000);

        // scale x → 0
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(cv, View.SCALE_X, cv.getScaleX(), 0f);
        // scale y → 0
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(cv, View.SCALE_Y, cv.getScaleY(), 0f);
        // alpha → 0
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(cv, View.ALPHA, cv.getAlpha(), 0f);

        // Each card property animates from its current value, so an exit that interrupts the
        // entrance continues from wherever the card is. The 200 ms accelerating curve speeds up
        // toward the end.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(bgAnim, scaleXAnim, scaleYAnim, alphaAnim);
        set.setDuration(200L);
        set.setInterpolator(new AccelerateInterpolator(1.5f));
        // Completion of the exit is handed to PopupAnimatorListener, which receives this overlay.
        set.addListener(new PopupAnimatorListener(this));
        animatorSet = set;
        set.start();
    }

    // ==================== 移除视图 ====================

    public void removeFromParent() {
        // 移除返回键拦截器
        if (backPressInterceptor != null) {
            // Only an AdActivity had an interceptor added. The field is cleared either way, so a
            // second call skips this block.
            if (activity instanceof AdActivity) {
                ((AdActivity) activity).backPressInterceptors.remove(backPressInterceptor);
            }
            backPressInterceptor = null;
        }

        try {
            View popup = popupView;
            // A null contentRoot, as after release, skips removal. The view is removed from its
            // actual parent rather than assumed to sit in contentRoot.
            if (popup != null && contentRoot != null) {
                ViewParent parent = popup.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(popupView);
                }
            }
        } catch (Exception ignore) {
        }
    }

    public void cancelAnimation() {
        try {
            AnimatorSet anim = animatorSet;
            if (anim != null) {
                // On a running set, cancel also notifies the set's listeners of cancel and end.
                anim.cancel();
                animatorSet = null;
            }
        } catch (Exception ignore) {
        }
    }

    // ==================== 用户交互回调 ====================

    public boolean handleOutsideClick() {
        // Returns false when not showing; otherwise it starts the exit animation and returns true.
        if (!isShowing()) return false;
        try {
            if (!dismissed) {
                dismissed = true;
                animateOut();
            }
        } catch (Throwable t) {
            log("handleOutsideClick Failed: ", t);
        }
        return true;
    }

    private void notifyDismissByOutside() {
        // Suppressed after an install click so a confirm never also reports an outside dismiss;
        // listener exceptions are logged, not rethrown.
        if (installClicked) return;
        PopupEventListener l = listener;
        if (l == null) return;
        try {
            l.onDismissByOutside();
        } catch (Throwable t) {
            log("notify onDismissByOutside Failed: ", t);
        }
    }

    public void handleInstallClick(View view, float xPos, float yPos) {
        try {
            // installClicked is set before anything else. The overlay is then removed without the
            // exit animation before the listener is called.
            if (dismissed) return;
            installClicked = true;
            dismissed = true;
            cancelAnimation();
            removeFromParent();
            PopupEventListener l = listener;
            if (l != null) {
                l.onDoubleConfirm(xPos, yPos);
            }
        } catch (Throwable t) {
            log("handleInstallClick Failed: ", t);
        }
    }

    private static void log(String message, Throwable t) {
        // Prefixes the message with the class name and formats it together with the throwable
        // under the CUSTOM event.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                LogFormatter.format("    >> [CtaInstallPopupOverlay] " + message, t));
    }
}

/*
 * Applies one ComponentStyle to one view: gated by ComponentStyleRules, it sets visibility,
 * clickability and delayed show or hide, and starts one-shot entrance animations. Delayed show and
 * hide are Runnables posted on the shared Handler and remembered in pendingRunnables, which is how
 * ComponentStyleManager.reset cancels them. Each visibility change here goes through
 * setVisibilityAndFire, which asks the listener, cast to VideoInsetsController, to recompute
 * insets when it has a rule for the id. Entrance animations are not registered with
 * ComponentAnimator.
 */
package com.vallania.sdk.flow.components.video.template.style;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.video.template.VideoInsetsController;
import com.vallania.sdk.flow.components.video.template.style.model.ComponentStyle;
import com.vallania.sdk.flow.components.video.template.style.model.CtaEnterAnimation;
import com.vallania.sdk.flow.components.video.template.style.model.DisplayTiming;

import java.util.ArrayList;
import java.util.HashMap;

public final class ComponentStyleApplier {
    public final Handler handler;
    public final ComponentAnimator animator;
    /**
     * Set from outside; while null, setVisibilityAndFire skips the insets recompute.
     */
    public LayoutStyle listener;

    /**
     * Holds posted show and hide Runnables; nothing in this class removes them.
     */
    public final ArrayList pendingRunnables = new ArrayList<>();

    public ComponentStyleApplier(Handler handler, ComponentAnimator animator) {
        this.handler = handler;
        this.animator = animator;
    }

    /**
     * Does nothing unless the id has a CLICKABLE rule and clickable is set; clickable 1 allows
     * clicks, any other value blocks them.
     */
    public static void applyClickability(View view, ComponentStyle style) {
        try {
            // 校验 clickable 是否允许修改交互
            if (!ComponentStyleRules.hasStyle(style.id, ComponentStyleType.CLICKABLE)) {
                return;
            }

            if (style.clickable == null) {
                return;
            }

            if (style.clickable == 1) {
                // 允许点击
                view.setEnabled(true);
                view.setClickable(true);
                view.setOnTouchListener(null);
            } else {
                // 禁止点击
                view.setEnabled(true);
                view.setClickable(false);
                view.setLongClickable(false);
                view.setFocusable(false);
                view.setOnClickListener(null);
                // Returning true consumes every touch, so the view keeps its enabled look yet no
                // click reaches it or the views behind it.
                view.setOnTouchListener((v, event) -> {
                    // 消费事件，防止事件穿透
                    return true;
                });
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ComponentStyleApplier] applyClickability Failed: ", e));
        }
    }

    /**
     * Times are in seconds: duration becomes milliseconds with a 100 ms floor and startDelay is
     * multiplied by 1000. Ids are upper-cased, and an unknown id does nothing.
     */
    public static void startEnterAnimation(View view, CtaEnterAnimation enterAnim) {
        if (enterAnim == null || TextUtils.isEmpty(enterAnim.animationId)) return;

        try {
            String type = enterAnim.animationId.toUpperCase();
            long duration = Math.max(100L, (long) (enterAnim.duration * 1000.0F));
            long delay = enterAnim.startDelay * 1000L;

            switch (type) {
                case "FADE_IN":
                    // Alpha is set to 0 first so the view stays invisible until the delayed fade
                    // begins.
                    view.setAlpha(0f);
                    view.animate()
                            .alpha(1f)
                            .setDuration(duration)
                            .setStartDelay(delay)
                            .start();
                    break;

                case "SLIDE_FROM_LEFT": {
                    // Slides start one full screen dimension beyond that edge and end at
                    // translation 0; with a 1080 px wide display, SLIDE_FROM_LEFT starts at -1080.
                    float start = -view.getResources().getDisplayMetrics().widthPixels;
                    runSlideAnimation(view, start, duration, delay);
                    break;
                }
                case "SLIDE_FROM_RIGHT": {
                    float start = view.getResources().getDisplayMetrics().widthPixels;
                    runSlideAnimation(view, start, duration, delay);
                    break;
                }

                case "SLIDE_FROM_TOP": {
                    float start = -view.getResources().getDisplayMetrics().heightPixels;
                    runVerticalSlideAnimation(view, start, duration, delay);
                    break;
                }

                case "SLIDE_FROM_BOTTOM": {
                    float start = view.getResources().getDisplayMetrics().heightPixels;
                    runVerticalSlideAnimation(view, start, duration, delay);
                    break;
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ComponentStyleApplier] startEnterAnimation Failed: ", e));
        }
    }

    /**
     * Animates translationX from startX back to 0, ending at the view's laid-out position.
     */
    public static void runSlideAnimation(View view, float startX, long duration, long delay) {
        try {
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startX, 0f);
            anim.setDuration(duration);
            anim.setStartDelay(delay);
            anim.start();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ComponentStyleApplier] runSlideAnimation Failed: ", e));
        }
    }

    public static void runVerticalSlideAnimation(View view, float startY, long duration, long delay) {
        try {
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, 0f);
            anim.setDuration(duration);
            anim.setStartDelay(delay);
            anim.start();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ComponentStyleApplier] runVerticalSlideAnimation Failed: ", e));
        }
    }

    /**
     * Cancels the view's loop animation before hiding it, then makes it swallow all touches like
     * the blocking branch of applyClickability.
     */
    public final void forceHide(View view, String id) {
        try {
            animator.cancelForView(view);
            setVisibilityAndFire(view, View.GONE, id);
            view.setEnabled(true);
            view.setClickable(false);
            view.setOnTouchListener((v, event) -> true);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ComponentStyleApplier] forceHide Failed: ", e));
        }
    }

    /**
     * The view is updated before the cast, so a listener of another type still lets the visibility
     * change through; its ClassCastException is only logged.
     */
    public final void setVisibilityAndFire(View view, int visibility, String id) {
        try {
            view.setVisibility(visibility);
            final LayoutStyle l = listener;
            if (l != null && id != null) {
                VideoInsetsController controller = (VideoInsetsController) l;
                HashMap styles = controller.insetsRules;
                if (styles != null && styles.containsKey(id)) {
                    // 触发更新
                    controller.handler.removeCallbacks(controller.recomputeTask);
                    controller.handler.post(controller.recomputeTask);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ComponentStyleApplier] setVisibilityAndFire Failed: ", e));
        }
    }

    /**
     * Visibility, timing and entrance animation each count only when ComponentStyleRules allows
     * that type for style.id. A visibility other than 1 hides the view at once and skips timers
     * and animation. Otherwise the view starts GONE when showDelay is above 0, is shown after
     * showDelay seconds with its entrance animation, and is hidden later when hideDelay is above
     * 0.
     */
    public final void applyVisibilityAndTiming(View view, ComponentStyle style) {
        try {
            final boolean hasVisibility = ComponentStyleRules.hasStyle(style.id, ComponentStyleType.VISIBILITY);
            final boolean hasDisplayTiming = ComponentStyleRules.hasStyle(style.id, ComponentStyleType.DISPLAY_TIMING);
            final boolean hasCtaEnterAnimation = ComponentStyleRules.hasStyle(style.id, ComponentStyleType.CTA_ENTER_ANIMATION);

            final DisplayTiming timing = hasDisplayTiming ? style.displayTiming : null;
            final Integer visibility = hasVisibility ? style.visibility : null;
            final CtaEnterAnimation enterAnimation = hasCtaEnterAnimation ? style.ctaEnterAnimation : null;

            // 初始态
            DisplayTiming t = timing;
            // Without timing, an explicit visibility shows the view first; the check below may
            // still hide it, and both insets recomputes collapse into one post.
            if (t == null) {
                t = new DisplayTiming();
                // 无定时 → 直接可见
                if (visibility != null) {
                    setVisibilityAndFire(view, View.VISIBLE, style.id);
                }
            }

            // visibility=false 直接隐藏
            if (visibility != null && visibility != 1) {
                setVisibilityAndFire(view, View.GONE, style.id);
                return;
            }

            // 初始可见性
            int initial = t.showDelay > 0 ? View.GONE : View.VISIBLE;
            // This runs even without a VISIBILITY rule, so a component whose showDelay is not
            // above 0 is made visible here.
            setVisibilityAndFire(view, initial, style.id);

            // 延迟显示
            if (t.showDelay > 0) {
                Runnable show = () -> {
                    // The attachment check skips views removed from the window before the delay
                    // ended.
                    if (view.isAttachedToWindow()) {
                        setVisibilityAndFire(view, View.VISIBLE, style.id);
                        startEnterAnimation(view, enterAnimation);
                    }
                };
                pendingRunnables.add(show);
                handler.postDelayed(show, t.showDelay * 1000L);
            } else {
                startEnterAnimation(view, enterAnimation);
            }

            // duration 隐藏
            if (t.hideDelay <= 0) return;

            // Hide time is counted from now, so hideDelay is how long the view stays shown:
            // showDelay 2 and hideDelay 5 show it at 2000 ms and hide it at 7000 ms.
            long totalDelay = (t.showDelay + t.hideDelay) * 1000L;

            Runnable hide = () -> {
                if (view.isAttachedToWindow()) {
                    setVisibilityAndFire(view, View.GONE, style.id);
                }
            };

            pendingRunnables.add(hide);
            handler.postDelayed(hide, totalDelay);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ComponentStyleApplier] applyVisibilityAndTiming Failed: ", e));
        }
    }
}

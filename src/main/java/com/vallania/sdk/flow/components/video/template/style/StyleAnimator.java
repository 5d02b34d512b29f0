/*
 * Runs looping attention animations on views and tracks them so they can be stopped later.
 * applyStyle cancels whatever runs on a view and builds a scale pulse, a horizontal shake or an
 * alpha flash from a LoopAnimation. It then records the animation in the per-view map and starts
 * it, while cancelViewAnimations and cancelAll stop the tracked animators. Caught exceptions are
 * dropped at each level, so callers get no failure signal.
 */
package com.vallania.sdk.flow.components.video.template.style;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vallania.sdk.base.common.util.Dips;
import com.vallania.sdk.flow.components.video.template.style.model.LoopAnimation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public final class StyleAnimator {
    /**
     * Keyed by view identity. Since applyStyle removes a view's entry before adding a new one,
     * each list normally holds a single animator.
     */
    public final IdentityHashMap<View, List<Animator>> animatorsByView = new IdentityHashMap<>();

    /**
     * Scales both axes from 1 to 1.08. REVERSE mode makes each repeat shrink back, so repeatCount
     * 2 gives grow, shrink, grow.
     */
    public static AnimatorSet buildPulseAnimator(View v, LoopAnimation animation) {
        final ObjectAnimator sx = ObjectAnimator.ofFloat(v, View.SCALE_X, 1f, 1.08f);
        final ObjectAnimator sy = ObjectAnimator.ofFloat(v, View.SCALE_Y, 1f, 1.08f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(sx, sy);
        // Delay and duration are multiplied by 1000 into milliseconds. A duration of 0.05 gives 50
        // ms, which is clamped up to 100 ms, while 0.5 gives 500 ms.
        set.setStartDelay(animation.delay * 1000L);
        set.setDuration(Math.max(100L, (long) (animation.duration * 1000L)));
        // A negative repeatCount loops forever. It is set on each child because AnimatorSet has no
        // repeat count of its own.
        int rc = animation.repeatCount < 0 ? ValueAnimator.INFINITE : animation.repeatCount;
        sx.setRepeatCount(rc);
        sy.setRepeatCount(rc);
        sx.setRepeatMode(ValueAnimator.REVERSE);
        sy.setRepeatMode(ValueAnimator.REVERSE);
        return set;
    }

    public void applyStyle(View v, LoopAnimation animation) {
        try {
            // Returns before cancelling, so an animation already running on the view keeps
            // running.
            if (animation == null || TextUtils.isEmpty(animation.type)) return;
            cancelViewAnimations(v);
            Animator anim = null;
            String type = animation.type.toUpperCase();
            switch (type) {
                case "PULSE":
                    anim = buildPulseAnimator(v, animation);
                    break;
                case "SHAKE":
                    // Swings 8 dp left and right, then at half amplitude, and ends at 0 so each
                    // cycle finishes at rest.
                    float d = Dips.dpToPx(8);
                    ObjectAnimator sk = ObjectAnimator.ofFloat(v, View.TRANSLATION_X,
                            0, -d, d, -d / 2, d / 2, 0);
                    sk.setStartDelay(animation.delay * 1000L);
                    sk.setDuration(Math.max(100L, (long) (animation.duration * 1000L)));
                    int rcS = animation.repeatCount < 0 ? ValueAnimator.INFINITE : animation.repeatCount;
                    sk.setRepeatCount(rcS);
                    sk.setInterpolator(new LinearInterpolator());
                    anim = sk;
                    break;
                case "GLOW":
                case "HIGHLIGHT":
                    // 用 alpha 闪烁模拟高亮
                    ObjectAnimator aa = ObjectAnimator.ofFloat(v, View.ALPHA, 1f, 0.6f, 1f);
                    aa.setStartDelay(animation.delay * 1000L);
                    aa.setDuration(Math.max(100L, (long) (animation.duration * 1000L)));
                    int rcH = animation.repeatCount < 0 ? ObjectAnimator.INFINITE : animation.repeatCount;
                    aa.setRepeatCount(rcH);
                    aa.setInterpolator(new LinearInterpolator());
                    anim = aa;
                    break;
                // An unknown type leaves the view with nothing running, since its animations were
                // already cancelled above.
                default:
                    return;
            }
            // Registered before start so that cancelling reaches it even during its start delay.
            List<Animator> viewAnims = animatorsByView.get(v);
            if (viewAnims == null) {
                viewAnims = new ArrayList<>(1);
                animatorsByView.put(v, viewAnims);
            }
            viewAnims.add(anim);
            anim.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * If walking one list throws, the method returns at once, leaving the later lists and the map
     * in place.
     */
    public void cancelAll() {
        try {
            for (List<Animator> list : animatorsByView.values()) {
                try {
                    for (Animator animator : list) {
                        try {
                            animator.cancel();
                        } catch (Exception ignored) {
                        }
                    }
                    list.clear();
                } catch (Exception e) {
                    return;
                }
            }
            animatorsByView.clear();
        } catch (Exception e) {

        }
    }

    public void cancelViewAnimations(View v) {
        try {
            // Removing first untracks the view even if a cancel below throws.
            List<Animator> list = animatorsByView.remove(v);
            try {
                if (list != null) {
                    for (Animator animator : list) {
                        try {
                            animator.cancel();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception e) {
                return;
            }
            try {
                // Also clears any View-level Animation, which cancelling Animators does not touch.
                v.clearAnimation();
            } catch (Exception e) {

            }
        } catch (Exception e) {

        }
    }
}

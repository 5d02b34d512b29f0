/*
 * Runs repeating attention animations on views and keeps each animator it starts, grouped per
 * view, so they can be cancelled per view or all together. playLoopAnimation cancels what the view
 * already runs, builds a scale, alpha or horizontal-shake animator from a LoopAnimation, records
 * it, then starts it. startDelay and duration are multiplied by 1000 to get milliseconds, duration
 * with a 100 ms floor, and a negative repeatCount means repeat forever.
 */
package com.vallania.sdk.flow.components.video.template.style;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vallania.sdk.base.common.util.Dips;
import com.vallania.sdk.flow.components.video.template.style.model.LoopAnimation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public final class ComponentAnimator {
    /**
     * Keyed by identity, so views are matched as objects, not by equals.
     */
    public final IdentityHashMap<View, List<Animator>> animatorsByView = new IdentityHashMap<>();

    /**
     * The set's duration applies to both children, while repeat settings go on the children
     * because AnimatorSet has no repeat count; the start delay runs once before the first cycle.
     * Example: duration 0.05 gives 50 ms, raised to 100.
     */
    public static AnimatorSet createScaleAnimator(View v, LoopAnimation anim) {
        ObjectAnimator sx = ObjectAnimator.ofFloat(v, View.SCALE_X, 1f, 1.08f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(v, View.SCALE_Y, 1f, 1.08f);
        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.playTogether(sx, sy);
        scaleSet.setStartDelay(anim.startDelay * 1000L);
        scaleSet.setDuration(Math.max(100L, (long) (anim.duration * 1000.0F)));
        sx.setRepeatCount(anim.repeatCount < 0 ? ObjectAnimator.INFINITE : anim.repeatCount);
        sy.setRepeatCount(anim.repeatCount < 0 ? ObjectAnimator.INFINITE : anim.repeatCount);
        sx.setRepeatMode(ObjectAnimator.REVERSE);
        sy.setRepeatMode(ObjectAnimator.REVERSE);
        return scaleSet;
    }

    public final void playLoopAnimation(View view, LoopAnimation anim) {
        if (anim == null || TextUtils.isEmpty(anim.animationId)) return;

        try {
            // cancel old
            cancelForView(view);

            // Upper-casing makes animation ids case-insensitive.
            final String type = anim.animationId.toUpperCase();
            Animator a;

            switch (type) {
                case "PULSE":
                    a = createScaleAnimator(view, anim);
                    break;

                case "HIGHLIGHT":
                case "GLOW":
                    // Alpha dips to 0.6 and returns within each cycle, so the restarting repeats
                    // show no jump.
                    a = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.6f, 1f);
                    a.setStartDelay(anim.startDelay * 1000L);
                    a.setDuration(Math.max(100L, (long) (anim.duration * 1000.0F)));
                    ((ObjectAnimator) a).setRepeatCount(anim.repeatCount < 0 ? ObjectAnimator.INFINITE : anim.repeatCount);
                    ((ObjectAnimator) a).setInterpolator(new LinearInterpolator());
                    break;

                case "SHAKE":
                    float delta = Dips.dpToPx(8); // 位移 8dp

                    // If dpToPx(8) returns 16, the view moves through 0, -16, 16, -8, 8 and back
                    // to 0.
                    a = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                            0f, -delta, delta, -delta / 2, delta / 2, 0f);
                    a.setStartDelay(anim.startDelay * 1000L);
                    a.setDuration(Math.max(100L, (long) (anim.duration * 1000.0F)));
                    ((ObjectAnimator) a).setRepeatCount(anim.repeatCount < 0 ? ObjectAnimator.INFINITE : anim.repeatCount);
                    ((ObjectAnimator) a).setInterpolator(new LinearInterpolator());
                    break;

                // Reached after cancelForView, so an unknown id still stops the view's previous
                // loop.
                default:
                    // Unknown → ignore
                    return;
            }

            // cancelForView already removed this view's entry, so the list built here holds only
            // the new animator.
            List<Animator> list = animatorsByView.get(view);

            if (list == null) {
                list = new ArrayList<>(1);
                animatorsByView.put(view, list);
            }

            list.add(a);
            a.start();

        } catch (Exception e) {
            // 不抛任何异常，没有任何日志
        }
    }

    public final void cancelAll() {
        try {
            for (List<Animator> list : animatorsByView.values()) {
                for (Animator a : list) {
                    // Cancel leaves the property at the value it had reached; the guard keeps one
                    // failure from skipping the rest.
                    try { a.cancel(); } catch (Exception ignore) {}
                }
                list.clear();
            }
            animatorsByView.clear();
        } catch (Exception ignore) { }
    }

    public final void cancelForView(View view) {
        try {
            List<Animator> list = animatorsByView.remove(view);
            if (list != null) {
                for (Animator a : list) {
                    try { a.cancel(); } catch (Exception ignore) {}
                }
            }
            // Also stops any legacy view Animation, which the tracked Animators do not cover.
            view.clearAnimation();
        } catch (Exception ignore) {}
    }
}

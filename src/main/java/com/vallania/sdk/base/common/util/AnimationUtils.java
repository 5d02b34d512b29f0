/*
 * Starts and stops looping attention animations on a View, storing the running animator in the
 * view's tag under R.id.tag_zm_view_anim. playAnim calls stopAnim before starting either
 * animation, so a view carries at most one of these animators and a later stopAnim can find and
 * cancel it. Failures are logged, not thrown.
 */
package com.vallania.sdk.base.common.util;

import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * 动画工具类，管理和播放View动画
 * */
public abstract class AnimationUtils {

    /**
     * anim_type 1 plays a shake and 2 a pulsing scale; any other value does nothing and leaves a
     * running animation in place.
     */
    public static void playAnim(final View view, int anim_type) {
        //震动动画
        if (anim_type == 1) {
            if (view == null) {
                return;
            }
            try {
                AnimationUtils.stopAnim(view);
                // Amplitudes in dp, converted to pixels, decreasing from 8 to 2 so the shake dies
                // out.
                int radius12 = Dips.dpToPx(8);
                int radius10 = Dips.dpToPx(6);
                int radius8 = Dips.dpToPx(4);
                int radius6 = Dips.dpToPx(2);
                // The view stays still for the first 85% of each 4500 ms cycle (3825 ms), then
                // swings left and right every 2% (90 ms) during the last 675 ms and returns to 0
                // before the next repeat.
                Keyframe kf0 = Keyframe.ofFloat(0f, 0);
                Keyframe kf1 = Keyframe.ofFloat(.85f, 0);
                Keyframe kf2 = Keyframe.ofFloat(.87f, -radius12);
                Keyframe kf3 = Keyframe.ofFloat(.89f, radius12);
                Keyframe kf4 = Keyframe.ofFloat(.91f, -radius10);
                Keyframe kf5 = Keyframe.ofFloat(.93f, radius10);
                Keyframe kf6 = Keyframe.ofFloat(.95f, -radius8);
                Keyframe kf7 = Keyframe.ofFloat(.97f, radius8);
                Keyframe kf8 = Keyframe.ofFloat(.99f, -radius6);
                Keyframe kf9 = Keyframe.ofFloat(1f, 0);
                PropertyValuesHolder holder = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                        kf0, kf1, kf2, kf3, kf4, kf5, kf6, kf7, kf8, kf9);
                ObjectAnimator shakeAnim = ObjectAnimator.ofPropertyValuesHolder(view, holder);
                shakeAnim.setDuration(4500);
                shakeAnim.setRepeatCount(ValueAnimator.INFINITE);
                // A linear interpolator keeps keyframe fractions equal to elapsed time, so the
                // timings above hold.
                shakeAnim.setInterpolator(new LinearInterpolator());
                view.setTag(R.id.tag_zm_view_anim, shakeAnim);
                shakeAnim.start();
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("startShakeAnim Failed: ", e));
            }
        }
        //呼吸动画
        else if (anim_type == 2) {
            if (view == null) {
                return;
            }
            try {
                AnimationUtils.stopAnim(view);

                // The breath animation scales the view from 1.0 to 1.1 on both axes.
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, 1.1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 1.1f);

                // 创建一个AnimatorSet来组合上面两个动画
                AnimatorSet breathAnim = new AnimatorSet();
                breathAnim.playTogether(scaleX, scaleY);
                // The set's 500 ms duration is applied to both children, so one grow or shrink
                // takes 500 ms.
                breathAnim.setDuration(500);
                breathAnim.setInterpolator(new AccelerateDecelerateInterpolator());

                // 设置无限循环和反向
                scaleX.setRepeatCount(ValueAnimator.INFINITE);
                // Repeat is set on each child because AnimatorSet has no repeat count of its own;
                // REVERSE makes the scale go back down, giving a 1 s pulse.
                scaleX.setRepeatMode(ValueAnimator.REVERSE);
                scaleY.setRepeatCount(ValueAnimator.INFINITE);
                scaleY.setRepeatMode(ValueAnimator.REVERSE);

                view.setTag(R.id.tag_zm_view_anim, breathAnim);
                breathAnim.start();
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AnimationUtils] startBreathAnim Failed: ", e));
            }
        }
    }

    /**
     * Cancels whichever animator type the tag holds and drops its listeners and target so it no
     * longer references the view. It then clears the tag and resets scale to 1; a view with no
     * stored animator just has its tag cleared and scale reset.
     */
    public static void stopAnim(View view) {
        if (view == null) {
            return;
        }
        try {
            Object animator = view.getTag(R.id.tag_zm_view_anim);
            if (animator != null && animator instanceof AnimatorSet) {
                AnimatorSet animSet = (AnimatorSet) animator;
                animSet.cancel();
                animSet.removeAllListeners();
                animSet.setTarget(null);
            }
            if (animator != null && animator instanceof ObjectAnimator) {
                ObjectAnimator objectAnimator = (ObjectAnimator) animator;
                objectAnimator.cancel();
                objectAnimator.removeAllListeners();
                objectAnimator.setTarget(null);
            }
            view.setTag(R.id.tag_zm_view_anim, null);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AnimationUtils] stopAnim Failed: ", e));
        }
    }
}

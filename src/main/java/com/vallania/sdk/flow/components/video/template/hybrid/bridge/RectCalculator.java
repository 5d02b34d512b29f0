/*
 * Reports a child view's position inside a parent view, plus its size, as a text object literal
 * with unquoted keys, such as {x:30,y:12,width:320,height:180}.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public abstract class RectCalculator {

    @NonNull
    public static String calculate(@Nullable View parent, @Nullable View child, int videoWidth, int videoHeight) {
        // With no child, the origin and the given video size are reported.
        int x = 0;
        int y = 0;
        int width = videoWidth;
        int height = videoHeight;
        if (child != null) {
            int totalX = 0;
            int totalY = 0;
            View iter = child;
            // Sums each view's left and top while walking up, stopping before parent or at a
            // non-View parent. A child at left 10 in a container at left 20 under parent gives
            // x=30; if parent is not an ancestor, the sum runs to the root.
            while (iter != null && iter != parent) {
                totalX += iter.getLeft();
                totalY += iter.getTop();
                ViewParent p = iter.getParent();
                iter = (p instanceof View) ? (View) p : null;
            }
            x = Math.max(0, totalX);
            y = Math.max(0, totalY);
            width = Math.max(0, child.getWidth());
            height = Math.max(0, child.getHeight());
        }

        return String.format(
                Locale.US,
                "{x:%d,y:%d,width:%d,height:%d}", x, y, width, height);
    }
}

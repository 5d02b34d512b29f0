/*
 * Finds the Activity that hosts a view by walking up from its direct parent, not the view itself,
 * and returning the first ancestor whose context is an Activity.
 */
package com.vallania.sdk.flow.components.helper;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

public abstract class ViewActivityUtils {

    public static Activity findActivity(View view) {
        if (view == null) {
            return null;
        }
        try {
            // 从父视图开始查找
            ViewParent parent = view.getParent();
            if (parent == null) {
                return null;
            }

            // 向上查找父视图（设置最大层数，避免无限循环）
            int maxDepth = 30;
            int depth = 0;
            do {
                if (depth >= maxDepth) {
                    return null;
                }
                if (!(parent instanceof View)) {
                    return null;
                }
                View parentView = (View) parent;
                // Each context gets a direct instanceof check, so a context that only wraps an
                // Activity does not match. Null is returned at a non-View parent, after 30
                // ancestors, or on any exception.
                if (parentView.getContext() instanceof Activity) {
                    return (Activity) parentView.getContext();
                }
                parent =  parentView.getParent();
                depth++;
            } while (parent instanceof View);
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Walks up the view hierarchy and returns the first ancestor's context that is an Activity, or
 * null when none is found or anything throws.
 */
package com.vallania.sdk.flow.components.helper;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

/**
 * 用于从View获取关联的Activity
 */
public abstract class ActivityFinder {
    public static Activity findActivity(View view) {
        if (view == null) return null;
        try {
            ViewParent parent = view.getParent();
            if (parent == null) return null;
            View current = (View) parent;
            // The search starts at the parent, not the view itself, and stops after 30 ancestors.
            // A context that only wraps an Activity does not match.
            for (int i = 0; i < 30; i++) {
                if (current.getContext() instanceof Activity) {
                    return (Activity) current.getContext();
                }
                if (!(current.getParent() instanceof View)) break;
                current = (View) current.getParent();
            }
        } catch (Exception ignored) {}
        return null;
    }
}

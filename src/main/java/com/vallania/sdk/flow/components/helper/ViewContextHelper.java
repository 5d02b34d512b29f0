/*
 * Finds the Activity hosting a view by walking up its parent chain and returning the first
 * ancestor whose context is an Activity.
 */
package com.vallania.sdk.flow.components.helper;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

public abstract class ViewContextHelper {
    public static Activity findActivity(View adView) {
        if (adView == null) return null;
        try{
            // The view's own context is never checked; the search starts at its parent.
            ViewParent parent = adView.getParent();
            if (parent == null) return null;

            // The depth cap bounds the walk to 30 ancestors, and null is returned if none matches.
            // The walk also stops early when it reaches a parent that is not a View.
            int MAX_LEVEL = 30;
            for (int level = 0; level < MAX_LEVEL; level++) {
                if (!(parent instanceof View)) return null;

                View viewParent = (View) parent;
                if (viewParent.getContext() instanceof Activity) {
                    return (Activity) viewParent.getContext();
                }

                parent = viewParent.getParent();
                if (!(parent instanceof View)) return null;
            }
        }catch (Exception e){
            return null;
        }

        return null;
    }
}

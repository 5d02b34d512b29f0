/*
 * Shared view holder for banner containers. inflateRootView must be called first: it inflates the
 * given layout with the application context, then looks up the logo, close and not-interested
 * views, and finally the closed-state and close-reason views. The show methods switch the
 * visibility of those views, and closeBanner combines the closed state with an onAdClose dispatch.
 * Every view field may be null, so every method checks before touching it, and detachView later
 * removes the root view from whatever parent it was added to.
 */
package com.vallania.sdk.flow.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;

/**
 * Base class for banner containers that provides common functionality for all banner types
 */
public abstract class BaseBannerContainer {

    /**
     * Supplies the listener that closeBanner uses to dispatch onAdClose; it may be null.
     */
    public final ComponentContext componentContext;

    /**
     * Inflated without a parent, so the owning component must add it to its own view; detachView
     * undoes that.
     */
    public View rootView;

    /**
     * findViewById returns null when the layout has no such id, so each of these fields may stay
     * null for a given layout.
     */
    public ImageView logoView;
    public ImageView closeView;
    public TextView notInterestedText;
    /**
     * Filled in by initCloseViews, which returns without doing anything until rootView exists.
     */
    public View closedView;
    public View closeReasonView;
    public View closeReasonBackView;

    public BaseBannerContainer(ComponentContext componentContext) {
        this.componentContext = componentContext;
    }

    public final void inflateRootView(int layoutRes) {
        // A missing application context or a null inflation result both raise an exception, which
        // is logged and then rethrown.
        try {
            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                throw new Exception("context is null");
            }
            rootView = LayoutInflater.from(context).inflate(layoutRes, null, false);
            if (rootView == null) {
                throw new Exception("rootView is null");
            }
            logoView = rootView.findViewById(R.id.banner_right_top_logo);
            closeView = rootView.findViewById(R.id.banner_close);
            notInterestedText = rootView.findViewById(R.id.tv_close_not_interested);
            initCloseViews();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BaseBannerContainer] initRootView Failed: ", e));
            // The original exception is rethrown unchanged, so a caller such as a component's load
            // sees the real cause instead of getting a container with no views.
            throw BaseBannerContainer.<RuntimeException>sneakyThrow(e);
        }
    }

    public final void initCloseViews() {
        if (rootView == null) {
            return;
        }

        try {
            closedView = rootView.findViewById(R.id.bannerClosedView);
            closeReasonView = rootView.findViewById(R.id.closeReasonView);
            closeReasonBackView = rootView.findViewById(R.id.iv_close_reason_back);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BaseBannerContainer] initCloseView Failed: ", e));
        }
    }

    /**
     * Fixed at false for banners; the fullscreen base returns true instead.
     */
    public final boolean isFullscreen() {
        return false;
    }

    public final void closeBanner() {
        try {
            // The closed view is shown before onAdClose is dispatched, and a null context or
            // listener skips only the dispatch.
            showClosedView();
            if (componentContext != null) {
                if (componentContext.listener != null) {
                    componentContext.listener.dispatchCallback("onAdClose", null);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BaseBannerContainer] onCloseBanner Failed: ", e));
        }
    }

    public final void showCloseView() {
        if (closeView != null) {
            closeView.setVisibility(View.VISIBLE);
        }
    }

    public final void showCloseReasonView() {
        if (closeReasonView != null) {
            closeReasonView.setVisibility(View.VISIBLE);
        }
    }

    public final void showClosedView() {
        // Hides the close-reason picker and shows the closed state in its place.
        if (closeReasonView != null) {
            closeReasonView.setVisibility(View.GONE);
        }
        if (closedView != null) {
            closedView.setVisibility(View.VISIBLE);
            // Registering a listener makes the view clickable, so taps on the closed view are
            // consumed here rather than reaching the ad views beneath it.
            closedView.setOnClickListener((View.OnClickListener) v -> {
                //Does not respond to clicks
            });
        }
    }
    
    public final ImageView getCloseView() {
        return closeView;
    }
    
    public final void detachView() {
        try {
            if (rootView == null) {
                return;
            }
            
            // Only a ViewGroup parent can remove a child; a view that was never attached has no
            // parent, so repeat calls do nothing.
            ViewParent parent = rootView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BaseBannerContainer] destroy Failed: ", e));
        }
    }

    // Rethrows the original exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked and erased, so a checked exception passes
        // through at runtime while the compiler treats the method as throwing an unchecked type.
        throw (T) thrown;
    }
}

/*
 * Inflates the banner layout from the app-wide context and holds its parts: the root view, the
 * WebView container, the close button and two overlay panels, one for a close reason and one shown
 * once the banner is closed. The constructor looks up these views, wires the overlay clicks
 * through initCloseViews, then sets the top-right logo's visibility from the reward config for the
 * flow's ad unit. showBannerClosedView swaps the reason panel for the closed panel, and the back
 * button hides both. destroy detaches the root view from its parent.
 */
package com.vallania.sdk.flow.components.banner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.AdParams;
import com.vallania.sdk.base.common.ContextProvider;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.RewardConfigProvider;
import com.vallania.sdk.flow.context.AdContext;
import com.vallania.sdk.mobileads.adflow.AdFlowModel;

/**
 * <p>Manages the banner view hierarchy including:
 * <ul>
 *   <li>View instantiation and inflation</li>
 *   <li>Banner container lifecycle</li>
 *   <li>Close button handling</li>
 *   <li>Logo visibility</li>
 * </ul>
 */
public final class BannerViewContainer implements BannerHost {
    /** Reference to the ad context for configuration access. */
    public final AdContext adContext;

    /** View for showing close reason. */
    public View closeReasonView;

    /** Child view displayed when banner is closed. */
    public View bannerClosedView;

    /** Root view of the banner container. */
    public final View rootView;

    /** Container for the WebView content. */
    public final FrameLayout webViewContainer;

    /** Close button for the banner. */
    public final ImageView closeButton;

    /**
     * If there is no context or a view lookup or cast fails, the exception is logged and rethrown
     * unchanged. If inflation yields null, the constructor returns early with every view field
     * null and the overlay and logo steps skipped, so callers must handle null views.
     */
    public BannerViewContainer(AdContext adContext) {
        this.adContext = adContext;
        ImageView imageView2;
        try {
            Context a2 = ContextProvider.getInstance().getContext();
            if (a2 == null) {
                throw new Exception("context is null");
            }
            // The layout is inflated with no parent and attachToRoot false, so whoever uses the
            // container must add rootView to a layout itself.
            this.rootView = LayoutInflater.from(a2).inflate(R.layout.zm_banner_view_layout, null, false);
            View view = this.rootView;
            if (view == null) {
                this.webViewContainer = null;
                this.closeButton = null;
                return;
            }
            this.webViewContainer = (FrameLayout) view.findViewById(R.id.banner_webview_container);
            this.closeButton = (ImageView) this.rootView.findViewById(R.id.banner_close);
            // This must run after rootView is assigned, because initCloseViews reads it and
            // returns early when it is null.
            initCloseViews();
            imageView2 = (ImageView) this.rootView.findViewById(R.id.banner_right_top_logo);
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, BannerLogFormatter.format("    >> [BannerViewContainer] initViews Failed: ", e));
            throw sneakyThrow(e);
        }
        if (imageView2 == null) {
            return;
        }
        int logoVisibility;
        try {
            // A missing or wrongly typed "default_ad_model" attribute, or a failing config lookup,
            // falls through to the catch below.
            AdFlowModel adFlowModel = (AdFlowModel) adContext.getAttribute("default_ad_model");
            String adUnitId = adFlowModel.getAdUnitId();
            AdParams adParams = AdParams.of(adFlowModel.adFormat);
            // A showLogo of 1 gives VISIBLE; any other value, such as 0 or 2, gives GONE.
            logoVisibility = RewardConfigProvider.INSTANCE.getConfig(adParams, adUnitId).showLogo == 1
                    ? View.VISIBLE : View.GONE;
        } catch (Exception e) {
            // the logo stays visible when the setting can't be read
            logoVisibility = View.VISIBLE;
        }
        try {
            imageView2.setVisibility(logoVisibility);
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, BannerLogFormatter.format("    >> [BannerViewContainer] initViews Failed: ", e));
            throw sneakyThrow(e);
        }
    }

    /**
     * Any of these lookups may return null, so every field use and listener is guarded. Calling
     * this again re-reads both panel fields and replaces the listeners.
     */
    public final void initCloseViews() {
        if (this.rootView == null) {
            return;
        }
        this.bannerClosedView = this.rootView.findViewById(R.id.bannerClosedView);
        View view = this.rootView.findViewById(R.id.closeReasonView);
        this.closeReasonView = view;
        if (view != null) {
            // A listener, even an empty one, makes the panel clickable, so taps on it are consumed
            // and do not reach the banner beneath.
            view.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view2) {
                    // do nothing
                }
            });
        }
        View findViewById = this.rootView.findViewById(R.id.iv_close_reason_back);
        if (findViewById != null) {
            // The back button hides both overlay panels and returns to the plain banner.
            findViewById.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view2) {
                    // The fields are read when the click happens, so the listener sees whatever
                    // initCloseViews last assigned.
                    View view3 = closeReasonView;
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                    View view4 = bannerClosedView;
                    if (view4 != null) {
                        view4.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Hides the reason panel and shows the closed panel; panels missing from the layout are
     * skipped.
     */
    public final void showBannerClosedView() {
        View view = this.closeReasonView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        View view2 = this.bannerClosedView;
        if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
            // As with the reason panel, the empty listener makes the closed panel consume taps.
            this.bannerClosedView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view3) {
                    // do nothing
                }
            });
        }
    }

    /**
     * Returns quietly when there is no root view or it has no parent. The view is removed only
     * from a ViewGroup parent, and any exception is logged rather than thrown.
     */
    public final void destroy() {
        ViewParent parent;
        try {
            View view = this.rootView;
            if (view == null) {
                return;
            }
            parent = view.getParent();
            if (parent == null) {
                return;
            }
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this.rootView);
            }
        } catch (Exception e) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, BannerLogFormatter.format("    >> [BannerViewContainer] destroy Failed: ", e));
        }
    }

    // rethrows the original exception unchanged; the constructor declares no checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

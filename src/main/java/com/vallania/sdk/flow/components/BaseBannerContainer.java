/*
 * Builds a banner's view tree from a layout resource using the context held by AppContextHolder.
 * It keeps references to the logo, close button, "not interested" text and the closed and
 * close-reason panels, and switches their visibility as the banner is closed. inflateRootView must
 * run first, because initCloseView and the show methods do nothing while their fields are null.
 * closeBanner shows the closed panel and then tells the owner through the callback field, while
 * destroy detaches the root view from the ViewGroup that holds it.
 */
package com.vallania.sdk.flow.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.callback.DefaultImageCallback;

import lombok.SneakyThrows;

/**
 * Banner UI container.
 * Manages the root view, close button and close reason view.
 */
public abstract class BaseBannerContainer {

    /**
     * Null until inflateRootView succeeds; it is inflated without a parent, so the caller has to
     * add it to a container.
     */
    public View rootView;
    public ImageView closeButton;
    public View closedView;
    public View closeReasonView;
    public View closeReasonBackView;
    public TextView notInterestedText;
    public ImageView rightTopLogo;


    /**
     * Owner-side hooks: closeBanner fires onClose, and nothing in this class calls onApiCall.
     */
    public interface BannerContainerCallback {
        void onClose();
        void onApiCall(ApiCallConfig config, DefaultImageCallback callback);
    }

    /**
     * May stay null; closeBanner checks it before calling onClose.
     */
    public BannerContainerCallback callback;

    @SneakyThrows
    public final void inflateRootView(int layoutResId) {
        try {
            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                throw new Exception("context is null");
            }
            // With a null parent and attachToRoot false, the layout's own root is returned
            // unattached, without parent layout params.
            rootView = LayoutInflater.from(context).inflate(layoutResId, null, false);
            if (rootView == null) {
                throw new Exception("rootView is null");
            }
            // findViewById returns null for an id the layout lacks, so each of these fields can be
            // null; the show methods guard against that.
            rightTopLogo = rootView.findViewById(R.id.banner_right_top_logo);
            closeButton = rootView.findViewById(R.id.banner_close);
            notInterestedText = rootView.findViewById(R.id.tv_close_not_interested);
            // Runs last because it reads the rootView assigned above.
            initCloseView();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [BaseBannerContainer] initRootView Failed: ", e));
            throw e;
        }
    }

    /**
     * If it is called before inflation it returns early and leaves the three close views null.
     */
    public final void initCloseView() {
        try {
            if (rootView == null) return;
            closedView = rootView.findViewById(R.id.bannerClosedView);
            closeReasonView = rootView.findViewById(R.id.closeReasonView);
            closeReasonBackView = rootView.findViewById(R.id.iv_close_reason_back);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [BaseBannerContainer] initCloseView Failed: ", e));
        }
    }


    public final View getRootView() { return rootView; }
    public final ImageView getCloseButton() { return closeButton; }

    public final void showCloseButton() {
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The reason panel is hidden before the closed panel is shown, so this method never leaves
     * both visible.
     */
    public final void showClosedView() {
        if (closeReasonView != null) {
            closeReasonView.setVisibility(View.GONE);
        }
        if (closedView != null) {
            closedView.setVisibility(View.VISIBLE);
            // 给 ClosedView 拦截触摸事件，防止下层的内容视图被点穿
            closedView.setOnClickListener(v -> {
                // 拦截空点击，阻止 MotionEvent 向下传递
            });
        }
    }

    public final void showCloseReasonView() {
        if (closeReasonView != null) {
            closeReasonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always false for banners, while BaseFullscreenContainer returns true, so the two container
     * kinds can be told apart.
     */
    public final boolean isFullscreen() {
        return false;
    }

    /**
     * The view switches before onClose, so the closed state is already showing when the owner
     * reacts; an exception from either step is logged and not rethrown.
     */
    public final void closeBanner() {
        try {
            showClosedView();
            if (callback != null) {
                callback.onClose();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [BaseBannerContainer] onCloseBanner Failed: ", e));
        }
    }

    /**
     * Only detaches rootView; the cached view fields keep their references, and failures are
     * logged and swallowed.
     */
    public final void destroy() {
        try {
            if (rootView == null) return;
            ViewParent parent = rootView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [BaseBannerContainer] destroy Failed: ", e));
        }
    }
}

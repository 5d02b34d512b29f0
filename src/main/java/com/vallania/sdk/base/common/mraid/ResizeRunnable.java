/*
 * Applies an MRAID resize. The web view gets a width by height box at the given left and top
 * margins, and a transparent 32dp close area sits at its own margins. Both live inside the
 * RelativeLayout resizeContainer. The first resize builds that container and inserts it into the
 * given container, and later resizes only update the two children's layout params. Each run
 * reports Resized (4) and refreshes the ad view state.
 */
package com.vallania.sdk.base.common.mraid;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vallania.sdk.base.common.mraid.utils.Utils;

public final class ResizeRunnable implements Runnable {

    public final MraidCommandHandler presenter;

    /**
     * These go straight into RelativeLayout.LayoutParams and setMargins, so they are pixels
     * relative to resizeContainer.
     */
    public final int width;
    public final int height;
    public final int marginLeft;
    public final int marginTop;
    /**
     * Offset of the 32dp close area inside resizeContainer, set apart from the web view's margins.
     */
    public final int closeMarginLeft;
    public final int closeMarginTop;

    public final MraidBridge state;

    /**
     * Parent that receives resizeContainer on the first resize only.
     */
    public final ViewGroup container;

    public ResizeRunnable(MraidCommandHandler presenter, int width, int height,
                   int marginLeft, int marginTop,
                   int closeMarginLeft, int closeMarginTop,
                   MraidBridge state, ViewGroup container) {
        this.presenter = presenter;
        this.width = width;
        this.height = height;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.closeMarginLeft = closeMarginLeft;
        this.closeMarginTop = closeMarginTop;
        this.state = state;
        this.container = container;
    }

    @Override
    public final void run() {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, height);
        rlp.setMargins(marginLeft, marginTop, 0, 0);
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(
                Utils.dpToPx(32), Utils.dpToPx(32));
        closeLp.setMargins(closeMarginLeft, closeMarginTop, 0, 0);
        // A null resizeContainer means the ad is not resized yet, so the view tree is built.
        // Otherwise only the layouts change.
        if (presenter.controller.resizeContainer == null) {
            ViewGroup containerParent =
                    (ViewGroup) presenter.controller.webView.getParent();
            if (containerParent != null) {
                containerParent.removeView(presenter.controller.webView);
            }

            // The close area is an invisible view, so only its position decides where a tap closes
            // the ad.
            presenter.controller.closeArea = new View(presenter.controller.getContext());
            presenter.controller.closeArea.setBackgroundColor(Color.TRANSPARENT);
            presenter.controller.closeArea.
                    setOnClickListener(new ResizeCloseClickListener(ResizeRunnable.this));

            presenter.controller.resizeContainer = new RelativeLayout(presenter.controller.getContext());
            presenter.controller.resizeContainer.addView(presenter.controller.webView, rlp);
            presenter.controller.resizeContainer.addView(presenter.controller.closeArea, closeLp);

            ViewGroup.LayoutParams adViewLayoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // It is inserted at index 0 and then brought to the front, so it draws above the
            // container's other children.
            container.addView(presenter.controller.resizeContainer, 0, adViewLayoutParams);
            container.bringChildToFront(presenter.controller.resizeContainer);
        } else {
            presenter.controller.resizeContainer.updateViewLayout(presenter.controller.webView, rlp);
            presenter.controller.resizeContainer.updateViewLayout(presenter.controller.closeArea, closeLp);
        }
        presenter.controller.setViewState(state, 4, true);
        presenter.controller.updateState();
    }
}

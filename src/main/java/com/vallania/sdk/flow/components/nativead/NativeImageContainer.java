/*
 * Holds the views of a native image ad and wires clicks on the image and on any extra click views
 * to a presenter, which destroy later clears along with those listeners and the image.
 */
package com.vallania.sdk.flow.components.nativead;

import android.view.View;
import android.widget.ImageView;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.flow.components.IAdContainer;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.util.List;

public final class NativeImageContainer implements IAdContainer {

    public View rootView;
    public View adView;
    public ImageView imageView;
    public DisclaimerView disclaimerView;
    public NativeImagePresenter presenter;
    public List clickViews;

    /**
     * The presenter is stored even when rootView is null, but then no listener is attached. Each
     * click view gets its own listener instance.
     */
    public final void setupClickListeners(NativeImagePresenter presenter) {
        this.presenter = presenter;
        if (rootView == null) return;
        try {
            if (imageView != null) {
                imageView.setOnClickListener(new ImageClickListener(this));
            }
            if (clickViews != null && !clickViews.isEmpty()) {
                for (View v : (List<View>) clickViews) {
                    if (v != null) {
                        v.setOnClickListener(new ClickableViewListener(this));
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeImageContainer] setupClickListeners Failed: ", e));
        }
    }



    /** A native image ad has no close button: nothing to show. */
    @Override
    public final void showCloseButton() {
    }

    /**
     * Always null, matching the empty showCloseButton.
     */
    @Override
    public final ImageView getCloseButton() {
        return null;
    }

    @Override
    public final void destroy() {
        try {
            // Clearing the presenter first makes any listener still attached, including the
            // image's, do nothing on a later click.
            presenter = null;
            if (clickViews != null) {
                if (!clickViews.isEmpty()) {
                    for (View v : (List<View>) clickViews) {
                        if (v != null) {
                            v.setOnClickListener(null);
                        }
                    }
                }
                // The list is emptied after its listeners are removed, so the container no longer
                // holds those views.
                clickViews.clear();
            }

            // Drawable and background are dropped, but the image keeps its click listener.
            if (imageView != null) {
                imageView.setImageDrawable(null);
                imageView.setBackground(null);
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeImageContainer] destroy Failed: ", e));
        }
    }
}

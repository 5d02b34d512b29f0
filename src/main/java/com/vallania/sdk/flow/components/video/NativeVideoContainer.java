/*
 * Wires a native video ad's views to a VideoEventHandler: each view in clickViews and the video
 * container report template clicks, and the volume button toggles mute. setListener stores the
 * handler and attaches the listeners, so clickViews, volumeButton and container must be set before
 * it is called. destroy undoes this by dropping the handler, emptying the container and detaching
 * the click views. There is no close button or card here: showCloseButton does nothing, and
 * getCloseButton and getCardView return null.
 */
package com.vallania.sdk.flow.components.video;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.flow.components.helper.ActivityFinder;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.helper.TouchHelper;

import java.util.Iterator;
import java.util.List;

public final class NativeVideoContainer implements VideoContainer {
    public VideoEventHandler listener;
    public View adView;

    public View cardView;

    public FrameLayout container;

    public ImageView volumeButton;

    /**
     * Raw list whose elements are cast to View; a non-View element throws, and the surrounding
     * catch logs it and skips the rest of that setup or cleanup.
     */
    public List clickViews;

    public DisclaimerView disclaimer;

    /** The disclaimer menu button that opens the disclaimer. */
    public View disclaimerMenu;

    @Override
    public FrameLayout getContainer() {
        return container;
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void setMuted(boolean muted) {
        // A muted state shows the volume-off image as the button background; otherwise the
        // volume-up image is shown.
        if (volumeButton != null) {
            volumeButton.setBackgroundResource(
                    muted ? R.mipmap.vallania_ic_volume_off : R.mipmap.vallania_ic_volume_up
            );
        }
    }

    @Override
    public View getVolumeButton() {
        return volumeButton;
    }

    @Override
    public View getCardView() {
        return null;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
    }

    @Override
    public void setListener(VideoEventHandler listener) {
        this.listener = listener;
        setupClickListeners();
    }

    @Override
    public Activity getActivity() {
        if (adView != null) {
            return ActivityFinder.findActivity(adView);
        }
        return null;
    }

    @Override
    public void showCloseButton() {
    }

    @Override
    public ImageView getCloseButton() {
        return null;
    }

    @Override
    public void destroy() {
        try {
            // The handler is dropped first, so listeners still on the volume button and the
            // container do nothing if tapped after destroy.
            listener = null;
            if (container != null) {
                container.removeAllViews();
            }
            // Null entries are skipped when listeners are detached, and the list is then emptied
            // so a later setupClickListeners binds nothing.
            if (clickViews != null) {
                if (!clickViews.isEmpty()) {
                    for (Object view : clickViews) {
                        if (view != null) {
                            ((View) view).setOnClickListener(null);
                        }
                    }
                }
                clickViews.clear();
            }
            if (volumeButton != null) {
                volumeButton.setImageDrawable(null);
                volumeButton.setBackground(null);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [NativeVideoContainer] destroy Failed: ", e));
        }
    }

    public final void setupClickListeners() {
        // Each non-null click view reports a template click with -1, -1 through the handler, while
        // container taps take the separate onTemplateClick path straight to the presenter.
        try {
            if (clickViews != null && !clickViews.isEmpty()) {
                Iterator iterator = clickViews.iterator();

                while (iterator.hasNext()) {
                    View view = (View) iterator.next();
                    if (view != null) {
                        view.setOnClickListener((v) -> {
                                    if (listener != null) {
                                        listener.onTemplateClick(-1, -1);
                                    }
                                }
                        );
                    }
                }
            }

            // 音量按钮点击
            if (volumeButton != null) {
                volumeButton.setOnClickListener((v) -> {
                    if (listener != null) {
                        listener.toggleMute();
                    }
                });
            }

            if (container != null) {
                AdViewHelper.setClickListener(this::onTemplateClick, container);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [NativeVideoContainer] setupClickListeners Failed: ", e));
        }
    }

    public final void onTemplateClick(View view) {
        // Same sequence as the banner's onTemplateClick: the -1, -1 position is stored before
        // handleAdClick runs.
        if (listener != null) {
            TouchHelper.saveClickCoordinates(listener.presenter.componentContext, -1.0F, -1.0F);
            VideoPlayPresenter presenter = listener.presenter;
            presenter.handleAdClick("template_click", new TemplateClickListener(presenter, -1.0F, -1.0F));
        }
    }
}

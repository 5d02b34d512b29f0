/*
 * Inflates the 1205 video template, binds its icon and app info, and keeps the CTA banner's top
 * margin pinned to the bottom edge of the video header. bindTemplateFields starts the anchoring,
 * which registers a layout listener on the header and keeps the header, the banner and the
 * listener in fields. release must run to unregister that listener before those fields are
 * dropped.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.utils.weight.RoundedImageView;

public final class Template1205Layer extends BaseTemplateLayer {

    @Override
    public final int getLayoutResId(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.layout.layout_zm_template_1205_landscape
                : R.layout.layout_zm_template_1205 ;
    }

    @Override
    public final void bindTemplateFields(View root, FullscreenContainerInitConfig initConfig) {
        FullscreenContainerInitConfig.CtaConfig cfg = initConfig.ctaConfig;

        // The icon is rounded to radius 12 and loaded only when both the view and the CTA config
        // exist; a null config skips the icon but is still passed to bindAppInfo.
        RoundedImageView iconIv = root.findViewById(R.id.app_icon);
        if (iconIv != null && cfg != null) {
            iconIv.setCornerRadius(12);
            loadImage(iconIv, cfg.iconUrl);
        }
        TemplateViewBinder.bindAppInfo(root, cfg);
        // Anchoring runs after the fields are bound, and any failure inside it is logged rather
        // than thrown to the caller.
        anchorCtaBannerBelowHeader(root);
    }

    public View headerView;
    public View ctaBannerView;
    public View.OnLayoutChangeListener layoutChangeListener;

    public final void anchorCtaBannerBelowHeader(View root) {
        try {
            View header = root.findViewById(R.id.video_header_view);
            View cta    = root.findViewById(R.id.cta_banner);
            if (header == null || cta == null) return;

            this.headerView    = header;
            this.ctaBannerView = cta;
            // A factor of 0 makes the gap 0 px at every density, so the banner's target margin
            // equals the header's bottom edge.
            final int gap = (int) (0f * root.getResources().getDisplayMetrics().density);

            // Re-anchor the CTA banner whenever the header's vertical bounds change
            layoutChangeListener = (v, l, t, r, b, ol, ot, or, ob) -> {
                // Only vertical changes matter, so a relayout that moves the header sideways
                // leaves the margin alone; b is the new bottom, so a header going from 0..160 to
                // 0..200 sets the banner margin to 200.
                if (t != ot || b != ob) {
                    applyTopMargin(ctaBannerView, b, gap);
                }
            };
            header.addOnLayoutChangeListener(layoutChangeListener);
            // A bottom above 0 means the header has already been laid out, so the margin is
            // applied now; otherwise the listener sets it on the first layout pass.
            if (header.getBottom() > 0) {
                applyTopMargin(cta, header.getBottom(), gap);
            }
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template1205Layer] anchorCtaBannerBelowHeader Failed: ", t));
        }
    }

    /**
     * Sets v's top margin to headerBottom + gap; views whose params are not margin params are left
     * unchanged, and any error is swallowed.
     */
    public static void applyTopMargin(View v, int headerBottom, int gap) {
        if (v == null) return;
        try {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
                int target = headerBottom + gap;
                // Params are written only on a change, so a repeated call with the same bottom,
                // for example 200 twice, does not request another layout.
                if (mp.topMargin != target) {
                    mp.topMargin = target;
                    v.setLayoutParams(mp);
                }
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public final void release() {
        try {
            // The listener is removed while headerView still points at the header; clearing the
            // field first would leave it registered and keep this layer reachable from the header.
            if (headerView != null && layoutChangeListener != null) {
                headerView.removeOnLayoutChangeListener(layoutChangeListener);
            }
        } catch (Throwable ignored) {}
        layoutChangeListener = null;
        headerView = null;
        ctaBannerView = null;
        // The base release runs last, after this layer's own references are cleared.
        super.release();
    }
}

/*
 * Switches the landscape end card between a layout that shows the main image and a text-only
 * layout by writing directly into the owning layer's views and fields. Both state methods first
 * check the destroyed flag in the owner's templateState and return without changes once it is set,
 * then record the mode in owner.state. The image mode uses a bitmap already held in templateState;
 * the text-only mode and refresh hand blur work back to the owner.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vallania.sdk.ads.banner.ErrorMessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * 横屏模板状态控制器，实现 EndCardStateListener 接口。
 * 封装横屏模板（2601）的状态切换过程中对视图的直接操作。
 */
public final class LandStateController implements EndCardStateListener {

    public final EndCardLand2601Layer owner;

    public LandStateController(EndCardLand2601Layer owner) {
        this.owner = owner;
    }

    @Override
    public void showWithImageState() {
        try {
            if (owner.templateState.destroyed.get()) return;

            // State 0 marks the image mode; the text-only mode sets 1.
            owner.state = 0;

            if (owner.ctaContainer != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) owner.ctaContainer.getLayoutParams();
                if (params != null) {
                    // Against the info container's weight of 1 set below, the CTA container gets
                    // eight times its share of the weighted space.
                    params.weight = 8.0f;
                    owner.ctaContainer.setLayoutParams(params);
                }
            }

            if (owner.mainImageContainer != null) {
                owner.mainImageContainer.setVisibility(View.VISIBLE);
            }
            // Without a loaded bitmap the image container is still shown, but the image view is
            // left unchanged.
            if (owner.mainImage != null && owner.templateState.bitmap != null) {
                owner.mainImage.setImageBitmap(owner.templateState.bitmap);
                owner.mainImage.setVisibility(View.VISIBLE);
            }

            if (owner.infoContainer != null) {
                owner.infoContainer.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = owner.infoContainer.getLayoutParams();
                if (layoutParams instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) layoutParams).weight = 1.0f;
                    owner.infoContainer.setLayoutParams(layoutParams);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardLand2601Layer] showWithImageState Failed: ", e));
        }
    }

    @Override
    public void showTextOnlyState() {
        try {
            if (owner.templateState.destroyed.get()) return;
            owner.state = 1;
            owner.applyDefaultLayout();
            if (owner.infoContainer != null) {
                owner.infoContainer.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // 幂等操作，失败不影响其他逻辑
        }
        // Runs outside the try, so the blur is applied even if the layout steps throw; the early
        // return for a destroyed layer skips it.
        owner.applyBlurBackground();
    }

    @Override
    public void showIcon(Bitmap bitmap) {
        // No destroyed check here, so this still writes the bitmap after release.
        if (owner.blurBackground != null) {
            owner.blurBackground.setImageBitmap(bitmap);
            owner.blurBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refresh() {
        owner.applyBlurBackground();
    }

    @Override
    public Context getContext() {
        // Null when the root view has not been set.
        return owner.rootView != null ? owner.rootView.getContext() : null;
    }
}

/*
 * Holds the views of the native image layout and installs or removes their click listeners.
 * setupClickListeners stores the dispatcher and, only when containerView is set, attaches
 * listeners to the main image and to each non-null clickable view. destroy drops the dispatcher,
 * detaches the clickable views' listeners, empties their list and clears the image.
 */
package com.vallania.sdk.flow.components.nativead;

import android.view.View;
import android.widget.ImageView;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.flow.components.IAdContainer;

import java.util.List;

/**
 * 原生图片广告容器。
 * <p>
 * 该类实现了 {@link IAdContainer} 接口，持有原生图片广告的根视图、主图 ImageView、
 * 可点击视图以及免责声明（Disclaimer）相关视图，负责点击监听的设置与释放。
 * </p>
 */
public final class NativeImageContainer implements IAdContainer {

    /** 主广告图片显示控件。 */
    public ImageView imageView;

    /** 根布局容器视图。 */
    public View containerView;

    /** 可点击视图列表。 */
    public List clickableViews;

    /** 免责声明触发菜单视图。 */
    public View disclaimerMenu;

    /** 自定义免责声明详情视图。 */
    public DisclaimerView disclaimerView;

    /** 点击事件分发器。 */
    public NativeClickDispatcher clickDispatcher;

    /**
     * 为视图组件设置点击监听器。
     *
     * @param clickDispatcher 点击事件的分发处理器
     */
    public void setupClickListeners(NativeClickDispatcher clickDispatcher) {
        // The dispatcher is stored even when containerView is null and no listener gets attached.
        this.clickDispatcher = clickDispatcher;
        if (this.containerView != null) {
            try {
                if (this.imageView != null) {
                    this.imageView.setOnClickListener(new ImageClickListener(this));
                }
                // Null entries are skipped. An exception part-way leaves the earlier views wired
                // and is only logged.
                if (clickableViews != null && !clickableViews.isEmpty()) {
                    for (View view : (List<View>) clickableViews) {
                        if (view != null) {
                            view.setOnClickListener(new ClickableViewListener(this));
                        }
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        BannerLogFormatter.format("    >> [NativeImageContainer] setupClickListeners Failed: ", e));
            }
        }
    }

    /**
     * Each step checks for null, so this works even when setupClickListeners never ran or ran only
     * in part.
     */
    @Override
    public void destroy() {
        try {
            this.clickDispatcher = null;

            if (this.clickableViews != null) {
                if (!clickableViews.isEmpty()) {
                    for (View view : (List<View>) clickableViews) {
                        if (view != null) {
                            view.setOnClickListener(null);
                        }
                    }
                }
                // The list is emptied after its listeners are removed, so a second destroy finds
                // nothing to detach.
                this.clickableViews.clear();
            }

            if (this.imageView != null) {
                // Both the drawable and the background are cleared, so the image view no longer
                // references the loaded picture.
                this.imageView.setImageDrawable(null);
                imageView.setBackground(null);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [NativeImageContainer] destroy Failed: ", e));
        }
    }
}

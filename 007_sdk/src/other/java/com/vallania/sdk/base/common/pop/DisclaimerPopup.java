/*
 * Builds and shows a small focusable popup with an ad's disclosure text, placed to the left of an
 * anchor view. The constructor inflates the layout from the shared application context and fills
 * in the text. For type 0 it hides the About and Copy Link rows, and it wires the About row to
 * openClickUrl. showAt measures the inflated view and positions the window, and openClickUrl opens
 * the ad's copyLinkUrl in a browser and then dismisses the popup. Failures in each step are
 * swallowed or logged rather than thrown.
 */
package com.vallania.sdk.base.common.pop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.UrlAction;
import com.vallania.sdk.base.common.exception.SdkException;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.IntentLauncher;
import com.vallania.sdk.base.network.bean.Disclaimer;

/**
 * 披露窗口
 * */
public final class DisclaimerPopup extends PopupWindow {

    /**
     * Stays null when no context is available or inflation fails; showAt then throws inside its
     * try block and shows nothing.
     */
    public View contentView;
    /**
     * May be null; the constructor and openClickUrl check it before each use.
     */
    public final Disclaimer adInfo;

    public DisclaimerPopup(Disclaimer adInfo) {
        this.adInfo = adInfo;

        try {

            Context context = AppContextHolder.getInstance().getContext();
            // Returning here skips all view setup, so the popup gets no content view and no click
            // listener.
            if (context == null) return;

            contentView = LayoutInflater.from(context).inflate(R.layout.zm_disclaimer_pop, null);
            setContentView(contentView);

            // 设置宽高
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            // 外部可点击关闭窗口
            setOutsideTouchable(true);
            // 使popupWindow获取焦点
            setFocusable(true);

            // 设置 PopupWindow 背景为透明
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // 初始化视图
            TextView tvAdvertiserInfo = contentView.findViewById(R.id.tvAdvertiserInfo);
            // The text is set only when advertiserInfo is non-empty; otherwise the layout's own
            // text stays.
            if (adInfo != null && !TextUtils.isEmpty(adInfo.advertiserInfo)) {
                String text = adInfo.advertiserInfo;
                // 类型为 0 时追加 aboutText 内容
                if (adInfo.type == 0) {
                    text = text + "\n" + adInfo.aboutText;
                }
                tvAdvertiserInfo.setText(text);
            }

            View llAbout = contentView.findViewById(R.id.llAbout);
            View llCopyLink = contentView.findViewById(R.id.llCopyLink);
            // The rows stay visible when adInfo is null; only type 0 reduces the popup to its
            // text.
            if (adInfo != null && adInfo.type == 0) {
                llAbout.setVisibility(View.GONE); // 类型为 0 时，About 按钮不显示
                llCopyLink.setVisibility(View.GONE); // 类型为 0 时，Copy Link 按钮不显示
            }

            // About 按钮点击事件：打开链接
            llAbout.setOnClickListener(v -> {
                // The context is the one captured in the constructor, not the context of the
                // clicked view.
                openClickUrl(context, v);
            });

        } catch (Exception ignored) {
        }
    }

    /**
     * 调用此方法进行显示
     *
     * @param anchor 目标View
     */
    public final void showAt(View anchor) {

        try {

            // 计算弹窗位置
            int[] location = new int[2];
            // Window coordinates are what showAtLocation with NO_GRAVITY uses, so x and y are the
            // anchor's top-left corner in that window.
            anchor.getLocationInWindow(location);
            int x = location[0];
            int y = location[1];

            // 测量弹窗内容视图
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Measuring with unspecified specs gives the content's natural width before it is
            // shown. For example, an anchor at x = 500 and a 300 px wide popup give a left edge of
            // 500 - 300 - 20 = 180, which leaves a 20 px gap before the anchor, with the tops
            // aligned.
            int popupWidth = contentView.getMeasuredWidth();
            int xOffset = 20; // 左偏移量

            // 显示弹窗
            showAtLocation(anchor, Gravity.NO_GRAVITY, x - popupWidth - xOffset, y);

        } catch (Exception ignored) {
        }

    }

    // 在浏览器中打开链接
    public final void openClickUrl(Context context, View view) {

        // Does nothing when there is no link to open.
        if (adInfo != null && !TextUtils.isEmpty(adInfo.copyLinkUrl)) {
            try {
                Uri uri = Uri.parse(adInfo.copyLinkUrl);
                // A rejected URI throws here, so the catch below logs it the same way as a failed
                // launch.
                if (!UrlAction.OPEN_NATIVE_BROWSER.shouldTryHandlingUrl(uri)) {
                    throw new SdkException("Browser not support " + uri);
                }
                IntentLauncher.launchIntent(context, new Intent(Intent.ACTION_VIEW, uri), "");
                // The popup is dismissed only after the launch call returns; on any exception it
                // stays open and the failure is logged.
                dismiss();
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        BannerLogFormatter.format("  failed to click disclaimer, e = ", e));
            }
        }

    }

}

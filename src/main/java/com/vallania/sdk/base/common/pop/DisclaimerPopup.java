/*
 * Shows a small popup with advertiser disclosure details next to an anchor view. The constructor
 * inflates the layout from the application context and fills the text from the AdDisclosure. It
 * hides the about and copy-link rows when percent is 0. showAt measures the content and picks a
 * position beside the anchor. A tap on the about row calls openLink, which opens the advertiser
 * link and closes the popup.
 */
package com.vallania.sdk.base.common.pop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.UrlAction;
import com.vallania.sdk.base.common.exception.BrowserException;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ActivityLauncher;
import com.vallania.sdk.base.network.bean.AdDisclosure;

public final class DisclaimerPopup extends PopupWindow {
    public View contentView;
    public final AdDisclosure info;

    public DisclaimerPopup(AdDisclosure info) {
        this.info = info;

        try {
            Context context = AppContextHolder.getInstance().getContext();
            // Without a context, contentView stays null, and showAt then returns without showing
            // anything.
            if (context == null) return;
            contentView = LayoutInflater.from(context).inflate(R.layout.zm_disclaimer_pop, null);
            setContentView(contentView);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setOutsideTouchable(true);
            setFocusable(true);
            // The background is fully transparent (alpha 0), so only the inflated layout is
            // visible.
            setBackgroundDrawable(new ColorDrawable(0x00000000));
            TextView tvAdvertiserInfo = contentView.findViewById(R.id.tvAdvertiserInfo);
            // When percent is 0, the text is the erid, a newline, then info.text; otherwise it is
            // just the erid. A null info or empty erid leaves the layout's own text.
            if (info != null && !TextUtils.isEmpty(info.erid)) {
                String showText = info.erid;
                if (info.percent == 0) {
                    showText = info.erid + "\n" + info.text;
                }
                tvAdvertiserInfo.setText(showText);
            }
            View llAbout = contentView.findViewById(R.id.llAbout);
            View llCopyLink = contentView.findViewById(R.id.llCopyLink);

            if (info != null && info.percent == 0) {
                llAbout.setVisibility(View.GONE);
                llCopyLink.setVisibility(View.GONE);
            }
            llAbout.setOnClickListener(v -> {
                openLink(context, v);
            });
        } catch (Exception e){
        }
    }

    public final void showAt(View anchor) {
        try {
            if (contentView == null || anchor == null) return;
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            int anchorX = location[0];
            int anchorY = location[1];
            int anchorWidth = anchor.getWidth();
            int anchorHeight = anchor.getHeight();

            // The popup is not laid out yet, so it is measured unconstrained to get the natural
            // width and height used for placement below.
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int popWidth = contentView.getMeasuredWidth();
            int popHeight = contentView.getMeasuredHeight();

            int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = anchor.getResources().getDisplayMetrics().heightPixels;

            int targetX = anchorX;
            int targetY = anchorY;

            // 判断靠左还是靠右（简单规则：按锚点中心靠近左右边来判断）
            int imageCenterX = anchorX + anchorWidth / 2;
            int spaceXOffset = 20;

            // Example: with screen width 1080, an anchor at x 100 and width 200 has its centre at
            // 200, left of 540, so the popup goes to 100+200+20 = 320. An anchor at x 900 with
            // width 100 (centre 950) and a 300-wide popup gets 900-300-20 = 580.
            if (imageCenterX < screenWidth / 2) {
                // 显示在右侧
                targetX = anchorX + anchorWidth + spaceXOffset;
            } else {
                // 显示在左侧
                targetX = anchorX - popWidth - spaceXOffset;
            }

            // 控制不超出左右边界
            if (targetX + popWidth > screenWidth) {
                // The right edge is clamped first and the left edge second, so a popup wider than
                // the screen ends up at x 0.
                targetX = screenWidth - popWidth;
            }
            if (targetX < 0) {
                targetX = 0;
            }

            // 超出底部时改为与锚点底部对齐
            if (targetY + popHeight > screenHeight) {
                // Example: with screen height 1920, anchor y 1800, anchor height 60 and popup
                // height 200, 1800+200 exceeds 1920. So y becomes 1860-200 = 1660, and the popup's
                // bottom lines up with the anchor's bottom.
                targetY = anchorY + anchorHeight - popHeight;
            }
            if (targetY < 0) {
                targetY = 0;
            }

            // With NO_GRAVITY, the computed x and y are offsets from the top-left corner.
            showAtLocation(anchor, Gravity.NO_GRAVITY, targetX, targetY);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing for a null info or an empty link. The popup is dismissed only after a
     * successful launch. If OPEN_NATIVE_BROWSER declines the URI, a BrowserException is thrown. It
     * is logged along with any other failure, and the popup stays open.
     */
    public final void openLink(Context context, View v) {
        if (info != null && !TextUtils.isEmpty(info.aboutAdvertiserLink)) {
            try {
                Uri uri = Uri.parse(info.aboutAdvertiserLink);
                if (UrlAction.OPEN_NATIVE_BROWSER.shouldTryHandlingUrl(uri)) {
                    Intent campaignIntent = new Intent(Intent.ACTION_VIEW, uri);
                    ActivityLauncher.launch(context, campaignIntent, "");
                    dismiss();
                    return;
                }
                throw new BrowserException("Browser not support " + uri);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        VideoLogFormatter.concat("  failed to click disclaimer, e = ", e));
            }
        }
    }
}

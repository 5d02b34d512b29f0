/*
 * Builds and shows a small anchored popup that describes an ad's advertiser and, for non-zero
 * types, offers an "about" row that opens a web link. The constructor inflates the layout, fills
 * the text and wires the click handler. showAtAnchor then positions the already inflated view. A
 * click on the about row calls openLink, which dismisses the popup only after
 * ActivityLauncher.startActivity returns without throwing. The constructor and showAtAnchor
 * swallow their exceptions, while openLink logs its own, so none of them throw to the caller.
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
import com.vallania.sdk.base.common.ClickAction;
import com.vallania.sdk.base.common.exception.SdkException;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ActivityLauncher;
import com.vallania.sdk.base.network.bean.AdvertiserInfo;

import java.util.Map;

public final class DisclaimerPopup extends PopupWindow {

    /**
     * Read by both the constructor and openLink and may be null. In that case the text keeps its
     * layout default, and the about row stays visible but its click does nothing.
     */
    public final AdvertiserInfo adInfo;
    /**
     * Kept so showAtAnchor can measure it. It stays null if inflation failed, and showAtAnchor's
     * catch then quietly skips showing.
     */
    public View contentView;

    public DisclaimerPopup(Context context, AdvertiserInfo adInfo) {
        this.adInfo = adInfo;
        try {
            View contentView = LayoutInflater.from(context).inflate(R.layout.zm_disclaimer_pop, null);
            this.contentView = contentView;
            setContentView(contentView);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Being outside-touchable and focusable, together with the background drawable below,
            // lets a tap outside the popup dismiss it.
            setOutsideTouchable(true);
            setFocusable(true);
            // transparent background
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            //ad info view
            TextView tvAdvertiserInfo = contentView.findViewById(R.id.tvAdvertiserInfo);
            if (adInfo != null && !TextUtils.isEmpty(adInfo.description)) {
                String info = adInfo.description;
                // Type 0 shows the description, then a newline, then extraInfo.
                if (adInfo.type == 0) {
                    info = info + "\n" + adInfo.extraInfo;
                }
                tvAdvertiserInfo.setText(info);
            }
            //about us
            View llAbout = contentView.findViewById(R.id.llAbout);
            View llCopyLink = contentView.findViewById(R.id.llCopyLink);
            // Type 0 also hides the about and copy-link rows, so the about click handler attached
            // below cannot be reached for that type.
            if (adInfo != null && adInfo.type == 0) {
                llAbout.setVisibility(View.GONE);
                llCopyLink.setVisibility(View.GONE);
            }
            llAbout.setOnClickListener(v -> openLink(context, v));
        } catch (final Exception ignored) {
        }
    }

    public void showAtAnchor(View anchor) {
        try {
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            int x = location[0];
            int y = location[1];
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int w = contentView.getMeasuredWidth();
            // Places the popup to the left of the anchor, with its right edge 20 px short of the
            // anchor's left edge and the tops aligned in window coordinates. For example, an
            // anchor at x=500 and a measured width of 300 give x=180. Measuring with UNSPECIFIED
            // first is what gives getMeasuredWidth a value before the popup has been shown.
            showAtLocation(anchor, Gravity.NO_GRAVITY, (x - w) - 20, y);
        } catch (Exception ignored) {
        }
    }

    public void openLink(Context context, View anchor) {
        String landing_url;
        // With no about URL the click does nothing and the popup stays open.
        if (adInfo == null || TextUtils.isEmpty(adInfo.aboutUrl)) return;
        landing_url = adInfo.aboutUrl;
        try {
            Uri uri = Uri.parse(landing_url);
            Map intentMap = ActivityLauncher.intentMap;
            // Only URIs the native-browser action accepts are launched. Others throw, so the
            // shared catch logs them, and dismiss is skipped on any failure.
            if (ClickAction.OPEN_NATIVE_BROWSER.canHandle(uri)) {
                ActivityLauncher.startActivity(context, new Intent(Intent.ACTION_VIEW, uri), "");
            } else {
                throw new SdkException("Browser not support " + uri);
            }
            dismiss();

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "  failed to click disclaimer, e = " + e);
        }
    }
}

/*
 * Picks an extra view from the template data's accessory type and inflates it into the given
 * container: a viewer-count bar for type 1, or a coupon view for type 2. The viewer count comes
 * from a static counter in TemplateUtils, so it keeps rising across every call in the process.
 * Each method catches and logs its own exceptions.
 */
package com.vallania.sdk.flow.components.video.template;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravivan.sdk.ad.video.VideoErrorMessages;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.utils.weight.CouponView;

/**
 * Built-in CTA template rendering utility layer. Used to manage additional template display areas
 */
public abstract class TemplateAccessoryLayer {

    /**
     * Initializes additional elements (watching-together bar / coupon view) on the
     * template.
     *
     * @param templateContainer the additional template display container
     * @param templateData      template data
     */
    public static void initAccessory(FrameLayout templateContainer, TemplateData templateData) {
        try {
            Context context = templateContainer.getContext();
            // A null data object leaves the container empty.
            if (context == null || templateData == null) {
                return;
            }
            int accessoryType = templateData.getAccessoryType();
            // 1: watching-together bar, 2: coupon view
            if (accessoryType == 1) {
                initWatchingView(templateContainer, templateData);
            }
            if (accessoryType == 2) {
                initCouponView(templateContainer, templateData);
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, VideoErrorMessages.of("    >> [TemplateAccessoryLayer] init Failed: ", e));
        }
    }

    public static void initWatchingView(FrameLayout templateContainer, TemplateData templateData) {
        try {
            VallaniaLog.log(CUSTOM, "    >> [TemplatePendantLayer] initWatchingView");
            Context context = templateContainer.getContext();
            // Inflate view
            View watchingRoot = LayoutInflater.from(context).inflate(R.layout.layout_watching, templateContainer, true);
            // Dynamic viewer count
            TextView tvWatchCount = watchingRoot.findViewById(R.id.tvWatchCount);
            // The shared counter starts at 158 and grows by 0 to 199 per call. Example: 158 plus
            // 150 shows 308.
            int newCount = TemplateUtils.watchingCount.addAndGet(TemplateUtils.random.nextInt(200));
            if (newCount > 9999) {
                // Only the displayed number is capped at 9999; the stored counter keeps growing
                // past it.
                newCount = 9999;
            }
            tvWatchCount.setText(String.valueOf(newCount));
            // Watching text from the template data
            TextView tvWatch = watchingRoot.findViewById(R.id.tvWatch);
            String watchingText = templateData.getWatchingAdText();
            // Empty text keeps the layout's default label.
            if (!TextUtils.isEmpty(watchingText)) {
                tvWatch.setText(watchingText);
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, VideoErrorMessages.of("    >> [TemplateAccessoryLayer] initWatchingView Failed: ", e));
        }
    }

    public static void initCouponView(FrameLayout templateContainer, TemplateData templateData) {
        try {
            VallaniaLog.log(CUSTOM, "    >> [TemplatePendantLayer] initCouponView");
            Context context = templateContainer.getContext();
            // Inflate view
            View couponRoot = LayoutInflater.from(context).inflate(R.layout.layout_coupon_view, templateContainer, true);
            // Find CouponView
            CouponView couponView = couponRoot.findViewById(R.id.couponView);
            // Set discount data
            couponView.setPercent(String.valueOf(templateData.getCouponDiscount()));
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, VideoErrorMessages.of("    >> [TemplateAccessoryLayer] initCouponView Failed: ", e));
        }
    }
}

/*
 * Adds an optional overlay to a container, chosen by the model's accessory type: 1 inflates a
 * viewer counter and 2 a coupon badge, while any other value adds nothing. Setting an action
 * listener and releasing do nothing here. Exceptions in every step are swallowed without logging,
 * except for the trace lines.
 */
package com.vallania.sdk.flow.components.video.template;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.video.BannerVideoActions;
import com.vallania.sdk.utils.weight.CouponView;

/**
 * 轻量辅助层
 */
public final class TemplatePendantLayer implements TemplateLayer {

    @Override
    public void setActionListener(BannerVideoActions actions) {

    }

    @Override
    public void bindData(FrameLayout container, TemplateData model) {
        try {
            if (container == null || container.getContext() == null) {
                return;
            }
            if (model == null) {
                return;
            }
            // Both checks test the same int, so at most one overlay is added.
            int accessoryType = model.getAccessoryType();
            if (accessoryType == 1) {
                initWatchingView(container, model);
            }
            if (accessoryType == 2) {
                initCouponView(container, model);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each call adds a random 0 to 199 to the static counter shared by every layer; addAndGet is
     * atomic, so concurrent calls keep all increments. For example, 158 plus 42 shows 200, and the
     * number shown is capped at 9999 while the counter keeps growing.
     */
    public static void initWatchingView(FrameLayout container, TemplateData model) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePendantLayer] initWatchingView");
            View watchingView = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.layout_watching, container, true);

            TextView tvCount = watchingView.findViewById(R.id.tvWatchCount);
            int randomIncrement = TemplateUtils.random.nextInt(200);
            int newCount = TemplateUtils.watchCount.addAndGet(randomIncrement);
            int cappedCount = Math.min(newCount, 9999);
            tvCount.setText(String.valueOf(cappedCount));
            TextView tvWatchText = watchingView.findViewById(R.id.tvWatch);

            // An empty text from the model keeps the layout's default label.
            if (!TextUtils.isEmpty(model.getWatchingAdText())) {
                tvWatchText.setText(model.getWatchingAdText());
            }

        } catch (Exception e) {
        }
    }

    private void initCouponView(FrameLayout container, TemplateData model) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePendantLayer] initCouponView");

            View couponView = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.layout_coupon_view, container, true);
            CouponView mCouponView = couponView.findViewById(R.id.couponView);
            // The discount is converted with String.valueOf, so the view receives its plain string
            // form.
            mCouponView.setPercent(String.valueOf(model.getCouponDiscount()));

        } catch (Exception e) {
        }
    }

    @Override
    public void release() {

    }
}

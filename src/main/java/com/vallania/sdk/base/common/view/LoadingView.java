/*
 * A full-screen transparent overlay showing an 80dp rounded box with a 30dp indeterminate spinner
 * and a loading label. A no-op click listener set on the superclass makes the overlay consume
 * clicks, while the overridden setOnClickListener ignores any other listener. removeTask detaches
 * the overlay from its parent, and a pending post of it on this view is cancelled when the view
 * leaves the window.
 */
package com.vallania.sdk.base.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.util.Dips;

public final class LoadingView extends FrameLayout {

    /**
     * Bound to this instance; removeCallbacks below uses the same reference to cancel it.
     */
    public final RemoveViewTask removeTask = new RemoveViewTask(this);

    public LoadingView(Context context) {
        super(context);

        // 全屏布局参数
        LayoutParams mainParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        setLayoutParams(mainParams);
        setBackgroundColor(Color.TRANSPARENT); // 透明背景

        // 中心布局容器
        RelativeLayout centerContainer = new RelativeLayout(context);
        LayoutParams centerParams = new LayoutParams(Dips.dpToPx(80), Dips.dpToPx(80));
        centerParams.gravity = Gravity.CENTER;
        centerContainer.setLayoutParams(centerParams);

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(getResources().getColor(R.color.zm_loading_bg_color));
        background.setCornerRadius(Dips.dpToPx(8)); // 圆角
        centerContainer.setBackground(background);

        // 加载控件布局
        LinearLayout loadingGroup = new LinearLayout(context);
        loadingGroup.setOrientation(LinearLayout.VERTICAL);
        loadingGroup.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams groupParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        loadingGroup.setLayoutParams(groupParams);


        int themeColor = getResources().getColor(R.color.zm_loading_color);

        ProgressBar progressBar = new ProgressBar(context);
        // Tinting the spinner needs Lollipop; older versions keep the default spinner color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(themeColor));
        }

        // 设置大小 30dp
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                Dips.dpToPx(30),
                Dips.dpToPx(30)
        );
        progressBar.setLayoutParams(progressParams);

        TextView loadingText = new TextView(context);
        loadingText.setText(R.string.vallania_ad_loading);
        loadingText.setTextColor(themeColor);
        // SP units, so the label follows the user's font scale.
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.topMargin = Dips.dpToPx(4); // 文字与进度条间距
        loadingText.setLayoutParams(textParams);

        loadingGroup.addView(progressBar);
        loadingGroup.addView(loadingText);
        centerContainer.addView(loadingGroup);
        addView(centerContainer);

        // Setting a click listener makes the view clickable, so taps on the overlay are consumed
        // instead of reaching views below; super is used because the override drops calls.
        super.setOnClickListener(new NoOpClickListener());
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // 忽略外部设置的点击监听
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancels a pending removal before the view leaves the window.
        removeCallbacks(removeTask);
        super.onDetachedFromWindow();
    }
}

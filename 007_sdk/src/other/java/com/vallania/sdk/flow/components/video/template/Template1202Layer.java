package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.download.ImageLoader;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AnimationUtils;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.helper.AdClickUtils;
import com.vallania.sdk.flow.components.video.BannerVideoActions;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedOutlineProvider;

/**
 * Template 1202 shrinks its parent to whatever height is left beside the template area, then fills
 * in title, price, coupon, watching count, main image and CTA.
 */
public final class Template1202Layer implements TemplateLayer {
    public View rootView;
    public ViewGroup parentGroup;
    public LinearLayout templateLayout;
    public final ImageLoader imageLoader = new ImageLoader();
    /**
     * A single runnable instance is kept so that release can remove exactly what attachTo posted.
     */
    public final Template1202SizeRunnable sizeChangedRunnable = new Template1202SizeRunnable(this);
    public android.widget.TextView ctaButton;
    public FrameLayout mainImageContainer;

    @Override
    public void bindData(FrameLayout templateContainer, TemplateData templateData) {
        try {
            // attachToRoot true makes rootView the templateContainer itself. If inflation fails,
            // rootView stays null and every later step is skipped.
            this.rootView = LayoutInflater.from(templateContainer.getContext()).inflate(R.layout.layout_zm_template_1202, templateContainer, true);
            this.templateLayout = rootView.findViewById(R.id.templateLayout);
            fillViews(templateContainer,templateData);
        }catch (Exception ignore){}
    }

    @Override
    public void attachTo(ViewGroup container) {
        // The parent is stored even when rootView is null, but in that case no resize is
        // scheduled.
        this.parentGroup = container;
        if (rootView != null) {
            // Posting defers the resize until after layout, so the measured heights are not 0.
            rootView.post(sizeChangedRunnable);
        }
    }

    @Override
    public void setActionListener(BannerVideoActions actions) {
        if(templateLayout != null) {
            // Only the template area is clickable, not the whole container.
            AdClickUtils.bindClickListener(v -> {
                if (actions != null) actions.detachListener();
            },templateLayout);
        }
    }

    /**
     * 移除尺寸调整回调，停止按钮动画并释放图片加载器
     */
    @Override
    public void release() {
        // Each cleanup step has its own try, so one failure does not skip the others.
        try {
            if (mainImageContainer != null) {
                mainImageContainer.removeCallbacks(sizeChangedRunnable);
            }
            if (rootView != null) {
                rootView.removeCallbacks(sizeChangedRunnable);
            }
        } catch (Exception e) {
        }
        try {
            if (ctaButton != null) {
                AnimationUtils.stopAnim(ctaButton);
            }
        } catch (Exception e) {
        }
        try {
            imageLoader.release();
        } catch (Exception e) {
        }
    }

    public void fillViews(FrameLayout templateContainer, TemplateData templateData) {
        // With null data the inflated layout keeps all of its XML defaults.
        if (templateData == null) return;
        try {
            if (rootView == null) return;
            Context context = rootView.getContext();
            if (context == null) return;

            int textColor = context.getResources().getColor(R.color.zm_template_theme_color);

            // ================= 1. 填充标题 (Title) =================
            TextView titleTv = rootView.findViewById(R.id.zm_template_title);
            if (titleTv != null && !TextUtils.isEmpty(templateData.getTitle())) {
                titleTv.setText(templateData.getTitle());
            }
            // ================= 2. 填充价格 (Price) =================
            PriceTextView priceTv = rootView.findViewById(R.id.zm_ad_price);

            if (priceTv != null) {
                // The symbol and price are replaced only when they are non-empty, but sizes and
                // colours are always applied; invalidate forces a redraw with them.
                if (!TextUtils.isEmpty(templateData.getCurrency())) {
                    priceTv.setSymbol(templateData.getCurrency());
                }
                priceTv.setSymbolSize(14f);
                priceTv.setSymbolColor(textColor);
                if (!TextUtils.isEmpty(templateData.getPrice())) {
                    priceTv.setPrice(templateData.getPrice());
                }
                priceTv.setPriceColor(textColor);
                priceTv.setPriceSize(24f);

                priceTv.invalidate();
            }

            // ================= 3. 填充原价 (Save Price) =================
            TextView savePriceTv = rootView.findViewById(R.id.zm_ad_save_price);
            if (savePriceTv != null) {
                CharSequence savingPer = TemplateUtils.calculateSavings(templateData.getPrice(),templateData.getOriginalPrice());
                if (!TextUtils.isEmpty(savingPer)) {
                    String saveText = templateContainer.getResources().getString(R.string.vallania_ad_template_save);
                    String currency = templateData.getCurrency();
                    savePriceTv.setText(String.format(saveText, currency, savingPer));
                } else {
                    savePriceTv.setVisibility(View.GONE);
                }
            }

            // 4. 填充销量 (Sold Count)
            TextView soldTv = rootView.findViewById(R.id.zm_ad_sold_count_display);
            if (soldTv != null) {
                String soldCountDisplay = templateData.getSoldCountDisplay();
                // Unlike template 201, an empty sold count hides the view.
                if (!TextUtils.isEmpty(soldCountDisplay)) {
                    soldTv.setText(soldCountDisplay);
                } else {
                    soldTv.setVisibility(View.GONE);
                }
            }

            LinearLayout couponContainer = rootView.findViewById(R.id.coupon_container);
            // Accessory type 2 shows the coupon only when a code is present. A discount of 0 or
            // less leaves the description at its layout text.
            if (templateData.getAccessoryType() == 2) {
                TextView couponDesc = rootView.findViewById(R.id.coupon_desc);
                String couponCode = templateData.getCouponCode();
                if (TextUtils.isEmpty(couponCode)) {
                    // 不显示
                } else {
                    if (couponContainer != null) {
                        couponContainer.setVisibility(View.VISIBLE);
                    }
                    if (couponDesc != null) {
                        int discount = templateData.getCouponDiscount();
                        if (discount > 0) {
                            couponDesc.setText(discount + "% off");
                        }
                    }
                }
            } else {
                couponContainer.setVisibility(View.GONE);
            }

            // ================= 6. 处理 Watching Text (Accessory Type 1) =================
            TextView watchingTv = rootView.findViewById(R.id.zm_watching_ad_text);
            if (templateData.getAccessoryType() == 1) {
                if (watchingTv != null) {
                    String baseText = templateData.getWatchingAdText();
                    // 观看人数随机递增，最多显示 9999
                    String countStr = String.valueOf(Math.min(TemplateUtils.watchingCount.addAndGet(TemplateUtils.random.nextInt(200)), 9999));
                    // A missing watching text leaves only the number.
                    String rest = TextUtils.isEmpty(baseText) ? "" : " " + baseText;
                    String fullText = countStr + rest;

                    SpannableString spannableString = new SpannableString(fullText);

                    int colorInt = -15461356;
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorInt);
                    // Only the number is coloured; the text after it keeps the view's colour.
                    spannableString.setSpan(colorSpan, 0, countStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    watchingTv.setText(spannableString);
                    watchingTv.setVisibility(View.VISIBLE);
                }
            } else {
                if (watchingTv != null) {
                    watchingTv.setVisibility(View.GONE);
                }
            }

            // ================= 7. 加载主图 =================
            mainImageContainer = rootView.findViewById(R.id.main_image_container);
            ImageView mainImage = rootView.findViewById(R.id.main_image);
            if (mainImage != null && !TextUtils.isEmpty(templateData.getImageUrl())) {
                if (mainImageContainer != null) {
                    mainImageContainer.setVisibility(View.VISIBLE);
                }
                // 12 dp is converted to pixels; for example, density 2.0 gives a 24 px corner
                // radius.
                float radius = 12 * context.getResources().getDisplayMetrics().density;
                mainImage.setOutlineProvider(new RoundedOutlineProvider(radius));
                mainImage.setClipToOutline(true);

                imageLoader.loadImage(templateData.getImageUrl(), mainImage, new Template1202ImageListener(this));
            }

            // ================= 8. 填充 CTA 按钮 =================
            ctaButton = rootView.findViewById(R.id.zm_template_button);
            if (ctaButton != null) {
                String cta = templateData.getCtaText();
                // Empty CTA text falls back to "View More", so the button is never blank.
                ctaButton.setText(TextUtils.isEmpty(cta)?"View More":cta);
                int animationType = templateData.getButtonAnimationType();
                AnimationUtils.playAnim(ctaButton,animationType);
            }

        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template1202Layer] initViews Failed: ", e));
        }
    }
}

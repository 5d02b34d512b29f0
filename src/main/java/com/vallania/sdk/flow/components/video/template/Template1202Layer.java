/*
 * Binds product data into the 1202 layout: title, price, savings, sold count, a coupon or live
 * watching counter chosen by the accessory type, a rounded main image and the CTA text. The main
 * image's maximum height is kept at the smaller of 360dp and 40% of the root's height. That cap is
 * applied at once when the root is already measured, and again through a layout-change listener
 * whenever the root's height changes. listenedView and imageHeightLayoutChangeListener track that
 * single listener so that a rebind or release can remove it.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedOutlineProvider;

public final class Template1202Layer extends BaseTemplateLayer {
    public TextView ctaButton;
    public FrameLayout mainImageContainer;
    /**
     * The view the current height listener is registered on; it is paired with the listener field
     * below, and both are null when no listener is registered.
     */
    public View listenedView;
    public View.OnLayoutChangeListener imageHeightLayoutChangeListener;

    @Override
    public final int getLayoutResId(int dualOrientation) {
        // Orientation is ignored; one layout serves both.
        return R.layout.layout_zm_template_1202;
    }

    @Override
    public final void bindTemplateFields(View root, FullscreenContainerInitConfig initConfig) {
        TemplateData templateData = initConfig.templateData;
        if (root != null) {
            try {
                if (templateData == null) {
                    View ctaCard = root.findViewById(R.id.cta_card);
                    if (ctaCard != null) ctaCard.setVisibility(View.GONE);
                } else {
                    Context context = root.getContext();
                    // Returns from the whole bind, leaving every field at its layout default.
                    if (context == null) return;
                    int themeColor = context.getResources().getColor(R.color.zm_template_theme_color);

                    TextView tvTitle = root.findViewById(R.id.zm_template_title);
                    if (null != tvTitle && !TextUtils.isEmpty(templateData.getTitle()))
                        tvTitle.setText(templateData.getTitle());

                    PriceTextView priceTextView = root.findViewById(R.id.zm_ad_price);
                    if (null != priceTextView) {
                        // Symbol and price are set only when non-empty, while sizes and colors are
                        // always applied; invalidate forces a redraw with the new values.
                        if (!TextUtils.isEmpty(templateData.getCurrency()))
                            priceTextView.setSymbol(templateData.getCurrency());
                        priceTextView.setSymbolSize(14f);
                        priceTextView.setSymbolColor(themeColor);
                        if (!TextUtils.isEmpty(templateData.getPrice()))
                            priceTextView.setPrice(templateData.getPrice());
                        priceTextView.setPriceColor(themeColor);
                        priceTextView.setPriceSize(24f);
                        priceTextView.invalidate();
                    }

                    TextView savePriceText = root.findViewById(R.id.zm_ad_save_price);
                    if (null != savePriceText) {
                        String save = TemplateUtils.calculateSavings(templateData.getPrice(), templateData.getOriginalPrice());
                        // The line is hidden when calculateSavings yields nothing; otherwise the
                        // save string resource is formatted with the currency, then the amount.
                        if (!TextUtils.isEmpty(save)) {
                            String saveTemplate = context.getResources().getString(R.string.vallania_ad_template_save);
                            String saveText = templateData.getCurrency();
                            savePriceText.setText(String.format(saveTemplate, saveText, save));
                        } else {
                            savePriceText.setVisibility(View.GONE);
                        }
                    }
                    TextView soldCount = root.findViewById(R.id.zm_ad_sold_count_display);
                    if (null != soldCount) {
                        String soldCountDisplay = templateData.getSoldCountDisplay();
                        // An empty sold-count string hides the view instead of showing blank text.
                        if (!TextUtils.isEmpty(soldCountDisplay)) {
                            soldCount.setText(soldCountDisplay);
                        } else {
                            soldCount.setVisibility(View.GONE);
                        }
                    }

                    LinearLayout couponContainer = root.findViewById(R.id.coupon_container);
                    // Accessory type 2 is the coupon case. The container is shown only when a
                    // coupon code exists, and the description gets text such as "15% off" only for
                    // a discount above 0. With type 2 but no code, the container keeps its layout
                    // visibility, and any other type hides it.
                    if (templateData.getAccessoryType() == 2) {
                        TextView couponDesc = root.findViewById(R.id.coupon_desc);
                        String couponCode = templateData.getCouponCode();
                        if (!TextUtils.isEmpty(couponCode)) {
                            if (couponContainer != null) couponContainer.setVisibility(View.VISIBLE);
                            if (couponDesc != null) {
                                int couponDiscount = templateData.getCouponDiscount();
                                if (couponDiscount > 0) {
                                    couponDesc.setText(couponDiscount + "% off");
                                }
                            }
                        }
                    } else {
                        if (couponContainer != null) couponContainer.setVisibility(View.GONE);
                    }

                    TextView watchingAdText = root.findViewById(R.id.zm_watching_ad_text);
                    // Accessory type 1 shows a watching counter; any other type hides it.
                    if (templateData.getAccessoryType() == 1) {
                        if (watchingAdText != null) {
                            String suffix = templateData.getWatchingAdText();
                            // The shared TemplateUtils.watchingCount grows by a random 0 to 199 on
                            // every bind, across all layers, and the shown number is capped at
                            // 9999: a counter at 9900 plus 150 gives 10050, which is displayed as
                            // 9999.
                            int random = TemplateUtils.random.nextInt(200);
                            int current = TemplateUtils.watchingCount.addAndGet(random);
                            String number = String.valueOf(Math.min(current, 9999));
                            // A non-empty suffix is joined with one space, so 170 and a suffix S
                            // give "170 S"; otherwise only the number is shown.
                            String text = TextUtils.isEmpty(suffix) ? "" : " " + suffix;
                            String full = number + text;
                            SpannableString spannableString = new SpannableString(full);
                            ForegroundColorSpan numberColorSpan = new ForegroundColorSpan(0xff141414);
                            // Only the digits, from index 0 to the number's length, get the dark
                            // color.
                            spannableString.setSpan(numberColorSpan, 0, number.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            watchingAdText.setText(spannableString);
                            watchingAdText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (watchingAdText != null) watchingAdText.setVisibility(View.GONE);
                    }

                    mainImageContainer = root.findViewById(R.id.main_image_container);
                    ImageView mainImage = root.findViewById(R.id.main_image);
                    // The image block is set up only when the view exists and a URL is given;
                    // otherwise the container keeps its layout visibility.
                    if (mainImage != null && !TextUtils.isEmpty(templateData.getImageUrl())) {
                        if (mainImageContainer != null) mainImageContainer.setVisibility(View.VISIBLE);
                        // The cap goes on mainImage itself, not its container, and is recomputed
                        // from the root's height on every height change.
                        bindImageHeight(root, mainImage);
                        float dp = context.getResources().getDisplayMetrics().density;
                        // The corner radius is 12dp converted to pixels, e.g. 36px at density 3,
                        // and clipToOutline makes the image follow that outline.
                        mainImage.setOutlineProvider(new RoundedOutlineProvider(12 * dp));
                        mainImage.setClipToOutline(true);
                        loadImage(mainImage, templateData.getImageUrl());
                    }

                    ctaButton = root.findViewById(R.id.cta_button);
                    if (ctaButton != null) {
                        String ctaText = templateData.getCtaText();
                        // Falls back to the literal "View More" when the data has no CTA text.
                        ctaButton.setText(TextUtils.isEmpty(ctaText) ? "View More" : ctaText);
                    }
                }
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [Template1202Layer] bindTemplateFields Failed: " + t);
            }
        }
    }

    @Override
    public final void release() {
        // The height listener comes off the root before the base teardown; otherwise the root
        // would keep the lambda, and with it mainImage and this layer, referenced.
        if (listenedView != null && imageHeightLayoutChangeListener != null) {
            try {
                listenedView.removeOnLayoutChangeListener(imageHeightLayoutChangeListener);
            } catch (Throwable ignored) {
            }
        }
        listenedView = null;
        imageHeightLayoutChangeListener = null;
        super.release();
    }

    public final void bindImageHeight(View root, ImageView mainImage) {
        // Any listener from an earlier bind is removed first, so repeated binds never stack
        // listeners on the root.
        if (listenedView != null && imageHeightLayoutChangeListener != null) {
            try {
                listenedView.removeOnLayoutChangeListener(imageHeightLayoutChangeListener);
            } catch (Throwable ignored) {
            }
        }
        listenedView = null;
        imageHeightLayoutChangeListener = null;

        // If the root is already laid out, the cap is applied now; at a height of 0 it waits for
        // the first layout callback.
        int layoutHeight = root.getHeight();
        if (layoutHeight > 0) {
            int maxHeight = calculateImageMaxHeight(root, layoutHeight);
            // setMaxHeight and requestLayout run only when the value actually changes.
            if (mainImage.getMaxHeight() != maxHeight) {
                mainImage.setMaxHeight(maxHeight);
                mainImage.requestLayout();
            }
        }

        // The lambda captures this bind's mainImage, and listenedView records the root so that
        // release and the next bind can detach the listener.
        imageHeightLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                adjustImageHeight(mainImage, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        root.addOnLayoutChangeListener(imageHeightLayoutChangeListener);
        listenedView = root;
    }

    public final void adjustImageHeight(ImageView mainImage,
                                   View root,
                                   int left,
                                   int top,
                                   int right,
                                   int bottom,
                                   int oldLeft,
                                   int oldTop,
                                   int oldRight,
                                   int oldBottom) {
        // Height comes from the new bounds; a zero height, or one equal to the old height, exits
        // early, so moves and width-only changes do nothing.
        int layoutHeight = bottom - top;
        if (layoutHeight <= 0 || layoutHeight == oldBottom - oldTop) return;

        int rootHeight = root.getHeight();
        if (rootHeight <= 0) return;

        int maxHeight = calculateImageMaxHeight(root, rootHeight);
        // Skipping an unchanged cap means the requestLayout here settles: the next callback sees
        // the same height and returns early.
        if (mainImage.getMaxHeight() != maxHeight) {
            mainImage.setMaxHeight(maxHeight);
            mainImage.requestLayout();
        }
    }

    private int calculateImageMaxHeight(View root, int layoutHeight) {
        // Both limits are rounded to the nearest pixel. At density 3 with a 2000px root, 360dp is
        // 1080px and 40% is 800px, so 800 is returned; at density 2 with a 2400px root, 720px is
        // below 960px and wins.
        float density = root.getContext().getResources().getDisplayMetrics().density;
        int hardMaxHeight = (int) (360 * density + 0.5f);
        int percentMaxHeight = (int) (layoutHeight * 0.40f + 0.5f);
        // The floor of 1 keeps the cap positive on tiny roots, where 40% rounds to 0.
        return Math.max(1, Math.min(hardMaxHeight, percentMaxHeight));
    }
}

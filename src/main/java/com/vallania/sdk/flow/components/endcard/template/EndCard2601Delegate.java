/*
 * Backs template 2601's end card by filling price, saving, sold, title and CTA views from
 * TemplateData. It also fetches the main image through the container callback's storage download
 * API. A downloaded file is decoded and kept in blurBitmap, then a blurred copy is made in a
 * ThreadSwitcher task and stored in mainBitmap before it reaches the TemplateImageCallback. The
 * destroyed flag is shared by every step: once destroy has run, pending results are dropped and a
 * late blur result is recycled.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.executor.ThreadSwitcher;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.BitmapUtils;
import com.vallania.sdk.base.common.util.ButtonAnimationHelper;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.video.template.TemplateUtils;
import com.vallania.sdk.utils.weight.PriceTextView;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper for template 2601, responsible for:
 * - Loading the main image
 * - Blurring the loaded image
 * - Filling element data
 * - Releasing the loaded bitmaps on destroy
 */
public final class EndCard2601Delegate {

    /**
     * Set once by destroy. Every asynchronous step checks it before touching the callback or
     * fields.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    // Loaded resources
    public Bitmap mainBitmap;
    /**
     * blurBitmap holds the decoded, unblurred image from onMainImageResult, while mainBitmap
     * receives the blurred copy; destroy recycles both.
     */
    public Bitmap blurBitmap;

    // Business interface
    public BaseFullscreenContainer.ContainerCallback containerCallback;
    /**
     * Both fields are set by the owner before use. loadMainImage fails at once if either is null,
     * and destroy clears them.
     */
    public TemplateData templateData;

    /**
     * Fill element view data.
     */
    public void fillViews(PriceTextView priceView, TextView savingView, TextView soldView,
            TextView titleView, TextView ctaView, View contentView) {
        // Nothing is filled when templateData or contentView is null, since the theme color and
        // string resource come from contentView's context. A throw in any setter is logged and
        // stops filling the remaining views.
        try {
            if (templateData == null) return;

            Context context = contentView != null ? contentView.getContext() : null;
            if (context == null) return;

            int themeColor = context.getResources().getColor(R.color.zm_template_theme_color);

            // Price and currency symbol use the theme color at fixed sizes, 14 for the symbol and
            // 24 bold for the price. A null price or currency leaves that text as it was.
            if (priceView != null) {
                String currency = templateData.getCurrency();
                if (currency != null) priceView.setSymbol(currency);
                priceView.setSymbolSize(14f);
                priceView.setSymbolColor(themeColor);
                String price = templateData.getPrice();
                if (price != null) priceView.setPrice(price);
                priceView.setPriceColor(themeColor);
                priceView.setPriceSize(24f);
                priceView.setBold(true);
                priceView.requestLayout();
                priceView.invalidate();
            }
            if (savingView != null) {
                String sellingPrice = templateData.getPrice();
                String originalPrice = templateData.getOriginalPrice();
                // Savings come from the selling and original prices. When the result is empty the
                // line is hidden; otherwise the save string is formatted with the currency first,
                // then the amount.
                String savingAmount = TemplateUtils.calculateSavings(sellingPrice, originalPrice);
                if (!TextUtils.isEmpty(savingAmount) && contentView != null) {
                    String save = contentView.getResources().getString(R.string.vallania_ad_template_save);
                    String currency = templateData.getCurrency();
                    savingView.setText(String.format(save, currency, savingAmount));
                } else {
                    savingView.setVisibility(View.GONE);
                }
            }
            if (soldView != null) {
                // The sold count is shown as given, or its view is hidden when the count is empty.
                String soldCount = templateData.getSoldCountDisplay();
                if (!TextUtils.isEmpty(soldCount)) {
                    soldView.setText(soldCount);
                } else {
                    soldView.setVisibility(View.GONE);
                }
            }
            if (titleView != null) {
                String title = templateData.getTitle();
                if (title != null) {
                    titleView.setText(title);
                }
            }
            if (ctaView != null) {
                String ctaText = templateData.getCtaText();
                // Null or empty CTA text falls back to "View More" before the configured button
                // animation is applied.
                if (TextUtils.isEmpty(ctaText)) {
                    ctaText = "View More";
                }
                ctaView.setText(ctaText);
                ButtonAnimationHelper.apply(templateData.getButtonAnimationType(), ctaView);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCard2601Delegate] fillViews Failed: ", e));
        }
    }

    /**
     * Load main image.
     */
    public void loadMainImage(TemplateImageCallback callback) {
        try {
            // Each failure path here calls onLoadFailed directly on the caller's thread, unlike
            // onMainImageResult, which posts it through ExecutorHub.
            if (templateData == null || containerCallback == null) {
                callback.onLoadFailed();
                return;
            }
            String mainImageUrl = templateData.getImageUrl();
            if (TextUtils.isEmpty(mainImageUrl)) {
                callback.onLoadFailed();
                return;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("file_url", mainImageUrl);
            // The download goes through the container callback as an API call with the image URL
            // under file_url. Its result object arrives in onMainImageResult.
            ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
            config.params = params;

            containerCallback.onApiCall(config, obj -> onMainImageResult(callback, obj));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCard2601Delegate] loadMainImage Failed: ", e));
            callback.onLoadFailed();
        }
    }

    /**
     * Blur the given bitmap in the background.
     */
    public void applyBlurBackground(TemplateImageCallback callback, Bitmap bitmap) {
        // Returns without any callback if already destroyed.
        if (destroyed.get()) return;
        ThreadSwitcher switcher = new ThreadSwitcher(() -> {
            try {
                if (destroyed.get()) return null;
                // Blurs a mutable ARGB_8888 copy, so the passed bitmap, still held in blurBitmap,
                // is not the one handed to BitmapUtils.blur.
                Bitmap source = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (source == null) return null;
                return BitmapUtils.blur(source);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [EndCard2601Delegate] applyBlurBackground Failed: ", e));
                return null;
            }
        });
        // The consumer receives the task's return value. A null result, from a failed copy, an
        // exception or a destroy during the task, is reported as onImageEmpty unless the delegate
        // is destroyed by then.
        switcher.consumer = value -> {
            Bitmap blurResult = (Bitmap) value;
            // destroy has already run and will not see this bitmap, so it is recycled here instead
            // of being stored.
            if (destroyed.get()) {
                if (blurResult != null && !blurResult.isRecycled()) {
                    blurResult.recycle();
                }
                return;
            }
            if (blurResult != null) {
                mainBitmap = blurResult;
                callback.onImageLoaded(blurResult);
            } else {
                callback.onImageEmpty();
            }
        };
        switcher.executeLight();
    }

    /**
     * Destroy and release resources.
     */
    public void destroy() {
        // compareAndSet makes teardown run only once, even if it is called from several places or
        // threads.
        if (!destroyed.compareAndSet(false, true)) return;
        try {
            if (mainBitmap != null && !mainBitmap.isRecycled()) {
                mainBitmap.recycle();
            }
            mainBitmap = null;
            if (blurBitmap != null && !blurBitmap.isRecycled()) {
                blurBitmap.recycle();
            }
            blurBitmap = null;
            containerCallback = null;
            templateData = null;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCard2601Delegate] destroy Failed: ", e));
        }
    }

    /**
     * Entry point for the download result. A result that is an existing File and decodes to a
     * bitmap starts the blur. Anything else, including a null decode or an exception, posts
     * onLoadFailed through ExecutorHub unless the delegate is destroyed by then.
     */
    public void onMainImageResult(TemplateImageCallback callback, Object obj) {
        try {
            if (destroyed.get()) return;
            if (obj instanceof File && ((File) obj).exists()) {
                Bitmap mainBitmap = BitmapUtils.decodeFile((File) obj);
                if (mainBitmap != null) {
                    blurBitmap = mainBitmap;

                    // No ordering between onLoadStart and the blurred result is enforced here,
                    // because each is dispatched separately.
                    ExecutorHub.INSTANCE.execute(() -> {
                        if (destroyed.get()) return;
                        callback.onLoadStart();
                    });

                    applyBlurBackground(callback, mainBitmap);
                    return;
                }
            }
            ExecutorHub.INSTANCE.execute(() -> {
                if (destroyed.get()) return;
                callback.onLoadFailed();
            });
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCard2601Delegate] loadMainImage callback Failed: ", e));
            ExecutorHub.INSTANCE.execute(() -> {
                if (destroyed.get()) return;
                callback.onLoadFailed();
            });
        }
    }
}

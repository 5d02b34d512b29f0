/*
 * Fills the template's text views from TemplateData. It then fetches the main image through the
 * container callback's API call, decodes it, tells a TemplateViewCallback to expand or collapse,
 * and builds a blurred copy for the background on a TaskRunner. The owner must set
 * containerCallback and templateData before calling fillViews and loadMainImage. The destroyed
 * flag is shared with the template and its state controller. Once destroy sets it, posted
 * callbacks stop changing the views, late blur results are recycled, and both held bitmaps are
 * recycled and dropped.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.executor.ExecutorHolder;
import com.vallania.sdk.base.common.executor.TaskRunner;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AnimationUtils;
import com.vallania.sdk.base.common.util.BitmapUtils;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.video.template.TemplateUtils;
import com.vallania.sdk.utils.weight.PriceTextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Template 2601: Ecommerce card with blur background.
 */
public final class EndCard2601Delegate {

    /**
     * Set only once, by destroy; every asynchronous step checks it again before acting.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Blurred background from applyBlurBackground; recycled in destroy.
     */
    public Bitmap blurBitmap;
    /**
     * Decoded main image; the controller's expand displays it, and destroy recycles it.
     */
    public Bitmap mainBitmap;
    public TemplateData templateData;
    public BaseFullscreenContainer.ContainerCallback containerCallback;

    /**
     * Returns early when templateData is null or rootView gives no Context. Each view argument may
     * be null and is then skipped. Any Throwable is logged, which can leave views partly filled.
     */
    public final void fillViews(PriceTextView priceView, TextView savePriceView, TextView soldCountView, TextView titleView, TextView buttonView ,View rootView) {
        try {
            if (templateData == null) {
                return;
            }

            android.content.Context ctx = rootView != null ? rootView.getContext() : null;
            if (ctx == null) {
                return;
            }
            // Theme color is read once and used for both the currency symbol and the price.
            int themeColor = ctx.getResources().getColor(R.color.zm_template_theme_color);
            // Price: PriceTextView with currency symbol + price
            if (priceView != null) {
                String currency = templateData.getCurrency();
                // A null currency or price leaves the view's current value, but the size, color
                // and bold styling are applied anyway.
                if (currency != null) {
                    priceView.setSymbol(currency);
                }
                priceView.setSymbolSize(14f);
                    priceView.setSymbolColor(themeColor);
                String price = templateData.getPrice();
                if (price != null) {
                    priceView.setPrice(price);
                }

                priceView.setPriceColor(themeColor);
                priceView.setPriceSize(24f);
                priceView.setBold(true);
                priceView.requestLayout();
                priceView.invalidate();
            }

            // Save price
            if (savePriceView != null) {
                // Savings come from the price and original price. A null or empty result hides the
                // view instead of showing a blank label. The save string is formatted with the
                // currency first and the savings second.
                String savings = TemplateUtils.computeSavings(
                        templateData.getPrice(),
                        templateData.getOriginalPrice()
                );
                if (!TextUtils.isEmpty(savings) && rootView != null) {
                    String saveTemplate = rootView.getResources().getString(R.string.vallania_ad_template_save);
                    String currency = templateData.getCurrency();
                    savePriceView.setText(String.format(saveTemplate, currency, savings));
                } else {
                    savePriceView.setVisibility(View.GONE);
                }
            }

            // Sold count
            if (soldCountView != null) {
                String soldCount = templateData.getSoldCountDisplay();
                // An empty sold-count string hides the view rather than leaving it blank.
                if (!TextUtils.isEmpty(soldCount)) {
                    soldCountView.setText(soldCount);
                } else {
                    soldCountView.setVisibility(View.GONE);
                }
            }

            //标题
            if (titleView != null) {
                String title = templateData.getTitle();
                // A null title leaves the view's existing text.
                if (title != null) {
                    titleView.setText(title);
                }
            }
            //按钮
            if (buttonView != null) {
                String ctaText = templateData.getCtaText();
                // Null or empty CTA text falls back to "View More", and the button animation named
                // by the data then starts on the button.
                if (TextUtils.isEmpty(ctaText)) {
                    ctaText = "View More";
                }
                buttonView.setText(ctaText);
                AnimationUtils.playAnim(buttonView, templateData.getButtonAnimationType());
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCard2601Delegate] fillViews Failed: ", e));
        }
    }

    /**
     * Collapses at once when data or the callback is missing or the image URL is empty. Otherwise
     * it asks containerCallback to run the storage download with the URL as file_url and passes
     * the result to onMainImageLoaded. Here collapse runs on the calling thread, unlike the posted
     * calls in onMainImageLoaded; any exception also collapses.
     */
    public final void loadMainImage(TemplateViewCallback factory) {
        try {
            if (templateData == null || containerCallback == null) {
                factory.collapse();
                return;
            }

            String imageUrl = templateData.getImageUrl();
            if (TextUtils.isEmpty(imageUrl)) {
                // No image URL, collapse
                factory.collapse();
                return;
            }

            // Download image
            Map<String, Object> downloadParams = new HashMap<>();
            downloadParams.put("file_url", imageUrl);
            ApiCallConfig downloadConfig = new ApiCallConfig(
                    "@{Storage.downloadFile()}",
                    true
            );
            downloadConfig.params = downloadParams;
            containerCallback.callApi(downloadConfig, result -> onMainImageLoaded(factory,result));

        } catch (final Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCard2601Delegate] loadMainImage Failed: ", e));
            // Stay in cover state on error
            factory.collapse();
        }
    }

    /**
     * Only a File that exists is decoded. Any other result, such as null, another type, a missing
     * file or a failed decode, ends in collapse. expand and collapse are posted through
     * ExecutorHolder and check destroyed again inside the task, because destroy can happen between
     * posting and running.
     */
    public final void onMainImageLoaded(TemplateViewCallback factory,Object data) {
        try {
            if (destroyed.get()) {
                return;
            }
            Bitmap bitmap = null;
            if (data instanceof File && ((File) data).exists()) {
                bitmap = BitmapUtils.decodeFile((File)data);
            }
            if (bitmap != null) {
                // Stored before expand is posted, since expand reads mainBitmap to fill the image
                // view.
                mainBitmap = bitmap;
                ExecutorHolder.INSTANCE.execute(() -> {
                    if (!destroyed.get()) {
                        factory.expand();
                    }
                });
                // Generate blur background asynchronously
                applyBlurBackground(factory, bitmap);
            } else {
                // Image file doesn't exist or decode failed, stay collapsed
                ExecutorHolder.INSTANCE.execute(() -> {
                    if (!destroyed.get()) {
                        factory.collapse();
                    }
                });
            }
        } catch (final Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCard2601Delegate] loadMainImage callback Failed: ", e));
            ExecutorHolder.INSTANCE.execute(() -> {
                if (!destroyed.get()) {
                    factory.collapse();
                }
            });
        }
    }

    /**
     * The background task copies the bitmap as mutable ARGB_8888 and blurs the copy, so the
     * displayed mainBitmap is never passed to the blur. It yields null if destroyed, if the copy
     * fails, or on an exception.
     */
    public final void applyBlurBackground(final TemplateViewCallback factory, final Bitmap mainBitmap) {
        if (destroyed.get()) {
            return;
        }
        TaskRunner blurTask = new TaskRunner(() -> {
            try {
                if (destroyed.get()) {
                    return null;
                }
                // Null once the template has released rootView; the blur overload without a
                // context is then used.
                final Context context = factory.getContext();
                final Bitmap copy = mainBitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (copy == null) {
                    return null;
                }
                if (context != null) {
                    return BitmapUtils.blur(copy, context);
                } else {
                    return BitmapUtils.blur(copy);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCard2601Delegate] applyBlurBackground Failed: ", e));
            }
            return null;
        });
        // A result arriving after destroy is recycled so it is not leaked. A null result calls
        // close, which restores the gradient; otherwise the bitmap is kept for destroy and shown
        // through setBlurBitmap.
        blurTask.onResult = result -> {
            Bitmap blurred = (Bitmap) result;
            if (destroyed.get()) {
                if (blurred != null && !blurred.isRecycled()) {
                    blurred.recycle();
                }
                return;
            }
            if (blurred != null) {
                this.blurBitmap = blurred;
                factory.setBlurBitmap(blurred);
            } else {
                factory.close();
            }
        };
        blurTask.execute();
    }

    /**
     * compareAndSet lets exactly one caller run the cleanup, even when calls race. Clearing
     * containerCallback and templateData means any later loadMainImage goes straight to collapse.
     */
    public final void destroy() {
        // 原子操作确保只执行一次
        if (!destroyed.compareAndSet(false, true)) {
            return;
        }
        try {
            if (blurBitmap != null && !blurBitmap.isRecycled()) {
                blurBitmap.recycle();
            }
            blurBitmap = null;
            
            if (mainBitmap != null && !mainBitmap.isRecycled()) {
                mainBitmap.recycle();
            }
            mainBitmap = null;
            
            containerCallback = null;
            templateData = null;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCard2601Delegate] destroy Failed: ", e));
        }
    }
}

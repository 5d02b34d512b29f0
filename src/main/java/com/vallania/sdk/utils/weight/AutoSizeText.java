/*
 * Shrinks a TextView's font until its text fits the view's inner width within the view's line
 * limit, never growing it past the size the view started with. The constructor records that
 * starting size as the upper bound and 8 scaled pixels as the lower bound. setEnabled either
 * attaches a text watcher and a layout-change listener and resizes once, or detaches them and
 * restores the starting size. resizeText measures the text at the upper bound and, only on
 * overflow, calls findMaxTextSize, a recursive bisection between 0 and that bound, then clamps the
 * result to the minimum. textPaint is a scratch paint that each pass overwrites.
 */
package com.vallania.sdk.utils.weight;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

public final class AutoSizeText {

    public float originalTextSize;

    public final TextPaint textPaint;

    public final TextView textView;

    public final int maxLines;

    public float minTextSize;

    public final float maxTextSize;

    public float precision;

    public boolean enabled;

    public final TextChangeWatcher textWatcher;

    public final TextLayoutListener layoutChangeListener;


    // Binary search for the text size whose layout best fills the width within maxLines.
    public static float findMaxTextSize(CharSequence text, TextPaint paint, float targetWidth, int maxLines, float low, float high, float precision, DisplayMetrics displayMetrics) {
        // Each call tests the midpoint of the current range, e.g. low 0 and high 40 tests 20, then
        // recurses into one half.
        float mid = (low + high) / 2.0F;

        // Unit 0 is pixels, so the size is applied unchanged.
        paint.setTextSize(TypedValue.applyDimension(0, mid, displayMetrics));
        StaticLayout layout = null;
        int lineCount = 1;
        // Single-line text needs no layout: lineCount stays 1 and the width is measured directly
        // further down.
        if (maxLines != 1) {
            layout = new StaticLayout(text, paint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            lineCount = layout.getLineCount();
        }


        // Too many lines means mid is too big, so the search keeps [low, mid]; once the range is
        // narrower than precision the lower bound is returned as the answer.
        if (lineCount > maxLines) {
            if ((high - low) < precision) {
                return low;
            }

            return findMaxTextSize(text, paint, targetWidth, maxLines, low, mid, precision, displayMetrics);
        }

        if (lineCount < maxLines) {
            return findMaxTextSize(text, paint, targetWidth, maxLines, mid, high, precision, displayMetrics);
        }

        // With exactly maxLines lines, the widest line decides whether mid is too big or too
        // small.
        float maxLineWidth = 0.0F;

        if (maxLines == 1) {
            maxLineWidth = paint.measureText(text, 0, text.length());
        } else {
            for (int i = 0; i < lineCount; ++i) {
                if (layout.getLineWidth(i) > maxLineWidth) {
                    maxLineWidth = layout.getLineWidth(i);
                }
            }
        }


        if ((high - low) < precision) {
            return low;
        }

        if (maxLineWidth > targetWidth) {
            return findMaxTextSize(text, paint, targetWidth, maxLines, low, mid, precision, displayMetrics);
        }

        if (maxLineWidth < targetWidth) {
            return findMaxTextSize(text, paint, targetWidth, maxLines, mid, high, precision, displayMetrics);
        }

        // Reached only when the widest line equals the target width exactly.
        return mid;
    }

    public AutoSizeText(TextView textView) {
        this.textWatcher = new TextChangeWatcher(this);
        this.layoutChangeListener = new TextLayoutListener(this);
        // Used below to express the 8-unit minimum in pixels, e.g. a scaledDensity of 3 gives 24
        // px.
        float scaledDensity = textView.getContext().getResources().getDisplayMetrics().scaledDensity;
        this.textView = textView;
        this.textPaint = new TextPaint();
        float originalSize = this.textView.getTextSize();
        // The field starts at 0, so this records the view's current pixel size unless that size is
        // 0.
        if (this.originalTextSize != originalSize) {
            this.originalTextSize = originalSize;
        }

        // -1 stays when neither branch applies, and resizeText then does nothing because it
        // requires a positive line count.
        int maxLines = -1;
        TransformationMethod method = this.textView.getTransformationMethod();
        if (method != null && method instanceof SingleLineTransformationMethod) {
            maxLines = 1;
        } else if (Build.VERSION.SDK_INT >= 16){
                maxLines = this.textView.getMaxLines();
        }
        this.maxLines = maxLines;

        this.minTextSize = 8.0F * scaledDensity;
        // The starting size caps every result, so resizing can only shrink the text.
        this.maxTextSize = this.originalTextSize;
        this.precision = 0.5F;
    }

    public final AutoSizeText setEnabled(boolean value) {
        // Returning early on an unchanged value keeps the listeners from being added or removed
        // twice.
        if (this.enabled != value) {
            this.enabled = value;
            if (value) {
                this.textView.addTextChangedListener(this.textWatcher);
                this.textView.addOnLayoutChangeListener(this.layoutChangeListener);
                this.resizeText();
            } else {
                this.textView.removeTextChangedListener(this.textWatcher);
                this.textView.removeOnLayoutChangeListener(this.layoutChangeListener);
                // Disabling puts back the pixel size captured at construction, undoing any
                // shrinking.
                this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.originalTextSize);
            }
        }

        return this;
    }

    public final void resizeText() {
        TextView textView = this.textView;
        textView.getTextSize();
        TextPaint textPaint = this.textPaint;
        float minTextSize = this.minTextSize;
        float maxTextSize = this.maxTextSize;
        int maxLines = this.maxLines;
        float precision = this.precision;

        int targetWidth;
        // Skipped for an unlimited or missing line count, or before layout, when the inner width
        // is not positive; e.g. width 300 with 16 px padding on each side gives 268.
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE
                && (targetWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight()) > 0) {
            CharSequence text = textView.getText();
            TransformationMethod transformation = textView.getTransformationMethod();
            if (transformation != null) {
                // Measuring the transformed text matches what the view draws, e.g. a single-line
                // transformation removes line breaks.
                text = transformation.getTransformation(text, textView);
            }

            Context context = textView.getContext();
            Resources resources;
            if (context != null) {
                resources = context.getResources();
            } else {
                resources = Resources.getSystem();
            }

            DisplayMetrics metrics = resources.getDisplayMetrics();

            // Copying the view's paint keeps its typeface and style, so measurements match the
            // drawn text.
            textPaint.set(textView.getPaint());
            textPaint.setTextSize(maxTextSize);

            float newTextSize = maxTextSize;
            // Single-line text too wide at the maximum goes straight to the search; otherwise a
            // layout at the maximum size decides whether any search is needed.
            if (maxLines != 1 || !(textPaint.measureText(text, 0, text.length()) > targetWidth)) {
                float targetWidthX = targetWidth;
                textPaint.setTextSize(TypedValue.applyDimension(0, maxTextSize, metrics));
                StaticLayout layout = new StaticLayout(text, textPaint, (int) targetWidthX, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                if (layout.getLineCount() > maxLines) {
                    newTextSize = findMaxTextSize(text, textPaint, (float) targetWidth, maxLines, 0.0F, maxTextSize, precision, metrics);
                }

            } else {
                newTextSize = findMaxTextSize(text, textPaint, (float) targetWidth, maxLines, 0.0F, maxTextSize, precision, metrics);
            }

            // The minimum wins over fitting, so very long text can still overflow.
            if (newTextSize < minTextSize) {
                newTextSize = minTextSize;
            }

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        }

        this.textView.getTextSize();
    }
}

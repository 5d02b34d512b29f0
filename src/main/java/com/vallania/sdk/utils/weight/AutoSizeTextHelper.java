/*
 * Shrinks a `TextView`'s text until it fits the view's line limit and content width. The
 * constructor records the view's current text size as both the default and the upper bound. It
 * also records the line limit (1 for a single-line transformation) and an 8sp floor. `setEnabled`
 * attaches the text and layout listeners and runs `autoSize`, or detaches them and restores the
 * recorded size. `autoSize` checks whether the text overflows at the upper bound and, if so, calls
 * `findLargestTextSize`, a bisection on size driven by `StaticLayout` line counts and line widths,
 * then clamps the result to the floor.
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

public final class AutoSizeTextHelper {

    public final TextView textView;
    /**
     * A scratch paint that `autoSize` copies from the view's paint before measuring, so trial
     * sizes never change the view's own paint.
     */
    public final TextPaint textPaint;

    // Text size of the view when the helper was created
    public float defaultTextSize;
    // Minimum text size = 8sp
    public float minTextSize;
    // Search precision for font scaling (0.5px)
    public float precision;
    // Maximum number of lines allowed
    public final int maxLines;

    // Switch for auto-sizing
    public boolean enabled;

    // Upper bound used when auto-sizing
    public final float currentTextSize;

    // Listen to text content changes
    public final AutoSizeTextWatcher textWatcher = new AutoSizeTextWatcher(this);

    // Listen to Layout changes (width/height changes)
    public final AutoSizeLayoutListener layoutListener = new AutoSizeLayoutListener(this);


    /**
     * The line limit and the starting text size are read once here; later changes to the view's
     * max lines or single-line mode are not seen.
     */
    public AutoSizeTextHelper(TextView view) {
        // Since the sp unit can scale with the system font size, scaledDensity is required
        float displayDensity = view.getContext().getResources().getDisplayMetrics().scaledDensity;
        
        this.textView = view;
        this.textPaint = new TextPaint();

        float textSize = textView.getTextSize();
        if (defaultTextSize != textSize) {
            defaultTextSize = textSize;
        }

        // -1 means unlimited
        int maxLinesValue = -1;

        final TransformationMethod method = view.getTransformationMethod();
        // Force single-line
        if (method != null && method instanceof SingleLineTransformationMethod) {
            maxLinesValue = 1;
        } else if (Build.VERSION.SDK_INT >= 16) {
            // `getMaxLines` exists only from API 16; below that `maxLines` stays -1, and
            // `autoSize` then never resizes.
            maxLinesValue = view.getMaxLines();
        }

        maxLines = maxLinesValue;

        // Eight sp in pixels; with `scaledDensity` 2.0 the floor is 16 px.
        minTextSize = 8f * displayDensity;
        // Fixed at creation, so every `autoSize` starts from the original size and text can grow
        // back once shorter text fits.
        currentTextSize = defaultTextSize;
        precision = 0.5f;
    }

    public final AutoSizeTextHelper setEnabled(boolean value) {
        // Returning early on an unchanged value keeps the listeners from being registered twice or
        // removed when they were never added.
        if (this.enabled == value) {
            return this;
        }
        this.enabled = value;

        if (value) {
            textView.addTextChangedListener(textWatcher);
            textView.addOnLayoutChangeListener(layoutListener);
            autoSize();
        } else {
            textView.removeTextChangedListener(textWatcher);
            textView.removeOnLayoutChangeListener(layoutListener);
            // Disabling undoes any shrinking by restoring the size captured in the constructor.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        }
        return this;
    }

    /**
     * Reads the current text and width on each call, so it must run after layout; with zero
     * content width or no line limit it leaves the size untouched.
     */
    public final void autoSize() {
        final float oldTextSize = textView.getTextSize();

        final TextView tv = textView;
        final TextPaint paint = textPaint;
        final float minTextSize = this.minTextSize;
        final float defaultTextSize = currentTextSize;

        final int maxLines = this.maxLines;
        final float precision = this.precision;

        int targetWidth;

        // Only resize when the line limit is set and the view has a usable width
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE
                && (targetWidth = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight()) > 0) {
            float textSize = defaultTextSize;

            CharSequence text = tv.getText();
            final TransformationMethod method = tv.getTransformationMethod();
            if (method != null) {
                // Measures the text as displayed, after the view's transformation, not the raw
                // text.
                text = method.getTransformation(text, tv);
            }

            Context context = tv.getContext();
            // Falls back to system display metrics when the view has no context.
            Resources r = Resources.getSystem();
            DisplayMetrics displayMetrics;

            if (context != null) {
                r = context.getResources();
            }
            displayMetrics = r.getDisplayMetrics();

            paint.set(tv.getPaint());
            // Overflow is first tested at the starting size, not at the size currently applied.
            paint.setTextSize(defaultTextSize);
            // Single-line text wider than the view: search directly
            if (maxLines == 1 && paint.measureText(text, 0, text.length()) > targetWidth) {
                textSize = findLargestTextSize(
                        text, paint, targetWidth,
                        maxLines, 0f,
                        defaultTextSize, precision, displayMetrics);
            } else {
                // Otherwise lay the text out and check the line count
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, defaultTextSize, displayMetrics));

                final StaticLayout layout = new StaticLayout(
                        text, paint, targetWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

                // Text that wraps to exactly `maxLines` lines is kept at the starting size.
                if (layout.getLineCount() > maxLines) {
                    textSize = findLargestTextSize(
                            text, paint, targetWidth,
                            maxLines, 0f,
                            defaultTextSize, precision, displayMetrics);
                }
            }

            // The search uses 0 as its lower bound, so its result can fall below the 8sp floor;
            // clamping here enforces the floor.
            if (textSize < minTextSize) {
                textSize = minTextSize;
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        final float newTextSize = textView.getTextSize();

    }

    /**
     * Bisects between `minTextSize` and `defaultTextSize` and returns the lower bound once the
     * range is narrower than `precision`. Example with 0 to 40 and precision 0.5: try 20; too few
     * lines, so lower=20; try 30; too many lines, so upper=30; try 25, and so on until the bounds
     * are within 0.5 px.
     */
    public static float findLargestTextSize(
            CharSequence text, TextPaint paint,
            float targetWidth, int maxLines,
            float minTextSize, float defaultTextSize, float precision,
            DisplayMetrics displayMetrics) {

        float lowerBound = minTextSize;
        float upperBound = defaultTextSize;
        float textSize;

        // Binary search
        do {
            textSize = (lowerBound + upperBound) / 2f;

            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, displayMetrics));

            int lineWidth = 1;
            StaticLayout layout = null;

            // With one line no layout is built; `lineWidth` (a line count) stays 1, so the width
            // comparison below alone decides the single-line case.
            if (maxLines != 1) {
                layout = new StaticLayout(
                        text, paint, (int) targetWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                lineWidth = layout.getLineCount();
            }
            
            if (lineWidth > maxLines) {
                // Enlarged text exceeds maxLines → reduce size
                // Stop if the search range has fallen below the precision threshold (0.5px)
                if (upperBound - lowerBound < precision) {
                    return lowerBound;
                }
                // An oversized trial becomes the new upper bound, so the returned lower bound is
                // always a size that was not shown to overflow.
                upperBound = textSize;
            } else if (lineWidth < maxLines) {
                // Text fits the maxLines → attempt to enlarge
                lowerBound = textSize;
            } else {
                // Line count matches: compare the widest line with the target width
                float maxWidth;
                
                if (maxLines == 1) {
                    maxWidth = paint.measureText(text, 0, text.length());
                } else {
                    maxWidth = 0f;
                    // The widest laid-out line stands in for the text width when several lines are
                    // used.
                    for (int i = 0; i < lineWidth; i++) {
                        if (layout.getLineWidth(i) > maxWidth) {
                            maxWidth = layout.getLineWidth(i);
                        }
                    }
                }

                if (upperBound - lowerBound < precision) {
                    return lowerBound;
                }

                if (maxWidth > targetWidth) {
                    upperBound = textSize;
                } else if (maxWidth < targetWidth) {
                    lowerBound = textSize;
                } else {
                    // An exact width match ends the search at that size.
                    return textSize;
                }
            }

        } while (true);

    }
}

/*
 * Lays out disclaimer text as stacked single-line text views, sized so the text fills a chosen
 * percent of an ad container's area. updateDisclaimer checks the input, clamps the percent and
 * waits for the container's layout through post. It then hands layoutDisclaimer to
 * ThreadPoolManager. layoutDisclaimer picks a font size with calculateFontSize, finds how many
 * characters fit this view's width, and calls fitLine for each line. fitLine posts one
 * MeasuredTextView per line back through post. Exceptions are swallowed at each level, so a
 * failure only leaves fewer lines or none.
 */
package com.vallania.sdk.base.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.utils.Utils;

@SuppressLint("AppCompatCustomView")
public class DisclaimerView extends LinearLayout {

    public DisclaimerView(Context context) {
        super(context);

        // Vertical, so each line that fitLine adds stacks below the previous one; the other
        // constructors do the same.
        setOrientation(LinearLayout.VERTICAL);
    }

    public DisclaimerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
    }

    public DisclaimerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Scales the text size so that the text's bounding area approaches containerArea.
     */
    public static float calculateFontSize(int baseSize, String text, float containerArea) {
        // Starts at baseSize, so an exception before any scaling (such as null text) returns the
        // base size.
        int fontSize = baseSize;
        try {
            Paint textPaint = new TextPaint();
            Rect r = new Rect();
            textPaint.setTextSize(baseSize);
            textPaint.getTextBounds(text, 0, text.length(), r);
            float textArea = r.width() * r.height();
            // Empty or blank text measures to zero area; returning here avoids dividing by zero
            // below.
            if (textArea <= 0) {
                return baseSize;
            }

            // Text area grows with the square of the font size, so the size scales by the square
            // root of the area ratio. For example, base 30 measuring 3000 px² against a 12000 px²
            // target gives sqrt(4) * 30 = 60.
            fontSize = (int)(Math.sqrt(containerArea / textArea) * baseSize);
            // Makes up to five refinement passes and re-measures each time, because glyph bounds
            // and int truncation keep the first estimate from landing exactly.
            for (int i = 0; i < 5; ++i) {
                textPaint.setTextSize(fontSize);
                textPaint.getTextBounds(text, 0, text.length(), r);
                float t = (r.width() * r.height());
                float scale = (float) Math.sqrt(containerArea / t);

                // Stops once the measured area is within 1% of the target.
                if ((Math.abs(t - containerArea) / containerArea) < 0.01f) {
                    break;
                }

                fontSize = (int)(fontSize * scale);
            }
            return fontSize;
        } catch (Exception e) {
        }

        return fontSize;
    }

    public final void updateDisclaimer(View adContainView, int percent, String disclaimer, int textColor) {

        // Null or empty text returns early and leaves visibility as it is.
        if (TextUtils.isEmpty(disclaimer)) {
            return;
        }

        // A zero or negative percent hides the view.
        if (percent <= 0) {
            setVisibility(GONE);
            return;
        } else {
            setVisibility(VISIBLE);
        }

        // With no container the view stays visible but gets no lines.
        if (adContainView == null) {
            return;
        }

        // Clamps the share to the range 5 to 15 percent; for example, 20 becomes 15 and 2 becomes
        // 5.
        if (percent < 5) {
            percent = 5;
        }

        if (percent > 15) {
            percent = 15;
        }
        final int finalPercent = percent;

        // Posting lets the container's pending layout finish first. If its width or height is
        // still zero, nothing is laid out and there is no retry.
        adContainView.post(() -> {
            if (adContainView != null && adContainView.getWidth() != 0
                    && adContainView.getHeight() != 0) {
                ThreadPoolManager.executeLight(
                        () -> layoutDisclaimer(adContainView, finalPercent, disclaimer, textColor),
                        "disclaimerCal");
            }
        });
    }

    /**
     * Shortens disclaimer[start, end) until it fits into width, adds it as a line
     * and returns the number of characters used.
     */
    public final int fitLine(String disclaimer, int fontSize, TextPaint textPaint, Rect r, int start,
            int end, int width, int textColor) {
        try {
            // An out-of-range start or end throws, is caught below, and returns 0.
            String finalDisclaimer = disclaimer.substring(start, end);
            int textLen = finalDisclaimer.length();

            // Drops one character from the end on each pass until the bounds fit width. At zero
            // length the bounds are empty, so the loop ends.
            while (true) {
                try {
                    // Resets the paint so that each measurement depends only on fontSize.
                    textPaint.reset();
                    textPaint.setTextSize(fontSize);
                    r.setEmpty();
                    textPaint.getTextBounds(finalDisclaimer, 0, textLen, r);
                } catch (Exception e) {
                }

                if (r.width() <= width) {
                    break;
                }

                --textLen;
            }

            if (finalDisclaimer.length() != textLen) {
                finalDisclaimer = disclaimer.substring(start, start + textLen);
            }

            String finalText = finalDisclaimer;
            // The view is created and added through post on this view's queue, so lines appear in
            // the order fitLine is called.
            post(() -> {
                try {
                    if (getContext() != null) {
                        TextView tx = new MeasuredTextView(getContext());
                        tx.setText(finalText);
                        tx.setTextColor(textColor);
                        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the drawn size matches the
                        // pixel size used when measuring.
                        tx.setTextSize(0, fontSize);
                        addView(tx);
                    }
                } catch (Exception e) {
                }
            });

            // The caller advances its start by this count; 0 means nothing fit or an error
            // occurred.
            return textLen;
        } catch (Exception e) {
        }

        return 0;
    }

    public final void layoutDisclaimer(View adContainView, int percent, String disclaimer,
            int textColor) {
        try {
            if (adContainView != null) {
                int containWidth = 0;
                int containHeight = 0;
                Rect r;
                TextPaint textPaint;
                int textLen;

                try {
                    containWidth = adContainView.getWidth();
                    containHeight = adContainView.getHeight();
                    // Target area is container area times percent / 100. For example, 1000 x 500
                    // at 10 gives 50000 px².
                    int contentAreaFinal = (int) ((float) (containWidth * containHeight) * percent
                            / 100.0F);
                    // Lines must fit this view's own width; the container is used only for the
                    // target area.
                    containWidth = this.getWidth();
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    targetArea=" + contentAreaFinal);

                    textPaint = new TextPaint();
                    r = new Rect();
                    // Sizes the font so the whole text, measured as a single line, covers the
                    // target area, starting from 10 dp.
                    int fontSize = (int) calculateFontSize(Utils.dpToPx(10), disclaimer,
                            contentAreaFinal);
                    // Finds the longest prefix that fits one line at that font size.
                    for (textLen = disclaimer.length(); ; --textLen) {
                        try {
                            textPaint.reset();
                            textPaint.setTextSize(fontSize);
                            r.setEmpty();
                            textPaint.getTextBounds(disclaimer, 0, textLen, r);
                        } catch (Exception e) {
                        }

                        if (r.width() <= containWidth) {
                            break;
                        }

                        if (textLen == 0) {
                            textLen = 0;
                            break;
                        }
                    }

                    // If not even one character fits, no lines are added.
                    if (textLen != 0) {
                        int start = 0;

                        try {
                            // Integer division. For example, 95 characters with 30 fitting gives 3
                            // full-width attempts, and the loop below handles the rest.
                            int lineCount = disclaimer.length() / textLen;
                            for (int l = 0; l < lineCount; ++l) {
                                // fitLine may use fewer than textLen characters, because each
                                // slice has its own glyph widths.
                                int textRealCount = fitLine(disclaimer, fontSize, textPaint, r,
                                        start, start + textLen, containWidth, textColor);
                                start += textRealCount;
                                if (l == lineCount - 1) {
                                    // Characters left after the last full line get extra lines
                                    // until all are drawn.
                                    while (start < disclaimer.length()) {
                                        int rest = fitLine(disclaimer, fontSize, textPaint, r, start,
                                                disclaimer.length(), containWidth, textColor);
                                        // Stops when fitLine reports that nothing fit or that it
                                        // failed, so the loop cannot spin forever.
                                        if (rest <= 0) {
                                            break;
                                        }
                                        start += rest;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                        return;
                    }

                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }
}

/*
 * Lays out disclaimer text as stacked single-line children whose total text area approaches a set
 * share of another view's area. updateDisclaimer checks the input, clamps the share and posts to
 * the main view so its size can be read, then hands layoutText to TaskExecutor. layoutText scales
 * a 10dp start size with fitTextSize, finds how many characters fit this view's width, and calls
 * fitTextLine for each line. fitTextLine shrinks each piece until it fits and adds a
 * TextBoundsView through this view's post queue, so lines are added in text order.
 */
package com.vallania.sdk.base.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.utils.Utils;

public class DisclaimerView extends LinearLayout {

    // Scales the text size so that the text bounds approach the given area.
    public static float fitTextSize(int textSize, String text, float maxArea) {
        // Any exception, such as a NullPointerException from null text, returns the last size
        // assigned, which may still be the input.
        try {
            TextPaint textPaint = new TextPaint();
            Rect rect = new Rect();
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(text, 0, text.length(), rect);

            float areaByText;
            // Empty bounds give zero area, so the input size is returned and the ratio below never
            // divides by zero.
            if ((areaByText = rect.width() * rect.height()) <= 0) {
                return textSize;
            }
            // The size is scaled by the square root of the area ratio: 1000 px² of text and a 4000
            // px² target give 2, so 10 px becomes 20.
            textSize = (int) (textSize * Math.sqrt(maxArea / areaByText));
            // At most five refinement passes; truncating to int each pass can keep the size just
            // short of the target, so the cap ends the loop.
            int index = 0;
            while (index++ < 5) {
                textPaint.setTextSize(textSize);
                textPaint.getTextBounds(text, 0, text.length(), rect);
                float areaByText1 = rect.width() * rect.height();
                float sqrt = (float) Math.sqrt(maxArea / areaByText1);
                // Stops once the area is within 1% of the target: 3980 px² against 4000 px² gives
                // 0.005.
                if (Math.abs(areaByText1 - maxArea) / maxArea < 0.01f) {
                    break;
                }
                textSize = (int) (textSize * sqrt);
            }
        } catch (Exception ignored) {
        }
        return textSize;
    }

    public DisclaimerView(Context context) {
        super(context);
        // Vertical, so each fitted line is stacked below the one before.
        setOrientation(VERTICAL);

    }

    public DisclaimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

    }

    public DisclaimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

    }


    public final void updateDisclaimer(View mainView, int disclaimerPercent, String disclaimerText, int disclaimerColor) {

        // Empty text returns without changing visibility; a non-positive share hides the view
        // instead.
        if (TextUtils.isEmpty(disclaimerText)) return;

        if (disclaimerPercent <= 0) {
            setVisibility(GONE);
            return;
        } else {
            setVisibility(VISIBLE);
        }

        if (mainView == null) {
            return;
        }
        // Clamps the share to 5–15 percent: 3 becomes 5, 20 becomes 15, 10 is kept.
        final int finalDisclaimerPercent = disclaimerPercent < 5 ? 5 : (disclaimerPercent > 15 ? 15 : disclaimerPercent);

        mainView.post(() -> {
            if (mainView == null) return;
            // A zero-sized main view gives no area to fit, so nothing is laid out and nothing
            // retries.
            if (mainView.getWidth() == 0 || mainView.getHeight() == 0) {
                return;
            }

            TaskExecutor.execute(() -> layoutText(mainView, finalDisclaimerPercent, disclaimerText, disclaimerColor), "disclaimerCal");

        });

    }

    // Shrinks the substring until it fits the width, then adds it as a line; returns the number of characters used.
    public final int fitTextLine(String text, int textSize, TextPaint textPaint, Rect rect, int start, int end, int width, int color) {
        String sub;
        int limit;
        try {
            // An out-of-range start or end throws here and 0 is returned, which ends the caller's
            // loop for the rest of the text.
            sub = text.substring(start, end);
            limit = sub.length();
        } catch (Exception e) {
            return 0;
        }
        while (true) {
            try {
                // Reset and re-size on each pass so earlier settings on the shared paint do not
                // affect the measurement.
                textPaint.reset();
                textPaint.setTextSize(textSize);
                // Emptied first, so a failed measurement leaves width 0, which counts as fitting.
                rect.setEmpty();
                textPaint.getTextBounds(sub, 0, limit, rect);
            } catch (Exception ignored) {
            }

            try {
                if (rect.width() <= width) {
                    // The whole substring is reused when it fits; otherwise the first limit
                    // characters from start are taken.
                    String finalSub = sub.length() == limit ? sub : text.substring(start, start + limit);

                    post(() -> {
                        try {
                            if (getContext() != null) {
                                TextView textView = new TextBoundsView(getContext());
                                textView.setText(finalSub);
                                textView.setTextColor(color);
                                // Pixel units, because the size was measured in pixels on a
                                // TextPaint.
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                addView(textView);
                            }
                        } catch (Exception ignored) {
                        }
                    });
                    // Returns the characters used, which the caller adds to its start; if limit
                    // reaches 0 an empty line is added and 0 is returned.
                    return limit;
                }
            } catch (Exception e) {
                return 0;
            }

            limit--;
        }
    }

    // Fits the text into the given share of the main view's area and splits it into lines of this view's width.
    public final void layoutText(View mainView, int finalDisclaimerPercent, String disclaimerText, int disclaimerColor) {
        if(mainView == null) return;

        int maxTextArea;
        int maxWidth;
        TextPaint textPaint;
        Rect rect;
        int textSize;
        int len;
        try {
            // The int product is taken before scaling: a 1000×500 view at 10% gives a 50000 px²
            // target.
            maxTextArea = (int) ((float) (mainView.getWidth() * mainView.getHeight()) * finalDisclaimerPercent / 100f);
            maxWidth = getWidth();

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    targetArea=" + maxTextArea);
            textPaint = new TextPaint();

            rect = new Rect();
            textSize = (int) fitTextSize(Utils.dpToPx(10), disclaimerText, maxTextArea);
            len = disclaimerText.length();
        } catch (Exception e) {
            return;
        }
        // Finds the longest prefix that fits maxWidth; that length is the nominal characters per
        // line, and a width of 0 drives it down to 0.
        while (true) {
            try {
                textPaint.reset();
                textPaint.setTextSize(textSize);
                rect.setEmpty();
                textPaint.getTextBounds(disclaimerText, 0, len, rect);
            } catch (Exception ignored) {
            }

            try {
                if (rect.width() <= maxWidth) break;
            } catch (Exception e) {
                break;
            }
            len--;
        }
        // Not even one character fits, so no lines are added.
        if (len == 0) return;


        try {
            // For example 95 characters at 30 per line gives 3 passes; since each line uses at
            // most len characters, start + len never passes the text length.
            int lineCount = disclaimerText.length() / len;
            int start = 0;
            for (int i = 0; i < lineCount; i++) {
                int end = start + len;
                int copeLen = fitTextLine(disclaimerText, textSize, textPaint, rect, start, end, maxWidth, disclaimerColor);
                int remainStart = start + copeLen;
                // Lines can use fewer than len characters because glyph widths differ, so the last
                // pass makes up the shortfall.
                if (i == lineCount - 1) {
                    // The remaining text gets extra lines until all of it is drawn.
                    while (remainStart < disclaimerText.length()) {
                        int rest = fitTextLine(disclaimerText, textSize, textPaint, rect, remainStart, disclaimerText.length(), maxWidth, disclaimerColor);
                        // A line that used no characters would repeat forever, so the loop stops.
                        if (rest <= 0) {
                            break;
                        }
                        remainStart += rest;
                    }
                }
                start = remainStart;
            }
        } catch (Exception ignored) {
        }

    }


}

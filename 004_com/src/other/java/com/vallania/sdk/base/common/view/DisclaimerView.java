/*
 * Lays out disclaimer text inside a vertical LinearLayout so that it covers a chosen percentage of
 * a parent view's area. showDisclaimer clamps the percentage and waits for the parent's layout
 * through post. It then hands the sizing work to the light executor. layoutDisclaimer derives a
 * target area, scales a font size with measureTextSize and finds how many characters fit in this
 * view's width. It then calls drawTextLine once per line, and drawTextLine trims each slice to fit
 * and posts a BoundsTextView back to this view, so child views are added on the UI thread in call
 * order.
 */
package com.vallania.sdk.base.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.utils.Utils;

public class DisclaimerView extends LinearLayout {

    public DisclaimerView(Context context) {
        super(context);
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

    // Scales the text size so that the text's bounding area approaches targetArea.
    public static float measureTextSize(int textSize, String text, float targetArea){
        // The result starts at the input size, so an exception while measuring, such as null text
        // failing at text.length(), returns the size unscaled.
        float sizeValue = textSize;
        try {
            TextPaint paint = new TextPaint();
            Rect bounds = new Rect();
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
            float textArea = bounds.width() * bounds.height();
            // An empty string or text with no visible pixels gives a zero area, which would make
            // the ratio below divide by zero, so the input size comes back unchanged.
            if(textArea <= 0){
                return textSize;
            }
            // The size is scaled by the square root of the area ratio. For example, size 30 with textArea 1000
            // and target 9000 gives sqrt 9, so the size becomes 90.
            sizeValue *=  (float)Math.sqrt(targetArea/textArea);
            // Up to five passes re-measure at the new size and correct it by the square root of
            // the new ratio, since whole-pixel bounds keep the first estimate from landing
            // exactly. The loop stops once the area is within 1% of the target, and each pass
            // truncates the size to a whole number, so 94.5 becomes 94.
            for (int i = 0; i < 5; i++) {
                paint.setTextSize(sizeValue);
                paint.getTextBounds(text, 0, text.length(), bounds);
                textArea = bounds.width() * bounds.height();
                float ratio = targetArea/ textArea;
                float realRatio = (float) Math.sqrt(ratio);
                if(Math.abs(textArea- targetArea) / targetArea < 0.01f){
                    break;
                }
                sizeValue= (int) (sizeValue*realRatio);
            }
        }catch (Exception e){

        }
        return sizeValue;
    }

    /**
     * Empty content returns without touching visibility, and an areaRatio of zero or less hides
     * this view. Any other ratio makes it visible, even when the parent turns out to be null.
     */
    public final void showDisclaimer(final View visiableParentView, int areaRatio, final String disclaimerContent, final int color) {
        if (TextUtils.isEmpty(disclaimerContent)) {
            return;
        }
        if (areaRatio<=0){
            setVisibility(GONE);
            return;
        }else {
            setVisibility(VISIBLE);
        }
        if (visiableParentView == null) {
            return;
        }
        // Clamps the percentage to the range 5 to 15, so 3 becomes 5 and 20 becomes 15.
        final int finalAreaRatio = areaRatio<5?5:(areaRatio>15?15:areaRatio);
        // Posting defers the size reads until the parent has been through layout. A parent that
        // still has zero width or height at that point drops the whole request with no retry.
        visiableParentView.post(new Runnable() {
            @Override
            public void run() {
                if (visiableParentView == null) {
                    return;
                }
                final int parentWidth = visiableParentView.getWidth();
                int parentHeight = visiableParentView.getHeight();
                if (parentWidth == 0 || parentHeight == 0) {
                    return;
                }
                // Text measuring runs off the UI thread, and the child views it produces are
                // posted back to the UI thread by drawTextLine.
                ExecutorManager.executeLight(new Runnable() {
                    @Override
                    public void run() {
                        layoutDisclaimer(visiableParentView, finalAreaRatio, disclaimerContent, color);
                    }
                },"disclaimerCal");
            }
        });
    }

    /**
     * Takes the slice [start, end) of content and drops one trailing character at a time until its
     * width at textSize fits parentWidth. It returns the number of characters kept, which
     * layoutDisclaimer uses to advance its position, or 0 if the slice indices are out of range or
     * not even one character fits.
     */
    public final int drawTextLine(String content, int textSize, TextPaint textPaint, Rect bounds, int start, int end, int parentWidth, final int color){
        String text = "";
        try {
            text = content.substring(start, end);
        }catch (Exception e){
            return 0;
        }
        int length = text.length();
        while (true) {
            try {
                // The paint is reset so that earlier settings do not change the width. Clearing
                // bounds means a failed measurement reads as width 0, which ends the loop instead
                // of spinning.
                textPaint.reset();
                textPaint.setTextSize(textSize);
                bounds.setEmpty();
                textPaint.getTextBounds(text, 0, length, bounds);
            }catch (Exception exception){
            }
            try {
                if (bounds.width() <= parentWidth) {
                    break;
                }
                length--;
            } catch (Exception e1) {
                return 0;
            }
        }
        // Takes a fresh slice of content only when characters were dropped, so the posted line
        // matches the returned count.
        if(text.length()!=length){
            text = content.substring(start, start+length);
        }
        final String finalText = text;
        // This method is called from the background executor, so the view is created and added
        // inside a posted Runnable on this view's queue.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(getContext()==null){
                        return;
                    }
                    BoundsTextView textView = new BoundsTextView(getContext());
                    textView.setText(finalText);
                    textView.setTextColor(color);
                    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so textSize is applied as raw pixels,
                    // matching how it was measured.
                    textView.setTextSize(0, textSize);
                    addView(textView);
                }catch (Exception exception){
                }
            }
        });
        return length;
    }

    /**
     * The target area is areaRatio percent of the parent's pixel area, so a 1000×500 parent at 10
     * gives 50000. Line fitting, however, uses this view's own width rather than the parent's.
     */
    public final void layoutDisclaimer(View visiableParentView, int areaRatio, String disclaimerContent, final int color) {
        if (visiableParentView == null) {
            return;
        }
        try {
            int area = (int) ((float) (visiableParentView.getWidth() * visiableParentView.getHeight()) * areaRatio / 100f);
            final int parentWidth = getWidth();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    targetArea="+area);
            TextPaint textPaint = new TextPaint();
            Rect bounds = new Rect();
            // Starts from 10 dp and scales it so that the whole string, measured as one line,
            // approaches the target area.
            int textSize = (int) measureTextSize(Utils.dpToPx(10),disclaimerContent, area);
            // Walks length down from the full string until the first length characters fit within
            // this view's width, and that count becomes the characters per line. If this view's
            // width is 0, no character fits and nothing is drawn.
            int length = disclaimerContent.length();
            while (true) {
                try {
                    //Reset the state variables in the paint object
                    textPaint.reset();
                    textPaint.setTextSize(textSize);
                    bounds.setEmpty();
                    textPaint.getTextBounds(disclaimerContent, 0, length, bounds);
                } catch (Exception exception) {

                }
                try {
                    if (bounds.width() > parentWidth) {
                        length--;
                        // Zero means not even the first character fits, and the method returns
                        // below without adding any line.
                        if(length==0){
                            length=0;
                            break;
                        }
                        continue;
                    }
                } catch (Exception exception) {
                }
                break;
            }
            if(length==0){
                return;
            }
            int pos = 0;
            // Counts the full lines of that length, so 100 characters at 25 per line gives 4 with
            // nothing left over.
            int totalLine = (int)(disclaimerContent.length() / length);
            for (int i=0;i<totalLine;i++) {
                // pos advances by what drawTextLine actually kept. That can be less than length
                // when later characters are wider than the leading ones, so lines drift from
                // multiples of length.
                int len = drawTextLine(disclaimerContent, textSize, textPaint, bounds, pos, pos + length, parentWidth, color);
                int subLength = len;
                pos+=subLength;
                if(i==totalLine-1){
                    // Leftover characters get extra lines until all are drawn. For example, 95
                    // characters at 30 per line leave the last 5 drawn after the third line.
                    while(pos<disclaimerContent.length()){
                        int rest = drawTextLine(disclaimerContent, textSize, textPaint, bounds, pos, disclaimerContent.length(), parentWidth, color);
                        // A zero return, where no character of the remaining slice fits, ends the
                        // leftover loop so it cannot repeat forever.
                        if(rest<=0){
                            break;
                        }
                        pos+=rest;
                    }
                }
            }
        } catch (Exception exception) {

        }
    }
}

/*
 * A TextView whose size and drawing follow the tight pixel bounds of its glyphs, with no font line
 * height or padding. onMeasure sizes the view to the measured text bounds. onDraw shifts the text
 * so that the bounds' top-left corner lands at the view's origin.
 */
package com.vallania.sdk.base.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

public final class BoundsTextView extends TextView {

   public final TextPaint textPaint;
   public final Rect textBounds;

   public BoundsTextView(Context context) {
      super(context);
      this.textBounds = new Rect();
      this.textPaint = getPaint();
   }



   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      String text = this.getText().toString();
      textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
      if (text.length() == 0) {
         // Empty text gets zero width, so an empty view takes no horizontal space.
         this.textBounds.right = this.textBounds.left;
      }

      // Height is bottom minus top; glyphs rising 20 px above the baseline and 5 px below it give
      // 25.
      setMeasuredDimension(this.textBounds.right - this.textBounds.left, -this.textBounds.top + this.textBounds.bottom);
   }

   @Override
   public final void onDraw(Canvas canvas) {
      String text = this.getText().toString();
      this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
      if (text.length() == 0) {
         this.textBounds.right = this.textBounds.left;
      }

      int left = this.textBounds.left;
      int bottom = this.textBounds.bottom;
      this.textBounds.offset(-this.textBounds.left, -this.textBounds.top);
      this.textPaint.setAntiAlias(true);
      this.textPaint.setColor(getCurrentTextColor());
      // After the offset, bounds.bottom minus the old bottom equals minus top, so with top at -20
      // the baseline sits at y 20 and the highest pixel at y 0.
      canvas.drawText(text, -left, this.textBounds.bottom-bottom, this.textPaint);
   }
}

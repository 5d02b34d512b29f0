/*
 * Draws a currency symbol followed by a price on one shared baseline, each with its own size and
 * colour. onMeasure asks for the two text widths plus a 4 dp gap and the taller of the two font
 * line heights. onDraw places the baseline so the bottom of the price font touches the view's
 * bottom edge, and starts the price 1 dp after the symbol. Setters only store values, which the
 * paints pick up at the next measure or draw.
 */
package com.vallania.sdk.utils.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 定制化价格文本控件，支持货币符号和价格数字分别设置样式。
 * 使用Paint.measureText()精确测量文本宽度。
 */
public class PriceTextView extends View {

    public String symbol = "";
    public String price = "";

    /**
     * The defaults are raw pixels, while the setters below take sp and convert.
     */
    public float symbolSize = 30f;
    public float priceSize = 55f;

    public int symbolColor = Color.parseColor("#F90D58");
    public int priceColor = Color.parseColor("#F90D58");

    public final Paint symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pricePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 构造函数
    public PriceTextView(Context context) {
        super(context);
    }

    public PriceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PriceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 绘制
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 设置画笔
        symbolPaint.setTextSize(symbolSize);
        symbolPaint.setColor(symbolColor);

        pricePaint.setTextSize(priceSize);
        pricePaint.setColor(priceColor);

        // 获取 FontMetrics，以便正确绘制文本基线
        Paint.FontMetrics fmPrice = pricePaint.getFontMetrics();
        // 计算绘制的基线y坐标。
        float baseline = getHeight() - fmPrice.bottom;

        // 绘制货币符号
        canvas.drawText(symbol, 0, baseline, symbolPaint);

        // 绘制价格数字
        float symbolWidth = symbolPaint.measureText(symbol);
        // The price starts 1 dp after the symbol while onMeasure reserves 4 dp, so 3 dp stay free
        // at the right edge.
        canvas.drawText(price, symbolWidth + 1f * getResources().getDisplayMetrics().density, baseline, pricePaint);
    }

    // 测量
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置文本大小用于测量
        symbolPaint.setTextSize(symbolSize);
        pricePaint.setTextSize(priceSize);

        float symbolWidth = symbolPaint.measureText(symbol);
        float priceWidth = pricePaint.measureText(price);

        int width = (int) (symbolWidth + 4f * getResources().getDisplayMetrics().density + priceWidth);

        // 测量文本高度，取两者中较大的一个作为控件高度
        Paint.FontMetrics fmSymbol = symbolPaint.getFontMetrics();
        Paint.FontMetrics fmPrice = pricePaint.getFontMetrics();
        // Uses the full line box from top to bottom, so with a 40 px symbol line and a 70 px price
        // line the view asks for 70.
        int height = (int) Math.max(fmSymbol.bottom - fmSymbol.top, fmPrice.bottom - fmPrice.top);

        // 根据测量规范设置最终的宽度和高度
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * 设置货币符号
     */
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * 设置价格数字（可自动处理负数）
     */
    public void setPrice(String price) {
        // Only strings that parse as a number are changed: a negative value loses every '-', so
        // "-12.5" becomes "12.5". Text that does not parse, such as "12 USD", is stored unchanged.
        if (price != null && !price.isEmpty()) {
            try {
                double value = Double.parseDouble(price);
                if (value < 0) {
                    // 去掉负号
                    price = price.replace("-", "");
                }
            } catch (NumberFormatException ignored) {
                // 非纯数字情况下不处理（例如空格或汉字）
            }
        }
        this.price = price;
    }

    /**
     * 设置货币符号字号（单位 sp）
     */
    public void setSymbolSize(float symbolSize) {
        // Converts sp to pixels, so 20 sp at a scaledDensity of 2 is stored as 40 px.
        this.symbolSize = symbolSize * getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * 设置价格字号（单位 sp）
     */
    public void setPriceSize(float priceSize) {
        this.priceSize = priceSize * getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * 设置货币符号颜色
     */
    public void setSymbolColor(int symbolColor) {
        this.symbolColor = symbolColor;
    }

    /**
     * 设置价格颜色
     */
    public void setPriceColor(int priceColor) {
        this.priceColor = priceColor;
    }

    /**
     * 设置是否加粗字体
     */
    public void setBold(boolean bold) {
        // Applies to both paints at once, with no separate bold setting for each part.
        symbolPaint.setFakeBoldText(bold);
        pricePaint.setFakeBoldText(bold);
    }

}

/*
 * Turns a parent size and a ControlStyle into a placed rectangle. computeLayout scales the margins
 * and an 8-design-pixel minimum size by contentRatio and reads the anchor for edge words. It then
 * solves each axis separately with computeAxis, which returns an offset and a size clamped to fit
 * inside the parent.
 */
package com.vallania.sdk.base.common.util;

/**
 * 控件布局计算（仅静态方法），无状态。
 */
public abstract class LayoutCalculator {

    /**
     * 根据父尺寸 + 控件样式计算内容区域。
     *
     * <p>anchor 中包含 left / right / top / bottom 时贴对应边，否则在该轴居中；
     * 未指定宽 / 高时按两侧 margin 填充。
     *
     * @param parentW      父容器宽度
     * @param parentH      父容器高度
     * @param style        控件样式；为 null 时返回整个父区域
     * @param contentRatio 设计像素到实际像素的缩放系数
     * @return 区域的 left、top、宽、高
     */
    public static LayoutBounds computeLayout(int parentW, int parentH, ControlStyle style, float contentRatio) {
        // A non-positive parent yields a box at the origin, with negative sizes raised to 0.
        if (parentW <= 0 || parentH <= 0) return new LayoutBounds(0, 0, Math.max(0, parentW), Math.max(0, parentH));
        if (style == null) return new LayoutBounds(0, 0, parentW, parentH);

        // 最小尺寸：8 个设计像素
        final int minMarginPx = Math.round(8f * contentRatio);
        // contains() matches substrings, so an anchor such as "topleft" sets two flags; when both
        // left and right are set, computeAxis pins to the start edge.
        final boolean left = style.anchor.contains("left");
        final boolean right = style.anchor.contains("right");
        final boolean top = style.anchor.contains("top");
        final boolean bottom = style.anchor.contains("bottom");
        int[] xs = computeAxis(parentW, left, right, style.width, Math.round(style.marginLeft * contentRatio), Math.round(style.marginRight * contentRatio), minMarginPx, contentRatio);
        int[] ys = computeAxis(parentH, top, bottom, style.height, Math.round(style.marginTop * contentRatio), Math.round(style.marginBottom * contentRatio), minMarginPx, contentRatio);
        return new LayoutBounds(xs[0], ys[0], xs[1], ys[1]);
    }

    /// 求某一轴的 [起点偏移, 尺寸]。
    /// <ul>
    ///   <li>有尺寸时：low 贴起始边，high 贴末端边，否则居中。</li>
    ///   <li>无尺寸时：按两侧正值 margin 填充。</li>
    /// </ul>
    public static int[] computeAxis(int parentSize, boolean low, boolean high, DimensionValue dim, int margin0, int margin1, int minMarginPx, float contentRatio) {
        int off;
        int sz;
        if (dim == null) {
            boolean hasMargin0 = margin0 > 0;
            boolean hasMargin1 = margin1 > 0;
            // With no size, only positive margins count. Example: margins 40 and 60 on parent 1000
            // give offset 40 and size 900.
            if (hasMargin0 && hasMargin1) {
                off = margin0;
                sz = parentSize - margin0 - margin1;
            } else if (hasMargin0) {
                off = margin0;
                sz = parentSize - margin0;
            } else if (hasMargin1) {
                off = 0;
                sz = parentSize - margin1;
            } else {
                off = 0;
                sz = parentSize;
            }
        } else {
            // Example: parent 1080, unit 1, value 50 gives 540; any other unit with value 100 and
            // ratio 1.5 gives 150.
            int value = dim.unit == 1
                    ? Math.round(parentSize * dim.value / 100f)  // ratio:百分比,相对父
                    : Math.max(0, Math.round(dim.value * contentRatio));  // px: 设计像素，乘 contentRatio 缩放
            // A zero or negative size returns [0, 0] at once, skipping the minimum-size clamp
            // below.
            if (value <= 0) return new int[]{0, 0};
            sz = value;
            // Start anchoring uses margin0 and end anchoring uses margin1; the centred case
            // ignores both margins.
            if (low) off = margin0;
            else if (high) off = parentSize - margin1 - sz;
            else off = (parentSize - sz) / 2;
        }
        // 尺寸夹在 [min(最小尺寸, 父尺寸), 父尺寸] 内，起点夹在父范围内
        int minAxisSize = Math.min(minMarginPx, parentSize);
        if (sz < minAxisSize) sz = minAxisSize;
        if (sz > parentSize) sz = parentSize;
        if (off < 0) off = 0;
        // Example: parent 100, size 80, offset 50 becomes offset 20, so the box ends at the
        // parent's edge.
        if (off + sz > parentSize) off = parentSize - sz;
        if (off < 0) off = 0;
        return new int[]{off, sz};
    }
}

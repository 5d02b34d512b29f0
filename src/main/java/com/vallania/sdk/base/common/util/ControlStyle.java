/*
 * Holds the layout style of one control, the input that LayoutCalculator.computeLayout reads: an
 * anchor string searched for edge words, an optional width and height, four margins in design
 * pixels, a parent view key, a direction flag and an optional visibility.
 */
package com.vallania.sdk.base.common.util;

/**
 * 单个控件的布局样式。
 */
public class ControlStyle {

    /**
     * 锚点：包含 left / right / top / bottom 时贴对应边，默认 "bottom"。
     */
    public String anchor = "bottom";
    /**
     * 宽：单位为 1 时按父尺寸百分比，否则按设计像素缩放。
     */
    public DimensionValue width;
    /**
     * 高：单位为 1 时按父尺寸百分比，否则按设计像素缩放。
     */
    public DimensionValue height;
    /** 默认 0。 */
    public int marginTop;
    /** 默认 0。 */
    public int marginBottom;
    /** 默认 0。 */
    public int marginLeft;
    /** 默认 0。 */
    public int marginRight;
    /** 参照的父视图标识。 */
    public String superview;
    /** 布局方向，默认 0。 */
    public int ltr = 0;
    /** 可见性，null 表示未指定。 */
    public Integer visibility;

    public ControlStyle() { }

    /** 拷贝一份控件样式。 */
    public ControlStyle copy() {
        // The copy is shallow: width and height share the same DimensionValue objects, so a change
        // inside one shows in both styles.
        ControlStyle c = new ControlStyle();
        c.anchor = anchor;
        c.width = width;
        c.height = height;
        c.marginTop = marginTop;
        c.marginBottom = marginBottom;
        c.marginLeft = marginLeft;
        c.marginRight = marginRight;
        c.superview = superview;
        c.ltr = ltr;
        c.visibility = visibility;
        return c;
    }

    /**
     * Margins print in top, right, bottom, left order.
     */
    @Override public String toString() {
        return "ControlStyle{"
                + "anchor='" + anchor + '\''
                + ", w=" + width + ", h=" + height
                + ", margin=[" + marginTop + "," + marginRight + "," + marginBottom + "," + marginLeft + "]"
                + ", superview='" + superview + '\''
                + ", ltr=" + ltr
                + ", visibility=" + visibility
                + '}';
    }
}

/*
 * Holds the outcome of reporting a click. One constructor builds a success carrying the action and
 * both URLs, and the other builds a failure that keeps only the source URL and a message.
 */
package com.vallania.sdk.base.common.model.api;

/**
 * 上报点击的结果。
 */
public final class ClickResult extends ApiResult {

    /**
     * Set only by the success constructor; the failure constructor leaves it null, as it does
     * clickFinalUrl.
     */
    public String clickAction;

    /**
     * 点击上报的统计地址。
     */
    public final String clickSrcUrl;

    /**
     * 点击的最终地址。
     */
    public String clickFinalUrl;

    /**
     * 构造器。
     *
     * @param clickSrcUrl 点击上报的统计地址。
     */
    public ClickResult(String clickAction, String clickSrcUrl, String clickFinalUrl) {
        super("", true);
        this.clickAction = clickAction;
        this.clickSrcUrl = clickSrcUrl;
        this.clickFinalUrl = clickFinalUrl;
    }

    /**
     * 构造器。
     *
     * @param clickSrcUrl 点击上报的统计地址。
     */
    public ClickResult(String clickSrcUrl, String msg) {
        // clickAction and clickFinalUrl are not assigned here, so toString prints them as null for
        // a failed click.
        super(msg, false);
        this.clickSrcUrl = clickSrcUrl;
    }

    /**
     * 打印数据。
     *
     * @return 会打印所有的字段。
     */
    @Override
    public final String toString() {
        return "ClickResult{" +
                "clickAction='" + this.clickAction + '\'' +
                ", clickSrcUrl='" + this.clickSrcUrl + '\'' +
                ", clickFinalUrl='" + this.clickFinalUrl + '\'' +
                ", success=" + this.success +
                ", errorMsg='" + this.errorMsg + '\'' +
                '}';
    }
}

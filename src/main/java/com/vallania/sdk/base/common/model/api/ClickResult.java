/*
 * Holds the outcome of an ad click: success or an error message through ApiResult, plus the source
 * url, action, final url and type. Each value is copied once, in the constructor, into final alias
 * fields (clickUrl, clickThroughUrl, actionName, redirectStatus, url).
 */
package com.vallania.sdk.base.common.model.api;

public final class ClickResult extends ApiResult {
    /**
     * 点击原地址
     */
    public final String clickSrcUrl;
    /**
     * 点击动作
     */
    public String clickAction;
    /**
     * 点击x
     */
    public float clickX = -1;
    /**
     * 点击y
     */
    public float clickY = -1;
    /**
     * 点击最终地址
     */
    public String clickFinalUrl;
    /**
     * 是否已经点击
     */
    public boolean clicked;
    /**
     * 点击类型
     */
    public int clickType;
    /**
     * 是否发送点击
     */
    public boolean clickSent;
    /** The names other callers use for the click fields. */
    public final String clickUrl;
    public final String clickThroughUrl;
    public final String actionName;
    public final int redirectStatus;
    /** Whether the click url had macros replaced, under the names the click callbacks read. */
    public boolean hasReplace, urlHasReplace, urlReplaced;

    /**
     * 成功的ClickResult
     */
    public ClickResult(String clickAction, String clickSrcUrl, String clickFinalUrl, int clickType) {
        // A successful result carries an empty error message.
        super("", true);
        this.clickAction = clickAction;
        this.clickSrcUrl = clickSrcUrl;
        this.clickFinalUrl = clickFinalUrl;
        this.clickType = clickType;
        this.clickUrl = clickSrcUrl;
        this.clickThroughUrl = clickFinalUrl;
        // The aliases are final, so a later change to the mutable clickAction or clickType is not
        // reflected in actionName or redirectStatus.
        this.actionName = clickAction;
        this.redirectStatus = clickType;
        this.url = clickSrcUrl;
    }

    /**
     * 失败的ClickResult
     */
    public ClickResult(String clickSrcUrl, String errorMsg) {
        // The failure form leaves clickAction and clickFinalUrl null and clickType 0, and its
        // aliases match those values.
        super(errorMsg, false);
        this.clickSrcUrl = clickSrcUrl;
        this.clickUrl = clickSrcUrl;
        this.clickThroughUrl = null;
        this.actionName = null;
        this.redirectStatus = 0;
        this.url = clickSrcUrl;
    }

    @Override
    public String toString() {
        // Only the action, urls and outcome are printed; coordinates, type and flags are left out.
        return "ClickResult{" +
                "clickAction='" + clickAction + '\'' +
                ", clickSrcUrl='" + clickSrcUrl + '\'' +
                ", clickFinalUrl='" + clickFinalUrl + '\'' +
                ", success=" + success +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}

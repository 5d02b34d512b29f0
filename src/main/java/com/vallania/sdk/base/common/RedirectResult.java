package com.vallania.sdk.base.common;

/**
 * 用于围绕重定向检查结果进行打包的数据类。
 */
public final class RedirectResult {
    public final int status;         // -2: WebView 重定向次数超限

    public final String finalUrl;

    /** the same as status, under the name the click provider reads */
    public final int redirectStatus;

    public final String errorMsg; // 错误信息，无错误时为空字符串

    public boolean redirectInWebView = false;

    /** set once the redirect chain was followed to this result */
    public boolean resolved = false;

    /**
     * errorMsg is always empty for this constructor.
     */
    public RedirectResult(int status, String finalUrl) {
        this.status = status;
        this.redirectStatus = status;
        this.finalUrl = finalUrl;
        this.errorMsg = "";
    }

    /**
     * Always status -2, with a fixed over-limit message.
     */
    public RedirectResult(String finalUrl) {
        this.status = -2;
        this.redirectStatus = -2;
        this.finalUrl = finalUrl;
        this.errorMsg = "webview redirect exceeds remaining times";
    }

    @Override
    public final String toString() {
        return "RedirectResult{status=" + this.status + ", finalUrl='" + this.finalUrl + '\'' + ", errorMsg='" + this.errorMsg + '\'' + ", redirectInWebView=" + this.redirectInWebView + '}';
    }
}

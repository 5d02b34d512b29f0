/*
 * Pairs a URL with its UrlAction, plus a public handled flag that both constructors set to false
 * and callers may change; url and urlAction are fixed once built.
 */
package com.vallania.sdk.base.common;

public final class HandleResult {
    public boolean handled;
    public final String url;
    public final UrlAction urlAction;

    public HandleResult(String url, UrlAction urlAction) {
        this.handled = false;
        this.url = url;
        this.urlAction = urlAction;
    }

    public HandleResult(String url, UrlAction urlAction, int flags) {
        this.handled = false;
        this.url = url;
        this.urlAction = urlAction;
    }

    @Override
    public final String toString() {
        return "HandleResult{url='" + this.url + "', urlAction=" + this.urlAction + '}';
    }
}

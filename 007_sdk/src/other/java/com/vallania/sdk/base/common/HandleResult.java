/*
 * Record of the URL a click resolved to and the UrlAction that handled it or failed on it;
 * UrlHandler builds one for each reported outcome.
 */
package com.vallania.sdk.base.common;

public final class HandleResult {
    public final String url;
    public final UrlAction urlAction;
    /**
     * The only mutable field; UrlHandler sets it after construction when the URL came from a
     * replacement retry.
     */
    public boolean fromReplacedUrl = false;

    public HandleResult(String url, UrlAction urlAction) {
        this.url = url;
        this.urlAction = urlAction;
    }

    // The int argument is not used.
    public HandleResult(String url, UrlAction urlAction, int ignored) {
        this.url = url;
        this.urlAction = urlAction;
    }

    @Override
    public String toString() {
        return "HandleResult{" +
                "url='" + url + '\'' +
                ", urlAction=" + urlAction +
                '}';
    }
}

package com.vallania.sdk.base.common.exception;

/**
 * A URL action did not open the URL but found the one to use instead (e.g. a deep link's fallback
 * web URL); ClickUrlHandler retries once with replacedUrl.
 */
public class UrlReplaceException extends UrlHandlingException {
    public final String replacedUrl;

    public UrlReplaceException(String message, String replacedUrl) {
        super(message);
        this.replacedUrl = replacedUrl;
    }
}

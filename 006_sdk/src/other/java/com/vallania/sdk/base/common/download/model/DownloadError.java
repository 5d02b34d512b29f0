/*
 * Holds the outcome of a failed download: flags for server or connection failure, the server
 * message, response headers, the thrown exception and the HTTP status code. toString renders all
 * of them in one string for logs and listener callbacks.
 */
package com.vallania.sdk.base.common.download.model;

import java.util.TreeMap;

public final class DownloadError {
    public boolean isServerError;
    public boolean isConnectionError;
    public String serverErrorMessage;
    public TreeMap headerFields;
    public Exception connectionException;
    public int responseCode;


    /**
     * Sets only the connection flag; the exception that caused the failure is stored separately
     * through setConnectionException.
     */
    public final void markConnectionError() {
        this.isConnectionError = true;
    }

    public final void setHeaderFields(TreeMap headerFields) {
        this.headerFields = headerFields;
    }

    public final void setConnectionException(Exception e) {
        this.connectionException = e;
    }

    public final void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    @Override
    public final String toString() {
        // The server message is wrapped in quotes so that an empty message stays visible;
        // UrlDownloadListener passes this string on as the failure text.
        return "DownloadError{isServerError=" +
                this.isServerError +
                ", isConnectionError=" +
                this.isConnectionError +
                ", serverErrorMessage='" +
                this.serverErrorMessage +
                '\'' +
                ", headerFields=" +
                this.headerFields +
                ", connectionException=" +
                this.connectionException +
                ", responseCode=" +
                this.responseCode +
                '}';
    }

}

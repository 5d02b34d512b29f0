/*
 * Describes why a download failed as one of four reasons plus a message. Callers build it through
 * the static factories, which turn throwables and HTTP codes into readable text.
 */
package com.vallania.sdk.base.common.download.model;

import com.vallania.sdk.base.common.NumberFormatter;

public final class DownloadError {
    public enum Reason {
        CONNECTION,
        SERVER,
        FILE,
        EXCEPTION
    }

    private final Reason reason;
    private final String message;

    private DownloadError(Reason reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public static DownloadError connection(Throwable throwable) {
        return new DownloadError(Reason.CONNECTION, formatThrowable(throwable));
    }

    /**
     * The message follows the formatted code after a comma, and only when it is non-empty.
     */
    public static DownloadError server(int code, String message) {
        StringBuilder reason = new StringBuilder(NumberFormatter.format(code, "HTTP "));
        if (message != null && !message.isEmpty()) {
            reason.append(", ").append(message);
        }
        return new DownloadError(Reason.SERVER, reason.toString());
    }

    public static DownloadError file(String message) {
        return new DownloadError(Reason.FILE, message);
    }

    public static DownloadError exception(Throwable throwable) {
        return new DownloadError(Reason.EXCEPTION, formatThrowable(throwable));
    }

    /**
     * DownloadTask uses this overload for a failed result that carries no error of its own.
     */
    public static DownloadError exception(String message) {
        return new DownloadError(Reason.EXCEPTION, message);
    }

    /**
     * An IOException with message "timeout" gives "IOException: timeout". An empty message gives
     * just the class name, and a null throwable gives "unknown error".
     */
    private static String formatThrowable(Throwable throwable) {
        if (throwable == null) {
            return "unknown error";
        }
        String name = throwable.getClass().getSimpleName();
        String message = throwable.getMessage();
        if (message == null || message.isEmpty()) {
            return name;
        }
        return name + ": " + message;
    }

    public Reason getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DownloadError{" +
                "reason=" + reason +
                ", message='" + message + '\'' +
                '}';
    }
}

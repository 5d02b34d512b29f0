package com.vallania.sdk.ads.interstitialads;

public abstract class MessageFormatter {

    /**
     * Appends the exception's (or value's) text to message; a null appends the word null.
     */
    public static String format(String message, Object e) {
        StringBuilder ex = new StringBuilder(message);
        ex.append(e);
        return ex.toString();
    }

    public static String concat(String message, Object e) {
        return format(message, e);
    }

    public static String append(String message, Object e) {
        return format(message, e);
    }

    public static String formatError(String message, Object e) {
        return format(message, e);
    }

}

package com.vallania.sdk.ads.interstitialads;

public abstract class MessageFormatter {

    /**
     * Appends the exception's text to message; a null exception appends the word null.
     */
    public static String format(String message, Exception e) {
        StringBuilder ex = new StringBuilder(message);
        ex.append(e);
        return ex.toString();
    }

}

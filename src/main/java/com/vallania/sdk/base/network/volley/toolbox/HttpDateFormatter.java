package com.vallania.sdk.base.network.volley.toolbox;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates as HTTP headers write them (RFC 1123, GMT), for the tracking logs.
 */
public final class HttpDateFormatter {
    private HttpDateFormatter() {
    }

    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}

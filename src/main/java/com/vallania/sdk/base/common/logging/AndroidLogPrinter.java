/*
 * Builds a prefix of bracketed thread name, request id, event and optional property, then writes
 * the message to the Android info log under one fixed tag, splitting long messages so each log
 * call carries at most 3072 message characters.
 */
package com.vallania.sdk.base.common.logging;

import android.util.Log;

public final class AndroidLogPrinter implements LogPrinter {
    private static final String LOG_TAG = "VallaniaTAG";

    @Override
    public final void print(String reqId, String event, String prop, String msg) {
        String threadName = Thread.currentThread().getName();
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(threadName).append("]");
        builder.append("[").append(reqId).append("]");
        builder.append("[").append(event).append("]");
        if (prop != null) {
            builder.append("[").append(prop).append("]");
        }

        // long messages are split into 3072-character segments
        String[] msgs;
        // A null message becomes one null element, which concatenation prints as "null" after the
        // prefix.
        if (msg == null) {
            msgs = new String[1];
        } else if (msg.length() < 3072) {
            msgs = new String[]{msg};
        } else {
            // For 7000 characters this gives 3 segments: 0–3072, 3072–6144 and 6144–7000.
            int segCount = msg.length() / 3072 + 1;
            msgs = new String[segCount];
            for (int i = 0; i < segCount; i++) {
                int left = i * 3072;
                int right = Math.min((i + 1) * 3072, msg.length());
                msgs[i] = msg.substring(left, right);
            }
        }
        for (String segStr : msgs) {
            // Each segment is logged with the full prefix, so split parts stay attributable.
            Log.i(LOG_TAG, builder + segStr);
        }
    }
}

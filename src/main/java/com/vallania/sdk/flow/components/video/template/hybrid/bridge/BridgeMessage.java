package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Set;

public final class BridgeMessage {
    public final String action;
    public final LinkedHashMap<String, String> params;

    public BridgeMessage(String action, LinkedHashMap<String, String> params) {
        this.action = action;
        this.params = params;
    }

    @Nullable
    public static BridgeMessage parse(@Nullable String message) {
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        String url = message.trim();

        if (!url.startsWith("cta://")) {
            return null;
        }

        try {
            String remainder = url.substring("cta://".length());
            if (TextUtils.isEmpty(remainder)) {
                return null;
            }
            int q = remainder.indexOf('?');
            int amp = remainder.indexOf('&');
            int qIndex = q;
            if (q < 0) {
                qIndex = amp;
            } else if (amp >= 0) {
                qIndex = Math.min(q, amp);
            }
            String action;
            if (qIndex >= 0) {
                action = remainder.substring(0, qIndex);
            } else {
                action = remainder;
            }

            if (action != null) {
                while (action.startsWith("/")) {
                    action = action.substring(1);
                }
                while (action.endsWith("/")) {
                    action = action.substring(0, action.length() - 1);
                }
            } else {
                action = "";
            }

            if (TextUtils.isEmpty(action)) {
                return null;
            }

            String query = null;
            if (qIndex >= 0 && qIndex + 1 < remainder.length()) {
                query = remainder.substring(qIndex + 1);
            }

            return new BridgeMessage(action, parseQuery(query));
        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    public static LinkedHashMap<String, String> parseQuery(@Nullable String query) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (TextUtils.isEmpty(query)) {
            return out;
        }
        try {
            // The query is attached to a placeholder URL so Android's Uri can split and decode it.
            // getQueryParameter keeps the first value of a repeated name, and pairs with an empty
            // name are skipped.
            Uri uri = Uri.parse("http://localhost/?" + query);
            Set<String> names = uri.getQueryParameterNames();
            if (names != null) {
                for (String name : names) {
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    out.put(name, uri.getQueryParameter(name));
                }
            }
        } catch (Exception ignore) {
        }
        return out;
    }
}

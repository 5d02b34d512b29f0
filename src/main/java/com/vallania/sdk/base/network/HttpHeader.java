/*
 * Immutable name and value pair for an HTTP header, equal to another header only when the classes
 * match exactly and both strings match.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;

public final class HttpHeader {
    public final String name;
    public final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null) {
            if (HttpHeader.class == o.getClass()) {
                HttpHeader other = (HttpHeader) o;
                // TextUtils.equals treats two nulls as equal.
                if (TextUtils.equals(this.name, other.name) && TextUtils.equals(this.value, other.value)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Both parts must be non-null here. For example, name "A" and value "B" give 65 * 31 + 66
        // = 2081.
        return (this.name.hashCode() * 31) + this.value.hashCode();
    }

    @Override
    public final String toString() {
        // For example, name Accept and value text/html give Header[name=Accept,value=text/html].
        StringBuilder builder = new StringBuilder();
        builder.append("Header[name=");
        builder.append(this.name);
        builder.append(",value=");
        builder.append(this.value);
        builder.append("]");
        return builder.toString();
    }
}

package com.vallania.sdk.base.network.volley;

import java.util.Collections;
import java.util.Map;

/**
 * Cache of responses; only its entry form is used, as parsed from the response headers.
 */
public interface Cache {

    class Entry {
        public byte[] data;
        public String etag;
        public long serverDate;
        public long lastModified;
        public long ttl;
        public long softTtl;
        public Map<String, String> responseHeaders = Collections.emptyMap();

        public boolean isExpired() {
            return this.ttl < System.currentTimeMillis();
        }
    }
}

package com.vallania.sdk.base.network.volley;

/**
 * Matches requests whose tag is the given object (by identity).
 */
public final class TagFilter implements RequestFilter {
    private final Object tag;

    public TagFilter(Object tag) {
        this.tag = tag;
    }

    @Override
    public boolean apply(Request<?> request) {
        return request.getTag() == tag;
    }
}

package com.vallania.sdk.flow.components;

import java.util.List;

/**
 * What a native container is built with: the host app's views that count as ad clicks (the
 * "native_clickable_views" list of the context). clickViews is the 2.0.7 name, clickableViews the
 * 2.0.5 one; both hold the same list.
 */
public class NativeContainerInitConfig {
    public final List clickViews;
    public final List clickableViews;

    public NativeContainerInitConfig(Builder builder) {
        this.clickViews = builder.clickViews != null ? builder.clickViews : builder.clickableViews;
        this.clickableViews = this.clickViews;
    }

    public static class Builder {
        public List clickViews;
        public List clickableViews;
    }
}

package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.context.ComponentContext;

public abstract class BannerBaseComponent extends BaseViewComponent {
    public ComponentContext context;

    /**
     * Each banner subclass provides its own content loading.
     */
    public abstract void loadContent(String str);
}

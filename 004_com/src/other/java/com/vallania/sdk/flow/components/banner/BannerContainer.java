/*
 * Banner container whose content layout is the public contentLayout field, assigned by other code;
 * getContentLayout returns null until that assignment happens.
 */
package com.vallania.sdk.flow.components.banner;

import android.widget.FrameLayout;

import com.vallania.sdk.flow.components.BaseBannerContainer;
import com.vallania.sdk.flow.context.ComponentContext;

public final class BannerContainer extends BaseBannerContainer implements BannerHost {
    public FrameLayout contentLayout;

    public BannerContainer(ComponentContext context) {
        super(context);
    }

    @Override
    public FrameLayout getContentLayout() {
        return contentLayout;
    }
}

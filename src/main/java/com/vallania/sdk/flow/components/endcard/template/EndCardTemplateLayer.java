/*
 * Defines the contract every end card layer meets for EndCardTemplateHelper: bind builds views
 * into a parent, getView exposes them, bindClicks wires touches to a listener and release drops
 * references. The default methods report availability as true and leave styling and header
 * handling empty unless a layer overrides them.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.EndCardCtaPopupController;
import com.vallania.sdk.flow.components.endcard.EndCardViewListener;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;

public interface EndCardTemplateLayer {

    void bind(FrameLayout parent, BaseFullscreenContainer.ContainerCallback callback, AdResponse adResponse);

    View getView();

    /**
     * The helper reports this result in its match event as whether the template showed a main
     * image.
     */
    boolean isReady();

    void bindClicks(EndCardViewListener listener);

    void release();

    int getTemplateId();

    default boolean isAvailable(AdResponse adResponse) {
        return true;
    }

    default void applyStyle(TemplateStyle style, Orientation orientation) {
        // 默认不处理
    }

    default void applyHeader(EndCardCtaPopupController controller) {
        // 默认不处理
    }
}

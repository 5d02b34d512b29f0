/*
 * Supplies an end card's content layout, nav controller, listener and container callback. The
 * widget style and mini template default to null for implementers that have neither.
 */
package com.vallania.sdk.flow.components.endcard;

import android.widget.FrameLayout;

import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateLayer;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;

public interface EndCardProvider {
    FrameLayout getContentLayout();
    default TemplateStyle getWidgetStyle() {
        return null;
    }

    EndCardNavController getNavController();
    EndCardActions getEndCardListener();
    BaseFullscreenContainer.ContainerCallback getContainerCallback();
    default EndCardTemplateLayer getMiniTemplate(){
        return null;
    }
}

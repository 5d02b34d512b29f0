package com.vallania.sdk.flow.components.endcard.template;

import android.widget.FrameLayout;

import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.EndCardPresenter;

/**
 * Generic EndCard template.
 * Responsible for:
 * - creating its own view hierarchy
 * - binding data
 * - exposing clickable areas
 */
public interface EndCardTemplate {

    /**
     * Render template UI into the provided container.
     */
    void render(
            FrameLayout container,
            BaseFullscreenContainer.ContainerCallback callback,
            TemplateData templateData
    );

    /**
     * Bind all interactive areas to the presenter.
     */
    void bindClicks(EndCardPresenter eventsHolder);

    /**
     * Release listeners / views / references.
     */
    void release();

    /**
     * Whether current state is expanded or collapsed.
     */
    boolean isExpanded();
}

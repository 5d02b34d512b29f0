package com.vallania.sdk.flow.components.video.template;

import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.base.common.webview.InnerWebViewHost;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.video.VideoEventHandler;

/**
 * Behaviour contract for any video-overlay template.
 */
public interface TemplateLayer {

    /* ── Lifecycle ─────────────────────────────────────────────────────────── */

    /**
     * Inflate your inner template views here.
     *
     * @param wrapper    container the template layout is inflated into.
     * @param callback   container callback.
     * @param initConfig initialisation config.
     */
    void init(ViewGroup wrapper, BaseFullscreenContainer.ContainerCallback callback,
              FullscreenContainerInitConfig initConfig);

    /**
     * Called with video events. The base class ignores them.
     */
    void onVideoEvent(VideoEventHandler eventHandler);

    /**
     * Default does nothing. Layers that need extra attachment override it.
     */
    default void attachTo(ViewGroup wrapper) {
    }

    /**
     * Push the business data carried inside {@link FullscreenContainerInitConfig}
     * into the already-inflated layout views.
     *
     * @param wrapper    the inflated template root.
     * @param initConfig init config carrying business data for this template bind pass.
     */
    void bindTemplateFields(View wrapper, FullscreenContainerInitConfig initConfig);

    /**
     * Return the inner CTA card view.
     * <p>
     * Returns {@code null} for templates that don't use a card layout.
     */
    default View getCtaCard() {
        return null;
    }

    /**
     * Decided by concrete type, so it is true only for Template1207Layer and its subclasses, not
     * through an override.
     */
    default boolean isSpecialLayer() {
        return this instanceof Template1207Layer;
    }

    /**
     * Layers without an embedded web view return null, so callers must handle null.
     */
    default InnerWebViewHost getWebViewHost() {
        return null;
    }

    /**
     * Release views / listeners.
     */
    void release();
}

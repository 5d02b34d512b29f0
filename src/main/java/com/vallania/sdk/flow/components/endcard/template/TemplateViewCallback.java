package com.vallania.sdk.flow.components.endcard.template;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Callback from the template delegate to the template's state controller.
 */
public interface TemplateViewCallback {

    /**
     * Called when the main image is loaded.
     * Switches the template to the full state.
     */
    void expand();

    /**
     * Called when no main image is available or loading failed.
     * Switches the template to the cover state.
     */
    void collapse();

    /**
     * Called when blur background bitmap is ready.
     * The blur background should be displayed.
     *
     * @param blurBitmap the blurred version of main image
     */
    void setBlurBitmap(Bitmap blurBitmap);

    /**
     * Called when the blur background could not be generated.
     */
    void close();

    /**
     * Get the context for operations like blur.
     */
    Context getContext();
}

package com.vallania.sdk.flow.components.endcard.template;

import android.graphics.Bitmap;

/**
 * Callback interface for template image loading.
 */
public interface TemplateImageCallback {
    /**
     * Failure paths may call onLoadFailed without calling onLoadStart first.
     */
    void onLoadStart();
    void onLoadFailed();
    void onImageLoaded(Bitmap bitmap);
    void onImageEmpty();
}

package com.vallania.sdk.flow.components.nativead;

/**
 * Thrown while building a native image ad whose response carries a disclaimer when the host gave
 * no MediaView ("native_media_view") to show it in. NativeImageComponent reports it as 30111.
 */
public class MissingMediaViewException extends RuntimeException {
    public MissingMediaViewException() {
        super("native ad with a disclaimer needs a MediaView");
    }
}

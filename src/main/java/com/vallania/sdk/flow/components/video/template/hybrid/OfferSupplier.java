package com.vallania.sdk.flow.components.video.template.hybrid;

/** Supplies the ad JSON put into the hybrid page as its offer. */
public interface OfferSupplier {
    String get();
}

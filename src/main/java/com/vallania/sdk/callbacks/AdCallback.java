package com.vallania.sdk.callbacks;

/**
 * The callback an ad controller holds: the base ad events (AdEventCallback). The richer kinds
 * (AdShowErrorCallback / VideoAdCallback, RewardAdCallback, AppLeaveAdCallback) extend it and are
 * told apart with instanceof.
 */
public interface AdCallback extends AdEventCallback {
}

package com.vallania.sdk.base.common;

/** AdResponseStore (the cached ad responses) under the name its callers use. */
public abstract class CampaignStore extends AdResponseStore {
}

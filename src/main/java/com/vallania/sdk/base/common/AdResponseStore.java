package com.vallania.sdk.base.common;

/** Holds the one CampaignStorage; every field is the same instance, under the names callers use. */
public abstract class AdResponseStore {
    public static final CampaignStorage INSTANCE = new CampaignStorage();
    public static final CampaignStorage instance = INSTANCE;
    public static final CampaignStorage Companion = INSTANCE;
}

package com.vallania.sdk.base.common.campaign.db;

/**
 * Result of an asynchronous campaign query or insert, delivered on the DAO's executor.
 */
public interface CampaignQueryCallback<T> {
    void onSuccess(T result);

    void onFailure(Throwable error);
}

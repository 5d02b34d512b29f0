package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.base.common.campaign.db.CampaignDao;
import com.vallania.sdk.base.network.AdResponse;

import java.util.ArrayList;

/**
 * The cached ad responses (campaign table) of the SDK: the context and DAO that SdkInitTask sets.
 * AdResponseStore / CampaignStore hold the one instance.
 */
public final class CampaignStorage {
    public volatile Context context;
    public volatile CampaignDao adResponseDao;

    public static CampaignStorage getInstance() {
        return AdResponseStore.INSTANCE;
    }

    /** the DAO; created from the stored context when init has not set it yet */
    public CampaignDao getCampaignDao() {
        if (adResponseDao == null) {
            Context ctx = context != null ? context : AppContextHolder.getInstance().getContext();
            if (ctx != null) {
                adResponseDao = new CampaignDao(ctx);
            }
        }
        return adResponseDao;
    }

    /** at most limit valid cached responses of the placement */
    public ArrayList<AdResponse> query(int limit, String placementId) {
        CampaignDao dao = getCampaignDao();
        return dao == null ? new ArrayList<>() : dao.queryValidCampaigns(limit, placementId);
    }

    public ArrayList<AdResponse> queryCached(int limit, String placementId) {
        return query(limit, placementId);
    }

    /** at most limit valid cached responses of the placement, without those the given session ids hold */
    public ArrayList<AdResponse> queryBySessions(String placementId, java.util.List<String> sessionIds, int limit) {
        CampaignDao dao = getCampaignDao();
        return dao == null ? new ArrayList<>() : dao.getValidCampaignsExcluding(placementId, sessionIds, limit);
    }
}

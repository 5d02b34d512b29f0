/*
 * Orders AdResponse objects by getValidTime in descending order, so the largest valid time sorts
 * first, and logs both ids and values on every comparison.
 */
package com.vallania.sdk.base.common.util;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;

import java.util.Comparator;

/**
 * 广告过期时间排序
 */
public class ExpireTimeComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // The casts are unchecked because the Comparator is raw, so each element must be an
        // AdResponse.
        AdResponse resp1 = (AdResponse) first;
        AdResponse resp2 = (AdResponse) second;
        final double score1 = resp1.getValidTime();
        final double score2 = resp2.getValidTime();
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "sortExpireTime, resp1 = " + resp1.getId() + "  score1 = " + score1);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "sortExpireTime, resp2 = " + resp2.getId() + "  score2 = " + score2);
        // With valid times 10 and 20 this returns 1, which places the 20 ad before the 10 ad.
        if (score1 < score2) {
            return 1;
        } else if (score1 > score2) {
            return -1;
        } else {
            return 0;
        }
    }
}

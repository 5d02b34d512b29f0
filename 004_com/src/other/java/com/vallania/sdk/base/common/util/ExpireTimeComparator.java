/*
 * Orders ad responses by their valid time, largest first: for 30 and 10 it returns -1, so 30 sorts
 * ahead. Every comparison also logs both ids and values, so sorting a large list writes many log
 * lines.
 */
package com.vallania.sdk.base.common.util;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;

import java.util.Comparator;

public final class ExpireTimeComparator
  implements Comparator
{
  @Override
  public final int compare(Object o, Object o1) {

    AdResponse a = (AdResponse) o;
    AdResponse b = (AdResponse) o1;

    double d1 = a.getValidTime();
    double d2 = b.getValidTime();
    double score1 = d1;
    double score2 = d2;

    VallaniaLog.log(
            VallaniaLog.AdLogEvent.CUSTOM,
            "sortExpireTime, resp1 = " + a.getId() + "  score1 = " + score1
    );
    VallaniaLog.log(
            VallaniaLog.AdLogEvent.CUSTOM,
            "sortExpireTime, resp2 = " + b.getId() + "  score2 = " + score2
    );

    // Ties return 0, so a stable sort such as Collections.sort keeps the original order of
    // responses with equal valid times.
    return d1 < d2 ? 1 : (d1 > d2 ? -1 : 0);
  }
}

/*
 * Gives each tracking reporter a TrackDao. The first construction creates it in SdkHolder.state,
 * and later reporters reuse it, so all of them share one DAO and its executor.
 */
package com.vallania.sdk.track.reporter;

import com.vallania.sdk.base.common.SdkHolder;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.track.db.TrackDao;

public abstract class TrackReporter extends BaseReporter {

    public final TrackDao trackDao;

    public TrackReporter() {
        if (ObjectUtil.isNull(SdkHolder.state.trackDao)) {
            SdkHolder.state.trackDao = new TrackDao(SdkHolder.state.context);
        }
        this.trackDao = SdkHolder.state.trackDao;
    }
}

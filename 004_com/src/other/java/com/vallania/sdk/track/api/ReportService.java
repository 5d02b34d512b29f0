/*
 * Holds what an event report task needs: the app context, one TrackDao kept on the shared SDK
 * state, a single-thread executor shared by every instance, and the batch size.
 */
package com.vallania.sdk.track.api;

import android.content.Context;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.SdkHolder;
import com.vallania.sdk.base.common.SdkState;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.track.db.TrackDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReportService extends BaseTrackService {
    public final Context context;
    public final TrackDao database;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Overwritten by each EventReportTask run from the remote batch setting.
     */
    public int batchSize = 20;

    public ReportService() {
        this.context = AppContextHolder.getInstance().getContext();
        SdkState sdkState;
        // Creates the DAO only when the shared state has none, so later services reuse the same
        // one.
        if (ObjectUtil.isEmpty((sdkState = SdkHolder.INSTANCE).trackDao)) {
            sdkState.trackDao = new TrackDao(sdkState.context);
        }
        this.database = sdkState.trackDao;
    }

}

/*
 * Base for reporters. Each instance starts its own HandlerThread and binds a ReporterHandler to
 * that thread's looper, so messages are handled off the caller's thread. start must come before
 * getLooper, which waits for the looper to exist. It also takes the TrackDao shared through
 * DaoProviderHolder, creating it on first use.
 */
package com.vallania.sdk.track.reporter;

import android.os.HandlerThread;

import com.vallania.sdk.base.common.DaoProvider;
import com.vallania.sdk.base.common.DaoProviderHolder;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.track.db.TrackDao;

public abstract class TrackReporter extends BaseReporter {

    public final TrackDao trackDao;

    public final ReporterHandler handler;

    public TrackReporter(){
        HandlerThread reporterHandlerThread = new HandlerThread("vallania_reporter_handler_thread");
        reporterHandlerThread.start();
        handler = new ReporterHandler(reporterHandlerThread.getLooper());
        DaoProvider provider = DaoProviderHolder.INSTANCE;
        // 共享的 TrackDao 尚未创建时先创建
        if (ObjectUtil.isNull(provider.trackDao)) {
            provider.trackDao = new TrackDao(provider.context);
        }
        trackDao = provider.trackDao;
    }

}

/*
 * Routes three reporting actions, each carrying an AdResponse, to logging routines. They run
 * inline on the caller's thread, or on this instance's cached thread pool when useCoroutine is
 * set. execute picks the routine by action name. The *Async methods only wrap the same routine in
 * a Runnable, and each routine catches and logs its own failure. None of the branches calls the
 * supplied callback, so callers get no result from this provider.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkApiProvider implements ApiProvider {

    private static final String TAG = "NetworkApiProvider";

    /**
     * A cached pool creates threads on demand and reuses idle ones, so bursts of async reports do
     * not queue behind a fixed number of workers.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public NetworkApiProvider() { }
    
    @Override
    public final void execute(String action, Object params, ComponentIntermediateState paramsData, ComponentContext componentContext, boolean useCoroutine, ApiResultCallback callback) {
        try {
            // A null action makes the string switch throw NullPointerException, which the catch
            // below logs; an unknown action matches no case and does nothing.
            switch (action) {
                case "logRequest":
                    // params of any other type, null included, skip the report without any log
                    // line.
                    if (params instanceof AdResponse) {
                        AdResponse adResponse = (AdResponse) params;
                        if (useCoroutine) {
                            logRequestAsync(adResponse);
                        } else {
                            logAdRequest(adResponse);
                        }
                    }
                    break;
                case "reportImpression":
                    if (params instanceof AdResponse) {
                        AdResponse adResponse = (AdResponse) params;
                        if (useCoroutine) {
                            reportImpressionAsync(adResponse);
                        } else {
                            logImpression(adResponse);
                        }
                    }
                    break;
                case "reportEndcardShow":
                    if (params instanceof AdResponse) {
                        AdResponse adResponse = (AdResponse) params;
                        if (useCoroutine) {
                            reportEndcardShowAsync(adResponse);
                        } else {
                            logEndcardShow(adResponse);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [" + TAG + "] execute failed: ", e));
        }
    }

    /**
     * Returns at once; the report runs later on a pool thread, so execute's catch never sees its
     * failures, and logEndcardShow handles them itself.
     */
    public final void reportEndcardShowAsync(final AdResponse adResponse) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logEndcardShow(adResponse);
            }
        });
    }

    public final void reportImpressionAsync(final AdResponse adResponse) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logImpression(adResponse);
            }
        });
    }

    public final void logRequestAsync(final AdResponse adResponse) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logAdRequest(adResponse);
            }
        });
    }

    /**
     * The AdResponse is not read: the method only logs a success line, and a failure of that
     * logging is reported through the throwable variant.
     */
    public final void logEndcardShow(AdResponse adResponse) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Endcard show reported successfully");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to report endcard show", e);
        }
    }

    public final void logImpression(AdResponse adResponse) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Ad impression reported successfully");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to report ad impression", e);
        }
    }

    public final void logAdRequest(AdResponse adResponse) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Ad request logged successfully");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to log ad request", e);
        }
    }
}

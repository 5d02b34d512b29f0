/*
 * Finishes the Activity stored in the ComponentContext under "activity" when the method name is
 * "finish", and does nothing for any other name. The callback is never invoked, so callers receive
 * no result from this provider. Exceptions, such as a non-Activity value under that key, are only
 * logged.
 */
package com.vallania.sdk.flow.api;

import android.app.Activity;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

public class ActivityLifecycleApiProvider implements ApiProvider {
    @Override
    public final void execute(String methodName, Object adResponse, ComponentIntermediateState payload, ComponentContext componentContext, boolean isFinishResult, ApiResultCallback resultCallback) {
        try {
            if ("finish".equals(methodName)) {
                Activity adActivity = (Activity) componentContext.get("activity");

                if (adActivity != null) {
                    adActivity.finish();
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ActivityLifecycleApiProvider] finishAdActivity failed: ", e));
        }
    }
}

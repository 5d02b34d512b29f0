/*
 * Handles the finish API call by closing the Activity stored in the component context under the
 * key activity; any other method name is ignored and the callback is never used.
 */
package com.vallania.sdk.flow.api;

import android.app.Activity;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;

public class ActivityLifecycleApiProvider implements ApiProvider {
    @Override
    public final void execute(String method, Object value, ApiRequest request, ComponentContext context, boolean isAsync, ApiResultCallback callback) {
        if ("finish".equals(method)) {
            try {
                Activity activity = (Activity) context.get("activity");
                // The isFinishing check skips an activity that is already closing. A missing entry
                // does nothing, and a value of another type throws ClassCastException, which is
                // only logged.
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ActivityLifecycleApiProvider] finishAdActivity failed: ", e));
            }
        }
    }
}

/*
 * Finishes one live AdActivity. It first walks the tracker's weak references from the last entry
 * backwards, pruning cleared ones and skipping activities that are already finishing or destroyed.
 * If none is left it falls back to the first live AdActivity in the registry map. The chosen
 * activity is finished on ExecutorHub.executor, with a log of whether it came from the tracker or
 * the registry; every failure is logged and swallowed.
 */
package com.vallania.sdk.flow.components.helper;

import android.app.Activity;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.AdActivityRegistry;
import com.vallania.sdk.flow.components.AdActivityTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 关闭 AdActivity
 */
public abstract class ActivityFinishHelper {

    public static void finishAdActivity() {
        try {
            AdActivity target = null;
            String source = "tracker";

            // walk the tracker from its last entry backwards
            Object[] refs = AdActivityTracker.trackedActivities.toArray();
            // Iterates a snapshot array, so removing dead references from the live collection
            // inside the loop does not disturb the walk.
            for (int i = refs.length - 1; i >= 0; i--) {
                WeakReference<?> ref = (WeakReference<?>) refs[i];
                target = (AdActivity) ref.get();
                if (target == null) {
                    AdActivityTracker.trackedActivities.remove(ref);
                    continue;
                }
                if (!target.isFinishing() && !target.isDestroyed()) {
                    break;
                }
                // Clearing the target here matters: otherwise a finishing last-checked entry would
                // leave target non-null, the registry fallback would be skipped and the task below
                // would do nothing.
                target = null;
            }

            // fallback: search registry if tracker has no result
            if (target == null) {
                source = "registry";
                // Copies the values first, so the scan does not iterate the registry map while it
                // may change.
                for (Activity activity : new ArrayList<>(AdActivityRegistry.activities.values())) {
                    if (activity instanceof AdActivity
                            && !activity.isFinishing()
                            && !activity.isDestroyed()) {
                        target = (AdActivity) activity;
                        break;
                    }
                }
            }

            if (target == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ActivityFinishHelper] no live AdActivity found");
                return;
            }

            final AdActivity finalTarget = target;
            final String src = source;
            ExecutorHub.executor.execute(() -> {
                try {
                    // State is checked again because the activity can begin finishing between
                    // selection and the moment the executor runs this task.
                    if (!finalTarget.isFinishing() && !finalTarget.isDestroyed()) {
                        finalTarget.finish();
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ActivityFinishHelper] Close activity from " + src);
                    }
                } catch (Throwable e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [ActivityFinishHelper] finish Failed: ", e));
                }
            });
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [ActivityFinishHelper] finishAdActivity Failed: ", e));
        }
    }
}

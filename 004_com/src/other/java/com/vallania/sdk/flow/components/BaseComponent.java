/*
 * Gives flow components shared result handling. handleResult turns a success flag and an optional
 * error into a ComponentCallback call, and records failures through TrackManager. isReady reports
 * true unless a subclass overrides it.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

/**
 * BaseComponent is a base class for other components. It provides
 * common methods.
 */
public abstract class BaseComponent implements IComponent {
    /**
     * Read only to obtain sceneId when a failure is tracked; it may be null.
     */
    public JSONObject sceneJson;

    /**
     * Handle the result of operation and trigger the callback; failures are also tracked.
     */
    public final void handleResult(ComponentCallback callback, boolean result, ComponentError error, ComponentContext componentContext) {
        // A true result wins even when an error is also passed: only onComplete is called.
        if (result) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        // A false result with a null error does nothing: no callback and no tracking event.
        if (error != null) {
            if (callback != null) {
                callback.onError(error);
            }

            try {
                // scene_id falls back to an empty string when sceneJson is null, and optString
                // also yields an empty string when sceneId is absent; error_msg joins the two
                // messages with a single space.
                TrackManager.getInstance().trackEvent(new TrackEventData(componentContext, "component_failed")
                        .putExtra("scene_id", sceneJson == null ? "" : sceneJson.optString("sceneId"))
                        .putExtra("error_msg", error.getMessage() + " " + error.getInternalMessage()));
            } catch (Exception e) {
                // Tracking failures are logged and swallowed, so the callback result already
                // delivered stands.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BaseComponent] component failed:" + e.getMessage());
            }
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

}

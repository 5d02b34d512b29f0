/*
 * Builds and sends one upload batch as a Runnable. With realtime reporting on (sdkRealtimeEvent
 * non-zero) the batch is just this event. Otherwise the batch is queried from the DAO and marked
 * state 1 while holding the manager's lock. Each event becomes a JSON object of fixed fields plus
 * its extras, and the array is posted under "data" to eventUrl + "/event". A ReportListener
 * carries the same list so the results can be written back.
 */
package com.vallania.sdk.track.api;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.RequestParams;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.Checker;
import com.vallania.sdk.base.manager.ClockHolder;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.track.TrackEvent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportSender implements Runnable {

    public final TrackEvent event;
    public final TrackManager dispatcher;

    public ReportSender(TrackManager trackManager, TrackEvent event) {
        this.dispatcher = trackManager;
        this.event = event;
    }

    @Override
    public void run() {
        if (event == null)
            return;

        SdkSettings settings = SettingsHolder.INSTANCE;
        settings.ensureLoaded("sdkRealtimeEvent", false);
        boolean reportDirectly = settings.config.sdkRealtimeEvent != 0;
        // Stored mode needs the DAO, so without it nothing is sent.
        if (Checker.isNull(dispatcher.trackDao) && !reportDirectly) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "trackDao is null and isReportDirectly is false");
            return;
        }

        // Either the stored events or only the current one are sent
        ArrayList events = new ArrayList<>();
        // Querying and marking in one block keeps code that also locks this manager from picking
        // up the same stored events in between.
        synchronized (dispatcher) {
            if (!reportDirectly) {
                events = dispatcher.trackDao.queryEvents();
                if (!events.isEmpty()) {
                    // State 1 is set before any request is built, so events whose JSON ends up
                    // empty stay in that state.
                    dispatcher.trackDao.updateEventState(events, 1);
                }
            } else {
                events.add(event);
            }
        }

        settings.ensureLoaded("eventUrl", false);
        RequestParams params = new RequestParams(settings.config.eventUrl + "/event", 0);
        // An empty stored queue ends the run without a request.
        if (events.isEmpty())
            return;

        JSONArray array = new JSONArray();
        for (int i = 0; i < events.size(); i++) {
            TrackEvent item = (TrackEvent) events.get(i);
            JSONObject object = null;
            if (item != null) {
                try {
                    object = new JSONObject();
                    object.put("event_name", item.eventName);
                    object.put("session_id", item.sessionId);
                    object.put("event_id", item.eventId);
                    object.put("create_time", item.createTime);
                    // track_time is the send time, separate from the stored create_time.
                    object.put("track_time", ClockHolder.INSTANCE.currentTime());
                    object.put("polling", 0);
                    object.put("retry", item.retry.ordinal());
                    JSONObject extras = item.extras;
                    if (extras != null) {
                        Iterator iterator = extras.keys();
                        while (iterator.hasNext()) {
                            // Extras are written after the fixed fields, so an extra named e.g.
                            // "session_id" replaces item.sessionId; empty keys and null values are
                            // skipped.
                            String key = (String) iterator.next();
                            Object value = extras.get(key);
                            if (TextUtils.isEmpty(key)) {
                                continue;
                            }
                            if (!Checker.isNull(value)) {
                                object.put(key, value);
                            }
                        }
                    }
                } catch (JSONException e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                            "ReportService compose data failed, ex:", e);
                }
            }
            // Null items and empty objects are left out, while an object partly filled before a
            // JSONException is still sent.
            if (object != null && object.length() > 0) {
                array.put(object);
            }
        }

        if (array.length() > 0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "send track data :", array.toString());
            params.addBody("data", array);
            // The listener gets the full events list, including items that were left out of the
            // JSON.
            TrackRequest request = new TrackRequest(dispatcher.context, params, new ReportListener(dispatcher, events));
            Networking.getOtherRequestQueue(dispatcher.context).add(request);
        }
    }
}

/*
 * Sends one new event in a single request together with a batch of stored events. The database
 * step runs while holding the service's lock, so concurrent tasks on the same service do not pick
 * up the same stored rows. The HTTP body is built outside the lock, and the whole list goes to
 * EventResponseListener, which later deletes or re-saves it depending on the outcome.
 */
package com.vallania.sdk.track.api;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.paramter.CommonParameter;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackEventType;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventReportTask implements Runnable {

    public final TrackEvent event;
    public final ReportService service;

    public EventReportTask(ReportService service, TrackEvent event) {
        this.service = service;
        this.event = event;
    }

    @Override
    public final void run() {
        ArrayList<TrackEvent> unSentEvent = new ArrayList<>();
        // send the new event together with a batch of stored ones
        synchronized (service) {
            unSentEvent.add(event);
            try {
                // A setting of zero or below, e.g. 0 or -5, falls back to the default of 20.
                if ((service.batchSize = AppSettingHolder.INSTANCE.getEventBatchSize()) <= 0) {
                    service.batchSize = 20;
                }
                // If this query throws, the list still holds the new event, so it is sent alone
                // and no updateEvents call is made.
                unSentEvent.addAll(service.database.queryEvents(service.batchSize));
                if (!unSentEvent.isEmpty()) {
                    service.database.updateEvents(unSentEvent);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "find data from db failed:", e);
            }
        }

        if (!unSentEvent.isEmpty()) {
            AppSettingManager settingManager = AppSettingHolder.INSTANCE;
            ExecutorManager.execute(new AppSettingInitTask(settingManager, false, "eventUrl"), "AppSetting_checkUpdate");
            // The path "/event" is appended to whatever eventUrl the settings currently hold.
            String url = settingManager.settings.eventUrl + "/event";
            CommonParameter commonParameter = new CommonParameter(url, 0);
            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < unSentEvent.size(); i++) {
                TrackEvent event;
                if ((event = unSentEvent.get(i)) != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject();
                        json.put("event_name", event.eventName);
                        json.put("session_id", event.sessionId);
                        json.put("event_id", event.eventId);
                        json.put("create_time", event.eventCreateTime);
                        // track_time is the send time, while create_time keeps the moment the
                        // event was made.
                        json.put("track_time", System.currentTimeMillis());
                        json.put("polling", 0);
                        TrackEventType eventType = event.eventType;
                        // The wire value is the enum ordinal, so reordering TrackEventType changes
                        // what the server receives.
                        json.put("retry", eventType.ordinal());

                        JSONObject eventData = event.eventData;
                        if (eventData != null) {
                            Iterator<?> keys = eventData.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                Object value = eventData.get(key);
                                // Entries are merged into the top-level object and override
                                // same-named fixed fields such as event_name; empty keys and empty
                                // values are skipped.
                                if (!TextUtils.isEmpty(key) && !ObjectUtil.isEmpty(value)) {
                                    json.put(key, value);
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ReportService compose data failed, ex:", ex);
                    }

                    // After a JSONException the partly filled object is still sent if it holds any
                    // field.
                    if (json != null && json.length() > 0) {
                        jsonArray.put(json);
                    }
                }
            }

            if (jsonArray.length() > 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "send track data :", jsonArray.toString());
                commonParameter.addBody("data", jsonArray);
                // The listener receives every collected event, including any whose JSON was
                // dropped, so they are all deleted or re-saved together.
                TrackRequest request = new TrackRequest(service.context, commonParameter, new EventResponseListener(service, unSentEvent));
                Networking.getOtherRequestQueue().add(request);
            }
        }
    }
}

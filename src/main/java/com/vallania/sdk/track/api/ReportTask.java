/*
 * Runnable that sends stored track events to the server. It reads the pending events and marks
 * them with state 1 in one locked step. Each event becomes a JSON object of base fields plus its
 * payload entries. The array is posted under "data" to the base URL plus "/event". The request
 * carries a ReportTaskContext, so the response tasks can later update or delete the same batch.
 */
package com.vallania.sdk.track.api;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.CommonRequest;
import com.vallania.sdk.base.common.setting.AdSetting;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.base.manager.ServerTimeProvider;
import com.vallania.sdk.base.manager.TimeManager;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.track.TrackEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportTask implements Runnable {

    public final TrackDao dao;

    public ReportTask(TrackDao dao) {
        this.dao = dao;
    }

    @Override
    public void run() {
        TrackDao dao = this.dao;
        // Without a database there is nothing to read, so the task logs and returns before
        // building any request.
        if (ObjectUtil.isEmpty(dao.database)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "trackDao is null");
            return;
        }
        ArrayList<TrackEvent> events;
        // Locking on the dao keeps the query and the state-1 update together, so other code that
        // locks the dao cannot pick up the same rows between the two steps.
        synchronized (dao) {
            events = dao.database.queryEvents();
            if (!events.isEmpty()) {
                dao.database.updateEventState(events, 1);
            }
        }
        AdSetting sdkSettings = SdkSettings.adSetting;
        String reportUrl = sdkSettings.config.baseUrl + "/event";
        CommonRequest request = new CommonRequest(reportUrl, 0);
        // An empty query result sends nothing and leaves the database untouched.
        if (!events.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < events.size(); i++) {
                TrackEvent trackEvent = events.get(i);
                JSONObject jsonObject = null;
                try {
                    if (trackEvent != null) {
                        jsonObject = new JSONObject();
                        jsonObject.put("event_name", trackEvent.eventName);
                        jsonObject.put("session_id", trackEvent.sessionId);
                        jsonObject.put("event_id", trackEvent.eventId);
                        // create_time is when the event was stored, while track_time is the server
                        // clock at the moment of sending.
                        jsonObject.put("create_time", trackEvent.eventStorageTime);
                        ReentrantReadWriteLock lock = ServerTimeProvider.lock;
                        ServerTimeProvider serverTimeProvider = TimeManager.serverTimeProvider;
                        jsonObject.put("track_time", serverTimeProvider.now());
                        jsonObject.put("polling", 0);
                        JSONObject eventData = trackEvent.eventData;
                        if (eventData != null) {
                            // Payload entries are copied to the top level after the base fields,
                            // so a payload key such as "event_name" replaces the base value; empty
                            // keys and empty values are skipped.
                            Iterator<String> iterator = eventData.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                if (!TextUtils.isEmpty(key)) {
                                    Object value = eventData.get(key);
                                    if (!ObjectUtil.isEmpty(value)) {
                                        jsonObject.put(key, value);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException ex) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                            "ReportService compose data failed, ex:", ex);
                }
                // Null events and empty objects are left out of the array, though they stay in the
                // batch passed to the response tasks.
                if (jsonObject != null && jsonObject.length() > 0) {
                    jsonArray.put(jsonObject);
                }
            }
            // If no object was built, no request is queued, and the rows keep state 1.
            if (jsonArray.length() > 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "send track data :", jsonArray.toString());
                request.addBody("data", jsonArray);
                // The context holds the full queried list, so the response or failure task updates
                // every event in the batch, not only those that were serialized.
                ReportRequest advanceReportRequest = new ReportRequest(dao.context, request,
                        new ReportTaskContext(dao, events));
                Networking.getOtherRequestQueue(dao.context).add(advanceReportRequest);
            }
        }
    }
}

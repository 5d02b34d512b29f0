/*
 * Sends track events to the server in batches and keeps unsent ones in the local database.
 * reportEvent joins the given event with stored pending and retry events and marks them as
 * sending. It then serializes them into a JSON array under the data key and posts it to eventUrl
 * plus /event. RetryCallback on the direct OkHttp path, or SendListener on the request queue, then
 * deletes the batch on success or stores it again with status 3.
 */
package com.vallania.sdk.track.api;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.SdkGlobals;
import com.vallania.sdk.base.common.SdkEnv;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.util.Checks;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.OkHttpDirectRequester;
import com.vallania.sdk.base.network.TimeoutConfig;
import com.vallania.sdk.track.TrackEventType;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.db.TrackDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportService extends BaseReportService {
    /**
     * Single-thread executor shared by all instances, running submitted tasks one at a time in
     * order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Refreshed from trackBatchSize on each report; 20 is used when the setting is zero or
     * negative.
     */
    public int eventLimit = 20;

    public final Context context;
    public final TrackDao trackDao;

    public ReportService() {
        this.context = AppContextHolder.getInstance().getContext();
        SdkEnv env = SdkGlobals.env;
        // The TrackDao is cached on SdkGlobals.env and created on first use, so every
        // ReportService shares one DAO.
        if (env.trackDao == null) {
            env.trackDao = new TrackDao(env.context);
        }
        this.trackDao = env.trackDao;
    }

    // status 3 marks events that are waiting to be sent again
    public static void markEventsForRetry(ArrayList list) {
        // Status 3 makes the events match queryEvents again, and the RETRY type also changes the
        // retry field sent next time; null entries are skipped.
        if (!list.isEmpty()) {
            Iterator it_event = list.iterator();
            while (it_event.hasNext()) {
                TrackEvent event = (TrackEvent)it_event.next();
                if (event == null) continue;
                event.eventStatus = 3;
                event.eventType = TrackEventType.TRACK_EVENT_TYPE_RETRY;
            }
        }
    }

    public final void reportEvent(TrackEvent event) {
        ArrayList events;
        ArrayList events2 = events = new ArrayList();
        // Query and mark share the lock so concurrent reports cannot both take the same rows: once
        // marked 1, rows no longer match queryEvents.
        synchronized (this) {
            events2.add(event);
            try {
                AppSettingManager setting = SettingsHolder.settingManager;
                eventLimit = setting.response.trackBatchSize;
                if (eventLimit <= 0) eventLimit = 20;
                // Example: a trackBatchSize of 0 gives an eventLimit of 20, so the batch holds the
                // new event plus at most 20 stored ones.
                events2.addAll(trackDao.queryEvents(eventLimit));
                if (!events2.isEmpty()) {
                    trackDao.markEventsAsSending(events2);
                }
            } catch (Exception e2) {
                // On a database failure the batch goes on with what was already added, which is at
                // least the new event.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "find data from db failed:", e2);
            }
        }
        String url = SettingsHolder.settingManager.response.eventUrl + "/event";
        BaseAdParameter baseAdParameter = new BaseAdParameter(url, 0);
        if (!events.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < events.size(); i++) {
                JSONObject jSONObject = null;
                TrackEvent p = (TrackEvent)events.get(i);
                if (p != null) {
                    try {
                        jSONObject = new JSONObject();
                        jSONObject.put("event_name", p.eventName);
                        jSONObject.put("session_id", p.sessionId);
                        jSONObject.put("event_id", p.eventId);
                        // create_time is when the event was stored, and track_time is the moment
                        // of this send.
                        jSONObject.put("create_time", p.eventStorageTime);
                        jSONObject.put("track_time", System.currentTimeMillis());
                        jSONObject.put("polling", 0);
                        jSONObject.put("retry", p.eventType.ordinal());
                        JSONObject extraJsonObject = p.eventData;
                        // Extra keys are copied after the fixed fields, so an eventData key such
                        // as event_name replaces the fixed value; empty keys and values that
                        // Checks.isNotNull rejects are skipped.
                        if (extraJsonObject != null) {
                            Iterator iterator = extraJsonObject.keys();
                            while (iterator.hasNext()) {
                                String obj = (String) iterator.next();
                                Object opt = extraJsonObject.get(obj);
                                if (!android.text.TextUtils.isEmpty(obj)) {
                                    if (Checks.isNotNull(opt)) {
                                        jSONObject.put(obj, opt);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ReportService compose data failed, ex:", e);
                    }
                }

                // An object whose put threw partway keeps the fields set before the exception and
                // is still sent if it has any.
                if (jSONObject != null && jSONObject.length() > 0) {
                    jsonArray.put(jSONObject);
                }
            }

            // With nothing serialized no request is made, and the rows marked 1 above stay at 1
            // until resetReportingEvents sets them back to 0.
            if (jsonArray.length() > 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "send track data :", jsonArray.toString());
                baseAdParameter.addBody("data", jsonArray);
                AppSettingManager setting = SettingsHolder.settingManager;
                // A value of 1 selects direct OkHttp with RetryCallback; any other value queues an
                // EventRequest with SendListener.
                if (setting.response.useOkhttpDirect == 1) {
                    try {
                        OkHttpDirectRequester.sendWithBodyCallback(
                                baseAdParameter.getFullUrl(),
                                baseAdParameter.getStringBody(),
                                TimeoutConfig.fromSettings(setting.response.getGlobalConfig().getTimeouts().metricsApi),
                                "ReportService",
                                new RetryCallback(this, events));
                        return;
                    } catch (Throwable th) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ReportService sendEventRequest OkHttp direct failed", th);
                        // If the direct send throws, the batch is stored again with status 3 so a
                        // later report picks it up.
                        try {
                            markEventsForRetry(events);
                            trackDao.insertEvents(events);
                        } catch (Throwable e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "insertTrackEventSync error :" + e);
                        }
                        return;
                    }
                }
                EventRequest eventRequest = new EventRequest(context, baseAdParameter, new SendListener(this, events));
                Networking.getOtherRequestQueue().add(eventRequest);
            }
        }
    }
}

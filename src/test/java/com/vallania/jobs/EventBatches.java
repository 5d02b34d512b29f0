package com.vallania.jobs;

import com.vallania.standin.AdServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The event batches (event_url + /event, body {"data":[...]}) that the stand-in server took (200). */
final class EventBatches {
    private EventBatches() {
    }

    static List<JSONArray> taken(AdServer server) {
        List<JSONArray> out = new ArrayList<>();
        for (AdServer.Hit hit : server.hits("/event")) {
            try {
                if (hit.status == 200) {
                    out.add(new JSONObject(hit.body).getJSONArray("data"));
                }
            } catch (JSONException e) {
                throw new AssertionError(hit.body, e);
            }
        }
        return out;
    }

    /** The first batch taken that holds the event, or null. */
    static JSONArray with(AdServer server, String eventName) {
        for (JSONArray batch : taken(server)) {
            if (find(batch, eventName) != null) {
                return batch;
            }
        }
        return null;
    }

    /** The event of that name in the batch, or null. */
    static JSONObject find(JSONArray batch, String eventName) {
        for (int i = 0; i < batch.length(); i++) {
            if (eventName.equals(batch.optJSONObject(i).optString("event_name"))) {
                return batch.optJSONObject(i);
            }
        }
        return null;
    }
}

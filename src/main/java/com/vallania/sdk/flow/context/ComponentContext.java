/*
 * Holds state shared by the components of one flow: a concurrent key-value map they read and
 * write, a JSON payload, and a link to the AdFlowManager that lets a component jump to another
 * scene by id. Every map accessor catches exceptions, logs them and falls back to null or false,
 * so callers do not see a failure from the map. getValue, setValue and dispatch only delegate to
 * get, put and navigate.
 */
package com.vallania.sdk.flow.context;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.AdFlowManager;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class ComponentContext {
    /**
     * A ConcurrentHashMap rejects null keys and values. put filters those out first, and get,
     * remove or containsKey with a null key end in the catch and return null or false.
     */
    public final ConcurrentHashMap values = new ConcurrentHashMap();
    public JSONObject jsonData;
    public AdFlowManager componentHolder;

    public final void put(String str, Object obj) {
        // Empty or null keys and null values are ignored rather than stored, so put("", x) or
        // put("k", null) leave the map unchanged. A null value never clears an existing entry; use
        // remove for that.
        if (TextUtils.isEmpty(str) || obj == null) {
            return;
        }
        try {
            this.values.put(str, obj);
        } catch (Exception e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, " ComponentContext put failed : " + e2 + " key: " + str);
        }
    }

    public final Object remove(String str) {
        try {
            return this.values.remove(str);
        } catch (Exception e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, " ComponentContext remove failed : " + e2 + " key: " + str);
            return null;
        }
    }

    public final Object get(String str) {
        try {
            return this.values.get(str);
        } catch (Exception e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, " ComponentContext get failed : " + e2 + " key: " + str);
            return null;
        }
    }

    public final boolean containsKey(String str) {
        try {
            return this.values.containsKey(str);
        } catch (Exception e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, " ComponentContext containsKey failed : " + e2 + " key: " + str);
            return false;
        }
    }

    /**
     * Returns the holder's flowState rather than the holder itself, and null until componentHolder
     * is set.
     */
    public final Object getComponentHolder() {
        AdFlowManager adFlowManager = this.componentHolder;
        if (adFlowManager != null) {
            return adFlowManager.flowState;
        }
        return null;
    }

    /** Runs the flow's scene of this id (a scene or a sub-scene), as components route onwards. */
    public final void navigate(String sceneId) {
        // Does nothing when no AdFlowManager has been attached, so navigation before setup is
        // silently lost.
        if (componentHolder != null) {
            componentHolder.executeSceneById(sceneId);
        }
    }

    public final void dispatch(String sceneId) { navigate(sceneId); }

    // get and put under the names another version's end card presenter uses.
    public final Object getValue(String key) { return get(key); }

    public final void setValue(String key, Object value) { put(key, value); }
}

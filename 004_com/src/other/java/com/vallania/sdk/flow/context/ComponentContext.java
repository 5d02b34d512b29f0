/*
 * Holds what the components of one flow share: a concurrent key-value store written through put
 * and read through get and has, a JSON params object, and a listener that dispatch uses to jump to
 * another scene by id.
 */
package com.vallania.sdk.flow.context;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.AdFlowManager;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Simple shared container for passing objects between components.
 */
public final class ComponentContext {
    public AdFlowManager listener;
    public JSONObject params;

    /**
     * ConcurrentHashMap rejects null keys and values, which is why put drops them and why get, has
     * and remove catch the exception a null key raises, returning null or false.
     */
    public final ConcurrentHashMap<String, Object> entries = new ConcurrentHashMap<>();

    public final void put(String key, Object value) {
        if (TextUtils.isEmpty(key) || value == null) return;
        try {

            entries.put(key, value);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE," ComponentContext put failed : "+e+" key: "+key );
        }
    }

    public final void remove(String key) {
        try {
            entries.remove(key);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE," ComponentContext remove failed : "+e+" key: "+key );
        }
    }

    public final Object get(String key) {
        try {
            return entries.get(key);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE," ComponentContext get failed : "+e+" key: "+key );
        }
        return null;
    }

    public final boolean has(String key) {
        try {
            return entries.containsKey(key);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE," ComponentContext containsKey failed : "+e+" key: "+key );
        }
        return false;
    }


    /**
     * Does nothing while listener is null; otherwise the scene id goes to executeSceneById
     * unchanged.
     */
    public final void dispatch(String sceneId){
        if (listener != null) {
            listener.executeSceneById(sceneId);
        }
    }
}

package com.vallania.sdk.flow.model;

import java.util.HashMap;

public class ComponentIntermediateState {

    @Override
    public final String toString() {
        // Fixed text; it never reflects type, progress or extras.
        return "ComponentIntermediateState{type='null', progress=null, message='null'}";
    }

    /** Extra key-value data */
    public final HashMap<String, Object> extras = new HashMap<>();

    public String type;

    public AdEventListener progress;

    // The other versions' producers name the same request ApiRequest, ComponentEvent, FlowModel,
    // EventMessage, CommandModel or SceneState (subclasses below), its key apiKey, apiName, name,
    // action, key, eventName, event or command, its map params or data, and its answer resultCallback or callback.
    public String apiKey;
    public String apiName;
    public String name;
    public String action;
    public String key;
    public String eventName;
    public String event;
    public String command;
    public final HashMap<String, Object> params = extras;
    public final HashMap<String, Object> data = extras;
    public ResultCallback resultCallback;
    public ResultCallback callback;

    /**
     * Brings the names above to one value, whichever the producer set, so the flow reads the key
     * as apiKey or type and answers through resultCallback or progress.
     */
    public final ComponentIntermediateState resolve() {
        String k = apiKey != null ? apiKey : apiName != null ? apiName : name != null ? name
                : type != null ? type : action != null ? action : key != null ? key
                : eventName != null ? eventName : event != null ? event : command;
        apiKey = apiName = name = type = action = key = eventName = event = command = k;
        ResultCallback cb = resultCallback != null ? resultCallback : callback;
        if (cb == null && progress != null) {
            AdEventListener listener = progress;
            cb = listener::handleResult;
        }
        if (cb != null) {
            resultCallback = callback = cb;
            if (progress == null) {
                ResultCallback answer = cb;
                progress = answer::onResult;
            }
        }
        return this;
    }
}

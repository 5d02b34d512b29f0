package com.vallania.sdk.flow.model;

import java.util.HashMap;

public final class ComponentIntermediateState {

    @Override
    public final String toString() {
        // Fixed text; it never reflects type, progress or extras.
        return "ComponentIntermediateState{type='null', progress=null, message='null'}";
    }

    /** Extra key-value data */
    public final HashMap<String, Object> extras = new HashMap<>();

    public String type;

    public AdEventListener progress;

}

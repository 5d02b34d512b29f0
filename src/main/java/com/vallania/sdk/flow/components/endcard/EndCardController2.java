package com.vallania.sdk.flow.components.endcard;

import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;

import org.json.JSONObject;

/** The end card controller under the name the end card display components use. */
public final class EndCardController2 extends EndCardController {
    public EndCardController2(EndCardContainer container, ComponentContext context, AdResponse adResponse,
                              MainThreadCallback callback, JSONObject sceneParams) {
        super(container, context, adResponse, callback, sceneParams);
    }
}

package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;

import org.json.JSONObject;

/**
 * A native ad's component (image or video): it keeps the flow context it ran in and is destroyed
 * with a reason when the host destroys the native ad. The video component implements the entry
 * point as loadVideo.
 */
public abstract class NativeBaseComponent extends BaseViewComponent {
    public ComponentContext componentContext;

    @Override
    public void start(ComponentContext context, MainThreadCallback callback, JSONObject params) {
        loadVideo(context, callback, params);
    }

    public void loadVideo(ComponentContext context, MainThreadCallback callback, JSONObject params) {
    }

    public abstract void destroy(String reason);
}

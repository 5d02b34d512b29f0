/*
 * Runs in the background as the "cache_verify" flow step and decides whether a cached ad can serve
 * the current load. It first rejects auto loads, a missing default ad model and bidding requests.
 * It then issues a deleteByUnitId database call and asks the host's event listener for the unit's
 * current ad sessions. The answer passes through CurrentAdSessionsCallback, which picks a valid
 * response, and then through CacheVerifyResultCallback, which finishes the component.
 */
package com.vallania.sdk.flow.components;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.api.DatabaseApiProvider;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdFlowModel;

import java.util.HashMap;

import org.json.JSONObject;

@SceneComponent(value = "cache_verify", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class CacheVerifyComponent extends BaseComponent {
    @Override
    public final void execute(FlowContext context, FlowExecutor flowExecutor, JSONObject sceneParams) {
        try {
            // This must be set before any finishComponent call so that failure tracking can read
            // sceneId.
            this.sceneParams = sceneParams;

            // A missing flag counts as a normal load, so only an explicit true is rejected.
            Boolean isAutoLoad = (Boolean) context.get("is_auto_load");
            if (isAutoLoad != null && isAutoLoad) {
                finishComponent(flowExecutor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "auto load can not check cache"), context);
                return;
            }

            AdFlowModel defaultAdModel = (AdFlowModel) context.get("default_ad_model");
            if (defaultAdModel == null) {
                finishComponent(flowExecutor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "default_ad_model is null in context"), context);
                return;
            }

            // Any non-empty bidToken marks a bidding request. A non-String value throws here and
            // lands in the outer catch.
            if (!TextUtils.isEmpty((String) context.get("bidToken"))) {
                finishComponent(flowExecutor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "bidding request can not check cache"), context);
                return;
            }

            String adUnitId = defaultAdModel.getAdUnitId();
            ApiProviderManager apiProviderManager = ApiProviderManager.getInstance();
            // The provider is stored on the shared singleton and created lazily, so later
            // components reuse the same instance.
            if (apiProviderManager.databaseApiProvider == null) {
                apiProviderManager.databaseApiProvider = new DatabaseApiProvider();
            }
            // This call is issued before the empty-ID check below, so it also runs with an empty
            // or null adUnitId.
            apiProviderManager.databaseApiProvider.callApi("deleteByUnitId", adUnitId, null, context, true, new CacheVerifyComponent$1());
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [CacheVerifyComponent] start, adUnitId = " + adUnitId);
            // If the ID is empty, the flow fails here, before the host is asked for sessions.
            if (TextUtils.isEmpty(adUnitId)) {
                finishComponent(flowExecutor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Cache Verify, adUnitId is empty"), context);
                return;
            }

            // On the lookup path, this callback is where the component finishes.
            ApiResultCallback resultCallback = new CacheVerifyResultCallback(this, context, flowExecutor);

            // 去内存中获取数据
            try {
                // The lookup is handed to the host's event listener as a custom event.
                // CurrentAdSessionsCallback receives the listener's answer and forwards it to
                // resultCallback.
                HashMap<String, Object> extra = new HashMap<>();
                extra.put("custom_event", "custom_obtain_current_ad_sessions");
                extra.put("custom_params", new CurrentAdSessionsCallback(adUnitId, resultCallback));
                context.eventListener.onEvent(extra);
            } catch (Exception e) {
                // If dispatching the event throws (for example, with no eventListener), a null
                // result still drives the callback. It then falls back to the memory_cache_ad
                // check.
                resultCallback.onResult(null);
            }
        } catch (Exception e) {
            // Any unexpected exception above ends the step as a failure and carries the exception
            // message.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Cache verification failed", e);
            finishComponent(flowExecutor, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Cache verification failed " + e.getMessage()), context);
        }
    }
}

/*
 * Shows the second end card in the same way as the first-card component, but on TEMPLATE_2603. The
 * template actually used is recorded with setEndcard2Id. It reads the activity, the broadcast id
 * and the ad response from the shared context, then wires an EndCardNativeContainer and an
 * EndCardController. A broadcast-id-keyed lifecycle receiver drives onStopped and onDestroyed.
 * Teardown releases the controller, the receiver and the presenter in that order. No "showed" flag
 * is written to the context here.
 */
package com.vallania.sdk.flow.components;

import android.content.res.Configuration;
import android.widget.PopupWindow;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.EndCardItem;
import com.vallania.sdk.flow.components.endcard.EndCardChain;
import com.vallania.sdk.flow.components.endcard.EndCardContainerCallback;
import com.vallania.sdk.flow.components.endcard.EndCardController;
import com.vallania.sdk.flow.components.endcard.EndCardNativeContainer;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateIds;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateLayer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;

import org.json.JSONObject;

/**
 * EndCard 2 展示 Component (Refactored with MVP architecture)
 * 负责：
 * - 创建 EndCardContainer 和 Controller
 * - 注册生命周期监听器
 * - 将控制权委托给 Controller
 */
@SceneComponent(value = "endcard2_display")
public class EndCard2DisplayComponent extends BaseViewComponent implements AdActivityLifecycleReceiver.Listener {

    /**
     * Activity taken from the context; the container and the receiver registration are built on
     * it.
     */
    public AdActivity activity;

    /**
     * Container shown by the controller, read back for its template layer and closed on stop and
     * destroy.
     */
    public EndCardNativeContainer presenter;
    /**
     * Null until execute succeeds and again after onDestroyed; isBlocking depends on it.
     */
    public EndCardController controller;
    /**
     * Non-null only while this component is registered for activity lifecycle broadcasts.
     */
    public AdActivityLifecycleReceiver lifecycleReceiver;

    @Override
    public final void execute(ComponentContext context, MainThreadCallback callback, JSONObject sceneParams) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCard2DisplayComponent] start (Refactored with MVP)");

            // Throwing routes a null context into the catch, so the failure is reported through
            // notifyResult.
            if (context == null) {
                throw new Exception("ComponentContext is null");
            }

            activity = (AdActivity) context.get("activity");
            // Unboxing to long means a missing or non-Long "broadcast_id" throws, and the catch
            // reports it as a show failure.
            long broadcastId = (long) context.get("broadcast_id");
            if (activity == null) {
                throw new Exception("AdActivity not found or already destroyed");
            }
            AdResponse adResponse = (AdResponse) context.get("show_ad");
            if (adResponse == null) {
                throw new Exception("adResponse is null");
            }

            // ✅ 注册到 Activity
            activity.setActiveComponent(this, adResponse.isReleaseSupersededComponent());

            // ✅ 创建 EndCardNativeContainer
            presenter = new EndCardNativeContainer(activity, EndCardTemplateIds.TEMPLATE_2603);

            // Per-scene endcard_id override, resolved from the "ec_list_chain" context entry.
            presenter.overrideEndCardId = resolvePerSceneTemplateId(context);

            // ✅ 设置上下文和回调
            presenter.flowContext = context;
            // The style is taken from "template_style", and the presenter receives null if the
            // entry is missing.
            presenter.setTemplateStyle((com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle) context.get("template_style"));
            // The callback is built on the same context that the presenter holds as flowContext.
            EndCardContainerCallback containerCallback = new EndCardContainerCallback(context);
            presenter.callback = containerCallback;

            // 注册生命周期监听器
            lifecycleReceiver = new AdActivityLifecycleReceiver(broadcastId, this);
            // The application context is used for registration; onDestroyed later unregisters the
            // same receiver object.
            lifecycleReceiver.register(lifecycleReceiver, activity.getApplicationContext());

            // ✅ 创建 Controller 并显示容器
            controller = new EndCardController(presenter, context, adResponse, callback, sceneParams);
            // The controller was given the flow callback, so successful completion is signalled
            // from there and not from this method.
            controller.show();

            EndCardTemplateLayer templateTemplateLayer = presenter.endCardTemplate;
            int actualEndCardTemplateId = 0;
            // Without a template layer the recorded id stays 0. Otherwise the layer's own id, for
            // example 2603, is stored.
            if (templateTemplateLayer != null) {
                actualEndCardTemplateId = templateTemplateLayer.getTemplateId();
            }

            adResponse.setEndcard2Id(actualEndCardTemplateId);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCard2DisplayComponent] Initialized successfully with MVP architecture");

        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to display endcard", e);
            // Every Throwable is mapped to SHOW_FAILED_INTERNAL_ERROR, with "endcard2" and the
            // exception text in the message.
            notifyResult(callback, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR,"Failed to display endcard2 " + e.getMessage()),context);
        }
    }

    /**
     * 从 "ec_list_chain" 中取当前 endcard 的模板 id，取不到时返回 0
     */
    private static int resolvePerSceneTemplateId(ComponentContext context) {
        // Returns the current EndCardChain item's templateId when it is non-zero; an item with id
        // 12 gives 12. A missing or foreign chain value, a null item, an id of 0 or any thrown
        // error gives 0.
        try {
            Object chain = context.get("ec_list_chain");
            if (chain instanceof EndCardChain) {
                EndCardItem item = ((EndCardChain) chain).current();
                if (item != null && item.templateId != 0) {
                    return item.templateId;
                }
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [EndCard2DisplayComponent] resolvePerSceneTemplateId failed: " + e);
        }
        return 0;
    }

    @Override
    public final boolean isBlocking() {
        // With no controller, for example after teardown, the answer is true.
        return controller != null ? controller.isBlocking() : true;
    }

    @Override
    public final void reset() {
        // Reset runs the same teardown as the lifecycle destroy callback.
        onDestroyed();
    }
    // ===== 生命周期回调 =====

    @Override
    public final void onCreated() {

    }

    @Override
    public final void onStarted() {

    }

    @Override
    public final void onResumed() {

    }

    @Override
    public final void onPaused() {

    }

    @Override
    public final void onStopped() {
        // The disclaimer popup is the only resource closed on stop. Dismiss errors are swallowed.
        if (presenter != null) {
            try {
                PopupWindow popupWindow = presenter.disclaimerPopup;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            } catch (Exception e) {
                // 关闭弹窗失败时忽略
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public final void onDestroyed() {
        // Order is controller, receiver, presenter. Nulling each field makes repeated teardown
        // calls harmless.
        try{
            if (controller != null) {
                controller.destroy();
                controller = null;
            }

            if (lifecycleReceiver != null) {
                lifecycleReceiver.unregister(lifecycleReceiver);
                lifecycleReceiver = null;
            }

            if (presenter != null) {
                presenter.destroy();
                presenter = null;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCard2DisplayComponent] Component destroyed");
        }catch (Throwable e){
            // Errors are logged and not rethrown, so teardown never propagates a failure.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCard2DisplayComponent] onDestroyed Failed: ", e));
        }
    }
}

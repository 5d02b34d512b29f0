/*
 * Shows the first end card. It reads the activity, the broadcast id and the ad response from the
 * shared context, builds an EndCardNativeContainer on TEMPLATE_2602 and hands it to an
 * EndCardController, which shows it. The template actually used is then written back with
 * setEndcard1Id. A lifecycle receiver keyed by the broadcast id delivers onStopped and onDestroyed
 * to this instance. onDestroyed releases the controller, the receiver and the presenter and nulls
 * each one, and reset goes the same way. isBlocking defers to the controller.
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
 * EndCard 1 展示 Component (Refactored with MVP architecture)
 * 负责：
 * - 创建 EndCardContainer 和 Controller
 * - 注册生命周期监听器
 * - 将控制权委托给 Controller
 */
@SceneComponent(value = "endcard1_display")
public class EndCard1DisplayComponent extends BaseViewComponent implements AdActivityLifecycleReceiver.Listener {

    /**
     * Activity taken from the context in execute; the presenter and the lifecycle registration are
     * built on it.
     */
    public AdActivity activity;

    /**
     * View side of the end card, passed to the controller, read back for the template id and
     * closed in onStopped and onDestroyed.
     */
    public EndCardNativeContainer presenter;

    /**
     * Owns showing and blocking state; null before execute succeeds and after onDestroyed.
     */
    public EndCardController controller;
    /**
     * Receiver registered in execute and unregistered in onDestroyed; null when not registered.
     */
    public AdActivityLifecycleReceiver lifecycleReceiver;

    @Override
    public final void execute(ComponentContext context, MainThreadCallback callback, JSONObject sceneParams) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCard1DisplayComponent] start (Refactored with MVP)");

            // Throwing here, instead of returning, lets the shared catch report the failure
            // through notifyResult.
            if (context == null) {
                throw new Exception("ComponentContext is null");
            }

            activity = (AdActivity) context.get("activity");
            // The cast unboxes to a primitive long. A missing "broadcast_id" entry throws
            // NullPointerException, and a value of another type throws ClassCastException. Both
            // are caught below as a show failure.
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
            presenter = new EndCardNativeContainer(activity, EndCardTemplateIds.TEMPLATE_2602);

            // Per-scene endcard_id override, resolved from the "ec_list_chain" context entry.
            presenter.overrideEndCardId = resolvePerSceneTemplateId(context);
            // Set at this point, before the controller exists, so the flag stays true even if a
            // later step throws.
            context.put("key_end_card1_showed", true);
            // ✅ 设置上下文和回调
            presenter.flowContext = context;
            // Style comes from the "template_style" context entry, and the cast yields null when
            // the entry is absent.
            presenter.setTemplateStyle((com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle) context.get("template_style"));
            // The container callback wraps the same flow context that the presenter receives just
            // above.
            EndCardContainerCallback containerCallback = new EndCardContainerCallback(context);
            presenter.callback = containerCallback;

            // 注册生命周期监听器
            lifecycleReceiver = new AdActivityLifecycleReceiver(broadcastId, this);
            // Registered against the application context rather than the activity, with the
            // receiver passed in as its own argument.
            lifecycleReceiver.register(lifecycleReceiver, activity.getApplicationContext());

            // ✅ 创建 Controller 并显示容器
            controller = new EndCardController(presenter, context, adResponse, callback, sceneParams);
            // The flow callback was handed to the controller, so on success this method reports
            // nothing itself. Completion comes from the controller.
            controller.show();

            // The layer is read only after show(), so the id reflects the template the container
            // really built.
            EndCardTemplateLayer templateTemplateLayer = presenter.endCardTemplate;
            int actualEndCardTemplateId = 0;
            if (templateTemplateLayer != null) {
                actualEndCardTemplateId = templateTemplateLayer.getTemplateId();
            }

            // Stores 0 when the presenter has no template layer. A layer reporting 2602 stores
            // 2602.
            adResponse.setEndcard1Id(actualEndCardTemplateId);

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCard1DisplayComponent] Initialized successfully with MVP architecture");

        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to display endcard", e);
            // Any Throwable from the steps above lands here and is reported as unsuccessful with
            // SHOW_FAILED_INTERNAL_ERROR and the exception text.
            notifyResult(
                    callback,
                    false,
                    ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR,
                            "Failed to display endcard " + e.getMessage()),
                    context
            );
        }
    }

    /**
     * 从 "ec_list_chain" 中取当前 endcard 的模板 id，取不到时返回 0
     */
    private static int resolvePerSceneTemplateId(ComponentContext context) {
        // If "ec_list_chain" holds an EndCardChain whose current item has a non-zero templateId,
        // that id is returned; a current item with templateId 7 gives 7. A missing chain, a null
        // current item or an id of 0 all give 0. Exceptions are logged and also give 0.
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
                    "    >> [EndCard1DisplayComponent] resolvePerSceneTemplateId failed: " + e);
        }
        return 0;
    }

    @Override
    public final boolean isBlocking() {
        // Before execute creates the controller, and after onDestroyed clears it, the component
        // counts as blocking.
        return controller != null ? controller.isBlocking() : true;
    }

    @Override
    public final void reset() {
        // Reset reuses the full teardown, which returns early for each part that is already null.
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
        // Only the disclaimer popup is handled on stop. A failed dismiss is swallowed so the stop
        // callback always returns normally.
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
        // Teardown runs controller first, then receiver, then presenter. Each field is nulled
        // after release, so a second call finds nothing to do.
        try {
            if (controller != null) {
                controller.destroy();
                controller = null;
            }

            if (lifecycleReceiver != null) {
                // unregister receives the same receiver object that register was given in execute.
                lifecycleReceiver.unregister(lifecycleReceiver);
                lifecycleReceiver = null;
            }

            if (presenter != null) {
                presenter.destroy();
                presenter = null;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCard1DisplayComponent] Component destroyed");
        } catch (Throwable e) {
            // Failures are only logged, so a teardown error never reaches the lifecycle caller.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCard1DisplayComponent] onDestroyed Failed: ", e));
        }
    }

}

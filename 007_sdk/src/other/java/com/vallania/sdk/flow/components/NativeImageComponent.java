/*
 * Builds the native image view for an ad during a flow. It reads the ad response and an optional
 * MediaView from the shared FlowContext, wraps a new NativeImageContainer in a
 * NativeImagePresenter, attaches the container's view to the MediaView and starts loading. On
 * success it tells the FlowExecutor to complete; on failure it logs and reports a ComponentError
 * through ErrorReporter instead. The presenter is kept in a field so that destroy can tear down
 * its container and then release the slot through ComponentHelper.
 */
package com.vallania.sdk.flow.components;

import android.content.Context;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ErrorReporter;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.ComponentHelper;
import com.vallania.sdk.flow.components.nativead.MissingMediaViewException;
import com.vallania.sdk.flow.components.nativead.NativeImageContainer;
import com.vallania.sdk.flow.components.nativead.NativeImagePresenter;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.AdTracker;

import org.json.JSONObject;

/**
 * 原生图片场景组件
 * Native image scene component
 */
@SceneComponent("native_image")
public class NativeImageComponent extends NativeBaseComponent {
    /**
     * Set during execute only after the ad response has been found. It stays null if execute
     * returned or threw earlier, which destroy checks before touching the container.
     */
    public NativeImagePresenter presenter;

    @Override
    public final void execute(FlowContext context, FlowExecutor executor, JSONObject managerConfig) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeImageComponent] Creating native view for load phase");
            // A null context leaves nothing to register in or report to, so the component only
            // tracks the event and returns, without completing the executor or reporting an error.
            if(context == null){
                AdTracker.track("NativeImageComponent");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeImageComponent] context is null, return!");
                return;
            }
            // Saved before the lookups below so that destroy can release the slot with this
            // context even when execute later fails.
            this.context = context;
            // 在 context 中注册当前组件
            // register this component in context
               context.put("native_component",this);
            // 获取app context
            // get appContext of application
            Context appContext = AppContextHolder.getInstance().getAppContext();
            // Throwing here lands in the generic catch, which reports SHOW_FAILED_INTERNAL_ERROR
            // with this message; the component has already been registered in the context above.
            if (appContext == null) {
                throw new Exception("App context is null");
            }

            // 获取MediaView
            // get MediaView
            MediaView mediaView = (MediaView) context.get("native_media_view");

            // 获取广告响应对象
            // get ad response object
            AdResponse adResponse = (AdResponse) context.get("show_ad");

            // The ad to show is required: a missing show_ad entry is reported as an internal error
            // and the executor is not completed.
            if (adResponse == null) {
                throw new Exception("AdResponse not found in context");
            }
            // 创建 NativeImageContainer
            // create NativeImageContainer
            NativeImageContainer nativeImageContainer = new NativeImageContainer();

            // 创建 NativeImagePresenter
            // create NativeImagePresenter
            presenter = new NativeImagePresenter(
                    nativeImageContainer,
                    this.context,
                    adResponse,
                    executor,
                    managerConfig
            );

            // 将原生图片视图添加到MediaView中
            // add native image view to MediaView
            if (mediaView != null) {
                // A missing MediaView is not an error. The container is still created and loading
                // still starts; only attaching the view is skipped. The native_media_view entry is
                // cleared only when a MediaView was found and used.
                mediaView.addView(nativeImageContainer.containerView);
                context.remove("native_media_view");
            }

            // 开始加载
            // start loading
            if (presenter != null) {
                presenter.startLoading();
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeImageComponent] Native image created successfully");
            // Completion is signalled only after the presenter has started loading; any exception
            // before this point skips it.
            executor.complete();
        } catch (MissingMediaViewException missMediaView) {
            // This exception gets its own error code, SHOW_FAILED_MISS_NATIVE_VIEW, instead of the
            // generic internal error used below.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute NativeImageComponent missMediaView", missMediaView);
            if(context != null) {
                ErrorReporter.report(context, ComponentError.create(ComponentError.SHOW_FAILED_MISS_NATIVE_VIEW));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute NativeImageComponent", e);
           if(context != null) {
               ErrorReporter.report(context, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "NativeImageComponent failed: " + e.getMessage()));
           }
        }
    }

    @Override
    public final void destroy(String slotKey) {
        try {
            if (presenter != null) {
                try {
                    // A failure while destroying the container is caught and logged here, so the
                    // slot release below still runs.
                    presenter.container.destroy();
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeImagePresenter] destroy Failed: " + e);
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeImagePresenter] Destroyed");
            }
            // Runs even when presenter is null. It uses whatever context execute saved, which is
            // null if execute returned early.
            ComponentHelper.release(context, slotKey);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [NativeImageComponent] destroy Failed: ", e));
        }
    }
}

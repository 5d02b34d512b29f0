/*
 * Turns a click on a native image ad into a "template_click" flow run by the presenter's executor.
 * callbackAdClick reads the click-through URL from the presenter's ad response and reports the
 * click through the presenter. It then passes the presenter's config and the URL to the executor,
 * with a NativeImageTrackingCallback that receives the results.
 */
package com.vallania.sdk.flow.components.nativead;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.FlowModel;

public final class NativeImageClickHandler {
    public final NativeImagePresenter presenter;

    public NativeImageClickHandler(NativeImagePresenter presenter) {
        this.presenter = presenter;
    }

    public final void callbackAdClick() {
        NativeImagePresenter localpresenter = this.presenter;
        // A missing response or an empty URL ends here silently, so sendAdClick is not called
        // either.
        if (localpresenter.adResponse != null && localpresenter.adResponse.getNativeResponse() != null) {
            String clickUrl = localpresenter.adResponse.getNativeResponse().getClickThroughUrl();
            if (!TextUtils.isEmpty(clickUrl)) {
                try {
                    // The click is reported before the flow starts; if sendAdClick throws, the
                    // flow is skipped and only the log entry remains.
                    localpresenter.sendAdClick();
                    ComponentExecutor executor = localpresenter.executor;
                    FlowModel flowModel = new FlowModel();
                    flowModel.action = "template_click";
                    flowModel.data.put("config", localpresenter.config);
                    flowModel.data.put("clickUrl", clickUrl);
                    flowModel.callback = new NativeImageTrackingCallback(localpresenter);
                    executor.execute(flowModel);

                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [NativeImagePresenter] callbackAdClick Failed: ", e));
                }
            }
        }
    }
}

/*
 * Handles load errors from the MRAID web view. Every error is logged; errors whose URL
 * SdkUtil.isInvalidUrl rejects against the controller's current URL stop there, and the rest go to
 * the ad listener.
 */
package com.vallania.sdk.base.common.mraid;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.flow.model.ComponentError;

public final class WebViewErrorListener implements MraidWebViewListener {

    public final MraidAdView controller;        

    public WebViewErrorListener(MraidAdView controller) {
        this.controller = controller;
    }

    @Override
    public final void onReceivedError(boolean isMainFrame, String description, String url, int errorCode) {
        String errorInfo = "webViewReceivedError :" + errorCode + " Description:" + description;
        controller.logError(errorInfo);
        if (SdkUtil.isInvalidUrl(url, controller.currentUrl)) {
            return;
        }
        AdWebViewListener adListener = controller.adListener;
        if (adListener != null) {
        	adListener.onRequestFailed(isMainFrame, description, url, errorCode);
        }

        // The atomic flag lets only the first error that passes the URL filter into this block for
        // each controller; if that first error is not in the main frame, it uses up the flag and
        // nothing is reported.
        if (controller.errorReported.compareAndSet(false, true)) {
            if (isMainFrame) {
            	AppSettingManager settingManager = AppSettingHolder.INSTANCE;
            	// Schedules a settings refresh tagged "webViewError"; the mode read just below
            	// comes from the settings held at this moment.
            	ExecutorManager.execute(new AppSettingInitTask(settingManager, false, "webViewError"),
            			"AppSetting_checkUpdate");
				// Mode 1 reports main-frame errors, as an error for fullscreen ads and as a
				// failure otherwise; other modes report nothing.
				if(settingManager.settings.webViewErrorMode == 1){
					if(controller.isFullscreen()){
						controller.reportError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, errorInfo));
					}else {
						controller.reportFailure(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, errorInfo));
					}
				}
            }
        }
    }
}

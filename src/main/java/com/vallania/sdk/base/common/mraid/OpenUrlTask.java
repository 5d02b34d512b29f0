/*
 * Opens a URL the ad asked for. A request that is not internal goes to a MraidAdDialog kept on the
 * controller when useInternalBrowser is set. Otherwise the web view client can stop it through
 * shouldOverrideUrl before the ad listener gets onPageRedirect.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.flow.model.ComponentError;

public final class OpenUrlTask implements Runnable {

	public final MraidAdView controller;
	public final boolean internal;
	public final String url;

	public OpenUrlTask(MraidAdView controller, boolean internal, String url) {
		this.controller = controller;
		this.internal = internal;
		this.url = url;
	}

	@Override
	public final void run() {
		if (!internal && controller.useInternalBrowser) {
			openInternalBrowser(url);
			return;
		}
		// The second web view is used whenever useSecondWebView is set.
		MraidWebView webView = controller.useSecondWebView ? controller.secondWebView
				: controller.mainWebView;
		if (controller.mainWebView != null && controller.baseUrl != null) {
			// A false result ends the task without onPageRedirect; without a main web view or base
			// URL this check is skipped.
			if (!webView.getWebViewClient().shouldOverrideUrl(webView, url,
					controller.baseUrl, controller.isFullscreen())) {
				return;
			}
		}
		AdWebViewListener adListener = controller.adListener;
		if (adListener != null) {
			adListener.onPageRedirect(url);
		}
	}
	
	/**
	 * open internal WebView
	 * @param url
	 */
	private void openInternalBrowser(String url){
		Activity activity = controller.getActivity();
		if(activity == null){
			controller.reportError(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL,
					"openInternalBrowser current activity is null"));
		}else {
			MraidAdDialog dialog = controller.browserDialog;
			// One dialog is created per controller and reused; each later URL replaces the page
			// and history shown in it.
			if(dialog == null){
				controller.browserDialog =  new MraidAdDialog(activity, url, 
						new MraidController(controller));
			}else {
				// load the newly requested page in the existing dialog
				dialog.webView.stopLoading();
				dialog.webView.clearHistory();
				dialog.webView.loadUrl(url);
			}
			if(!controller.browserDialog.isShowing()){
				controller.browserDialog.show();
			}
		}
	}
}

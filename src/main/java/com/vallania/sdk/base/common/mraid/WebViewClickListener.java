/*
 * Turns a click on the MRAID web view into onAdClick on the controller's ad listener, reached by
 * casting the web view's listener to WebViewErrorListener; if either listener is missing, the
 * click is ignored.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;
import android.view.View.OnClickListener;

import com.vallania.sdk.base.common.banner.AdWebViewListener;

public final class WebViewClickListener implements OnClickListener {

	public final MraidWebView webView;

	public WebViewClickListener(MraidWebView webView) {
		this.webView = webView;
	}

	@Override
	public final void onClick(View v) {
		MraidWebViewListener webViewListener = webView.webViewListener;
		AdWebViewListener adListener;
		if (webViewListener != null
				&& (adListener = ((WebViewErrorListener) webViewListener).controller.adListener) != null) {
			adListener.onAdClick();	
		}
		
	}
}

/*
 * Contract for a full-screen end-card host: it takes the end-card listener and exposes its
 * activity and loading view. It can also host an ad web view controller, ad data and a template
 * style. Implementations that host no web view inherit defaults that return null or do nothing.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.vallania.sdk.base.common.view.AdWebViewController;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;

public interface EndCardContainer extends IAdContainer {
    // === Template ===
    void setEndCardListener(EndCardViewListener listener);

    // === Activity ===
    Activity getActivity();

    // === WebView ===
    default void attachAdView(AdWebViewController adView, EndCardController listener) {
    }

    default WebView getWebView() {
        return null;
    }

    default AdWebViewController getAdView() {
        return null;
    }

    View getLoadingView();

    // === Data Binding ===
    default void bindAdResponse(AdResponse adResponse) {
    }

    // === Style/Theme ===
    default void setTemplateStyle(TemplateStyle style) {
    }
}

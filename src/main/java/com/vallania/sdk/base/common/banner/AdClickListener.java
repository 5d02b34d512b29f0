/*
 * Turns a tap on the banner WebView into onAdClicked on the owner's listener, which is read at
 * click time and skipped when null.
 */
package com.vallania.sdk.base.common.banner;

import android.view.View;

/**
 * @Description: WebView 点击事件，通知监听器广告被点击
 *
 */
public final class AdClickListener implements View.OnClickListener {

    public final BannerAdView owner;

    public AdClickListener(BannerAdView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.adWebViewListener != null) {
            owner.adWebViewListener.onAdClicked();
        }
    }
}

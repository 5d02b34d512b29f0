/*
 * Forwards clicks on the banner web view to the banner's current listener as onAdClick; it reads
 * the listener at click time, so nothing is sent once show has cleared it.
 */
package com.vallania.sdk.base.common.banner;

import android.view.View;

public final class BannerClickListener implements View.OnClickListener {

    public final BannerAdView adView;
    public BannerClickListener(BannerAdView adView){
        this.adView = adView;
    }

    @Override
    public void onClick(View v) {
        AdWebViewListener listener = adView.listener;
        if (listener!=null) {
            listener.onAdClick();
        }
    }
}

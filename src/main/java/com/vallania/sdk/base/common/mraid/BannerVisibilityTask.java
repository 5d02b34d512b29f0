/*
 * Hides or re-shows the BannerAd that encloses a banner's ad view, driven by a state number from
 * the MRAID controller. State 4 sets the presenter's bannerHidden flag and collapses the banner to
 * GONE. Any other state acts only while that flag is still set: it makes a GONE banner visible
 * again and clears the flag.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dravivan.sdk.ad.banner.BannerAd;
import com.vallania.sdk.base.common.banner.AdHost;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.flow.components.banner.BannerContainer;
import com.vallania.sdk.flow.components.banner.BannerHost;
import com.vallania.sdk.flow.components.banner.BannerPresenter2;

public final class BannerVisibilityTask implements Runnable {

	public final MraidAdView controller;

	public final int state;

	public BannerVisibilityTask(MraidAdView controller, int state) {
		this.controller = controller;
		this.state = state;
	}

	@Override
	public final void run() {
		AdWebViewListener listener = controller.adListener;
		if (listener instanceof AdHost) {
			int state = this.state;
			BannerPresenter2 presenter = (BannerPresenter2) listener;
			// The flag is set before the lookup, so it stays true even when no enclosing BannerAd
			// is found, and a later state can still retry the restore.
			if (state == 4) {
				presenter.bannerHidden = true;
			}
			BannerHost host;
			View current;
			if (presenter.bannerHidden && (host = presenter.host) instanceof BannerContainer
					&& (current = ((BannerContainer) host).adView) != null) {
				// look up to six levels for the enclosing BannerAd
				View bannerView = null;
				for (int depth = 0; depth < 6; depth++) {
					ViewParent parent = current.getParent();
					if (parent instanceof BannerAd) {
						bannerView = (BannerAd) parent;
						break;
					}
					// A null parent also fails this test, so the walk ends at the top of the
					// hierarchy.
					if (!(parent instanceof ViewGroup)) {
						break;
					}
					current = (View) parent;
				}
				if (bannerView == null) {
					return;
				}
				if (state == 4) {
					bannerView.setVisibility(View.GONE);
					return;
				}
				if (bannerView.getVisibility() == View.GONE) {
					bannerView.setVisibility(View.VISIBLE);
				}
				presenter.bannerHidden = false;
			}
		}
	}
}

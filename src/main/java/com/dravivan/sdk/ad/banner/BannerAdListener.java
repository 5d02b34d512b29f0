package com.dravivan.sdk.ad.banner;

import android.view.View;

import com.dravivan.sdk.ad.AdListener;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * Every method is an empty default, so subclasses override only what they need. BannerAd calls
 * each overload of an event in turn, the deprecated String form first.
 */
public abstract class BannerAdListener implements AdListener {
	/**
	 * Called when the banner is ready to be shown on screen.
	 *
	 * @param placementId the placement ID associated with the loaded banner.
	 * @param view        banner view
	 */
	@Deprecated
	public void onBannerAdReady(String placementId, View view) {
	}

	/**
	 * Receives the container BannerAd, not the raw content view.
	 */
	public void onBannerAdReady(DravivanIds bannerIds, View view) {
	}

	/**
	 * Called after the two other ready overloads for the same load.
	 */
	public void onBannerAdReady(DravivanIds bannerIds) {
	}

	/**
	 * Called when the ad has been shown.
	 *
	 * @param placementId the placement Id associated with the loaded banner
	 */
	@Deprecated
	public void onBannerAdShow(String placementId) {
	}

	public void onBannerAdShow(DravivanIds bannerIds) {
	}

	/**
	 * Called when the ad fails to show.
	 *
	 * @param placementId the placement ID associated with the loaded banner.
	 * @param error     ad error
	 */
	@Deprecated
	public void onBannerAdShowFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
	}

	public void onBannerAdShowFailed(DravivanIds bannerIds, ComponentError error) {
	}

	/**
	 * Called when the ad view fails to load an ad.
	 *
	 * @param placementId the placement ID associated with the loaded banner.
	 * @param error       Ad error.
	 */
	@Deprecated
	public void onBannerAdFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
	}

	public void onBannerAdFailed(DravivanIds bannerIds, ComponentError error) {
	}

	/**
	 * Called when a banner ad has been clicked.
	 *
	 * @param placementId the placement ID associated with the loaded banner.
	 */
	@Deprecated
	public void onBannerAdClicked(String placementId) {
	}

	public void onBannerAdClicked(DravivanIds bannerIds) {
	}

	/**
	 * Called when the ad has been closed.
	 *
	 * @param placementId the placement ID associated with the loaded banner.
	 */
	@Deprecated
	public void onBannerAdClosed(String placementId) {

	}

	public void onBannerAdClosed(DravivanIds bannerIds) {
	}

	/**
	 * Has no deprecated String form.
	 */
	public void onBannerAdLeaveApp(DravivanIds id) {
	}


}

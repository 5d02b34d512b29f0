/*
 * Carries a placement id and a close flag, built only through the nested Builder because the
 * constructor is private. build() copies both values into a new instance, and canCloseAd defaults
 * to false.
 */
package com.dravivan.sdk.ad.banner;

public class BannerAdOptions {
	public static class Builder {

		private String placementId;
		private boolean canCloseAd;

		public Builder(String placementId) {
			this.placementId = placementId;
		}

		public Builder setCanCloseAd(boolean canCloseAd) {
			this.canCloseAd = canCloseAd;
			return this;
		}

		public Builder setAutoRefresh(boolean canCloseAd) {
			return this;
		}

		public BannerAdOptions build() {
			BannerAdOptions options = new BannerAdOptions();
			options.canCloseAd = canCloseAd;
			options.placementId = placementId;
			return options;
		}
	}

	private String placementId;
	private boolean canCloseAd;

	private BannerAdOptions() {
	}

	public boolean isCanCloseAd() {
		return canCloseAd;
	}

	public String getPlacementId() {
		return placementId;
	}


}

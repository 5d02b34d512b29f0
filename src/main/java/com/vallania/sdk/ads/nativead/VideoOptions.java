/*
 * Holds the video start-muted choice for native ads. startMuted defaults to true, and
 * hasSetMutedByUser records whether setStartMuted was called, so the default never counts as an
 * explicit choice.
 */
package com.vallania.sdk.ads.nativead;

public class VideoOptions {

	public final boolean startMuted;
	private boolean hasSetMutedByUser = false;
	private VideoOptions(Builder builder) {
		this.startMuted = builder.startMuted;
		this.hasSetMutedByUser = builder.hasSetMutedByUser;
	}

	public boolean hasSetMutedByUser() {
		return hasSetMutedByUser;
	}

	public static class Builder {
		public Builder setStartMuted(boolean startMuted) {
			// Even setStartMuted(true), which matches the default, marks the choice as explicit.
			hasSetMutedByUser = true;
			this.startMuted = startMuted;
			return this;
		}
		private boolean startMuted = true;
		private boolean hasSetMutedByUser = false;
		public VideoOptions build() {
			return new VideoOptions(this);
		}
	}
}

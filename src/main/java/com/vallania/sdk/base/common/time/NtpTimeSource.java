/*
 * Holds clock results written by an NtpSyncTask thread started at construction.
 */
package com.vallania.sdk.base.common.time;

public final class NtpTimeSource {
	public long timeOffset;
	public long elapsedAtSync;
	public final String[] servers;

	public NtpTimeSource(String... servers) {
		Thread worker = new Thread(new NtpSyncTask(this));
		// Must come before start() so the worker sees the server list.
		this.servers = servers;
		worker.start();
	}
}

/*
 * Tries each server in the shared NtpSyncState in order, on its own thread. On the first answer it
 * stores an NTP-corrected wall time together with the matching elapsed-realtime tick. If no server
 * answers or anything throws, the state is left untouched.
 */
package com.vallania.sdk.base.common.time;

import android.os.SystemClock;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class NtpSyncTask implements Runnable {
	
	public final NtpClient client;
	public final NtpSyncState state;

    public NtpSyncTask(NtpSyncState state) {
		this.state = state;
		this.client = new NtpClient();
	}
	
	@Override
	public final void run() {
        try {
            for (String server : state.servers) {
                if (client.queryServer(server)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " NTP offset from " + server + " is: " + client.offset);
                    state.baseTimeMillis = System.currentTimeMillis() + client.offset;
                    state.baseElapsedRealtime = SystemClock.elapsedRealtime();
                    return;
                }
            }
        } catch (Exception e) {
        }
	}
	
}

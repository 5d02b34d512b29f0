/*
 * Holds the server list and the synced base times. The constructor sets servers before starting
 * the NtpSyncTask thread that fills in the times.
 */
package com.vallania.sdk.base.common.time;

public final class NtpSyncState {
	
	public long baseTimeMillis;
	public long baseElapsedRealtime;
	public final String[] servers;
	
	public NtpSyncState(String ... servers){

        Thread thread = new Thread(new NtpSyncTask(this));
        this.servers = servers;
        try{
            thread.start();
        }catch(Exception e){
        }
    }
}

/*
 * Tries each server in order with one NTP exchange over UDP port 123 and a three-second receive
 * timeout, stopping at the first server that answers. The 48-byte buffer is reused for the reply,
 * so the client timestamp written at bytes 40..47 is overwritten by the server's fields before
 * they are read. From the echoed origin, server receive and server transmit timestamps plus the
 * local receive time, it computes a clock offset and stores the result on the shared
 * NtpTimeSource.
 */
package com.vallania.sdk.base.common.time;

import android.os.SystemClock;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class NtpSyncTask implements Runnable {
	public final NtpPacket ntpPacket;
	public final NtpTimeSource ntpTime;

	public NtpSyncTask(NtpTimeSource ntpTime) {
		this.ntpTime = ntpTime;
		this.ntpPacket = new NtpPacket();
	}

	@Override
	public void run() {
		for (String server : ntpTime.servers) {
			DatagramSocket socket = null;
			DatagramPacket response = null;
			DatagramPacket request = null;
			try {
				socket = new DatagramSocket();
				socket.setSoTimeout(3 * 1000);

				InetAddress address = InetAddress.getByName(server);

				byte[] buffer = new byte[48];
				request = new DatagramPacket(buffer, buffer.length, address, 123);
				// LI = 0, version 3, client mode
				buffer[0] = 27;

				long requestTime = System.currentTimeMillis();
				long requestElapsedRealtime = SystemClock.elapsedRealtime();

				NtpPacket.writeTimestamp(buffer, requestTime);

				socket.send(request);

				response = new DatagramPacket(buffer, buffer.length);
				socket.receive(response);

				long responseReceivedElapsedRealtime = SystemClock.elapsedRealtime();
				// Derived from elapsed realtime rather than a second wall-clock read, so a clock
				// change during the round trip does not skew the offset.
				long responseReceivedTime = requestTime + (responseReceivedElapsedRealtime - requestElapsedRealtime);

				final long originTimeSeconds = NtpPacket.readUnsignedInt(buffer, 0x18);
				final long originTimeFraction = NtpPacket.readUnsignedInt(buffer, 0x1C);
				// 2208988800 is the number of seconds between the NTP epoch of 1900 and the Unix
				// epoch. The 32-bit fraction is scaled by 1000 / 2^32 to get milliseconds.
				final long originTimeMillis = ((originTimeSeconds - 2208988800L) * 1000) + ((originTimeFraction * 1000) / 4294967296L);

				final long receiveTimeSeconds = NtpPacket.readUnsignedInt(buffer, 0x20);
				final long receiveTimeFraction = NtpPacket.readUnsignedInt(buffer, 0x24);
				final long receiveTimeMillis = ((receiveTimeSeconds - 2208988800L) * 1000) + ((receiveTimeFraction * 1000) / 4294967296L);

				final long transmitTimeSeconds = NtpPacket.readUnsignedInt(buffer, 0x28);
				final long transmitTimeFraction = NtpPacket.readUnsignedInt(buffer, 0x2C);
				final long transmitTimeMillis = ((transmitTimeSeconds - 2208988800L) * 1000) + ((transmitTimeFraction * 1000) / 4294967296L);

				// Example: origin 1000, receive 1600, transmit 1610 and local receipt 1220 give
				// (600 + 390) / 2 = 495 ms ahead.
				ntpPacket.offset = ((receiveTimeMillis - originTimeMillis) + (transmitTimeMillis - responseReceivedTime)) / 2;

				VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " NTP offset from " + server + " is: " + ntpPacket.offset);
				// Stores the corrected wall-clock time at this moment, not the bare offset, paired
				// with the elapsed realtime read right after.
				ntpTime.timeOffset = System.currentTimeMillis() + ntpPacket.offset;
				ntpTime.elapsedAtSync = SystemClock.elapsedRealtime();
				return;
			} catch (Exception e) {
				// Move along to the next server...
			} finally {
				// Runs on success, failure and early return alike, so every server attempt
				// releases its socket.
				if (socket != null) {
					socket.close();
				}
			}
		}
	}

}

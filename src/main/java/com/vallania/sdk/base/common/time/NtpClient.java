/*
 * Sends one SNTP client request over UDP and computes the local clock's offset from the server's
 * reply, keeping it in the public offset field. The static helpers convert between Java
 * millisecond time and NTP's big-endian 32.32 fixed-point timestamps counted from 1900.
 */
package com.vallania.sdk.base.common.time;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class NtpClient {
    /**
     * Time server' connection timeout in milliseconds.
     */
    private final static int SERVER_TIMEOUT = 3000;

    public long offset;

    /**
     * Writes the transmit timestamp into bytes 40 to 47. 2208988800 is the number of seconds
     * between the 1900 NTP epoch and the 1970 Unix epoch. The fraction scales milliseconds to
     * units of 2^-32 second, so 500 ms becomes 0x80000000.
     */
    public static void writeTimestamp(byte[] data, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += 2208988800L;
        data[40] = (byte) (seconds >> 24);
        data[41] = (byte) (seconds >> 16);
        data[42] = (byte) (seconds >> 8);
        data[43] = (byte) seconds;

        long fraction = milliseconds * 0x100000000L / 1000L;
        data[44] = (byte) (fraction >> 24);
        data[45] = (byte) (fraction >> 16);
        data[46] = (byte) (fraction >> 8);
        // Last byte is randomized
        data[47] = (byte) (Math.random() * 255.0D);
    }

    public static long readTimestamp(byte[] data, int offset) {
        // Each byte is widened to its unsigned value 0 to 255, and the four are then joined
        // big-endian into a non-negative 32-bit number.
        int d0 = data[offset];
        int bd0 = d0 & 0x80;
        d0 = (bd0 == 128) ? ((d0 & 0x7F) + 128) : d0;
        int d1 = data[offset + 1];
        int bd1 = d1 & 0x80;
        d1 = (bd1 == 128) ? ((d1 & 0x7F) + 128) : d1;
        int d2 = data[offset + 2];
        int bd2 = d2 & 0x80;
        d2 = (bd2 == 128) ? ((d2 & 0x7F) + 128) : d2;
        int d3 = data[offset + 3];
        int bd3 = d3 & 0x80;
        d3 = (bd3 == 128) ? ((d3 & 0x7F) + 128) : d3;

        return ((long) d0 << 24) +
                ((long) d1 << 16) +
                ((long) d2 << 8) +
                (long) d3;

    }

    public final boolean queryServer(String server) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(SERVER_TIMEOUT);
            InetAddress address = InetAddress.getByName(server);
            byte[] data = new byte[48];
            DatagramPacket resultPacket = new DatagramPacket(data, data.length, address, 123);
            // First byte: leap indicator 0, version 3, mode 3 (client).
            data[0] = (byte) ((0 << 6) | 3 << 3 | 3);
            long time = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(data, time);
            socket.send(resultPacket);
            // The reply is received into the same 48-byte buffer, overwriting the request.
            DatagramPacket dp = new DatagramPacket(data, data.length);
            socket.receive(dp);
            // Arrival time is the send wall time plus monotonic elapsed time, so a wall-clock
            // change during the query does not skew it.
            long responseTicks = time + (SystemClock.elapsedRealtime() - requestTicks);

            long recvTime = readTimestamp(data, 24);
            recvTime = (recvTime - 2208988800L) * 1000L + (readTimestamp(data, 24 + 4) * 1000L / 0x100000000L);

            long rcvTime = readTimestamp(data, 32);
            rcvTime = (rcvTime - 2208988800L) * 1000L + (readTimestamp(data, 32 + 4) * 1000L / 0x100000000L);

            long xmitTime = readTimestamp(data, 40);
            xmitTime = (xmitTime - 2208988800L) * 1000L + (readTimestamp(data, 40 + 4) * 1000L / 0x100000000L);

            // Calculate the clock offset
            long driftTicks = (rcvTime - recvTime) + (xmitTime - responseTicks);
            driftTicks /= 2;

            offset = driftTicks;
            return true;
        } catch (Exception e) {
            // On a timeout or any other failure, offset keeps its previous value.
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

}

package com.vallania.sdk.base.common.time;

public final class NtpPacket {
	// Offset in milliseconds.
	public long offset;

	// Reads four bytes as an unsigned big-endian integer
	public static long readUnsignedInt(byte[] buffer, int offset) {
		// Java bytes are signed; the branches below map each one back to 0..255, so (byte) 0xFF,
		// read as -1, becomes 255.
		int b0 = buffer[offset];
		int b1 = buffer[++offset];
		int b2 = buffer[++offset];
		int b3 = buffer[++offset];

		if ((b0 & 0x80) == 0x80) {
			b0 = (b0 & 0x7F) + 0x80;
		}

		if ((b1 & 0x80) == 0x80) {
			b1 = (b1 & 0x7F) + 0x80;
		}

		if ((b2 & 0x80) == 0x80) {
			b2 = (b2 & 0x7F) + 0x80;
		}

		if ((b3 & 0x80) == 0x80) {
			b3 = (b3 & 0x7F) + 0x80;
		}

		// The result spans 0..4294967295, which only a long can hold.
		return ((long) b0 << 24) + ((long) b1 << 16) + ((long) b2 << 8) + (long) b3;
	}

	// Writes the transmit timestamp at bytes 40..47
	public static void writeTimestamp(byte[] buffer, long time) {
		// For 1500 ms, seconds is 1 and milliseconds 500, giving a fraction of 500 * 2^32 / 1000 =
		// 2147483648.
		final long seconds = time / 1000L;
		final long milliseconds = time - seconds * 1000L;
		long timeSeconds = seconds + 2208988800L;

		// Write seconds in big-endian format
		buffer[40] = (byte) (timeSeconds >> 24);
		buffer[41] = (byte) (timeSeconds >> 16);
		buffer[42] = (byte) (timeSeconds >> 8);
		buffer[43] = (byte) timeSeconds;

		long timeFraction = milliseconds * 4294967296L / 1000;

		// Write fraction in big-endian format
		buffer[44] = (byte) (timeFraction >> 24);
		buffer[45] = (byte) (timeFraction >> 16);
		buffer[46] = (byte) (timeFraction >> 8);

		// Fill the last byte with random noise
		timeFraction = (long) (Math.random() * 255.0);
		buffer[47] = (byte) timeFraction;
	}
}

package com.pelralia.iotree.utils;

/**
 * Byte helpers of the device protocol: hex text, big-endian numbers and flag bits.
 */
public final class ByteUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** "E1" -> (byte)0xE1; the last byte of the text, 0 when there is none. */
	public static byte parseHexString(String hex) {
		byte[] bs = parseHexStringToArray(hex);
		return bs.length == 0 ? 0 : bs[bs.length - 1];
	}

	/** "AABBCCDDEEFF" -> 6 bytes; an odd length reads as if led by '0', a bad digit as 0. Never null. */
	public static byte[] parseHexStringToArray(String hex) {
		if (hex == null) {
			return new byte[0];
		}
		hex = hex.trim();
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		byte[] bs = new byte[hex.length() / 2];
		for (int i = 0; i < bs.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			bs[i] = (byte) (((high < 0 ? 0 : high) << 4) | (low < 0 ? 0 : low));
		}
		return bs;
	}

	/** Big-endian. */
	public static byte[] fromShort(short value) {
		return new byte[] {(byte) (value >> 8), (byte) value};
	}

	public static boolean isEmpty(byte[] bs) {
		return bs == null || bs.length == 0;
	}

	/** Uppercase, without separators. */
	public static String toHexString(byte[] bs) {
		if (bs == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bs.length * 2);
		for (byte b : bs) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	public static String toHexString(byte b) {
		return toHexString(new byte[] {b});
	}

	/** Bit i, counted from the least significant bit. */
	public static boolean getBit(byte b, int i) {
		return ((b >> i) & 1) == 1;
	}

	/** Big-endian, from the first two bytes. */
	public static short toShort(byte[] bs) {
		return (short) (((bs[0] & 0xFF) << 8) | (bs[1] & 0xFF));
	}

	/** Unsigned big-endian value of all the bytes (at most 4). */
	public static int toGetInt(byte[] bs) {
		int value = 0;
		for (byte b : bs) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}
}

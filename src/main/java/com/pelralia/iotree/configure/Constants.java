package com.pelralia.iotree.configure;

/**
 * Auth codes of the device protocol that the app puts in its own frames. The stand-in cloud and
 * the simulated devices accept the same values.
 */
public final class Constants {

	/** Auth field (2 bytes) of the frames the app addresses to the cloud. */
	public static final byte[] PRO_APP_AUTH_CODE = {(byte) 0xA5, (byte) 0x01};

	/** Sent with a length prefix in the join (0x82) payload. */
	public static final byte[] PRO_APP_JOIN_AUTH_CODE = {(byte) 0xA5, (byte) 0x02};

	/** Auth field (2 bytes) of the new-device search broadcast. */
	public static final byte[] PRO_DEVICE_AUTH_CODE = {(byte) 0xD5, (byte) 0x01};
}

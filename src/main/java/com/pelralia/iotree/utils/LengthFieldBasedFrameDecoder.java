package com.pelralia.iotree.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Reads one frame: lengthFieldOffset head bytes, a length field, then that many body bytes (plus
 * lengthAdjustment). A frame longer than maxFrameLength in all is refused. Reading from a stream
 * takes exactly one frame, so a new decoder can read the next one.
 */
public class LengthFieldBasedFrameDecoder {

	private ByteOrder byteOrder;
	private int maxFrameLength;
	private int lengthFieldOffset;
	private int lengthFieldLength;
	private int lengthAdjustment;

	private byte[] head;
	private byte[] body;

	public LengthFieldBasedFrameDecoder(ByteOrder byteOrder, int maxFrameLength,
			int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment) {
		this.byteOrder = byteOrder;
		this.maxFrameLength = maxFrameLength;
		this.lengthFieldOffset = lengthFieldOffset;
		this.lengthFieldLength = lengthFieldLength;
		this.lengthAdjustment = lengthAdjustment;
	}

	public void decode(byte[] data) throws IOException {
		int headLength = lengthFieldOffset + lengthFieldLength;
		if (data == null || data.length < headLength) {
			throw new IOException("frame head incomplete");
		}
		int bodyLength = bodyLength(data);
		if (data.length < headLength + bodyLength) {
			throw new IOException("frame body incomplete");
		}
		head = Arrays.copyOfRange(data, 0, lengthFieldOffset);
		body = Arrays.copyOfRange(data, headLength, headLength + bodyLength);
	}

	public void decode(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] headBytes = new byte[lengthFieldOffset + lengthFieldLength];
		din.readFully(headBytes);
		int bodyLength;
		try {
			bodyLength = bodyLength(headBytes);
		} catch (IOException e) {
			long length = readLength(headBytes) + lengthAdjustment;
			while (length > 0) {
				int skipped = din.skipBytes((int) Math.min(length, Integer.MAX_VALUE));
				if (skipped <= 0) {
					din.readByte();
					skipped = 1;
				}
				length -= skipped;
			}
			throw e;
		}
		byte[] bodyBytes = new byte[bodyLength];
		din.readFully(bodyBytes);
		head = Arrays.copyOfRange(headBytes, 0, lengthFieldOffset);
		body = bodyBytes;
	}

	/** Copies the bytes before the length field; returns their count. */
	public int getHeadBytesBeforeLength(byte[] dst, int off) {
		System.arraycopy(head, 0, dst, off, head.length);
		return head.length;
	}

	/** Copies the body; returns its length. */
	public int getData(byte[] dst, int off) {
		System.arraycopy(body, 0, dst, off, body.length);
		return body.length;
	}

	private int bodyLength(byte[] headBytes) throws IOException {
		long length = readLength(headBytes) + lengthAdjustment;
		if (length < 0 || lengthFieldOffset + lengthFieldLength + length > maxFrameLength) {
			throw new IOException("frame length " + length + " out of range");
		}
		return (int) length;
	}

	private long readLength(byte[] headBytes) {
		long length = 0;
		for (int i = 0; i < lengthFieldLength; i++) {
			int index = byteOrder == ByteOrder.BIG_ENDIAN ? lengthFieldOffset + i
					: lengthFieldOffset + lengthFieldLength - 1 - i;
			length = (length << 8) | (headBytes[index] & 0xFF);
		}
		return length;
	}
}

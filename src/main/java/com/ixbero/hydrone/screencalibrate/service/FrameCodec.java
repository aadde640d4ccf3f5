/*
 * Builds and checks fixed 64-byte frames. Byte 0 is 0x05, byte 1 is a command code, byte 2 is the
 * payload length with bit 7 as a persist flag, and the payload is followed by a one-byte checksum.
 * encodeMaskedFrame and every decoder XOR bytes from index 1 with the shared mask, while
 * encodeFrame leaves its output unmasked. Decoders return null on a wrong array size, a code above
 * 201, a length above 60 or a checksum mismatch.
 */
package com.ixbero.hydrone.screencalibrate.service;

public class FrameCodec {
	// placeholder mask, as FirmwareUpdater2's key is: 64 zero bytes leave every frame as it is
	private static byte[] mask = new byte[64];

	/**
	 * The payload must be at most 60 bytes; a longer one puts the checksum index past the 64-byte
	 * array and throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] encodeFrame(int code, byte[] data, boolean persist) {
		byte[] out = new byte[64];
		out[0] = 0x05;
		out[1] = (byte) (code);
		if (persist) {
			out[2] = (byte) (data.length | 0x80);
		} else {
			out[2] = (byte) (data.length & 0xff);
		}
		// arraycopy
		if (data.length > 0) {
			System.arraycopy(data, 0, out, 3, data.length);// 参数1是要复制的数据源，参数2是定义从数据源的哪个位置开始复制（如果数据源是数组，这里填数组下标），参数3是复制到目标的哪个位置，参数4是复制长度
		}
		// count
		int count = 0;
		// Adds signed byte pairs from index 1 and XORs the sums. For example, code 0xc6 with no
		// data gives one pair, 0xc6 plus 0, so 0xc6 lands at index 3.
		for (int i = 1; i < (data.length + 2); i += 2) {
			count ^= (out[i] + out[i + 1]);
		}
		count = (byte) (count & 0xff);
		out[3 + data.length] = (byte) (count);
		return out;
	}

	/**
	 * XORs the caller's array in place and writes the persist flag into persist[0], which must
	 * therefore have at least one element.
	 */
	public static byte[] decodeFrame(byte[] data, byte[] persist) {
		if (data.length != 64)
			return null;
		for (int i = 1; i < data.length; i++) {
			data[i] = (byte) (data[i] ^ mask[i]);
		}
		int len = (int) (data[2] & 0x7F);
		if((0xff & data[1])>201 || (0xff & len)>60)
				return null;
		int count = 0;
		for (int i = 1; i < (len + 2); i += 2) {
			count ^= (data[i] + data[i + 1]);
		}
		count = (count & 0xff);
		if ((0xff & count) != (0xff & data[3 + len])) {
			return null;
		}
		byte[] out = new byte[len];
		System.arraycopy(data, 3, out, 0, len);
		if ((0xff & data[2]) >= 128) {
			persist[0] = 1;
		} else {
			persist[0] = 0;
		}

		return out;
	}
	public static byte[] encodeMaskedFrame(int code, byte[] data, boolean persist) {
		byte[] out = new byte[64];
		out[0] = 0x05;
		out[1] = (byte) (code);
		if (persist) {
			out[2] = (byte) (data.length | 0x80);
		} else {
			out[2] = (byte) (data.length & 0xff);
		}
		// arraycopy
		if (data.length > 0) {
			System.arraycopy(data, 0, out, 3, data.length);
		}
		// count
		int count = 0;
		for (int i = 1; i < (data.length + 2); i += 2) {
			count ^= (out[i] + out[i + 1]);
		}
		count = (byte) (count & 0xff);
		out[3 + data.length] = (byte) (count);
		// Masks only the header, payload and checksum; padding bytes after the checksum stay zero.
		for(int i=1;i<data.length+4;i++){
			out[i] = (byte) (out[i] ^ mask[i]);
		}
		return out;
	}
	/**
	 * Follows the same checks as decodeFrame without reporting the flag, and also modifies the
	 * input array in place.
	 */
	public static byte[] decodePayload(byte[] data) {
		if (data.length != 64)
			return null;
		for (int i = 1; i < 64; i++) {
			data[i] = (byte) (data[i] ^ mask[i]);
		}
		int len = (int) (data[2] & 0x7F);
		if((0xff & data[1])>201 || (0xff & len)>60)
				return null;
		int count = 0;
		for (int i = 1; i < (len + 2); i += 2) {
			count ^= (data[i] + data[i + 1]);
		}
		count = (count & 0xff);
		if ((0xff & count) != (0xff & data[3 + len])) {
			return null;
		}
		byte[] out = new byte[len];
		System.arraycopy(data, 3, out, 0, len);
		return out;
	}

	public static byte[] decodeFrameWithFlag(byte[] data, byte[] persist) {
		if (data.length != 64)
			return null;
		for (int i = 1; i < data.length; i++) {
			data[i] = (byte) (data[i] ^ mask[i]);
		}
		int len = (int) (data[2] & 0x7F);
		if((0xff & data[1])>201 || (0xff & len)>60)
				return null;
		int count = 0;
		for (int i = 1; i < (len + 2); i += 2) {
			count ^= (data[i] + data[i + 1]);
		}
		count = (count & 0xff);
		if ((0xff & count) != (0xff & data[3 + len])) {
			return null;
		}
		byte[] out = new byte[len];
		System.arraycopy(data, 3, out, 0, len);
		if ((0xff & data[2]) >= 128) {
			persist[0] = 1;
		} else {
			persist[0] = 0;
		}

		return out;
	}
}

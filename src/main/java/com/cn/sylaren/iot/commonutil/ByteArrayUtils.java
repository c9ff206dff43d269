/*
 * Big-endian byte helpers for frames: joining and slicing arrays, a two-byte length, longs to and
 * from 8 bytes, single bits and binary text. No method checks bounds itself, so a bad offset or
 * count throws from arraycopy or from array creation.
 */
package com.cn.sylaren.iot.commonutil;

/**
 * 字节数组工具类
 */
public class ByteArrayUtils {

	public static byte[] concat(byte[] first, byte[] second) {
		// A null array on either side throws NullPointerException; empty arrays work.
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * @return count bytes of src from begin
	 */
	public static byte[] subBytes(byte[] src, int begin, int count) {
		// A negative count throws NegativeArraySizeException, and begin + count past the end of
		// src throws IndexOutOfBoundsException.
		byte[] result = new byte[count];
		System.arraycopy(src, begin, result, 0, count);
		return result;
	}

	/**
	 * The 2-byte big-endian length that prefixes a frame.
	 */
	public static byte[] intToByteArray(int value) {
		// Only the low 16 bits survive: 300 gives {0x01, 0x2c}, and 65536 gives {0, 0}.
		return new byte[] {(byte) (value >> 8), (byte) value};
	}

	/** 8 bytes, big-endian. */
	public static byte[] longToBytes(long value) {
		byte[] result = new byte[8];
		for (int i = 7; i >= 0; i--) {
			// Fills from the last index, taking the current low byte each time: 0x0102 gives
			// {0,0,0,0,0,0,0x01,0x02}.
			result[i] = (byte) value;
			value >>= 8;
		}
		return result;
	}

	/** Big-endian, as longToBytes writes it. */
	public static long bytesToLong(byte[] bytes) {
		long value = 0;
		for (byte b : bytes) {
			// & 0xff stops a negative byte from sign-extending; with more than 8 bytes the
			// earliest ones shift out.
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	/**
	 * @return bit index of value (0 is the lowest), 0 or 1
	 */
	public static int getBit(byte value, byte index) {
		// A negative value sign-extends in the shift, so (byte) 0x80 gives 1 at index 7 and also
		// at every higher index.
		return (value >> index) & 1;
	}

	/** Each byte as 8 binary digits, the bytes separated by a space: "00001010 11111111". */
	public static String bytesToBinaryStringWithSpace(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// & 0xff keeps a negative byte to 8 digits; %8s pads on the left with spaces, which
			// become zeros, so 10 gives "1010" and then "00001010".
			sb.append(String.format("%8s", Integer.toBinaryString(b & 0xff)).replace(' ', '0'));
		}
		return sb.toString();
	}
}

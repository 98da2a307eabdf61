package com.talrifen.xpush.util;

import java.nio.ByteBuffer;

/**
 * primitive type들과 binary간의 변환 유틸리티
 */
public final class BinaryConverter {
	private BinaryConverter() {
	}

	// int -> bin
	public static byte[] intToBin(int value) {
		// The value is written big-endian in 4 bytes, so intToBin(1) gives {0, 0, 0, 1}.
		return ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(value).array();
	}

	// bin -> int
	public static int binToInt(byte[] array) {
		// WARNING : ByteBuffer.wrap 메소드는 Int형 바이트 배열 구성을 위하여 MSB first order 임
		return ByteBuffer.wrap(array).asIntBuffer().get();
	}

	// long -> bin
	public static byte[] longToBin(long value) {
		// The value is written big-endian in 8 bytes, the same order binToLong reads back.
		return ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(value).array();
	}

	// bin -> long
	public static long binToLong(byte[] array) {
		// WARNING : ByteBuffer.wrap 메소드는 Long형 바이트 배열 구성을 위하여 MSB first order 임
		return ByteBuffer.wrap(array).asLongBuffer().get();
	}

}

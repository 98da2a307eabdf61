package com.talrifen.xpush.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 바이트 배열 조작을 위한 유틸리티
 * 
 *
 */
public final class ByteArrayUtil {
	private ByteArrayUtil() {
	}

	/**
	 * 두개의 바이트 배열을 입력하여 첫번째 배열 다음에 두번째 바이트 배열을 부착함
	 * @param arrayA 첫번째 바이트 배열 
	 * @param arrayB 두번째 바이트 배열
	 * @return A[] Append B[] 바이트 배열 
	 */
	public static byte[] attach(byte[] arrayA, byte[] arrayB) {
		// Neither input array may be null. The result is always a new array, even when one of the
		// inputs is empty.
		byte[] newByteArray = new byte[arrayA.length + arrayB.length];
		System.arraycopy(arrayA, 0, newByteArray, 0, arrayA.length);
		System.arraycopy(arrayB, 0, newByteArray, arrayA.length, arrayB.length);
		return newByteArray;
	}

	/**
	 * 복수의 바이트 배열을 전달받아 순서대로 바이트 배열을 붙임
	 * @param args byte[] 타입의 가변인자
	 * @return Attached[[[] args] 바이트 배열
	 */
	public static byte[] attach(byte[]... args) {
		// No arguments gives an empty array. Every step copies everything joined so far, so the
		// cost grows with the square of the number of arrays.
		byte[] attached = new byte[0];
		for (byte[] array : args) {
			attached = attach(attached, array);
		}

		return attached;
	}

	/**
	 * 바이트 배열에 해당 바이트가 포함되었는지 조사함
	 * @param array 대상 바이트 배열
	 * @param valueToFind 검색 대상 바이트 
	 * @return 바이트 배열에 해당 바이트가 포함되었으면 True, 없으면 False
	 */
	public static boolean contains(byte[] array, byte valueToFind) {
		if (indexOf(array, valueToFind) < 0)
			return false;
		return true;
	}

	/**
	 * 원본 바이트 배열에서 명시된 시작 인덱스부터 명시된 끝 인덱스를 갖는 범위 바이트 배열을 Copy해서 반환
	 * @param original 원본 바이트 배열
	 * @param from Copy 시작 인덱스 
	 * @param to Copy 끝 인덱스
	 * @return 추출된 바이트 배열
	 */
	public static byte[] copyOfRange(byte original[], int from, int to) {
		// A "to" beyond original.length is allowed: the extra tail stays zero. For example, length
		// 3 with from=1 and to=5 gives 4 bytes, and the last 2 are 0. A "from" greater than
		// original.length makes arraycopy throw.
		int newLength = to - from;
		if (newLength < 0)
			throw new IllegalArgumentException(from + ">" + to);
		byte copy[] = new byte[newLength];
		System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
		return copy;
	}

	/**
	 * 바이트 배열내 바이트 검색
	 * @param array 대상 바이트 배열
	 * @param value 검색 대상 바이트
	 * @return 검색한 바이트가 위치한 인덱스. 해당 바이트가 검색되지 않을 경우는 -1.
	 */
	public static int indexOf(byte[] array, byte value) {
		// Boxing does not change the result; this is a plain byte equality scan that returns the
		// first match.
		Byte valueByte = Byte.valueOf(value);
		for (int i = 0; i < array.length; i++) {
			if (Byte.valueOf(array[i]).equals(valueByte))
				return i;
		}

		return -1;
	}

	/**
	 * byte[] 배열에서 검색된 특정 Byte를 모두 제거한다.
	 * @param array 대상 배열
	 * @param value 삭제할 바이트
	 * @return 삭제된 byte[] 반환
	 */
	public static byte[] remove(byte[] array, byte value) {
		// The order of the bytes that remain is kept. An input without the value comes back as an
		// equal copy.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (byte b : array) {
			if (!Byte.valueOf(b).equals(value))
				baos.write(b);
		}
		return baos.toByteArray();
	}

	// [start]1. 단순히 tokenize
	/**
	 * 단순히 Token화하여 Token 리스트를 반환함 
	 * @param array 대상 byte[]
	 * @param seperator 구분자 바이트
	 * @example 1. 다음의 byte[]에 대하여 ','을 기준으로 token화 하는 경우 <br>
	 *          1-1. 바이트배열 [2,5,3,4,22]에 대하여 ','기준 token화 => [2, 5, 3, 4, 22] <br>
	 *          1-2. 바이트배열 [2,5,,3,4,,,22]에 대하여 ','기준 token화 => [2, 5, [], 3, 4, [], [], 22] <br>
	 *          1-3. 바이트배열 [2,5,3,4,22,](맨 뒤 seperator 기준 하나 더 존재)에 대하여 ',' 기준 token화 => [2, 5, 3, 4, 22, []] <br>
	 *          
	 * @return token화된 byte배열들 리스트 
	 */
	public static List<byte[]> tokenize(byte[] array, byte seperator) {
		// Without a separator, the input array itself is the single token and is not copied.
		int indexSeperator = indexOf(array, seperator);

		List<byte[]> tokenList = new ArrayList<byte[]>();
		if (indexSeperator < 0) {
			tokenList.add(array);
			return tokenList;
		} else {
			return (tokenize(array, seperator, tokenList));
		}
	}

	/**
	 * The caller must make sure the array holds a separator; otherwise copyOfRange gets to=-1 and
	 * throws. The call depth grows by one per separator. For example, {1,0,2,0} with separator 0
	 * gives [{1}, {2}, {}].
	 */
	private static List<byte[]> tokenize(byte[] array, byte seperator, List<byte[]> tokenList) {
		int indexSeperator = indexOf(array, seperator);

		byte[] tokenized = copyOfRange(array, 0, indexSeperator);
		byte[] remaining = copyOfRange(array, indexSeperator + 1, array.length);
		tokenList.add(tokenized);

		int seperatorIndexInRemaining = indexOf(remaining, seperator);
		if (seperatorIndexInRemaining < 0) {
			// 더이상 separator가 없을 경우
			tokenList.add(remaining);
			return tokenList;
		} else {
			return tokenize(remaining, seperator, tokenList);
		}
	}

	// [end]1. 단순히 tokenize

	/**
	 * separator를 기준으로 배열을 두개의 배열로 split한다.
	 * 이때 split된 배열은 separator를 포함하고 있지 않다.
	 * @param array 입력 byte array
	 * @param seperator byte separator
	 * @return separator를 기준으로 split된 byte 배열
	 */
	public static byte[][] split(byte[] array, byte seperator) {
		// The separator must be present. With indexOf at -1, copyOfRange(array, 0, -1) throws
		// IllegalArgumentException. Only the first separator splits the array, so any later ones
		// stay in rear.
		int indexSeperator = indexOf(array, seperator);
		byte[] front = copyOfRange(array, 0, indexSeperator);
		byte[] rear = copyOfRange(array, indexSeperator + 1, array.length);
		byte[][] splittedArray = { front, rear };
		return splittedArray;
	}
}

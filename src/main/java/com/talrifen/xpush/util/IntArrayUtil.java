/*
 * Static helpers for int arrays: concatenation, linear search, range copy, and cutting an array
 * around a separator value. split and tokenize find the separator with indexOf and cut pieces with
 * copyOfRange; tokenize recurses on the part after each separator.
 */
package com.talrifen.xpush.util;

import java.util.ArrayList;
import java.util.List;

public final class IntArrayUtil {
	private IntArrayUtil() {
	}

	public static int[] attach(int[] arrayA, int[] arrayB) {
		int[] newIntArray = new int[arrayA.length + arrayB.length];
		System.arraycopy(arrayA, 0, newIntArray, 0, arrayA.length);
		System.arraycopy(arrayB, 0, newIntArray, arrayA.length, arrayB.length);
		return newIntArray;
	}

	/**
	 * Re-copies the growing result for each argument, so total copying grows with the number of
	 * arrays.
	 */
	public static int[] attach(int[]... args) {
		int[] attached = new int[0];
		for (int[] array : args) {
			attached = attach(attached, array);
		}

		return attached;
	}

	public static boolean contains(int[] array, int valueToFind) {
		if (indexOf(array, valueToFind) < 0)
			return false;
		return true;
	}

	public static int[] copyOfRange(int original[], int from, int to) {
		int newLength = to - from;
		if (newLength < 0)
			throw new IllegalArgumentException(from + ">" + to);
		int copy[] = new int[newLength];
		// Math.min lets to run past the source end, and the extra slots stay 0: length 3, from 1,
		// to 5 gives [a1, a2, 0, 0].
		System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
		return copy;
	}

	public static int indexOf(int[] array, int value) {
		Integer valueInteger = Integer.valueOf(value);
		for (int i = 0; i < array.length; i++) {
			if (Integer.valueOf(array[i]).equals(valueInteger))
				return i;
		}

		return -1;
	}

	// separator를 기준으로 앞/뒤 두 배열로 나눔 (separator는 제외)
	public static int[][] split(int[] array, int seperator) {
		// The separator must be present; otherwise indexOf gives -1 and copyOfRange(array, 0, -1)
		// throws IllegalArgumentException.
		int indexSeperator = indexOf(array, seperator);
		int[] front = copyOfRange(array, 0, indexSeperator);
		int[] rear = copyOfRange(array, indexSeperator + 1, array.length);
		int[][] splittedArray = { front, rear };
		return splittedArray;
	}

	// [start]1. 단순히 tokenize
	public static List<int[]> tokenize(int[] array, int seperator) {
		int indexSeperator = indexOf(array, seperator);

		List<int[]> tokenList = new ArrayList<int[]>();
		if (indexSeperator < 0) {
			// With no separator, the input array itself is the only token.
			tokenList.add(array);
			return tokenList;
		} else {
			return (tokenize(array, seperator, tokenList));
		}
	}

	private static List<int[]> tokenize(int[] array, int seperator, List<int[]> tokenList) {
		int indexSeperator = indexOf(array, seperator);

		int[] tokenized = copyOfRange(array, 0, indexSeperator);
		int[] remaining = copyOfRange(array, indexSeperator + 1, array.length);
		tokenList.add(tokenized);

		// A trailing separator leaves an empty last token: [1,0,2,0] with separator 0 gives [1],
		// [2], [].
		int seperatorIndexInRemaining = indexOf(remaining, seperator);
		if (seperatorIndexInRemaining < 0) {
			// 더이상 separator가 없을 경우
			tokenList.add(remaining);
			return tokenList;
		} else {
			return tokenize(remaining, seperator, tokenList);
		}
	}
}

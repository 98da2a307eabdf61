package com.talrifen.xpush.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Helpers that turn a client socket address into its raw IP bytes: 4 bytes for IPv4, 16 bytes for
 * IPv6.
 */
public final class AddressUtil {
	private AddressUtil() {
	}

	/**
	 * 접속 클라이언트의 소켓 주소로부터 IP 주소 추출 
	 * @param address InetSocketAddress 객체
	 * @return ip 주소 바이트 배열
	 */
	public static byte[] inetAddressAsBytes(InetSocketAddress address) {
		// This is null for an unresolved address, and the next line then throws
		// NullPointerException.
		InetAddress inetAddress = address.getAddress();
		return inetAddress.getAddress();
	}

	/**
	 * 접속 클라이언트의 소켓 주소로부터 IP 주소 추출
	 * @param address  SocketAddress 객체
	 * @return ip 주소 바이트 배열
	 */
	public static byte[] inetAddressAsBytes(SocketAddress address) {
		// Only InetSocketAddress is accepted here; any other SocketAddress type throws
		// ClassCastException.
		InetSocketAddress socketAddress = (InetSocketAddress) address;
		return AddressUtil.inetAddressAsBytes(socketAddress);
	}
}

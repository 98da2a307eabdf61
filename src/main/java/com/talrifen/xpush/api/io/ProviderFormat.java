package com.talrifen.xpush.api.io;

/**
 * Provider 데이터 포맷
 */
public class ProviderFormat {
	
	/**
	 * JSON 포맷의 요청 및 응답 provider에서 사용
	 */
	public static final String JSON = "JSON";
	
	/**
	 * 바이너리 포맷을 사용하는 provider에서 사용
	 */
	public static final String BINARY = "BINARY";
}

package com.talrifen.xpush.fw.io;

/**
 *
 * channel 메시지 읽기 중 사용하는 예외 클래스
 */
public class ReadZeroException extends Exception {
	
	public ReadZeroException() {
		super();
	}

	public ReadZeroException(String msg) {
		super(msg);
	}
	
	public ReadZeroException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ReadZeroException(Throwable cause) {
		super(cause);
	}

}

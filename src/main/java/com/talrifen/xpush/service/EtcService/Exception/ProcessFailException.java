package com.talrifen.xpush.service.EtcService.Exception;

/**
 * Thrown by an EtcProcessor when a failed notification cannot be handled; it aborts the batch.
 */
public class ProcessFailException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProcessFailException(String msg) {
		super(msg);
	}
}

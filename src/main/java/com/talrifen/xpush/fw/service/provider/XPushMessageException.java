/*
 * Unchecked exception for message failures; each constructor passes its message and cause straight
 * to RuntimeException, so callers need not declare it.
 */
package com.talrifen.xpush.fw.service.provider;

@SuppressWarnings("serial")
public class XPushMessageException extends RuntimeException{
	public XPushMessageException() { };
	public XPushMessageException(String message){
		super(message);
	};
	public XPushMessageException(String message, Throwable cause){
		super(message,cause);
	};
	public XPushMessageException(Throwable cause){
		super(cause);
	};

}

/*
 * Mutable holder for one send's outcome: the error code, the registration id and its replacement,
 * the message, the message id and the bundle id. Each has a getter and a setter and stays null
 * until it is set.
 */
package com.talrifen.xpush.service.notification.type;

import com.talrifen.xpush.service.notification.constants.GcmErrorCode;

/**
 * Outcome of one FCM send for one registration id; a null error code means success.
 */
public class GcmResult
{
	/**
	 * Typed as GcmErrorCode, so only the codes that enum defines can be stored here.
	 */
	private GcmErrorCode errorCode;
	private String registraionId;
	private String updatedRegistraionId;
	private String message;
	private String messageId;
	private String bundle_id;

	public GcmErrorCode getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(GcmErrorCode errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getRegistraionId()
	{
		return registraionId;
	}

	public void setRegistraionId(String registraionId)
	{
		this.registraionId = registraionId;
	}

	/**
	 * The canonical id FCM returned for this registration id, or null.
	 */
	public String getUpdatedRegistraionId()
	{
		return updatedRegistraionId;
	}

	public void setUpdatedRegistraionId(String updatedRegistraionId)
	{
		this.updatedRegistraionId = updatedRegistraionId;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	public String getBundle_id()
	{
		return bundle_id;
	}

	public void setBundle_id(String bundle_id)
	{
		this.bundle_id = bundle_id;
	}

	@Override
	public String toString()
	{
		// Prints messageId before message, unlike the field order, and shows unset fields as
		// "null".
		return "GcmResult [errorCode=" + errorCode + ", registraionId=" + registraionId + ", updatedRegistraionId=" + updatedRegistraionId
				+ ", messageId=" + messageId + ", message=" + message + ", bundle_id=" + bundle_id + "]";
	}
}

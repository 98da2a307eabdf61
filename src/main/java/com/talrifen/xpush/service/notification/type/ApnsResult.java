/*
 * Holds the outcome of one APNs send for one device, built by one of four static factories from
 * either a javapns PushedNotification or a Result. Binary results carry a StatusCode.
 * fromHttpResult instead marks the result HTTP2 and keeps the raw ApnsHttpResponse, leaving
 * statusCode null. The protocol field therefore tells a reader whether to look at statusCode or at
 * httpResponse. None of the factories fills messageId, so a caller that needs it must set it.
 */
package com.talrifen.xpush.service.notification.type;

import com.talrifen.xpush.apns.http.ApnsHttpResponse;
import com.talrifen.xpush.apns.type.Result;
import com.talrifen.xpush.apns.type.StatusCode;

import javapns.notification.PushedNotification;
import javapns.notification.ResponsePacket;

public class ApnsResult
{
	public static ApnsResult fromPushedNotification(PushedNotification pushedNotification)
	{
		ResponsePacket response = pushedNotification.getResponse();
		StatusCode statusCode = null;

		// A PushedNotification with no response packet got no error back, so it counts as success;
		// otherwise the packet's status is mapped through StatusCode.valueOf.
		if (response == null)
		{
			statusCode = StatusCode.NoErrorsEncountered;
		}
		else
		{
			statusCode = StatusCode.valueOf(response.getStatus());
		}

		ApnsResult result = new ApnsResult();
		result.setStatusCode(statusCode);
		result.setDevice(pushedNotification.getDevice().getToken());
		result.setMessage(pushedNotification.getPayload().toString());

		return result;
	}

	/**
	 * Copies status, token and message but not bundle_id; protocol keeps its BINARY default.
	 */
	public static ApnsResult fromResult(Result result)
	{
		StatusCode statusCode = result.getStatusCode();
		String token = result.getToken();
		String message = result.getMessage();

		ApnsResult apnsResult = new ApnsResult();
		apnsResult.setStatusCode(statusCode);
		apnsResult.setDevice(token);
		apnsResult.setMessage(message);

		return apnsResult;
	}

	/**
	 * No status code is set here, so callers must read the HTTP outcome from getHttpResponse.
	 */
	public static ApnsResult fromHttpResult(Result result)
	{
		ApnsHttpResponse httpResponse = result.getHttpResponse();
		String token = result.getToken();
		String message = result.getMessage();


		ApnsResult apnsResult = new ApnsResult();
		apnsResult.setProtocol(ApnsProtocol.HTTP2);
		apnsResult.setHttpResponse(httpResponse);
		apnsResult.setBundle_id(result.getBundle_id());

		apnsResult.setDevice(token);
		apnsResult.setMessage(message);

		return apnsResult;
	}

	/**
	 * Same as fromResult, but also copies the bundle id.
	 */
	public static ApnsResult fromResultMulti(Result result)
	{
		StatusCode statusCode = result.getStatusCode();
		String token = result.getToken();
		String message = result.getMessage();

		ApnsResult apnsResult = new ApnsResult();
		apnsResult.setStatusCode(statusCode);
		apnsResult.setDevice(token);
		apnsResult.setMessage(message);
		apnsResult.setBundle_id(result.getBundle_id());

		return apnsResult;
	}

	private StatusCode statusCode;
	private String device;
	private String messageId;
	private String message;
	private String bundle_id;
	private ApnsHttpResponse httpResponse;
	/**
	 * Defaults to BINARY, so every factory except fromHttpResult yields a binary-protocol result.
	 */
	private String protocol = ApnsProtocol.BINARY;

	public StatusCode getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(StatusCode statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getDevice()
	{
		return device;
	}

	public void setDevice(String device)
	{
		this.device = device;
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

	@Override
	public String toString()
	{
		// protocol is not printed; for HTTP2 results statusCode shows as null and the outcome
		// appears under response.
		return "ApnsResult [statusCode=" + statusCode + ", device=" + device + ", messageId=" + messageId + ", message=" + message + ", bundle_id=" + bundle_id + ", response=" + httpResponse + "]";
	}

	public void setBundle_id(String bundle_id)
	{
		this.bundle_id = bundle_id;
	}

	public String getBundle_id()
	{
		return bundle_id;
	}

	public ApnsHttpResponse getHttpResponse()
	{
		return httpResponse;
	}

	public void setHttpResponse(ApnsHttpResponse apnsHttpResponse)
	{
		this.httpResponse = apnsHttpResponse;
	}

	
	public String getProtocol()
	{
		return protocol;
	}

	
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
}

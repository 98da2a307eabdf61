/*
 * Subclass of the GCM server library Sender that routes requests to a configurable endpoint
 * through an optional proxy. It wraps sendNoRetry in four sendMessage overloads. The library opens
 * each request through getConnection, so the url and proxy set here apply to every send. The
 * two-argument overloads log an IllegalArgumentException or IOException and return null. The
 * three-argument overloads turn each failure into a MulticastResult with one failed Result per
 * device carrying a GcmErrorCode name, so callers can process it like a server reply.
 */
package com.talrifen.xpush.gcm;

import com.google.android.gcm.server.Constants;
import com.google.android.gcm.server.InvalidRequestException;
import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.talrifen.xpush.service.notification.constants.GcmErrorCode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sender extends com.google.android.gcm.server.Sender {
	private Proxy proxy;
	// Replaces the library's send endpoint (GcmNotifierService FcmUrl).
	private String url = Constants.GCM_SEND_ENDPOINT;
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	public Sender(String key) {
		super(key);
	}

	protected HttpURLConnection getConnection(String url) throws IOException {
        // The url argument from the library is replaced by this.url, which is either set through
        // setUrl or left at Constants.GCM_SEND_ENDPOINT.
        url = this.url;
        Proxy proxy = getProxy();
        HttpURLConnection conn = null;
        
        // A proxied connection keeps the default timeouts; only a direct connection gets 5000 ms
        // connect and read timeouts.
        if(proxy != null) {
        	conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        } else {
        	conn = (HttpURLConnection) new URL(url).openConnection();
        	conn.setConnectTimeout(5000);
        	conn.setReadTimeout(5000);
        }
        
        return conn;
    }
	
	public MulticastResult sendMessage(Message message, String[] devices) {
		// The list is built outside the try, so a null devices array throws out of the method
		// instead of being logged.
		List<String> deviceList = Arrays.asList(devices);
		MulticastResult multicastResult = null;
			
		try {
			// No retry is attempted; a caught failure leaves the result null, and exceptions of
			// other types propagate to the caller.
			multicastResult = sendNoRetry(message, deviceList);
		} catch (IllegalArgumentException e) {
			logger.error("[FCM] : Failed Connnected. bad API Keys.");
			logger.error("[FCM] : Failed Connnected. IllegalArgumentException. "+ e);
			
		} catch (IOException e) {
			logger.error("[FCM] : Failed Connnected. IOException. "+ e);
		}
		
		return multicastResult;
	}
	
	public MulticastResult sendMessage(Message message, String device) {
		MulticastResult result = null;
			
		try {
			String[] devices = {device};
			result = sendNoRetry(message, Arrays.asList(devices));
		} catch (IllegalArgumentException e) {
			logger.error("[FCM] : Failed Connnected. bad API Keys.");
		} catch (IOException e) {
			logger.error("[FCM] : Failed Connnected. IOException. "+ e);
		}
		
		return result;
	}
	
	public MulticastResult sendMessage(Message message, String device, String apikey) {
		MulticastResult result = null;
		
		try {
			String[] devices = {device};
			result = sendNoRetry(message, Arrays.asList(devices));
		} catch (IllegalArgumentException e) {
			logger.error("[FCM] : Failed Send to FCM. device List is empty: "+ device);
			
			// Synthetic failure reply with zero successes, one failure, zero canonical ids and
			// multicast id 0. Its single Result carries MissingRegistration as errorCode.
			MulticastResult.Builder builder = new MulticastResult.Builder(0, 1, 0, 0L).retryMulticastIds(null);
			Result res = new Result.Builder().success(0).failure(1).errorCode(GcmErrorCode.MissingRegistration.name()).build();
			builder.addResult(res);
			result = builder.build();
		} catch (InvalidRequestException e) {
			GcmErrorCode gcmErrorCode = GcmErrorCode.Unknown;
			
			// Status mapping: 401 gives BadApiKey, any 5xx (for example 503 / 100 == 5) gives
			// InternalServerError, and anything else, such as 400, stays Unknown.
			if(e.getHttpStatusCode() == 401) {
				logger.error("[FCM] : Failed Connnected. bad API Keys.");
				gcmErrorCode = GcmErrorCode.BadApiKey;
			}
			
			if(e.getHttpStatusCode() / 100 == 5) {
				logger.error("[FCM] : Failed Send to FCM. Internal Server Exception: "+ e);
				gcmErrorCode = GcmErrorCode.InternalServerError;
			}
			
			MulticastResult.Builder builder = new MulticastResult.Builder(0, 1, 0, 0L).retryMulticastIds(null);
			Result res = new Result.Builder().success(0).failure(1).errorCode(gcmErrorCode.name()).build();
			builder.addResult(res);
			result = builder.build();
		} catch (IOException e) {
			logger.error("[FCM] : Failed Send to FCM. Fcm Server is Unavailable: "+ e);
			
			MulticastResult.Builder builder = new MulticastResult.Builder(0, 1, 0, 0L).retryMulticastIds(null);
			Result res = new Result.Builder().success(0).failure(1).errorCode(GcmErrorCode.Unavailable.name()).build();
			builder.addResult(res);
			result = builder.build();
		} catch (Exception e) {
			logger.error("[FCM] : Failed Send to FCM. Unknown Exception: "+ e);
			
			MulticastResult.Builder builder = new MulticastResult.Builder(0, 1, 0, 0L).retryMulticastIds(null);
			Result res = new Result.Builder().success(0).failure(1).errorCode(GcmErrorCode.Unknown.name()).build();
			builder.addResult(res);
			result = builder.build();
		} finally {
			// A null result here means no branch produced one, for example when sendNoRetry
			// returned null without throwing; it is reported as Unavailable so the caller still
			// gets a failed Result.
			if(result == null) {
				logger.error("[FCM] : MulticastResult is null. Fcm Server is Unavailable.");
				MulticastResult.Builder builder = new MulticastResult.Builder(0, 1, 0, 0L).retryMulticastIds(null);
				Result res = new Result.Builder().success(0).failure(1).errorCode(GcmErrorCode.Unavailable.name()).build();
				builder.addResult(res);
				result = builder.build();
			}
		}

		return result;
	}

	public MulticastResult sendMessage(Message message, String[] devices, String apikey) {
		List<String> deviceList = Arrays.asList(devices);
		MulticastResult multicastResult = null;
			
		try {
			multicastResult = sendNoRetry(message, deviceList);
		} catch (IllegalArgumentException e) {
			logger.error("[FCM] : Failed Send to FCM. device List is empty "+ deviceList.toString());
			
			// One failed Result per device keeps the results aligned with deviceList by index. For
			// example, three devices give failure count 3 and three MissingRegistration results;
			// an empty list gives failure 0 and no results.
			MulticastResult.Builder builder = new MulticastResult.Builder(0, deviceList.size(), 0, 0L).retryMulticastIds(null);

			for(int i=0; i< deviceList.size(); i++) {
				Result res = new Result.Builder().success(0).failure(1).errorCode(GcmErrorCode.MissingRegistration.name()).build();
				builder.addResult(res);
			}
			multicastResult = builder.build();
		} catch (InvalidRequestException e) {
			GcmErrorCode gcmErrorCode = GcmErrorCode.Unknown;
			
			// Same status mapping as the single-device overload, applied to every device.
			if(e.getHttpStatusCode() == 401) {
				logger.error("[FCM] : Failed Connnected. bad API Keys.");
				gcmErrorCode = GcmErrorCode.BadApiKey;
			}
			
			if(e.getHttpStatusCode() / 100 == 5) {
				logger.error("[FCM] : Failed Send to FCM. Internal Server Exception: "+ e);
				gcmErrorCode = GcmErrorCode.InternalServerError;
			}
			
			MulticastResult.Builder builder = new MulticastResult.Builder(0, deviceList.size(), 0, 0L).retryMulticastIds(null);

			for(int i=0; i< deviceList.size(); i++) {
				Result res = new Result.Builder().success(0).failure(1).errorCode(gcmErrorCode.name()).build();
				builder.addResult(res);
			}
			multicastResult = builder.build();
		} catch (IOException e) {
			logger.error("[FCM] : Failed Send to FCM. Fcm Server is Unavailable: "+ e);
			
			MulticastResult.Builder builder = new MulticastResult.Builder(0, deviceList.size(), 0, 0L).retryMulticastIds(null);

			for(int i=0; i< deviceList.size(); i++) {
				Result res = new Result.Builder().success(0).failure(1).errorCode(GcmErrorCode.Unavailable.name()).build();
				builder.addResult(res);
			}
			multicastResult = builder.build();
		} catch (Exception e) {
			logger.error("[FCM] : Failed Send to FCM. Unknown Exception: "+ e);
			MulticastResult.Builder builder = new MulticastResult.Builder(0, deviceList.size(), 0, 0L).retryMulticastIds(null);

			for(int i=0; i< deviceList.size(); i++) {
				Result res = new Result.Builder().success(0).failure(1).errorCode(GcmErrorCode.Unknown.name()).build();
				builder.addResult(res);
			}
			multicastResult = builder.build();
		} finally {
			// Same null fallback as the single-device overload, producing one Unavailable Result
			// per device.
			if(multicastResult == null) {
				logger.error("[FCM] : MulticastResult is null. Fcm Server is Unavailable.");

				MulticastResult.Builder builder = new MulticastResult.Builder(0, deviceList.size(), 0, 0L).retryMulticastIds(null);

				for(int i=0; i< deviceList.size(); i++) {
					Result res = new Result.Builder().success(0).failure(1).errorCode(GcmErrorCode.Unavailable.name()).build();
					builder.addResult(res);
				}
				multicastResult = builder.build();
			}
		}

		return multicastResult;
	}
	
	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Changes the endpoint that getConnection uses for all later sends.
	 */
	public void setUrl(String url) {
		this.url = url;
	}
}

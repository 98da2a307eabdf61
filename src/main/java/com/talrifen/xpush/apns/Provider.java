/*
 * Sends push notifications over the APNs binary interface and reads its feedback service. A
 * Provider is built by open from a keystore, which yields the SSL connection it keeps. Each
 * provide or provideMultiApp call wraps a payload and token in a Notification and passes it to
 * sendNotification, either directly or through the retrying overload. It then turns the
 * ErrorResponse, or its absence, into a Result. sendNotification opens a new socket per
 * notification, writes the frame, and waits up to two seconds for a 6-byte error reply, reading
 * silence as success; the proxy field, set after open, is shared by sends and checkFeedback.
 */
package com.talrifen.xpush.apns;

import com.talrifen.xpush.apns.feedback.ApnsFeedbackServer;
import com.talrifen.xpush.apns.feedback.FeedbackData;
import com.talrifen.xpush.apns.type.ErrorResponse;
import com.talrifen.xpush.apns.type.Notification;
import com.talrifen.xpush.apns.type.Payload;
import com.talrifen.xpush.apns.type.Result;
import com.talrifen.xpush.apns.type.StatusCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Provider {
	/**
	 * Supplies a new SSLSocket for every send; open sets it, and sends reach it through
	 * getSslConn.
	 */
	private ApnsSSLConnection sslConn;
	/**
	 * Only reachable through its getter and setter; checkFeedback opens its own server in a local
	 * of the same name and leaves this field alone.
	 */
	private ApnsFeedbackServer feedbackServer;
	/**
	 * Null until setProxy is called; passed to each socket request and to the feedback server.
	 */
	private Proxy proxy;

	/**
	 * Retry delays are in milliseconds: the base starts at 1000 and doubles while the doubled
	 * value stays under 1024000, so it tops out at 512000.
	 */
	private static final int MAX_BACKOFF_DELAY = 1024000;
	private static final int BACKOFF_INITIAL_DELAY = 1000;
	/**
	 * Adds jitter to each retry sleep.
	 */
	private final Random random = new Random();
	private static Logger logger = LoggerFactory.getLogger(Provider.class);


	/**
	 * Uses PKCS12 as the keystore type.
	 */
	public static Provider open(String keystore, String password) {
		return open(keystore, password, "PKCS12");
	}

	/**
	 * Returns null, after logging, when the SSL connection cannot be initialised; the new provider
	 * has no proxy until setProxy is called.
	 */
	public static Provider open(String keystore, String password, String keystoreType) {

		ApnsSSLConnection sslConnection = ApnsSSLConnection.init(keystore, password, keystoreType);
		if( sslConnection == null ){
			logger.error("[Apns]: ApnsSSLConection is null." + Thread.currentThread().getName());
			return null;
		}

		Provider provider = new Provider();
		provider.setSslConn(sslConnection);

		return provider;
	}

	/**
	 * Sends to each token in turn through the single-device, no-retry provide, keeping results in
	 * input order and skipping nulls; an empty array yields an empty array.
	 */
	public Result[] provide(Payload payload, String[] devices, boolean production)
	{
		List<Result> resultList = new ArrayList<Result>();

		for(String device : devices)
		{
			Result result = provide(payload, device, production);
			if( result !=null ){
				resultList.add(result);
			}
		}

		return resultList.toArray(new Result[resultList.size()]);
	}

	/**
	 * Only the map's keys are used as device tokens; values are ignored, and order follows the key
	 * set's iteration.
	 */
	public Result[] provide(Payload payload, Map devices, boolean production) {

		List<Result> resultList = new ArrayList<Result>();

		Set<String> k = devices.keySet();
		Iterator<String> iter = k.iterator();

		while(iter.hasNext()){
			String key = iter.next();
			Result result = provide(payload, key, production);
			if( result !=null ){
				resultList.add(result);
			}
		}

		return resultList.toArray(new Result[resultList.size()]);
	}

	/**
	 * Every path returns a Result. A matching reply copies its status, token and JSON payload; a
	 * mismatched ID gives a Result with no token and an explanatory message. A null reply (no
	 * socket, a write or read failure, or a runtime error caught here) becomes an Unknown failure.
	 */
	public Result provide(Payload payload, String device, boolean production)
	{
		Notification notification = new Notification();
		notification.setPayload(payload);
		notification.setDeviceToken(device);

		ErrorResponse errResp = null;
		try {
			errResp = sendNotification(notification, production);

		} catch (RuntimeException e) {
			logger.warn("[Apns]: sendNotification Runtime Exception. "	+ e);
		}

		if (errResp != null) {
			int responseID = errResp.getIdentifier();
			int notificationId = notification.getIdentifier();
			StatusCode status = errResp.getStatus();

			if ( responseID == notificationId )
			{
				String token = notification.getDeviceToken();
				String message = notification.getPayload().toJsonString();

				Result result = new Result();
				result.setStatusCode( status );
				result.setToken( token );
				result.setMessage( message );

				// NoErrorsEncountered is what sendNotification returns when no error bytes arrive
				// before the read timeout, so that case counts as a success.
				if( status == StatusCode.NoErrorsEncountered ){
					result.increaseSucess();
				} else 	{
					result.increaseFailure();
				}

				return result;

			}
			else
			{
				Result result = new Result();
				result.setStatusCode( status );
				result.setMessage( "Can't find a message(ID: "+ responseID + ") has occured error" );

				logger.warn( "Can't find a message(ID: " + responseID + " ) has occured error. notificationID [" + notificationId +"]");

				if( status == StatusCode.NoErrorsEncountered ){
					result.increaseSucess();
				} else 	{
					result.increaseFailure();
				}

				return result;
			}
		} else {
			Result result = new Result();
			result.setStatusCode( StatusCode.Unknown );
			result.setToken( notification.getDeviceToken());
			result.setMessage( notification.getPayload().toJsonString() );
			result.increaseFailure();
			return result;
		}
	}

	/**
	 * Unlike the plain overload, this returns null when setDeviceToken reports the token as
	 * malformed. It also sends through the retrying sendNotification, so an exhausted retry shows
	 * up as an Unknown reply status rather than a null.
	 */
	public Result provide(Payload payload, String device, boolean production, int retries) {

		Notification notification = new Notification();
	    notification.setPayload(payload);
	    boolean isDeviceToken = notification.setDeviceToken(device);
	    if( !isDeviceToken ){
	    	logger.warn( "[Apns]: Bad DeviceToken("+ device +") format.");
	    	return null;
	    }

		// Runtime errors are not caught here, unlike the no-retry overload.
		ErrorResponse errResp = sendNotification(notification, production, retries);

		if (errResp != null) {
			int responseID = errResp.getIdentifier();
			int notificationId = notification.getIdentifier();
			StatusCode status = errResp.getStatus();

			if ( responseID == notificationId )
			{
				String token = notification.getDeviceToken();
				String message = notification.getPayload().toJsonString();

				Result result = new Result();
				result.setStatusCode( status );
				result.setToken( token );
				result.setMessage( message );

				if( status == StatusCode.NoErrorsEncountered ){
					result.increaseSucess();
				} else 	{
					result.increaseFailure();
				}

				return result;

			}
			else
			{
				Result result = new Result();
				result.setStatusCode( status );
				result.setMessage( "Can't find a message(ID: "+ responseID + ") has occured error" );

				logger.warn( "Can't find a message(ID: " + responseID + " ) has occured error. notificationID [" + notificationId +"]");

				if( status == StatusCode.NoErrorsEncountered ){
					result.increaseSucess();
				} else 	{
					result.increaseFailure();
				}

				return result;
			}
		} else {
			Result result = new Result();
			result.setStatusCode( StatusCode.Unknown );
			result.setToken( notification.getDeviceToken());
			result.setMessage( notification.getPayload().toJsonString() );
			result.increaseFailure();
			return result;
		}
	}

	/**
	 * Maps outcomes the same way as the no-retry provide and adds the bundle id to each Result;
	 * the token is not validated, and runtime errors from sending propagate.
	 */
	public Result provideMultiApp( Payload payload, String device, String bundle_id, boolean production ) {

		Notification notification = new Notification();
		notification.setPayload(payload);
		notification.setDeviceToken(device);

		ErrorResponse errResp = sendNotification(notification, production);

		if (errResp != null) {

			int responseID = errResp.getIdentifier();
			int notificationId = notification.getIdentifier();
			StatusCode status = errResp.getStatus();

			if ( responseID == notificationId )
			{
				String token = notification.getDeviceToken();
				String message = notification.getPayload().toJsonString();

				Result result = new Result();
				result.setBundle_id( bundle_id );
				result.setStatusCode( status );
				result.setToken( token );
				result.setMessage( message );

				if( status == StatusCode.NoErrorsEncountered ){
					result.increaseSucess();
				} else 	{
					result.increaseFailure();
				}

				return result;

			}
			else
			{
				Result result = new Result();
				result.setBundle_id( bundle_id );
				result.setStatusCode( status );
				result.setMessage( "Can't find a message(ID: "+ responseID + ") has occured error" );

				if( status == StatusCode.NoErrorsEncountered ){
					result.increaseSucess();
				} else 	{
					result.increaseFailure();
				}

				return result;
			}
		} else {
			// As in provide, a null reply here (no socket or an I/O failure) is recorded as a
			// failure with status Unknown.
			Result result = new Result();
			result.setBundle_id( bundle_id );
			result.setStatusCode( StatusCode.Unknown );
			result.setToken( notification.getDeviceToken());
			result.setMessage( notification.getPayload().toJsonString() );
			result.increaseFailure();
			return result;
		}
	}


	/**
	 * When all attempts fail, the retrying send returns an Unknown reply carrying this
	 * notification's identifier, so the result is reported as a failure through the matching-ID
	 * branch.
	 */
	public Result provideMultiApp( Payload payload, String device, String bundle_id, boolean production, int retries ) {

		Notification notification = new Notification();
		notification.setPayload(payload);
		notification.setDeviceToken(device);

		ErrorResponse errResp = sendNotification(notification, production, retries);

		if (errResp != null) {

			int responseID = errResp.getIdentifier();
			int notificationId = notification.getIdentifier();
			StatusCode status = errResp.getStatus();

			if ( responseID == notificationId )
			{
				String token = notification.getDeviceToken();
				String message = notification.getPayload().toJsonString();

				Result result = new Result();
				result.setBundle_id( bundle_id );
				result.setStatusCode( status );
				result.setToken( token );
				result.setMessage( message );

				if( status == StatusCode.NoErrorsEncountered ){
					result.increaseSucess();
				} else 	{
					result.increaseFailure();
				}

				return result;

			}
			else
			{
				Result result = new Result();
				result.setBundle_id( bundle_id );
				result.setStatusCode( status );
				result.setMessage( "Can't find a message(ID: "+ responseID + ") has occured error" );

				if( status == StatusCode.NoErrorsEncountered ){
					result.increaseSucess();
				} else 	{
					result.increaseFailure();
				}

				return result;
			}
		} else {
			Result result = new Result();
			result.setBundle_id( bundle_id );
			result.setStatusCode( StatusCode.NoErrorsEncountered );
			result.setToken( notification.getDeviceToken());
			result.setMessage( notification.getPayload().toJsonString() );
			result.increaseSucess();
			return result;
		}
	}


	/**
	 * Uses PKCS12 as the keystore type.
	 */
	public FeedbackData[] checkFeedback(  String keystore, String password, boolean production ) {
		return checkFeedback( keystore, password, "PKCS12", production );
	}

	/**
	 * Opens a fresh feedback server on each call with the given keystore, applies this provider's
	 * proxy and returns its data; returns null if the server cannot be opened.
	 */
	public FeedbackData[] checkFeedback( String keystore, String password, String keystoreType, boolean production ) {

		ApnsFeedbackServer feedbackServer = ApnsFeedbackServer.open(keystore, password, keystoreType );

		if( feedbackServer == null ) {
			logger.error( "[Apns]: FeedbackServer Open is fail." );
			return null;
		}

		feedbackServer.setProxy(proxy);
		FeedbackData[] feedback = feedbackServer.receiveFeedback(production);
		return feedback;

	}

	/**
	 * Makes a single attempt. Null means the socket could not be obtained or the write or read
	 * failed; this includes having no SSL connection set, because the resulting
	 * NullPointerException is caught below. Otherwise the reply carries this notification's
	 * identifier.
	 */
	public ErrorResponse sendNotification( Notification notification, boolean production ){

		// Socket객체를 가져오는 과정에서 예외 발생가능이 있음. Socket NULL값을 리턴함
		SSLSocket socket = null;
		try {
			socket = getSslConn().getSSLSocket( proxy, production );

		} catch (UnknownHostException e) {
			logger.error( "[Apns]: Connection Occured UnknownHostException. " + e );
			return null;
		} catch (ConnectException e) {
			logger.error( "[Apns]: Connection Occured ConnectionException. " + e );
			return null;
		} catch (IOException e) {
			logger.error( "[Apns]: Connection Occured IOException. " + e  );
			return null;
		} catch (RuntimeException e){
			logger.warn( "[Apns]: Runtime Exception. " + e );
			if (socket != null){
				try{
					socket.close();
				} catch (IOException e1){
					e1.printStackTrace();
				}
			}
			return null;
		}

		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;

		// Write
		try {
			bos = new BufferedOutputStream( socket.getOutputStream() );
			bos.write( notification.toByteArray() );

			try {
				bos.flush(); // has to be called to commit the send!
			} catch (java.net.SocketTimeoutException e)
			{
				logger.error( "[Apns]: WriteAndFlush Occured SocketTimeOutException. " + e );
				bos.close();
				socket.close();
				return null;
			}

			// toByteArray is called a second time here only to log the frame length.
			logger.debug( "[Apns]: Message Write [" + notification.getPayload()
					+ "] , " + notification.toByteArray().length );

			// SocketTimeout 2Seconds Setting
			socket.setSoTimeout(2000);
			bis = null; // set to null in case the try fails
		} catch (SocketException e) {
			logger.error( "[Apns]:  Occured SocketException. " + e );
			try {
				if (bos != null)
					bos.close();
				socket.close();
			} catch (IOException e1) {
				logger.error( "[Apns]: Socket Set Time Close Occured IOException. " + e1 );
			}

			return null;

		} catch (IOException e) {
			logger.error( "[Apns]: Write Occured IOException. " + e );
			try {
				if (bos != null)
					bos.close();
				socket.close();
			} catch (IOException e1) {
				logger.error( "[Apns]: OutputStream Close Occured IOException. " + e1 );
			}

			return null;
		}

		// Read
		try {
			// The two-second timeout set after the write bounds this read; the server writes only
			// on error, so a timeout is the normal success path handled below.
			bis = new BufferedInputStream( socket.getInputStream() );

			// 0       1     2      3      4     5
			// ( cmd , StatusCode , Message Identifier )

			byte errorResp[] = new byte[6];

			int readTotal = 0;
			int readBytes = 0;

			// Loops because a single read may return fewer than 6 bytes; a negative count means
			// the stream ended, and the loop stops.
			while (readTotal < 6) {

				readBytes = bis.read(errorResp, readTotal, 6 - readTotal);
				readTotal += readBytes;
				if (readBytes < 0)
					break;
			}

			// Whatever identifier the bytes held is replaced with this notification's.
			ErrorResponse errResp = new ErrorResponse(errorResp);
			errResp.setIdentifier(notification.getIdentifier());
			return errResp;

		} catch (SocketTimeoutException e){
			// Receiving no bytes within two seconds is taken as acceptance of the notification.
			ErrorResponse errorResp = new ErrorResponse();
			errorResp.setStatus(StatusCode.NoErrorsEncountered);
			errorResp.setIdentifier(notification.getIdentifier());
			return errorResp;

		} catch (IOException e) {
			logger.error( "[Apns]: Read Occured IOException. " + e );
			return null;

		} finally {
			// Runs after every read outcome, so each socket serves one notification only.
			try {
				bos.close();
				if (bis != null)
					bis.close();
				socket.close();
			} catch (IOException e) {
				logger.error( "[Apns]: Close Occured IOException. " + e );
			}
		}
	}

	/**
	 * Worked example with retries = 2: attempts 1 and 2 return null and sleep about 500–1500 ms,
	 * then 1000–3000 ms; attempt 3 is the last since 3 > 2, giving at most retries + 1 sends.
	 * Never returns null: exhausted attempts produce an Unknown reply with this notification's
	 * identifier.
	 */
	public ErrorResponse sendNotification(Notification notification,boolean production, int retries) {
		int attempt = 0;
		int backoff = BACKOFF_INITIAL_DELAY;
		ErrorResponse response = null;
		boolean tryAgain = false;
		do
		{
			attempt++;

			response = this.sendNotification(notification, production);
			tryAgain = (response == null) && (attempt <= retries);

			if (tryAgain) {
				// Sleep is uniform in [backoff/2, 3*backoff/2), for example 500 to 1499 ms before
				// the first retry.
				int sleepTime = backoff / 2 + this.random.nextInt(backoff);
				logger.trace( "[Apns]: Connection Retry ...[ try = " + attempt + "]" );

				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					logger.trace( "[Apns]: Connection Occured InterruptedException." + e );
					// Restores the interrupt flag and stops retrying; the loop exits with a null
					// reply, which is replaced below.
					Thread.currentThread().interrupt();
					tryAgain = false;
				}

				// Stops doubling once the next value would reach the cap: 512000 doubled is
				// 1024000, which is not below it.
				if ((2 * backoff) < MAX_BACKOFF_DELAY) {
					backoff *= 2;
				}
			}
		} while (tryAgain);
		if (response == null) {
			response = new ErrorResponse();
			response.setIdentifier(notification.getIdentifier());
			response.setStatus(StatusCode.Unknown);
			logger.trace( "[Apns]: Could Not Connected Apns Server. [ try = "+ attempt + "]");
		}
		return response;
	}

	public ApnsSSLConnection getSslConn() {
		return sslConn;
	}

	public void setSslConn(ApnsSSLConnection sslConn) {
		this.sslConn = sslConn;
	}

	public ApnsFeedbackServer getFeedbackServer() {
		return feedbackServer;
	}

	public void setFeedbackServer(ApnsFeedbackServer feedbackServer) {
		this.feedbackServer = feedbackServer;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
}

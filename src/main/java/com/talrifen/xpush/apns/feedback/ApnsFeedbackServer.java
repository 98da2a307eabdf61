/*
 * Opens a TLS socket to the feedback host and turns fixed 38-byte records from it into
 * FeedbackData objects. open builds an instance around an ApnsSSLConnection made from a keystore;
 * requestFeedback reads one record, while receiveFeedback reads records until the server ends the
 * stream. Host and port are static fields shared by every instance and changed through
 * setFeedback, and the production flag picks the main or sandbox host. Both readers close the
 * stream and socket in finally and return null on connect or read errors.
 */
package com.talrifen.xpush.apns.feedback;

import com.talrifen.xpush.apns.ApnsSSLConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApnsFeedbackServer {

	// Apple's unless set (ApnsNotifierService FeedbackHost, FeedbackSandboxHost, FeedbackPort).
	private static String APNS_FEEDBACK_ADDR = "feedback.push.apple.com";
	private static String APNS_FEEDBACK_SANDBOX_ADDR = "feedback.sandbox.push.apple.com";
	private static int APNS_FEEDBACK_PORT = 2196;

	/**
	 * Because these fields are static, the change reaches every instance and takes effect on the
	 * next connect made by either read method.
	 */
	public static void setFeedback(String host, String sandboxHost, int port) {
		APNS_FEEDBACK_ADDR = host;
		APNS_FEEDBACK_SANDBOX_ADDR = sandboxHost;
		APNS_FEEDBACK_PORT = port;
	}

	private static final int FEEDBACK_TUPLE_LENGTH = 38;

	private ApnsSSLConnection sslConnection;

	private Proxy proxy;

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Uses PKCS12 as the keystore type and, like the three-argument form, returns null when
	 * ApnsSSLConnection.init yields null.
	 */
	public static ApnsFeedbackServer open(String keystore, String password) {
		return open(keystore, password, "PKCS12");
	}

	public static ApnsFeedbackServer open(String keystore, String password, String keystoreType) {
		ApnsSSLConnection sslConnection = ApnsSSLConnection.init(keystore, password, keystoreType);
		if (sslConnection == null) {
			return null;
		}
		ApnsFeedbackServer feedbackServer = new ApnsFeedbackServer();
		feedbackServer.setSslConnection(sslConnection);
		return feedbackServer;
	}

	/**
	 * Reads only the first record and then closes the socket, so later records stay unread. Unlike
	 * receiveFeedback, it does not pass the proxy field to the connection first.
	 */
	public FeedbackData requestFeedback(boolean production) {
		SSLSocket socket = null;
		try {
			if (production) {
				socket = getSslConnection().getSSLSocket(APNS_FEEDBACK_ADDR, APNS_FEEDBACK_PORT);
			} else {
				socket = getSslConnection().getSSLSocket(APNS_FEEDBACK_SANDBOX_ADDR, APNS_FEEDBACK_PORT);
			}
		} catch (UnknownHostException e) {
			logger.error("FeedbackService requestFeedback UnknownHostException." + e);
			return null;
		} catch (IOException e) {
			logger.error("FeedbackService requestFeedback IOException." + e);
			return null;
		}

		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(socket.getInputStream());

			int readBytes = 0, readTotal = 0;
			byte[] feedbackTuple = new byte[FEEDBACK_TUPLE_LENGTH];
			// read may return fewer bytes than asked, so the loop keeps filling from offset
			// readTotal; reads of 20 then 18 bytes complete a record, and -1 ends the loop early.
			while (readTotal < FEEDBACK_TUPLE_LENGTH
					&& (readBytes = bis.read(feedbackTuple, readTotal, FEEDBACK_TUPLE_LENGTH - readTotal)) >= 0) {
				readTotal += readBytes;
			}

			// An end of stream before a full record, including an empty stream, gives null rather
			// than a partial FeedbackData.
			if (readTotal < FEEDBACK_TUPLE_LENGTH) {
				return null;
			}
			FeedbackData feedbackData = new FeedbackData(feedbackTuple);
			return feedbackData;
		} catch (SocketTimeoutException e) {
			logger.error("FeedbackService Receive SocketTimeOut IOException." + e);
			return null;
		} catch (IOException e) {
			logger.error("FeedbackService Receive IOException." + e);
			return null;
		} finally {
			try {
				bis.close();
				socket.close();
			} catch (IOException e) {
				logger.error("FeedbackService Receive Close IOException." + e);
			}
		}
	}

	public FeedbackData[] receiveFeedback(boolean production) {
		SSLSocket socket = null;
		try {
			getSslConnection().setProxy(proxy);
			if (production) {
				socket = getSslConnection().getSSLSocket(APNS_FEEDBACK_ADDR, APNS_FEEDBACK_PORT);
			} else {
				socket = getSslConnection().getSSLSocket(APNS_FEEDBACK_SANDBOX_ADDR, APNS_FEEDBACK_PORT);
			}
		} catch (UnknownHostException e) {
			logger.error("FeedbackService Connection UnknownHostException." + e);
			return null;
		} catch (IOException e) {
			logger.error("FeedbackService Connection IOException." + e);
			return null;
		}

		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(socket.getInputStream());

			int readBytes = 0, readTotal = 0;
			byte[] feedbackTuple = new byte[FEEDBACK_TUPLE_LENGTH];

			List<FeedbackData> feedbackList = new ArrayList<FeedbackData>();
			// collect fixed-size tuples until the server closes the stream
			while (true) {
				while (readTotal < FEEDBACK_TUPLE_LENGTH
						&& (readBytes = bis.read(feedbackTuple, readTotal, FEEDBACK_TUPLE_LENGTH - readTotal)) >= 0) {
					readTotal += readBytes;
				}
				// Checking readBytes rather than readTotal means that a trailing partial record,
				// say 10 bytes before the stream ends, is dropped instead of added.
				if (readBytes < 0) {
					break;
				}
				FeedbackData feedbackData = new FeedbackData(feedbackTuple);
				feedbackList.add(feedbackData);
				readTotal = readBytes = 0;
			}

			// A stream that ends at once yields an empty array; null comes only from connect or
			// read errors.
			FeedbackData[] feedbackDatas = feedbackList.toArray(new FeedbackData[feedbackList.size()]);
			return feedbackDatas;
		} catch (SocketTimeoutException e) {
			logger.error("FeedbackService Receive SocketTimeOut IOException." + e);
			return null;
		} catch (IOException e) {
			logger.error("FeedbackService Receive IOException." + e);
			return null;
		} finally {
			try {
				bis.close();
				socket.close();
			} catch (IOException e) {
				logger.error("FeedbackService Receive Close IOException." + e);
			}
		}
	}

	public ApnsSSLConnection getSslConnection() {
		return sslConnection;
	}

	public void setSslConnection(ApnsSSLConnection sslConnection) {
		this.sslConnection = sslConnection;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
}

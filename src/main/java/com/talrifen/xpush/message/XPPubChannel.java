package com.talrifen.xpush.message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.List;

import com.talrifen.xpush.message.Constants.Action;

/**
 * This class is responsible for transfer of data on internet from server
 * wirless device through socket.
 */
public class XPPubChannel implements XPChannel {

	/**
	 * Passed as the timeout to every connect, read and write made through this channel.
	 */
	private long timeout = 30000L;
	/**
	 * Starts as the shared default object. setSocketProperties replaces the reference and
	 * reapplies it.
	 */
	private SocketProperties socketProperties = Constants.DEFAULT_SOCKET_PROPERTIES;
	private java.nio.channels.SocketChannel channel;
	private java.nio.channels.Selector selector;
	private String host;
	private int port;
	private String username;
	private String password;
	private String sessionId;
	/**
	 * True only when the selector came from the pool. close returns it to the pool only in that
	 * case.
	 */
	private boolean internalSel = false;

	/**
	 * Construct a new Publisher Socket
	 * 
	 * @param ch
	 *            SocketChannel
	 * @param sel
	 *            Selector
	 * @throws IOException
	 */
	protected XPPubChannel(java.nio.channels.SocketChannel ch, java.nio.channels.Selector sel) throws IOException {
		// Selector-based I/O needs non-blocking mode. A blocking channel cannot be registered with
		// a selector.
		if (ch.isBlocking()) {
			ch.configureBlocking(false);
		}
		this.channel = ch;
		if (sel == null) {
			this.internalSel = true;
			this.selector = XPUtils.selectorPool.get();
		} else {
			this.selector = sel;
		}
		this.socketProperties.setProperties(this.channel.socket());
	}

	/**
	 *Opens MessageSocket
	 * 
	 * @return a new PubSocket Object.
	 * 
	 * 
	 */
	public static XPPubChannel open() throws IOException {
		return new XPPubChannel(java.nio.channels.SocketChannel.open(), null);
	}

	/**
	 * 
	 * @param sel
	 *            Selector
	 * @return a new PubSocket Object.
	 * 
	 */
	public static XPPubChannel open(Selector sel) throws IOException {
		return new XPPubChannel(java.nio.channels.SocketChannel.open(), sel);
	}

	/**
	 * Receive Message which set in selecter
	 * 
	 * @param message
	 *            Receive Message
	 * @throws IOException
	 * @throws XPMessageException
	 * @throws XPMessageFormatException
	 * @throws XPMessageEOFException
	 */
	public void readMessage(XPMessage message) throws IOException, XPMessageException {
		// Only a zero return is reported as a timeout here.
		if(message.readMessage(selector, channel, timeout) == 0){
			throw new XPMessageTimeoutException("timeout");
		}	 
	}

	/**
	 * Sends a message over the channel
	 * 
	 * @param message
	 *            Sending Message
	 * @throws IOException
	 * @throws XPMessageException
	 * @throws XPMessageFormatException
	 * @throws XPMessageEOFException
	 */
	public void writeMessage(XPMessage message) throws IOException, XPMessageException {
		if(XPMessage.writeMessage(selector, channel, message, timeout) == 0) {
			throw new XPMessageTimeoutException("timeout");
		}
	}

	/**
	 * 
	 * @return DuplicateXPush Object
	 * 
	 */
	public XPPubChannel duplicate() throws IOException {
		// The copy shares this SocketChannel, so closing either one closes it for both. The copy
		// takes its own pooled selector.
		return new XPPubChannel(this.channel, null);
	}

	/**
	 * 
	 * @param selector
	 *            Selector
	 * @return Duplicate XPush Object
	 * 
	 */
	public XPPubChannel duplicate(Selector selector) throws IOException {
		return new XPPubChannel(this.channel, selector);
	}

	public java.nio.channels.SocketChannel getChannel() {
		return this.channel;
	}

	public Selector getSelector() {
		return this.selector;
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	public long getTimeout() {
		return this.timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public void setSocketProperties(SocketProperties socketProperties) throws SocketException {
		this.socketProperties = socketProperties;
		if (this.channel != null) {
			this.socketProperties.setProperties(this.channel.socket());
		}
	}

	/**
	 * Close from Client
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		try {
			// The channel is closed whether or not it connected. The pooled selector is still
			// returned if closing throws.
			if (this.channel != null) {
				this.channel.close();
			}
		} finally {
			if (this.internalSel && this.selector != null) {
				this.internalSel = false;
				XPUtils.selectorPool.put(this.selector);
			}
		}
	}

	/**
	 * Connect with server
	 * 
	 * @param host
	 *            Server IP
	 * @param port
	 *            Server Port
	 * @throws IOException
	 */
	public boolean connect(String host, int port) throws IOException {
		this.host = host;
		this.port = port;
		// Host and port are kept so that login can reconnect with them.
		return XPUtils.connect(this.selector, this.channel,
				new InetSocketAddress(host, port), this.timeout);
	}

	/**
	 * Login with sent id and password
	 * 
	 * @param username
	 *            ID
	 * @param password
	 *            password
	 * @throws IOException
	 * @throws XPMessageException
	 * @throws XPMessageFormatException
	 * @throws XPMessageEOFException
	 */

	public void login(String username, String password) throws IOException , XPMessageException, XPMessageFormatException, XPMessageEOFException {
		this.username = username;
		this.password = password;
		if (!this.channel.isConnected()) {
			connect(this.host, this.port);
		}
		// The password is sent as the second AUTH item.
		XPMessageData data = auth(this.selector, this.channel,
				this.username, this.password, this.timeout);
		checkError(data);
		// The session id is item 1 of the reply data.
		sessionId = data.getMessages().get(1);
	}

	/**
	 * 
	 * @param message
	 *            Sending Message
	 * @throws IOException
	 * @throws XPMessageFormatException
	 * @throws XPMessageTimeoutException 
	 */
	public void publish(XPMessage message) throws IOException, XPMessageFormatException, XPMessageTimeoutException {
		message.compile();
		long rv = XPMessage.writeMessage(selector, channel, message, timeout);
		if (rv < 0) {
			throw new IOException("end of stream");
		} else if (rv == 0) {
			throw new XPMessageTimeoutException("timeout");
		}
	}

	/**
	 * 
	 * @param messages
	 *            XPMessage Array
	 * @throws IOException
	 * @throws XPMessageFormatException
	 * @throws XPMessageTimeoutException 
	 */
	public void publish(XPMessage[] messages) throws IOException, XPMessageFormatException, XPMessageTimeoutException {
		for (XPMessage message : messages) {
			message.compile();
		}
		if(XPMessage.writeMessage(selector, channel, messages, timeout) <= 0){
			throw new XPMessageTimeoutException("timeout");
		}
	}

	/**
	 * @param messages
	 *            XPMessage List
	 * @throws IOException
	 * @throws XPMessageFormatException
	 * @throws XPMessageTimeoutException 
	 */
	public void publish(List<XPMessage> messages) throws IOException, XPMessageFormatException, XPMessageTimeoutException {
		for (XPMessage message : messages) {
			message.compile();
		}
		if (XPMessage.writeMessage(selector, channel, messages, timeout) == 0) {
			throw new XPMessageTimeoutException("timeout");
		}
	}

	/**
	 * @param keepTimeout
	 * @return
	 * @throws IOException
	 * @throws XPMessageFormatException
	 * @throws XPMessageException
	 * @throws XPMessageEOFException
	 */
	public boolean keepalive(long keepTimeout) throws IOException, XPMessageException, XPMessageFormatException, XPMessageEOFException {
		// this.timeout bounds the send, and keepTimeout bounds the wait for the reply.
		return XPPubChannel.keep(this.selector, this.channel, this.timeout, keepTimeout);
	}

	public XPMessage message(XPMessage message) throws IOException, XPMessageFormatException, XPMessageEOFException {
		return message(message, this.timeout);
	}

	public XPMessage message(XPMessage message, long timeout) throws IOException, XPMessageFormatException, XPMessageEOFException {
		int rv = message.readMessage(this.selector, this.channel, timeout);
		// A negative result means end of stream. Zero means timeout, and the caller gets null.
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			return null;
		}
		return message;
	}

	/**
	 * @throws IOException
	 * @throws XPMessageException
	 */
	public void bye() throws IOException, XPMessageException {
		try {
			// The channel is closed even when the goodbye exchange fails.
			XPPubChannel.byec(this.selector, this.channel, this.timeout);
		} finally {
			close();
		}
	}

	public static boolean isOk(XPMessageData data) {
		return XPMessage.isOk(data);
	}

	public static void checkError(XPMessageData data) throws XPMessageException {
		XPMessage.checkError(data);
	}

	/**
	 * Sends AUTH with two data items and returns the first data block of the reply. Returns null
	 * if either the send or the read times out.
	 */
	protected static XPMessageData auth(java.nio.channels.Selector selector,
			java.nio.channels.SocketChannel channel, String username,
			String sessionId, long timeout) throws IOException,
			XPMessageException {

		XPMessage message = new XPMessage();
		message.setAction(Action.AUTH);

		XPMessageData data = new XPMessageData();
		data.addMessage(username);
		data.addMessage(sessionId);
		data.compile();

		message.addData(data);

		long rv = XPMessage.writeMessage(selector, channel, message, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			return null;
		}
		// Cleared so the reply read into this same message does not carry the request data.
		message.clearData();

		rv = message.readMessage(selector, channel, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			return null;
		}

		return message.getDatas().get(0);
	}

	protected static boolean keep(java.nio.channels.Selector selector,
			java.nio.channels.SocketChannel channel, long timeout,
			long keepTimeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();
		message.setAction(Action.KEEP);

		long rv = XPMessage.writeMessage(selector, channel, message, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			return false;
		}
		message.clearData();

		rv = message.readMessage(selector, channel, keepTimeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			return false;
		}
		// A valid reply is a KEEP header with size 1, the six-byte short form.
		if ((message.getHeader().getAction() == Action.KEEP)
				&& (message.getHeader().size() == 1)) {
			return true;
		} else {
			return false;
		}
	}

	protected static void byec(java.nio.channels.Selector selector,
			java.nio.channels.SocketChannel channel, long timeout)
			throws IOException, XPMessageException {
		try {
			XPMessage mbye = new XPMessage();
			mbye.setAction(Action.BYEC);
			long rv = XPMessage.writeMessage(selector, channel, mbye, timeout);
			if (rv < 0) {
				throw new XPMessageEOFException("end of stream");
			}
			mbye.clearData();
			// The reply is read but its result is not checked. The channel is closed in any case.
			mbye.readMessage(selector, channel, timeout);

			if (rv < 0) {
				throw new XPMessageEOFException("end of stream");
			}
		} finally {
			// Closed whether or not the exchange succeeded.
			channel.close();
		}
	}
}

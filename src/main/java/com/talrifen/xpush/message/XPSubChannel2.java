package com.talrifen.xpush.message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * XPush 제어 채널 관리하는 SocketChannel을 정의한다.
 */
public class XPSubChannel2 implements XPChannel {
	/**
	 * Uses a single non-blocking socket for requests, replies and pushed messages alike. This
	 * default timeout of 30000 applies to every call that takes no explicit timeout.
	 */
	private long timeout = 30000;

	private SocketProperties socketProperties = Constants.DEFAULT_SOCKET_PROPERTIES;

	// Socket 정보
	private SocketChannel channel;
	private Selector selector;
	private String host; 
	private int port;

	// 인증 정보
	private String username;
	private String password;
	private String sessionId;

	/**
	 * True only when the selector came from XPUtils.selectorPool; close() gives back only that
	 * selector.
	 */
	private boolean internalSel = false;

	protected XPSubChannel2(SocketChannel ch, Selector sel) throws IOException {
		// Switched to non-blocking because the socket is used with a selector, and a selector
		// rejects blocking channels.
		if (ch.isBlocking())
			// non blocking 설정
			ch.configureBlocking(false);

		channel = ch;

		if (sel == null) {
			// Selector가 없음 공유된 Selector의 사용
			internalSel = true;
			selector = XPUtils.selectorPool.get();
		} else {
			// 외부 Selector의 사용
			selector = sel;
		}

		// Socket 초기 설정
		socketProperties.setProperties(channel.socket());
	}

	/**
	 * 새로운 채널을 생성한다. Selector는 XPUtils.selectorPool에서 관리되는 범용 Selector를
	 * 사용한다.
	 * @return 생성된 XPSubChannel2 객체
	 * @see com.talrifen.xpush.message.XPUtils#selectorPool
	 * @throws IOException 채널 관련 오류 발생
	 */
	public static XPSubChannel2 open() throws IOException {
		return new XPSubChannel2(SocketChannel.open(), null);
	}

	/**
	 * 새로운 채널을 생성한다.
	 * @param sel Receive Thread 등 Channel을 관리하는 Selector가 있는 경우 처리를 위한 Selector 전달
	 * @return 생성된 XPSubChannel2 객체
	 * @see com.talrifen.xpush.message.XPUtils#selectorPool
	 * @throws IOException 채널 관련 오류 발생
	 */
	public static XPSubChannel2 open(Selector sel) throws IOException {
		return new XPSubChannel2(SocketChannel.open(), sel);
	}

	@Override
	public void readMessage(XPMessage message) throws IOException,
			XPMessageException {
		long rv = message.readMessage(selector, channel, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			throw new XPMessageTimeoutException("timeout");
		}
	}

	@Override
	public void writeMessage(XPMessage message) throws IOException,
			XPMessageException {
		long rv = XPMessage.writeMessage(selector, channel, message, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			throw new XPMessageTimeoutException("timeout");
		}
	}

	/**
	 * 현재 채널을 복제한다.
	 * @return 복제된 XPSubChannel2
	 * @throws IOException 채널 관련 오류 발생
	 */
	public XPSubChannel2 duplicate() throws IOException {
		// The copy shares the socket, so closing either object closes it for both. It borrows its
		// own pooled selector and starts without host, port, credentials or session id.
		return new XPSubChannel2(channel, null);
	}

	/**
	 * 현재 채널을 복제한다.
	 * @param selector Receive Thread 등 Channel을 관리하는 Selector가 있는 경우 처리를 위한 Selector 전달
	 * @return 복제된 XPSubChannel2
	 * @throws IOException 채널 관련 오류 발생
	 */
	public XPSubChannel2 duplicate(Selector selector) throws IOException {
		return new XPSubChannel2(channel, selector);
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public Selector getSelector() {
		return selector;
	}

	/**
	 * 연결 대상 호스트 주소를 반환한다.
	 * @return 호스트 주소
	 */
	public String getHost() {
		return host;
	}

	/**
	 * 연결 대상 포트를 반환한다.
	 * @return 포트
	 */
	public int getPort() {
		return port;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * 현재 세션 정보를 반환한다.
	 * @return 세션 정보
	 */
	public String getSessionId() {
		return sessionId;
	}

    /**
     * Socket 초기 설정값을 반영한다.
     * @param socketProperties Socket 초기 설정값
     * @throws SocketException Socket 속성 오류 발생
     * @see #socketProperties
     */
    public void setSocketProperties(SocketProperties socketProperties) throws SocketException {
        this.socketProperties = socketProperties;
        if(channel != null) {
        	this.socketProperties.setProperties(channel.socket());
        }
    }

	public void close() throws IOException {
		// The finally block returns a pooled selector even when closing the socket throws. An open
		// socket is closed whether or not it connected.
		try {
			if (channel != null) {
				channel.close();
			}
		} finally {
			// Selector가 있으면 OK 내부 Selector인 경우 풀에 반환
			if (internalSel && selector != null) {
				internalSel = false;
				XPUtils.selectorPool.put(selector);
			}
		}
	}

	public boolean connect(String host, int port) throws IOException {
		// Stored so login() can reconnect to the same endpoint.
		this.host = host;
		this.port = port;

		return XPUtils.connect(selector, channel,
				new InetSocketAddress(host, port), timeout);
	}

	/**
	 * 인증을 수행한다.
	 * @param username 사용자명
	 * @param password 비밀번호
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 * @throws XPMessageFormatException XPushException 메시지 형식 오류
	 * @throws XPMessageEOFException 입력 데이터 부족
	 */
	public void login(String username, String password) throws IOException,
			XPMessageException, XPMessageFormatException, XPMessageEOFException {
		// This login returns nothing; a server error reply raises through checkError and an
		// unanswered AUTH raises XPMessageTimeoutException. If the socket is not connected, it
		// connects to the host and port last given to connect().
		this.username = username;
		this.password = password;

		// Connection
		if (!channel.isConnected()) {
			connect(host, port);
		}

		// Login
		XPMessageData data = auth(selector, channel, this.username,
				this.password, timeout);
		if (data == null) {
			throw new XPMessageTimeoutException("timeout");
		}
		checkError(data);
		
		// Element 1 of the AUTH reply is taken as the session id.
		sessionId = data.getMessages().get(1);
	}

	/**
	 * 응답을 기다리지 않고 keepalive 메시지를 전송한다.
	 * 일정 시간마다 이 메시지를 전송해서 Session을 유지한다.
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 */
	public void keepaliveNoWait() throws IOException,
			XPMessageException {
		// Only a negative write result raises; a send timeout returns silently. No answer is read
		// here, and since all traffic shares one socket, any answer is left for message() to read.
		sendKeep(selector, channel, timeout);
	}

	/**
	 * 응답을 기다리지 않고 메시지를 구독하는 메시지를 전송한다.
	 * @param messageType 메시지 유형
	 * @param messageId 메시지ID
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 */
	public void subscribeNoWait(String messageType, String messageId)
			throws IOException, XPMessageException {

		// Any answer is left on the socket for message() to read.
		sendAddf(selector, channel, messageType, messageId, timeout);
	}

	/**
	 * 응답을 기다리지 않고 메시지를 구독 취소 하는 메시지를 전송한다.
	 * @param messageType 메시지 유형
	 * @param messageId 메시지ID
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 */
	public void unsubscribeNoWait(String messageType, String messageId)
			throws IOException, XPMessageException {

		sendDelf(selector, channel, messageType, messageId,
				timeout);
	}

	/**
	 * XPush 서버로부터 Push 메시지를 수신한다. 블럭킹을 설정 하지만, 타임아웃을 발생 시킨다. 메시지가 올때 까지 대기.
	 * @param message 사용하기 위한 메시지 객체
	 * @return 수신한 메시지 객체. 수신에 실패 경우 null을 반환.
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageFormatException XPushException 메시지 형식 오류
	 * @throws XPMessageEOFException 입력 데이터 부족. 통신단절
	 * @see #message(XPMessage,long)
	 */
	public XPMessage message(XPMessage message) throws IOException,
			XPMessageFormatException, XPMessageEOFException {
		return message(message, timeout);
	}

	/**
	 * XPush 서버로부터 Push 메시지를 수신한다. 블럭킹을 설정 하지만, 타임아웃을 발생 시킨다. 메시지가 올때 까지 대기.
	 * @param message 사용하기 위한 메시지 객체
	 * @param timeout 수신을 위한 timeout 설정.
	 * @return 수신한 메시지 객체. 수신에 실패 경우 null을 반환.
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageFormatException XPushException 메시지 형식 오류
	 * @throws XPMessageEOFException 입력 데이터 부족
	 * @see #message(XPMessage)
	 */
	public XPMessage message(XPMessage message, long timeout)
			throws IOException, XPMessageFormatException, XPMessageEOFException {
		// Reads the only socket, so replies to NoWait requests and KEEP answers come through here
		// as well as pushed messages. A negative result means end of stream; zero means timeout
		// and returns null.
		int rv = message.readMessage(selector, channel, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			// 수신 시간 경과
			return null;
		}

		return message;
	}

	/**
	 * 연결을 종료한다.
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 */
	public void bye() throws IOException, XPMessageException {
		try {
			// close() runs in finally so the socket is released even if the BYEC exchange fails.
			byec(selector, channel, timeout);
		} finally {
			close();
		}
	}

	/**
	 * 연결을 종료한다. 
	 * @param messages 세션 종료 전 비동기로 수신된 메시지를 전달받기 위한 List
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 */
	public void bye(List<XPMessage> messages) throws IOException,
			XPMessageException {
		try {
			byec(selector, channel, messages, timeout);
		} finally {
			close();
		}
	}

	/**
	 * 응답을 기다리지 않고 연결을 종료하는 메시지를 전송한다.
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 */
	public void byeNoWait() throws IOException,
			XPMessageException {
		// Sends BYEC without waiting for its answer and without closing. close() must still be
		// called to release the socket and a pooled selector.
		sendByec(selector, channel, timeout);
	}

	/**
	 * 정상적으로 수신되었는지 확인한다.
	 * @param data 검사할 수신 데이터
	 * @return 성공 여부.실패 경우 false를 반환. 오류에 대한 상세 원인을 취득하기 위해서는 예외가 발생
	 * @see #checkError
	 */
	public static boolean isOk(XPMessageData data) {
		return XPMessage.isOk(data);
	}

	/**
	 * 데이터에 대한 오류 여부를 확인한다.
	 * @param data 검사할 수신 데이터
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 * @see #isOk
	 */
	public static void checkError(XPMessageData data) throws XPMessageException {
		XPMessage.checkError(data);
	}

	/**
	 * Same request and reply pattern as in XPSubChannel. A negative result raises
	 * XPMessageEOFException and zero returns null. The reply is read into the same message after
	 * its request data is cleared.
	 */
	protected static XPMessageData auth(Selector selector,
			SocketChannel channel, String username, String sessionId,
			long timeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.AUTH);
		XPMessageData data = new XPMessageData();
		data.addMessage(username);
		data.addMessage(sessionId);
		data.compile();
		message.addData(data);

		long rv = XPMessage.writeMessage(selector, channel, message, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			// 송신 시간 경과
			return null;
		}

		message.clearData();
		rv = message.readMessage(selector, channel, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			// 수신 시간 경과
			return null;
		}

		return message.getDatas().get(0);
	}

	/**
	 * Builds the same ADDF request as a waiting subscribe but only sends it. A zero write result
	 * is ignored.
	 */
	protected static void sendAddf(Selector selector,
			SocketChannel channel, String messageType, String messageId,
			long timeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.ADDF);
		XPMessageData data = new XPMessageData();
		data.setTopic(messageType, messageId);
		data.addMessage(messageType);
		data.addMessage(messageId);
		data.compile();
		message.addData(data);

		long rv = XPMessage.writeMessage(selector, channel, message, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		}
	}

	protected static void sendDelf(Selector selector,
			SocketChannel channel, String messageType, String messageId,
			long timeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.DELF);
		XPMessageData data = new XPMessageData();
		data.setTopic(messageType, messageId);
		data.addMessage(messageType);
		data.addMessage(messageId);
		data.compile();
		message.addData(data);

		long rv = XPMessage.writeMessage(selector, channel, message, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		}
	}

	protected static void sendKeep(Selector selector, SocketChannel channel,
			long timeout) throws IOException,
			XPMessageException {
		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.KEEP);
		long rv = XPMessage.writeMessage(selector, channel, message, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		}
	}

	protected static void sendByec(Selector selector, SocketChannel ch,
			long timeout) throws IOException,
			XPMessageException {
		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.BYEC);
		long rv = XPMessage.writeMessage(selector, ch, message, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		}
	}

	protected static void byec(Selector selector, SocketChannel channel,
			long timeout) throws IOException, XPMessageException {
		// Collected messages go into a throwaway list and are discarded.
		byec(selector, channel, new ArrayList<XPMessage>(), timeout);
	}

	protected static void byec(Selector selector, SocketChannel channel,
			List<XPMessage> messages, long timeout)
			throws IOException, XPMessageException {
		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.BYEC);
		// A zero write result is not treated as failure; the loop below still waits for the
		// answer.
		long rv = XPMessage.writeMessage(selector, channel, message, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		}

		while (true) {
			message.clearData();
			// Because the socket is shared, pushed messages may arrive before the BYEC answer.
			// They are copied into the list and KEEP messages are dropped. The loop ends on BYEC
			// or a read timeout.
			rv = message.readMessage(selector, channel, timeout);
			if (rv < 0) {
				throw new XPMessageEOFException("end of stream");
			} else if (rv == 0) {
				// 수신 시간 경과
				return;
			}

			if (message.getHeader().getAction() == Constants.Action.BYEC) {
				return;
			}

			if (message.getHeader().getAction() != Constants.Action.KEEP) {
				// A copy is stored because the same message object is cleared and reused on the
				// next pass.
				messages.add(message.duplicate());
			}
		}
	}
}

package com.talrifen.xpush.message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * XPush 제어 채널과 데이터 채널을 모두 관리하는 SocketChannel을 정의한다.
 */
public class XPSubChannel implements XPChannel {
	/**
	 * Holds a control socket for requests and replies and a data socket for pushed messages. Both
	 * are non-blocking and driven by one selector. This default timeout of 30000 is passed to
	 * every connect, read and write that takes no explicit timeout.
	 */
	private long timeout = 30000;

	private SocketProperties socketProperties = Constants.DEFAULT_SOCKET_PROPERTIES;

	// Socket 정보
	private SocketChannel channel;
	/**
	 * Only message() and the BYEC wait in byec read this socket; all requests and their replies go
	 * through channel.
	 */
	private SocketChannel dataChannel;
	private Selector selector;
	private String host;
	private int port;

	// 인증 정보
	private String username;
	private String password;
	private String sessionId;

	/**
	 * True only when the selector was borrowed from XPUtils.selectorPool. close() gives back only
	 * a pooled selector, never one the caller supplied.
	 */
	private boolean internalSel = false;

	protected XPSubChannel(SocketChannel ch, SocketChannel dch, Selector sel)
			throws IOException {
		// Both sockets are switched to non-blocking because they are used with a selector, and a
		// selector rejects blocking channels.
		if (ch.isBlocking())
			// non blocking 설정
			ch.configureBlocking(false);

		if (dch.isBlocking())
			// non blocking 설정
			dch.configureBlocking(false);

		channel = ch;
		dataChannel = dch;

		if (sel == null) {
			// Selector가 없음 공유된 Selector의 사용
			internalSel = true;
			// Borrowed here and given back in close(), so every instance built without a selector
			// must be closed.
			selector = XPUtils.selectorPool.get();
		} else {
			// 외부 Selector의 사용
			selector = sel;
		}

		// Socket 초기 설정
		socketProperties.setProperties(channel.socket());
		socketProperties.setProperties(dataChannel.socket());
	}

	/**
	 * 새로운 채널을 생성한다. Selector는 XPUtils.selectorPool에서 관리되는 범용 Selector를
	 * 사용한다.
	 * @return 생성된 XPSubChannel 객체
	 * @see com.talrifen.xpush.message.XPUtils#selectorPool
	 * @throws IOException 채널 관련 오류 발생
	 */
	public static XPSubChannel open() throws IOException {
		return new XPSubChannel(SocketChannel.open(), SocketChannel.open(),
				null);
	}

	/**
	 * 새로운 채널을 생성한다.
	 * @param sel Receive Thread 등 Channel을 관리하는 Selector가 있는 경우 처리를 위한 Selector 전달
	 * @return 생성된 XPSubChannel 객체
	 * @see com.talrifen.xpush.message.XPUtils#selectorPool
	 * @throws IOException 채널 관련 오류 발생
	 */
	public static XPSubChannel open(Selector sel) throws IOException {
		return new XPSubChannel(SocketChannel.open(), SocketChannel.open(), sel);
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
	 * @return 복제된 XPSubChannel
	 * @throws IOException 채널 관련 오류 발생
	 */
	public XPSubChannel duplicate() throws IOException {
		// The copy shares both sockets, so closing either object closes them for both. It borrows
		// its own pooled selector. It starts with default socket properties and with no host,
		// port, credentials or session id.
		return new XPSubChannel(channel, dataChannel, null);
	}

	/**
	 * 현재 채널을 복제한다.
	 * @param selector Receive Thread 등 Channel을 관리하는 Selector가 있는 경우 처리를 위한 Selector 전달
	 * @return 복제된 XPSubChannel
	 * @throws IOException 채널 관련 오류 발생
	 */
	public XPSubChannel duplicate(Selector selector) throws IOException {
		return new XPSubChannel(channel, dataChannel, selector);
	}

	public SocketChannel getChannel() {
		return channel;
	}

	/**
	 * 데이터 채널을 반환한다.
	 * @return 데이터 채널
	 */
	public SocketChannel getDataChannel() {
		return dataChannel;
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

	/**
	 * Takes effect for later calls only. keepalive uses this value for the send but its own
	 * argument for the reply.
	 */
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
        // Applied at once to both sockets; a null socket is skipped.
        this.socketProperties = socketProperties;
        if(channel != null) {
        	this.socketProperties.setProperties(channel.socket());
        }
        
        if(dataChannel != null) {
        	this.socketProperties.setProperties(dataChannel.socket());
        }
    }

	public void close() throws IOException {
		// Nested finally blocks handle the data socket and return a pooled selector even when
		// closing the control socket throws. Open sockets are closed whether or not they connected.
		try {
			if (channel != null) {
				channel.close();
			}
		} finally {
			try {
				if (dataChannel != null) {
					dataChannel.close();
				}
			} finally {
				// Selector가 있으면 OK 내부 Selector인 경우 풀에 반환
				if (internalSel && selector != null) {
					internalSel = false;
					XPUtils.selectorPool.put(selector);
				}
			}
		}
	}

	public boolean connect(String host, int port) throws IOException {
		// Stored before connecting so connectData() and a later login() reach the same endpoint.
		this.host = host;
		this.port = port;

		return XPUtils.connect(selector, channel,
				new InetSocketAddress(host, port), timeout);
	}

	private boolean connectData() throws IOException {
		dataChannel.configureBlocking(false);
		// The data socket goes to the same host and port as the control socket.
		return XPUtils.connect(selector, dataChannel,
				new InetSocketAddress(host, port), timeout);
	}

	/**
	 * 인증을 수행한다.
	 * @param username 사용자명
	 * @param password 비밀번호
	 * @return 성공 여부.실패 경우 false를 반환. 오류에 대한 상세 원인을 취득하기 위해서는 예외가 발생
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 * @throws XPMessageFormatException XPushException 메시지 형식 오류
	 * @throws XPMessageEOFException 입력 데이터 부족
	 */
	public boolean login(String username, String password) throws IOException,
			XPMessageException, XPMessageFormatException, XPMessageEOFException {
		// Order matters. The control socket authenticates with the password first, and the session
		// id in its reply is what authenticates the data socket. A timeout at any step returns
		// false, and a server error reply raises through checkError. If the control socket is not
		// connected, it reconnects to the host and port last given to connect(), so connect() must
		// have been called before.
		this.username = username;
		this.password = password;

		// Connection
		if (channel.isConnected() == false && connect(host, port) == false) {
			return false;
		}

		// Login
		XPMessageData data = auth(selector, channel, this.username,
				this.password, timeout);
		if (data == null) {
			return false;
		}
		checkError(data);

		// Element 1 of the AUTH reply is taken as the session id. It is stored before the data
		// socket is authenticated, so it stays set if that later step fails.
		sessionId = data.getMessages().get(1);
		
		// Connection Data
		if (dataChannel.isConnected() == false && connectData() == false) {
			return false;
		}

		// Auth Data
		data = auth(selector, dataChannel, this.username, sessionId, timeout);
		if (data == null) {
			return false;
		}
		checkError(data);

		return true;
	}

	/**
	 * 서버와 연결을 유지한다.
	 * @param timeout 사용할 timeout 값
	 * @return 성공 여부. 실패 경우 false를 반환.
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 * @see #keepalive2
	 */
	public boolean keepalive(long timeout) throws IOException,
			XPMessageException {
		
		// The instance timeout bounds the KEEP send and the argument bounds the wait for the
		// answer. Only a KEEP reply whose header size is 1 counts as success.
		return keep(selector, channel, this.timeout, timeout);
	}

	/**
	 * 서버와 연결을 유지한다.
	 * @param timeout 사용할 timeout 값
	 * @return 수신 항목 반환. 실패 경우 null을 반환.
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 * @see #keepalive
	 */
	public XPMessage keepalive2(long timeout) throws IOException,
			XPMessageException {

		// Returns whatever arrives first on the control socket, without checking that it is a KEEP
		// answer.
		return keep2(selector, channel, this.timeout, timeout);
	}

	/**
	 * 메시지를 구독한다.
	 * @param messageType 메시지 유형
	 * @param messageId 메시지ID
	 * @return 성공 여부.실패 경우 false를 반환. 오류에 대한 상세 원인을 취득하기 위해서는 예외가 발생
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 */
	public boolean subscribe(String messageType, String messageId)
			throws IOException, XPMessageException {

		XPMessageData data = addf(selector, channel, messageType, messageId,
				timeout);
		if (data == null) {
			return false;
		}
		checkError(data);

		return true;
	}

	/**
	 * 메시지 구독을 취소 한다.
	 * @param messageType 메시지 유형
	 * @param messageId 메시지ID
	 * @return 성공 여부.실패 경우 false를 반환. 오류에 대한 상세 원인을 취득하기 위해서는 예외가 발생
	 * @throws IOException 채널 관련 오류 발생
	 * @throws XPMessageException XPushException 메시지 관련 오류 발생
	 */
	public boolean unsubscribe(String messageType, String messageId)
			throws IOException, XPMessageException {

		XPMessageData data = delf(selector, channel, messageType, messageId,
				timeout);
		if (data == null) {
			return false;
		}
		checkError(data);

		return true;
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
		// Reuses the caller's message object. A negative result means the data socket reached end
		// of stream; zero means nothing arrived within the timeout.
		int rv = message.readMessage(selector, dataChannel, timeout);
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
			// close() runs in finally so both sockets are released even when the BYEC exchange
			// fails or times out.
			byec(selector, channel, dataChannel, timeout);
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
			// Messages pushed on the data socket before the BYEC answer are added to the caller's
			// list.
			byec(selector, channel, dataChannel, messages, timeout);
		} finally {
			close();
		}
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
	 * Shared request and reply helper. It sends on the given socket, then reads the reply into the
	 * same message. A negative write or read result raises XPMessageEOFException, and zero means
	 * timeout and returns null. The second field is sent as given, so login passes the password on
	 * the control socket and the session id on the data socket.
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

		// The request data is cleared before the reply is read into the same object, so get(0)
		// below refers to reply data.
		message.clearData();
		rv = message.readMessage(selector, channel, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			// 수신 시간 경과
			return null;
		}

		// Assumes the reply carries at least one data block.
		return message.getDatas().get(0);
	}

	protected static XPMessageData addf(Selector selector,
			SocketChannel channel, String messageType, String messageId,
			long timeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.ADDF);
		XPMessageData data = new XPMessageData();
		// The topic is set on the data block, and the same two values are also sent as its fields.
		data.setTopic(messageType, messageId);
		data.addMessage(messageType);
		data.addMessage(messageId);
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

	protected static XPMessageData delf(Selector selector,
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

	protected static boolean keep(Selector selector, SocketChannel channel,
			long timeout, long keepTimeout) throws IOException,
			XPMessageException {
		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.KEEP);
		long rv = XPMessage.writeMessage(selector, channel, message, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			// 송신 시간 경과
			return false;
		}

		message.clearData();
		rv = message.readMessage(selector, channel, keepTimeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			// 수신 시간 경과
			return false;
		}

		if (message.getHeader().getAction() == Constants.Action.KEEP
				&& message.getHeader().size() == 1) {
			return true;
		}

		return false;
	}

	protected static XPMessage keep2(Selector selector, SocketChannel channel,
			long timeout, long keepTimeout) throws IOException,
			XPMessageException {
		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.KEEP);
		long rv = XPMessage.writeMessage(selector, channel, message, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			// 송신 시간 경과
			return null;
		}

		message.clearData();
		rv = message.readMessage(selector, channel, keepTimeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		} else if (rv == 0) {
			// 수신 시간 경과
			return null;
		}

		return message;
	}

	protected static void byec(Selector selector, SocketChannel controlCh,
			SocketChannel dataCh, long timeout) throws IOException,
			XPMessageException {
		// Collected messages go into a throwaway list and are discarded.
		byec(selector, controlCh, dataCh, new ArrayList<XPMessage>(), timeout);
	}

	protected static void byec(Selector selector, SocketChannel controlCh,
			SocketChannel dataCh, List<XPMessage> messages, long timeout)
			throws IOException, XPMessageException {
		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.BYEC);
		// BYEC goes out on the control socket, but its answer is awaited on the data socket. A
		// zero write result is not treated as failure, and the read loop still runs.
		long rv = XPMessage.writeMessage(selector, controlCh, message, timeout);
		if (rv < 0) {
			throw new XPMessageEOFException("end of stream");
		}

		while (true) {
			message.clearData();
			// The loop ends on a BYEC answer or a read timeout and throws on end of stream. KEEP
			// messages are dropped.
			rv = message.readMessage(selector, dataCh, timeout);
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

/*
 * Runs a client session for a push-message protocol over one non-blocking socket channel, using
 * either a caller's selector or one borrowed from XPUtils.selectorPool. Instance methods hold the
 * channel, selector and timeout and pass them to static helpers. Those helpers either build a
 * message, encode it with toByteBuffer into a version 2 frame whose header carries its size and
 * write it, or read replies through XPMessage. The expected order is open, connect, login (which
 * keeps the session id from the reply), then subscribe, acknowledge and read messages, and finally
 * bye or close, which returns a borrowed selector to the pool.
 */
package com.talrifen.xpush.message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class XPSubChannel3 {

    /**
     * Default limit for connect, message reads and the bye exchange. The frame writes in the
     * static send helpers ignore it and use a fixed 30000 instead.
     */
    private long timeout = 30000;
    /**
     * Starts as the shared default object, is applied to the socket in the constructor, and is
     * replaced and reapplied by setSocketProperties.
     */
    private SocketProperties socketProperties = Constants.DEFAULT_SOCKET_PROPERTIES;

    private SocketChannel channel;
    private Selector selector;
    private String host;
    private int port;
    private String username;
    private String password;
    private String sessionId;
    /**
     * True only when the selector was taken from the pool here, so close returns that selector and
     * never one the caller passed in.
     */
    private boolean internalSel = false;

    protected XPSubChannel3(SocketChannel ch, Selector sel)
            throws IOException {
        // The channel is switched to non-blocking mode because the selector-driven reads, writes
        // and connect need it; a channel that is already non-blocking is left as is.
        if (ch.isBlocking())
            ch.configureBlocking(false);
        this.channel = ch;
        // A null selector means one is borrowed from the pool; it stays borrowed until close.
        if (sel == null) {
            internalSel = true;
            selector = XPUtils.selectorPool.get();
        } else {
            selector = sel;
        }
        // Applied on every construction, so duplicate reapplies the current default properties to
        // the shared socket.
        socketProperties.setProperties(this.channel.socket());
    }

    /**
     * Opens a new socket and borrows a pooled selector that close gives back.
     */
    public static XPSubChannel3 open() throws IOException {
        return new XPSubChannel3(SocketChannel.open(), null);
    }

    public static XPSubChannel3 open(Selector sel) throws IOException {
        return new XPSubChannel3(SocketChannel.open(), sel);
    }


    public void readMessage(XPMessage message) throws IOException, XPMessageException {
        // A negative result is reported as end of stream and 0 as a timeout.
        long rv = message.readMessage(selector, channel, timeout);
        if (rv < 0) {
            throw new XPMessageEOFException("end of stream");
        } else if (rv == 0) {
            throw new XPMessageTimeoutException("timeout");
        }
    }

    /**
     * Unlike the read path, a negative result from the write is reported as a timeout rather than
     * as end of stream.
     */
    public void writeMessage(XPMessage message) throws IOException, XPMessageException {
        if (XPMessage.writeMessage(selector, channel, message, timeout) < 0) {
            throw new XPMessageTimeoutException("timeout");
        }
    }

    /**
     * The copy shares the same SocketChannel, so closing either one closes the socket for both;
     * each copy returns only its own pooled selector.
     */
    public XPSubChannel3 duplicate() throws IOException {
        return new XPSubChannel3(channel, null);
    }

    public XPSubChannel3 duplicate(Selector selector) throws IOException {
        return new XPSubChannel3(channel, selector);
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public Selector getSelector() {
        return selector;
    }

    public String getHost() {
        return host;
    }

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

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The new properties go onto the current socket at once, and a later duplicate still applies
     * the object passed to its constructor.
     */
    public void setSocketProperties(SocketProperties socketProperties)
            throws SocketException {
        this.socketProperties = socketProperties;
        if (channel != null)
            this.socketProperties.setProperties(channel.socket());
    }

    /**
     * The finally block returns a pooled selector even when closing the channel throws. Clearing
     * the flag first means a second close does not put the same selector back twice.
     */
    public void close() throws IOException {
        try {
            if (channel != null)
                channel.close();
        } finally {
            if (internalSel && selector != null) {
                internalSel = false;
                XPUtils.selectorPool.put(selector);
            }
        }
    }

    /**
     * @return true if connect success, false if connect timeout
     */
    public boolean connect(String host, int port) throws IOException {
        // Host and port are kept so login can reconnect an unconnected channel using the values
        // from the last connect call.
        this.host = host;
        this.port = port;
        return XPUtils.connect(selector, channel, new InetSocketAddress(host, port), timeout);
    }

    public void login(String username, String password) throws IOException, 
            XPMessageException, XPMessageFormatException, XPMessageEOFException {
        this.username = username;
        this.password = password;

        // The reconnect uses the host and port stored by an earlier connect; connect's boolean
        // result is not checked here.
        if (! channel.isConnected())
            connect(host, port);
        // The password goes into the auth helper's second parameter and is sent as the second
        // field of the AUTH frame.
        XPMessageData data = auth(selector, channel, this.username, this.password, timeout);
        // auth returns null only when no reply arrived within the timeout.
        if (data == null) {
            throw new XPMessageTimeoutException("timeout");
        }
        // Error replies throw here, before the reply fields are read.
        checkError(data);

        // The session id is the second entry of the first reply data's messages, at index 1.
        sessionId = data.getMessages().get(1);
    }
    
    
    /**
     * These NoWait methods only write a frame. Any reply has to be picked up later through message
     * or readMessage.
     */
    public void keepaliveNoWait() throws IOException, XPMessageException {
        sendKeep(selector, channel, timeout);
    }
    
    public void subscribeNoWait(String messageType, String messageId) throws IOException, 
            XPMessageException {
        sendAddf(selector, channel, messageType, messageId, timeout);
    }

    public void unsubscribeNoWait(String messageType, String messageId) throws IOException, 
            XPMessageException {
        sendDelf(selector, channel, messageType, messageId, timeout);
    }

    
    public void sendREQD(String userId, String messageType, String messageId) throws IOException, 
            XPMessageException {
        sendREQD(selector, channel, userId, messageType, messageId, timeout);
    }
    
    
    public void sendRECT(XPMessage message, String USERID) throws IOException, XPMessageException {
        sendRECT(selector, channel, message, USERID, timeout);
    }

    public void sendACKN(XPMessage message, String USERID) throws IOException, XPMessageException {
        sendACKN(selector, channel, message, USERID, timeout);
    }
    
    
    /**
     * Uses the caller's timeout instead of the field and readClientMessage instead of readMessage.
     * A timeout returns null rather than throwing, and on success the same object passed in comes
     * back filled.
     */
    public XPMessage message(XPMessage message, long timeout) throws IOException, 
        XPMessageFormatException, XPMessageEOFException {

        int rv = message.readClientMessage(selector, channel, timeout);
        if (rv < 0) {
            throw new XPMessageEOFException("end of stream");
        } else if (rv == 0) {
            return null;
        }

        return message;
    }
    
    
    /**
     * close runs in the finally block, so the socket and any pooled selector are released even
     * when the bye exchange fails.
     */
    public void bye() throws IOException, XPMessageException {
        try {
            byec(selector, channel, timeout);
        } finally {
            close();
        }
    }

    /**
     * Messages other than KEEP that arrive before the server's BYEC are appended to the caller's
     * list.
     */
    public void bye(List<XPMessage> messages) throws IOException, XPMessageException {
        try {
            byec(selector, channel, messages, timeout);
        } finally {
            close();
        }
    }

    public void byeNoWait() throws IOException, XPMessageException {
        // only sends the bye message; no reply is read here
        sendByec(selector, channel, timeout);
    }
    
    
    /**
     * @param data message data
     * @return true for successful
     */
    public static boolean isOk(XPMessageData data) {
        return XPMessage.isOk(data);
    }
    
    /**
     * check the argument message data.
     * 
     * @param data message data
     * @throws XPMessageException thrown only if the data is not ok
     */
    public static void checkError(XPMessageData data) throws XPMessageException {
        XPMessage.checkError(data);
    }
    
    
    /**
     * Sends the two fields as an AUTH frame, then reads one reply. It throws on end of stream
     * either way and returns null when the read times out.
     */
    protected static XPMessageData auth(Selector selector, SocketChannel channel,
            String username, String sessionId, long timeout) throws IOException, XPMessageException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.AUTH);

        XPMessageData data = new XPMessageData();
        data.addField(username);
        data.addField(sessionId);
        message.addData(data);

        ByteBuffer buf = toByteBuffer(message);
        // The write limit is fixed at 30000; only the reply read uses the timeout argument.
        long rv = XPUtils.write(channel, buf, 30000L);
        if (rv < 0) {
            throw new XPMessageEOFException("end of stream");
        }
        // Clearing the request data first lets getDatas().get(0) return the reply's data instead
        // of the username and password just sent.
        message.clearData();
        rv = message.readMessage(selector, channel, timeout);
        if (rv < 0) {
            throw new XPMessageEOFException("end of stream");
        } else if (rv == 0) {
            return null;
        }

        return message.getDatas().get(0);
    }

    /**
     * Fire-and-forget: selector and timeout are unused, and no server reply is read.
     */
    protected static void sendAddf(Selector selector, SocketChannel channel,
            String messageType, String messageId, long timeout) throws IOException, XPMessageException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.ADDF);

        XPMessageData data = new XPMessageData();
        // The topic type and id become the two payload fields of the ADDF frame.
        data.setTopic(messageType, messageId);
        message.addData(data);
        
        ByteBuffer buf = toByteBuffer(message);
        long rv = XPUtils.write(channel, buf, 30000L);
        
        if (rv < 0) {
            throw new XPMessageEOFException("end of stream");
        }
    }

    protected static void sendDelf(Selector selector, SocketChannel channel,
            String messageType, String messageId, long timeout) throws IOException, 
            XPMessageException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.DELF);

        XPMessageData data = new XPMessageData();
        data.setTopic(messageType, messageId);
        message.addData(data);

        // Written as a version 2 frame, like ADDF.
        long rv = XPUtils.write(channel, toByteBuffer(message), 30000L);
        if (rv < 0) {
            throw new XPMessageEOFException("end of stream");
        }
    }
    
    
    /**
     * The frame carries the user id first, then the topic type and topic id.
     */
    protected static void sendREQD(Selector selector, SocketChannel channel,
            String userId, String messageType, String messageId, long timeout) 
                    throws IOException, XPMessageException {
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.REQD);
        
        XPMessageData data = new XPMessageData();
        data.setUserId(userId);
        data.setTopic(messageType, messageId);
        message.addData(data);
        
        ByteBuffer buf = toByteBuffer(message);
        long rv = XPUtils.write(channel, buf, 30000L);
        
        if (rv < 0) {
            throw new XPMessageEOFException("end of stream");
        }
    }
    
    
    /**
     * The message id comes from the first data element of the received message, so a message with
     * no data makes get(0) throw.
     */
    protected static void sendRECT(Selector selector, SocketChannel channel, 
            XPMessage msg, String USERID, long timeout) throws IOException, XPMessageException {
        
        String userId = null;
        String messageId = null;
        
        userId = USERID;
        messageId = msg.getDatas().get(0).getMessageId();
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.RECT);
        
        XPMessageData data = new XPMessageData();
        data.setUserId(userId);
        data.setMessageId(messageId);
        message.addData(data);
        
        ByteBuffer buf = toByteBuffer(message);
        long rv = XPUtils.write(channel, buf, 30000L);
        
        if (rv < 0) {
            throw new XPMessageEOFException("end of stream");
        }
    }

    
    /**
     * Same layout and source of the message id as sendRECT; only the action code differs.
     */
    protected static void sendACKN(Selector selector, SocketChannel channel, 
            XPMessage msg, String USERID, long timeout) throws IOException, XPMessageException {
        
        String userId = null;
        String messageId = null;
        
        userId = USERID;
        messageId = msg.getDatas().get(0).getMessageId();
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.ACKN);
        
        XPMessageData data = new XPMessageData();
        data.setUserId(userId);
        data.setMessageId(messageId);
        message.addData(data);
        
        ByteBuffer buf = toByteBuffer(message);
        long rv = XPUtils.write(channel, buf, 30000L);
        
        if (rv < 0) {
            throw new XPMessageEOFException("end of stream");
        }
    }
    
    
    protected static void sendKeep(Selector selector, SocketChannel channel, long timeout) 
            throws IOException, XPMessageException {
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.KEEP);
        
        // An empty data element is added because toByteBuffer's KEEP case reads datas.get(0) even
        // though it writes no fields.
        XPMessageData data = new XPMessageData();
        message.addData(data);
        
        ByteBuffer buf = toByteBuffer(message);
        long rv = XPUtils.write(channel, buf, 30000L);
        
        if (rv < 0) {
            throw new XPMessageEOFException("end of stream");
        }
    }

    /**
     * Unlike the other senders, this writes through XPMessage.writeMessage with the timeout, with
     * no data and without toByteBuffer, and it reads no reply.
     */
    protected static void sendByec(Selector selector, SocketChannel ch, long timeout) throws IOException, XPMessageException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.BYEC);

        long rv = XPMessage.writeMessage(selector, ch, message, timeout);
        if (rv < 0) {
            throw new XPMessageEOFException("end of stream");
        }

        return;
    }

    /**
     * Collects pending messages into a fresh list that is then discarded.
     */
    protected static void byec(Selector selector, SocketChannel channel, long timeout) throws IOException, XPMessageException {
        byec(selector, channel, new ArrayList<XPMessage>(), timeout);
    }

    protected static void byec(Selector selector, SocketChannel channel, List<XPMessage> messages, long timeout) throws IOException, XPMessageException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.BYEC);

        long rv = XPMessage.writeMessage(selector, channel, message, timeout);

        if (rv < 0) {
            throw new XPMessageEOFException("end of stream");
        }

        // read until the server answers with BYEC, collecting any other pending messages
        while (true) {

            // One message object is reused for every read, so its data is cleared before each one.
            message.clearData();
            rv = message.readMessage(selector, channel, timeout);

            if (rv < 0) {
                throw new XPMessageEOFException("end of stream");
            } else if (rv == 0) {
                // A read timeout ends the wait without an error, so bye finishes even if the
                // server never sends BYEC.
                break;
            }
            // rv > 0 
            else {
                if (message.getHeader().getAction() == Constants.Action.BYEC) {
                    break;
                } else if (message.getHeader().getAction() == Constants.Action.KEEP) {
                    // ignore keep message.
                    continue;
                } else {
                    // A copy is stored because the loop clears and refills the same message object
                    // on the next read.
                    messages.add(message.duplicate());
                }
            }
        }

        return;
    }
    

	
	/**
	 * Encodes the first data element of a message into a flipped buffer for one action type. The
	 * capacity is always six bytes more than the size given to setSizeVersion2. Each field counts
	 * its getBytes length plus one byte for the separator or terminator that follows it, and
	 * getBytes uses the platform default charset.
	 */
	public static ByteBuffer toByteBuffer(XPMessage message) {
	    
	    ByteBuffer buffer = null;
	    
        XPMessageHeader header = message.getHeader();
        
        List<XPMessageData> datas = message.getDatas();
        
        switch (header.getAction()) {

        case AUTH:
            XPMessageData data = datas.get(0);
            // Example: user "ab" and password "xyz" give size 4+2+1+3+1 = 11 and a capacity of 21.
            buffer = ByteBuffer.allocate(10 + data.getFields().get(0).getBytes().length + 1 + data.getFields().get(1).getBytes().length + 1);
            int size = 4 
                    + data.getFields().get(0).getBytes().length + 1 
                    + data.getFields().get(1).getBytes().length + 1;
            header.setSizeVersion2(size, Constants.ACTION_AUTH);
            header.writeTo(buffer);
            buffer.put(data.getFields().get(0).getBytes());
            buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
            buffer.put(data.getFields().get(1).getBytes());
            buffer.put(Constants.TERMINATOR_ARRAY);
            break;
        case REQD:
            data = datas.get(0);
            // Three fields: user id, topic type and topic id, the last ending with the terminator.
            buffer = ByteBuffer.allocate(10 + data.getUserId().getBytes().length + 1 + data.getTopicType().getBytes().length + 1
                    + data.getTopicId().getBytes().length + 1);
            size = 4
                    + data.getUserId().getBytes().length + 1 + data.getTopicType().getBytes().length + 1
                    + data.getTopicId().getBytes().length + 1;
            header.setSizeVersion2(size, Constants.ACTION_REQD);
            header.writeTo(buffer);
            buffer.put(data.getUserId().getBytes());
            buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
            buffer.put(data.getTopicType().getBytes());
            buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
            buffer.put(data.getTopicId().getBytes());
            buffer.put(Constants.TERMINATOR_ARRAY);
            break;
        case ADDF:
        case DELF:
            data = datas.get(0);
            buffer = ByteBuffer.allocate(10 + data.getTopicType().getBytes().length + 1 + data.getTopicId().getBytes().length + 1);
            size = 4
                    + data.getTopicType().getBytes().length + 1 + data.getTopicId().getBytes().length + 1;
            // ADDF and DELF share one layout, and the header's action picks which action code is
            // written.
            header.setSizeVersion2(size, header.getAction() == Constants.Action.DELF ? Constants.ACTION_DELF : Constants.ACTION_ADDF);
            header.writeTo(buffer);
            buffer.put(data.getTopicType().getBytes());
            buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
            buffer.put(data.getTopicId().getBytes());
            buffer.put(Constants.TERMINATOR_ARRAY);
            break;
        case KEEP:
            data = datas.get(0);
            // No fields, so the size is just the one terminator byte and the capacity is 6 + 1 =
            // 7; the header gets no action code.
            buffer = ByteBuffer.allocate(7);
            size = 1;
            header.setSizeVersion2(size, null);
            header.writeTo(buffer);
            buffer.put(Constants.TERMINATOR_ARRAY);
            break;
        case RECT:
            data = datas.get(0);
            buffer = ByteBuffer.allocate(10 + data.getUserId().getBytes().length + 1 + data.getMessageId().getBytes().length + 1);
            size = 4
                    + data.getUserId().getBytes().length + 1 + data.getMessageId().getBytes().length + 1;
            header.setSizeVersion2(size, Constants.ACTION_RECT);
            header.writeTo(buffer);
            buffer.put(data.getUserId().getBytes());
            buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
            buffer.put(data.getMessageId().getBytes());
            buffer.put(Constants.TERMINATOR_ARRAY);
            break;
        case ACKN:
            data = datas.get(0);
            buffer = ByteBuffer.allocate(10 + data.getUserId().getBytes().length + 1 + data.getMessageId().getBytes().length + 1);
            size = 4
                    + data.getUserId().getBytes().length + 1 + data.getMessageId().getBytes().length + 1;
            header.setSizeVersion2(size, Constants.ACTION_ACKN);
            header.writeTo(buffer);
            buffer.put(data.getUserId().getBytes());
            buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
            buffer.put(data.getMessageId().getBytes());
            buffer.put(Constants.TERMINATOR_ARRAY);
            break;
        default:
            break;
        }
        
        // Flipping sets the limit to the bytes written and the position to 0, ready for the write
        // call.
        buffer.flip();

        return buffer;
	}

}

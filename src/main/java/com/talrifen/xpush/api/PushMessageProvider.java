/*
 * Client side of a persistent TCP connection to a push server, speaking one of two framings chosen
 * by format: a text protocol with a six-digit decimal length and a four-character action code, or
 * a JSON protocol whose six-byte header starts with a version prefix. connect opens the channel
 * and logs in, sendPushMessage writes a message or a message set and usually reads the reply into
 * a PushResponse, and close sends a goodbye frame and closes the channel. Every operation shares
 * the one socketChannel, so connect must succeed before sending. Format and useProject should be
 * set before connect, because the login handshake and every later frame depend on them. Replies
 * come in through receive, which routes to the text or JSON parser by the same format value.
 */
package com.talrifen.xpush.api;

import com.talrifen.xpush.api.io.ProviderIOUtil;
import com.talrifen.xpush.api.type.JsonMapperFactory;
import com.talrifen.xpush.api.type.ProviderType;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.ReadZeroException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.PushMessageSet;
import com.talrifen.xpush.fw.service.provider.ResponsePushMessage;
import com.talrifen.xpush.fw.service.provider.ResponsePushMessageImpl;
import com.talrifen.xpush.fw.service.provider.XPushMessage;
import com.talrifen.xpush.fw.service.provider.XPushMessageException;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.util.BinaryConverter;
import com.talrifen.xpush.util.ByteArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.JsonMappingException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class PushMessageProvider {
    /**
     * The single persistent connection used by every send, receive and close; each connect
     * replaces it with a freshly opened channel, and it stays null until connect is first called.
     */
    private SocketChannel socketChannel;
    /**
     * Supplies the charset, the string-to-byte conversion and the length-prefixed read helpers
     * that the text login and the JSON reads rely on.
     */
    private ProviderIOUtil ioUtil;

    /**
     * Only the exact strings "BINARY" and "JSON" are recognised; the default is the JSON framing.
     */
    private String format = "JSON";
    /**
     * Sent as the UseProject flag in the JSON login and passed to message serialisation; it also
     * decides whether ProjectID is copied from successful JSON replies.
     */
    private boolean useProject = true;

    public PushMessageProvider() {
        ioUtil = new ProviderIOUtil();
    }

    /**
     * If failed to connect Push Server, this method throws IOException or LoginFailException. 
     * This method consists of socketChannel.open, socketChannel.connect, login.
     * After user action of IOException or LoginFailException, check socketChannel.isConnected(). 
     * If false, must create socketChannel again because of this is persistent network connection.
     * 
     * 
     * @param host server ip address
     * @param port server port
     * @param id id which is authorized for accessing
     * @param password password which is authorized for accessing
     * @throws UnknownHostException
     * @throws IOException
     * @throws LoginFailException
     * @throws ConnectionClosedException
     */
    public void connect(String host, int port, String id, String password)
            throws UnknownHostException, java.io.IOException, LoginFailException, ConnectionClosedException {
        // Each call opens a new channel, which stays in the default blocking mode, so the connect
        // and the login reads wait for the server.
        socketChannel = SocketChannel.open();
        // Stays false until login returns, so the finally block closes the channel on every
        // failure path, login rejection included.
        boolean connected = false;
        try {
            socketChannel.connect(new InetSocketAddress(host, port));
            login(id, password);
            connected = true;
        } catch (ReadZeroException e) {
            throw new java.io.IOException("stream read zero length");
        } catch (ProtocolMismatchException e) {
            // A malformed or unexpected login reply reaches the caller as a login failure that
            // wraps the protocol exception.
            throw new LoginFailException(e);
        } finally {
            if (!connected) {
                socketChannel.close();
            }
        }
    }

    /**
     * If failed to write and read socket, this method throws IOException. After user action of IOException, check 
     * socketChannel.isConnected(). If false, must create socketChannel again because of this is persistent network connection.
     * 
     * <pre>
     * 1. Socket is open and connected ?
     * 2. Write data.
     * 3. Binary format and push action ?
     * 3.1 Yes -> Return null
     * 3.2 No -> Return response.
     * </pre>
     * 
     * @param message
     * @return PushServer response or null
     * @throws IOException When failed to write data to Socket or read response from Server.
     */
    public PushResponse sendPushMessage(XPushMessage message) throws java.io.IOException, XPushMessageException {
        // The channel must come from a successful connect and must not have been closed since.
        if (socketChannel == null || !socketChannel.isConnected() || !socketChannel.isOpen()) {
            throw new java.io.IOException("invalid conection");
        }

        // Text framing: messageToByteArray builds the length prefix, action code, body and
        // terminator.
        if (getFormat().equals("BINARY")) {
            byte[] messagebytes = messageToByteArray(message);
            ByteBuffer buffer = ByteBuffer.wrap(messagebytes);
            socketChannel.write(buffer);

            // For a PUSH action no reply is read and null is returned; every other action waits
            // for one reply frame.
            if (message.getActionType().equals(Constants.ACTION_PUSH_STRING)) {
                return null;
            }

            PushResponse response = receive();
            return response;
        } else if (getFormat().equals("JSON")) {
            // JSON framing: the message serialises itself according to useProject, then gets the
            // version-and-length header; a reply is read for every action, PUSH included.
            byte[] jsonbytes = parseMessage(message);
            byte[] messagebytes = jsonToByteArray(jsonbytes);
            ByteBuffer buffer = ByteBuffer.wrap(messagebytes);
            socketChannel.write(buffer);

            PushResponse response = receive();
            return response;
        }

        // Any format other than the two recognised strings sends nothing and returns null.
        return null;
    }

    /**
     * Sends the set as text-protocol (BINARY format) batches. For RELI and OMNT one reply per batch
     * is read and their messages are gathered in the first reply; for PUSH null is returned.
     */
    public PushResponse sendPushMessage(PushMessageSet messageSet) throws java.io.IOException, XPushMessageException {
        if (socketChannel == null || !socketChannel.isConnected() || !socketChannel.isOpen()) {
            throw new java.io.IOException("invalid conection");
        }
        // Each buffer is one pre-built batch, and the number of buffers also sets how many reply
        // frames are read below.
        ByteBuffer[] buffers = messageSet.getByteBuffers();
        for (ByteBuffer buffer : buffers) {
            // A write may send only part of a buffer, so each buffer is written until nothing
            // remains before the next one starts.
            while (buffer.hasRemaining()) {
                socketChannel.write(buffer);
            }
        }
        if (messageSet.getActionType().equals(Constants.ACTION_PUSH_STRING)) {
            return null;
        }
        // The reply framing follows the current format. With three batches, receive runs three
        // times: the first reply is returned, and the messages of the second and third replies are
        // appended to it.
        PushResponse response = receive();
        for (int i = 1; i < buffers.length; i++) {
            for (ResponsePushMessage pushMessage : receive().getMessages()) {
                response.addMessage(pushMessage);
            }
        }
        return response;
    }

    public void close() throws IOException {
        try {
            if (getFormat().equals("BINARY")) {
                // The six-digit length 000005 counts the four-character action code plus the one
                // terminator byte added below, the same rule messageToByteArray uses.
                byte[] byeMessageBytes = "000005BYEC".getBytes(ioUtil.getCharsetName());
                // One byte beyond the text leaves room for the terminator; flip then limits the
                // write to the bytes actually put.
                ByteBuffer byteBuffer = ByteBuffer.allocate(byeMessageBytes.length + 1);
                byteBuffer.put(byeMessageBytes);
                byteBuffer.put(Constants.TERMINATOR);
                byteBuffer.flip();
                socketChannel.write(byteBuffer);

                // Waits about one second for an answer to the goodbye. Each pass reads once into
                // the same buffer and sleeps 100 ms; the loop ends after the first read that
                // returns anything but zero (data or end of stream), or once more than 1000 ms
                // have passed.
                long readTryStart = System.currentTimeMillis();
                long elapsed = 0;
                int readLength = 0;

                do {
                    if (readLength != 0)
                        break; // when read 
                    byteBuffer.clear();
                    readLength = socketChannel.read(byteBuffer);
                    // An interrupt during the pause is swallowed, and the wait carries on.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    elapsed = System.currentTimeMillis() - readTryStart;
                } while (elapsed <= 1000); // 1sec wait
            }

            // The JSON goodbye is written without waiting for any reply.
            if (getFormat().equals("JSON")) {
                JSONObject jObj = new JSONObject();
                jObj.put("Action", Constants.ACTION_BYEC_STRING);
                byte[] byebytes = jObj.toString().getBytes("utf-8");
                byte[] messagebytes = jsonToByteArray(byebytes);
                ByteBuffer writeBuffer = ByteBuffer.wrap(messagebytes);
                socketChannel.write(writeBuffer);
            }
        } finally {
            // Closes the channel even when writing the goodbye throws.
            socketChannel.close();
        }
    }

    /**
     * If failed to write and read socket, this method throws IOException. After user action of IOException, check 
     * socketChannel.isConnected(). If false, must create socketChannel again because of this is persistent network connection.
     * 
     * @param id project Id
     * @param password project Password
     * @throws java.io.IOException
     * @throws LoginFailException
     * @throws ConnectionClosedException
     * @throws ProtocolMismatchException 
     * @throws ReadZeroException 
     */

    private void login(String id, String password) throws java.io.IOException, ProtocolMismatchException,
            LoginFailException, ConnectionClosedException, ReadZeroException {
        // Null credentials are sent as empty strings rather than rejected.
        id = id == null ? "" : id;
        password = password == null ? "" : password;

        // With an unrecognised format nothing is sent or read, and connect then treats the login
        // as successful.
        if (getFormat().equals("BINARY")) {
            doBinaryLogin(id, password);
        } else if (getFormat().equals("JSON")) {
            doJsonLogin(id, password);
        }
    }

    /**
     * Text-protocol handshake. The outgoing frame is a six-digit length, the AUTH action, the id,
     * a column separator, the password and a terminator; the length counts everything after its
     * own six digits.
     */
    private void doBinaryLogin(String id, String password) throws IOException, ProtocolMismatchException,
            ConnectionClosedException, ReadZeroException, LoginFailException {
        byte[] idBytes = ioUtil.stringToBytes(id);
        byte[] passwordBytes = ioUtil.stringToBytes(password);
        // Six length digits plus four action bytes make the 10, followed by one separator byte and
        // one terminator byte. If id and password encode to 2 and 3 bytes, messageSize is 17 and
        // the length field carries 11.
        int messageSize = 10 + idBytes.length + 1 + passwordBytes.length + 1;
        ByteBuffer byteBuffer = ByteBuffer.allocate(messageSize);

        // The buffer is sized exactly, so this prefix has to occupy six bytes.
        byte[] messageLengthBytes = ProviderIOUtil.getLengthBytes(messageSize - 6);
        byteBuffer.put(messageLengthBytes);

        byte[] actionTypeBytes = ioUtil.stringToBytes(Constants.ACTION_AUTH_STRING);
        byteBuffer.put(actionTypeBytes);

        byteBuffer.put(idBytes);
        byteBuffer.put(ioUtil.getColumnSeparatorByte());

        byteBuffer.put(passwordBytes);

        byteBuffer.put(Constants.TERMINATOR);
        byteBuffer.flip();

        if (socketChannel == null || !socketChannel.isConnected() || !socketChannel.isOpen()) {
            throw new java.io.IOException("invalid conection");
        }
        socketChannel.write(byteBuffer);

        // A one-byte scratch buffer shared by the ioUtil read helpers below.
        ByteBuffer readByteBuffer = ByteBuffer.allocate(1);
        int size = -1;
        try {
            // The reply starts with a six-character decimal length; if it is not a number, the
            // channel is drained through readToEOFSilently and the reply counts as a protocol
            // mismatch.
            size = ioUtil.readInt(socketChannel, readByteBuffer, 6);
        } catch (NumberFormatException e) {
            ioUtil.readToEOFSilently(socketChannel, readByteBuffer);
            throw new ProtocolMismatchException("Length was not number.", e);
        }

        // a length of at least 5 is accepted
        if (size < 5) {
            // A shorter length cannot hold the four-character action code plus the terminator, so
            // the rest is drained and the reply rejected.
            ioUtil.readToEOFSilently(socketChannel, readByteBuffer);
            throw new ProtocolMismatchException("Length was illegal : " + size);
        }

        String actionType = null;

        actionType = ioUtil.readString(socketChannel, readByteBuffer, 4);

        // An AUTH reply carries a status, and success means its first two bytes match "OK"; any
        // other text becomes the login failure message. With size 8, the status part read below is
        // 8 - 4 - 1 = 3 bytes.
        if (actionType != null && actionType.equals(Constants.ACTION_AUTH_STRING)) {
            byte[] bytes = ioUtil.readBytes(socketChannel, readByteBuffer, size - 4 - 1); // minus action type and EOF length
            byte[] okBytes = ioUtil.stringToBytes("OK");

            if (bytes != null && bytes.length >= 2 && (bytes[0] == okBytes[0] && bytes[1] == okBytes[1])) {
                // do nothing
                // 마지막 EOF는 읽어서 버림
                socketChannel.read(readByteBuffer);
            } else {
                String returnCode = "";
                if (bytes == null) {
                    returnCode = "null";
                } else {
                    returnCode = new String(bytes);
                }
                throw new LoginFailException("got incorrect response. response is '" + returnCode
                        + "'. exptected is 'OK'");
            }
        } else if (actionType.equals(Constants.ACTION_HEAD_STRING)) {
            // A HEAD reply means the server rejected the protocol version; its text is passed on
            // in the exception.
            byte[] bytes = ioUtil.readBytes(socketChannel, readByteBuffer, size - 4 - 1);
            throw new LoginFailException(new String(bytes) + " : Protocol Version is not matching.");
        } else {
            // Any other action code is drained and reported as a protocol mismatch, which connect
            // turns into LoginFailException.
            ioUtil.readToEOFSilently(socketChannel, readByteBuffer);
            throw new ProtocolMismatchException("unknown data type : " + actionType);
        }
    }

    /**
     * JSON handshake: sends an AUTH object carrying the UseProject flag, the id and the password,
     * then reads one framed JSON reply.
     */
    private void doJsonLogin(String id, String password) throws IOException, ProtocolMismatchException,
            ConnectionClosedException, LoginFailException {
        JSONObject jObj = new JSONObject();
        jObj.put("Action", Constants.ACTION_AUTH_STRING);
        jObj.put(ProviderType.UseProject, useProject);
        jObj.put(ProviderType.ID, id);
        jObj.put(ProviderType.PW, password);
        // The body is UTF-8, and its byte count, not its character count, goes into the header.
        byte[] authbytes = jObj.toString().getBytes("utf-8");

        byte[] messagebytes = jsonToByteArray(authbytes);
        ByteBuffer writeBuffer = ByteBuffer.wrap(messagebytes);

        if (socketChannel == null || !socketChannel.isConnected() || !socketChannel.isOpen()) {
            throw new java.io.IOException("invalid conection");
        }
        socketChannel.write(writeBuffer);

        ByteBuffer readByteBuffer = ByteBuffer.allocate(1);
        // The reply header is six bytes: its first two are compared with VERSION3, and byteToInt
        // decodes the body length from it.
        byte[] headerArray = new byte[6];
        try {
            ByteBuffer headerReadByteBuffer = ByteBuffer.wrap(headerArray);
            readFully(headerReadByteBuffer);
            headerReadByteBuffer.position(0);
            headerReadByteBuffer.get(headerArray);
        } catch (NumberFormatException e) {
            ioUtil.readToEOFSilently(socketChannel, readByteBuffer);
            throw new ProtocolMismatchException("Length was not number.", e);
        }

        // The version is checked before the length is used, so a reply in a different protocol
        // never leads to a body read.
        if (!Arrays.equals(ByteArrayUtil.copyOfRange(headerArray, 0, 2), ProviderIOUtil.VERSION3)) {
            throw new ProtocolMismatchException("protocol version is not matching.");
        }
        byte[] body = null;
        try {
            int bodyLength = ioUtil.byteToInt(headerArray);
            // A negative decoded length is rejected before any body read.
            if (bodyLength < 0) {
                throw new IOException("Length was illegal : " + bodyLength);
            }
            body = ioUtil.readBytes(socketChannel, readByteBuffer, bodyLength);
        } catch (ReadZeroException e) {
            ioUtil.readToEOFSilently(socketChannel, readByteBuffer);
            throw new IOException("Read packet is zero.", e);
        }
        // The body is decoded as UTF-8 and must parse as a JSON object.
        String response = new String(body, "utf-8");

        JSONParser jsonParser = new JSONParser();
        JSONObject jsonObject = null;
        try {
            jsonObject = (JSONObject) jsonParser.parse(response);
        } catch (ParseException e) {
            throw new ProtocolMismatchException("response was not JSON.", e);
        }

        String action = (String) jsonObject.get(ProviderType.ACTION.getAttribute());

        // Action HEAD is the server's version-mismatch reply, and Result is not consulted for it.
        if (action.equals(Constants.ACTION_HEAD_STRING)) {
            String errorMessage = (String) jsonObject.get(ProviderType.ErrorMessage.getAttribute());
            throw new LoginFailException("Protocol Version is not matching. : [" + errorMessage + "]");
        }

        String result = (String) jsonObject.get(ProviderType.Result.getAttribute());

        // Only a Result equal to RESULT_OK_STRING completes the login; otherwise the server's
        // ErrorMessage becomes the exception text.
        if (result.equals(Constants.RESULT_OK_STRING)) {
            // do nothing
            return;
        } else {
            String errorMessage = (String) jsonObject.get(ProviderType.ErrorMessage.getAttribute());
            throw new LoginFailException(errorMessage);
        }
    }

    /**
     * The length prefix counts action, body and terminator but not itself: a 4-byte action and a
     * 20-byte body give 25, sent as 000025 ahead of those 25 bytes.
     */
    private byte[] messageToByteArray(XPushMessage pushMessage) throws IOException, XPushMessageException {
        // LENGTH + ACTION + BODY + EOF
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(pushMessage.getActionTypeToBytes()); // 4 byte
        byteArrayOutputStream.write(pushMessage.toByteArray()); // body
        byteArrayOutputStream.write(Constants.TERMINATOR);

        byte[] messageBody = byteArrayOutputStream.toByteArray();
        byte[] length = makeLengthFormat(messageBody.length);
        byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
        byteArrayOutputStream.close();
        return pushmessage;
    }

    /**
     * The header from makeHeaderFormat comes first, followed by the unchanged JSON bytes.
     */
    private byte[] jsonToByteArray(byte[] jsonbytes) throws IOException, XPushMessageException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] header = makeHeaderFormat(jsonbytes.length);
        byte[] pushmessage = ByteArrayUtil.attach(header, jsonbytes);
        byteArrayOutputStream.close();
        return pushmessage;
    }

    private byte[] makeLengthFormat(int length) {
        // Zero-padded to six decimal digits, so 25 becomes 000025; lengths must stay below 1000000
        // to fit, because larger values print seven digits.
        String strLength = String.format("%06d", length);
        byte[] byteLength = strLength.getBytes();
        return byteLength;
    }

    private byte[] makeHeaderFormat(int length) {
        // VERSION3 comes first, which the reader checks as the first two header bytes, then the
        // length as converted by BinaryConverter.intToBin.
        byte[] byteLength = BinaryConverter.intToBin(length);
        byte[] header = ByteArrayUtil.attach(ProviderIOUtil.VERSION3, byteLength);
        return header;
    }

    private PushResponse receive() throws IOException {
        // Dispatches on the same format value used for sending, so replies are parsed in the
        // framing the connection was opened with.
        if (getFormat().equals("BINARY")) {
            return binaryReceive();
        } else if (getFormat().equals("JSON")) {
            try {
                return jsonReceive();
            } catch (ProtocolMismatchException e) {
                return null;
            }
        }
        return null;
    }

    /** Reads until the buffer is full; the end of the stream before that is an IOException. */
    private void readFully(ByteBuffer buffer) throws IOException {
        // A read may return zero bytes, so the loop keeps reading until the buffer is full.
        while (buffer.remaining() > 0) {
            if (socketChannel.read(buffer) < 0) {
                throw new IOException("connection closed");
            }
        }
    }

    /**
     * Text-protocol reply: a ten-byte header of six length digits and a four-character action
     * code, then the body, which parseBody splits into fields.
     */
    private PushResponse binaryReceive() throws IOException {
        // header
        byte[] header = new byte[10];
        ByteBuffer headerbuffer = ByteBuffer.wrap(header);
        headerbuffer.clear();
        readFully(headerbuffer);

        String bodysize = new String(header, 0, 6);
        String action = new String(header, 6, 4);

        // The length counts the action code, so the body is the length minus 4 and still ends with
        // the terminator; header 000010RELI leads to a 6-byte body. Non-digit length text makes
        // parseInt throw NumberFormatException.
        int ibodysize = Integer.parseInt(bodysize) - 4;
        if (ibodysize < 0) {
            throw new IOException("Length was illegal : " + bodysize);
        }

        // body
        byte[] body = new byte[ibodysize];
        ByteBuffer bodyBuffer = ByteBuffer.wrap(body);
        bodyBuffer.clear();
        readFully(bodyBuffer);

        PushResponse response = new PushResponse();
        response.setHeader(header);
        response.setBody(body);
        response.setAction(action);

        // body
        parseBody(response);
        return response;
    }

    /**
     * Jackson-tree variant of jsonReceive with the same framing and field rules; its field names
     * come from ProviderType attributes instead of literal keys.
     */
    private PushResponse jsonReceive_Jackson() throws IOException, ProtocolMismatchException {
        // header
        byte[] header = new byte[6];
        ByteBuffer headerbuffer = ByteBuffer.wrap(header);
        headerbuffer.clear();
        readFully(headerbuffer);

        if (!Arrays.equals(ByteArrayUtil.copyOfRange(header, 0, 2), ProviderIOUtil.VERSION3)) {
            throw new ProtocolMismatchException("header version is not matching.");
        }

        ByteBuffer readByteBuffer = ByteBuffer.allocate(1);
        byte[] body = null;
        try {
            int bodyLength = ioUtil.byteToInt(header);
            if (bodyLength < 0) {
                throw new IOException("Length was illegal : " + bodyLength);
            }
            body = ioUtil.readBytes(socketChannel, readByteBuffer, bodyLength);
        } catch (ReadZeroException e) {
            ioUtil.readToEOFSilently(socketChannel, readByteBuffer);
            throw new IOException("Read packet is zero.", e);
        } catch (ConnectionClosedException e) {
            // socket closed
            return null;
        }

        JsonMapperFactory factory = new JsonMapperFactory();
        JsonNode node = factory.readValues(body);
        PushResponse response = new PushResponse();
        response.setAction(node.get(ProviderType.ACTION.getAttribute()).getTextValue());
        response.setHeader(header);
        response.setBody(body);

        String result = node.get(ProviderType.Result.getAttribute()).getTextValue();
        response.setErrorCode(result);
        if (result.equals(Constants.RESULT_OK_STRING)) {
            response.setSucceed(true);

            if (useProject) {
                response.setProjectID(node.get(ProviderType.ProjectID.getAttribute()).getTextValue());
            }

            response.setSessionId(node.get(ProviderType.SessionID.getAttribute()).getTextValue());

            ResponsePushMessageImpl pushMessage = new ResponsePushMessageImpl();

            if (response.getAction().equals(Constants.ACTION_RELI_STRING)
                    || response.getAction().equals(Constants.ACTION_OMNT_STRING)) {

                String messageID = node.get(ProviderType.MessageID.getAttribute()).getTextValue();
                pushMessage.setMessageId(messageID);
            }

            String topicType = node.get(ProviderType.TopicType.getAttribute()).getTextValue();
            String topicID = node.get(ProviderType.TopicID.getAttribute()).getTextValue();

            pushMessage.addTopic(topicType, topicID);
            response.addMessage(pushMessage);

        } else if (result.equals(Constants.RESULT_NG_STRING)) {
            response.setSucceed(false);
            String errorMessage = node.get(ProviderType.ErrorMessage.getAttribute()).getTextValue();
            response.setMessage(errorMessage);
        }
        return response;
    }

    /**
     * Reads one JSON reply: it checks the version prefix, reads the decoded body length, parses
     * the UTF-8 body as a JSON object and fills a PushResponse from Action, Result and the related
     * fields.
     */
    private PushResponse jsonReceive() throws IOException, ProtocolMismatchException {
        // header
        byte[] header = new byte[6];
        ByteBuffer headerbuffer = ByteBuffer.wrap(header);
        headerbuffer.clear();
        readFully(headerbuffer);

        if (!Arrays.equals(ByteArrayUtil.copyOfRange(header, 0, 2), ProviderIOUtil.VERSION3)) {
            throw new ProtocolMismatchException("header version is not matching.");
        }

        ByteBuffer readByteBuffer = ByteBuffer.allocate(1);
        byte[] body = null;
        try {
            int bodyLength = ioUtil.byteToInt(header);
            if (bodyLength < 0) {
                throw new IOException("Length was illegal : " + bodyLength);
            }
            // If the connection closes during this read, null is returned instead of an exception.
            body = ioUtil.readBytes(socketChannel, readByteBuffer, bodyLength);
        } catch (ReadZeroException e) {
            ioUtil.readToEOFSilently(socketChannel, readByteBuffer);
            throw new IOException("Read packet is zero.", e);
        } catch (ConnectionClosedException e) {
            // socket closed
            return null;
        }

        JSONParser jsonParser = new JSONParser();
        JSONObject jsonObject = null;
        String stringBody = new String(body, "utf-8");
        try {
            jsonObject = (JSONObject) jsonParser.parse(stringBody);
        } catch (ParseException e) {
            // An unparsable body surfaces here as an IOException, while doJsonLogin reports the
            // same case as ProtocolMismatchException.
            throw new IOException("response was not JSON.", e);
        }

        PushResponse response = new PushResponse();
        response.setAction((String) jsonObject.get("Action"));
        response.setHeader(header);
        response.setBody(body);

        String result = (String) jsonObject.get("Result");
        // The raw Result string is kept as the error code on success and failure alike; a result
        // other than OK or NG leaves isSucceed at its default false with no message.
        response.setErrorCode(result);
        if (result.equals(Constants.RESULT_OK_STRING)) {
            response.setSucceed(true);

            // ProjectID is read only when the provider runs with useProject.
            if (useProject) {
                response.setProjectID((String) jsonObject.get("ProjectID"));
            }

            response.setSessionId((String) jsonObject.get("SessionID"));

            // A successful reply yields exactly one response message carrying the topic; the
            // message id is added only for RELI and OMNT actions.
            ResponsePushMessageImpl pushMessage = new ResponsePushMessageImpl();

            if (response.getAction().equals(Constants.ACTION_RELI_STRING)
                    || response.getAction().equals(Constants.ACTION_OMNT_STRING)) {

                String messageID = (String) jsonObject.get("MessageID");
                pushMessage.setMessageId(messageID);
            }

            String topicType = (String) jsonObject.get("TopicType");
            String topicID = (String) jsonObject.get("TopicID");

            pushMessage.addTopic(topicType, topicID);
            response.addMessage(pushMessage);

        } else if (result.equals(Constants.RESULT_NG_STRING)) {
            response.setSucceed(false);
            String errorMessage = (String) jsonObject.get("ErrorMessage");
            response.setMessage(errorMessage);
        }
        return response;
    }

    /**
     * Text-body parser: the first two characters are the result, and for OK or NG the text from
     * index 3 up to the last character is taken, dropping the trailing terminator. For a body of
     * OK, separator, S1, terminator it yields session id S1. An OK or NG body needs at least four
     * characters, or substring throws.
     */
    private PushResponse parseBody(byte[] header, String action, byte[] body) {
        String message = new String(body);
        PushResponse response = new PushResponse();
        response.setHeader(header);
        response.setBody(body);
        response.setAction(action);

        String result = message.substring(0, 2);
        boolean isSucceed = false;
        String sessionId = null;
        String errorCode = null;

        if (result.equals("OK")) {
            isSucceed = true;
            sessionId = message.substring(3, message.length() - 1);
        } else if (result.equals("NG")) {
            isSucceed = false;
            errorCode = message.substring(3, message.length() - 1);
        } else {
            isSucceed = false;
        }

        response.setErrorCode(result);
        response.setSucceed(isSucceed);
        response.setSessionId(sessionId);
        response.setMessage(errorCode);
        return response;
    }

    /**
     * Splits the body at every column separator or terminator, and bytes after the last delimiter
     * are not kept. Field 0 is the result code; field 1 is the session id on OK or the error text
     * on NG; from field 2 on, each complete triple of topic type, topic id and message id becomes
     * one response message.
     */
    private PushResponse parseBody(PushResponse response) {
        byte body[] = response.getBody();
        int head = 0;
        int offset = 0;

        ArrayList<String> valueList = new ArrayList<String>();

        // split on column separator (17) and EOF (-1)
        for (byte b : body) {
            if (b == Constants.COLUMN_SEPARATOR || b == Constants.TERMINATOR) {
                String value = new String(body, offset, head - offset);
                valueList.add(value);
                offset = head + 1;
            }
            head++;
        }

        // The body must contain at least one delimiter, and OK or NG replies at least two, or the
        // list lookups throw IndexOutOfBoundsException.
        response.setErrorCode(valueList.get(0));
        String errorCode = response.getErrorCode();
        if (errorCode.equals("OK")) {

            response.setSessionId(valueList.get(1));
            response.setSucceed(true);
        } else if (errorCode.equals("NG")) {

            response.setMessage(valueList.get(1));
            response.setSucceed(false);
        } else {

            response.setSucceed(false);
        }

        int size = valueList.size();

        // Stops once fewer than three fields remain, so a partial trailing triple is ignored: with
        // 7 fields, indexes 2 to 4 form one message and 5 to 6 are skipped.
        for (int i = 2; i + 2 < size;) {
            String topicType = valueList.get(i++);
            String topicID = valueList.get(i++);
            String messageID = valueList.get(i++);

            ResponsePushMessageImpl pushMessage = new ResponsePushMessageImpl();
            pushMessage.addTopic(topicType, topicID);
            pushMessage.setMessageId(messageID);
            response.addMessage(pushMessage);
        }

        return response;
    }

    private byte[] parseMessage(XPushMessage message) throws JsonGenerationException, JsonMappingException, IOException {
        // The message must be a PushMessage; any other XPushMessage implementation fails this cast
        // with ClassCastException.
        PushMessage pushMessage = (PushMessage) message;
        return pushMessage.simpleParseToJson(useProject);
    }

    private String getFormat() {
        return format;
    }

    /**
     * Set this before connect, because login picks its handshake by this value and later sends and
     * receives use the same framing. The comparison is exact and case-sensitive.
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Set this before connect so it reaches the JSON login; it also governs message serialisation
     * and whether ProjectID is read from later JSON replies.
     */
    public void setUseProject(boolean useProject) {
        this.useProject = useProject;
    }
}

/*
 * Keeps one TCP connection to a push server and speaks a length-prefixed binary protocol over it.
 * connect opens the socket, applies TCP_NODELAY and an optional read timeout, then sends an AUTH
 * frame; the channel is kept only if the reply has the VERSION4 header and an OK result.
 * sendPushMessage turns PUSH, RELI or KEEP messages into frames: a version/length header, then a
 * body of length-prefixed fields. Only RELI waits for a reply, which binaryDataReceive parses into
 * a PushResponse. If the keep service is enabled before connect, a KeepSendService thread gets the
 * same channel and keepPacket, and each send refreshes that packet's send time; close sends BYEC,
 * interrupts that thread and closes the channel.
 */
package com.talrifen.xpush.api;

import com.talrifen.xpush.api.callback.KeepCaller;
import com.talrifen.xpush.api.callback.KeepErrorCallBack;
import com.talrifen.xpush.api.data.KeepPacket;
import com.talrifen.xpush.api.io.ProviderIOUtil;
import com.talrifen.xpush.api.io.ProviderVersion4Util;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.ReadZeroException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.ResponsePushMessageImpl;
import com.talrifen.xpush.fw.service.provider.XPushMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.util.ByteArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class PushMessageBinaryProvider {
    /**
     * Default limit on zero-length reads while a reply header is read; binaryDataReceive throws
     * once the count goes above it, so with 3 the fourth zero read fails.
     */
    private static final int DEFAULT_ZERO_READ_MAX_COUNT = 3;
    /**
     * zero read 시 sleep 시간(ms)<br>
     *
     * zeroReadMaxCount 회까지는 read 가 0 일 때마다 sleep 을 실행한다.<br>
     * zeroReadMaxCount 를 넘어가면 IOException 발생.
     */
    private static final long DEFAULT_ZERO_READ_SLEEP_TIME = 1000;
    /**
     * With the defaults, a header read can wait up to 3 seconds (three sleeps of 1000 ms) before
     * the fourth zero read throws.
     */
    private long zeroReadSleepTime = DEFAULT_ZERO_READ_SLEEP_TIME;

    /**
     * No setter is shown, so this keeps the default unless another member of this class changes
     * it.
     */
    private int zeroReadMaxCount = DEFAULT_ZERO_READ_MAX_COUNT;
    /**
     * TCP Socket read의 timeout 을 설정한다.
     */
    private int readTimeout = 0;

    /**
     * Null until connect and replaced on each connect; all sends, replies and close use it, and
     * the keep thread is handed this same reference.
     */
    private SocketChannel socketChannel;
    /**
     * Created in the constructor so setReadTimeout can pass the timeout on before any connection
     * exists.
     */
    private ProviderIOUtil ioUtil;
    /**
     * Read only by parseMessage, which passes it to the JSON conversion.
     */
    private boolean useProject = true;
    private boolean useResponse = true;
    /**
     * Applied as a socket option only inside connect, so changing it later does not affect an
     * already open socket.
     */
    private boolean TCP_NODELAY = false;

    /**
     * Read by connect to decide whether to start the keep thread, and by sendPushMessage and close
     * to decide whether to touch keepPacket and the thread.
     */
    boolean isKeepSendService = false;
    KeepSendService keepSendService = null;
    /**
     * Milliseconds, handed to KeepSendService when connect starts it; changing it afterwards does
     * not reach a running thread.
     */
    long keepIntervalTime = 5000;
    /**
     * Created only when the keep service starts; sendPushMessage stamps its send time after each
     * write, and the keep thread holds the same object.
     */
    KeepPacket keepPacket = null;
    KeepErrorCallBack keepErrorCallBack = null;
    /**
     * Replaced on every successful connect; it receives the callback that keepErrorCallBack holds
     * at that moment.
     */
    KeepCaller caller;

    /**
     * Only prepares the IO helper; no socket exists until connect is called.
     */
    public PushMessageBinaryProvider(){
        ioUtil = new ProviderIOUtil();
    }

    /**
     * Must be called before connect to take effect, because connect passes the value into
     * KeepSendService.
     */
    public void setKeepIntervalTime(long time){
        keepIntervalTime = time;
    }

    /**
     * Must be set before connect for the thread to start; sendPushMessage and close also check it.
     */
    public void useKeepService(boolean f){
        isKeepSendService = f;
    };

    /**
     * Opens a new channel on every call. Steps run in a fixed order: socket option, connect, read
     * timeout, then login. ReadZeroException is turned into IOException and
     * ProtocolMismatchException into LoginFailException. Any failure in that block closes the
     * channel in the finally. Only after login succeeds are the keep caller and, if enabled, the
     * keep thread set up.
     */
    public void connect(String host, int port, String id, String password) throws UnknownHostException, IOException, LoginFailException, ConnectionClosedException {


        socketChannel = SocketChannel.open();
        // Set only after login returns, so the finally closes the channel on any exception,
        // runtime ones included, and leaves it open after success.
        boolean loggedIn = false;
        try {
            // Set before connect so the option is in force from the first byte sent.
            socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, TCP_NODELAY);
            socketChannel.connect(new InetSocketAddress(host, port));
            // Only a positive timeout is applied. SO_TIMEOUT affects reads through the socket's
            // InputStream, not direct SocketChannel.read calls, which is why binaryDataReceive
            // reads through that stream when a timeout is set.
            if (readTimeout > 0) {
                socketChannel.socket().setSoTimeout(readTimeout);
            }

            //로그인.
            try {
                // login replaces a null id or password with an empty string before building the
                // AUTH frame.
                login(id, password);
            } catch (ReadZeroException e) {
                throw new IOException("stream read zero length");
            } catch (ProtocolMismatchException e) {
                throw new LoginFailException(e);
            }
            loggedIn = true;
        } finally {
            if (!loggedIn) {
                try {
                    // Close failures are ignored so the original login or connect exception is the
                    // one that propagates.
                    socketChannel.close();
                } catch (IOException e) {
                }
            }
        }

        // The callback is passed in here, so calling setKeepErrorCallBack after connect does not
        // change this caller.
        caller = new KeepCaller();
        caller.setKeepErrorCallBack(keepErrorCallBack);

        if(isKeepSendService){  // useKeepService(true) 로 설정되면 실행.
            // Session info is taken from the live, logged-in channel and stored in the packet the
            // keep thread uses.
            ArrayList<String> sessionInfo = ProviderVersion4Util.getSessionInfo(socketChannel);
            keepPacket = new KeepPacket();
            keepPacket.setSessionInfo(sessionInfo);
            // The thread shares socketChannel with this object and is also given this provider,
            // the caller and the packet.
            keepSendService = new KeepSendService(socketChannel, keepIntervalTime, this, caller, keepPacket);
            keepSendService.start();
        }
    }

    public void setKeepErrorCallBack(KeepErrorCallBack c){
        keepErrorCallBack = c;
    }

    /**
     * Synchronized on this instance, so concurrent callers of this method cannot mix their frames,
     * and a RELI request and its reply are read before another caller sends. The channel must be
     * connected and open, or IOException is thrown. The message must be a PushMessage or the cast
     * throws ClassCastException. An action type other than PUSH, RELI or KEEP writes nothing and
     * returns null.
     */
    public synchronized PushResponse sendPushMessage(XPushMessage message) throws IOException{

        if(socketChannel == null || !socketChannel.isConnected()  || !socketChannel.isOpen()){
            throw new IOException("invalid conection");
        }
        PushMessage pushMessage = (PushMessage) message;
        // PUSH body order: action bytes, project id, topic type, topic id, value count, then each
        // value. Every field after the action has a length prefix.
        if(pushMessage.getActionType().equals(Constants.ACTION_PUSH_STRING)){

            //Push 영역 조립
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The action bytes are written without a length prefix.
            byteArrayOutputStream.write( pushMessage.getActionTypeToBytes() );

            // -- Project ID
            int sizeProjectID = pushMessage.getProjectID().getBytes(StandardCharsets.UTF_8).length;
            // The prefix is the UTF-8 byte count, not the character count: a two-character Korean
            // project id such as "한국" is 6 bytes.
            byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeProjectID) );
            byteArrayOutputStream.write( pushMessage.getProjectID().getBytes(StandardCharsets.UTF_8) );

            // -- Topic Type
            int sizeTopicType = pushMessage.getTopicType().getBytes(StandardCharsets.UTF_8).length;
            byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeTopicType) );
            byteArrayOutputStream.write( pushMessage.getTopicType().getBytes(StandardCharsets.UTF_8) );

            // -- TopicID
            int sizeTopicID = pushMessage.getTopicId().getBytes(StandardCharsets.UTF_8).length;
            byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeTopicID) );
            byteArrayOutputStream.write( pushMessage.getTopicId().getBytes(StandardCharsets.UTF_8) );

            // -- Data(utf-8byte, bytearray)
            int sizeMessage = 0;
            // Only these four exact spellings use the pre-encoded byte list as is. Any other name,
            // such as "Utf-8" or "euc-kr", takes the else branch, which re-encodes the
            // getDataArray strings as UTF-8.
            if( pushMessage.getCharsetName().equals("utf-8") || pushMessage.getCharsetName().equals("utf8") || pushMessage.getCharsetName().equals("UTF8") || pushMessage.getCharsetName().equals("UTF-8") )
            {
                int count = pushMessage.getValueBytesList().size();
                // The count goes before the entries; an empty list writes count 0 and no entries.
                byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(count) );

                for(int i=0; i<count; i++)
                {
                    sizeMessage = pushMessage.getValueBytesList().get(i).length;
                    byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeMessage) );
                    byteArrayOutputStream.write( pushMessage.getValueBytesList().get(i) );
                }
            }
            else
            {
                String[] stringData = pushMessage.getDataArray();
                int count = stringData.length;
                byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(count) );
                for(int i=0; i<count; i++)
                {
                    // Encoding by charset name declares UnsupportedEncodingException, an
                    // IOException, which this method passes to its caller.
                    byte[] byteMessage = stringData[i].getBytes("utf-8");
                    sizeMessage = byteMessage.length;
                    byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeMessage) );
                    byteArrayOutputStream.write(byteMessage);
                }
            }

            byte[] messageBody = byteArrayOutputStream.toByteArray();

            //Protocol 조립
            byte[] length = ProviderVersion4Util.makeVersionLengthFormat(messageBody.length);
            byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

            //메세지 발송
            ByteBuffer buffer = ByteBuffer.wrap(pushmessage);
            // A channel from SocketChannel.open starts in blocking mode, where write returns only
            // after the whole buffer is written.
            socketChannel.write(buffer);
        }else if(pushMessage.getActionType().equals(Constants.ACTION_RELI_STRING)){
            //Push 영역 조립
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // RELI body order: action, message id, project id, topic type, topic id, values,
            // expiration, emergency message. It matches PUSH but adds an id first and two fields
            // at the end.
            byteArrayOutputStream.write( pushMessage.getActionTypeToBytes() );

            // -- #3.2 UUID
            String uuid = null;
            // A non-empty caller UUID is sent as is; otherwise a random one is made. The generated
            // id is not written back to pushMessage, so it only appears in the frame and in any
            // reply that echoes it.
            if(pushMessage.getUUID() != null && pushMessage.getUUID().length() != 0){
                uuid = pushMessage.getUUID();
            }
            else{
                uuid = UUID.randomUUID().toString();
            }

            int sizeMessageID = uuid.getBytes(StandardCharsets.UTF_8).length;
            byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeMessageID) );
            byteArrayOutputStream.write( uuid.getBytes(StandardCharsets.UTF_8) );

            // -- #3.3 Project ID
            int sizeProjectID = pushMessage.getProjectID().getBytes(StandardCharsets.UTF_8).length;
            byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeProjectID) );
            byteArrayOutputStream.write( pushMessage.getProjectID().getBytes(StandardCharsets.UTF_8) );

            // -- #3.4 Topic Type
            int sizeTopicType = pushMessage.getTopicType().getBytes(StandardCharsets.UTF_8).length;
            byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeTopicType) );
            byteArrayOutputStream.write( pushMessage.getTopicType().getBytes(StandardCharsets.UTF_8) );

            // -- #3.5 TopicID
            int sizeTopicID = pushMessage.getTopicId().getBytes(StandardCharsets.UTF_8).length;
            byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeTopicID) );
            byteArrayOutputStream.write( pushMessage.getTopicId().getBytes(StandardCharsets.UTF_8) );
            
            // -- #3.6 Data(utf-8byte, bytearray)
            int sizeMessage = 0;
            if( pushMessage.getCharsetName().equals("utf-8") || pushMessage.getCharsetName().equals("utf8") 
            || pushMessage.getCharsetName().equals("UTF8") || pushMessage.getCharsetName().equals("UTF-8") )
            {
                int count = pushMessage.getValueBytesList().size();
                byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(count) );

                for(int i=0; i<count; i++)
                {
                    sizeMessage = pushMessage.getValueBytesList().get(i).length;
                    byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeMessage) );
                    byteArrayOutputStream.write( pushMessage.getValueBytesList().get(i) );
                }
            }
            else
            {
                String[] stringData = pushMessage.getDataArray();
                int count = stringData.length;
                byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(count) );
                for(int i=0; i<count; i++)
                {
                    byte[] byteMessage = stringData[i].getBytes("utf-8");
                    sizeMessage = byteMessage.length;
                    byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeMessage) );
                    byteArrayOutputStream.write(byteMessage);
                }
            }

            // -- #3.7 Expire Time

            String stringExpirationDate = "";
            // Only a positive expiration is sent; otherwise the field is a zero length with no
            // bytes after it.
            if( pushMessage.getExpirationDate() > 0)
                stringExpirationDate = pushMessage.getExpirationDateAsString();

            int sizeDate = stringExpirationDate.length();
            byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeDate) );
            if(sizeDate > 0 )
                byteArrayOutputStream.write( stringExpirationDate.getBytes(StandardCharsets.UTF_8) );


            // -- #3.8 Emergency Message
            byte[] emergencyMessage = pushMessage.getEmergencyMessageByte();
            // An empty emergency array becomes a zero length prefix with no bytes after it.
            int sizeEmergency = emergencyMessage.length;
            byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat(sizeEmergency) );
            if(sizeEmergency > 0)
                byteArrayOutputStream.write( emergencyMessage );

            byte[] messageBody = byteArrayOutputStream.toByteArray();

            //Protocol 조립
            byte[] length = ProviderVersion4Util.makeVersionLengthFormat(messageBody.length);
            byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

            //메세지 발송
            ByteBuffer buffer = ByteBuffer.wrap(pushmessage);
            socketChannel.write(buffer);

        }else if(pushMessage.getActionType().equals(Constants.ACTION_KEEP_STRING)){
            // The KEEP body is just the four ASCII bytes "KEEP" behind the usual header.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                // The exceptions ByteArrayOutputStream declares are only printed here, so the
                // frame is still built and sent.
                byteArrayOutputStream.write( "KEEP".getBytes(StandardCharsets.UTF_8));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            byte[] messageBody = byteArrayOutputStream.toByteArray();

            byte[] length = ProviderVersion4Util.makeVersionLengthFormat(messageBody.length);
            byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

            ByteBuffer writeBuffer = ByteBuffer.wrap(pushmessage);
            try{
                // Write failures are rethrown unchanged to the caller.
                socketChannel.write(writeBuffer);
            }catch(IOException e){
                throw e;
            }

        }

        // Runs after any branch, including an unknown action type that wrote nothing, and only
        // when the keep service made a packet.
        if(isKeepSendService && keepPacket != null){
            keepPacket.setSendTime();
        }

        // PUSH and KEEP return null without reading. RELI blocks until a whole reply is read, or
        // until the read timeout or the zero-read limit ends it.
        if(message.getActionType().equals(Constants.ACTION_PUSH_STRING)){
            return null;
        }else if(message.getActionType().equals(Constants.ACTION_RELI_STRING)){  //Response 가 존재하는 Action 인 경우 response data 를 반환한다.
            // Runs while the method still holds the lock, so the reply read here belongs to the
            // request just sent.
            PushResponse response = receive();
            return response;
        }else if(message.getActionType().equals(Constants.ACTION_KEEP_STRING)){
        }
        return null;
    }

    /**
     * Returns quietly if never connected or already closed. A failed BYEC write is ignored so
     * shutdown continues. socketChannel is not cleared, so a later sendPushMessage sees a closed
     * channel and throws "invalid conection".
     */
    public void close(){
        if(socketChannel == null || !socketChannel.isConnected() || !socketChannel.isOpen()){
            return;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write( "BYEC".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] messageBody = byteArrayOutputStream.toByteArray();

        byte[] length = ProviderVersion4Util.makeVersionLengthFormat(messageBody.length);
        byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

        ByteBuffer writeBuffer = ByteBuffer.wrap(pushmessage);
        try {
            socketChannel.write(writeBuffer);
        } catch (IOException e) {
        }

        if(isKeepSendService && keepSendService != null){
            // Interrupting only signals the keep thread; the channel it shares is closed right
            // after.
            keepSendService.interrupt();
        }

        try {
            socketChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     *
     * @param id
     * @param password
     * @throws IOException
     * @throws ProtocolMismatchException
     * @throws LoginFailException
     * @throws ConnectionClosedException
     * @throws ReadZeroException
     */
    private void login(String id, String password) throws IOException, ProtocolMismatchException, LoginFailException, ConnectionClosedException, ReadZeroException {
        // Null credentials become empty strings, so the AUTH frame carries zero-length fields
        // instead of failing on getBytes.
        if (id == null) {
            id = "";
        }

        if (password == null) {
            password = "";
        }

        // -------------- #1. Login --------------
        doLogin(id, password);
    }

    /**
     * <li>AUTH: 기능 처리를 위해 XPush Server 접속 인증을 실행한다. </li>
     * <li>[응답결과]</li>
     * <li>[OK] : ‘Request Action’ + ‘[OK]’ + ‘Session ID’</li>
     * <li>[NG] : ‘Request Action’ + ‘[NG]’ + ‘Error MSG’</li>
     *
     * @param id
     * @param password
     * @throws IOException
     * @throws ProtocolMismatchException
     * @throws ConnectionClosedException
     * @throws LoginFailException
     */
    private void doLogin(String id, String password) throws IOException, ProtocolMismatchException, ConnectionClosedException, LoginFailException {

        // AUTH body: the action name bytes, then the id and password, each with a UTF-8 length
        // prefix. The reply is a 6-byte header and then a body: action (4 bytes), result (2),
        // payload length (4) and payload. The payload is the session id when the result is OK and
        // error text otherwise. The session id is parsed but not stored.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write( Constants.Action.AUTH.name().getBytes(StandardCharsets.UTF_8) );

        byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat( id.getBytes(StandardCharsets.UTF_8).length ) );
        byteArrayOutputStream.write( id.getBytes(StandardCharsets.UTF_8) );

        byteArrayOutputStream.write( ProviderVersion4Util.makeLengthFormat( password.getBytes(StandardCharsets.UTF_8).length ) );
        byteArrayOutputStream.write( password.getBytes(StandardCharsets.UTF_8) );

        byte[] messageBody = byteArrayOutputStream.toByteArray();

        byte[] length = ProviderVersion4Util.makeVersionLengthFormat(messageBody.length);
        byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

        ByteBuffer writeBuffer = ByteBuffer.wrap(pushmessage);

        //Action write
        if(socketChannel == null || !socketChannel.isConnected()  || !socketChannel.isOpen()){
            throw new IOException("invalid conection");
        }
        socketChannel.write(writeBuffer);

        //헤더 길이 정보 추출
        ByteBuffer readByteBuffer = ByteBuffer.allocate(1);
        byte[] headerArray = new byte[6];

        try {
            ByteBuffer headerReadByteBuffer = ByteBuffer.wrap(headerArray);
            // Loops until all 6 header bytes arrive; -1 means the peer closed, and a zero read
            // simply loops again.
            while (headerReadByteBuffer.hasRemaining()) {
                if (socketChannel.read(headerReadByteBuffer) == -1) {
                    throw new IOException("connection closed by remote");
                }
            }
            headerReadByteBuffer.position(0);
            headerReadByteBuffer.get(headerArray);

        } catch (NumberFormatException e) {
            ioUtil.readToEOFSilently(socketChannel, readByteBuffer);
            throw new ProtocolMismatchException("Length was not number.", e);
        }

        //프로토콜 버전 verify.
        if( ! Arrays.equals( ByteArrayUtil.copyOfRange(headerArray, 0, 2), ProviderIOUtil.VERSION4 ) ){
            throw new ProtocolMismatchException("protocol version is not matching.");
        }

        byte[] body = null;
        try {
            // ioUtil.byteToInt derives the body length from the whole 6-byte header array.
            body = ioUtil.readBytes(socketChannel, readByteBuffer, ioUtil.byteToInt(headerArray));
        } catch (ReadZeroException e) {
            // After a zero-length read the rest of the stream is drained, and the failure is
            // reported as a plain IOException.
            ioUtil.readToEOFSilently(socketChannel, readByteBuffer);
            throw new IOException("Read packet is zero.", e);
        }

        int index = 0;

        // Action
        byte[] byteAction = new byte[4];
        // Fixed offsets: action at 0 to 3, result at 4 to 5, length at 6 to 9, payload from 10. An
        // OK reply with an 8-byte session id has an 18-byte body. A body shorter than 10 bytes
        // makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy( body, index, byteAction, 0, 4 );
        index += 4;

        String action = new String(byteAction, StandardCharsets.UTF_8);

        //result
        byte[] byteResult = new byte[2];
        System.arraycopy( body, index, byteResult, 0, 2 );
        index += 2;

        String result = new String(byteResult, StandardCharsets.UTF_8);

        // SESSIONID Binary Type
        byte[] sessionIDLen = new byte[4];
        System.arraycopy( body, index, sessionIDLen, 0, 4 );
        index += 4;
        // Payload lengths use ProviderVersion4Util.byteToInt on 4 bytes, not ioUtil.byteToInt used
        // for the header.
        int sessionIDSize = ProviderVersion4Util.byteToInt(sessionIDLen);

        // Checked before allocating, so a negative or oversized length gives
        // ProtocolMismatchException, not NegativeArraySizeException or an arraycopy failure.
        checkRange(body, index, sessionIDSize);
        byte[] byteSessionIDOrError = new byte[sessionIDSize];
        System.arraycopy( body, index, byteSessionIDOrError, 0, sessionIDSize );
        index += sessionIDSize;

        String sessionID = null;
        String errorMessage = null;
        if( result.equals("OK") )
        {
            sessionID = new String(byteSessionIDOrError, StandardCharsets.UTF_8);
        }
        else
        {
            errorMessage = new String(byteSessionIDOrError, StandardCharsets.UTF_8);
        }


        //결과 판정.
        if( action.equals(Constants.ACTION_HEAD_STRING) ){ //프로토콜 버전 미일치.
            throw new LoginFailException("Protocol Version is not matching. : [" + errorMessage + "]");
        }

        // Any result other than OK fails the login, with the payload text as the message.
        if(! result.equals(Constants.RESULT_OK_STRING) ){ //그 외 에러.
            throw new LoginFailException(errorMessage);
        }

        //OK인 경우. 아무것도 안함.
    }

    /**
     * Written as size > body.length - index instead of index + size > body.length so the sum
     * cannot overflow. With index 10 and size Integer.MAX_VALUE the addition would wrap negative
     * and pass. With an 18-byte body and index 10, size 8 passes and size 9 throws.
     */
    private static void checkRange(byte[] body, int index, int size) throws ProtocolMismatchException {
        if (size < 0 || index < 0 || size > body.length - index) {
            throw new ProtocolMismatchException("length field is out of range.");
        }
    }

    /**
     * ACTION Type 이 RELI 인 경우 응답을 수신한다.
     * @return PushResponse
     * @throws IOException
     */
    private PushResponse receive() throws IOException {
        // Protocol errors are wrapped so sendPushMessage only has to declare IOException.
        try {
            return binaryDataReceive();
        } catch (ProtocolMismatchException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Raw data 기반의 PushResponse 를 수신한다.
     * @return PushResponse
     * @throws IOException
     * @throws ProtocolMismatchException
     */
    private PushResponse binaryDataReceive() throws IOException, ProtocolMismatchException {

        // -------------- #2. read header --------------
        byte[] header = new byte[6];
        // Reply layout: 6-byte header, then a body of action (4 bytes) and result (2), followed by
        // length-prefixed project id, topic type, topic id and message id. On OK one more field
        // holds the session id; on any other result an error message comes first, then the session
        // id.
        ByteBuffer headerbuffer = ByteBuffer.wrap(header);
        headerbuffer.clear();
        int readbytes = 0;

        int zeroReadCount = 0;

        while( headerbuffer.remaining() > 0 ){
            int readSize = 0;
            // With a timeout, the read goes through the socket's InputStream wrapped as a channel
            // so SO_TIMEOUT applies and SocketTimeoutException ends the wait. Without one, the
            // direct channel read can block with no limit. The timeout is set again each pass so a
            // setReadTimeout change is picked up.
            if (readTimeout > 0) {
                socketChannel.socket().setSoTimeout(readTimeout);
                InputStream inStream = socketChannel.socket().getInputStream();
                ReadableByteChannel wrappedChannel = Channels.newChannel(inStream); 
                readSize = wrappedChannel.read(headerbuffer);
                wrappedChannel = null;
            } else {
                readSize = socketChannel.read(headerbuffer);
            }
            if ( readSize == -1 ) {
                throw new IOException( "connection closed by remote" );
            } else if ( readSize == 0 ) {
                // The counter is never reset after a successful read, so four zero reads anywhere
                // in one header fail the read, even with data between them.
                zeroReadCount++;
                if ( zeroReadCount > zeroReadMaxCount ) {	// zeroReadCount 가 zeroReadMaxCount 를 넘어가면, 에러 발생
                    throw new IOException( "Stream read zero length." );
                }
                try {
                    Thread.sleep(zeroReadSleepTime);
                } catch (InterruptedException e) {}
            }
            readbytes += readSize;
        }

        //프로토콜 버전 verify.
        if( ! Arrays.equals( ByteArrayUtil.copyOfRange(header, 0, 2), ProviderIOUtil.VERSION4 ) ){
            throw new ProtocolMismatchException("header version is not matching.");
        }

        // The buffer has exactly the body length taken from the header, and readBytes reads into
        // it. A negative length makes ByteBuffer.allocate throw IllegalArgumentException.
        ByteBuffer readByteBuffer = ByteBuffer.allocate( ioUtil.byteToInt( header ) );

        byte[] body = null;

        body = ioUtil.readBytes(socketChannel, readByteBuffer);

        int index = 0;

        // 0. Action
        byte[] byteAction = new byte[4];
        // Offsets as in doLogin: action 0 to 3, result 4 to 5. Then each field is a 4-byte length
        // and its bytes: a project id "p1" has its length at 6 to 9 and its bytes at 10 to 11, so
        // the topic type length starts at 12.
        System.arraycopy( body, index, byteAction, 0, 4 );
        index += 4;

        String action = new String(byteAction, StandardCharsets.UTF_8);

        //1. result
        byte[] byteResult = new byte[2];
        System.arraycopy( body, index, byteResult, 0, 2 );
        index += 2;

        String result = new String(byteResult, StandardCharsets.UTF_8);

        // 2. ProjectID
        byte[] byteProjectIDLen = new byte[4];
        System.arraycopy( body, index, byteProjectIDLen, 0, 4 );
        index += 4;
        int projectIDSize = ProviderVersion4Util.byteToInt(byteProjectIDLen);

        checkRange(body, index, projectIDSize);
        byte[] byteProjectID = new byte[projectIDSize];
        System.arraycopy( body, index, byteProjectID, 0, projectIDSize );
        index += projectIDSize;

        String projectID = new String(byteProjectID, StandardCharsets.UTF_8);

        // 3. Topic Type
        byte[] byteTopicTypeLen = new byte[4];
        System.arraycopy( body, index, byteTopicTypeLen, 0, 4 );
        index += 4;
        int TopicTypeSize = ProviderVersion4Util.byteToInt(byteTopicTypeLen);

        checkRange(body, index, TopicTypeSize);
        byte[] byteTopicType = new byte[TopicTypeSize];
        System.arraycopy( body, index, byteTopicType, 0, TopicTypeSize );
        index += TopicTypeSize;

        String topicType = new String(byteTopicType, StandardCharsets.UTF_8);

        // 4. Topic ID
        byte[] byteTopicIDLen = new byte[4];
        System.arraycopy( body, index, byteTopicIDLen, 0, 4 );
        index += 4;
        int TopicIDSize = ProviderVersion4Util.byteToInt(byteTopicIDLen);

        checkRange(body, index, TopicIDSize);
        byte[] byteTopicID = new byte[TopicIDSize];
        System.arraycopy( body, index, byteTopicID, 0, TopicIDSize );
        index += TopicIDSize;

        String topicID = new String(byteTopicID, StandardCharsets.UTF_8);

        // 5. Message ID
        byte[] byteMessageIDLen = new byte[4];
        System.arraycopy( body, index, byteMessageIDLen, 0, 4 );
        index += 4;
        int MessageIDSize = ProviderVersion4Util.byteToInt(byteMessageIDLen);


        checkRange(body, index, MessageIDSize);
        byte[] byteMessageID = new byte[MessageIDSize];
        System.arraycopy( body, index, byteMessageID, 0, MessageIDSize );
        index += MessageIDSize;

        String messageID = new String(byteMessageID, StandardCharsets.UTF_8);


        // 6. SessionID (OK), // 6. Error Message + SessionID (NG);
        String sessionID = null;
        String errorMessage = null;

        // 6-1. SessionID (OK)
        if( result.equals("OK") )
        {
            byte[] byteSessionIDLen = new byte[4];
            System.arraycopy( body, index, byteSessionIDLen, 0, 4 );
            index += 4;
            int SessionIDSize = ProviderVersion4Util.byteToInt(byteSessionIDLen);

            checkRange(body, index, SessionIDSize);
            byte[] byteSessionID = new byte[SessionIDSize];
            System.arraycopy( body, index, byteSessionID, 0, SessionIDSize );
            index += SessionIDSize;

            sessionID = new String(byteSessionID, StandardCharsets.UTF_8);
        }
        else
        {
            byte[] byteErrorMessageLen = new byte[4];
            System.arraycopy( body, index, byteErrorMessageLen, 0, 4 );
            index += 4;
            int ErrorMessageSize = ProviderVersion4Util.byteToInt(byteErrorMessageLen);

            checkRange(body, index, ErrorMessageSize);
            byte[] byteErrorMessage = new byte[ErrorMessageSize];
            System.arraycopy( body, index, byteErrorMessage, 0, ErrorMessageSize );
            index += ErrorMessageSize;

            errorMessage = new String(byteErrorMessage, StandardCharsets.UTF_8);


            byte[] byteSessionIDLen = new byte[4];
            System.arraycopy( body, index, byteSessionIDLen, 0, 4 );
            index += 4;
            int SessionIDSize = ProviderVersion4Util.byteToInt(byteSessionIDLen);

            checkRange(body, index, SessionIDSize);
            byte[] byteSessionID = new byte[SessionIDSize];
            System.arraycopy( body, index, byteSessionID, 0, SessionIDSize );
            index += SessionIDSize;

            sessionID = new String(byteSessionID, StandardCharsets.UTF_8);

        }


        //결과 판정.
        PushResponse response = new PushResponse();
        // The raw header and body are kept alongside the parsed fields.
        response.setHeader(header);
        response.setBody(body);
        response.setAction(action);
        response.setErrorCode( result );


        // Only OK and NG build a message entry. Any other result code leaves the response with
        // just header, body, action and error code, and with no setSucceed call.
        if(result.equals( Constants.RESULT_OK_STRING )){
            response.setSucceed( true );
            response.setProjectID( projectID );
            response.setSessionId( sessionID );

            ResponsePushMessageImpl pushMessage = new ResponsePushMessageImpl(); //response 는 push 단위로 온다.

            //#5. Response Message ID
            if(response.getAction().equals(Constants.ACTION_RELI_STRING) || response.getAction().equals(Constants.ACTION_OMNT_STRING) ) //RELI, OMNT Action 인 경우에만 Message ID 를 설정한다.
                pushMessage.setMessageId(messageID);

            //Topic 추가
            pushMessage.addTopic(topicType, topicID);

            response.addMessage( pushMessage );

        }else if(result.equals( Constants.RESULT_NG_STRING ))
        {
            response.setSucceed( false );
            response.setProjectID( projectID );
            response.setMessage( errorMessage );
            response.setSessionId(sessionID);

            ResponsePushMessageImpl pushMessage = new ResponsePushMessageImpl(); //response 는 push 단위로 온다.
            
            //#5. Response Message ID
            if(response.getAction().equals(Constants.ACTION_RELI_STRING) || response.getAction().equals(Constants.ACTION_OMNT_STRING) ) //RELI, OMNT Action 인 경우에만 Message ID 를 설정한다.
                pushMessage.setMessageId(messageID);
                
            //Topic 추가
            pushMessage.addTopic(topicType, topicID);

            response.addMessage(pushMessage);
        }

        return response;

    }

    /**
     * 기존 Text response 에 대한 파싱 함수 입니다.
     *
     * @param header
     * @param action
     * @param body
     * @return PushResponse
     * @deprecated
     */
    private PushResponse parseBody(byte[] header, String action, byte[] body) {
        // Decoded with the platform default charset. The result is the first two characters, and
        // the value runs from index 3 up to, but not including, the last character. For example
        // "OK" plus one separator, "abc" and one terminator gives session id "abc". A body shorter
        // than two characters throws StringIndexOutOfBoundsException.
        String message = new String( body );

        PushResponse response = new PushResponse();
        response.setHeader(header);
        response.setBody(body);
        response.setAction( action );

        String result = message.substring( 0, 2 );
        boolean isSucceed = false;
        String sessionId = null;
        String errorCode = null;

        if(result.equals( "OK" )){
            isSucceed = true;
            sessionId = message.substring(3, message.length()-1);
        }
        else if(result.equals( "NG" )){
            isSucceed = false;
            errorCode = message.substring(3, message.length()-1);
        }else{
            isSucceed = false;
        }

        response.setErrorCode( result );
        response.setSucceed( isSucceed );
        response.setSessionId( sessionId );
        response.setMessage( errorCode );

        return response;
    }

    /**
     * 기존 Text push response messge 파서입니다.
     * @param response
     * @return
     * @deprecated
     */
    private PushResponse parseBody(PushResponse response) {
        // Splits the body at each separator or terminator byte; bytes after the last such byte are
        // dropped. Value 0 is the result and value 1 is the session id or error. The rest are read
        // as (topic type, topic id, message id) triples.
        byte[] body = response.getBody();

        int head = 0;
        int offset = 0;

        ArrayList<String> valueList = new ArrayList<String>();
        for(byte b : body){
            if(b == Constants.COLUMN_SEPARATOR || b == Constants.TERMINATOR){
                // 0x11 또는 0xFF 로 구분한다.
                String value = new String(body, offset, head-offset);

                valueList.add(value);
                offset = head+1;
            }
            head++;
        }

        // A body with no separator leaves the list empty, so get(0) throws
        // IndexOutOfBoundsException.
        response.setErrorCode( valueList.get(0) );

        String errorCode = response.getErrorCode();
        if(errorCode.equals("OK")){
            response.setSessionId(  valueList.get(1) );
            response.setSucceed( true );
        }else if(errorCode.equals("NG")){
            response.setMessage(  valueList.get(1) );
            response.setSucceed( false );
        }else{
            response.setSucceed( false );
        }

        int size = valueList.size();
        int i = 2;
        // i+2 < size takes only complete triples: with 5 values one triple is read (indexes 2 to
        // 4); with 4 values none is.
        while(i+2 < size){
            String topicType = valueList.get(i++);
            String topicID = valueList.get(i++);
            String messageID = valueList.get(i++);

            ResponsePushMessageImpl pushMessage = new ResponsePushMessageImpl();

            //Topic 추가
            pushMessage.addTopic(topicType, topicID);

            //#5. Response Message ID 설정
            pushMessage.setMessageId(messageID);

            response.addMessage( pushMessage );

        }
        return response;
    }

    /**
     * XPushMessage 를 byte[] 의 형태의 Json 으로 파싱한다.
     * @param message
     * @return
     * @throws JsonGenerationException
     * @throws JsonMappingException
     * @throws IOException
     */
    private byte[] parseMessage(XPushMessage message) throws JsonGenerationException, JsonMappingException, IOException{
        // Non-PushMessage arguments throw ClassCastException; useProject chooses the field naming
        // of the JSON.
        PushMessage pushMessage = (PushMessage)message;
        return pushMessage.simpleParseToJson(useProject);
    }

    /**
     * json 의 이름을 project_id 의 이름을 사용하는 버전으로 변경 지시한다.
     * @param useProject
     */
    public void setUseProject(boolean useProject) {
        this.useProject = useProject;
    }

    /**
     * Only read in connect, so it must be called before connect to take effect.
     */
    public void setTcpNoDelay(boolean TCP_NODELAY){
        this.TCP_NODELAY = TCP_NODELAY;
    }

    /**
     * Returns the live channel. Writes made through it do not take this object's lock, so they can
     * interleave with sendPushMessage frames.
     */
    public SocketChannel getSocketChannel() {
        return socketChannel;
    }

    /**
     * TCP Socket read의 timeout 을 설정한다. 0 이하이면 timeout 을 설정하지 않는다.
     * @param timeout
     */
    public void setReadTimeout(int timeout) {
        // Stored for connect and for each reply-header read, and passed to ioUtil for body reads.
        // An open connection picks up the new value at its next reply-header read.
        this.readTimeout = timeout;
        ioUtil.setReadTimeout(timeout);
    }

}

package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.service.auth.AuthenticateException;
import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.Publishable;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.fw.service.publish.PublishableMessageSet;
import com.talrifen.xpush.fw.service.publish.TobePublishContainerFactoryService;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.message.XPMessageEOFException;
import com.talrifen.xpush.message.XPMessageFormatException;
import com.talrifen.xpush.message.XPMessageTimeoutException;
import com.talrifen.xpush.message.XPUtils;

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiPlatformPublisherDualChannelProtocolService extends ServiceBase implements PublishProtocol {
    
    /**
     * logger
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Paired with PUBLISH_CONTAINER_FACTORY in startService to build the fixed ServiceName of the
     * container factory, so that lookup does not depend on any setter.
     */
    private final String MANAGER_NAME = "PushServer";
    private final String LOG_SERVICE_NAME = "Log";
    private final String PUBLISH_CONTAINER_FACTORY = "PublishContainerFactory";

    /**
     * Authenticator
     */
    private ServiceName authenticatorServiceName = null;
    /**
     * Resolved from authenticatorServiceName only in startService; until the service is started it
     * is null and doAuthAction cannot authenticate a new control channel.
     */
    private Authenticator authenticator = null;
    
    /**
     * Session 유지 시간 (milli-second)
     */
    private long keepAlive = -1L;

    /**
     * 회사코드
     */
    private String companyCode;

    /**
     * util objects
     */
    private IOUtil ioUtil = new IOUtil();

    /**
     * for reference to parent
     */
    private ProtocolUser protocolUser;

    /**
     * container factory
     */
    private TobePublishContainerFactoryService containerFactoryService = null;
    
    /**
     * A value of -1 means buffering is off. The setters store only positive values, so the flush
     * thread runs only when both limits were configured. Each new servant gets a copy of both
     * values when it is created.
     */
    protected int bufferingMaxDelay = -1;
    protected int bufferingMaxCount = -1;

    /**
     * Bounds applied by the setters: the delay is clamped into 100..1000 and the count is capped
     * at 100.
     */
    private static final int BUFFERING_DELAY_LOW_LIMIT = 100;
    private static final int BUFFERING_DELAY_HIGH_LIMIT = 1000;
    private static final int BUFFERING_COUNT_HIGH_LIMIT = 100;
    
    /**
     * Stays null unless startService found both buffering limits positive.
     */
    private BufferingFlushThread bufferingFlushThread;
    
    /**
     * Passed as the timeout to every message read in analyze and to every write in sendMessage and
     * write. It is read at call time, so a change applies from the next call.
     */
    private int timeOut = 30000;

    public void setTimeOut(int time) {
        this.timeOut = time;
    }

    public int getTimeOut() {
        return this.timeOut;
    }

    public ServiceName getAuthenticatorServiceName() {
        return authenticatorServiceName;
    }

    public void setAuthenticatorServiceName(ServiceName authenticatorServiceName) {
        this.authenticatorServiceName = authenticatorServiceName;
    }

    /**
     * The separator and zero-read settings are stored in the shared IOUtil, which this class uses
     * only for session IDs and IP info.
     */
    public void setColumnSeparator(String separator) {
        ioUtil.setColumnSeparator(separator);
    }

    public String getColumnSeparator() {
        return ioUtil.getColumnSeparatorString();
    }

    public void setRowSeparator(String separator) {
        ioUtil.setRowSeparator(separator);
    }

    public String getRowSeparator() {
        return ioUtil.getRowSeparatorString();
    }

    /**
     * Read only when a new servant is built in doAuthAction, so a change affects servants created
     * afterwards.
     */
    public void setKeepAlive(long keepAlive) {
        this.keepAlive = keepAlive;
    }

    public long getKeepAlive() {
        return keepAlive;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getCompanyCode(String companyCode) {
        return this.companyCode;
    }
    public void setZeroReadMaxCount(int count) {
        ioUtil.setZeroReadMaxCount(count);
    }

    public int getZeroReadMaxCount() {
        return ioUtil.getZeroReadMaxCount();
    }

    public void setZeroReadSleepTime(long time) {
        ioUtil.setZeroReadSleepTime(time);
    }

    public long getZeroReadSleepTime() {
        return ioUtil.getZeroReadSleepTime();
    }
    
    /**
     * Zero or negative input is ignored and the previous value, -1 by default, stays in place.
     * Worked values: 50 becomes 100 with a warning, 5000 becomes 1000 with a warning, and 300 is
     * stored as given.
     */
    public void setBufferingMaxDelay(int bufferingMaxDelay) {
        if (bufferingMaxDelay <= 0) {
            return; 
        } else if (bufferingMaxDelay < BUFFERING_DELAY_LOW_LIMIT) {
            logger.warn("bufferingMaxDelay " + bufferingMaxDelay + " lower than low limit" + BUFFERING_DELAY_LOW_LIMIT + ". set as " + BUFFERING_DELAY_LOW_LIMIT);
            // The parameter itself is overwritten, so the single assignment after the branches
            // stores the clamped value.
            bufferingMaxDelay = BUFFERING_DELAY_LOW_LIMIT; 
        } else if (bufferingMaxDelay > BUFFERING_DELAY_HIGH_LIMIT) {
            logger.warn("bufferingMaxDelay " + bufferingMaxDelay + " larger than low limit" + BUFFERING_DELAY_HIGH_LIMIT + ". set as " + BUFFERING_DELAY_HIGH_LIMIT);
            bufferingMaxDelay = BUFFERING_DELAY_HIGH_LIMIT; 
        }
        this.bufferingMaxDelay = bufferingMaxDelay;
    }
    
    public int getBufferingMaxDealy() {
        return this.bufferingMaxDelay;
    }
    
    /**
     * Zero or negative input is ignored. Anything from 1 to 100 is stored as given, and for
     * example 250 is stored as 100 with a warning.
     */
    public void setBufferingMaxCount(int bufferingMaxCount) {
        if (bufferingMaxCount <= 0) {
            return;
        }
        if (bufferingMaxCount > BUFFERING_COUNT_HIGH_LIMIT) {
            logger.warn("bufferingMaxCount " + bufferingMaxCount + " larger than low limit" + BUFFERING_COUNT_HIGH_LIMIT + ". set as " + BUFFERING_COUNT_HIGH_LIMIT);
            bufferingMaxCount = BUFFERING_COUNT_HIGH_LIMIT;
        }
        this.bufferingMaxCount = bufferingMaxCount;
    }

    public int getBufferingMaxCount() {
        return this.bufferingMaxCount;
    }
    
    /**
     * Order matters here. A missing authenticator name fails with IllegalArgumentException before
     * any lookup, then both services are resolved, and only then can the flush thread start,
     * because it calls the container factory right away.
     */
    public void startService() throws Exception {
        // The field is set when it is declared, so a new IOUtil is made only if it was nulled.
        // Separators set before that would be lost.
        if (ioUtil == null) {
            ioUtil = new IOUtil();
        }
        
        if (authenticatorServiceName == null) {
            throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");
        }
        authenticator = (Authenticator) ServiceManagerFactory.getServiceObject(this.authenticatorServiceName);
        // The container factory is found under the fixed PushServer manager name, whatever the
        // configuration says. The flush thread depends on it.
        containerFactoryService = (TobePublishContainerFactoryService)ServiceManagerFactory.getServiceObject(new ServiceName(MANAGER_NAME, PUBLISH_CONTAINER_FACTORY));

        // Both limits must be positive; either left at -1 means no thread, and servants still
        // receive the -1 values.
        if (bufferingMaxDelay > 0 && bufferingMaxCount > 0) {
            bufferingFlushThread = new BufferingFlushThread();
            bufferingFlushThread.start();
        }
    }

    /**
     * Only clears the thread's running flag; the thread is neither interrupted nor joined, so it
     * can still make one more flush after its current sleep ends, up to bufferingMaxDelay later.
     */
    @Override
    public void stopService() throws Exception {
        if (bufferingFlushThread != null) {
            bufferingFlushThread.isRunning = false;
        }
    }
    /**
     * for reference to parent
     */
    public void setProtocolUser(ProtocolUser user) {
        // Must be set before either analyze runs: every servant lookup, registration and ejection
        // goes through it.
        this.protocolUser = user;
    }

    public ProtocolUser getProtocolUser() {
        return protocolUser;
    }

    @Override
    public void analyze(SocketChannel socketChannel) throws IOException, ProtocolMismatchException,
            MessageSendException, AnalyzeProcessException {

        // Computed before reading so the catch blocks can eject by it. It is the same derivation
        // used as a new servant's ID, so the ejection targets whatever was registered for this
        // socket.
        String id = ioUtil.createSessionID(socketChannel);

        // read message
        XPMessage xmsg = new XPMessage();
        try {
            // A result of 0 from readMessage is reported as a timeout. ProtocolMismatchException
            // is not caught by the handlers below, so no ejection happens on this path.
            if (xmsg.readMessage(socketChannel, timeOut) == 0) {
                throw new ProtocolMismatchException("timeout", new XPMessageTimeoutException());
            }
            logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : action=" + xmsg.getHeader().getActionString());
        } catch (XPMessageFormatException xe) {
            // Tries to tell the client the header was illegal, but drops any send failure so the
            // format error itself propagates. The servant is not ejected for a format error.
            try {
                sendHeaderFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_ILLEGAL_HEADER_STRING);
            } catch (MessageSendException mse) {
            }
            throw new ProtocolMismatchException(xe);
        } catch(XPMessageEOFException xeofe) {
            // End of stream ejects the session and is rethrown as a plain IOException, so callers
            // see a closed connection the same way as other I/O failures.
            protocolUser.ejectServant(id, "e=" + xeofe);
            throw new IOException("connection closed by remote");
        } catch (IOException ioe) {
            protocolUser.ejectServant(id, "e=" + ioe);
            throw ioe;
        } catch (RuntimeException re) {
            protocolUser.ejectServant(id, "e=" + re);
            throw re;
        } catch (Error err) {
            protocolUser.ejectServant(id, "e=" + err);
            throw err;
        }

        // Processing failures from here on also eject the session. That includes
        // AnalyzeProcessException thrown by doAuthAction after it has already sent an AUTH failure
        // reply.
        try {
            // protocol message setup
            xmsg.decompile();
            
            if (xmsg.getHeader().getAction() == com.talrifen.xpush.message.Constants.Action.AUTH) {
                doAuthAction(xmsg, socketChannel);
            }
        } catch (IOException ioe) {
            protocolUser.ejectServant(id, "e=" + ioe);
            throw ioe;
        } catch (AnalyzeProcessException ape) {
            protocolUser.ejectServant(id, "e=" + ape);
            throw ape;
        } catch (RuntimeException re) {
            protocolUser.ejectServant(id, "e=" + re);
            throw re;
        } catch (Error err) {
            protocolUser.ejectServant(id, "e=" + err);
            throw err;
        }

    }

    /**
     * Full dispatcher for an established connection. An action not listed below falls through with
     * no reply. The channel stays open and the key stays registered unless BYEC cancels it.
     */
    @Override
    public void analyze(SelectionKey key, SocketChannel socketChannel) throws IOException,
            ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

        String id = ioUtil.createSessionID(socketChannel);

        // read message
        XPMessage xmsg = new XPMessage();
        try {
            if (xmsg.readMessage(socketChannel, timeOut) == 0) {
                throw new ProtocolMismatchException("timeout", new XPMessageTimeoutException());
            }

            logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : action=" + xmsg.getHeader().getActionString());
            
        } catch (XPMessageFormatException xe) {
            try {
                sendHeaderFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_ILLEGAL_HEADER_STRING);
            } catch (MessageSendException mse) {
            }
            throw new ProtocolMismatchException(xe);
        } catch(XPMessageEOFException xeofe) {
            protocolUser.ejectServant(id, "e=" + xeofe);
            throw new IOException("connection closed by remote");
        } catch (IOException ioe) {
            protocolUser.ejectServant(id, "e=" + ioe);
            throw ioe;
        } catch (RuntimeException re) {
            protocolUser.ejectServant(id, "e=" + re);
            throw re;
        } catch (Error err) {
            protocolUser.ejectServant(id, "e=" + err);
            throw err;
        }

        try {
            // protocol message setup
            xmsg.decompile();
            
            if (xmsg.getHeader().getAction() == com.talrifen.xpush.message.Constants.Action.AUTH) {

                // This doAuthAction variant does not wake the container selector after attaching a
                // data channel.
                doAuthAction(xmsg, key, socketChannel);

            } else if (xmsg.getHeader().getAction() == com.talrifen.xpush.message.Constants.Action.ADDF) {

                doSubscribeAction(xmsg, socketChannel);

            } else if (xmsg.getHeader().getAction() == com.talrifen.xpush.message.Constants.Action.DELF) {

                doUnsubscribeAction(xmsg, socketChannel);

            } else if (xmsg.getHeader().getAction() == com.talrifen.xpush.message.Constants.Action.BYEC) {

                // Only BYEC receives the key, because it is the only action that cancels the
                // registration.
                doByeAction(socketChannel, key);

            } else if (xmsg.getHeader().getAction() == com.talrifen.xpush.message.Constants.Action.KEEP) {

                doKeepAliveAction(socketChannel);

            }
            // do not close
            // do not cancel selector
            
        } catch (IOException ioe) {
            protocolUser.ejectServant(id, "e=" + ioe);
            throw ioe;
        } catch (AnalyzeProcessException ape) {
            protocolUser.ejectServant(id, "e=" + ape);
            throw ape;
        } catch (RuntimeException re) {
            protocolUser.ejectServant(id, "e=" + re);
            throw re;
        } catch (Error err) {
            protocolUser.ejectServant(id, "e=" + err);
            throw err;
        }
    }

    /**
     * send HEAD_FAIL Message
     */
    protected void sendHeaderFail(SocketChannel socketChannel, String desc) throws MessageSendException {
        XPMessage xmsg = new XPMessage();
        xmsg.setAction(com.talrifen.xpush.message.Constants.Action.HEAD);
        XPMessageData xmData = new XPMessageData();
        xmData.addMessage(com.talrifen.xpush.message.Constants.RESULT_NG_STRING);
        xmData.addMessage(desc);
        xmData.compile();
        xmsg.addData(xmData);
        sendMessage(socketChannel, xmsg);
    }

    /**
     * analyze AUTH Message
     */
    protected void doAuthAction(XPMessage msg, SocketChannel socketChannel)
            throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {

        // The AUTH data record carries a client ID and a token. If no servant is found under the
        // token, the socket becomes a control channel. If one is found, the socket becomes that
        // servant's data channel. Example: socket A sends AUTH(user, password), is authenticated,
        // is registered under A's ID S and gets OK S back. Socket B then sends AUTH(user, S); the
        // lookup by S succeeds, so B is attached as the data channel and also gets OK S.
        logger.trace("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : new client connection");

        // get key
        XPMessageData xmData = msg.getDatas().get(0);
        // Exactly two fields are required, client ID then token; any other count gets an
        // illegal-data HEAD reply before the mismatch is thrown.
        if (xmData != null && xmData.getMessages().size() == 2) {
            // ok
        } else {
            sendHeaderFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_ILLEGAL_DATA_STRING);
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }

        String clientId = xmData.getMessages().get(0);
        String authToken = xmData.getMessages().get(1);

        String sessionId = null; 
        logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : id=" + clientId);

        MiPlatformPublisherServant servant = null;
        UserProfile userProfile = null;
        /**
         * control/data channel 순서와 무관하게 다음과 같이 인증 및 channel 생성
         * Map에 조회되면 data channel 
         * Map에 없으면  control channel 
         * 
         * control/data channel의 구분은? authToken을 키로 servant 조회
         */
        servant = (MiPlatformPublisherServant) protocolUser.findServant(authToken.toString());
        // Not found under the token, so this is a control channel. A servant already registered
        // under this socket's own ID is treated as a reconnect: its ID is reused and no
        // authentication is done.
        if (servant == null) {
            sessionId = ioUtil.createSessionID(socketChannel);
            // 저장되어있으면 재접속으로 간주
            servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);
            if(servant == null) {
                try {
                    // A null profile is only logged; a servant is still created and registered
                    // with that null profile.
                    userProfile = authenticator.authenticate(clientId.toString(), authToken.toString());
                    if (userProfile == null) {
                        logger.warn("publisher(" + ioUtil.getIpInfo(socketChannel) 
                                + ") : userProfile by authenticator is null");
                    }
                } catch(AuthenticateException aue) {
                    logger.warn("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : auth failed. id=" + clientId);
                    // The failure reply is sent before throwing, so the client learns the reason.
                    // analyze then ejects under the socket's ID.
                    sendAuthFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_AUTH_FAIL_STRING); 
                    throw new AnalyzeProcessException(aue);
                } catch(AuthenticateSystemException asie) { 
                    logger.error("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : auth system error", asie);
                    sendAuthFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                    throw new AnalyzeProcessException(asie);
                } 

                // create user
                servant = new MiPlatformPublisherServant(socketChannel, authenticator, userProfile, keepAlive);
                
                servant.setId(sessionId);
                servant.setBufferingMaxDelay(bufferingMaxDelay);
                servant.setBufferingMaxCount(bufferingMaxCount);
                
                // A false result is treated as the container being full: a connection-limited AUTH
                // reply is sent and the new servant is not kept.
                if (!protocolUser.entryServant(servant)) {
                    // container limitation
                    logger.warn("protocolUser : container is full");
                    sendAuthFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_CONNECTION_LIMITED_STRING);
                    throw new AnalyzeProcessException("Could not entry : " + sessionId);
                }
                logger.debug("publisher(" + servant.getAllIpInfo() + ") : auth success");
                
                logger.debug("publisher(" + servant.getAllIpInfo() + ") : control channel created with servant Id " + sessionId);
            } else {
                // Reconnect case: the reply carries the ID the servant already has.
                sessionId = servant.getId();
            }
        }
        /*
         * add data channel 
         */
        else {
            // the data channel is attached only for the user who owns the session
            if (!clientId.equals(servant.getUserProfile().getId())) {
                sendAuthFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_AUTH_FAIL_STRING);
                throw new AnalyzeProcessException("Not the session's user : " + clientId);
            }
            // The token is the ID the servant was found under, so the reply echoes the session ID
            // the control channel received.
            sessionId = authToken.toString();
            // After attaching the data socket, this variant wakes the container's selector so the
            // new channel can be registered with it.
            servant.setDataSocketChannel(socketChannel);
            
            // for REGISTER 
            servant.getContainer().executeSelectorWakeup(); 

            logger.debug("publisher(" + servant.getAllIpInfo() + ") : data channel created for servantId " + authToken + ". control channel is " + servant.getIpInfo()); 
        }

        // send AUTH_OK
        sendAuthOk(socketChannel, new String(sessionId));
    }
    
    /**
     * Same flow as the variant above, including the reconnect and ownership checks. The key is not
     * read, and after attaching a data channel it does not wake the container's selector.
     */
    protected void doAuthAction(XPMessage msg, SelectionKey key, SocketChannel socketChannel)
            throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {

        logger.trace("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : new client connection");

        // get key
        XPMessageData xmData = msg.getDatas().get(0);
        if (xmData != null && xmData.getMessages().size() == 2) {
            // ok
        } else {
            sendHeaderFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_ILLEGAL_DATA_STRING);
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }

        String clientId = xmData.getMessages().get(0);
        String authToken = xmData.getMessages().get(1);

        String sessionId = null; 
        logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : id=" + clientId);

        MiPlatformPublisherServant servant = null;
        UserProfile userProfile = null;
        /**
         * control/data channel 순서와 무관하게 다음과 같이 인증 및 channel 생성
         * Map에 조회되면 data channel 
         * Map에 없으면  control channel 
         * 
         * control/data channel의 구분은? authToken을 키로 servant 조회
         */
        servant = (MiPlatformPublisherServant) protocolUser.findServant(authToken.toString());
        // Control-channel path: the session ID comes from this socket, the same way analyze
        // derives the ID it would eject.
        if (servant == null) {
            sessionId = ioUtil.createSessionID(socketChannel);
            // 저장되어있으면 재접속으로 간주
            servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);
            if(servant == null) {
                try {
                    userProfile = authenticator.authenticate(clientId.toString(), authToken.toString());
                    if (userProfile == null) {
                        logger.warn("publisher(" + ioUtil.getIpInfo(socketChannel) 
                                + ") : userProfile by authenticator is null");
                    }
                } catch(AuthenticateException aue) {
                    logger.warn("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : auth failed. id=" + clientId);
                    sendAuthFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_AUTH_FAIL_STRING); 
                    throw new AnalyzeProcessException(aue);
                } catch(AuthenticateSystemException asie) { 
                    logger.error("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : auth system error", asie);
                    sendAuthFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                    throw new AnalyzeProcessException(asie);
                } 

                // create user
                servant = new MiPlatformPublisherServant(socketChannel, authenticator, userProfile, keepAlive);
                
                servant.setId(sessionId);
                servant.setBufferingMaxDelay(bufferingMaxDelay);
                servant.setBufferingMaxCount(bufferingMaxCount);
                
                // On refusal the client gets the connection-limited reason before
                // AnalyzeProcessException makes analyze eject this socket's ID.
                if (!protocolUser.entryServant(servant)) {
                    // container limitation
                    logger.warn("protocolUser : container is full");
                    sendAuthFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_CONNECTION_LIMITED_STRING);
                    throw new AnalyzeProcessException("Could not entry : " + sessionId);
                }
                logger.debug("publisher(" + servant.getAllIpInfo() + ") : auth success");
                
                logger.debug("publisher(" + servant.getAllIpInfo() + ") : control channel created with servant Id " + sessionId);
            } else {
                sessionId = servant.getId();
            }
        }
        /*
         * add data channel 
         */
        else {
            // the data channel is attached only for the user who owns the session
            if (!clientId.equals(servant.getUserProfile().getId())) {
                sendAuthFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_AUTH_FAIL_STRING);
                throw new AnalyzeProcessException("Not the session's user : " + clientId);
            }
            // The token equals the found servant's ID, so the control and data channels share one
            // session ID in the reply.
            sessionId = authToken.toString();
            servant.setDataSocketChannel(socketChannel);
            logger.debug("publisher(" + servant.getAllIpInfo() + ") : data channel created for servantId " + authToken + ". control channel is " + servant.getIpInfo()); 
        }

        // send AUTH_OK
        sendAuthOk(socketChannel, new String(sessionId));
    }
    
    /**
     * send AUTH_FAIL Message
     */
    protected void sendAuthFail(SocketChannel socketChannel, String desc) throws MessageSendException {
        // AUTH reply with NG and a reason, used for bad credentials, authentication system errors,
        // a full container and a token owned by another user.
        XPMessage xmsg = new XPMessage();
        xmsg.setAction(com.talrifen.xpush.message.Constants.Action.AUTH);
        XPMessageData xmData = new XPMessageData();
        xmData.addMessage(com.talrifen.xpush.message.Constants.RESULT_NG_STRING);
        xmData.addMessage(desc);
        xmData.compile();
        xmsg.addData(xmData);
        sendMessage(socketChannel, xmsg);
    }

    /**
     * send AUTH_OK Message
     */
    protected void sendAuthOk(SocketChannel socketChannel, String sessionId) throws MessageSendException {
        // AUTH reply with OK and the session ID. A later socket that sends this value as its token
        // is matched by findServant and becomes the data channel.
        XPMessage xmsg = new XPMessage();
        xmsg.setAction(com.talrifen.xpush.message.Constants.Action.AUTH);
        XPMessageData xmData = new XPMessageData();
        xmData.addMessage(com.talrifen.xpush.message.Constants.RESULT_OK_STRING);
        xmData.addMessage(sessionId);
        xmData.compile();
        xmsg.addData(xmData);
        sendMessage(socketChannel, xmsg);
    }

    /**
     * analyze ADDF Message
     */
    protected void doSubscribeAction(XPMessage msg, SocketChannel socketChannel) throws IOException,
            ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

        // get key
        XPMessageData xmData = msg.getDatas().get(0);
        // The first field is the message type and every following field is a message ID, so at
        // least one ID is required.
        if (xmData != null && xmData.getMessages().size() >= 2) {
            // ok
        } else {
            sendHeaderFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_ILLEGAL_DATA_STRING);
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }

        // The servant is found by this socket's ID, so only a socket a servant was registered
        // under, the control channel, can change subscriptions.
        String id = ioUtil.createSessionID(socketChannel);

        MiPlatformPublisherServant servant = (MiPlatformPublisherServant) this.protocolUser.findServant(id);
        if (servant == null) {
            // An unknown session gets an ADDF NG reply, and the thrown AnalyzeProcessException
            // then makes analyze eject by the same ID.
            sendAddFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_NO_SESSION_STRING);
            throw new AnalyzeProcessException("No session : " + id);
        }

        List<String> msgList = xmData.getMessages();
        String messageType = msgList.get(0);
        // Example: fields ["news", "a", "b"] give type "news" and IDs [a, b], so the list is sized
        // to the field count minus one.
        List<String> messageIds = new ArrayList<String>(msgList.size() - 1);
        for (int i = 1; i < msgList.size(); i++) {
            messageIds.add(msgList.get(i));
            logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : topic subscribed (" 
                    + messageType + "," + msgList.get(i) + ")");
        }

        // Each subscription also refreshes the servant's keep-alive, so subscribing counts as
        // activity.
        servant.addMessageId(messageType, messageIds);
        servant.keepAlive();

        // send ADDF_OK
        sendAddOk(socketChannel);
    }

    /**
     * send ADDF_FAIL Message
     */
    protected void sendAddFail(SocketChannel socketChannel, String desc) throws MessageSendException {
        // ADDF reply with NG and a reason; the only reason sent here is no-session.
        XPMessage xmsg = new XPMessage();
        xmsg.setAction(com.talrifen.xpush.message.Constants.Action.ADDF);
        XPMessageData xmData = new XPMessageData();
        xmData.addMessage(com.talrifen.xpush.message.Constants.RESULT_NG_STRING);
        xmData.addMessage(desc);
        xmData.compile();
        xmsg.addData(xmData);
        sendMessage(socketChannel, xmsg);
    }

    /**
     * send ADDF_OK Message
     */
    protected void sendAddOk(SocketChannel socketChannel) throws MessageSendException {
        // ADDF success carries only the OK result, without the subscribed IDs.
        XPMessage xmsg = new XPMessage();
        xmsg.setAction(com.talrifen.xpush.message.Constants.Action.ADDF);
        XPMessageData xmData = new XPMessageData();
        xmData.addMessage(com.talrifen.xpush.message.Constants.RESULT_OK_STRING);
        xmData.compile();
        xmsg.addData(xmData);
        sendMessage(socketChannel, xmsg);
    }

    /**
     * analyze DELF Message
     */
    protected void doUnsubscribeAction(XPMessage msg, SocketChannel socketChannel) throws IOException,
            ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

        // get key
        XPMessageData xmData = msg.getDatas().get(0);
        // Same field layout as ADDF: a type, then one or more IDs to remove.
        if (xmData != null && xmData.getMessages().size() >= 2) {
            // ok
        } else {
            sendHeaderFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_ILLEGAL_DATA_STRING);
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }

        // Looked up by this socket's ID, so removal also works only from the socket the servant
        // was registered under.
        String id = ioUtil.createSessionID(socketChannel);

        MiPlatformPublisherServant servant = (MiPlatformPublisherServant) this.protocolUser.findServant(id);
        if (servant == null) {
            sendDelFail(socketChannel, com.talrifen.xpush.message.Constants.RESPONSE_NO_SESSION_STRING);
            throw new AnalyzeProcessException("No session : " + id);
        }

        List<String> msgList = xmData.getMessages();
        String messageType = msgList.get(0);
        List<String> messageIds = new ArrayList<String>(msgList.size() - 1);
        for (int i = 1; i < msgList.size(); i++) {
            messageIds.add(msgList.get(i));
            logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : topic unsubscribed (" 
                    + messageType + "," + msgList.get(i) + ")");
        }

        // Removal refreshes the keep-alive as well, so it too counts as activity.
        servant.removeKey(messageType, messageIds);
        servant.keepAlive();

        // send DELF_OK
        sendDelOk(socketChannel);
    }

    /**
     * send DELF_FAIL Message
     */
    protected void sendDelFail(SocketChannel socketChannel, String desc) throws MessageSendException {
        // DELF reply with NG and a reason, mirroring sendAddFail.
        XPMessage xmsg = new XPMessage();
        xmsg.setAction(com.talrifen.xpush.message.Constants.Action.DELF);
        XPMessageData xmData = new XPMessageData();
        xmData.addMessage(com.talrifen.xpush.message.Constants.RESULT_NG_STRING);
        xmData.addMessage(desc);
        xmData.compile();
        xmsg.addData(xmData);
        sendMessage(socketChannel, xmsg);
    }

    /**
     * send DELF_OK Message
     */
    protected void sendDelOk(SocketChannel socketChannel) throws MessageSendException {
        // DELF success carries only the OK result.
        XPMessage xmsg = new XPMessage();
        xmsg.setAction(com.talrifen.xpush.message.Constants.Action.DELF);
        XPMessageData xmData = new XPMessageData();
        xmData.addMessage(com.talrifen.xpush.message.Constants.RESULT_OK_STRING);
        xmData.compile();
        xmsg.addData(xmData);
        sendMessage(socketChannel, xmsg);
    }

    /**
     * analyze BYEC Message
     */
    protected void doByeAction(SocketChannel socketChannel, SelectionKey key) throws IOException,
            ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

        // An unknown session returns quietly, with no reply and no key cancellation, so the socket
        // stays registered.
        String id = ioUtil.createSessionID(socketChannel);
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant) this.protocolUser.findServant(id);
        if (servant == null) {
            // do nothing here
            return;
        }

        // eject user
        protocolUser.ejectServant(id);

        // cancel selector (selection key)
        key.cancel();
    }

    /**
     * analyze KEEP Message
     */
    protected void doKeepAliveAction(SocketChannel socketChannel) throws IOException, ProtocolMismatchException,
            MessageSendException, AnalyzeProcessException {

        // get key
        String id = ioUtil.createSessionID(socketChannel);

        // An unknown session sends no reply; the exception makes analyze eject this ID and
        // rethrow.
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant) this.protocolUser.findServant(id);
        if (servant == null) {
            throw new AnalyzeProcessException("No session : " + id);
        }
        // The refresh happens before the reply is sent, so a failed send still leaves the
        // session's keep-alive refreshed.
        servant.keepAlive();

        // send KEEP_OK
        sendKeepOk(socketChannel);
    }

    /**
     * send KEEP_OK Message
     */
    protected void sendKeepOk(SocketChannel socketChannel) throws MessageSendException {
        // The KEEP acknowledgement has no data record, only the action.
        XPMessage xmsg = new XPMessage();
        xmsg.setAction(com.talrifen.xpush.message.Constants.Action.KEEP);
        sendMessage(socketChannel, xmsg);
    }

    /**
     * 메시지를 소켓채널로 전송한다.
     * 
     * <pre>
     * timeout을 지정하여 메시지를 전송한다.
     * </pre>
     * 
     * @param socketChannel 소켓채널
     * @param msgType 응답메시지의 타입
     * @param sMsg 응답메시지
     */
    protected void writeMessage(SocketChannel socketChannel, String msgType, String sMsg) throws MessageSendException {
        // Delegates to the public String form, which builds a single-field record.
        sendMessage(socketChannel, msgType, sMsg);
    }

    /**
     * 메시지를 소켓채널로 전송한다.
     * 
     * <pre>
     * timeout을 지정하여 메시지를 전송한다.
     * </pre>
     * 
     * @param socketChannel 소켓채널
     * @param msg 응답메시지
     */
    protected void sendMessage(SocketChannel channel, XPMessage msg) throws MessageSendException {
        // TYPE, PUSH and DATA messages are written with writeMessage2 and every other action with
        // writeMessage3. A negative size means end of stream. Format and I/O errors are wrapped as
        // MessageSendException, so callers handle a single exception type.
        try {
            long size;
            if (msg.getHeader().getAction() == com.talrifen.xpush.message.Constants.Action.TYPE ||
                    msg.getHeader().getAction() == com.talrifen.xpush.message.Constants.Action.PUSH ||
                    msg.getHeader().getAction() == com.talrifen.xpush.message.Constants.Action.DATA) {
                size = XPMessage.writeMessage2(channel, msg, this.timeOut);
            } else {
                size = XPMessage.writeMessage3(channel, msg, this.timeOut);
            }
            if (size < 0) {
                throw new MessageSendException(new XPMessageEOFException("end of stream"));
            }
        } catch (XPMessageFormatException xe) {
            throw new MessageSendException(xe);
        } catch (IOException ioe) {
            throw new MessageSendException(ioe);
        }
    }
    
    /**
     * With a null action the message becomes a KEEP. A PublishableMessage adds its one data
     * record, a PublishableMessageSet adds each member's record in iteration order, and any other
     * Publishable adds none.
     */
    public void sendMessage(SocketChannel socketChannel, String action, Publishable publishable) throws MessageSendException {

        if (socketChannel == null) {
            logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : socket channel is null");
            // Checked first, before any message is built.
            throw new MessageSendException("null socket channel");
        }

        XPMessage xmsg = null;
        if (action != null) {
            xmsg = new XPMessage(action);
        } else {
            xmsg = new XPMessage();
            xmsg.setAction(Constants.Action.KEEP);
        }
        
        if (publishable != null) {
            if (publishable instanceof PublishableMessage) {
                xmsg.addData(((PublishableMessage) publishable).getData());
            } else if (publishable instanceof PublishableMessageSet) {
                for (PublishableMessage pmsg : ((PublishableMessageSet) publishable).getPublishableMessages()) {
                    xmsg.addData(pmsg.getData());
                }
            }
        }
            
        sendMessage(socketChannel, xmsg);
    }
    
    @Override
    public void sendMessage(Object channel, Object content) throws MessageSendException { 
    }

    /**
     * The content must be an Object[] whose element 0 is the action string; element 1, if present
     * and non-null, may be a Publishable. Example: ["someType", a message whose data action is
     * PUSH] is sent as PUSH and therefore through writeMessage2, while a PublishableMessageSet
     * keeps element 0 as its action.
     */
    @Override
    public void sendMessage(SocketChannel socketChannel, Object content) throws MessageSendException {
        Object[] contents = (Object[]) content;
        String action = (String) contents[0];
        Publishable publishable = null;
        if (contents.length >= 2 && contents[1] != null) {
            // A non-null element 1 that is not a Publishable is ignored, so only the action is
            // sent.
            if (contents[1] instanceof Publishable) {
                publishable = (Publishable) contents[1]; 
            }
            // element 0 of a servant's publish is the topic type: the action is the message's
            if (publishable instanceof PublishableMessage) {
                XPMessageData data = ((PublishableMessage) publishable).getData();
                action = data.getActionString(data.getAction());
            }
        } else {
            publishable = null;
        }
        sendMessage(socketChannel, action, publishable);
    }

    /**
     * A null sMsg sends the action with no data record; otherwise the record holds that one
     * string.
     */
    public void sendMessage(SocketChannel socketChannel, String msgType, String sMsg) throws MessageSendException {
        XPMessage xmsg = new XPMessage(msgType);
        XPMessageData xmData = new XPMessageData();
        if (sMsg != null) {
            xmData.addMessage(sMsg);
            xmData.compile();
            xmsg.addData(xmData);
        }
        sendMessage(socketChannel, xmsg);
    }

    @Override
    public void sendReliabiltyMessage(SocketChannel socketChannel, Object content) throws MessageSendException {
        // do nothing
    }

    @Override
    public void sendReliabiltyMessage(Channel channel, Object content) throws MessageSendException { 
        // do nothing
    }

    @Override
    public void sendMessage(boolean isRuntime, Object channel, Object content) throws MessageSendException {
        // do nothing
    }

    @Override
    public void sendReliabiltyMessage(boolean isRuntime, Channel channel, Object content) throws MessageSendException {
        // do nothing
    }

    /**
     * Writes the string's raw bytes in the platform default charset with no message framing, using
     * the same timeout and end-of-stream rule as sendMessage.
     */
    @Override
    public void write(SocketChannel socketChannel, String msg) throws MessageSendException {
        if (socketChannel == null) {
            logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : socket channel is null");
            throw new MessageSendException("null socket channel");
        }
        try {
            // A negative count from XPUtils.write is taken as end of stream and reported as
            // XPMessageEOFException.
            int size = XPUtils.write(socketChannel, ByteBuffer.wrap(msg.getBytes()), this.timeOut);
            if (size < 0) {
                throw new MessageSendException(new XPMessageEOFException("end of stream"));
            }
        } catch (IOException ioe) {
            throw new MessageSendException(ioe);
        }
    }

    /**
     * Runs until isRunning is cleared. The flag is volatile, so the write from stopService or
     * stopRunning is seen by this thread.
     */
    public class BufferingFlushThread extends Thread {
        private volatile boolean isRunning = true;
        public void stopRunning() {
            this.isRunning = false;
        }
        public void run() {
            // startService starts the thread only when the delay is positive.
            if (bufferingMaxDelay < 0) {
                return;
            }
            while(isRunning) {
                try {
                    // The flush comes before the sleep, so the first flush happens as soon as the
                    // thread starts, then about every bufferingMaxDelay. An interrupt only cuts
                    // the sleep short; the flag alone ends the loop.
                    containerFactoryService.flushServantBuffer(); 
                    sleep(bufferingMaxDelay);
                } catch (InterruptedException ie) { 
                }
            }
        }
    }
}

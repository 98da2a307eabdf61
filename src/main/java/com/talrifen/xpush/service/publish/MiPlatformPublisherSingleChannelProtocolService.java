/*
 * Runs one side of a publish protocol over NIO socket channels. It reads a framed XPMessage from
 * each channel and decodes it, then dispatches on the header action: AUTH authenticates and
 * registers a servant with the ProtocolUser; ADDF and DELF add or remove subscribed message ids;
 * BYEC ejects the servant; KEEP refreshes it. Replies and published data are serialized by
 * toByteBuffer and written with the configured timeout, mostly while holding the channel's
 * monitor. The channel's session id, derived by IOUtil, is the key for every servant lookup.
 * startService must run before analyze so the authenticator and container factory are resolved,
 * and the buffering settings must be set before it for the periodic flush thread to start.
 */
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
import com.talrifen.xpush.message.XPMessageHeader;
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

public class MiPlatformPublisherSingleChannelProtocolService extends ServiceBase implements PublishProtocol{
    
    /**
     * Logger keyed to the runtime class, so a subclass logs under its own name.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    
    /**
     * MANAGER_NAME and PUBLISH_CONTAINER_FACTORY together form the ServiceName that startService
     * resolves to the container factory.
     */
    private final String MANAGER_NAME = "PushServer";
    
    private final String LOG_SERVICE_NAME = "Log";
    
    private final String PUBLISH_CONTAINER_FACTORY = "PublishContainerFactory";
    
    /**
     * Required: startService throws IllegalArgumentException when this is null, before it looks up
     * any other service.
     */
    private ServiceName authenticatorServiceName;
    private Authenticator authenticator;    
    /**
     * Passed unchanged into each servant created at AUTH, so a change affects only servants
     * authenticated afterwards.
     */
    private long keepAlive = -1;
    /**
     * Only stored and returned by the accessors in this class.
     */
    private String companyCode;
    /**
     * Built at field initialisation, so the separator and zero-read setters can be called before
     * startService; it also derives the session id used as the servant key.
     */
    private IOUtil ioUtil = new IOUtil();
    
    /**
     * Registry of servants; analyze and every action handler find, enter and eject servants
     * through it, so it must be set before the first analyze.
     */
    private ProtocolUser protocolUser;
    
    /**
     * Resolved in startService and used only by the flush thread to flush all servant buffers.
     */
    private TobePublishContainerFactoryService containerFactoryService = null;
    
    /**
     * Flush interval in milliseconds for the flush thread, also copied into each new servant; -1
     * means buffering is off, and any positive value set through the setter lies in 100..1000.
     */
    protected int bufferingMaxDelay = -1;

    /**
     * Copied into each new servant; -1 means unset, and any positive value set through the setter
     * is at most 100.
     */
    protected int bufferingMaxCount = -1;
    
    /**
     * Clamping bounds used by the two buffering setters; the count has no lower bound other than
     * being positive.
     */
    private final static int BUFFERING_DELAY_LOW_LIMIT = 100;
    
    private final static int BUFFERING_DELAY_HIGH_LIMIT = 1000;
    
    private final static int BUFFERING_COUNT_HIGH_LIMIT = 100;
    /**
     * Created only when both buffering values are positive at startService time.
     */
    private BufferingFlushThread bufferingFlushThread;
    
    /** Timeout for socket reads and writes.*/
    private int timeOut = 30000;    
     
    /**
     * The field is read on every read and write, so a change applies to the next I/O call.
     */
    public void setTimeOut(int time) { timeOut = time;   }    
    public int getTimeOut() { return timeOut;   }
     
    public ServiceName getAuthenticatorServiceName() {
        return authenticatorServiceName;
    }
    
    public void setAuthenticatorServiceName(ServiceName name) {
        authenticatorServiceName = name;
    }
    
    /**
     * Delegates to ioUtil, which keeps the separator strings.
     */
    public void setColumnSeparator(String separator){
        ioUtil.setColumnSeparator(separator);
    }
    
    public String getColumnSeparator(){
        return ioUtil.getColumnSeparatorString();
    }
    
    public void setRowSeparator(String separator){
        ioUtil.setRowSeparator(separator);
    }
    
    public String getRowSeparator(){
        return ioUtil.getRowSeparatorString();
    }

    /**
     * Has no effect on servants already registered.
     */
    public void setKeepAlive(long keepAlive) {
        this.keepAlive = keepAlive;
    }
    
    public long getKeepAlive() {
        return keepAlive;
    }
    
    public void setCompanyCode(String companyCode){
        this.companyCode = companyCode;
    }    
    public String getCompanyCode(String companyCode){
        return this.companyCode;
    }
    
    /**
     * Forwarded to ioUtil.
     */
    public void setZeroReadMaxCount(int zeroReadMaxCount){
        ioUtil.setZeroReadMaxCount(zeroReadMaxCount);
    }
    
    public int getZeroReadMaxCount(){
        return ioUtil.getZeroReadMaxCount();
    }
    
    public void setZeroReadSleepTime(long zeroReadSleepTime){
        ioUtil.setZeroReadSleepTime(zeroReadSleepTime);
    }
    
    public long getZeroReadSleepTime(){
        return ioUtil.getZeroReadSleepTime();
    }
    
    /**
     * Non-positive values are ignored, so the field keeps its previous value (initially -1).
     * Example: 50 is raised to 100 with a warning, 5000 is cut to 1000, and 300 is stored as is.
     */
    public void setBufferingMaxDelay(int bufferingMaxDelay) {
        if (bufferingMaxDelay <= 0) {
            return;
        }

        // Clamps the parameter itself, so the single assignment below stores the adjusted value.
        if (bufferingMaxDelay < BUFFERING_DELAY_LOW_LIMIT) {
            logger.warn("bufferingMaxDelay " + bufferingMaxDelay + " lower than low limit" + BUFFERING_DELAY_LOW_LIMIT + ". set as " + BUFFERING_DELAY_LOW_LIMIT);
            bufferingMaxDelay = BUFFERING_DELAY_LOW_LIMIT;
        } else if (bufferingMaxDelay > BUFFERING_DELAY_HIGH_LIMIT) {
            logger.warn("bufferingMaxDelay " + bufferingMaxDelay + " larger than low limit" + BUFFERING_DELAY_HIGH_LIMIT + ". set as " + BUFFERING_DELAY_HIGH_LIMIT);
            bufferingMaxDelay = BUFFERING_DELAY_HIGH_LIMIT;
        }

        this.bufferingMaxDelay = bufferingMaxDelay;
    }

    public int getBufferingMaxDealy() {
        return bufferingMaxDelay;
    }

    /**
     * Non-positive values are ignored; values above 100 are cut to 100 with a warning. Example:
     * 250 stores 100, and 40 stores 40.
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
        return bufferingMaxCount;
    }


    /**
     * Resolves the authenticator and the container factory through ServiceManagerFactory, then
     * starts the flush thread if buffering is configured.
     */
    public void startService() throws Exception{
        
        // Rebuilds ioUtil only if it is null, so separators set earlier on the existing instance
        // are kept.
        if (ioUtil == null) {
            ioUtil = new IOUtil();
        }
        
        if(authenticatorServiceName == null){
            throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");
        }
        
        // The name is taken from the authenticatorServiceName property; doAuthAction calls the
        // resolved service for each new session.
        authenticator =  (Authenticator)ServiceManagerFactory.getServiceObject(authenticatorServiceName);
        
        // Looked up under the fixed manager and service names, not a configurable property.
        containerFactoryService = (TobePublishContainerFactoryService)ServiceManagerFactory.getServiceObject(new ServiceName(MANAGER_NAME,PUBLISH_CONTAINER_FACTORY));

        // Both settings must be positive; with only one set, no periodic flush runs.
        if(bufferingMaxDelay > 0 && bufferingMaxCount > 0) {
            bufferingFlushThread = new BufferingFlushThread();
            bufferingFlushThread.start();
        }
    }
    
    /**
     * Only clears the running flag without interrupting, so the thread leaves its loop after its
     * current flush and sleep complete.
     */
    public void stopService() throws Exception{
        if(bufferingFlushThread != null){
            bufferingFlushThread.isRunning = false;
        }
    }

    public void setProtocolUser(ProtocolUser protocolUser) {
        this.protocolUser = protocolUser;
    }
    
    public ProtocolUser getProtocolUser() {
        return protocolUser;
    }


    /**
     * Derives the session id from the channel and returns the servant's closing flag. It returns
     * false when no id can be derived or no servant is registered, so unauthenticated channels are
     * still processed.
     */
    protected boolean closing(SocketChannel ch) {
        String servantId = ioUtil.createSessionID(ch);
        if (servantId == null) {
            return false;
        }
        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(servantId);
        if (servant == null) {
            return false;
        }
        return servant.closing.get();
    }
    
    /**
     * ProtocolProvider로 부터 전달된 소켓으로 부터 메시지를 읽어 메시지 포멧을 체크하여 메시지를 분석한다.
     * @param socketChannel
     * @throws IOException
     * @throws ProtocolMismatchException
     * @throws MessageSendException
     * @throws AnalyzeProcessException 
     */
    public void analyze(SocketChannel socketChannel) throws IOException , ProtocolMismatchException , MessageSendException , AnalyzeProcessException {
        
        // A channel whose servant is closing is skipped without reading, leaving its bytes for a
        // later call.
        if (closing(socketChannel)) {
            return;
        }

        // Computed before the read so every catch block below can eject the servant by the same
        // key.
        String sessionId = ioUtil.createSessionID(socketChannel);

        XPMessage message = new XPMessage();
        try {
            try {
                    // A zero return from readMessage is taken as a timeout and reported as a
                    // protocol mismatch.
                    if(message.readMessage(socketChannel, timeOut) == 0){ throw new ProtocolMismatchException("timeout" , new XPMessageTimeoutException()); }
                    logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : action=" + message.getHeader().getActionString());
            } catch (XPMessageFormatException e){
                try{
                    sendHeaderFail (socketChannel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
                }catch(MessageSendException se){}
                throw new ProtocolMismatchException(e);
            } catch (XPMessageEOFException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw new IOException("connection closed by remote");
            } catch (IOException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (RuntimeException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (Error e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (Throwable e) {
                throw e;
            }
            try {
                // Parses the raw bytes into header and data records; the version and action checks
                // below depend on it.
                message.decompile();

                // This overload accepts only version 1; any other version gets an AUTH NG reply
                // written by sendAuthFailVersion2, and the method returns normally without
                // ejecting.
                if (message.getVersion() != 1) {
                    sendAuthFailVersion2(socketChannel, Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING);
                    logger.warn("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : Bad Version=" + message.getVersion() + "(" + Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING + ")");
                    return;
                }

                // Only AUTH is acted on here; any other action is read, decoded and then dropped
                // without a reply.
                if(message.getHeader().getAction() == Constants.Action.AUTH){
                    doAuthAction(message , socketChannel);
                    return;
                } 

            } catch (IOException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (AnalyzeProcessException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (RuntimeException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (Error e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (Throwable e) {
                throw e;
            }
        } catch (Throwable e) {
            throw e;
        }
    }
    
    /**
     * ProtocolProvider로 부터 전달된 소켓으로 부터 메시지를 읽어 메시지 포멧을 체크하여 메시지를 분석한다.
     * @param selectionKey
     * @param socketChannel
     * @throws IOException
     * @throws ProtocolMismatchException
     * @throws MessageSendException
     * @throws AnalyzeProcessException 
     */
    public void analyze(SelectionKey selectionKey , SocketChannel socketChannel) throws IOException , ProtocolMismatchException , MessageSendException , AnalyzeProcessException {
        
        // The selector-based entry point; unlike the one-argument overload it performs no version
        // check and dispatches every known action.
        if (closing(socketChannel)) {
            return;
        }

        String sessionId = ioUtil.createSessionID(socketChannel);

        XPMessage message = new XPMessage();
        try {
            try {
            	// The read is done under the channel's monitor, the same lock the reply senders
            	// hold, so a read does not run while a reply is being written to this channel.
            	synchronized(socketChannel) {
            		if(message.readMessage(socketChannel, timeOut) == 0){ throw new ProtocolMismatchException("timeout" , new XPMessageTimeoutException()); }
            	}
                logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : action=" + message.getHeader().getActionString());
            } catch (XPMessageFormatException e){
                try{
                    sendHeaderFail (socketChannel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
                }catch(MessageSendException se){}
                throw new ProtocolMismatchException(e);
            } catch (XPMessageEOFException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw new IOException("connection closed by remote");
            } catch (IOException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (RuntimeException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (Error e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (Throwable e) {
                throw e;
            }
        
            try {
                // Decoding runs outside the lock because it only touches the local message.
                message.decompile();

                // Dispatches on the action code; an action matching none of these branches is
                // ignored without a reply.
                if(message.getHeader().getAction() == Constants.Action.AUTH){
                    doAuthAction(message , selectionKey ,socketChannel);
                }else if(message.getHeader().getAction() == Constants.Action.ADDF){
                    doSubscribeAction(message , socketChannel);
                }else if(message.getHeader().getAction() == Constants.Action.DELF){
                    doUnsubscribeAction(message ,socketChannel);
                }else if(message.getHeader().getAction() == Constants.Action.BYEC){
                    // BYEC needs the selection key so the handler can cancel the registration.
                    doByeAction(socketChannel, selectionKey);
                }else if(message.getHeader().getAction() == Constants.Action.KEEP){
                    doKeepAliveAction(socketChannel);
                } 
            } catch (IOException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (AnalyzeProcessException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (RuntimeException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (Error e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } catch (Throwable e) {
                throw e;
            }
        } catch (Throwable e) {
            throw e;
        }
    }


    /**
     * Builds a HEAD reply with two fields, NG and the error text, and writes it under the channel
     * lock.
     */
    protected void sendHeaderFail(SocketChannel socketChannel, String errorMessage) throws MessageSendException{

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.HEAD);

        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_NG_STRING);
        data.addMessage(errorMessage);
        data.compile();
        message.addData(data);
        
        synchronized(socketChannel) {
        	sendMessage(socketChannel , message);
        }
    }
        
    /**
     * Expects exactly two fields in the first data record, an id and an auth token. If a servant
     * already exists for this channel, authentication is skipped and only the wakeup and OK reply
     * are repeated.
     */
    protected void doAuthAction(XPMessage message , SocketChannel socketChannel) throws ProtocolMismatchException , IOException , MessageSendException , AnalyzeProcessException{
        
        logger.trace("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : new client connection");
        
        // Any field count other than two gets a HEAD NG reply and a ProtocolMismatchException,
        // before any authentication is attempted.
        XPMessageData data = message.getDatas().get(0);
        if(data == null || data.getMessages().size() != 2){
            sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }
        
        String firstAuthToken = data.getMessages().get(0);
        String secondAuthToken = data.getMessages().get(1);
        // The same channel always yields the same id, so a second AUTH on one connection finds the
        // servant created by the first.
        String servantId = ioUtil.createSessionID(socketChannel);
        
        // The auth token is masked in the log; only the first field is printed.
        logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : id=" + firstAuthToken + ", authToken=****");
        
        MiPlatformPublisherServant2 servant = null;
        
        servant = (MiPlatformPublisherServant2)protocolUser.findServant(servantId);
        
        if(servant == null){
            UserProfile userProfile = null;
            try{
                // A null profile is only logged; the servant is still created with it.
                userProfile = authenticator.authenticate(firstAuthToken.toString() , secondAuthToken.toString());
                if(userProfile == null){
                    logger.warn("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : userProfile by authenticator is null");
                }
            }catch(AuthenticateException ae){
                logger.warn("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : auth failed. id=" + firstAuthToken + ", authToken=****");
                sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_FAIL_STRING);
                throw new AnalyzeProcessException(ae);
            }catch(AuthenticateSystemException ase){
                logger.error("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : auth system error",ase);
                sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                throw new AnalyzeProcessException(ase);
            }
            /*
             * Authentication Success.
             */
            
            servant = new MiPlatformPublisherServant2(socketChannel , authenticator , userProfile, keepAlive );
            // The servant takes the channel's session id and the current buffering settings, so
            // later setter changes do not reach it.
            servant.setId(servantId);
            servant.setBufferingMaxDelay(bufferingMaxDelay);
            servant.setBufferingMaxCount(bufferingMaxCount);

            // entryServant returning false means the container refused the servant; the client
            // gets a connection-limited NG and analyze ejects by id.
            if(!protocolUser.entryServant(servant)){ // entry servant
                logger.warn("protocolUser : container is full");
                sendAuthFail(socketChannel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
                throw new AnalyzeProcessException("Could not entry : " + servantId);
            }else{
                logger.debug("publisher(" + servant.getAllIpInfo() + ") : auth success");
                logger.debug("publisher(" + servant.getAllIpInfo() + ") : channel created with servant Id " + servantId);
            }
        }
        
        // Runs for both new and reused servants, before the OK reply is written.
        servant.getContainer().executeSelectorWakeup();
        
        // The OK reply carries the session id so the client learns the key the server uses for it.
        sendAuthOk(socketChannel, new String(servantId));
    }

    /**
     * Repeats the checks, authentication, registration and reply steps of the two-argument
     * overload; it is the one the selector-based analyze calls.
     */
    protected void doAuthAction(XPMessage message, SelectionKey selectionKey, SocketChannel socketChannel) throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
        logger.trace("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : new client connection");

        XPMessageData data = message.getDatas().get(0);
        if(data == null || data.getMessages().size() != 2){
            sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }

        String firstAuthToken = data.getMessages().get(0);
        String secondAuthToken = data.getMessages().get(1);
        String servantId = ioUtil.createSessionID(socketChannel);

        logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : id=" + firstAuthToken + ", authToken=****");

        MiPlatformPublisherServant2 servant = null;

        servant = (MiPlatformPublisherServant2)protocolUser.findServant(servantId);

        if(servant == null){
            UserProfile userProfile = null;
            try{
                userProfile = authenticator.authenticate(firstAuthToken.toString() , secondAuthToken.toString());
                if(userProfile == null){
                    logger.warn("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : userProfile by authenticator is null");
                }
            }catch(AuthenticateException ae){
                logger.warn("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : auth failed. id=" + firstAuthToken + ", authToken=****");
                sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_FAIL_STRING);
                throw new AnalyzeProcessException(ae);
            }catch(AuthenticateSystemException ase){
                logger.error("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : auth system error",ase);
                sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                throw new AnalyzeProcessException(ase);
            }
            /*
             * Authentication Success.
             */

            servant = new MiPlatformPublisherServant2(socketChannel , authenticator , userProfile, keepAlive );
            servant.setId(servantId);
            servant.setBufferingMaxDelay(bufferingMaxDelay);
            servant.setBufferingMaxCount(bufferingMaxCount);

            if(!protocolUser.entryServant(servant)){ // entry servant
                logger.warn("protocolUser : container is full");
                sendAuthFail(socketChannel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
                throw new AnalyzeProcessException("Could not entry : " + servantId);
            }else{
                logger.debug("publisher(" + servant.getAllIpInfo() + ") : auth success");
                logger.debug("publisher(" + servant.getAllIpInfo() + ") : channel created with servant Id " + servantId);
            }
        }

        servant.getContainer().executeSelectorWakeup();

        sendAuthOk(socketChannel, new String(servantId));
    }
    
    /**
     * AUTH reply with NG and a reason, written under the channel lock through the common
     * serializer.
     */
    protected void sendAuthFail(SocketChannel socketChannel, String errorMessage) throws MessageSendException{
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.AUTH);
        
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_NG_STRING);
        data.addMessage(errorMessage);
        data.compile();
        message.addData(data);
        
        synchronized(socketChannel) {
        	sendMessage(socketChannel , message);
        }
    }

    /**
     * Builds an AUTH NG frame by hand with setSizeVersion2 and writes it directly, instead of
     * going through toByteBuffer and sendMessage.
     */
    protected void sendAuthFailVersion2(SocketChannel socketChannel, String errorMessage) throws MessageSendException{
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.AUTH);
        
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_NG_STRING);
        data.addMessage(errorMessage);
        data.compile();
        message.addData(data);

        ByteBuffer buffer = null;

        XPMessageHeader header = message.getHeader();
        List<XPMessageData> datas = message.getDatas();

        int size = 4;                      // size = size(action) + length(datas) + 1;
        XPMessageData data2 = datas.get(0);
        // Size is the fixed 4 plus the first record's length without separators, plus one for the
        // terminator; for a 20-byte record that gives 25.
        size += data2.getSize(false, false);
        size++ ; // + terminator
                    
        if(header.getAction() == Constants.Action.AUTH){
            header.setSizeVersion2(size, Constants.ACTION_AUTH) ;
        } 

        // Capacity is the header's recorded size plus six, the same sizing the serializer uses for
        // its header-and-data branches.
        buffer = ByteBuffer.allocate(header.size() + 6);
        
        header.writeTo(buffer);
        if(data2 != null){
            data2.writeTo(buffer, false, false);
        }
        
        // The terminator ends the frame, and flip prepares the buffer so the write starts at
        // position 0.
        buffer.put(Constants.TERMINATOR_ARRAY);
        buffer.flip();

            try {
                // A negative result means end of stream and zero means the timeout expired; both,
                // and any IOException, surface as MessageSendException.
                long rv = XPUtils.write(socketChannel, buffer, timeOut);
                if(rv < 0){ throw new MessageSendException(new XPMessageEOFException("end of stream"));  }
                else if (rv == 0){ throw new MessageSendException(new XPMessageTimeoutException("timeout"));  }
            } catch (IOException e) {
                throw new MessageSendException(e);
            }
    }
    
    /**
     * AUTH reply with OK and the session id.
     */
    protected void sendAuthOk(SocketChannel socketChannel, String sessionId) throws MessageSendException{
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.AUTH);
        
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_OK_STRING);
        data.addMessage(sessionId);
        data.compile();
        message.addData(data);
        
        synchronized(socketChannel) {
        	sendMessage(socketChannel , message);
        }
    }

    /**
     * Expects at least two fields: the first is the message type and the rest are message ids.
     * Example: [T, a, b] subscribes type T to ids a and b. The session must already exist through
     * AUTH.
     */
    protected void doSubscribeAction(XPMessage message, SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
        
        if (closing(socketChannel)) {
            return;
        }

        XPMessageData data = message.getDatas().get(0);
        // Fewer than two fields means a type with no ids, which is rejected with a HEAD NG reply.
        if(data == null || data.getMessages().size() < 2){
            sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }
        String sessionId = ioUtil.createSessionID(socketChannel);

        //check session id 
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
        // Subscribing before AUTH gets an ADDF NG with a no-session reason, and the thrown
        // exception makes analyze eject by id.
        if(servant == null){
            sendAddFail(socketChannel, Constants.RESPONSE_NO_SESSION_STRING);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }
        
        java.util.List<?> messages = data.getMessages();
        String messageType = (String)messages.get(0);
        // Capacity is the field count minus the leading type field.
        List<String> messageIds = new ArrayList<String>(messages.size()-1);
        for(int i=1 ; i < messages.size() ; i++){
            messageIds.add((String)messages.get(i));
            logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : topic subscribed (" + messageType + "," + (String)messages.get(i) + ")");
        }
        
        // Ids are added in the order they arrive in the record.
        servant.addMessageId(messageType, messageIds);
        
        // for keepalive
        servant.keepAlive();

        // The acknowledgement is sent only after the ids are added and the keep-alive is
        // refreshed.
        sendAddOk(socketChannel);
    }
    
    /**
     * ADDF reply with NG and a reason.
     */
    protected void sendAddFail(SocketChannel socketChannel, String errorMessage) throws MessageSendException{
        XPMessage message = new XPMessage();
        
        message.setAction(Constants.Action.ADDF);
        
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_NG_STRING);
        data.addMessage(errorMessage);
        data.compile();
        message.addData(data);
        
        synchronized(socketChannel) {
        	sendMessage(socketChannel, message);
        }
    }
    
    /**
     * ADDF acknowledgement carrying only the OK field.
     */
    protected void sendAddOk(SocketChannel socketChannel) throws MessageSendException{
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.ADDF);
        
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_OK_STRING);
        data.compile();
        message.addData(data);
        
        synchronized(socketChannel) {
        	sendMessage(socketChannel , message);
        }
    }
    
    /**
     * Mirror of doSubscribeAction: the first field is the type and the rest are ids passed to
     * removeKey; the same checks and error replies apply, with DELF in place of ADDF.
     */
    protected void doUnsubscribeAction(XPMessage message, SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
        
        if (closing(socketChannel)) {
            return;
        }

        XPMessageData data = message.getDatas().get(0);
        // As with subscribe, a record with a type but no ids is rejected.
        if(data == null || data.getMessages().size() < 2){
            sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }
        
        String sessionId = ioUtil.createSessionID(socketChannel);
        
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
        if(servant == null){
            sendDelFail(socketChannel, Constants.RESPONSE_NO_SESSION_STRING);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }
        
        java.util.List<?> messages = data.getMessages();
        String messageType = (String)messages.get(0);
        List<String> messageIds = new ArrayList<String>(messages.size()-1);
        for(int i=1 ; i < messages.size() ; i++){
            messageIds.add((String)messages.get(i));
            logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : topic unsubscribed (" + messageType + "," + (String)messages.get(i) + ")");
        }
        
        servant.removeKey(messageType, messageIds);
        
        // for keepalive
        servant.keepAlive();
        
        // Acknowledged only after removal and the keep-alive refresh.
        sendDelOk(socketChannel);
    }
    
    /**
     * DELF reply with NG and a reason.
     */
    protected void sendDelFail(SocketChannel socketChannel, String errorMessage) throws MessageSendException {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.DELF);
        
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_NG_STRING);
        data.addMessage(errorMessage);
        data.compile();
        message.addData(data);
        
        synchronized(socketChannel) {
        	sendMessage(socketChannel , message);
        }
    }
    
    /**
     * DELF acknowledgement carrying only the OK field.
     */
    protected void sendDelOk(SocketChannel socketChannel) throws MessageSendException{
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.DELF);
        
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_OK_STRING);
        data.compile();
        message.addData(data);
        
        synchronized(socketChannel) {
        	sendMessage(socketChannel , message);
        }
    }
    
    /**
     * Sends no reply. An unknown session returns silently; otherwise the servant is ejected before
     * the key is cancelled, so the selector stops reporting events for this channel.
     */
    protected void doByeAction(SocketChannel socketChannel , SelectionKey selectionKey) throws IOException , ProtocolMismatchException , MessageSendException , AnalyzeProcessException{
        
        if (closing(socketChannel)) {
            return;
        }

        String sessionId = ioUtil.createSessionID(socketChannel);
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
        
        if(servant == null){
            return ;
        }
        
        protocolUser.ejectServant(sessionId);
        
        selectionKey.cancel();     
    }
    
    /**
     * Refreshes the servant's keep-alive and answers with an empty KEEP message. An unknown
     * session throws without a reply, which makes analyze eject by id.
     */
    protected void doKeepAliveAction(SocketChannel socketChannel) throws IOException , ProtocolMismatchException , MessageSendException , AnalyzeProcessException{
        
        if (closing(socketChannel)) {
            return;
        }

        String sessionId = ioUtil.createSessionID(socketChannel);
        
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
        if(servant == null){
            throw new AnalyzeProcessException("No session : " + sessionId);
        }
        
        // for keepalive
        servant.keepAlive();

        sendKeepOk(socketChannel);
    }
    
    /**
     * A KEEP message has no data records; the serializer writes only its header and terminator.
     */
    protected void sendKeepOk(SocketChannel socketChannel) throws MessageSendException{
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.KEEP);
        
        synchronized(socketChannel) {
        	sendMessage(socketChannel , message);
        }
    }
    
    /**
     * Sends a single-field message with the given action.
     * @param socketChannel
     * @param action
     * @param message
     * @throws MessageSendException
     */    
    protected void writeMessage(SocketChannel socketChannel , String action , String message) throws MessageSendException{
        // Goes through the string overload, which adds no data record when the text is null.
        sendMessage(socketChannel , action , message);
    }
    
    /**
     * Serializes the XPMessage and writes it to the channel.
     * @param channel
     * @param message
     * @throws MessageSendException
     */
    protected void sendMessage(SocketChannel channel , XPMessage message) throws MessageSendException{
        // Serializes first, so an oversize message fails with a format error before anything is
        // written; format and I/O errors are both wrapped in MessageSendException.
        try {
            long rv = 0;
            
            ByteBuffer buf = toByteBuffer(message);         
            rv = XPUtils.write(channel, buf, timeOut);
            // A negative write result means end of stream and zero means the timeout expired.
            if(rv < 0){ throw new MessageSendException(new XPMessageEOFException("end of stream")); }
            else if (rv == 0){ throw new MessageSendException(new XPMessageTimeoutException("timeout")); }
        
        } catch (XPMessageFormatException e){
            throw new MessageSendException(e);
            
        } catch (IOException e){
            throw new MessageSendException(e);
        }
    }


    /**
     * Each action branch computes the payload size, stores it in the header, allocates header size
     * plus six bytes and writes header and records; a terminator is then appended and the buffer
     * flipped for writing.
     */
    public ByteBuffer toByteBuffer(final XPMessage message) throws XPMessageFormatException{
        ByteBuffer buffer = null;
        

        XPMessageHeader header = message.getHeader();
        List<XPMessageData> datas = message.getDatas();
        
        switch (header.getAction()){
            // Data records are measured with getSize(true, true), each plus one separator byte.
            // The decrement then drops the separator after the last record. Example: records of 10
            // and 20 bytes give 11 + 21 = 32, then 31.
            case PUSH: case DATA:
                int size = 0;
                for(XPMessageData data : datas){
                    size += data.getSize(true, true);
                    size++ ; // + 1; for size("\n")
                }
                
                // The limit check uses the decremented size, the value stored in the header.
                if(--size > Constants.MESSAGE_MAX_SZ)
                    throw new XPMessageFormatException("maximum message size exceeded");
                
                header.setSize(size);
                
                buffer = ByteBuffer.allocate(header.size() + 6 );
                // The first six bytes of the header array are copied directly, matching the six
                // extra bytes in the allocation.
                buffer.put(header.array(), 0, 6);
                
                for(int i=0 ; i < datas.size() ; i++){
                    XPMessageData data = datas.get(i);
                    // Each record is written with writeToSingle, with a row separator only between
                    // records, matching the n-1 separators counted above.
                    data.writeToSingle(buffer, true, true);
                    
                    if( i < datas.size() -1){
                        buffer.put(Constants.ROW_SEPARATOR_ARRAY);
                    }
                }
                
                break ;
                
            // BYEC is header only; its size is forced to 5 whatever was set before.
            case BYEC:
                if(header.size() != 5){
                    header.setSize(5);
                    }

                buffer = ByteBuffer.allocate(header.size() + 6);
                header.writeTo(buffer);
                break ;
                
            // KEEP is header only; its size is forced to 1.
            case KEEP:  
                if(header.size() != 1){
                    header.setSize(1);
                    }

                buffer = ByteBuffer.allocate(header.size() + 6 );
                header.writeTo(buffer);
                break ;
        
            // Only the first data record is serialized; any further records are not written.
            // Example: a 20-byte record gives 4 + 20 + 1 = 25.
            case HEAD:
            case AUTH: {
                size = 4;                      // size = size(action) + length(datas) + 1;
                XPMessageData data = datas.get(0);
                size += data.getSize(false, false);
                size++ ; // + terminator
                            
                if(size > Constants.MESSAGE_MAX_SZ)
                    throw new XPMessageFormatException("maximum message size exceeded");
    
                header.setSize(size);
                buffer = ByteBuffer.allocate(header.size() + 6);
                
                header.writeTo(buffer);
                if(data != null){   
                    data.writeTo(buffer, false, false);
                    }
                
                break ;
            }     
                
                
            // Same layout and sizing as HEAD and AUTH: first record only, measured without
            // separators.
            case DELF: case ADDF:
                size = 4;

                XPMessageData data = datas.get(0);
                size += data.getSize(false, false);
                size++ ; // + terminator
                
                if(size > Constants.MESSAGE_MAX_SZ)
                    throw new XPMessageFormatException("maximum message size exceeded");

                header.setSize(size);
                buffer = ByteBuffer.allocate(header.size() + 6);
                
                header.writeTo(buffer);
                if(data != null){   
                    data.writeTo(buffer, false, false);
                    }
                
                break;
                                
            // All records are written. Each adds its size plus one separator byte, with no
            // decrement, on top of the fixed 4. Example: records of 10 and 20 bytes give 4 + 11 +
            // 21 = 36.
            case TYPE:
                size = 4;

                for(XPMessageData dataTYPE : datas){
                    size += dataTYPE.getSize(false, false);
                    size++ ; // + 1; for size("\n")
                }
                
                if(size > Constants.MESSAGE_MAX_SZ)
                    throw new XPMessageFormatException("maximum message size exceeded");
                
                header.setSize(size);

                buffer = ByteBuffer.allocate(header.size() + 6);
                header.writeTo(buffer);

                for(int i=0 ; i < datas.size() ; i++){
                    XPMessageData dataTYPE = datas.get(i);
                    dataTYPE.writeTo(buffer, false, false);

                    if( i < datas.size() -1){
                        buffer.put(Constants.ROW_SEPARATOR_ARRAY);
                    }
                }

                break;                
                
            default: 
            break ;
        }
        
        // The terminator follows whatever each branch wrote.
        if(buffer != null){   
            buffer.put(Constants.TERMINATOR_ARRAY);
        }
        
        // flip sets the limit at the terminator and the position to zero, so the write sends
        // exactly the serialized frame.
        buffer.flip();
        
        return buffer;
    }

    /**
     * Wraps a publishable in an XPMessage: a null action produces a KEEP message. A single
     * PublishableMessage adds one record and a set adds one record per member, in order. Any other
     * Publishable adds nothing.
     */
    public void sendMessage(SocketChannel socketChannel, String action, Publishable publishable) throws MessageSendException {
        // A null channel fails fast with MessageSendException before any message is built.
        if (socketChannel == null) {
            logger.debug("publisher(" + ioUtil.getIpInfo(socketChannel) + ") : socket channel is null");
            throw new MessageSendException("null socket channel");
        }

        XPMessage message = null;
        if(action != null) {
            message = new XPMessage(action);
        } else {
            message = new XPMessage();
            message.setAction(Constants.Action.KEEP);
        }

        if (publishable != null) {
            if (publishable instanceof PublishableMessage) {
                message.addData(((PublishableMessage) publishable).getData());
            } else if (publishable instanceof PublishableMessageSet) {
                for (PublishableMessage pmsg : ((PublishableMessageSet) publishable).getPublishableMessages()) {
                    message.addData(pmsg.getData());
                }
            }
        }
        sendMessage(socketChannel, message);
    }

    /**
     * Expects an Object array holding a PublishableMessage at index 1. The action string comes
     * from that message's own data action code. If the data has no byte fields, the message is
     * sent with the action only and no data records.
     */
    @Override
    public void sendMessage(SocketChannel socketChannel, Object object) throws MessageSendException {
        Object[] message = (Object[])object;
        
        XPMessageData xpMessageData = ((PublishableMessage)message[1]).getData();
        
        String action = xpMessageData.getActionString(xpMessageData.getAction());

        Publishable pubMsg = null;
        // Any of these conditions drops the payload, leaving pubMsg null so only the action is
        // sent.
        if(message.length < 2 || message[1] == null || xpMessageData.getByteFields() == null) {
            pubMsg = null;
        } else if (message[1] instanceof Publishable){
            pubMsg = (Publishable)message[1];
        }
        
        this.sendMessage(socketChannel, action, pubMsg);
    }

    /**
     * A null text produces a message with the action and no data records.
     */
    public void sendMessage(SocketChannel socketChannel, String action , String message) throws MessageSendException {
        
        XPMessage xmsg = new XPMessage(action);
        XPMessageData data = new XPMessageData();
        if(message != null) { 
            data.addMessage(message);
            data.compile();
            xmsg.addData(data);
        }
        
        sendMessage(socketChannel , xmsg);
    }

    /**
     * Writes the string's bytes in the platform default charset as they are, with no header or
     * terminator added.
     */
    public void write(SocketChannel socketChannel, String message) throws MessageSendException {
        if (socketChannel == null) {
            logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : socket channel is null");
            throw new MessageSendException("null socket channel");
        }

        try {
            XPUtils.write(socketChannel, ByteBuffer.wrap(message.getBytes()), timeOut);
        } catch (IOException e) {
            throw new MessageSendException(e);
        }
    }

    /**
     * Every bufferingMaxDelay milliseconds, flushes the buffered output of all servants through
     * the container factory. An interrupt only cuts the current sleep short, and the loop
     * continues until isRunning is false.
     */
    public class BufferingFlushThread extends Thread {
        /**
         * volatile so the write from stopService or stopRunning on another thread is seen by the
         * loop.
         */
        private volatile boolean isRunning = true;

        public void stopRunning() {
            isRunning = false;
        }

        public void run() {
            // Returns at once if buffering was never configured.
            if(bufferingMaxDelay < 0) {
                return;
            }

            while(isRunning) {
                try {
                    // The flush comes before the sleep, so the first flush happens as soon as the
                    // thread starts.
                    containerFactoryService.flushServantBuffer();
                    sleep(bufferingMaxDelay);
                } catch(InterruptedException ie) {
                }
            }
        }
    }

	@Override
	public void sendReliabiltyMessage(SocketChannel socketChannel, Object message) throws MessageSendException {
	}

	@Override
	public void sendMessage(Object socketChannel, Object message) throws MessageSendException {
	}

	@Override
	public void sendMessage(boolean isRuntime, Object socketChannel, Object message) throws MessageSendException {
	}

	@Override
	public void sendReliabiltyMessage(Channel socketChannel, Object message) throws MessageSendException {
	}

	@Override
	public void sendReliabiltyMessage(boolean isRuntime, Channel socketChannel, Object message) throws MessageSendException {
	}
}

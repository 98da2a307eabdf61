/*
 * Serves push-message providers over two transports: a selector-driven SocketChannel path entered
 * through analyze, and a Netty Channel path made of the *Json handlers and Channel overloads. On
 * the socket path, analyze reads one framed message, stamps its receive time and hands it to
 * distribute, which routes by action to the AUTH, PUSH, RELI, OMNT, BYEC or KEEP handler. Handlers
 * find the sender's servant in protocolUser by session id, turn the data items into
 * PublishableMessages, validate them, reply, and pass them to protocolUser when it is a
 * PushMessageProvider; PUSH is also published to peer nodes. startService must run before traffic
 * arrives: it resolves the authenticator and the optional queue and node services, and subscribes
 * to this node's Hazelcast topic so SNDG and SNDR messages from peers reach the same delivery
 * path.
 */
package com.talrifen.xpush.service.provider;

import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.Message;
import com.hazelcast.topic.MessageListener;
import com.talrifen.xpush.api.io.ProviderIOUtil;
import com.talrifen.xpush.api.type.JsonMapperFactory;
import com.talrifen.xpush.api.type.ProviderType;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.io.Servant;
import com.talrifen.xpush.fw.service.auth.AuthenticateException;
import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.provider.NodePushMessage;
import com.talrifen.xpush.fw.service.provider.PushMessageProvider;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.fw.service.publish.PublishableMessageSet;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.SelectorPool;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.message.XPMessageEOFException;
import com.talrifen.xpush.message.XPMessageFormatException;
import com.talrifen.xpush.message.XPUtils;
import com.talrifen.xpush.service.node.hazel.NodeManagerService;
import com.talrifen.xpush.service.notification.NotificationBuilderService;
import com.talrifen.xpush.service.notification.NotificationQueueService;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.util.BinaryConverter;
import com.talrifen.xpush.util.ByteArrayUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is both the PublishProtocol for provider connections and a Hazelcast listener for
 * NodePushMessage, so local and peer traffic end in the same passToProtocolUser. protocolUser is
 * the inherited field set by setProtocolUser; it acts as the servant registry keyed by session id.
 */
public class SocketPushMessageProviderJsonProtocolService extends
        AbstractSocketPushMessageProtocolService implements
        PublishProtocol, MessageListener<NodePushMessage> {
    
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Passed unchanged into the constructor of each new servant; this class does not interpret the
     * value itself.
     */
    private long keepAlive =-1;
    /**
     * Timeout in milliseconds, passed to readJsonMessage, XPUtils.write and XPMessage.writeMessage
     * and used for selector waits in sendJsonMessage and writeFully, where 0 makes the wait
     * unbounded.
     */
    private int timeOut = 30000;
    /**
     * Size limit for RELI and OMNT bodies. The call sites only reject when this is greater than 0,
     * so the default of -1 turns the check off.
     */
    private int messageSize = -1;
    
    private ServiceName authenticatorServiceName;
    /**
     * Resolved in startService from authenticatorServiceName. Used by both AUTH handlers and
     * handed to each servant they create.
     */
    private Authenticator authenticator;
    
    /**
     * Created in the constructor, so the zero-read setters below can delegate to it before
     * startService. On the socket path, its createSessionID(socketChannel) gives the id under
     * which servants are stored and looked up.
     */
    private IOUtil ioUtil;
    
    private ServiceName insertMsgQueueServiceName = null;
    /**
     * Optional. While it is null, every RELI and OMNT request is answered with a failure; only its
     * remainingCapacity() is consulted here.
     */
    private RepositoryQueueService insertMsgQueueService = null;
    
    /**
     * Hazelcast topic named after this node's address information. Set by addTopic only when a
     * node manager is configured.
     */
    ITopic<NodePushMessage> topic;
    /**
     * Registration id returned by addMessageListener. stopService needs it to detach this
     * listener.
     */
    private UUID topicListenerId;
    /**
     * Null when no nodeManagerServiceName is set. In that case publishToNode does nothing and no
     * topic is subscribed.
     */
    NodeManagerService nodeManagerService;
    ServiceName nodeManagerServiceName;


    //mobile notification for IM API.
    private ServiceName mobileNotificationServiceName = null;
    private NotificationBuilderService mobileNotificationService = null;
    private ServiceName notificationQueueServiceName;
    /**
     * Target of doMobilNotiMessage, which puts each publishable into it through the getter. It is
     * resolved in startService when notificationQueueServiceName is set, or injected through the
     * setter.
     */
    private NotificationQueueService notificationQueueService;


    public ServiceName getAuthenticatorServiceName() {
        return authenticatorServiceName;
    }

    public void setAuthenticatorServiceName(ServiceName serviceName) {
        authenticatorServiceName = serviceName;
    }
    
    public ServiceName getInsertMsgQueueServiceName() {
        return insertMsgQueueServiceName;
    }

    public void setInsertMsgQueueServiceName(ServiceName insertMsgQueueServiceName) {
        this.insertMsgQueueServiceName = insertMsgQueueServiceName;
    }
    
    public ServiceName getNodeManagerServiceName() {
        return nodeManagerServiceName;
    }

    public void setNodeManagerServiceName(ServiceName nodeManagerServiceName) {
        this.nodeManagerServiceName = nodeManagerServiceName;
    }
    
    //mobile notification for IM API.
    public ServiceName getMobileNotificationServiceName() {
        return mobileNotificationServiceName;
    }

    public void setMobileNotificationServiceName(
            ServiceName mobileNotificationServiceName) {
        this.mobileNotificationServiceName = mobileNotificationServiceName;
    }

    
    public void setTimeOut(int time) {
        timeOut = time;
    }
    
    public int getTimeOut() {
        return timeOut;
    }
    
    public void setKeepAlive(long millis) {
        keepAlive = millis;
    }
    
    public long getKeepAlive() {
        return keepAlive;
    }
    
    public int getMessageSize() {
        return this.messageSize;
    }
    
    public void setMessageSize(int messageSize) {
        this.messageSize = messageSize;
    }
    
    /**
     * The zero-read settings are stored on the IOUtil instance, not in fields here, so the getters
     * read them back from ioUtil.
     */
    public void setZeroReadMaxCount(int max) {
        ioUtil.setZeroReadMaxCount(max);
    }
    
    public int getZeroReadMaxCount() {
        return ioUtil.getZeroReadMaxCount();
    }
    
    public void setZeroReadSleepTime(long millis) {
        ioUtil.setZeroReadSleepTime(millis);
    }
    
    public long getZeroReadSleepTime() {
        return ioUtil.getZeroReadSleepTime();
    }
    
    
    public NotificationQueueService getNotificationQueueService() {
        return notificationQueueService;
    }

    public void setNotificationQueueService(NotificationQueueService notificationQueueService) {
        this.notificationQueueService = notificationQueueService;
    }
    
    
    public ServiceName getNotificationQueueServiceName() {
        return notificationQueueServiceName;
    }

    public void setNotificationQueueServiceName(
            ServiceName notificationQueueServiceName) {
        this.notificationQueueServiceName = notificationQueueServiceName;
    }

    
    /**
     * IOUtil is built here, not in startService, because the zero-read setters dereference ioUtil
     * and may be called by configuration before start.
     */
    public SocketPushMessageProviderJsonProtocolService() {
        ioUtil = new IOUtil();
    }
    
    /**
     * Stores the servant registry. Every handler calls findServant, entryServant or ejectServant
     * on it, so it must be set before any message is analyzed.
     */
    @Override
    public void setProtocolUser(ProtocolUser protocolUser) {
        this.protocolUser = protocolUser;
    }
    
    @Override
    public void startService() throws Exception {
        // The authenticator is the only mandatory dependency. Each of the other service names is
        // optional, and leaving one unset disables the feature that depends on it.
        if (authenticatorServiceName == null) {
            throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");
        }
        authenticator = (Authenticator) ServiceManagerFactory.getServiceObject(authenticatorServiceName);
        
        if (insertMsgQueueServiceName != null ) {
            // Without this queue, the RELI and OMNT handlers reject every request.
            insertMsgQueueService = (RepositoryQueueService) ServiceManagerFactory.getServiceObject(insertMsgQueueServiceName);
        }
        
        if (nodeManagerServiceName != null) {
            // The node manager must be resolved before addTopic, because addTopic reads the
            // Hazelcast instance and this node's address information from it.
            nodeManagerService = (NodeManagerService) ServiceManagerFactory.getServiceObject(nodeManagerServiceName);
            addTopic();
        }
        
        if (notificationQueueServiceName != null) {
            this.setNotificationQueueService((NotificationQueueService) ServiceManagerFactory.getServiceObject(notificationQueueServiceName));
        }

        logger.info("SocketPushMessageJsonProviderProtocol Service is started");
    }


    
    @Override
    public void analyze(SelectionKey selectionKey, SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException {
        // The session id is computed before reading, so readMessage can eject the servant under
        // the same id if the read fails.
        String servantId = ioUtil.createSessionID(socketChannel);
        
        XPMessage message = readMessage(socketChannel, servantId);

        // The raw bytes are logged as text and hex for each action except AUTH, whose payload is
        // kept out of the log. For example, the bytes 0x41 0x0A would log as "A\n" and "41 0a".
        byte[] readData = message.getOriginalData();
        if (readData != null) {
            logger.debug("Provider(" + ioUtil.getIpInfo(socketChannel) + "), Action=" + message.getHeader().getActionString() + ("AUTH".equals(message.getHeader().getActionString()) ? "" : ", String=[" + new String(readData) + "], Hex=[" + byteArrayToHex(readData) + "]"));
        }
        // The original bytes are cleared once logged; nothing after this point reads them.
        message.setNullOriginalData();
        
        // Stamped once per read. extractPublishables copies this value onto every data item, so
        // all items from one read share the same receive time.
        message.setRecvTimeMilisec(System.currentTimeMillis());
        
        distribute(selectionKey, socketChannel, servantId, message);
    }

    @Override
    public void write(SocketChannel socketChannel, String message) throws MessageSendException {
        
        // A null channel is reported as a MessageSendException instead of being written to.
        if (socketChannel == null) {
             logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : socket channel is null");
             throw new MessageSendException("null socket channel");
        }
        try {
            // The string is encoded with the platform default charset. A negative return means end
            // of stream and is wrapped as an XPMessageEOFException.
            int rv = XPUtils.write(socketChannel, ByteBuffer.wrap(message.getBytes()), timeOut);
            
            if (rv < 0) {
                throw new MessageSendException(new XPMessageEOFException("end of stream"));
            }
        } catch (IOException e) {
            throw new MessageSendException(e);
        }
    }


    @Override
    public void sendMessage(SocketChannel socketChannel, Object object) throws MessageSendException {
    }

    @Override
    public void analyze(SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException {
    }

    @Override
    public void sendReliabiltyMessage(SocketChannel socketChannel, Object message) throws MessageSendException {
    }
    
    /**
     * Authenticates a socket provider and registers a servant under the channel's session id, or
     * reuses the servant already registered for that channel.
     */
    protected void doAuthAction(XPMessage message, SocketChannel socketChannel) throws ProtocolMismatchException, AnalyzeProcessException {
        logger.trace("provider(" + ioUtil.getIpInfo(socketChannel) + ") : new provider connection");
        XPMessageData data = message.getDatas().get(0);
        // The data must have exactly two fields, user id and password. Any other count gets a HEAD
        // failure reply, a debug dump of the fields, and a ProtocolMismatchException.
        if (data == null || data.getFields().size() != 2 ) {
            
            sendHeaderFail(socketChannel, 
                    new StringBuffer(Constants.RESPONSE_ILLEGAL_DATA_STRING)
                    .append(" : invalid auth data size.").toString());
            
            logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : incorrect auth data.");
            // Builds the dump as "arg0=..., arg1=...". For example, fields a, b, c give "arg0=a,
            // arg1=b, arg2=c"; a data item with no fields logs "empty data" instead.
            if (data != null && data.getFields().size() > 0 ) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int i=0; i < data.getFields().size(); i++) {
                    if (i != 0) {
                        stringBuffer.append(", ");
                    }
                    stringBuffer.append("arg").append(i).append("=")
                            .append(data.getFields().get(i));
                }
                logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : "
                        + stringBuffer.toString());
            }
            else {
                logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : empty data");
            }
            throw new ProtocolMismatchException("invalid auth data size.");
        }
        
        String userId = data.getFields().get(0);
        String password = data.getFields().get(1);
        String servantId = ioUtil.createSessionID(socketChannel);
        
        logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : id=" + userId);
        
        // 이전인증 정보가 있는지 확인하고 있으면, 그 정보를 사용한다.
        SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) protocolUser.findServant(servantId);
        
        // A connection that already has a servant skips authentication and receives AUTH OK with
        // the existing id, without its credentials being checked again.
        if (servant == null) {
            servantId = ioUtil.createSessionID(socketChannel);
            
            servant = (SocketPushMessageProviderServant) protocolUser.findServant(servantId);
            if (servant == null) {
                UserProfile userProfile =null;
                try {
                    // A null profile only logs a warning. The servant is still created and carries
                    // the null profile.
                    userProfile = authenticator.authenticate(userId, password);
                    if (userProfile == null) 
                        logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : userProfile by authenticator is null");
                } catch (AuthenticateException e) {
                    // A rejected login gets AUTH NG with RESPONSE_AUTH_FAIL_STRING. The
                    // AnalyzeProcessException that follows makes distribute eject the session.
                    logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : auth failed. id=" + userId + ", servantId=" + servantId);
                    sendAuthFail(socketChannel,Constants.RESPONSE_AUTH_FAIL_STRING);
                    throw new AnalyzeProcessException(e);
                } catch (AuthenticateSystemException e) {
                    // An authenticator failure, as opposed to a wrong password, is answered with
                    // RESPONSE_AUTH_SYSTEM_ERROR_STRING and handled the same way afterwards.
                    logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : auth system error", e);
                    sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                    throw new AnalyzeProcessException(e);
                }
                // The servant is bound to this channel. Its id is set before entryServant, so it
                // is registered under the same session id that later findServant calls use.
                servant = new SocketPushMessageProviderServant(socketChannel, authenticator, logger, userProfile,keepAlive);
                servant.setId(servantId);
                // entryServant returning false means the registry refused the servant. The
                // provider is told the connection limit was reached and the session is ejected
                // through distribute.
                if (!protocolUser.entryServant(servant)) {
                    logger.warn("provider : container is full");
                    sendAuthFail(socketChannel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
                    throw new AnalyzeProcessException("Could not entry : " + servantId);
                }
            }else {
                servantId = servant.getId();
            }
        }
        logger.trace("provider(" + message.getIpInfo(socketChannel) + ") : auth completed");
        // The OK reply carries the session id. The provider gets the same reply whether the
        // servant is new or reused.
        sendAuthOk(socketChannel, new String (servantId));
    }
    
    /**
     * Removes the servant and cancels the selection key, so the selector stops reporting this
     * channel. No reply is written to the provider.
     */
    protected void doByeAction(SocketChannel socketChannel, SelectionKey selectionKey) {
            XPMessage message = new XPMessage();
            message.setAction(Constants.Action.BYEC);
            
            String servantId = ioUtil.createSessionID(socketChannel);
            
            protocolUser.ejectServant(servantId);
            selectionKey.cancel();
    }
    
    
    /**
     * Forwards to peers only when a node manager is configured and reports at least one other
     * node; on a single node this does nothing.
     */
    public void publishToNode(XPMessageData xpMsgData){ 
        if( nodeManagerService !=null && nodeManagerService.getAnotherNodeCount() > 0  )
        {
            nodeManagerService.publish(xpMsgData);
        }
    }
    
    /**
     * Checks the node condition for each element and publishes each publishable's data item
     * separately, so three items make three publish calls.
     */
    public void publishToNode(PublishableMessage[] publishableMessageArrays){ 
        for (PublishableMessage publishableMessage : publishableMessageArrays) {
            
        
            if( nodeManagerService !=null && nodeManagerService.getAnotherNodeCount() > 0  )
            {
                nodeManagerService.publish(publishableMessage.getData());
            }
        }
    }
    

    /**
     * Handles a PUSH on the socket path. In order, it checks the session, extracts the items,
     * validates them, acknowledges, publishes to peers, logs, delivers to protocolUser and counts.
     */
    protected void doReceivePushMessage(XPMessage message, SocketChannel socketChannel, String servantId) {
        if (protocolUser.findServant(servantId) == null) {
            logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : servant is null");
            sendPushFail(socketChannel, Constants.RESPONSE_SESSION_FAIL_STRING);
            return;
        }
        // Message ids are generated here, so the acknowledgement can return them; any id the
        // provider supplied is replaced.
        PublishableMessage[] publishables = extractPublishables(message, true, true);
        // Only the first data item is acknowledged and tagged with the servant, even when the
        // request carries several.
        XPMessageData data = message.getDatas().get(0);
                
        // One item with a missing or empty type or id rejects the whole request with PUSH_FAIL. In
        // that case nothing reaches peers or protocolUser.
        if (validate(publishables)) {

            Servant servant = protocolUser.findServant(servantId);
            data.setProviderServant(servant);
            // The acknowledgement is sent before forwarding. sendPushOk also writes the session id
            // onto the data item.
            sendPushOk(data,socketChannel);

            logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : Action = " + data.getAction() + ", ProjectID = " + data.getProjectID());

        } else {
            sendPushFail(socketChannel, Constants.RESPONSE_PUSH_FAIL_STRING);
            return;
        }
        
        //transmitting message to another node 
        publishToNode(publishables);
        // write message log
        writeLog(socketChannel, publishables);
        // Delivery happens after publishToNode, so peers are asked to deliver before this node
        // does.
        passToProtocolUser(publishables);
        
        // Adds the number of items to the servant's provide count. For example, a request with 3
        // data items adds 3.
        noticeToServant(socketChannel, publishables);

    }
    
    
    /**
     * Handles a RELI on the socket path. It does not send an OK reply; the OK goes out later
     * through toSendReliOk, using the servant stored on the first item.
     */
    protected void doReceiveReliMessage(XPMessage message, SocketChannel socketChannel, String servantId) {
        if (protocolUser.findServant(servantId) == null) {
            logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : servant is null");
            sendReliFail(socketChannel, Constants.RESPONSE_SESSION_FAIL_STRING);
            return;
        }
        if (insertMsgQueueService != null) {
            // A full insert queue is answered with RELI_FAIL. The servant stays registered and the
            // message is dropped.
            if (insertMsgQueueService.remainingCapacity() < 1) {
                logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. Insert Queue is full. Can not receive provided message. servantId=" + servantId );
                sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
            } else {
                //check message size
                List<XPMessageData> xpMsgDataList = message.getDatas();
                // The first element is read for logging, so at least one data item is expected.
                XPMessageData[] xpMsgDataArray = xpMsgDataList.toArray(new XPMessageData[xpMsgDataList.size()]);
                logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : Action = " + xpMsgDataArray[0].getAction() + ", ProjectID = " + xpMsgDataArray[0].getProjectID());
                // The size is computed first, but it only rejects the request when a positive
                // messageSize is configured.
                if (isMessageBodyTooLarge(xpMsgDataArray) && getMessageSize() > 0) {
                    sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE);
                    logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. Message is too large. servantId=" + servantId);
                    logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : Error code: [" + Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE + "]. servantId=" + servantId + ". Message: [" + message.toString());
                    return;
                }
                // Ids are generated before logging, so the log shows the ids that protocolUser
                // will receive.
                PublishableMessage[] publishables = extractPublishables(message, true, true);
                
                // write message log
                writeLog(socketChannel, publishables);
                
                // On success only the first item gets the servant. sendReliOk(XPMessageData) later
                // reads that servant to find the channel for the reply.
                if (validate(publishables)) {
                    XPMessageData data = publishables[0].getData();
                    Servant servant = protocolUser.findServant(servantId);
                    data.setProviderServant(servant);
                    passToProtocolUser(publishables);
                    
                    noticeToServant(socketChannel, publishables);
                } else {
                    sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
                }

            }
        } else {
            // Without an insert queue, every RELI request is refused.
            sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
            logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. servantId=" + servantId
                        +" insertMsgQueueService is null");
        }
    }
    
    /**
     * Same flow as doReceiveReliMessage, but failures are sent with the OMNT action. The
     * queue-full and too-large cases reuse the RELI result strings as the error text.
     */
    protected void doReceiveOmntMessage(XPMessage message, SocketChannel socketChannel, String servantId) {
        if (protocolUser.findServant(servantId) == null) {
            logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : servant is null");
            sendOmntFail(socketChannel, Constants.RESPONSE_SESSION_FAIL_STRING);
            return;
        }
        if (insertMsgQueueService != null) {
            if (insertMsgQueueService.remainingCapacity() < 1) {
                logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. Insert Queue is full. Can not receive provided message. servantId=" + servantId );
                sendOmntFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
            } else {
                //check message size
                List<XPMessageData> xpMsgDataList = message.getDatas();
                XPMessageData[] xpMsgDataArray = xpMsgDataList.toArray(new XPMessageData[xpMsgDataList.size()]);
                logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : Action = " + xpMsgDataArray[0].getAction() + ", ProjectID = " + xpMsgDataArray[0].getProjectID());
                if (isMessageBodyTooLarge(xpMsgDataArray) && getMessageSize() > 0) {
                    sendOmntFail(socketChannel, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE);
                    logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. Message is too large. servantId=" + servantId);
                    logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : Error code: [" + Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE + "]. servantId=" + servantId + ". Message: [" + message.toString());
                    return;
                }
                PublishableMessage[] publishables = extractPublishables(message, true, true);
                
                // write message log
                writeLog(socketChannel, publishables);
                
                // As with RELI, no OK reply is sent here; toSendOmntOk sends it later from the
                // servant stored on the first item.
                if (validate(publishables)) {
                    XPMessageData data = publishables[0].getData();
                    Servant servant = protocolUser.findServant(servantId);
                    data.setProviderServant(servant);
                    passToProtocolUser(publishables);
                    
                    noticeToServant(socketChannel, publishables);
                } else {
                    sendOmntFail(socketChannel, Constants.RESPONSE_OMNT_FAIL_STRING);
                }
    
            }
        } else {
            sendOmntFail(socketChannel, Constants.RESPONSE_OMNT_FAIL_STRING);
            logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. servantId=" + servantId
                        +" insertMsgQueueService is null");
        }
    }
    
    /**
     * Estimates each item's encoded size as 3 for the field count plus, for each field, 4 for its
     * length and the field's bytes in the default charset. For example, fields "abc" and "hello"
     * give 3 + 7 + 9 = 19, which exceeds a limit of 16. One item over the limit flags the whole
     * array, and with the default limit of -1 any item counts as too large.
     */
    private boolean isMessageBodyTooLarge(XPMessageData[] xpMsgDataArray) {
        boolean tooLarge = false;
        
        int maximumSizeOfMessage = this.getMessageSize();
        int digitForCountOfMessage = 3;
        int digitForLengthOfEachMessage = 4;
        
        for (XPMessageData xpMsgData : xpMsgDataArray) {
            List<String> messageList = xpMsgData.getFields();
            int sizeOfMessageBody = 0;
            sizeOfMessageBody += digitForCountOfMessage;
            for (String string : messageList) {
                sizeOfMessageBody += digitForLengthOfEachMessage + string.getBytes().length;
            }
            if (sizeOfMessageBody > maximumSizeOfMessage) {
                tooLarge = true;
            }
        }
        
        
        return tooLarge;
    }
    
    /**
     * Same estimate as above, but it counts each field by String.length(), in chars rather than
     * bytes. The two estimates can differ for text with characters that encode to more than one
     * byte.
     */
    private boolean isMessageBodyTooLarge(PublishableMessage[] publishables) {
        boolean tooLarge = false;
        
        int maximumSizeOfMessage = this.getMessageSize();
        int digitForCountOfMessage = 3;
        int digitForLengthOfEachMessage = 4;
        
        for (PublishableMessage publishableMessage : publishables) {
            XPMessageData xpMsgData = publishableMessage.getData();
            List<String> messageList = xpMsgData.getFields();
            int sizeOfMessageBody = 0;
            sizeOfMessageBody += digitForCountOfMessage;
            for (String string : messageList) {
                sizeOfMessageBody += digitForLengthOfEachMessage + string.length();
            }
            if (sizeOfMessageBody > maximumSizeOfMessage) {
                tooLarge = true;
            }
        }
        
        
        return tooLarge;
    }
    
    //mobile notification for IM API.
    protected void doMobilNotiMessage(XPMessage message, SocketChannel socketChannel) {
        PublishableMessage[] publishables = extractPublishables(message, true, false);
        writeLog(socketChannel, publishables);
        
        for (PublishableMessage publishableMessage : publishables) {
              getNotificationQueueService().put(publishableMessage);
        }
        String servantId = noticeToServant(socketChannel, publishables);
        sendMontOk(socketChannel, servantId);
        
        

    }
    
    /**
     * Returns one PublishableMessage per data item, in the same order. The items are changed in
     * place: each gets the message's receive time and, when isGenerateMsgId is true, a new message
     * id.
     */
    private PublishableMessage[] extractPublishables(XPMessage message, boolean isGenerateMsgId, boolean isPublishNode) {
        List<XPMessageData> xpMessageDatas = message.getDatas();
        PublishableMessage[] publishables = new PublishableMessage[xpMessageDatas.size()];        
        for (int i = 0; i < xpMessageDatas.size(); i++) {
            XPMessageData xpMsgData = xpMessageDatas.get(i);
            xpMsgData.setRecvTimeMilisec(message.getRecvTimeMilisec());
            // The JSON PUSH path passes false here, so it keeps the ids the provider sent.
            // validate then rejects items that arrive without one.
            if (isGenerateMsgId) {
                xpMsgData.generateMessageId();
            }
            
            
            publishables[i] = new PublishableMessage(xpMsgData);
        }
       
        
        return publishables;
    }


    
    /**
     * Refreshes the servant's keep-alive and replies KEEP. An unknown session throws
     * AnalyzeProcessException, which distribute turns into an ejection.
     */
    protected void doKeepAliveAction(SocketChannel socketChannel) throws AnalyzeProcessException {
        String servantId   = ioUtil.createSessionID(socketChannel);
        SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) protocolUser.findServant(servantId);
        if (servant == null) {
            throw new AnalyzeProcessException("No session : " + servantId);
        }
        servant.keepAlive();
        
        sendKeepOk(socketChannel);
    }
    
    
    protected void sendKeepOk(SocketChannel socketChannel) {
        // This message has no data item, so sendJsonMessage serializes only the Action key.
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.KEEP);
        try {
            sendMessage(socketChannel, message);
        } catch (MessageSendException e) {
            // Send failures are only logged at trace level, so a lost reply does not interrupt the
            // calling handler. The address is built defensively and stays empty when the channel
            // or its socket is null.
            String ipInfo = "";
            if (socketChannel != null) {
                Socket socket = socketChannel.socket();
                if (socket != null) {
                    ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            logger.trace("provider(" + ipInfo + ") : exception occured.", e);
        }
    }

    /**
     * Fields [NG, errorMessage] become JSON Action, Result and ErrorMessage through the AUTH case
     * of sendJsonMessage.
     */
    protected void sendAuthFail(SocketChannel socketChannel, String errorMessage) {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.AUTH);
        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_NG_STRING);
        data.addField(errorMessage);
        data.compile();
        message.addData(data);
        try {
            sendMessage(socketChannel, message);
        } catch (MessageSendException e) {
            String ipInfo = "";
            if (socketChannel != null) {
                Socket socket = socketChannel.socket();
                if (socket != null) {
                    ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            logger.trace("provider(" + ipInfo + ") : exception occured.", e);
        }
    }
    
    /**
     * Fields [OK, servantId] become JSON Action, Result and SessionID through the AUTH case.
     */
    protected void sendAuthOk(SocketChannel socketChannel, String servantId) {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.AUTH);
        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(servantId);
        data.compile();
        message.addData(data);
        try {
            sendMessage(socketChannel, message);
        } catch (MessageSendException e) {
            String ipInfo = "";
            if (socketChannel != null) {
                Socket socket = socketChannel.socket();
                if (socket != null) {
                    ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            logger.trace("provider(" + ipInfo + ") : exception occured.", e);
        }
    }
    
    /**
     * Public entry point other components use to report a RELI failure on a socket channel.
     */
    @Override
    public void toSendReliFail(SocketChannel socketChannel, String errorMessage) {
        sendReliFail(socketChannel, errorMessage);
    }
    
    /**
     * Because the result is NG, sendJsonMessage reads only index 1 and sends it as ErrorMessage.
     */
    protected void sendReliFail(SocketChannel socketChannel, String errorMessage) {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.RELI);
        XPMessageData data = new XPMessageData();
        
        data.addField(Constants.RESULT_NG_STRING);
        data.addField(errorMessage);
        data.compile();
        message.addData(data);
        
        try {
            sendMessage(socketChannel, message);
        } catch (MessageSendException e) {
            String ipInfo = "";
            if (socketChannel != null) {
                Socket socket = socketChannel.socket();
                if (socket != null) {
                    ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            logger.trace("provider(" + ipInfo + ") : exception occured.", e);
        }
    }
    
    @Override
    public void toSendOmntFail(SocketChannel socketChannel, String errorMessage) {
        sendOmntFail(socketChannel, errorMessage);
    }
    
    /**
     * Builds the same two-field NG layout as sendReliFail, but under the OMNT action.
     */
    protected void sendOmntFail(SocketChannel socketChannel, String errorMessage) {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.OMNT);
        XPMessageData data = new XPMessageData();
        
        data.addField(Constants.RESULT_NG_STRING);
        data.addField(errorMessage);
        data.compile();
        message.addData(data);
        
        try {
            sendMessage(socketChannel, message);
        } catch (MessageSendException e) {
            String ipInfo = "";
            if (socketChannel != null) {
                Socket socket = socketChannel.socket();
                if (socket != null) {
                    ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            logger.trace("provider(" + ipInfo + ") : exception occured.", e);
        }
    }


    
    /**
     * The session id is set on msg first and then read back, so field 1 matches the channel. The
     * field order OK, session, topic type, topic id, message id matches indexes 1 to 4 read by the
     * PUSH case of sendJsonMessage.
     */
    protected void sendPushOk(XPMessageData msg,SocketChannel socketChannel) {
        String sessionID = ioUtil.createSessionID(socketChannel);   
        msg.setSessionId(sessionID);
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.PUSH);
        XPMessageData data = new XPMessageData();
        
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(msg.getSessionId());
        data.addField(msg.getTopicType());
        data.addField(msg.getTopicId());
        data.addField(msg.getMessageId());        
        
        data.compile();
        message.addData(data);
        
        try {
            sendMessage(socketChannel, message);
        } catch (MessageSendException e) {
            String ipInfo = "";
            if (socketChannel != null) {
                Socket socket = socketChannel.socket();                
                if (socket != null) {
                    ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            logger.trace("provider(" + ipInfo + ") : exception occured.", e);
        }
    }
    
    /**
     * Two-field NG reply under PUSH. Only ErrorMessage follows Action and Result in the JSON.
     */
    protected void sendPushFail(SocketChannel socketChannel, String errorMessage) {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.PUSH);
        XPMessageData data = new XPMessageData();
        
        data.addField(Constants.RESULT_NG_STRING);
        data.addField(errorMessage);
        data.compile();
        message.addData(data);
        
        try {
            sendMessage(socketChannel, message);
        } catch (MessageSendException e) {
            String ipInfo = "";
            if (socketChannel != null) {
                Socket socket = socketChannel.socket();
                if (socket != null) {
                    ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            logger.trace("provider(" + ipInfo + ") : exception occured.", e);
        }
    }
    
    /**
     * Appends one topic type, topic id and message id triple per publishable after OK and
     * servantId. For example, two publishables give 2 + 6 = 8 fields. Only indexes 1 to 4 are
     * mapped into JSON, so the first triple is the one serialized.
     */
    protected void sendReliOk(SocketChannel socketChannel, String servantId, PublishableMessage[] publishableMessages) {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.RELI);
        XPMessageData data = new XPMessageData();
        
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(servantId);
        
        for (PublishableMessage publishableMessage : publishableMessages) {
            XPMessageData xpMessageData = publishableMessage.getData();
            String topicType = xpMessageData.getTopicType();
            String topicId = xpMessageData.getTopicId();
            String messageId = xpMessageData.getMessageId();
            
            data.addField(topicType);
            data.addField(topicId);
            data.addField(messageId);
        }
        data.compile();
        message.addData(data);
        
        try {
            sendMessage(socketChannel, message);
        } catch (MessageSendException e) {
            String ipInfo = "";
            if (socketChannel != null) {
                Socket socket = socketChannel.socket();
                if (socket != null) {
                    ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            logger.trace("provider(" + ipInfo + ") : exception occured.", e);
        }
    }
    
    @Override
    public void toSendReliOk(XPMessageData msg) {
        sendReliOk(msg);
    }
    
    /**
     * Sends the RELI OK on the Netty channel of the servant stored on msg by a receive handler.
     * The servant's remote address string is used as the session id.
     */
    protected void sendReliOk(XPMessageData msg) {
        
        SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) msg.getProviderServant();
        Channel channel = servant.getChannel();
        String sessionID =  channel.remoteAddress().toString();  
       
     // Create json objects
        HashMap<String, Object> map = makeOkResponseJsonRELI(msg, sessionID);
        // The map is null when no servant is registered under that address any more; the reply is
        // then skipped and only logged.
        if(map == null)
        {
            logger.info("provider(" + sessionID + ") : SocketPushMessageProviderJsonProtocolService.sendReliOk() servant is null");
            return;
        }
        
        sendJsonMessage(channel, map);
    }
    
    @Override
    public void toSendOmntOk(XPMessageData msg) {
        sendOmntOk(msg);
    }
    
    /**
     * No null check is needed here, because makeOkResponseJsonOMNT returns a map in every case.
     */
    protected void sendOmntOk(XPMessageData msg) {
        
        SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) msg.getProviderServant();
        Channel channel = servant.getChannel();
        String sessionID =  channel.remoteAddress().toString();  
       
     // Create json objects
        HashMap<String, Object> map = makeOkResponseJsonOMNT(msg, sessionID);
       
        sendJsonMessage(channel, map);
    }
    
    //mobile notification for IM API.
    protected void sendMontOk(SocketChannel socketChannel, String servantId) {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.MONT);
        XPMessageData data = new XPMessageData();
        
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(servantId);
        data.compile();
        message.addData(data);
        
        try {
            sendMessage(socketChannel, message);
        } catch (MessageSendException e) {
            String ipInfo = "";
            if (socketChannel != null) {
                Socket socket = socketChannel.socket();
                if (socket != null) {
                    ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            logger.trace("provider(" + ipInfo + ") : exception occured.", e);
        }
    }
    
    /**
     * Written through sendFailMessage, which uses XPMessage.writeMessage instead of the JSON
     * framing used by the other replies.
     */
    protected void sendHeaderFail(SocketChannel socketChannel, String errorMessage) {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.HEAD);
        XPMessageData data = new XPMessageData();
        
        data.addField(Constants.RESULT_NG_STRING);
        data.addField(errorMessage);
        data.compile();
        message.addData(data);
        
        try {
            sendFailMessage(socketChannel, message);
        } catch (MessageSendException e) {
            String ipInfo = "";
            if (socketChannel != null) {
                Socket socket = socketChannel.socket();
                if (socket != null) {
                    ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            logger.trace("provider(" + ipInfo + ") : exception occured.", e);
        }
    }
    
    /**
     * A negative write count means end of stream. Format and I/O errors are all rethrown as
     * MessageSendException.
     */
    protected void sendFailMessage(SocketChannel channel, XPMessage message) throws MessageSendException {
        try {
            long rv = XPMessage.writeMessage(channel, message, timeOut);

            if (rv < 0) {
                throw new MessageSendException(new XPMessageEOFException(
                        "end of stream"));
            }
        } catch (XPMessageFormatException e) {
            throw new MessageSendException(e);
        } catch (IOException e) {
            throw new MessageSendException(e);
        }
    }
    
    /**
     * Borrows a selector from XPUtils.selectorPool. sendJsonMessage unregisters the channel from
     * it in its finally block, and a negative count is reported as end of stream.
     */
    protected void sendMessage(SocketChannel channel, XPMessage message) throws MessageSendException {
        try {
            Selector selector = XPUtils.selectorPool.get();
            int rv = sendJsonMessage(channel, message, selector);
            if(rv<0) {
                throw new MessageSendException( new XPMessageEOFException("end of stream"));
            }
            
        } catch (IOException e) {
            throw new MessageSendException(e);
        }
    }

   

    /**
     * Maps an XPMessage reply to JSON and writes a 6-byte header followed by the body, waiting on
     * the selector until the channel is writable. It returns the total bytes written, or -1 if the
     * stream ended while writing the header.
     */
    private int sendJsonMessage(SocketChannel channel, XPMessage message,
            Selector selector) throws JsonGenerationException,
            JsonMappingException, IOException {
        // A reply without data items gives a null data item and null result. Only Action is then
        // put, as for KEEP.
        XPMessageData data = message.getDatas().isEmpty() ? null : message.getDatas().get(0);
        
        String action = message.getHeader().getActionString();
        String result = data == null ? null : data.getFields().get(0);
        
        JsonMapperFactory factory = new JsonMapperFactory();
        factory.put(ProviderType.ACTION, action);
        if (result != null) {
            factory.put(ProviderType.Result, result);
        }
        
        // The field layout is positional. On OK, index 1 is the session id, and for PUSH, RELI and
        // OMNT indexes 2 to 4 are topic type, topic id and message id. On NG, index 1 is the error
        // text.
        switch(message.getAction() )
        {
        case AUTH:
            if(result.equals(Constants.RESULT_OK_STRING) )
            {
                factory.put(ProviderType.SessionID, data.getFields().get(1));
            }
            else{
                factory.put(ProviderType.ErrorMessage, data.getFields().get(1));
            }
            break;
            
        case PUSH:
        case RELI:
        case OMNT:
            if(result.equals(Constants.RESULT_OK_STRING) ){
                factory.put(ProviderType.SessionID, data.getFields().get(1));
                factory.put(ProviderType.TopicType, data.getFields().get(2));
                factory.put(ProviderType.TopicID, data.getFields().get(3));
                factory.put(ProviderType.MessageID, data.getFields().get(4));
            }
            else{
                factory.put(ProviderType.ErrorMessage, data.getFields().get(1));
            }
            break;
        }
        
        
        byte[] body = factory.writeValueAsBytes();
        // version byte
        byte[] headerArray = new byte[6];     // 1bytes : version , 1bytes : attribute , 4bytes : message length
        int offset = 0;
        int len = 0;
        int pos = 0;
        
        ByteBuffer headerBuffer = ByteBuffer.wrap(headerArray);
        
        // The version bytes go first, and pos records where they end.
        len = ProviderIOUtil.VERSION3.length;
        headerBuffer.put(ProviderIOUtil.VERSION3, offset, len);
        headerBuffer.position(len);
        pos = len;
        
        // The remaining slots of the 6-byte array receive the first len bytes of
        // intToBin(body.length). With the one-byte version and one-byte attribute layout in the
        // comment above, pos is 2 and len is 4.
        len = headerArray.length - pos;
        // body length byte
        headerBuffer.put(BinaryConverter.intToBin(body.length), offset, len);
        headerBuffer.position(len);
        
        // begin sending message
        long wsz = 0;
        long tsz = 0;
        // send header 
        channel.register(selector, SelectionKey.OP_WRITE);
        try {
            // A timeOut of 0 waits without limit. Otherwise, no ready key within timeOut
            // milliseconds is reported as a write timeout.
            int rc = timeOut == 0 ? selector.select() : selector.select(timeOut);
            
            if (rc < 0) {
                return 0;
            } 
            if (rc == 0) {
                throw new IOException("write timeout");
            }
            
            SelectionKey selectedKey = null;
            // Only a writable key for this exact channel counts. The selected set is then cleared,
            // so the selects in writeFully start from an empty set.
            for (SelectionKey key : selector.selectedKeys()) {
                if (key.isWritable() && key.channel() == channel) {
                    selectedKey = key;
                    break;
                }
            }
            
            selector.selectedKeys().clear();
            
            if (selectedKey == null) {
                throw new IOException("write timeout");
            }
            
            // Rewinds to 0 so all six header bytes are written; the buffer's limit is still the
            // array length.
            headerBuffer.position(offset);
            wsz = writeFully(channel, headerBuffer, selector);
            headerBuffer.position(offset);
            
            if (wsz < 0) {
                return -1;
            }
            // send body 
            tsz += wsz;
            // The result is header plus body bytes. For example, a 40-byte body returns 6 + 40 =
            // 46.
            ByteBuffer bodyBuffer = ByteBuffer.wrap(body);
            
            wsz = writeFully(channel, bodyBuffer, selector);
            tsz += wsz;
            return (int)tsz;
            
        } finally {
            // Runs on every exit, including timeouts and exceptions, so the pooled selector does
            // not keep this channel registered.
            SelectorPool.unregister(selector, channel);
        }
    }
    
    /**
     * Writes until the buffer is empty and returns the number of bytes written, or -1 at end of
     * stream. After a zero-byte write it waits on the selector, and a wait with no ready key
     * throws a write timeout.
     */
    private long writeFully(SocketChannel channel, ByteBuffer buffer, Selector selector) throws IOException {
        long total = 0;
        while (buffer.hasRemaining()) {
            int n = channel.write(buffer);
            if (n < 0) {
                return -1;
            }
            total += n;
            if (n == 0 && buffer.hasRemaining()) {
                int rc = timeOut == 0 ? selector.select() : selector.select(timeOut);
                if (rc == 0) {
                    throw new IOException("write timeout");
                }
                selector.selectedKeys().clear();
            }
        }
        return total;
    }
    
    /**
     * With a null message no data item is added, so the JSON reply carries only the Action.
     */
    protected void writeMessage(SocketChannel socketChannel, String action, String message) throws MessageSendException {
        XPMessage xmsg = new XPMessage(action);
        XPMessageData data = new XPMessageData();
        if (message != null) {
            data.addField(message);
            data.compile();
            xmsg.addData(data);
        }
        sendMessage(socketChannel, xmsg);
    }
    
    /**
     * Reads one JSON-framed message and turns failures into outcomes. A malformed header gets a
     * HEAD failure and a ProtocolMismatchException. End of stream ejects the servant with no
     * reason and raises ConnectionClosedException. I/O errors, runtime exceptions and Errors eject
     * the servant with the exception text and are rethrown.
     */
    private XPMessage readMessage(SocketChannel socketChannel, String servantId) throws ProtocolMismatchException, IOException, ConnectionClosedException, Error {
        XPMessage message = new XPMessage();
        try {
            message.readJsonMessage(socketChannel, timeOut);
            logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : action=" + message.getHeader().getActionString());
        } catch ( XPMessageFormatException e ) {
            sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
            throw new ProtocolMismatchException(e);
        } catch ( IOException e ) {
            protocolUser.ejectServant(servantId, "e=" + e);
            throw e;
        } catch ( XPMessageEOFException e ) {
            protocolUser.ejectServant(servantId, null);
            throw new ConnectionClosedException(e);
        } catch ( RuntimeException e ) {
            protocolUser.ejectServant(servantId, "e=" + e);
            throw e;
        } catch ( Error e ) {
            protocolUser.ejectServant(servantId, "e=" + e);
            throw e;
        }
        
        return message;
    }
    
    /**
     * Routes by header action. AnalyzeProcessException, RuntimeException and Error from any
     * handler eject the session's servant before being rethrown, so a failed login or unknown
     * action closes out the session.
     */
    public void distribute(SelectionKey selectionKey, SocketChannel socketChannel, String servantId, XPMessage message) throws AnalyzeProcessException, ProtocolMismatchException {
        try {
            Constants.Action action = message.getHeader().getAction();
            switch (action) {
                 case AUTH:
                      message.decompile();
                     doAuthAction( message, socketChannel);
                     break;
                 case PUSH:
                     doReceivePushMessage( message, socketChannel,servantId );
                     break;
                 case RELI:
                     doReceiveReliMessage(message, socketChannel,servantId);
                     break;
                 case OMNT:
                     doReceiveOmntMessage(message, socketChannel,servantId);
                     break;
                 case BYEC:
                     doByeAction( socketChannel, selectionKey );
                     break;
                 case KEEP:
                    doKeepAliveAction( socketChannel );
                    break;
                default:
                    // An unknown action gets a NO_ENTRY header failure. The
                    // AnalyzeProcessException is then caught below and ejects the servant.
                    sendHeaderFail( socketChannel, Constants.RESPONSE_NO_ENTRY_STRING);
                    throw new AnalyzeProcessException();
            }
        } catch ( AnalyzeProcessException e ) {
            protocolUser.ejectServant(servantId, "e=" + e);
            throw e;
        } catch ( RuntimeException e ) {
            protocolUser.ejectServant(servantId, "e=" + e);
            throw e;
        } catch ( Error e ) {
            protocolUser.ejectServant(servantId, "e=" + e);
            throw e;
        }
    }
    
    /**
     * Subscribes to the topic named by this node's address information. Peers publishing to that
     * name reach onMessage, and the returned id is kept for stopService.
     */
    private void addTopic() {
        topic = nodeManagerService.getHazelcastService().getHazelInstance().getTopic( nodeManagerService.getMyInetInfo());
        topicListenerId = topic.addMessageListener(this);
    }
    
    @Override
    public void stopService() throws Exception {
        // The listener id is cleared after removal, so a second stop does not try to remove it
        // again.
        if (topic != null && topicListenerId != null) {
            topic.removeMessageListener(topicListenerId);
            topicListenerId = null;
        }
        super.stopService();
    }
    
    
    @Override
    public void destroyService()
            throws Exception
        {
            super.destroyService();
        }

    /**
     * Converts the peer's NodePushMessage into an XPMessageData and passes it to
     * distributeNodeMessage.
     */
    public void onMessage( Message<NodePushMessage> message ) {
        NodePushMessage pubedMessage = message.getMessageObject();
        logger.debug( "OnMessage :" + pubedMessage );
        
        XPMessageData msgData = Convert.convertNodePushMessageToXPMessageData(pubedMessage); 
       distributeNodeMessage(msgData);
    }
    
    public void distributeNodeMessage( XPMessageData xpMsg ) {

        // Only SNDG and SNDR from peers are delivered; every other action is dropped without a
        // reply.
        switch ( xpMsg.getAction() ) {
        case SNDG:
        case SNDR:
            doActionFromNode( xpMsg );
            break;
        default:
            break;
        }
    }

    /**
     * Logs the message under the sending node's id and delivers it locally. publishToNode is not
     * called, so a message that arrived from a peer is not published back out.
     */
    private void doActionFromNode(XPMessageData xpMsg) {
        PublishableMessage[] publishables = convertPublishableMessageDim(xpMsg);
        
        for(PublishableMessage publishableMessage : publishables)
        {
        	
        	writeLog(xpMsg.getNodeID(), publishableMessage);
        }
        
        // message to provider!
        passToProtocolUser(publishables);
    }
    
    /**
     * Wraps one data item as a one-element array, which passToProtocolUser delivers as a plain
     * array.
     */
    private PublishableMessage[] convertPublishableMessageDim(XPMessageData xpMsg) {
        PublishableMessage[] publishables = new PublishableMessage[1];
        PublishableMessage pubMsg = new PublishableMessage( xpMsg );
        publishables[0] = pubMsg;
        return publishables;
    }
    
    /**
     * When the inherited logger's isDebugWrite flag is set, each publishable is logged in full at
     * info level; otherwise one debug line is written, whatever the item count.
     */
    private void writeLog(SocketChannel socketChannel, PublishableMessage[] publishables) {
        if (getLogger().isDebugWrite()) {
            String ipInfo = ioUtil.getIpInfo(socketChannel);
            if (ipInfo == null) {
                ipInfo = "";
            }
            
            
            for (int i = 0; i < publishables.length; i++) {
                writeLog(ipInfo, publishables[i]);
            }
        } else {
            logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : got push message");
        }
    }
    
    /**
     * Same as the socket overload, but the address comes from the Netty channel's remote address.
     */
    private void writeLog(Channel channel, PublishableMessage[] publishables) {
        String ipInfo = null;
        if (getLogger().isDebugWrite()) {
            ipInfo =  channel.remoteAddress().toString();
            if (ipInfo == null) {
                ipInfo = "";
            }
            
            for (int i = 0; i < publishables.length; i++) {
                writeLog(ipInfo, publishables[i]);
            }
        } else {
            logger.debug("provider(" + ipInfo + ") : got push message");
        }
    }

	/**
	 * Logs at info level. The line is also printed to standard output when the debugMode system
	 * property is set to anything other than "false". For example, -DdebugMode=true prints,
	 * -DdebugMode=false does not, and -DdebugMode=FALSE prints because the comparison is
	 * case-sensitive.
	 */
	private void writeLog(String from, PublishableMessage publishable) {
		
		logger.info("provider(" + from + ") : got push message, message="
                + publishable.getDebugString());
		
		if (System.getProperty("debugMode") != null
				&& !"false".equals(System.getProperty("debugMode"))) {
			   System.out.println(from + ") : got push message, message="
	                    + publishable.getDebugString());
		   
		}
	}
	
    /**
     * Delivers only when protocolUser is a PushMessageProvider. A single item goes as an array.
     * Several items that all share the first item's message type and message id are wrapped in one
     * PublishableMessageSet; mixed items are passed as a plain array.
     */
    private void passToProtocolUser(PublishableMessage[] publishables) {
        
        
        if (publishables.length != 1) {
      
            // An empty array also takes this branch: the loop does not run, the flag stays true,
            // and an empty set is delivered.
            boolean isAllSameTopicKey = true;
         
            for (int i = 1; i < publishables.length; i++) {
                if (!(publishables[0].getMessageType().equals(publishables[i].getMessageType()) 
                        && publishables[0].getMessageId().equals(publishables[i].getMessageId()))) {
                    isAllSameTopicKey = false;
                    break;
                }
            }
            
            if (isAllSameTopicKey) {
                PublishableMessageSet publishable = new PublishableMessageSet();
                publishable.addMessage(publishables);
                if (protocolUser instanceof PushMessageProvider) {
                    ((PushMessageProvider)protocolUser).receiveMessage(publishable);
                }
            } else {
                if (protocolUser instanceof PushMessageProvider) {
                    ((PushMessageProvider)protocolUser).receiveMessage(publishables);
                }
            }
            
            return;
        }
        
        if (protocolUser instanceof PushMessageProvider) {
            ((PushMessageProvider)protocolUser).receiveMessage(publishables);
        }
        
    }
    
    /**
     * Requires a non-null, non-empty message type and message id on every item. An empty array
     * passes.
     */
    private boolean validate(PublishableMessage[] publishables) {
        for (PublishableMessage publishable : publishables) {
            if (publishable.getMessageType() == null || publishable.getMessageId() == null) {
                return false;
            } 
            if (publishable.getMessageType().length() == 0 || publishable.getMessageId().length() == 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Adds the item count to the servant's provide count and returns the session id. A servant
     * must be registered for the channel, because the result of findServant is dereferenced.
     */
    private String noticeToServant(SocketChannel socketChannel, PublishableMessage[] publishables) {
            String servantId = ioUtil.createSessionID(socketChannel);
        
        Servant servant = protocolUser.findServant(servantId);
        ((SocketPushMessageProviderServant)servant).increaseProvideCount( publishables.length );
        return servantId;
    }

   /**
    * Netty counterpart: the servant is looked up by the channel's remote address string.
    */
   private String noticeToServant(Channel channel, PublishableMessage[] publishables)
   {
       String servantId = channel.remoteAddress().toString();
       Servant servant = protocolUser.findServant(servantId);
       ((SocketPushMessageProviderServant)servant).increaseProvideCount( publishables.length );
       return servantId;
  }
    
    /**
     * Renders each byte as two lowercase hex digits separated by spaces; null or empty input
     * returns null. For example, {10, -1} gives "0a ff": the "0" prefix and the
     * last-two-characters substring pad single digits.
     */
    public static String byteArrayToHex(byte[] ba) {
        
        if (ba == null || ba.length == 0) {
            return null;
        } 
        StringBuffer sb = new StringBuffer(ba.length * 2);
         
        for (int x = 0; x < ba.length; x++) {
            if (x != 0) {
                sb.append(" ");
            }
            String hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();

    }

    @Override
    public void sendMessage(Object socketChannel, Object object) throws MessageSendException 
    {
    }
    
    
    
    @Override
    public void sendMessage(boolean isRuntime, Object socketChannel, Object object) throws MessageSendException
    {
    }
    
    @Override
    public void sendReliabiltyMessage(Channel socketChannel, Object message) throws MessageSendException
    {
    }
    
    @Override
    public void sendReliabiltyMessage(boolean isRuntime, Channel socketChannel, Object message) throws MessageSendException
    {
    }
    
    /**
     * The Channel overloads build a response map and frame it through sendJsonMessage(Channel,
     * map), without the selector handling of the socket path.
     */
    public void sendAuthFail(Channel channel, String errorMessage)
    {
        HashMap<String, Object> map = makeNgResponseJsonAUTH(errorMessage);
        sendJsonMessage(channel, map);
    }
    
    public void sendAuthOk(Channel channel, String servantID)
    {
        HashMap<String, Object> map = makeOkResponseJsonAUTH(servantID);
        sendJsonMessage(channel, map);
    }
    
    @Override
    public void sendReliFail(Channel channel, String errorMessage)
    {
        HashMap<String, Object> map = makeNgResponseJsonReli(errorMessage);
        sendJsonMessage(channel, map);
    }
    
    /**
     * Same as the two-argument RELI failure, but it also echoes the request's ProjectID.
     */
    public void sendReliFail(Channel channel, String errorMessage, XPMessageData msg)
    {
        HashMap<String, Object> map = makeNgResponseJsonReli(errorMessage, msg);
        sendJsonMessage(channel, map);
    }
    
    @Override
    public void sendOmntFail(Channel channel, String errorMessage)
    {
        HashMap<String, Object> map = makeNgResponseJsonOMNT(errorMessage);
        sendJsonMessage(channel, map);
    }
    
    /**
     * On the Netty path the session id reported to the provider is the channel's remote address
     * string.
     */
    public void sendPushOk(XPMessageData msg, Channel channel)
    {
        String sessionID = channel.remoteAddress().toString();
        HashMap<String, Object> map = makeOkResponseJsonPUSH(msg, sessionID);
        sendJsonMessage(channel, map);
    }
    
    public void sendPushFail(Channel channel, String errorMessage)
    {
        HashMap<String, Object> map = makeNgResponseJsonPUSH(errorMessage);
        sendJsonMessage(channel, map);
    }
    
    @Override
    public void sendHeaderFail(Channel channel, String errorMessage)
    {
        HashMap<String, Object> map = makeNgResponseJsonHEAD(errorMessage);
        sendJsonMessage(channel, map);
    }
    
    /**
     * The make* builders return maps with literal JSON keys Action, Result and, depending on the
     * case, ErrorMessage, SessionID, TopicType, TopicID, MessageID and ProjectID. The maps are
     * typed HashMap<String, String> internally and returned as raw HashMap.
     */
    public HashMap makeNgResponseJsonReli(String errorMessage)
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("Action", "RELI");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorMessage", errorMessage);
        return map;
    }
    
    /**
     * ProjectID is put unconditionally here, unlike the OK builders, which skip a null ProjectID.
     */
    public HashMap makeNgResponseJsonReli(String errorMessage, XPMessageData msg)
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("ProjectID", msg.getProjectID());
        map.put("Action", "RELI");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorMessage", errorMessage);
        return map;
    }
    
    public HashMap makeNgResponseJsonAUTH(String errorMessage)
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("Action", "AUTH");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorMessage", errorMessage);
        return map;
    }
    
    public HashMap makeNgResponseJsonOMNT(String errorMessage)
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("Action", "OMNT");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorMessage", errorMessage);
        return map;
    }
    
    public HashMap makeNgResponseJsonHEAD(String errorMessage)
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("Action", "HEAD");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorMessage", errorMessage);
        return map;
    }
    
    /**
     * Returns null when no servant is registered under sessionID, which makes sendReliOk skip the
     * reply. ProjectID is added only when present, and the finished map is logged at info level.
     */
    public HashMap makeOkResponseJsonRELI(XPMessageData msg, String sessionID)
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("Action", "RELI");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("SessionID", sessionID);
        map.put("TopicType", msg.getTopicType());
        map.put("TopicID", msg.getTopicId());
        map.put("MessageID", msg.getMessageId());
        SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) protocolUser.findServant(sessionID);
        if(servant == null)
        {
            logger.info("provider(" + sessionID + ") : SocketPushMessageProviderJsonProtocolService.makeOkResponseJsonRELI() servant is null");
            return null;
        }
        if (msg.getProjectID() != null) {
            map.put("ProjectID", msg.getProjectID());
        }
        logger.info("provider(" + sessionID + ") : SocketPushMessageProviderJsonProtocolService.makeOkResponseJsonRELI() map:" + map.toString());
        return map;
    }
    
    /**
     * Unlike the RELI builder, this builder never returns null.
     */
    public HashMap makeOkResponseJsonOMNT(XPMessageData msg, String sessionID)
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("Action", "OMNT");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("SessionID", sessionID);
        map.put("TopicType", msg.getTopicType());
        map.put("TopicID", msg.getTopicId());
        map.put("MessageID", msg.getMessageId());
        SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) protocolUser.findServant(sessionID);
        if (msg.getProjectID() != null) {
            map.put("ProjectID", msg.getProjectID());
        }
        return map;
    }
    
    /**
     * A KEEP reply carries only the Action key.
     */
    public HashMap makeOkResponseJsonKEEP()
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("Action", "KEEP");
        return map;
    }
    
    public HashMap makeOkResponseJsonAUTH(String servantID)
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("Action", "AUTH");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("SessionID", servantID);
        return map;
    }
    
    public HashMap makeNgResponseJsonPUSH(String errorMessage)
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("Action", "PUSH");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorMessage", errorMessage);
        return map;
    }
    
    /**
     * The PUSH OK map has no MessageID key, unlike RELI and OMNT OK, and ProjectID is added only
     * when it is non-null.
     */
    public HashMap makeOkResponseJsonPUSH(XPMessageData msg, String sessionID)
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("Action", "PUSH");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("SessionID", sessionID);
        map.put("TopicType", msg.getTopicType());
        map.put("TopicID", msg.getTopicId());
        SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) protocolUser.findServant(sessionID);
        if (msg.getProjectID() != null) {
            map.put("ProjectID", msg.getProjectID());
        }
        return map;
    }
    
    /**
     * Netty counterpart of doAuthAction with the same two-field rule and failure replies. The
     * servant id here is the channel's remote address string, and useProject is only logged.
     */
    protected void doAuthActionJson(XPMessage message, Channel channel) throws ProtocolMismatchException, AnalyzeProcessException {
        logger.trace("provider(" + channel.remoteAddress().toString() + ") : new provider connection");
        XPMessageData data = message.getDatas().get(0);
        if (data == null || data.getFields().size() != 2 ) {
            
            sendHeaderFail(channel, 
                    new StringBuffer(Constants.RESPONSE_ILLEGAL_DATA_STRING)
                    .append(" : invalid auth data size.").toString());
            
            logger.debug("provider(" + channel.remoteAddress().toString() + ") : incorrect auth data.");
            if (data != null && data.getFields().size() > 0 ) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int i=0; i < data.getFields().size(); i++) {
                    if (i != 0) {
                        stringBuffer.append(", ");
                    }
                    stringBuffer.append("arg").append(i).append("=")
                            .append(data.getFields().get(i));
                }
                logger.debug("provider(" + channel.remoteAddress().toString() + ") : "
                        + stringBuffer.toString());
            }
            else {
                logger.debug("provider(" + channel.remoteAddress().toString() + ") : empty data");
            }
            throw new ProtocolMismatchException("invalid auth data size.");
        }
        
        boolean useProject = message.getUseProject();
        String userId = data.getFields().get(0);
        String password = data.getFields().get(1);
        String servantId = channel.remoteAddress().toString();
        
        logger.debug("provider(" + channel.remoteAddress().toString() + ") : id=" + userId + ", useProject=" + useProject);
        
        // 이전인증 정보가 있는지 확인하고 있으면, 그 정보를 사용한다.
        SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) protocolUser.findServant(servantId);
        
        if (servant == null) {
            servantId = channel.remoteAddress().toString();
            
            servant = (SocketPushMessageProviderServant) protocolUser.findServant(servantId);
            if (servant == null) {
                UserProfile userProfile =null;
                try {
                    userProfile = authenticator.authenticate(userId, password);
                    if (userProfile == null) 
                        logger.warn("provider(" + servantId + ") : userProfile by authenticator is null");
                } catch (AuthenticateException e) {
                    logger.warn("provider(" + servantId + ") : auth failed. id=" + userId + ", servantId=" + servantId);
                    sendAuthFail(channel, Constants.RESPONSE_AUTH_FAIL_STRING);
                    throw new AnalyzeProcessException(e);
                } catch (AuthenticateSystemException e) {
                    logger.warn("provider(" + servantId + ") : auth system error", e);
                    sendAuthFail(channel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                    throw new AnalyzeProcessException(e);
                }
                servant = new SocketPushMessageProviderServant(channel, authenticator, logger, userProfile,keepAlive);
                servant.setId(servantId);
                if (!protocolUser.entryServant(servant)) {
                    logger.warn("provider : container is full");
                    sendAuthFail(channel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
                    throw new AnalyzeProcessException("Could not entry : " + servantId);
                }
            }else {
                servantId = servant.getId();
            }
        }
        logger.trace("provider(" + channel.remoteAddress().toString() + ") : auth completed");
        sendAuthOk(channel, servantId);
    }
    
    /**
     * Refreshes the servant registered under the remote address and replies with Action KEEP. An
     * unknown session throws AnalyzeProcessException without a reply.
     */
    protected void doKeepAliveActionJson(Channel channel) throws AnalyzeProcessException {
        String servantId = channel.remoteAddress().toString();
        SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) protocolUser.findServant(servantId);
        if (servant == null) {
            throw new AnalyzeProcessException("No session : " + servantId);
        }
        servant.keepAlive();
        
        HashMap<String, Object> map = makeOkResponseJsonKEEP();
        sendJsonMessage(channel, map);
    }
    
    /**
     * Ejects the servant and closes the Netty channel. No reply is sent before closing.
     */
    protected void doByeActionJson(Channel channel) {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.BYEC);
        
        String servantId = channel.remoteAddress().toString();
        
        protocolUser.ejectServant(servantId);
        channel.close();
    }

    /**
     * Netty PUSH handler. Extraction runs before the session check, so the receive times are
     * stamped even when the request is rejected. Ids are not generated, so the provider must
     * supply them.
     */
    protected void doReceivePushMessageJson(XPMessage message, Channel channel, String servantId)
    {
        PublishableMessage[] publishables = extractPublishables(message, false, true);
        XPMessageData data = message.getDatas().get(0);
        
        Servant servant = protocolUser.findServant(servantId);
        if(servant == null)
        {
            logger.warn("provider(" + channel.remoteAddress().toString() + ") : servant is null");
            sendPushFail(channel, Constants.RESPONSE_SESSION_FAIL_STRING);
            return;
        }
        
        // On success it acknowledges the first item, publishes to peers, logs, delivers and
        // counts, in the same order as the socket handler.
        if (validate(publishables)) {
            data.setProviderServant(servant);
            sendPushOk(data,channel);
            logger.debug("provider(" + servantId + ") : Action = " + data.getAction() + ", ProjectID = " + data.getProjectID());
            publishToNode(publishables);
            writeLog(channel, publishables);
            passToProtocolUser(publishables);
            
            noticeToServant(channel, publishables);
        }
        
        else {
            sendPushFail(channel, Constants.RESPONSE_PUSH_FAIL_STRING);
        }
        
    }
    
    /**
     * Netty RELI handler. It mirrors doReceiveReliMessage, but reuses the servant found at the
     * start instead of looking it up again.
     */
    protected void doReceiveReliMessageJson(XPMessage message, Channel channel, String servantId)
    {
        Servant servant = protocolUser.findServant(servantId);
        if(servant == null)
        {
            logger.warn("provider(" + channel.remoteAddress().toString() + ") : servant is null");
            sendReliFail(channel, Constants.RESPONSE_SESSION_FAIL_STRING);
            return;
        }
        
        if (insertMsgQueueService != null) {
            if (insertMsgQueueService.remainingCapacity() < 1) {
                logger.warn("provider(" + servantId + ") : RELI failed. Insert Queue is block. Can not receive provided message. [limitFailCount Check.]" );
                sendReliFail(channel, Constants.RESPONSE_RELI_FAIL_STRING);
            } else {
                //check message size
                List<XPMessageData> xpMsgDataList = message.getDatas();
                XPMessageData[] xpMsgDataArray = xpMsgDataList.toArray(new XPMessageData[xpMsgDataList.size()]);
                logger.debug("provider(" + channel.remoteAddress().toString() + ") : Action = " + xpMsgDataArray[0].getAction() + ", ProjectID = " + xpMsgDataArray[0].getProjectID());
                if (isMessageBodyTooLarge(xpMsgDataArray) && getMessageSize() > 0) {
                    sendReliFail(channel, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE);
                    logger.warn("provider(" + servantId + ") : RELI failed. Message is too large. servantId=" + servantId);
                    logger.debug("provider(" + servantId + ") : Error code: [" + Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE + "]. servantId=" + servantId + ". Message: [" + message.toString());
                    return;
                }
                PublishableMessage[] publishables = extractPublishables(message, true, true);
             
                writeLog(channel, publishables);
                
                if (validate(publishables)) {
                    XPMessageData data = publishables[0].getData();
                    data.setProviderServant(servant);
                    passToProtocolUser(publishables);
                    
                    noticeToServant(channel, publishables);
                } else {
                    sendReliFail(channel, Constants.RESPONSE_RELI_FAIL_STRING);
                }
    
            }
        } else {
            sendReliFail(channel, Constants.RESPONSE_RELI_FAIL_STRING);
            logger.warn("provider(" + channel.remoteAddress().toString() + ") : RELI failed. servantId=" + servantId
                    +" insertMsgQueueService is null" );
        }
    }
    
    
    /**
     * Netty OMNT handler. It mirrors doReceiveOmntMessage, replying over the channel.
     */
    protected void doReceiveOmntMessageJson(XPMessage message, Channel channel, String servantId) {

        if (protocolUser.findServant(servantId) == null) {
            logger.warn("provider(" + channel.remoteAddress().toString() + ") : servant is null");
            sendOmntFail(channel, Constants.RESPONSE_SESSION_FAIL_STRING);
            return;
        }

        if (insertMsgQueueService != null) {
            if (insertMsgQueueService.remainingCapacity() < 1) {
                logger.warn("provider(" + servantId + ") : RELI failed. Insert Queue is full. Can not receive provided message. servantId=" + servantId);
                sendOmntFail(channel, Constants.RESPONSE_RELI_FAIL_STRING);
            } else {
                //check message size
                List<XPMessageData> xpMsgDataList = message.getDatas();
                XPMessageData[] xpMsgDataArray = xpMsgDataList.toArray(new XPMessageData[xpMsgDataList.size()]);
                logger.debug("provider(" + servantId + ") : Action = " + xpMsgDataArray[0].getAction() + ", ProjectID = " + xpMsgDataArray[0].getProjectID());
                if (isMessageBodyTooLarge(xpMsgDataArray) && getMessageSize() > 0) {
                    sendOmntFail(channel, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE);
                    logger.warn("provider(" + servantId + ") : RELI failed. Message is too large. servantId=" + servantId);
                    logger.debug("provider(" + servantId + ") : Error code: [" + Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE + "]. servantId=" + servantId + ". Message: [" + message.toString());
                    return;
                }
                PublishableMessage[] publishables = extractPublishables(message, true, true);
                
                // write message log
                writeLog(channel, publishables);
                
                if (validate(publishables)) {
                    XPMessageData data = publishables[0].getData();
                    Servant servant = protocolUser.findServant(servantId);
                    data.setProviderServant(servant);
                    
                    passToProtocolUser(publishables);
                    
                    noticeToServant(channel, publishables);
                } else {
                    sendOmntFail(channel, Constants.RESPONSE_OMNT_FAIL_STRING);
                }
    
            }
        } else {
            sendOmntFail(channel, Constants.RESPONSE_OMNT_FAIL_STRING);
            logger.warn("provider(" + servantId + ") : RELI failed. servantId=" + servantId
                        +" insertMsgQueueService is null");
        }
    }
    
    
    /**
     * Serializes the map with Jackson and sends version bytes, then intToBin of the body length,
     * then the body encoded in DEFAULT_CHARSET_NAME, as one ByteBuf. writeAndFlush is
     * asynchronous. Serialization and encoding errors are printed to standard error and not
     * thrown.
     */
    public void sendJsonMessage(Channel channel, HashMap<String, Object> map)
    {
        ObjectMapper mapper = new ObjectMapper();
        
        try {
            // conver map to JSON String
            String jsonMessage = mapper.writeValueAsString(map);
            
            byte[] version = ProviderIOUtil.VERSION3;
            byte[] body = jsonMessage.getBytes(Constants.DEFAULT_CHARSET_NAME);
            byte[] header = BinaryConverter.intToBin(body.length);
            byte[] data = ByteArrayUtil.attach(version, header, body);
            
            ByteBuf data_ByteBuf = Unpooled.buffer(data.length);
            data_ByteBuf.writeBytes(data);

            channel.writeAndFlush(data_ByteBuf);
            
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the registry, so callers outside the handlers can remove a servant by id.
     */
    public boolean ejectServant(String servantId) {
        return protocolUser.ejectServant(servantId);
    }

    public boolean ejectServant(String servantId, String logMessage) {
        return protocolUser.ejectServant(servantId, logMessage);
    }
    
}

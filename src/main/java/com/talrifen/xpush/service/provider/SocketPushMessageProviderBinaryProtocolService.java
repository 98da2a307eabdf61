/*
 * Handles connections from message providers. It reads one framed XPush message from a
 * SocketChannel, dispatches it by header action to the authentication, keep-alive, bye or
 * PUSH/RELI/OMNT receive handlers, and writes replies as a six-byte version/length header followed
 * by a JSON body. Authenticated providers are kept as servants in protocolUser, keyed by a session
 * id. PUSH, RELI and OMNT first check that such a servant exists, and a failure during dispatch
 * ejects it. Accepted messages become PublishableMessage arrays that are logged, optionally
 * published to other cluster nodes, handed to protocolUser and counted on the servant. A parallel
 * set of Channel-based methods does the same over Netty with binary length-prefixed replies, while
 * a Hazelcast topic listener attached in startService feeds SNDG/SNDR messages from other nodes
 * into protocolUser.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider와 XPMessage프로토콜을 이용해 통신하는 Socket PushService<br>
 */
public class SocketPushMessageProviderBinaryProtocolService extends
    AbstractSocketPushMessageProtocolService implements PublishProtocol,
    MessageListener<NodePushMessage> {
  /**
   * Shared by every request and reply path below, and also passed into each new servant at
   * authentication, so servant logging goes through this class's logger.
   */
  private Logger logger = LoggerFactory.getLogger(this.getClass());
  
  /**
   * Passed by value into each SocketPushMessageProviderServant created at authentication. -1 is
   * the value in effect when setKeepAlive is never called; how the servant interprets it is
   * decided in the servant.
   */
  private long keepAlive = -1; 

  /**
   * 데이터 전송 최대 대기 시간 : millisec
   */
  private int timeOut = 30000;

  /**
   * Required: startService throws IllegalArgumentException when this is null, and otherwise
   * resolves it into authenticator through ServiceManagerFactory.
   */
  private ServiceName authenticatorServiceName;

  /**
   * Resolved in startService and used by both auth paths. authenticate either returns a profile or
   * throws one of the two authentication exceptions; a null profile is only logged and does not
   * stop the login.
   */
  private Authenticator authenticator;

  /**
   * Created in the constructor so the zero-read accessors can delegate to it before startService
   * runs. It also derives the session id that keys servants for SocketChannel clients, and
   * supplies the ip text used in log lines.
   */
  private IOUtil ioUtil;

  /**
   * Optional. While it is null, insertMsgQueueService stays null and every RELI and OMNT request
   * is answered with a fail reply.
   */
  private ServiceName insertMsgQueueServiceName = null;

  /**
   * Only remainingCapacity is consulted here. A value below 1 turns RELI and OMNT requests into
   * fail replies before their payload is examined.
   */
  private RepositoryQueueService insertMsgQueueService = null;

  /**
   * Hazelcast topic named after this node's own address info. addTopic sets it, and stopService
   * reads it to detach the listener.
   */
  ITopic<NodePushMessage> topic;

  /**
   * Registration id returned by addMessageListener. stopService clears it after removal, so a
   * repeated stop skips the removal call.
   */
  private UUID topicListenerId;

  /**
   * When null, publishToNode does nothing and no Hazelcast listener is attached, so this service
   * then only handles local providers.
   */
  NodeManagerService nodeManagerService;

  ServiceName nodeManagerServiceName;

  private ServiceName mobileNotificationServiceName = null;

  private NotificationBuilderService mobileNotificationService = null;

  /**
   * Optional. When set, startService resolves it and stores the result through
   * setNotificationQueueService.
   */
  private ServiceName notificationQueueServiceName;

  /**
   * Target of doMobilNotiMessage, which calls put on it without a null check. It must therefore be
   * set, directly or through its service name, before that path runs.
   */
  private NotificationQueueService notificationQueueService;

  public ServiceName getAuthenticatorServiceName() {
    return authenticatorServiceName;
  }

  /**
   * authenticatorServiceName 설정.<br>
   * 
   * @param serviceName
   */
  public void setAuthenticatorServiceName(ServiceName serviceName) {
    this.authenticatorServiceName = serviceName;
  }

  public ServiceName getInsertMsgQueueServiceName() {
    return insertMsgQueueServiceName;
  }

  public void setInsertMsgQueueServiceName(
      ServiceName insertMsgQueueServiceName) {
    this.insertMsgQueueServiceName = insertMsgQueueServiceName;
  }

  public ServiceName getNodeManagerServiceName() {
    return nodeManagerServiceName;
  }

  public void setNodeManagerServiceName(ServiceName nodeManagerServiceName) {
    this.nodeManagerServiceName = nodeManagerServiceName;
  }

  public ServiceName getMobileNotificationServiceName() {
    return mobileNotificationServiceName;
  }

  public void setMobileNotificationServiceName(
      ServiceName mobileNotificationServiceName) {
    this.mobileNotificationServiceName = mobileNotificationServiceName;
  }

    /**
     * messageSize 크기. 0 보다 큰 값을 주면, messageSize 검증모드를 사용한다.
     */
    private int messageSize = -1;

  /**
   * @param time
   *        데이터 전송 최대 대기 시간 : millisec
   */
  public void setTimeOut(int time) {
    // One value bounds several waits: the JSON read in readMessage, the text write in write, the
    // XPMessage write in sendFailMessage and the selector waits in sendBinaryMessage. In
    // sendBinaryMessage, 0 means wait without a limit.
    timeOut = time;
  }

  public int getTimeOut() {
    return timeOut;
  }
  
  public void setKeepAlive(long millis) {
    // The value is copied into each servant at authentication time, so changing it later does not
    // reach servants that are already registered.
    keepAlive = millis;
  }

  public long getKeepAlive() {
    return keepAlive;
  }

    /**
     * messageSize 크기를 반환한다.
     * @return messageSize
     */
    public int getMessageSize() {
        return messageSize;
    }

    /**
     * messageSize 크기 설정. 바이트(byte) 단위
     * @param messageSize
     */
    public void setMessageSize(int messageSize) {
        // A value of 0 or less turns the RELI and OMNT size checks off, because each check is
        // ANDed with getMessageSize() > 0. A positive value is compared with the size estimate
        // built in isMessageBodyTooLarge, not with the raw frame length.
        this.messageSize = messageSize;
    }

    /**
   * <p>
   * 소켓에서 데이터를 읽을때 0인 횟수의 최대값을 설정한다.
   * </p>
   * 
   * @param max
   *        횟수
   */
  public void setZeroReadMaxCount(int max) {
    // Stored on the IOUtil instance created in the constructor, which is why this setter works
    // before startService.
    ioUtil.setZeroReadMaxCount(max);
  }

  /**
   * <p>
   * 소켓에서 데이터를 읽을때 0인 횟수의 최대값을 반환한다.
   * </p>
   * 
   * @return 설정된 횟수.
   */
  public int getZeroReadMaxCount() {
    return ioUtil.getZeroReadMaxCount();
  }

  /**
   * <p>
   * 소켓에서 읽은 데이터가 없을때의 sleep 시간을 설정한다.
   * </p>
   * 
   * @param millis
   *        sleepTime 설정.
   */
  public void setZeroReadSleepTime(long millis) {
    ioUtil.setZeroReadSleepTime(millis);
  }

  /**
   * <p>
   * 소켓에서 읽은 데이터가 없을때의 sleep 시간
   * </p>
   * 
   * @return sleepTime
   */
  public long getZeroReadSleepTime() {
    return ioUtil.getZeroReadSleepTime();
  }

  public NotificationQueueService getNotificationQueueService() {
    return notificationQueueService;
  }

  public void setNotificationQueueService(
      NotificationQueueService notificationQueueService) {
    this.notificationQueueService = notificationQueueService;
  }

  public ServiceName getNotificationQueueServiceName() {
    return notificationQueueServiceName;
  }

  public void setNotificationQueueServiceName(
      ServiceName notificationQueueServiceName) {
    this.notificationQueueServiceName = notificationQueueServiceName;
  }

  public SocketPushMessageProviderBinaryProtocolService() {
    // IOUtil must exist before any property setter runs, because the zero-read setters and getters
    // dereference it immediately.
    ioUtil = new IOUtil();
  }

  public void setProtocolUser(ProtocolUser protocolUser) {
    // protocolUser is both the servant registry and the sink for accepted messages. It must be set
    // before analyze or any Channel-based handler runs, because those handlers call findServant,
    // entryServant or ejectServant on it.
    this.protocolUser = protocolUser;
  }

    @Override
  public void startService() throws Exception {
    // The authenticator is the only mandatory dependency. The insert queue, node manager and
    // notification queue are optional, and each feature that needs one is unavailable when its
    // name is absent.
    if (authenticatorServiceName == null) {
      throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");
    }
    authenticator = (Authenticator) ServiceManagerFactory.getServiceObject(this.authenticatorServiceName);
      
    // Left unresolved, insertMsgQueueService stays null and every RELI and OMNT request is
    // refused.
    if(insertMsgQueueServiceName != null) {
        insertMsgQueueService = (RepositoryQueueService) ServiceManagerFactory
        .getServiceObject(this.insertMsgQueueServiceName);
    }
    // addTopic dereferences nodeManagerService, so it must follow this lookup and runs only when a
    // node manager is configured.
    if (nodeManagerServiceName != null) {
      nodeManagerService = (NodeManagerService) ServiceManagerFactory
          .getServiceObject(this.nodeManagerServiceName);
      addTopic();
    }
    // Stored through the public setter, so a service injected earlier by
    // setNotificationQueueService is replaced when a name is also configured.
    if(notificationQueueServiceName != null) {
        setNotificationQueueService((NotificationQueueService) ServiceManagerFactory.getServiceObject(notificationQueueServiceName));
    }
    
    logger.info("SocketPushMessageProviderBinaryProtocolService Service is started");
      
  }

  @Override
  public void analyze(SelectionKey selectionKey, SocketChannel socketChannel) throws IOException,
      ProtocolMismatchException, MessageSendException, AnalyzeProcessException,
      ConnectionClosedException {
    
    // For SocketChannel clients the servant id is computed from the channel by IOUtil rather than
    // sent by the client, so every request on this connection is looked up under that computed id.
    final String servantId = ioUtil.createSessionID(socketChannel);
    
    // readMessage ejects the servant and rethrows on I/O, end-of-stream, runtime and Error
    // failures, so nothing after this line runs for a broken connection.
    XPMessage message = readMessage(socketChannel, servantId);
    byte[] readData = message.getOriginalData();
    // AUTH frames are excluded, so the raw user id and password never reach this debug line. Other
    // actions are logged both as text and as a space-separated hex dump from byteArrayToHex.
    if (readData != null && message.getHeader().getAction() != Constants.Action.AUTH) {
      logger.debug("Provider(" + ioUtil.getIpInfo(socketChannel) + "), Action=" + message.getHeader().getActionString() + ", String=[" + new String(readData) + "], Hex=[" + byteArrayToHex(readData) + "]");
    }
    // The raw bytes are dropped once they have been logged, so the parsed message travels on
    // without its original payload.
    message.setNullOriginalData();
    // The receive time stamped here is copied onto every XPMessageData by extractPublishables,
    // giving all data blocks of one frame the same receive time.
    message.setRecvTimeMilisec(System.currentTimeMillis());

    // distribute may eject the servant for this id and rethrow when a handler fails.
    distribute(selectionKey, socketChannel, servantId, message);
  }

  @Override
  public void write(SocketChannel socketChannel, String message)
      throws MessageSendException {
    // A missing channel is rejected with the same exception type as the write failures below, so
    // callers handle both cases alike.
    if (socketChannel == null) {
      logger.debug("provider({}) : socket channel is null", ioUtil.getIpInfo(socketChannel));
      throw new MessageSendException("null socket channel");
    }

    try {
      // The string is encoded with the platform default charset. A negative return from
      // XPUtils.write signals end of stream and is wrapped as a MessageSendException around an
      // XPMessageEOFException.
      int rv = XPUtils.write(socketChannel, ByteBuffer.wrap(message.getBytes()), timeOut);
      if (rv < 0) {
        throw new MessageSendException(new XPMessageEOFException("end of stream"));
      }
    }
    catch (IOException e) {
      throw new MessageSendException(e);
    }
  }

  @Override
  public void sendMessage(SocketChannel socketChannel, Object object)
      throws MessageSendException {
  }

  @Override
  public void analyze(SocketChannel socketChannel) throws IOException,
      ProtocolMismatchException, MessageSendException, AnalyzeProcessException,
      ConnectionClosedException {
  }

  @Override
  public void sendReliabiltyMessage(SocketChannel socketChannel, Object message)
      throws MessageSendException {
  }

  /**
   * AUTH 작업을 수행한다.
   * 
   * @param message
   * @throws ProtocolMismatchException
   * @throws AnalyzeProcessException
   */
  protected void doAuthAction(XPMessage message, SocketChannel socketChannel)
      throws ProtocolMismatchException, AnalyzeProcessException {
    // Expects exactly two fields in the first data block: the user id at index 0 and the password
    // at index 1.
    logger.debug("provider({}) : new provider connection", ioUtil.getIpInfo(socketChannel));

    SocketPushMessageProviderServant servant;

    final XPMessageData data = message.getDatas().get(0);
    // Any other field count gets a HEAD NG reply, a debug log with the password position masked,
    // and a ProtocolMismatchException. For example, fields u, p and x log as arg0=u, arg1=****,
    // arg2=x. A data block with no fields logs as empty data.
    if (data == null || data.getFields().size() != 2) {
      // 인증정보가 불량하면
      sendHeaderFail(socketChannel, new StringBuffer(
          Constants.RESPONSE_ILLEGAL_DATA_STRING).append(" : invalid auth data size.").toString());
      logger.debug("provider({}) : incorrect auth data.", ioUtil.getIpInfo(socketChannel));
      if (data != null && data.getFields().size() > 0) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < data.getFields().size(); i++) {
          if (i != 0){
            stringBuffer.append(", ");
          }
            
          // 비밀번호 자리의 값은 로그에 남기지 않는다.
          stringBuffer.append("arg").append(i).append("=").append(i == 1 ? "****" : data.getFields()
              .get(i));
        }
        logger.debug("provider({}) : {}", ioUtil.getIpInfo(socketChannel), stringBuffer.toString());
      }
      else {
        logger.debug("provider({}) : empty data", ioUtil.getIpInfo(socketChannel));
      }

      throw new ProtocolMismatchException("invalid auth data size.");
    }

    String userId = data.getFields().get(0);
    String password = data.getFields().get(1);

    // The session id is recomputed from the channel. If a servant is already registered under it,
    // this connection has authenticated before: the credentials are not checked again and the OK
    // reply carries the existing id.
    String servantId = ioUtil.createSessionID(socketChannel);

    logger.debug("provider({}) : id={}", ioUtil.getIpInfo(socketChannel), userId);

    servant = (SocketPushMessageProviderServant) protocolUser
        .findServant(servantId);

    if (servant == null) {
      // This second lookup uses the same derivation as the first, so it only finds a servant
      // registered between the two calls.
      servantId = ioUtil.createSessionID(socketChannel); 
      servant = (SocketPushMessageProviderServant) protocolUser
          .findServant(servantId);

      if (servant == null) {
        // 사용자 신원 확인.
        UserProfile userProfile = null;
        try {
          // A null profile is logged as a warning but does not stop the login; the servant is
          // created with that null profile.
          userProfile = authenticator.authenticate(userId, password);
          if (userProfile == null) {
            logger.warn("provider({}) : userProfile by authenticator is null", ioUtil.getIpInfo(socketChannel));
          }
        }
        catch (AuthenticateException e) {
          // Both authentication exceptions send an AUTH NG reply before throwing
          // AnalyzeProcessException. distribute then ejects the servant id and rethrows.
          logger.warn("provider({}) : auth failed. id={}, servantId={}", ioUtil.getIpInfo(socketChannel), userId, servantId);

          sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_FAIL_STRING);
          throw new AnalyzeProcessException(e);
        }
        catch (AuthenticateSystemException e) {
          logger.warn("provider({}) : auth system error", ioUtil.getIpInfo(socketChannel), e);

          sendAuthFail(socketChannel,
              Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
          throw new AnalyzeProcessException(e);
        }

        // keepAlive is passed by value here. The servant id set on the next line is the key that
        // entryServant registers and that later findServant calls use.
        servant = new SocketPushMessageProviderServant(socketChannel, authenticator, logger, userProfile ,this.keepAlive);
        servant.setId(servantId);

        // auth결과를 저장.
        if (!protocolUser.entryServant(servant)) {
          // entryServant returning false is treated as the registry being full. The client gets a
          // connection-limited AUTH NG and distribute ejects the id.
          logger.warn("provider : container is full");
          sendAuthFail(socketChannel,
              Constants.RESPONSE_CONNECTION_LIMITED_STRING);
          throw new AnalyzeProcessException("Could not entry : " + servantId);
        }
      }
      else {
        servantId = servant.getId();
      }
    }
    
    // The AUTH OK reply that follows puts the servant id in field 1, which sendBinaryMessage
    // writes under the SessionID key of the JSON body.
    logger.debug("provider({}) : auth completed", message.getIpInfo(socketChannel));

    // auth성공 메시지 전송.
    sendAuthOk(socketChannel, servantId);
  }

  /**
   * Client가 정상종료를 원하는 경우. 이 경우 EOF가 아닌 실데이터를 보낸것이므로, EOF가 오면 비정상으로
   * 처리함.
   * 
   * @param socketChannel
   * @param selectionKey
   */
  protected void doByeAction(SocketChannel socketChannel,
      SelectionKey selectionKey) {
    // The servant is ejected before the selection key is cancelled. Cancelling removes the channel
    // from the selector, so no further reads are dispatched for this connection.
    XPMessage message = new XPMessage();
    message.setAction(Constants.Action.BYEC);

    
    final String servantId = ioUtil.createSessionID(socketChannel);
    protocolUser.ejectServant(servantId);
    selectionKey.cancel();
  }

  /**
   * 서버 자신이 아닌 다른 서버에 메시지를 전송. <br>
   * 
   * @param xpMsgData
   */
  public void publishToNode(XPMessageData xpMsgData) {
    // Publishing is skipped when there is no node manager or when no other node is present, so a
    // single-node setup sends nothing over Hazelcast.
    if (nodeManagerService != null) {
      if (nodeManagerService.getAnotherNodeCount() > 0) {
        nodeManagerService.publish(xpMsgData);
      }
    }

  }

  /**
   * 서버 자신이 아닌 다른 서버에 메시지를 전송. <br>
   * 
   * @param publishableMessageArrays
   */
  public void publishToNode(PublishableMessage[] publishableMessageArrays) {
    // Each publishable is published separately through the node manager. The null and node-count
    // checks repeat for every element, and an empty array publishes nothing.
    for (PublishableMessage publishableMessage : publishableMessageArrays) {
      if (nodeManagerService != null) {
        if (nodeManagerService.getAnotherNodeCount() > 0) {
          nodeManagerService.publish(publishableMessage.getData());
        }
      }
    }
  }

  /**
   * 수신 메시지 처리.
   * 
   * @param message
   */
  protected void doReceivePushMessage(XPMessage message, SocketChannel socketChannel, String servantId) {
    // Message ids are generated for every data block before validation. The acknowledgement below
    // returns the generated id of the first data block to the provider.
    final PublishableMessage[] publishables = extractPublishables(message, true, true);
    // Only the first data block receives the provider servant and is acknowledged, even when the
    // message carries several blocks.
    XPMessageData data = message.getDatas().get(0);

    // Validation must pass before anything goes on. On failure the provider gets a PUSH NG, and
    // the message is neither published to other nodes nor handed to protocolUser.
    if (validate(publishables)) {
      Servant servant = protocolUser.findServant(servantId);
     
      // The servant is attached to the data so later stages can reach the provider connection from
      // the message itself.
      data.setProviderServant(servant);
      
      // The PUSH OK is written before the message is published or delivered, so the provider is
      // acknowledged even if a later stage throws.
      sendPushOk(data, socketChannel);

      logger.debug("provider({}) : Action = " + data.getAction() + ", ProjectID = " + data.getProjectID(), ioUtil.getIpInfo(socketChannel));
    }
    else {
      sendPushFail(socketChannel, Constants.RESPONSE_PUSH_FAIL_STRING);
      return;
    }

    // After the acknowledgement the order is: publish to other nodes, write the receive log,
    // deliver to protocolUser, then add the number of publishables to the servant's provide count.
    publishToNode(publishables);

    writeLog(socketChannel, publishables);
    passToProtocolUser(publishables);

    // provier의 처리 메시지 카운트를 증가시킨다.
    noticeToServant(socketChannel, publishables);
  }

  /**
   * 수신 메시지 처리.
   * 
   * @param message
   */
  protected void doReceiveReliMessage(XPMessage message, SocketChannel socketChannel,
      String servantId) {
    // The queue check comes before any parsing. With no insert queue configured, every RELI is
    // refused by the else branch at the end of this method.
    if (insertMsgQueueService != null) {
      // remainingCapacity below 1 means the insert queue is full. The provider gets RELI NG and
      // the message is not processed.
      if (insertMsgQueueService.remainingCapacity() < 1) {
        logger.warn("provider({}) : RELI failed. Insert Queue is full. Can not receive provided message. servantId={}", ioUtil.getIpInfo(socketChannel), servantId);

        sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
      }
      else {
          List<XPMessageData> xpMsgDataList = message.getDatas();
          XPMessageData[] xpMsgDataArray = xpMsgDataList
                  .toArray(new XPMessageData[xpMsgDataList.size()]);
          // xpMsgDataArray[0] needs at least one data block. With an empty list this line throws a
          // runtime exception, which distribute catches to eject the servant.
          logger.debug("provider({}) : Action = " + xpMsgDataArray[0].getAction() + ", ProjectID = " + xpMsgDataArray[0].getProjectID(), ioUtil.getIpInfo(socketChannel));

          // XPush 메시지 사이즈 체크
          if(isMessageBodyTooLarge(xpMsgDataArray) && getMessageSize() > 0) {
              // This runs only when some data block exceeds messageSize and messageSize is
              // positive. With the default -1, every block counts as too large, since even an
              // empty block estimates at 3, which exceeds -1. The second operand is what keeps the
              // check off in that case.
              sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE);

              logger.warn("provider({}) : RELI failed. Message is too large. servantId={}", ioUtil.getIpInfo(socketChannel), servantId);

              logger.debug("provider({}) : Error code: [{}]. servantId={}. Message: [{}]", ioUtil.getIpInfo(socketChannel),  Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE, servantId, message.toString());

              return;
          }

          // Ids are generated only after the size check, so a rejected message is answered before
          // any id is created for it.
          final PublishableMessage[] publishables = extractPublishables(message, true,
                  true);
          // In the RELI path logging happens before validation, so invalid messages are also
          // written to the receive log.
          writeLog(socketChannel, publishables);

          if (validate(publishables)) {
              // Only the first publishable carries the servant. No RELI OK is written in this
              // method; sendReliOk(XPMessageData) builds that reply from the servant stored on the
              // data.
              XPMessageData data = publishables[0].getData();
              Servant servant = protocolUser.findServant(servantId);
              data.setProviderServant(servant);

              passToProtocolUser(publishables);
              // provider의 처리 메시지 카운트를 증가시킨다.
              noticeToServant(socketChannel, publishables);
          }
          else {
              sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
          }
      }
    }
    else {
      // Without an insert queue, every RELI gets an NG reply and a warning carrying the servant
      // id.
      sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
      logger.warn("provider({}) : RELI failed. servantId={} insertMsgQueueService is null", ioUtil.getIpInfo(socketChannel), servantId);
    }
  }

  /**
   * 수신 메시지 처리.
   * 
   * @param message
   */
  protected void doReceiveOmntMessage(XPMessage message, SocketChannel socketChannel,
      String servantId) {
    // Mirrors the RELI path step for step but answers with OMNT frames. The queue-full and
    // too-large replies reuse the RELI error strings, while the validation and missing-queue
    // replies use the OMNT fail string.
    if (this.insertMsgQueueService != null) {
      if (insertMsgQueueService.remainingCapacity() < 1) {
        logger.warn("provider({}) : RELI failed. Insert Queue is full. Can not receive provided message. servantId={}", ioUtil.getIpInfo(socketChannel), servantId);

        sendOmntFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
      }
      else {
          List<XPMessageData> xpMsgDataList = message.getDatas();
          XPMessageData[] xpMsgDataArray = xpMsgDataList
                  .toArray(new XPMessageData[xpMsgDataList.size()]);
          logger.debug("provider({}) : Action = " + xpMsgDataArray[0].getAction() + ", ProjectID = " + xpMsgDataArray[0].getProjectID(), ioUtil.getIpInfo(socketChannel));

          // XPush 메시지 사이즈 체크
          if(isMessageBodyTooLarge(xpMsgDataArray) && getMessageSize() > 0) {
              // Same gate as in RELI: it takes effect only when messageSize is positive and at
              // least one data block's estimate exceeds it.
              sendOmntFail(socketChannel, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE);

              logger.warn("provider({}) : RELI failed. Message is too large. servantId={}", ioUtil.getIpInfo(socketChannel), servantId);

              logger.debug("provider({}) : Error code: [{}]. servantId={}. Message: [{}]", ioUtil.getIpInfo(socketChannel),  Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE, servantId, message.toString());

              return;
          }

          final PublishableMessage[] publishables = extractPublishables(message, true,
                  true);

          writeLog(socketChannel, publishables);

          if (validate(publishables)) {
              // As in RELI, sendOmntOk(XPMessageData) later reads the servant set on this first
              // data block to find the channel for the OK reply.
              XPMessageData data = publishables[0].getData();
              Servant servant = protocolUser.findServant(servantId);
              data.setProviderServant(servant);

              passToProtocolUser(publishables);
              // provider의 처리 메시지 카운트를 증가시킨다.
              noticeToServant(socketChannel, publishables);
          }
          else {
              sendOmntFail(socketChannel, Constants.RESPONSE_OMNT_FAIL_STRING);
          }
      }
    }
    else {
      sendOmntFail(socketChannel, Constants.RESPONSE_OMNT_FAIL_STRING);
      logger.warn("provider({}) : RELI failed. servantId={} insertMsgQueueService is null", ioUtil.getIpInfo(socketChannel), servantId);
    }
  }

    /**
     * XPush 메시지 사이즈 체크
     *
     * Body만 가져옴.
     *
     * @param messageDatas
     * @return
     */
    private boolean isMessageBodyTooLarge(XPMessageData[] messageDatas) {
        // Estimates each data block's size as 3 bytes for the field count plus, per field, 4 bytes
        // for its length and its bytes in the platform default charset. For example, fields abc
        // and de give 3 + (4+3) + (4+2) = 16, which is too large when messageSize is 15 or less.
        boolean tooLarge = false;
        int maximumSizeOfMessage = getMessageSize();
        int sizeOfMessageBody; // Body Size

        // 헤더 크기와 Body 크기 Byte
        int digitForCountOfMessage = 3;
        int digitForLengthOfEachMessage = 4;

        // Every block is examined, and a single oversize block makes the result true; the loop
        // does not stop early. An empty array returns false.
        for(XPMessageData xpMsgData : messageDatas) {
            List<String> messageList = xpMsgData.getFields();
            sizeOfMessageBody = 0;

            sizeOfMessageBody += digitForCountOfMessage;
            for(String string : messageList) {
                sizeOfMessageBody += digitForLengthOfEachMessage + string.getBytes().length;
            }

            if(sizeOfMessageBody > maximumSizeOfMessage) {
                tooLarge = true;
            }
        }

        return tooLarge;
    }

    /**
     * 메시지 사이즈 체크
     *
     * Message Body만 가져옴.
     *
     * @param publishables
     * @return
     */
    private boolean isMessageBodyTooLarge(PublishableMessage[] publishables){
        // Same estimate as the array overload, but it counts string.length() in chars rather than
        // encoded bytes. For non-ASCII text it can be smaller: two Hangul syllables add 4+2 here,
        // but 4+6 in the byte-based overload when the default charset is UTF-8.
        boolean tooLarge = false;
        int maximumSizeOfMessage = getMessageSize();
        int sizeOfMessageBody; // Body Size

        // 헤더 크기와 Body 크기 Byte
        int digitForCountOfMessage = 3;
        int digitForLengthOfEachMessage = 4;


        for(PublishableMessage publishableMessage : publishables) {

            XPMessageData xpMsgData = publishableMessage.getData();
            List<String> messageList = xpMsgData.getFields();
            sizeOfMessageBody = 0;

            sizeOfMessageBody += digitForCountOfMessage;
            for(String string : messageList) {
                sizeOfMessageBody += digitForLengthOfEachMessage + string.length();
            }

            if(sizeOfMessageBody > maximumSizeOfMessage) {
                tooLarge = true;
            }
        }

        return tooLarge;
    }

  /**
   * Noti 메시지 처리.
   * 
   * @param message
   */
  protected void doMobilNotiMessage(XPMessage message, SocketChannel socketChannel) {
    // Ids are generated, but no validation runs on this path. The node-publish flag passed to
    // extractPublishables is false.
    final PublishableMessage[] publishables = extractPublishables(message, true,
        false);
    writeLog(socketChannel, publishables);
    
    for (PublishableMessage publishableMessage : publishables) {
      // put is called once per data block, in arrival order, on the queue service set through
      // startService or the setter.
      this.getNotificationQueueService().put(publishableMessage);
    }
    // provider의 처리 메시지 카운트를 증가시킨다.
    String servantId = noticeToServant(socketChannel, publishables);
    // The servant id comes from noticeToServant, so the MONT OK names the id the servant is
    // registered under. For MONT, sendBinaryMessage serializes only Action and Result.
    sendMontOk(socketChannel, servantId);
  }

  /**
   * XPMessage의 각 데이터를 PublishableMessage 배열로 변환한다.
   * 
   * @param message
   * @return
   */
  private PublishableMessage[] extractPublishables(XPMessage message, boolean isGenerateMsgId, boolean isPublishNode) {
    // Builds one PublishableMessage per data block in the same order, so index i of the result
    // wraps data block i of the message. The receive time stamped in analyze is copied onto each
    // block first.
    final List<XPMessageData> xpMessageDatas = message.getDatas();
    PublishableMessage[] publishables = new PublishableMessage[xpMessageDatas.size()];

    for (int i = 0; i < xpMessageDatas.size(); i++) {
      XPMessageData xpMsgData = xpMessageDatas.get(i);
      xpMsgData.setRecvTimeMilisec(message.getRecvTimeMilisec());
      if(isGenerateMsgId) {
        xpMsgData.generateMessageId();
      }
      PublishableMessage publishableMessage = new PublishableMessage(xpMsgData);
      publishables[i] = publishableMessage;
    }
    return publishables;
  }

  /**
   * KEEPALIVE 처리.
   * 
   * @param socketChannel
   */
  protected void doKeepAliveAction(SocketChannel socketChannel)
      throws AnalyzeProcessException {

    // A KEEP on a connection with no registered servant throws AnalyzeProcessException, which
    // distribute catches to eject the id.
    final String servantId = ioUtil.createSessionID(socketChannel);

    final SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) protocolUser
        .findServant(servantId);
    if (servant == null) {
      throw new AnalyzeProcessException("No session : " + servantId);
    }

    // The servant's keep-alive state is updated before the reply is attempted, so it is refreshed
    // even if the KEEP reply cannot be written.
    servant.keepAlive();
    
    sendKeepOk(socketChannel);
  }

  protected void sendKeepOk(SocketChannel socketChannel) {
    // The KEEP reply has no data block, so sendBinaryMessage emits a JSON body containing only the
    // action.
    XPMessage message = new XPMessage();
    message.setAction(Constants.Action.KEEP);

    try {
      sendMessage(socketChannel, message);

    }
    catch (MessageSendException e) {
      // Send failures are only logged at debug level and never reach the caller. The SocketChannel
      // send helpers below all follow this pattern, so a lost reply does not abort request
      // handling.
      String ipInfo = "";
      if (socketChannel != null) {
        Socket socket = socketChannel.socket();
        if (socket != null) {
          // The ip text is built only for the log line, as host address and port separated by a
          // colon. It stays empty when the channel or its socket is null.
          ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
        }
      }
      logger.debug("provider({}) : exception occured.", ipInfo, e);
    }
  }

  public static String byteArrayToHex(byte[] ba) {
    // Null or empty input returns null rather than an empty string, so callers printing it see the
    // text null.
    if (ba == null || ba.length == 0) {
      return null;
    }

    StringBuffer sb = new StringBuffer(ba.length * 2);
    for (int x = 0; x < ba.length; x++) {
      if (x != 0) {
        sb.append(" ");
      }
      // Masking with 0xff maps negative bytes to 0..255, and prefixing 0 then keeping the last two
      // characters pads to two digits. 0x0A gives a, then 0a; -1 gives 255, then 0ff, then ff. So
      // the bytes 0x0A and -1 print as 0a ff.
      String hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
      sb.append(hexNumber.substring(hexNumber.length() - 2));
    }

    return sb.toString();
  }

  /**
   * Field 0 is the NG result and field 1 the error text. The AUTH branch of sendBinaryMessage
   * writes field 1 as ErrorMessage whenever the result is not OK.
   */
  protected void sendAuthFail(SocketChannel socketChannel, String errorMessage) {
    XPMessage message = new XPMessage();
    message.setAction(Constants.Action.AUTH);

    // 메시지 필드 생성
    XPMessageData data = new XPMessageData();
    data.addField(Constants.RESULT_NG_STRING);
    data.addField(errorMessage);
    data.compile();

    message.addData(data);

    try {
      sendMessage(socketChannel, message);
    }
    catch (MessageSendException e) {
      String ipInfo = "";
      if (socketChannel != null) {
        Socket socket = socketChannel.socket();
        if (socket != null) {
          ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
        }
      }
      logger.debug("provider({}) : exception occured.", ipInfo, e);
    }
  }

  /**
   * The field order, OK then servant id, matches the AUTH branch of sendBinaryMessage, which turns
   * field 1 into SessionID.
   */
  protected void sendAuthOk(SocketChannel socketChannel, String servantId) {
    XPMessage message = new XPMessage();
    message.setAction(Constants.Action.AUTH);

    // 메시지 필드 생성
    XPMessageData data = new XPMessageData();
    data.addField(Constants.RESULT_OK_STRING);
    data.addField(servantId);
    data.compile();

    message.addData(data);

    try {
      sendMessage(socketChannel, message);
    }
    catch (MessageSendException e) {
      String ipInfo = "";
      if (socketChannel != null) {
        Socket socket = socketChannel.socket();
        if (socket != null) {
          ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
        }
      }
      logger.debug("provider({}) : exception occured.", ipInfo, e);
    }
  }

  /**
   * Public entry that lets code outside this class send a RELI NG reply on a SocketChannel.
   */
  public void toSendReliFail(SocketChannel socketChannel, String errorMessage) {
    sendReliFail(socketChannel, errorMessage);
  }

  /**
   * Same two-field NG layout as sendAuthFail, but under the RELI action. The PUSH/RELI/OMNT branch
   * of sendBinaryMessage reads field 1 as ErrorMessage.
   */
  protected void sendReliFail(SocketChannel socketChannel, String errorMessage) {
    XPMessage message = new XPMessage();
    message.setAction(Constants.Action.RELI);

    // 메시지 필드 생성
    XPMessageData data = new XPMessageData();
    data.addField(Constants.RESULT_NG_STRING);
    data.addField(errorMessage);
    data.compile();

    message.addData(data);

    try {
      sendMessage(socketChannel, message);
    }
    catch (MessageSendException e) {
      String ipInfo = "";
      if (socketChannel != null) {
        Socket socket = socketChannel.socket();
        if (socket != null) {
          ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
        }
      }
      logger.debug("provider({}) : exception occured.", ipInfo, e);
    }
  }

  public void toSendOmntFail(SocketChannel socketChannel, String errorMessage) {
    sendOmntFail(socketChannel, errorMessage);
  }

  /**
   * OMNT counterpart of sendReliFail, with the same two-field NG layout.
   */
  protected void sendOmntFail(SocketChannel socketChannel, String errorMessage) {
    XPMessage message = new XPMessage();
    message.setAction(Constants.Action.OMNT);

    // 메시지 필드 생성
    XPMessageData data = new XPMessageData();
    data.addField(Constants.RESULT_NG_STRING);
    data.addField(errorMessage);
    data.compile();

    message.addData(data);

    try {
      sendMessage(socketChannel, message);
    }
    catch (MessageSendException e) {
      String ipInfo = "";
      if (socketChannel != null) {
        Socket socket = socketChannel.socket();
        if (socket != null) {
          ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
        }
      }
      logger.debug("provider({}) : exception occured.", ipInfo, e);
    }
  }

  protected void sendPushOk(XPMessageData msg, SocketChannel socketChannel) {
    // The session id is written onto the incoming data as well as into the reply, so both carry
    // the id derived from this channel.
    String servantId = ioUtil.createSessionID(socketChannel);
    msg.setSessionId(servantId);
    XPMessage message = new XPMessage();
    // 메시지 속성 셋팅
    message.setAction(Constants.Action.PUSH);

    // 메시지 필드 생성
    XPMessageData data = new XPMessageData();
    // Positions 1 to 4 are what sendBinaryMessage reads as SessionID, TopicType, TopicID and
    // MessageID. Reordering these addField calls changes which JSON key each value lands under.
    data.addField(Constants.RESULT_OK_STRING);
    data.addField(msg.getSessionId());
    data.addField(msg.getTopicType());
    data.addField(msg.getTopicId());
    data.addField(msg.getMessageId());
    data.compile();

    message.addData(data);

    try {
      sendMessage(socketChannel, message);
    }
    catch (MessageSendException e) {
      String ipInfo = "";
      if (socketChannel != null) {
        Socket socket = socketChannel.socket();
        if (socket != null) {
          ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
        }
      }
      logger.debug("provider({}) : exception occured.", ipInfo, e);
    }
  }

  protected void sendPushFail(SocketChannel socketChannel, String errorMessage) {
    XPMessage message = new XPMessage();
    // 메시지 속성 셋팅
    message.setAction(Constants.Action.PUSH);

    // 메시지 필드 생성
    XPMessageData data = new XPMessageData();
    data.addField(Constants.RESULT_NG_STRING);
    data.addField(errorMessage);
    data.compile();

    message.addData(data);

    try {
      sendMessage(socketChannel, message);
    }
    catch (MessageSendException e) {
      String ipInfo = "";
      if (socketChannel != null) {
        Socket socket = socketChannel.socket();
        if (socket != null) {
          ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
        }
      }
      logger.debug("provider({}) : exception occured.", ipInfo, e);
    }
  }

  protected void sendReliOk(SocketChannel socketChannel, String servantId,
      PublishableMessage[] publishableMessages) {
    XPMessage message = new XPMessage();
    message.setAction(Constants.Action.RELI);

    // 메시지 필드 생성
    XPMessageData data = new XPMessageData();
    // Fields after the servant id come in triples of topic type, topic id and message id, one
    // triple per publishable. sendBinaryMessage reads only fields 1 to 4, so the JSON reply names
    // the first publishable's triple alone.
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
    }
    catch (MessageSendException e) {
      String ipInfo = "";
      if (socketChannel != null) {
        Socket socket = socketChannel.socket();
        if (socket != null) {
          ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
        }
      }
      logger.debug("provider({}) : exception occured.", ipInfo, e);
    }
  }

  /**
   * Public entry for acknowledging a RELI message. The reply goes to the Netty channel of the
   * servant stored on the data, not to a SocketChannel.
   */
  public void toSendReliOk(XPMessageData msg) {
    sendReliOk(msg);
  }
  
  
  protected void sendReliOk(XPMessageData msg) {
    // The cast requires getProviderServant to hold a SocketPushMessageProviderServant, as the RELI
    // receive paths set it. The session id is the channel's remote address string, the same key
    // the Channel-based auth registers servants under.
    final SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) msg
        .getProviderServant();
    final Channel channel = servant.getChannel();
    String sessionID = channel.remoteAddress().toString();

    byte[] pushmessage = makeOkResponseBinaryRELI(msg, sessionID);
    // makeOkResponseBinaryRELI returns null once no servant is registered under that id, for
    // example after the provider logged out, and then nothing is written.
    if (pushmessage == null) {// check logout 
      logger.info("provider({}) : SocketPushMessageProviderAsynchronousProtocolService.sendReliOk() servant is null", sessionID);
      return;
    }
    sendBinaryMessage(channel, pushmessage);
    
    
  }
  
  public void toSendOmntOk(XPMessageData msg) {
    sendOmntOk(msg);
  }
  
  /**
   * msg의 provider servant 채널로 OMNT ok 메세지를 만들어 전송한다.
   * @param msg
   */
  protected void sendOmntOk(XPMessageData msg) {
    // Same steps as sendReliOk(XPMessageData), using the OMNT OK frame and the servant stored on
    // the data.
    final SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) msg
        .getProviderServant();
    final Channel channel = servant.getChannel();
    String sessionID = channel.remoteAddress().toString();

    byte[] pushmessage = makeOkResponseBinaryOMNT(msg, sessionID);
    if (pushmessage == null) {// check logout 
      logger.info("provider({}) : SocketPushMessageProviderAsynchronousProtocolService.sendOmntOk() servant is null", sessionID);
      return;
    }
    sendBinaryMessage(channel, pushmessage);
 }
  
  protected void sendMontOk(SocketChannel socketChannel, String servantId) {
    XPMessage message = new XPMessage();
    message.setAction(Constants.Action.MONT);

    // 메시지 필드 생성
    XPMessageData data = new XPMessageData();
    data.addField(Constants.RESULT_OK_STRING);
    data.addField(servantId);
    data.compile();

    message.addData(data);

    try {
      sendMessage(socketChannel, message);
    }
    catch (MessageSendException e) {
      String ipInfo = "";
      if (socketChannel != null) {
        Socket socket = socketChannel.socket();
        if (socket != null) {
          ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
        }
      }
      logger.debug("provider({}) : exception occured.", ipInfo, e);
    }
  }

  /**
   * Unlike the other helpers, this goes through sendFailMessage, which writes the XPMessage with
   * XPMessage.writeMessage instead of the version/length-plus-JSON frame built by
   * sendBinaryMessage.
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
    }
    catch (MessageSendException e) {
      String ipInfo = "";
      if (socketChannel != null) {
        Socket socket = socketChannel.socket();
        if (socket != null) {
          ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
        }
      }
      logger.debug("provider({}) : exception occured.", ipInfo, e);
    }
  }

  protected void sendFailMessage(SocketChannel channel, XPMessage message)
      throws MessageSendException {
    try {
      // writeMessage uses timeOut as its limit. A negative count means end of stream, and format
      // and I/O failures are both wrapped in MessageSendException.
      long rv = XPMessage.writeMessage(channel, message, timeOut);
      if (rv < 0) {
        throw new MessageSendException(new XPMessageEOFException(
            "end of stream"));
      }
    }
    catch (XPMessageFormatException e) {
      throw new MessageSendException(e);
    }
    catch (IOException e) {
      throw new MessageSendException(e);
    }
  }

  /**
   * 메시지 전송.
   * @param message
   * @throws MessageSendException
   */
  protected void sendMessage(SocketChannel channel, XPMessage message) throws MessageSendException {

    try {
      // A selector is taken from the shared pool for this single write. sendBinaryMessage
      // unregisters the channel from it in its finally block.
      Selector selector = XPUtils.selectorPool.get();
      int rv = sendBinaryMessage(channel, message, selector);
      // A negative result covers a select that timed out, a channel not reported writable and a
      // negative header write. All of these surface as end of stream.
      if (rv < 0) {
        throw new MessageSendException(new XPMessageEOFException(
            "end of stream"));
        }
    }
    catch (IOException e) {
      throw new MessageSendException(e);
    }

  }
    
  /*
   * 버전/길이 헤더와 JSON body를 selector로 쓰기 가능 여부를 확인한 뒤 전송한다.
   */
  private int sendBinaryMessage(SocketChannel channel, XPMessage message, Selector selector) throws JsonGenerationException, JsonMappingException, IOException {

    // Only the first data block is serialized. A message without data yields a JSON body holding
    // just the action.
    XPMessageData data = message.getDatas().isEmpty() ? null : message.getDatas().get(0);

    String action = message.getHeader().getActionString();
    // Field 0 is the result string. The AUTH and PUSH/RELI/OMNT branches call equals on it, so
    // those actions need a data block with at least one field.
    String result = data == null ? null : data.getFields().get(0); 
    
    
    // JsonMapperFactory collects the key/value pairs that writeValueAsBytes turns into the JSON
    // body.
    JsonMapperFactory factory = new JsonMapperFactory();
    factory.put(ProviderType.ACTION, action);
    if (result != null) {
      factory.put(ProviderType.Result, result);
    }
    
 
    // Extra keys depend on action and result. AUTH adds SessionID on OK and ErrorMessage
    // otherwise. PUSH, RELI and OMNT add SessionID, TopicType, TopicID and MessageID from fields 1
    // to 4 on OK, or ErrorMessage from field 1 otherwise. Any other action, such as KEEP or MONT,
    // adds nothing more.
    switch (message.getAction()) {
    case AUTH:
      if(result.equals(Constants.RESULT_OK_STRING)) {
        factory.put(ProviderType.SessionID, data.getFields().get(1));
      }
      else {
        factory.put(ProviderType.ErrorMessage, data.getFields().get(1));
     }
      break;
    case PUSH:
    case RELI:
    case OMNT:
      if(result.equals(Constants.RESULT_OK_STRING)) {
        factory.put(ProviderType.SessionID, data.getFields().get(1));

        factory.put(ProviderType.TopicType, data.getFields().get(2));
        factory.put(ProviderType.TopicID, data.getFields().get(3));
        factory.put(ProviderType.MessageID, data.getFields().get(4));
        
      }
      else {
        factory.put(ProviderType.ErrorMessage, data.getFields().get(1));
      }
        
        
      break;
      
    default:
      break;
    }

    byte[] body = factory.writeValueAsBytes();
        
    // The header is six bytes: the VERSION3 bytes first, then the remaining bytes taken from the
    // start of BinaryConverter.intToBin(body.length).
    byte[] headerArray = new byte[6];
    
    int offset = 0;
    
    ByteBuffer headerBuffer= ByteBuffer.wrap(headerArray);
    int len = 0;
    int pos = 0;

    len = ProviderIOUtil.VERSION3.length;
    // put(src, offset, len) copies len bytes beginning at src[offset]. offset stays 0 for both
    // puts, so each copy starts at the first byte of its source array.
    headerBuffer.put(ProviderIOUtil.VERSION3, offset, len);
    headerBuffer.position(len);
    
    pos = len;
    len = headerArray.length - pos;
    // The length bytes follow the version bytes because the buffer position was moved to the
    // version length. len here is whatever remains of the six header bytes.
    headerBuffer.put(BinaryConverter.intToBin(body.length), offset, len);
    headerBuffer.position(len);

    
    long wsz = 0;
    long tsz = 0;
    // SelectableChannel.register needs the channel in non-blocking mode; otherwise it throws
    // IllegalBlockingModeException. That exception is not an IOException, so it passes through
    // sendMessage unwrapped.
    channel.register(selector,SelectionKey.OP_WRITE);
    try {
      int rc = 0;
      // A timeOut of 0 blocks until the channel is writable. Any other value waits at most that
      // many milliseconds, and a result of 0 then means the wait ran out.
      if ( timeOut == 0 ){
        rc = selector.select();
    } 
    else {
        rc = selector.select(timeOut);
    } 
            
      if(rc < 0 ) {
        // error
        return -1;
      }
      if(rc == 0) {
        // socket error.
        return -1;
      }
      SelectionKey selectedKey = null;
   
      // Only a writable key whose channel is this one is accepted; any other selected key is
      // ignored.
      for (SelectionKey key1 : selector.selectedKeys()) {
          if (key1.isWritable()) {
              if (key1.channel() == channel) {
                  selectedKey = key1;
                  break;
              }
          }
      }

    // 실제 select된 키를 지운다. 매번같이 해줘야한다.
    selector.selectedKeys().clear();
      
      // The selected keys are cleared before this check on every path, so the next select on this
      // selector starts from an empty set. A missing key returns -1 without writing anything.
      if (selectedKey == null) {
          // socket error.
          return -1;
      }
      
      // The position is reset to 0 so the write starts at the first header byte, with the limit
      // still at the end of the six-byte array.
      headerBuffer.position(offset);
      wsz = channel.write(headerBuffer);
      headerBuffer.position(offset);

      if (wsz < 0) {
          return -1;
      }
      tsz += wsz;
      
      // The body is written once right away. While bytes remain, each further write waits for
      // another select, and a select returning 0 aborts with -1.
      ByteBuffer bodyBuffer = ByteBuffer.wrap(body);
      
      wsz = channel.write(bodyBuffer);
      tsz +=wsz;
      while (bodyBuffer.hasRemaining()) {
        if ((timeOut == 0 ? selector.select() : selector.select(timeOut)) == 0) {
          return -1;
        }
        selector.selectedKeys().clear();
        tsz += channel.write(bodyBuffer);
      }
      
  // The total of header and body bytes written is narrowed to int. sendMessage only checks whether
  // it is negative.
  return (int) tsz;
    } 
    finally {
      // Runs on every return and exception path, including the early -1 returns, so this channel's
      // registration with the pooled selector is undone each time.
      SelectorPool.unregister(selector, channel);
    }
  }

  protected void writeMessage(SocketChannel socketChannel, String action,
      String message) throws MessageSendException {
    // A null message produces a frame without data, which sendBinaryMessage serializes with only
    // the action. Otherwise the text becomes the single field of one data block.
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
   * 소켓에서 메시지를 읽는다. 실패시 servant를 제거한다.
   * 
   * @param socketChannel
   * @return
   * @throws ProtocolMismatchException
   * @throws IOException
   * @throws ConnectionClosedException
   */
  private XPMessage readMessage(SocketChannel socketChannel, String servantId)
      throws ProtocolMismatchException, IOException, ConnectionClosedException,
      Error {
    // readJsonMessage reads one frame from the channel within timeOut. Afterwards the header
    // action is available for distribute to switch on.
    XPMessage message = new XPMessage();

    try {
        message.readJsonMessage(socketChannel, timeOut);
        logger.debug("provider({}) : action=" + message.getHeader().getActionString() , ioUtil.getIpInfo(socketChannel));

        return message;
    }
    catch (XPMessageFormatException e) {
        // A malformed frame gets a HEAD NG reply and becomes ProtocolMismatchException. Unlike the
        // failures below, it does not eject the servant.
        sendHeaderFail(socketChannel,
                Constants.RESPONSE_ILLEGAL_HEADER_STRING);
        throw new ProtocolMismatchException(e);
    }
    catch (IOException e) {
        // I/O failures, runtime exceptions and Errors eject the servant, with the exception text
        // as the log message, and rethrow the original.
        protocolUser.ejectServant(servantId, "e=" + e);
        throw e;
    }
    catch (XPMessageEOFException e) {
        // End of stream is the closed-connection case: the servant is ejected with no log message,
        // and the caller gets ConnectionClosedException.
        protocolUser.ejectServant(servantId, null);
        throw new ConnectionClosedException(e);
    }
    catch (RuntimeException e) {
        protocolUser.ejectServant(servantId, "e=" + e);
        throw e;
    }
    catch (Error e) {
        protocolUser.ejectServant(servantId, "e=" + e);
        throw e;
    }
  }

  /**
   * 통신 메시지를 해석 후 적절한 작업수행.
   * 
   * @param socketChannel
   * @throws ProtocolMismatchException
   * @throws AnalyzeProcessException
   */
  public void distribute(SelectionKey selectionKey,
      SocketChannel socketChannel, String servantId, XPMessage message)
      throws AnalyzeProcessException, ProtocolMismatchException {
    try {
        final Constants.Action action = message.getHeader().getAction();

        // 프로토콜 액션 분석부
        switch (action) { // 액션별 프로토콜 적용
            case AUTH:
                message.decompile();

                doAuthAction(message, socketChannel);
                break;
            case PUSH:
                checkSession(socketChannel, servantId);
                doReceivePushMessage(message, socketChannel, servantId);
                break;
            case RELI:
                checkSession(socketChannel, servantId);
                doReceiveReliMessage(message, socketChannel, servantId);
                break;
            case OMNT:
                checkSession(socketChannel, servantId);
                doReceiveOmntMessage(message, socketChannel, servantId);
                break;
            case BYEC:
                doByeAction(socketChannel, selectionKey);
                break;
            case KEEP:
                doKeepAliveAction(socketChannel);
                break;
            default:
                // An unknown action gets a HEAD NG with the no-entry message, then follows the
                // same eject path as the other analysis failures.
                sendHeaderFail(socketChannel,
                        Constants.RESPONSE_NO_ENTRY_STRING);
                throw new AnalyzeProcessException();
        }
    }
    catch (AnalyzeProcessException e) {
        // Any AnalyzeProcessException, RuntimeException or Error ejects the servant for this
        // connection before rethrowing. A ProtocolMismatchException, such as one for invalid auth
        // data, passes through without ejection.
        protocolUser.ejectServant(servantId, "e=" + e);
      
        throw e;
    }
    catch (RuntimeException e) {
        protocolUser.ejectServant(servantId, "e=" + e);
        throw e;
    }
    catch (Error e) {
        protocolUser.ejectServant(servantId, "e=" + e);
        throw e;
    }
  }

  /**
   * 인증된 servant가 있는지 확인한다.
   * 
   * @param socketChannel
   * @param servantId
   * @throws AnalyzeProcessException
   */
  private void checkSession(SocketChannel socketChannel, String servantId)
      throws AnalyzeProcessException {
    // A missing servant gets a HEAD session-fail reply, and the thrown exception makes distribute
    // eject the id.
    if (protocolUser.findServant(servantId) == null) {
      logger.warn("provider({}) : servant is null", ioUtil.getIpInfo(socketChannel));
      sendHeaderFail(socketChannel, Constants.RESPONSE_SESSION_FAIL_STRING);
      throw new AnalyzeProcessException("No session : " + servantId);
    }
  }

  /**
   * hazelcast channel에 topic 추가. <br>
   */
  private void addTopic() {
    // The topic name is this node's address info from the node manager. The id returned by
    // addMessageListener is kept so stopService can detach exactly this listener.
    this.topic = this.nodeManagerService.getHazelcastService().getHazelInstance().getTopic(this.nodeManagerService.getMyInetInfo());
    this.topicListenerId = this.topic.addMessageListener(this);
  }

  @Override
  public void stopService() throws Exception {
    // The listener is removed before the superclass stops, so Hazelcast stops dispatching into
    // this service first. Clearing the id makes a repeated stop skip the removal.
    if (this.topic != null && this.topicListenerId != null) {
      this.topic.removeMessageListener(this.topicListenerId);
      this.topicListenerId = null;
    }
    super.stopService();
  }

  @Override
  public void destroyService() throws Exception {
    super.destroyService();
  }

  @Override
  public void onMessage(Message<NodePushMessage> msg) {
    // Runs on a Hazelcast listener thread rather than the selector thread. The payload is
    // converted to XPMessageData and dispatched by its action.
    NodePushMessage pubedMessage = msg.getMessageObject();
    logger.debug("OnMessage :" + pubedMessage);
    final XPMessageData msgData = Convert.convertNodePushMessageToXPMessageData(pubedMessage);
    distributeNodeMessage(msgData);
  }

  /**
   * node에서 넘어온 메시지를 액션별로 처리한다.
   * @param xpMsg
   */
  public void distributeNodeMessage(XPMessageData xpMsg) {
    // 프로토콜 액션 분석부
    switch (xpMsg.getAction()) { // 액션별 프로토콜 적용
    // Only SNDG and SNDR are acted on; any other action arriving from a node is ignored.
    case SNDG:
    case SNDR:
      doActionFromNode(xpMsg); 
      break;

    default:
      break;
    }
  }

  /**
   * node에서 넘어온 메시지를 로그에 남기고 protocolUser로 보낸다.
   * @param xpMsg
   */
  private void doActionFromNode(XPMessageData xpMsg) {
    // Logs each message with the sender's node id as its source and passes it to protocolUser.
    // publishToNode is not called here, so a message received from another node is not published
    // back to the cluster.
    final PublishableMessage[] publishables = convertPublishableMessageDim(xpMsg);

    for (PublishableMessage publishableMessage : publishables) {
      writeLog(xpMsg.getNodeID() , publishableMessage);
    }

    passToProtocolUser(publishables);
  }

  /**
   * node에서 넘어온 경우 관련 message 변환.<br>
   * 
   * @param xpMsg
   * @return
   */
  private PublishableMessage[] convertPublishableMessageDim(XPMessageData xpMsg) {
    // A node message is a single XPMessageData, so this returns a one-element array, and
    // passToProtocolUser takes its single-message branch.
    PublishableMessage[] publishables = new PublishableMessage[1];

    final PublishableMessage pubMsg = new PublishableMessage(xpMsg);
    publishables[0] = pubMsg;

    return publishables;
  }

  /**
   * 받은 메시지를 로그에 기록.
   * 
   * @param socketChannel
   *        메시지를 보낸 채널
   * @param publishables
   *        받은 메시지
   */
  private void writeLog(SocketChannel socketChannel,
      PublishableMessage[] publishables) {

    // 로그 작성
    String ipInfo = ioUtil.getIpInfo(socketChannel);
    // When getIpInfo returns null, an empty source string is used so the per-message log lines
    // still have a value.
    if (ipInfo == null)
      ipInfo = "";

    for(int i = 0; i < publishables.length; i++) {
      writeLog(ipInfo , publishables[i]);
    }

    logger.debug("provider({}) : got push message", ioUtil.getIpInfo(socketChannel));
  }

  /**
   * 받은 메시지를 로그에 기록.
   * 
   * @param channel
   *        메시지를 보낸 채널
   * @param publishables
   *        받은 메시지
   */
  private void writeLog(Channel channel, PublishableMessage[] publishables) {

    // 로그 작성
    String ipInfo = null;

    // The Netty variant uses the remote address string, which is also the servant id on the
    // Channel-based paths.
    ipInfo = channel.remoteAddress().toString();
    
    if (ipInfo == null)
        ipInfo = "";

    for(int i = 0; i < publishables.length; i++) {
      writeLog(ipInfo , publishables[i]);
    }

    logger.debug("provider(" + ipInfo + ") : got push message");
  }
  
  /**
   * message receive log<br>
   * @param from
   * @param publishable
   */
  private void writeLog(String from, PublishableMessage publishable) {
    // 로그 작성
    logger.info("provider({}) : got push message, message=" + publishable.getDebugString(), from);

    // System.out : 기본 출력을 위한 로그 작업
    if(System.getProperty("debugMode") != null && !"false".equals(System.getProperty("debugMode"))) {
      // Output goes to stdout only when the debugMode system property is set to anything other
      // than false. For example, -DdebugMode=true prints, while -DdebugMode=false or an unset
      // property does not.
      System.out.println(from + ") : got push message, message=" + publishable.getDebugString());
    }
  }

  /**
   * 받은 message를 protocolUser로 보낸다.
   * 
   * @param publishables
   */
  private void passToProtocolUser(PublishableMessage[] publishables) {
    // Delivery happens only when protocolUser is a PushMessageProvider; with any other
    // ProtocolUser nothing is delivered.
    if (publishables.length == 1) {
      if (protocolUser instanceof PushMessageProvider) {
        ((PushMessageProvider) protocolUser).receiveMessage(publishables);
        
      }
    }
    else {
      // Several publishables are grouped into one PublishableMessageSet only when all share the
      // first one's message type and message id. For example, three with type T and id 7 become
      // one set, while a differing id sends them as a plain array.
      boolean isAllSameTopicKey = true;
      for (int i = 1; i < publishables.length; i++) {
        // Each element is compared against element 0, and the loop stops at the first mismatch.
        if (!publishables[0].getMessageType().equals(
            publishables[i].getMessageType())
            || !publishables[0].getMessageId().equals(
                publishables[i].getMessageId())) {
          isAllSameTopicKey = false;
          break;
        }
      }

      if (isAllSameTopicKey) {
        PublishableMessageSet publishable = new PublishableMessageSet();
        publishable.addMessage(publishables);

        if (protocolUser instanceof PushMessageProvider) {
          ((PushMessageProvider) protocolUser).receiveMessage(publishable);
        }
      }
      else {
        if (protocolUser instanceof PushMessageProvider) {
          ((PushMessageProvider) protocolUser).receiveMessage(publishables);
        }
      }
    }
  }

  /**
   * message 유효성 검사. <br>
   * 
   * @param publishables
   * @return
   */
  private boolean validate(PublishableMessage[] publishables) {

    // Each publishable needs a non-null, non-empty message type and message id. The first failure
    // returns false, and an empty array counts as valid.
    for (PublishableMessage publishable : publishables) {
      if (publishable.getMessageType() == null) {
        return false;
      }
      if (publishable.getMessageId() == null) {
        return false;
      }
      
      if (publishable.getMessageType().length() == 0) {
        return false;
      }

      if (publishable.getMessageId().length() == 0) {
        return false;
      }
    }
    return true;

  }

  /**
   * servant 서비스 카운트 추가.
   * 
   * @param socketChannel
   * @param publishables
   * @return
   */
  private String noticeToServant(SocketChannel socketChannel,
      PublishableMessage[] publishables) {
    
    // The servant is cast and used without a null check, so a servant must be registered under
    // this id. distribute's checkSession ensures that for PUSH, RELI and OMNT. A message with
    // three data blocks adds 3 to the provide count.
    final String servantId = ioUtil.createSessionID(socketChannel);
    
    // 기존에 서비스 중인 클라이언트의 servant를 조회.
    Servant servant = protocolUser.findServant(servantId);

    ((SocketPushMessageProviderServant) servant).increaseProvideCount(publishables.length);
    return servantId;

  }
  
  
  /**
   * servant 서비스 카운트 추가.
   * 
   * @param channel
   * @param publishables
   * @return
   */
  private String noticeToServant(Channel channel,
      PublishableMessage[] publishables) {
    
    // Uses the remote address string as the id. It returns null when no servant is registered, so
    // a provider that is gone is only logged.
    String servantId = channel.remoteAddress().toString();
    
    // 기존에 서비스 중인 클라이언트의 servant를 조회.
    Servant servant = protocolUser.findServant(servantId);
    if (servant == null) {
      logger.warn("provider({}) : provider servant is null", servantId);
      return null;
    }
    ((SocketPushMessageProviderServant) servant).increaseProvideCount(publishables.length);
    return servantId;

  }
  
  /**
   * 구현 사항 없음
   */
  @Override
  public void sendMessage(Object socketChannel, Object object) throws MessageSendException {
  }

  /**
   * 구현 사항 없음
   */
  @Override
  public void sendMessage(boolean isRuntime, Object socketChannel, Object object) throws MessageSendException {
  }

  /**
   * 구현 사항 없음
   */
  @Override
  public void sendReliabiltyMessage(Channel socketChannel, Object message)
      throws MessageSendException {
  }

  /**
   * 구현 사항 없음
   */
  @Override
  public void sendReliabiltyMessage(boolean isRuntime, Channel socketChannel, Object message)
      throws MessageSendException {
  }
  
  public void sendAuthFail(Channel channel, String errorMessage){
    // Writes the binary AUTH NG frame built by makeNgResponseBinaryAUTH straight to the Netty
    // channel.
    byte[] pushmessage = makeNgResponseBinaryAUTH(errorMessage);
    sendBinaryMessage(channel, pushmessage);
  }
  
  public void sendAuthOk(Channel channel, String servantID){
    // The binary OK frame carries the servant id, which on this path is the channel's remote
    // address string.
    byte[] pushmessage = makeOkResponseBinaryAUTH(servantID);
    sendBinaryMessage(channel, pushmessage);
  }
  
  public void sendReliFail(Channel channel, String errorMessage){
  }
  
  @Override
  public void sendReliFail(Channel channel, String errorMessage, XPMessageData msg){
    // The session id is the remote address string. The frame echoes msg's project id, topic type,
    // topic id and message id along with the error text.
    String sessionID = channel.remoteAddress().toString();
    byte[] pushmessage = makeNgResponseBinaryReli(errorMessage, msg, sessionID);
    sendBinaryMessage(channel, pushmessage);
  }
  
  public void sendOmntFail(Channel channel, String errorMessage){
    
  }
  @Override
  public void sendOmntFail(Channel channel, String errorMessage, XPMessageData msg){
    // OMNT counterpart of the three-argument sendReliFail, built by makeNgResponseBinaryOMNT.
    String sessionID = channel.remoteAddress().toString();
    byte[] pushmessage = makeNgResponseBinaryOMNT(errorMessage, msg, sessionID);
    sendBinaryMessage(channel, pushmessage);
  }
  
  public void sendPushFail(Channel channel, String errorMessage) {
  }
  
  public void sendHeaderFail(Channel channel, String errorMessage) {
  }
  
  
  
  public HashMap makeNgResponseJsonReli(String errorMessage) {
    // Map form of the RELI NG reply, with the keys Action, Result and ErrorMessage.
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("Action", "RELI");
    map.put("Result", Constants.RESULT_NG_STRING);
    map.put("ErrorMessage", errorMessage);
    return map;
  }
  
  public byte[] makeNgResponseBinaryReli(String errorMessage, XPMessageData msg, String sessionID) {
    // The body starts with the action name and NG in UTF-8, with no length prefix. Then come the
    // project id, topic type, topic id, message id, error text and session id, each preceded by
    // ProviderUtil.makeLengthFormat of its UTF-8 byte count.
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    try {
      byteArrayOutputStream.write(Constants.Action.RELI.name().getBytes("utf-8"));
      byteArrayOutputStream.write("NG".getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getProjectID().getBytes("utf-8").length));
      byteArrayOutputStream.write(msg.getProjectID().getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getTopicType().getBytes("utf-8").length));
      byteArrayOutputStream.write(msg.getTopicType().getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getTopicId().getBytes("utf-8").length));
      byteArrayOutputStream.write(msg.getTopicId().getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getMessageId().getBytes("utf-8").length));
      byteArrayOutputStream.write(msg.getMessageId().getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(errorMessage.getBytes("utf-8").length));
      byteArrayOutputStream.write(errorMessage.getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(sessionID.getBytes("utf-8").length));
      byteArrayOutputStream.write(sessionID.getBytes("utf-8"));
      
  } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
  } catch (IOException e) {
      e.printStackTrace();
  }
  // The finished body is prefixed with the version and length header from makeVersionLengthFormat,
  // and the two arrays are joined by ByteArrayUtil.attach.
  byte[] messageBody = byteArrayOutputStream.toByteArray();
  byte[] length = ProviderUtil.makeVersionLengthFormat(messageBody.length);
  byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

  
  // The frame is built first, then discarded when no servant is registered under sessionID; in
  // that case the method returns null.
  SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)protocolUser.findServant(sessionID);
  if(servant == null) {
    logger.info("provider({}) : SocketPushMessageProviderAsynchronousProtocolService.makeOkResponseBinaryRELI() servant is null", sessionID);
    return null;
  }
  logger.info("provider({}) : SocketPushMessageProviderAsynchronousProtocolService.makeOkResponseBinaryRELI() messageID:"+msg.getMessageId(), sessionID );
  
  return pushmessage;
}
  
  
  /**
   * The body is AUTH and NG, then the length-prefixed error text. Unlike the RELI and OMNT
   * builders it needs no servant lookup and does not return null.
   */
  public byte[] makeNgResponseBinaryAUTH(String errorMessage) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    try {
      byteArrayOutputStream.write(Constants.Action.AUTH.name().getBytes("utf-8"));
      byteArrayOutputStream.write("NG".getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(errorMessage.getBytes("utf-8").length));
      byteArrayOutputStream.write(errorMessage.getBytes("utf-8"));
      
  } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
  } catch (IOException e) {
      e.printStackTrace();
  }
  byte[] messageBody = byteArrayOutputStream.toByteArray();
  byte[] length = ProviderUtil.makeVersionLengthFormat(messageBody.length);
  byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

  return pushmessage;
}
  
  
  
  
  /**
   * Map form of the OMNT NG reply, with the keys Action, Result and ErrorMessage.
   */
  public HashMap makeNgResponseJsonOMNT(String errorMessage) {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("Action", "OMNT");
    map.put("Result", Constants.RESULT_NG_STRING);
    map.put("ErrorMessage", errorMessage);
    return map;
  }
  
  /**
   * Same layout and null-on-missing-servant rule as makeNgResponseBinaryReli, with OMNT as the
   * action name.
   */
  public byte[] makeNgResponseBinaryOMNT(String errorMessage, XPMessageData msg, String sessionID) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    try {
      byteArrayOutputStream.write(Constants.Action.OMNT.name().getBytes("utf-8"));
      byteArrayOutputStream.write("NG".getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getProjectID().getBytes("utf-8").length));
      byteArrayOutputStream.write(msg.getProjectID().getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getTopicType().getBytes("utf-8").length));
      byteArrayOutputStream.write(msg.getTopicType().getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getTopicId().getBytes("utf-8").length));
      byteArrayOutputStream.write(msg.getTopicId().getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getMessageId().getBytes("utf-8").length));
      byteArrayOutputStream.write(msg.getMessageId().getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(errorMessage.getBytes("utf-8").length));
      byteArrayOutputStream.write(errorMessage.getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(sessionID.getBytes("utf-8").length));
      byteArrayOutputStream.write(sessionID.getBytes("utf-8"));
      
  } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
  } catch (IOException e) {
      e.printStackTrace();
  }
  byte[] messageBody = byteArrayOutputStream.toByteArray();
  byte[] length = ProviderUtil.makeVersionLengthFormat(messageBody.length);
  byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

  
  SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)protocolUser.findServant(sessionID);
  if(servant == null) {
    logger.info("provider({}) : SocketPushMessageProviderAsynchronousProtocolService.makeOkResponseBinaryRELI() servant is null", sessionID );
    return null;
  }
  logger.info("provider({}) : SocketPushMessageProviderAsynchronousProtocolService.makeOkResponseBinaryRELI() messageID:"+msg.getMessageId(), sessionID);
  
  return pushmessage;
}
  
  
  
  /**
   * Returns the HEAD NG reply as a map with the keys Action, Result and ErrorMessage.
   */
  public HashMap makeNgResponseBinaryHEAD(String errorMessage) {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("Action", "HEAD");
    map.put("Result", Constants.RESULT_NG_STRING);
    map.put("ErrorMessage", errorMessage);
    return map;
  }
  
  /**
   * OK layout: RELI and OK, then the length-prefixed project id, topic type, topic id, message id
   * and session id. There is no error-text field.
   */
  public byte[] makeOkResponseBinaryRELI(XPMessageData msg, String sessionID) {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      
      try {
          byteArrayOutputStream.write(Constants.Action.RELI.name().getBytes("utf-8"));
          byteArrayOutputStream.write("OK".getBytes("utf-8"));
          byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getProjectID().getBytes("utf-8").length));
          byteArrayOutputStream.write(msg.getProjectID().getBytes("utf-8"));
          byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getTopicType().getBytes("utf-8").length));
          byteArrayOutputStream.write(msg.getTopicType().getBytes("utf-8"));
          byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getTopicId().getBytes("utf-8").length));
          byteArrayOutputStream.write(msg.getTopicId().getBytes("utf-8"));
          byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getMessageId().getBytes("utf-8").length));
          byteArrayOutputStream.write(msg.getMessageId().getBytes("utf-8"));
          byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(sessionID.getBytes("utf-8").length));
          byteArrayOutputStream.write(sessionID.getBytes("utf-8"));
          
      } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      }
      byte[] messageBody = byteArrayOutputStream.toByteArray();
      byte[] length = ProviderUtil.makeVersionLengthFormat(messageBody.length);
      byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    
      
      // Returning null when the servant is gone lets sendReliOk(XPMessageData) skip the write for
      // a provider that has logged out.
      SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)protocolUser.findServant(sessionID);
      if(servant == null) {
        logger.info("provider({}) : SocketPushMessageProviderAsynchronousProtocolService.makeOkResponseBinaryRELI() servant is null", sessionID);
        return null;
      }
      logger.info("provider({}) : SocketPushMessageProviderAsynchronousProtocolService.makeOkResponseBinaryRELI() messageID:"+msg.getMessageId(), sessionID);
      
      return pushmessage;
  }
  
  /**
   * Same layout as makeOkResponseBinaryRELI with OMNT as the action name, and the same null result
   * when no servant is registered.
   */
  public byte[] makeOkResponseBinaryOMNT(XPMessageData msg, String sessionID) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    
    try {
        byteArrayOutputStream.write(Constants.Action.OMNT.name().getBytes("utf-8"));
        byteArrayOutputStream.write("OK".getBytes("utf-8"));
        byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getProjectID().getBytes("utf-8").length));
        byteArrayOutputStream.write(msg.getProjectID().getBytes("utf-8"));
        byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getTopicType().getBytes("utf-8").length));
        byteArrayOutputStream.write(msg.getTopicType().getBytes("utf-8"));
        byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getTopicId().getBytes("utf-8").length));
        byteArrayOutputStream.write(msg.getTopicId().getBytes("utf-8"));
        byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(msg.getMessageId().getBytes("utf-8").length));
        byteArrayOutputStream.write(msg.getMessageId().getBytes("utf-8"));
        byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(sessionID.getBytes("utf-8").length));
        byteArrayOutputStream.write(sessionID.getBytes("utf-8"));
        
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    }
    byte[] messageBody = byteArrayOutputStream.toByteArray();
    byte[] length = ProviderUtil.makeVersionLengthFormat(messageBody.length);
    byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
  
    
    SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)protocolUser.findServant(sessionID);
    if(servant == null) {
      logger.info("provider({}) : SocketPushMessageProviderAsynchronousProtocolService.makeOkResponseBinaryOMNT() servant is null", sessionID);
      return null;
    }
    logger.info("provider({}) : SocketPushMessageProviderAsynchronousProtocolService.makeOkResponseBinaryOMNT() messageID:"+msg.getMessageId(), sessionID);
    
    return pushmessage;
}
  
  /**
   * The KEEP frame body is just the action name, prefixed by the version and length header.
   */
  public byte[] makeOkResponseBinaryKEEP() {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    
    try {
      byteArrayOutputStream.write(Constants.Action.KEEP.name().getBytes("utf-8"));
      
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    }
    byte[] messageBody = byteArrayOutputStream.toByteArray();
    byte[] length = ProviderUtil.makeVersionLengthFormat(messageBody.length);
    byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    
    return pushmessage;
  }
  
  /**
   * The body is AUTH and OK, then the length-prefixed servant id.
   */
  public byte[] makeOkResponseBinaryAUTH(String servantID) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    
    try {
      byteArrayOutputStream.write(Constants.Action.AUTH.name().getBytes("utf-8"));
      byteArrayOutputStream.write("OK".getBytes("utf-8"));
      byteArrayOutputStream.write(ProviderUtil.makeLengthFormat(servantID.getBytes("utf-8").length));
      byteArrayOutputStream.write(servantID.getBytes("utf-8"));
      
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    }
    byte[] messageBody = byteArrayOutputStream.toByteArray();
    byte[] length = ProviderUtil.makeVersionLengthFormat(messageBody.length);
    byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    
    return pushmessage;
  }
  
  public HashMap makeNgResponseJsonPUSH(String errorMessage) {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("Action", "PUSH");
    map.put("Result", Constants.RESULT_NG_STRING);
    map.put("ErrorMessage", errorMessage);
  
    return map;
  }
  
  /**
   * ProjectID is added only when the data has one. SessionID is the id passed in, not a value read
   * from msg.
   */
  public HashMap makeOkResponseJsonPUSH(XPMessageData msg, String sessionID) {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("Action", "PUSH");
    map.put("Result", Constants.RESULT_OK_STRING);
    map.put("SessionID", sessionID);
    map.put("TopicType", msg.getTopicType());
    map.put("TopicID", msg.getTopicId());
    
    SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)protocolUser.findServant(sessionID);
    if(msg.getProjectID() != null )
      map.put("ProjectID", msg.getProjectID());
    return map;
  }
  
  /**
   * AUTH 작업을 수행한다.
   * @param message
   * @throws ProtocolMismatchException
   * @throws AnalyzeProcessException
   */
  protected void doAuthActionBinary(XPMessage message, Channel channel)
      throws ProtocolMismatchException, AnalyzeProcessException {
    // Same flow as doAuthAction, except that the servant id is the channel's remote address string
    // and replies go out as binary frames over Netty.
    logger.debug("provider("+ channel.remoteAddress().toString() + ") : new provider connection");
    
    SocketPushMessageProviderServant servant;
    
    final XPMessageData data = message.getDatas().get(0);
    if(data == null || data.getFields().size() != 2){
      // 인증정보가 불량하면
      sendHeaderFail(channel, new StringBuffer(Constants.RESPONSE_ILLEGAL_DATA_STRING)
      .append(" : invalid auth data size.").toString());
      logger.debug("provider("+channel.remoteAddress().toString()+") : incorrect auth data.");
      if (data != null && data.getFields().size() > 0) {
      StringBuffer stringBuffer = new StringBuffer();
      for (int i = 0; i < data.getFields().size(); i++) {
        if(i != 0)
          stringBuffer.append(", ");
        // 비밀번호 자리의 값은 로그에 남기지 않는다.
        stringBuffer.append("arg").append(i).append("=").append(
            i == 1 ? "****" : data.getFields().get(i));
        }
      logger.debug("provider("+channel.remoteAddress().toString()+") : "+ stringBuffer.toString());
      }else{
      logger.debug("provider("+channel.remoteAddress().toString()+") : empty data");
      }
     
      throw new ProtocolMismatchException("invalid auth data size.");
    }

    // useProject is only logged; useResponse is stored on the new servant.
    boolean useProject = message.getUseProject();
    boolean useResponse = message.getUseResponse();
    String userId = data.getFields().get(0);
    String password = data.getFields().get(1);

    String servantId= channel.remoteAddress().toString();

    logger.debug("provider("+channel.remoteAddress().toString()+") : id=" + userId + ", useProject=" + useProject);
    
    servant = (SocketPushMessageProviderServant) protocolUser.findServant(servantId);

    if (servant == null) {
      // As in the SocketChannel variant, an already registered servant skips authentication, and
      // the OK reply reuses its id.
      servantId = channel.remoteAddress().toString();
      servant = (SocketPushMessageProviderServant) protocolUser.findServant(servantId);

      if (servant == null) {
        // 사용자 신원 확인.
        UserProfile userProfile = null;
        try {
          userProfile = authenticator.authenticate(userId,
              password);
          if(userProfile == null) {
            logger.warn("provider({}) : userProfile by authenticator is null", servantId);
          }
        }
        catch (AuthenticateException e) {
          logger.warn("provider(" + servantId + ") : auth failed. id=" + userId + ", servantId=" + servantId);

          sendAuthFail(channel, Constants.RESPONSE_AUTH_FAIL_STRING);
          throw new AnalyzeProcessException(e);

        }
        catch (AuthenticateSystemException e) {
          logger.warn("provider({}) : auth system error", servantId, e);

          sendAuthFail(channel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
          throw new AnalyzeProcessException(e);
          
        }
        // The keep-alive receive time is stamped before entryServant, so a newly registered
        // servant starts with a current time.
        servant = new SocketPushMessageProviderServant(channel, authenticator, logger, userProfile, this.keepAlive);
        servant.setId(servantId);
        servant.setUseResponse(useResponse);
        
        servant.setKeepAliveReceiveTime();

        // auth결과를 저장.
        if (!protocolUser.entryServant(servant)) {
          // A full registry gets a connection-limited AUTH NG frame before AnalyzeProcessException
          // is thrown.
          logger.warn("provider : container is full");
          sendAuthFail(channel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
          throw new AnalyzeProcessException("Could not entry : " + servantId);
        }
      }
      else {
        servantId = servant.getId(); 
      }
    }
    logger.debug("provider("+channel.remoteAddress().toString()+") : auth completed");
    
    // auth성공 메시지 전송.
    sendAuthOk(channel, servantId);
  } 
  
  /**
   * KEEPALIVE 처리.
   * @param channel
   */
  protected void doKeepAliveActionBinary(Channel channel) throws AnalyzeProcessException {

    // This path only refreshes the servant's keep-alive receive time; no KEEP reply frame is
    // written.
    String servantId = channel.remoteAddress().toString();

    SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) protocolUser
        .findServant(servantId);
    if (servant == null) {
      throw new AnalyzeProcessException("No session : " + servantId);
    }

    // keepAliveReceive시간 갱신.
    servant.setKeepAliveReceiveTime();
  }
  
  /**
   * Client가 정상종료를 원하는 경우. 이 경우 EOF가 아닌 실데이터를 보낸것이므로, EOF가 오면 비정상으로 처리함.
   * 
   * @param channel
   */
  protected void doByeActionBinary(Channel channel) {
    XPMessage message = new XPMessage();
    message.setAction(Constants.Action.BYEC);

    // The id is taken from the remote address before the channel is closed, and the servant is
    // ejected after the close.
    String servantId = channel.remoteAddress().toString() ;
    channel.close();
    protocolUser.ejectServant(servantId);
  }
  
    /**
     * 수신 메시지 처리.
     *
     * @param message
     */
    protected void doReceivePushMessageBinary(XPMessage message, Channel channel, String servantId) {

        // Message ids are not generated on this path, because the second argument is false, unlike
        // the SocketChannel PUSH handler.
        final PublishableMessage[] publishables = extractPublishables(message, false, true);
        XPMessageData data = message.getDatas().get(0);

        Servant servant = protocolUser.findServant(servantId);
        // Without a registered servant, the message is dropped after a warning, before validation.
        if (servant == null) {
          logger.warn("provider({}) : servant is null", channel.remoteAddress().toString());
          return;
        }
        if (validate(publishables)) {

            data.setProviderServant(servant);
            
            SocketPushMessageProviderServant providerServant = (SocketPushMessageProviderServant) servant;
            // A PUSH from a known servant that passes validation also counts as keep-alive
            // traffic.
            providerServant.setKeepAliveReceiveTime();

            logger.debug("provider({}) : Action = " + data.getAction() + ", ProjectID = " + data.getProjectID(), servantId);

            // Same order as the SocketChannel path: publish to other nodes, log, deliver, count.
            // No PUSH OK frame is written here.
            publishToNode(publishables);

            writeLog(channel, publishables);
            passToProtocolUser(publishables);

            // provier의 처리 메시지 카운트를 증가시킨다.
            noticeToServant(channel, publishables);
        }
    }

    /**
     * 수신 메시지 처리.
     *
     * @param message
     */
    protected void doReceiveReliMessageBinary(XPMessage message, Channel channel, String servantId) {


        // Unlike the OMNT variant, the servant is checked first and its keep-alive time refreshed
        // before the queue and size checks.
        Servant servant = protocolUser.findServant(servantId);
        if (servant == null) {
            logger.warn("provider({}) : servant is null", channel.remoteAddress().toString());
            sendPushFail(channel, Constants.RESPONSE_SESSION_FAIL_STRING);
            return;
        }
        
        SocketPushMessageProviderServant providerServant = (SocketPushMessageProviderServant) servant;
        providerServant.setKeepAliveReceiveTime();


        if (this.insertMsgQueueService != null) {
            if (insertMsgQueueService.remainingCapacity() < 1) {
                logger.warn("provider({}) : RELI failed. Insert Queue is block. Can not receive provided message. [limitFailCount Check.]", servantId);
                // Queue-full replies use the three-argument sendReliFail, so the NG frame echoes
                // the first data block's identifiers.
                sendReliFail(channel, Constants.RESPONSE_RELI_FAIL_STRING, message.getDatas().get(0));
            }
            else {
                List<XPMessageData> xpMsgDataList = message.getDatas();
                XPMessageData[] xpMsgDataArray = xpMsgDataList
                        .toArray(new XPMessageData[xpMsgDataList.size()]);
                logger.debug("provider({}) : Action = " + xpMsgDataArray[0].getAction() + ", ProjectID = " + xpMsgDataArray[0].getProjectID(), channel.remoteAddress().toString());

                // XPush 메시지 사이즈 체크
                if(isMessageBodyTooLarge(xpMsgDataArray) && getMessageSize() > 0) {
                    // Same gate as the SocketChannel RELI path: it takes effect only when
                    // messageSize is positive and at least one block's estimate exceeds it.
                    sendReliFail(channel, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE, message.getDatas().get(0));
                    logger.warn("provider({}) : RELI failed. Message is too large. servantId={}", servantId, servantId);
                    logger.debug("provider({}) : Error code: [{}]. servantId={}. Message: [{}]", servantId, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE, servantId, message.toString());
                    return;
                }

                // Ids are generated only after the size check passes.
                final PublishableMessage[] publishables = extractPublishables(message, true, true);
                writeLog(channel, publishables);

                if (validate(publishables)) {
                    XPMessageData data = publishables[0].getData();
                    data.setProviderServant(servant);

                    passToProtocolUser(publishables);
                    // provider의 처리 메시지 카운트를 증가시킨다.
                    noticeToServant(channel, publishables);
                }
                else {
                    sendReliFail(channel, Constants.RESPONSE_RELI_FAIL_STRING);
                }
            }
        }
        else {
            sendReliFail(channel, Constants.RESPONSE_RELI_FAIL_STRING);
            logger.warn("provider({}) : RELI failed. servantId={} insertMsgQueueService is null", channel.remoteAddress().toString(), servantId);
        }
    }

  /**
   * 수신 메시지 처리.
   * 
   * @param message
   */
  protected void doReceiveOmntMessageBinary(XPMessage message, Channel channel,
      String servantId) {
    // The servant is looked up only after validation, and this path does not touch the keep-alive
    // receive time.
    if (this.insertMsgQueueService != null) {
      if (insertMsgQueueService.remainingCapacity() < 1) {
        logger.warn("provider({}) : RELI failed. Insert Queue is full. Can not receive provided message. servantId={}", servantId, servantId);

        sendOmntFail(channel, Constants.RESPONSE_RELI_FAIL_STRING);
      }
      else {
          List<XPMessageData> xpMsgDataList = message.getDatas();
          XPMessageData[] xpMsgDataArray = xpMsgDataList.toArray(new XPMessageData[xpMsgDataList.size()]);
          logger.debug("provider({}) : Action = " + xpMsgDataArray[0].getAction() + ", ProjectID = " + xpMsgDataArray[0].getProjectID(), servantId);

          // XPush 메시지 사이즈 체크
          if(isMessageBodyTooLarge(xpMsgDataArray) && getMessageSize() > 0) {
              // The too-large reply uses the three-argument sendOmntFail, so the NG frame echoes
              // the first data block's identifiers.
              sendOmntFail(channel, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE, message.getDatas().get(0));
              logger.warn("provider({}) : RELI failed. Message is too large. servantId={}", servantId, servantId);
              logger.debug("provider({}) : Error code: [{}]. servantId={}. Message: [{}]", servantId, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE, servantId, message.toString());
              return;
          }

          final PublishableMessage[] publishables = extractPublishables(message, true,
                  true);

          writeLog(channel, publishables);

          if (validate(publishables)) {
              XPMessageData data = publishables[0].getData();
              Servant servant = protocolUser.findServant(servantId);
              data.setProviderServant(servant);

              passToProtocolUser(publishables);
              // provider의 처리 메시지 카운트를 증가시킨다.
              noticeToServant(channel, publishables);
          }
          else {
              sendOmntFail(channel, Constants.RESPONSE_OMNT_FAIL_STRING);
          }
      }
    }
    else {
      sendOmntFail(channel, Constants.RESPONSE_OMNT_FAIL_STRING);
      logger.warn("provider({}) : RELI failed. servantId={} insertMsgQueueService is null", servantId, servantId);
    }
  }
  
  public void sendBinaryMessage(Channel channel, byte[] pushmessage) {
    // Copies the frame into an unpooled buffer sized exactly to it. writeAndFlush is asynchronous
    // in Netty, so this returns before the bytes are sent, and write failures are not reported
    // here.
    ByteBuf sendData = Unpooled.buffer(pushmessage.length);
    sendData.writeBytes(pushmessage);
    channel.writeAndFlush(sendData);
  }
  
  
    /**
     * protocolUser의 Servant를 제거하도록 한다. <br>
     */
    public boolean ejectServant(String servantId) {
        // Public delegation so collaborators can remove a servant from protocolUser. It returns
        // protocolUser's result unchanged.
        return protocolUser.ejectServant(servantId);
    }

    /**
     * protocolUser의 Servant를 제거하도록 한다. <br>
     */
    public boolean ejectServant(String servantId, String logMessage) {
        return protocolUser.ejectServant(servantId, logMessage);
    }
  }

/*
 * Server side of a socket protocol for message providers: each readable channel is read into an
 * XPMessage, logged, timestamped and dispatched on its header action to handlers that
 * authenticate, accept PUSH, RELI, OMNT or MONT payloads, answer keep-alives or drop the session.
 * Sessions are servants held by protocolUser and keyed by an ID that ioUtil derives from the
 * channel, so handlers recompute that ID instead of carrying state between reads. Accepted
 * payloads are wrapped as PublishableMessage, handed to protocolUser when it is a
 * PushMessageProvider, and counted on the sending servant; PUSH payloads are also published to
 * other cluster nodes. startService must run before traffic: it resolves the required
 * authenticator and the optional queue, node and notification services, and subscribes to this
 * node's Hazelcast topic so peer messages arrive through onMessage. A failure during reading or
 * dispatch ejects the servant before the exception propagates.
 */
package com.talrifen.xpush.service.provider;

import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.Message;
import com.hazelcast.topic.MessageListener;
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
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.message.XPMessageEOFException;
import com.talrifen.xpush.message.XPMessageFormatException;
import com.talrifen.xpush.message.XPUtils;
import com.talrifen.xpush.service.node.hazel.NodeManagerService;
import com.talrifen.xpush.service.notification.NotificationBuilderService;
import com.talrifen.xpush.service.notification.NotificationQueueService;
import com.talrifen.xpush.service.repository.RepositoryQueueService;

import io.netty.channel.Channel;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.UUID;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketPushMessageProviderProtocolService extends
		AbstractSocketPushMessageProtocolService implements PublishProtocol,
		MessageListener<NodePushMessage> {

	/**
	 * Also handed to every servant created in doAuthAction, so servant logging goes to this
	 * class's logger.
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Passed unchanged to each new servant's constructor; stays -1 unless setKeepAlive is called.
	 */
	private long keepAlive = -1;
	/**
	 * Limit passed to every read and write on a provider channel, both raw string writes and
	 * XPMessage reads and writes; 30000 unless configured.
	 */
	private int timeOut = 30000;
	/**
	 * Size checks reject only when this is above 0, so the default -1 (or 0) turns the RELI and
	 * OMNT size limit off.
	 */
	private int messageSize = -1;
	private ServiceName authenticatorServiceName;
	private Authenticator authenticator;

	/**
	 * Created in the constructor, so the zero-read setters below can be applied by configuration
	 * before startService; it also derives session IDs and the IP text used in logs.
	 */
	private IOUtil ioUtil;
	/**
	 * When no name is set, the queue service stays null and every RELI and OMNT is refused; its
	 * remaining capacity decides whether these messages are accepted.
	 */
	private ServiceName insertMsgQueueServiceName = null;
	private RepositoryQueueService insertMsgQueueService = null;
	/**
	 * This node's cluster topic, named after nodeManagerService.getMyInetInfo(); null when no node
	 * manager is configured.
	 */
	ITopic<NodePushMessage> topic;
	/**
	 * Kept so stopService can remove exactly the listener registered in addTopic.
	 */
	private UUID topicListenerId;
	
	/**
	 * Null unless nodeManagerServiceName is set; then publishToNode does nothing and no topic
	 * subscription is made.
	 */
	NodeManagerService nodeManagerService;
	ServiceName nodeManagerServiceName;
	private ServiceName mobileNotificationServiceName = null; 
 	private NotificationBuilderService mobileNotificationService = null;

 	private ServiceName notificationQueueServiceName;
	/**
	 * MONT payloads are put on this queue one by one in doMobilNotiMessage.
	 */
	private NotificationQueueService notificationQueueService;
	
	/**
	 * @return the authenticatorServiceName
	 */
	public ServiceName getAuthenticatorServiceName() {
		return authenticatorServiceName;
	}

	/**
	 * @param serviceName
	 *            the serviceName to set
	 */
	public void setAuthenticatorServiceName(ServiceName serviceName) {
		this.authenticatorServiceName = serviceName;
	}

	/**
	 * @return the insertMsgQueueServiceName
	 */
	public ServiceName getInsertMsgQueueServiceName() {
		return insertMsgQueueServiceName;
	}

	/**
	 * @param insertMsgQueueServiceName
	 *            the insertMsgQueueServiceName to set
	 */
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

	/**
	 * @return the mobileNotificationServiceName
	 */
	public ServiceName getMobileNotificationServiceName() {
		return mobileNotificationServiceName;
	}

	/**
	 * @param mobileNotificationServiceName
	 *            the mobileNotificationServiceName to set
	 */
	public void setMobileNotificationServiceName(
			ServiceName mobileNotificationServiceName) {
		this.mobileNotificationServiceName = mobileNotificationServiceName;
	}

	/**
	 * @param time
	 *            the timeOut to set
	 */
	public void setTimeOut(int time) {
		this.timeOut = time;
	}

	/**
	 * @return the timeOut
	 */
	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * @param millis
	 *            the keepAlive to set
	 */
	public void setKeepAlive(long millis) {
		this.keepAlive = millis;
	}

	/**
	 * @return the keepAlive
	 */
	public long getKeepAlive() {
		return keepAlive;
	}

	/**
	 * @return the message size
	 */
	public int getMessageSize() {
		return messageSize;
	}

	/**
	 * @param messageSize
	 *            the message size
	 */
	public void setMessageSize(int messageSize) {
		this.messageSize = messageSize;
	}

	/**
	 * Delegates to ioUtil, which exists from construction, so this works before the service
	 * starts.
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

	/**
	 * @return the notificationQueueService
	 */
	public NotificationQueueService getNotificationQueueService() {
		return notificationQueueService;
	}

	/**
	 * @param notificationQueueService
	 *            the notificationQueueService to set
	 */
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
	 * Only creates ioUtil; all other services are resolved later in startService.
	 */
	public SocketPushMessageProviderProtocolService() {
		ioUtil = new IOUtil();
	}

	@Override
	public void setProtocolUser(ProtocolUser protocolUser) {
		this.protocolUser = protocolUser;
	}

	@Override
	public void startService() throws Exception {
		
		if (authenticatorServiceName == null) {
			throw new IllegalArgumentException(
					"AuthenticatorServiceName must be specified.");
		}

		authenticator = (Authenticator) ServiceManagerFactory.getServiceObject(authenticatorServiceName);

		if (insertMsgQueueServiceName != null) {
			insertMsgQueueService = (RepositoryQueueService) ServiceManagerFactory.getServiceObject(insertMsgQueueServiceName);
		}

		if (nodeManagerServiceName != null) {
			nodeManagerService = (NodeManagerService) ServiceManagerFactory.getServiceObject(nodeManagerServiceName);
			// Must follow the lookup above, because addTopic reads the hazelcast instance and node
			// address from nodeManagerService.
			addTopic();
		}

		if (notificationQueueServiceName != null) {
			setNotificationQueueService((NotificationQueueService) ServiceManagerFactory.getServiceObject(notificationQueueServiceName));
		}

		logger.info("SocketPushMessageProviderProtocol Service is started");
	}

	@Override
	public void analyze(SelectionKey selectionKey, SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException,
			ConnectionClosedException {
		String servantId = ioUtil.createSessionID(socketChannel);
		
		XPMessage message = readMessage(socketChannel, servantId);
		byte[] readData = message.getOriginalData();
		// raw AUTH data carries the password, so it is not logged
		if(readData != null && message.getHeader().getAction() != Constants.Action.AUTH) {
			logger.info("Provider(" + ioUtil.getIpInfo(socketChannel) + "), Action=" + message.getHeader().getActionString() + ", String=[" + new String(readData)  + "], Hex=[" + byteArrayToHex(readData) +"]");
		}
		// Once logged, the raw bytes are no longer needed, so they are cleared from the message
		// before it is kept or passed on.
		message.setNullOriginalData();
		// Stamped before dispatch so extractPublishables can copy this receive time onto every
		// payload of the message.
		message.setRecvTimeMilisec(System.currentTimeMillis());
		
		distribute(selectionKey, socketChannel, servantId, message);
	}

	/**
	 * Returns null for null or empty input, otherwise every byte as two lowercase hex digits
	 * separated by single spaces; for example {0x0A, (byte) 0xFF} gives "0a ff".
	 */
	public static String byteArrayToHex(byte[] ba) {
		     if (ba == null || ba.length == 0) {
		         return null;
		     }
		 
		     StringBuffer sb = new StringBuffer(ba.length * 2);
		     String hexNumber;
		     
		     for (int x = 0; x < ba.length; x++) {
		    	 if(x != 0) {
		    		 sb.append(" ");
		    	 }
		         // Masking with 0xff turns a negative byte into 0..255 (0xFF becomes 255, "ff");
		         // the leading "0" pads one-digit values, and the substring keeps the last two
		         // characters: "0a" stays "0a", "0ff" becomes "ff".
		         hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
		 
		         sb.append(hexNumber.substring(hexNumber.length() - 2));
		     }
		     
		     return sb.toString();
	}

	@Override
	@SuppressWarnings({ "cast", "unchecked" })
	public void sendMessage(SocketChannel socketChannel, Object object) throws MessageSendException {
		String[] messages = new String[2];
		if (object != null) {
			if (object instanceof Object[]) {
				Object[] objects = (Object[]) object;
				if (objects.length > 0) {
					if (objects[0] != null) {
						if (objects[0] instanceof String) {
							messages[0] = (String) objects[0];
						} else {
							messages[0] = new String(objects[0].toString());
						}
					}
				}
				if (objects.length > 1) {
					if (objects[1] != null) {
						if (objects[1] instanceof String) {
							messages[1] = (String) objects[1];
						} else {
							messages[1] = new String(objects[1].toString());
						}
					}
				} else {
					messages[1] = null;
				}
			} else {
				messages[0] = (String) object;
				messages[1] = null;
			}
		}

		writeMessage(socketChannel, messages[0], messages[1]);
	}

	@Override
	public void sendMessage(Object socketChannel, Object object) throws MessageSendException {
		// Empty method 
	}

	@Override
	public void analyze(SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException {
		// Empty method
	}

	@Override
	public void write(SocketChannel socketChannel, String message) throws MessageSendException {

		if (socketChannel == null) {
			logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : socket channel is null");
			throw new MessageSendException("null socket channel");
		}

		try {
			int rv = XPUtils.write(socketChannel, ByteBuffer.wrap(message.getBytes()), timeOut);
			if (rv < 0) {
				throw new MessageSendException(new XPMessageEOFException("end of stream"));
			}
			return;
		} catch (IOException e) {
			throw new MessageSendException(e);
		}
	}

	@Override
	public void sendReliabiltyMessage(SocketChannel socketChannel, Object message) throws MessageSendException {
		// empty
	}

	@Override
	public void sendMessage(boolean isRuntime, Object socketChannel, Object object) throws MessageSendException {
		// empty
	}

	@Override
	public void sendReliabiltyMessage(boolean isRuntime, Channel socketChannel, Object message) throws MessageSendException {
		// empty
	}

	@Override
	public void sendReliabiltyMessage(Channel socketChannel, Object message) throws MessageSendException {
		// empty
	}

	protected void doAuthAction(XPMessage message, SocketChannel socketChannel) throws ProtocolMismatchException, AnalyzeProcessException {

		logger.trace("provider(" + ioUtil.getIpInfo(socketChannel) + ") : new provider connection");

		// An AUTH with no data blocks fails here with IndexOutOfBoundsException, which distribute
		// also catches and turns into an ejection.
		XPMessageData data = message.getDatas().get(0);
		if (data == null || data.getFields().size() != 2) {
			sendHeaderFail(socketChannel, new StringBuffer(Constants.RESPONSE_ILLEGAL_DATA_STRING).append(" : ").append("invalid auth data size.").toString());
			logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : incorrect auth data.");
			if (data != null && data.getFields().size() > 0) {
				StringBuffer stringBuffer = new StringBuffer();

				for (int i = 0; i < data.getFields().size(); i++) {
					if (i != 0) {
						stringBuffer.append(", ");
					}
					stringBuffer.append("arg").append(i).append("=").append(data.getFields().get(i));
				}

				logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : " + stringBuffer.toString());
			} else {
				logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : empty data");
			}

			throw new ProtocolMismatchException("invalid auth data size.");
		}

		String userId = data.getFields().get(0);
		String password = data.getFields().get(1);
		String servantId = ioUtil.createSessionID(socketChannel);

		logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : id=" + userId);

		// The servant is looked up by the channel's session ID, so a repeated AUTH on an accepted
		// connection skips straight to the OK reply.
		SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) protocolUser.findServant(servantId);
		if (servant == null) {
			servantId = ioUtil.createSessionID(socketChannel);
			servant = (SocketPushMessageProviderServant) protocolUser.findServant(servantId);
			if(servant == null) {
				UserProfile userProfile = null;
	
				try {
					userProfile = authenticator.authenticate(userId, password);
					// A null profile is only logged; the servant is still created with it.
					if (userProfile == null) {
						logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : userProfile by authenticator is null");
					}
				} catch (AuthenticateException e) {
					logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : auth failed. id=" + userId + ", servantId=" + servantId);
					sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_FAIL_STRING);
					throw new AnalyzeProcessException(e);
				} catch (AuthenticateSystemException e) {
					logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : auth system error", e);
					sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
					throw new AnalyzeProcessException(e);
				}
	
				servant = new SocketPushMessageProviderServant(socketChannel, authenticator, logger, userProfile, keepAlive);
				servant.setId(servantId);
				// A refused entry means the servant container is full; the provider gets the
				// connection-limited reply and the session is not kept.
				if (!protocolUser.entryServant(servant)) {
					logger.warn("provider : container is full");
					sendAuthFail(socketChannel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
					throw new AnalyzeProcessException("Could not entry : " + servantId);
				}
			} else {
				servantId = servant.getId();
			}
		}

		logger.trace("provider(" + message.getIpInfo(socketChannel) + ") : auth completed");
		// The OK reply carries the session ID as its second field.
		sendAuthOk(socketChannel, new String(servantId));
	}

	protected void doByeAction(SocketChannel socketChannel, SelectionKey selectionKey) {

		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.BYEC);

		String servantId = ioUtil.createSessionID(socketChannel);
		protocolUser.ejectServant(servantId);

		selectionKey.cancel();
		
	}
 
	/**
	 * Publishes only when nodeManagerService is configured and reports at least one other node; a
	 * single-node setup publishes nothing.
	 */
	public void publishToNode(XPMessageData xpMsgData) {
 
		if(nodeManagerService != null && nodeManagerService.getAnotherNodeCount() > 0) {		
			nodeManagerService.publish(xpMsgData);
		}
 
	} 
	
	/**
	 * Same rule as the single-message overload, checked per payload, each publishing its
	 * XPMessageData.
	 */
	public void publishToNode(PublishableMessage [] publishableMessageArrays) {
		for(PublishableMessage publishableMessage : publishableMessageArrays) {
			if(nodeManagerService != null && nodeManagerService.getAnotherNodeCount() > 0) {	
				nodeManagerService.publish(publishableMessage.getData());
			}
		}
	}
	
	protected void doReceivePushMessage(XPMessage message, SocketChannel socketChannel) {

		PublishableMessage[] publishables = extractPublishables(message, false, true);
		
		publishToNode(publishables);
		
		writeLog(socketChannel, publishables);
		passToProtocolUser(publishables);
		noticeToServant(socketChannel, publishables);
	}

	protected void doReceiveReliMessage(XPMessage message, SocketChannel socketChannel, String servantId) {

		if (insertMsgQueueService != null) {
			if (insertMsgQueueService.remainingCapacity() < 1) {
				logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. Insert Queue is full. Can not receive provided message. servantId=" + servantId);
				sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
				return;
			} else {
				// Message size check
				List<XPMessageData> xpMsgDataList = message.getDatas();
				XPMessageData [] xpMsgDataArray = xpMsgDataList.toArray(new XPMessageData[xpMsgDataList.size()]);
				// With messageSize 20, fields "abc" and "hello" measure 3 + (4+3) + (4+5) = 19 and
				// pass; a further field "x" adds 5 to give 24 and is refused. The body is measured
				// even when the limit is off, but only a limit above 0 can refuse.
				if(isMessageBodyTooLarge(xpMsgDataArray) && getMessageSize() > 0) {
					sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE);
					logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. Message is too large. servantId=" + servantId);
					logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : Error code: [" + Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE + "]. servantId=" + servantId
							+ ". Message: [" + message.toString());
					return;
				}
			}

			// IDs are generated before validate, so the message ID check runs against the
			// generated IDs.
			PublishableMessage[] publishables = extractPublishables(message, true, true);

			writeLog(socketChannel, publishables);
			
			if (validate(publishables)) {
				
				XPMessageData data = publishables[0].getData();
				Servant servant = protocolUser.findServant(servantId);
				// Only the first payload gets the provider servant; sendReliOk(XPMessageData)
				// reads the reply channel from it.
				data.setProviderServant(servant);				
				passToProtocolUser(publishables);
				noticeToServant(socketChannel, publishables);
				
				
			} else {
				sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
				return;
			}
		} else {
			sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
			logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. servantId=" + servantId + " insertMsgQueueService is null");
		}
	}

	protected void doReceiveOmntMessage(XPMessage message, SocketChannel socketChannel, String servantId) {

		if (insertMsgQueueService != null) {
			if (insertMsgQueueService.remainingCapacity() < 1) {
				logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. Insert Queue is full. Can not receive provided message. servantId=" + servantId);
				sendOmntFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
				return;
			} else {
				// Message size check
				List<XPMessageData> xpMsgDataList = message.getDatas();
				XPMessageData [] xpMsgDataArray = xpMsgDataList.toArray(new XPMessageData[xpMsgDataList.size()]);
				if(isMessageBodyTooLarge(xpMsgDataArray) && getMessageSize() > 0) {
					sendOmntFail(socketChannel, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE);
					logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. Message is too large. servantId=" + servantId);
					logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : Error code: [" + Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE + "]. servantId=" + servantId
							+ ". Message: [" + message.toString());
					return;
				}
			}

			PublishableMessage[] publishables = extractPublishables(message, true, true);

			writeLog(socketChannel, publishables);
			
			if (validate(publishables)) {
				// The provider servant is attached to the first payload so
				// sendOmntOk(XPMessageData) can find the reply channel.
				XPMessageData data = publishables[0].getData();
				Servant servant = protocolUser.findServant(servantId);
				data.setProviderServant(servant);
				
				passToProtocolUser(publishables);
				noticeToServant(socketChannel, publishables);	// increase the provideCount of the provider servant
			} else {
				sendOmntFail(socketChannel, Constants.RESPONSE_OMNT_FAIL_STRING);
				return;
			}
		} else {
			sendOmntFail(socketChannel, Constants.RESPONSE_OMNT_FAIL_STRING);
			logger.warn("provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. servantId=" + servantId + " insertMsgQueueService is null");
		}
	}
	
	/**
	 * Estimates each payload's encoded body as 3 characters for the field count plus, per field, 4
	 * for its length and its String.length(); the result is true if any payload exceeds
	 * getMessageSize(). With the default -1 even an empty payload (3) exceeds it, which is why
	 * callers also require getMessageSize() > 0.
	 */
	private boolean isMessageBodyTooLarge(XPMessageData[] xpMsgDataArray) {
		boolean tooLarge = false;
		int maximumSizeOfMessage = getMessageSize();
		int digitForCountOfMessage= 3;	// max message count: 999
		int digitForLengthOfEachMessage = 4;	// max length: 9999

		for(XPMessageData xpMsgData : xpMsgDataArray) {
			
			List<String> messageList = xpMsgData.getFields();
			int sizeOfMessageBody = 0;
			
			// add 3 digits for the message count
			sizeOfMessageBody += digitForCountOfMessage;	
			
			for(String string : messageList) {
				sizeOfMessageBody += digitForLengthOfEachMessage + string.length();
				logger.debug("Message=[" + string + "], Message Size=[" + string.length() + "]");
			}
			logger.debug("Message ID=[" + xpMsgData.getMessageId() + "] Size=[" + sizeOfMessageBody + "]");
			if(sizeOfMessageBody > maximumSizeOfMessage) {
				tooLarge = true;
			}
		}
		return tooLarge;
	}

	/**
	 * Same estimate as the array-of-data overload, reading each payload's XPMessageData from its
	 * PublishableMessage.
	 */
	private boolean isMessageBodyTooLarge(PublishableMessage[] publishables) {
		boolean tooLarge = false;
		int maximumSizeOfMessage = getMessageSize();
		int digitForCountOfMessage= 3;	// max message count: 999
		int digitForLengthOfEachMessage = 4;	// max length: 9999

		for(PublishableMessage publishableMessage : publishables) {
			XPMessageData xpMsgData = publishableMessage.getData();
			List<String> messageList = xpMsgData.getFields();
			int sizeOfMessageBody = 0;
			
			// add 3 digits for the message count
			sizeOfMessageBody += digitForCountOfMessage;	
			
			for(String string : messageList) {
				sizeOfMessageBody += digitForLengthOfEachMessage + string.length();
				logger.debug("Message=[" + string + "], Message Size=[" + string.length() + "]");
			}
			logger.debug("Message ID=[" + xpMsgData.getMessageId() + "] Size=[" + sizeOfMessageBody + "]");
			if(sizeOfMessageBody > maximumSizeOfMessage) {
				tooLarge = true;
			}
		}
		return tooLarge;
	}
	
	protected void doMobilNotiMessage(XPMessage message, SocketChannel socketChannel) {
		// MONT payloads get fresh message IDs, are logged and put on the notification queue one by
		// one, then counted on the servant; the MONT OK reply with the session ID is sent right
		// away rather than later.
		PublishableMessage [] publishables = extractPublishables(message, true, false);
		writeLog(socketChannel, publishables);
		for(PublishableMessage publishableMessage: publishables) {
			getNotificationQueueService().put(publishableMessage);
		}
		String servantId = noticeToServant(socketChannel, publishables);
		sendMontOk(socketChannel, servantId);
	 }
	
	/**
	 * Builds one PublishableMessage per data block in list order, copying the message's receive
	 * time onto each and generating a new message ID when isGenerateMsgId is true; an empty data
	 * list gives an empty array.
	 */
	private PublishableMessage[] extractPublishables(XPMessage message, boolean isGenerateMsgId, boolean isPublishNode) {
		List<XPMessageData> xpMessageDatas = message.getDatas();
		PublishableMessage[] publishables = new PublishableMessage[xpMessageDatas.size()];
		for(int i = 0; i < xpMessageDatas.size(); i++) {
			XPMessageData xpMsgData = xpMessageDatas.get(i);
			xpMsgData.setRecvTimeMilisec(message.getRecvTimeMilisec());
			if(isGenerateMsgId) {
				xpMsgData.generateMessageId();
			}
			publishables[i] = new PublishableMessage(xpMsgData);
		}
		return publishables;
	}
	
	protected void doKeepAliveAction(SocketChannel socketChannel) throws AnalyzeProcessException {

		String servantId = ioUtil.createSessionID(socketChannel);
		SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) protocolUser.findServant(servantId);
		if (servant == null) {
			throw new AnalyzeProcessException("No session : " + servantId);
		}
		servant.keepAlive();
		sendKeepOk(socketChannel);
	}

	protected void sendKeepOk(SocketChannel socketChannel) {

		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.KEEP);

		try {
			sendMessage(socketChannel, message);
		} catch (MessageSendException e) {
			// Stays empty when the channel or its socket is null, so the trace log can still be
			// written.
			String ipInfo = "";
			if( socketChannel != null ) {
				Socket socket = socketChannel.socket();
				if( socket != null ) {
					ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
				}
			}
			logger.trace("provider(" + ipInfo + ") : exception occured.", e);
		}
	}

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
			if( socketChannel != null ) {
				Socket socket = socketChannel.socket();
				if( socket != null ) {
					ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
				}
			}
			logger.trace("provider(" + ipInfo + ") : exception occured.", e);
		}
	}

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
			if( socketChannel != null ) {
				Socket socket = socketChannel.socket();
				if( socket != null ) {
					ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
				}
			}
			logger.trace("provider(" + ipInfo + ") : exception occured.", e);
		}
	}

	@Override
	public void toSendReliFail(SocketChannel socketChannel, String errorMessage) {
		sendReliFail(socketChannel, errorMessage);
	}
	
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
			if( socketChannel != null ) {
				Socket socket = socketChannel.socket();
				if( socket != null ) {
					ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
				}
			}
			logger.trace("provider(" + ipInfo + ") : exception occured.", e);
		}
	}

	protected void sendReliOk(SocketChannel socketChannel, String servantId) {

		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RELI);

		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(servantId);
		data.compile();

		message.addData(data);

		try {
			sendMessage(socketChannel, message);
		} catch (MessageSendException e) {
			String ipInfo = "";
			if( socketChannel != null ) {
				Socket socket = socketChannel.socket();
				if( socket != null ) {
					ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
				}
			}
			logger.trace("provider(" + ipInfo + ") : exception occured.", e);
		}
	}
	
	protected void sendReliOk(SocketChannel socketChannel, String servantId, PublishableMessage[] publishableMessages) {

		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RELI);

		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(servantId);

		for (PublishableMessage publishableMessage : publishableMessages) {
			XPMessageData xpMessageData = publishableMessage.getData();
			String topicType = xpMessageData.getTopicType();	// Topic type
			String topicId = xpMessageData.getTopicId();	// Topic id
			String messageId = xpMessageData.getMessageId();	// Message id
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
			if( socketChannel != null ) {
				Socket socket = socketChannel.socket();
				if( socket != null ) {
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
	
	protected void sendReliOk(XPMessageData msg) {
		// The reply goes to the channel of the servant stored on the payload, not to the channel
		// currently being read, and the session ID is recomputed from that channel.
		SocketChannel socketChannel = msg.getProviderServant().getSocketChannel();
		String servantId = ioUtil.createSessionID(socketChannel);
		
		String topicType = msg.getTopicType();	// Topic type
		String topicId = msg.getTopicId();	// Topic id
		String messageId = msg.getMessageId();	// Message id

		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RELI);
		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(servantId);
		data.addField(topicType);
		data.addField(topicId);
		data.addField(messageId);
		data.compile();
		
		message.addData(data);

		try {
			sendMessage(socketChannel, message);

		} catch (MessageSendException e) {
			String ipInfo = "";
			if( socketChannel != null ) {
				Socket socket = socketChannel.socket();
				if( socket != null ) {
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
			if( socketChannel != null ) {
				Socket socket = socketChannel.socket();
				if( socket != null ) {
					ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
				}
			}
			logger.trace("provider(" + ipInfo + ") : exception occured.", e);
		}
	}

	@Override
	public void toSendOmntOk(XPMessageData msg) {
		sendOmntOk(msg);
	}

	protected void sendOmntOk(XPMessageData msg) {
		// Builds the same five-field layout as sendReliOk(XPMessageData), [OK, servantId, topic
		// type, topic ID, message ID], under the OMNT action.
		SocketChannel socketChannel = msg.getProviderServant().getSocketChannel();
		String servantId = ioUtil.createSessionID(socketChannel);

		String topicType = msg.getTopicType();	// Topic type
		String topicId = msg.getTopicId();	// Topic id
		String messageId = msg.getMessageId();	// Message id

		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.OMNT);
		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(servantId);
		data.addField(topicType);
		data.addField(topicId);
		data.addField(messageId);
		data.compile();
		
		message.addData(data);

		try {
			sendMessage(socketChannel, message);

		} catch (MessageSendException e) {
			String ipInfo = "";
			if( socketChannel != null ) {
				Socket socket = socketChannel.socket();
				if( socket != null ) {
					ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
				}
			}
			logger.trace("provider(" + ipInfo + ") : exception occured.", e);
			
		}
	}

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
			if( socketChannel != null ) {
				Socket socket = socketChannel.socket();
				if( socket != null ) {
					ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
				}
			}
			logger.trace("provider(" + ipInfo + ") : exception occured.", e);
		}
	}

	@Override
	public void sendReliFail(Channel channel, String errorMessage) {
		// empty
	}

	@Override
	public void sendOmntFail(Channel channel, String errorMessage) {
		// empty
	}

	protected void sendHeaderFail(SocketChannel socketChannel, String errorMessage) {

		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.HEAD);

		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_NG_STRING);
		data.addField(errorMessage);
		data.compile();

		message.addData(data);

		try {
			sendMessage(socketChannel, message);
		} catch (MessageSendException e) {
			String ipInfo = "";
			if( socketChannel != null ) {
				Socket socket = socketChannel.socket();
				if( socket != null ) {
					ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
				}
			}
			logger.trace("provider(" + ipInfo + ") : exception occured.", e);
		}
	}

	@Override
	public void sendHeaderFail(Channel channel, String errorMessage) {
		// empty
	}

	/**
	 * The helpers above pass an XPMessage, so their calls bind to this overload rather than
	 * sendMessage(SocketChannel, Object). A negative write result means the peer closed; format
	 * and I/O errors are wrapped so callers catch only MessageSendException.
	 */
	protected void sendMessage(SocketChannel channel, XPMessage message) throws MessageSendException {

		
		try {
			long rv = XPMessage.writeMessage(channel, message, timeOut);

			if (rv < 0) {
				throw new MessageSendException(new XPMessageEOFException("end of stream"));
			}
			return;

		} catch (XPMessageFormatException e) {
			throw new MessageSendException(e);
		} catch (IOException e) {
			throw new MessageSendException(e);
		}
	}

	protected void writeMessage(SocketChannel socketChannel, String action, String message) throws MessageSendException {
		if (action == null) {
			return; // the servant's liveness probe (no action): nothing is written to a provider
		}

		// A null message gives a header-only message; otherwise the text becomes the single field
		// of one compiled data block.
		XPMessage xmsg = new XPMessage(action);
		XPMessageData data = new XPMessageData();

		if (message != null) {
			data.addField(message);
			data.compile();
			xmsg.addData(data);
		}

		sendMessage(socketChannel, xmsg);
	}

	private XPMessage readMessage(SocketChannel socketChannel, String servantId) throws ProtocolMismatchException, IOException, ConnectionClosedException, Error {

		XPMessage message = new XPMessage();
		try {
			message.readMessage(socketChannel, timeOut);

			logger.debug("provider(" + ioUtil.getIpInfo(socketChannel) + ") : action=" + message.getHeader().getActionString());

		} catch (XPMessageFormatException e) {
			sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
			throw new ProtocolMismatchException(e);
		} catch (IOException e) {
			protocolUser.ejectServant(servantId, "e=" + e);
			throw e;
		} catch (XPMessageEOFException e) {
			protocolUser.ejectServant(servantId, null);
			throw new ConnectionClosedException(e);
		} catch (RuntimeException e) {
			protocolUser.ejectServant(servantId, "e=" + e);
			throw e;
		} catch (Error e) {
			protocolUser.ejectServant(servantId, "e=" + e);
			throw e;
		}

		return message;
	}

	public void distribute(SelectionKey selectionKey, SocketChannel socketChannel, String servantId, XPMessage message) throws AnalyzeProcessException, ProtocolMismatchException {

		try {

			Constants.Action action = message.getHeader().getAction();

			switch (action) {
			case AUTH:
				message.decompile();
				doAuthAction(message, socketChannel);
				break;

			case PUSH:
				checkSession(servantId);
				doReceivePushMessage(message, socketChannel);
				break;

			case BYEC:
				doByeAction(socketChannel, selectionKey);
				break;

			case KEEP:
				doKeepAliveAction(socketChannel);
				break;

			case RELI:
				checkSession(servantId);
				doReceiveReliMessage(message, socketChannel, servantId);
				break;
				
			case OMNT:
				checkSession(servantId);
				doReceiveOmntMessage(message, socketChannel, servantId);
				break;

			case MONT:
				checkSession(servantId);
				doMobilNotiMessage(message, socketChannel);
				break;

			default:
				sendHeaderFail(socketChannel, Constants.RESPONSE_NO_ENTRY_STRING);
				throw new AnalyzeProcessException();
			}

		} catch (AnalyzeProcessException e) {
			protocolUser.ejectServant(servantId, "e=" + e);
			throw e;
		} catch (RuntimeException e) {
			protocolUser.ejectServant(servantId, "e=" + e);
			throw e;
		} catch (Error e) {
			protocolUser.ejectServant(servantId, "e=" + e);
			throw e;
		} catch (ProtocolMismatchException e) {
			protocolUser.ejectServant(servantId, "e=" + e);
			throw e;
		}
	}

	private void checkSession(String servantId) throws AnalyzeProcessException {
		// Throwing here makes distribute eject the channel, so a provider must authenticate before
		// sending payloads.
		if (protocolUser.findServant(servantId) == null) {
			throw new AnalyzeProcessException("No session : " + servantId);
		}
	}

	private void addTopic() {
		// Subscribes to the topic named after this node's address, so messages published on that
		// name reach onMessage.
		topic = nodeManagerService.getHazelcastService().getHazelInstance().getTopic(nodeManagerService.getMyInetInfo());
		topicListenerId = topic.addMessageListener(this);
	}

	@Override
	public void stopService() throws Exception {
		if (topic != null && topicListenerId != null) {
			topic.removeMessageListener(topicListenerId);
			topicListenerId = null;
		}
		super.stopService();
	}

	@Override
	public void destroyService() throws Exception {
		super.destroyService();
	}

	/**
	 * Called by Hazelcast for each message on this node's topic; the message is converted to
	 * XPMessageData and dispatched.
	 */
	public void onMessage(Message<NodePushMessage> msg) {
		NodePushMessage pubedMessage = msg.getMessageObject();
		logger.debug("OnMessage :" + pubedMessage);

		XPMessageData msgData = Convert.convertNodePushMessageToXPMessageData(pubedMessage);

		distributeNodeMessage(msgData);

	}

	public void distributeNodeMessage(XPMessageData xpMsg) {

		// Only SNDG and SNDR messages are acted on; any other action from a node is dropped
		// without logging.
		switch (xpMsg.getAction()) {
		case SNDG:
		case SNDR:
			doActionFromNode(xpMsg);
			break;
		default:
			break;
		}

	}

	private void doActionFromNode(XPMessageData xpMsg) {
		// Logs with the source node's ID and hands the payload to protocolUser; it is not
		// published to the cluster again and no servant count changes.
		PublishableMessage[] publishables = convertPublishableMessageDim(xpMsg);

		for (PublishableMessage publishableMessage : publishables) {
			writeLog(xpMsg.getNodeID(), publishableMessage);
		}
		passToProtocolUser(publishables);
	}

	/**
	 * Wraps the single node message in a one-element array so it can share passToProtocolUser.
	 */
	private PublishableMessage[] convertPublishableMessageDim(XPMessageData xpMsg) {

		PublishableMessage[] publishables = new PublishableMessage[1];
		PublishableMessage pubMsg = new PublishableMessage(xpMsg);
		publishables[0] = pubMsg;

		return publishables;
	}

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

	private void writeLog(String from, PublishableMessage publishable) {

		logger.debug("provider(" + from + ") : got push message, message=" + publishable.getDebugString());
		// A debugMode system property set to any value other than "false" also prints the line to
		// standard output.
		if (System.getProperty("debugMode") != null && !"false".equals(System.getProperty("debugMode"))) {
			System.out.println(from + ") : got push message, message=" + publishable.getDebugString());
		}
	}

	private void passToProtocolUser(PublishableMessage[] publishables) {
		// One payload is passed as an array. Several payloads with the same message type and ID as
		// the first are bundled into one PublishableMessageSet; otherwise the array is passed as
		// is. For three payloads all with type T and ID M the set is used; if the second has ID N,
		// the array is. An empty array skips the loop and is passed as an empty set.
		if (publishables.length != 1) {
			boolean isAllSameTopicKey = true;
			for (int i = 1; i < publishables.length; i++) {
				if (!publishables[0].getMessageType().equals(publishables[i].getMessageType())
						|| !publishables[0].getMessageId()
								.equals(publishables[i].getMessageId())) {

					isAllSameTopicKey = false;
					break;
				}
			}

			if (isAllSameTopicKey) {
				PublishableMessageSet publishable = new PublishableMessageSet();
				publishable.addMessage(publishables);

				// When protocolUser is not a PushMessageProvider, the payloads are dropped without
				// a log.
				if (protocolUser instanceof PushMessageProvider) {
					((PushMessageProvider) protocolUser).receiveMessage(publishable);
				}
			} else {
				if (protocolUser instanceof PushMessageProvider) {
					((PushMessageProvider) protocolUser).receiveMessage(publishables);
				}
			}
		} else {
			if (protocolUser instanceof PushMessageProvider) {
				((PushMessageProvider) protocolUser).receiveMessage(publishables);
			}
		}
	}

	private boolean validate(PublishableMessage[] publishables) {
		// Returns false at the first payload whose message type or message ID is null or empty; an
		// empty array passes.
		for (PublishableMessage publishable : publishables) {
			if (publishable.getMessageType() == null || publishable.getMessageId() == null) {
				return false;
			} else {
				if (publishable.getMessageType().length() == 0 || publishable.getMessageId().length() == 0) {
					return false;
				}
			}
		}
		return true;
	}

	private String noticeToServant(SocketChannel socketChannel, PublishableMessage[] publishables) {

		String servantId = ioUtil.createSessionID(socketChannel);
		Servant servant = protocolUser.findServant(servantId);
		((SocketPushMessageProviderServant) servant).increaseProvideCount(publishables.length);
		return servantId;
	}

}

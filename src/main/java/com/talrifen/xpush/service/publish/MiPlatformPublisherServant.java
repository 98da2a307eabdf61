/*
 * Serves one subscribed client: it keeps the client's subscriptions as a map from message type to
 * message ids, and only lets matching Publishable messages through. Each accepted message is
 * optionally rewritten by the MessageFormatter. It is then either written straight to the data
 * channel through the PublishProtocol, or grouped per message type in MessageBuffer until a count
 * or delay limit is reached. Every send outcome, success or failure, is reported to the
 * PushedMessageProcessor. setProtocol and setDataSocketChannel must be called before messages can
 * be sent. isAlive and close watch and end the connection, close also logging the user out through
 * the Authenticator.
 */
package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.MessageFormatter;
import com.talrifen.xpush.fw.service.publish.PublishContainer;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.Publishable;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.fw.service.publish.PublishableMessageSet;
import com.talrifen.xpush.fw.service.publish.PublisherServant;
import com.talrifen.xpush.fw.service.publish.PushedMessageProcessor;
import com.talrifen.xpush.message.Constants;

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.ossc.nimbus.service.publish.MessageSendException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiPlatformPublisherServant implements PublisherServant, MonitorablePublishServant
{

	/**
	 * Netty channel from the first constructor; when it is non-null, getIpInfo and getAllIpInfo
	 * report its remote address instead of querying the socket channels.
	 */
	protected Channel channel = null;
	/**
	 * Set only by the second constructor; returned by getSocketChannel and closed, then nulled, by
	 * close.
	 */
	protected SocketChannel controlChannel;
	/**
	 * Every write goes to this channel inside synchronized(dataChannel), so messages, liveness
	 * probes and the bye frame from close do not interleave.
	 */
	protected SocketChannel dataChannel;
	protected PushedMessageProcessor pushedMessageProcessor;
	protected MessageFormatter messageFormatter;
	protected String id;

	public Channel getChannel()
	{
		return channel;
	}

	protected PublishContainer publishContainer;

	protected PublishProtocol publishProtocol;
	protected UserProfile userProfile;
	/**
	 * Grace flag for isAlive: the first check without a data channel sets it, and the next such
	 * check marks the servant dead; close resets it.
	 */
	protected boolean isNoConnectAlive = false;
	protected Authenticator authenticator;

	/**
	 * Longest allowed gap in milliseconds between keepAlive() calls before isAlive reports the
	 * servant dead; -1 turns the timeout off.
	 */
	protected long keepAlive = -1;
	/**
	 * Time of the last keepAlive() call or of attaching the data channel; while it stays -1,
	 * isAlive skips the timeout test.
	 */
	protected long keepAliveReceiveTime = -1;

	/**
	 * Incremented once per frame sent, so a buffered group holding several messages adds only one.
	 */
	protected long publishCount;

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	protected String ipInfo;
	protected String allIpInfo;

	/**
	 * Buffering limits: sendMessage takes the buffered path only when bufferingMaxCount > 0, and
	 * shouldBufferMore holds messages back only when both limits are positive.
	 */
	protected int bufferingMaxDelay = -1;
	protected int bufferingMaxCount = -1;

	/**
	 * True while sendMessage runs, so flushBuffer returns without sending; it is a plain field,
	 * not a lock.
	 */
	protected boolean isBusy = false;
	protected MessageBuffer messageBuffer = new MessageBuffer();

	IOUtil ioUtil = new IOUtil();

	protected AtomicBoolean closing = new AtomicBoolean(false);

	protected static final int MAX_DELAY_COUNT = 10000;

	protected long pushDelays = 0;
	protected int pushDelayIndex = 0;
	protected boolean isPushDelayRotated = false;

	public long getPushDelays()
	{
		return pushDelays;
	}

	public boolean getDelayRotated()
	{
		return isPushDelayRotated;
	}

	/**
	 * Netty variant: controlChannel and dataChannel stay null, so isConnect is false until
	 * setDataSocketChannel is called.
	 */
	public MiPlatformPublisherServant(Channel sc, Authenticator authenticator, UserProfile profile, long keepAlive)
	{
		this.channel = sc;
		this.authenticator = authenticator;
		this.userProfile = profile;
		this.keepAlive = keepAlive;
	}

	
	public MiPlatformPublisherServant(SocketChannel sc, Authenticator authenticator, UserProfile profile, long keepAlive)
	{
		this.controlChannel = sc;
		this.authenticator = authenticator;
		this.userProfile = profile;
		this.keepAlive = keepAlive;
	}

	@Override
	public String getId()
	{
		return id;
	}
	
	/**
	 * Servant ID(MiPlatformPublisherServant)
	 * @param id 서번트 아이디
	 */
	@Override
	public void setId(String id)
	{
		this.id = id;
	}
	
	@Override
	public UserProfile getUserProfile()
	{
		return userProfile;
	}

	@Override
	public void setUserProfile(UserProfile profile)
	{
		this.userProfile = profile;
	}

	@Override
	public PublishContainer getContainer()
	{
		return publishContainer;
	}

	@Override
	public void setContainer(PublishContainer container)
	{
		this.publishContainer = container;
	}

	@Override
	public PublishProtocol getProtocol()
	{
		return publishProtocol;
	}

	@Override
	public void setProtocol(PublishProtocol publishProtocol)
	{
		this.publishProtocol = publishProtocol;
	}

	/**
	 * 데이터소켓채널 연결 여부 체크(MiPlatformPublisherServant)
	 */
	@Override
	public void setDataSocketChannel(SocketChannel sc)
	{
		// isConnect follows whether a channel was given, so passing null disconnects. Starting the
		// keep-alive clock here makes the first timeout count from attachment. Clearing allIpInfo
		// makes getAllIpInfo rebuild it with the new data channel.
		this.dataChannel = sc;
		isConnect = dataChannel != null;
		if (isConnect && keepAlive != -1)
		{
			keepAliveReceiveTime = System.currentTimeMillis();
		}
		allIpInfo = null;
	}

	@Override
	public long getPublishCount()
	{
		return publishCount;
	}

	public void resetPublishCount()
	{
		this.publishCount = 0;
	}

	protected boolean isAlive = true;

	protected boolean isConnect = false;

	@Override
	public boolean isConnect()
	{
		return isConnect;
	}

	public void setBufferingMaxDelay(int bufferingMaxDelay)
	{
		this.bufferingMaxDelay = bufferingMaxDelay;
	}

	public int getBufferingMaxDealy()
	{
		return bufferingMaxDelay;
	}

	public void setBufferingMaxCount(int bufferingMaxCount)
	{
		this.bufferingMaxCount = bufferingMaxCount;
	}

	public int getBufferingMaxCount()
	{
		return bufferingMaxCount;
	}

	/**
	 * Subscriptions: message type to message ids. Single get, put and remove calls go through the
	 * synchronized wrapper, but the inner sets are plain HashSets.
	 */
	protected Map<String, Set<String>> messageTypeMap = Collections.synchronizedMap(new HashMap<String, Set<String>>());

	/**
	 * Element 0 is the message type and the remaining elements are message ids; null ids are
	 * skipped and ids merge into any existing set. Example: ["T", "a", null, "b"] with T already
	 * holding {c} gives T -> {a, b, c}. An empty list fails on get(0).
	 */
	public void addTopicId(List<String> topicTypeIds)
	{
		// ID에서 Key에 맞는 Value를 가져옴(HashSet)
		Set<String> messageIdSet = messageTypeMap.get(topicTypeIds.get(0));

		// 새로운 해쉬셋 생성
		if (messageIdSet == null)
		{
			messageIdSet = new HashSet<String>();
			messageTypeMap.put(topicTypeIds.get(0), messageIdSet);
		}

		for (int i = 1; i < topicTypeIds.size(); i++)
		{
			if (topicTypeIds.get(i) == null)
			{
				continue;
			}
			messageIdSet.add(topicTypeIds.get(i));
		}
	}

	/**
	 * Builds the same map entry as the single-argument form, again taking the message type from
	 * element 0 of the list.
	 */
	public void addTopicId(String projectID, List<String> topicTypeIds)
	{
		// ID에서 Key에 맞는 Value를 가져옴(HashSet)
		Set<String> messageIdSet = messageTypeMap.get(topicTypeIds.get(0));

		// 새로운 해쉬셋 생성
		if (messageIdSet == null)
		{
			messageIdSet = new HashSet<String>();
			messageTypeMap.put(topicTypeIds.get(0), messageIdSet);
		}

		for (int i = 1; i < topicTypeIds.size(); i++)
		{
			if (topicTypeIds.get(i) == null)
			{
				continue;
			}
			messageIdSet.add(topicTypeIds.get(i));
		}
	}

	/**
	 * Unlike addTopicId, the type is passed separately and every list element counts as an id;
	 * nulls are skipped.
	 */
	public void addMessageId(String messgaeType, List<String> messageIdList)
	{
		Set<String> messageIdSet = messageTypeMap.get(messgaeType);

		if (messageIdSet == null)
		{
			messageIdSet = new HashSet<String>();
			messageTypeMap.put(messgaeType, messageIdSet);
		}

		for (int i = 0; i < messageIdList.size(); i++)
		{
			if (messageIdList.get(i) == null)
			{
				continue;
			}
			messageIdSet.add(messageIdList.get(i));
		}
	}

	/**
	 * Drops the message type with all of its ids, so isSubscribed and sendMessage reject every id
	 * of that type afterwards.
	 */
	public void removeKey(String messageType)
	{

		messageTypeMap.remove(messageType);
	}

	public void removeKey(String messageType, String messageId)
	{
		Set<String> messageIdSet = messageTypeMap.get(messageType);

		if (messageIdSet != null)
		{
			messageIdSet.remove(messageId);
		}

	}

	/**
	 * Removes each listed id; an unknown type or null ids are ignored, and the type stays in the
	 * map even if its set becomes empty.
	 */
	public void removeKey(String messageType, List<String> messageIdList)
	{
		Set<String> messageIdSet = messageTypeMap.get(messageType);

		if (messageIdSet != null)
		{
			for (int i = 0; i < messageIdList.size(); i++)
			{
				if (messageIdList.get(i) == null)
				{
					continue;
				}
				messageIdSet.remove(messageIdList.get(i));
			}
		}

	}

	/**
	 * Returns the live map, so changes made through it change what sendMessage accepts.
	 */
	public Map<String, Set<String>> getMessageTypeMap()
	{
		return messageTypeMap;
	}

	/**
	 * Calls made while not connected leave the timestamp unchanged.
	 */
	public void keepAlive()
	{
		if (!isConnect)
			return;
		keepAliveReceiveTime = System.currentTimeMillis();
	}

	@Override
	public void setPushedMessageProcessor(PushedMessageProcessor pushedMessageProcessor)
	{
		this.pushedMessageProcessor = pushedMessageProcessor;
	}

	/**
	 * Drains the buffer once its limits are reached and sends what was held. getPublishables
	 * clears the buffer as it hands the groups out, so each group is returned only once. If a send
	 * throws, the remaining groups in this batch are not sent.
	 */
	public void flushBuffer() throws MessageSendException
	{

		if (isBusy)
		{
			return;
		}

		BufferedPublishable[] bufferedPublishables = messageBuffer.getPublishables();
		if (bufferedPublishables == null)
		{
			return;
		}

		for (int i = 0; i < bufferedPublishables.length; i++)
		{

			// On failure sendPublishable has already reported the exception, so the success report
			// and the count step are skipped for that group.
			sendPublishable(bufferedPublishables[i].getMessageType(), bufferedPublishables[i]);
			processPushedMessage(bufferedPublishables[i]);

			publishCount++;

		}

	}

	/**
	 * 지정된 MessageType, ID에 대한 메시지를 Client가 구독중인지를 확인한다.
	 * 
	 * @param messageType, messageId
	 * @return boolean true, false
	 */
	public boolean isSubscribed(String messageType, String messageId)
	{

		Set<String> messageIdSet = messageTypeMap.get(messageType);

		if (messageIdSet != null && messageIdSet.contains(messageId))
		{
			return true;
		}

		return false;
	}

	@Override
	public void sendMessage(Object messageObject) throws MessageSendException
	{
		// Both the connected flag and a non-null data channel are required here, which the
		// Publishable overload checks less strictly.
		if (!isConnect || dataChannel == null)
		{
			throw new MessageSendException("No available data channel");
		}
		if (!(messageObject instanceof Publishable))
		{
			throw new MessageSendException("The sending message is not publishable.");
		}

		sendMessage((Publishable)messageObject);
	}

	/**
	 * 메시지 전송
	 * @throws MessageSendException 
	 */
	public void sendMessage(Publishable publishableMessage) throws MessageSendException
	{
		String messageType = publishableMessage.getMessageType();
		String messageId = publishableMessage.getMessageId();

		if (messageType == null)
		{
			throw new MessageSendException("Not defined message type");
		}
		if (messageId == null)
		{
			throw new MessageSendException("Not defined message id");
		}

		// Messages whose type and id the client has not subscribed to are never written. The whole
		// subscription map is dumped to the log before the exception, to show what was expected.
		Set<String> messageIdSet = messageTypeMap.get(messageType);
		if (messageIdSet == null || !messageIdSet.contains(messageId))
		{

			for (String key : messageTypeMap.keySet())
			{
				Set<String> values = messageTypeMap.get(key);

				String valueList = new String();
				for (String value : values)
				{
					valueList = (valueList.length() <= 0) ? value : valueList + "," + value;
				}

				System.out.println(messageTypeMap.toString() + " = <" + key + ",<" + valueList + ">>");
				logger.error("<" + key + ",<" + valueList + ">>");
			}
			throw new MessageSendException("Unknown message id <" + messageType + "," + messageId + ">");
		}

		if (dataChannel == null)
		{
			throw new MessageSendException("No available data channel");
		}
		// Reached only when the Publishable overload is called directly while isConnect is false;
		// the socket's own state then decides whether sending may proceed.
		if (!isConnect)
		{
			synchronized (dataChannel)
			{
				if (!dataChannel.isConnected() || !dataChannel.isOpen())
				{
					throw new MessageSendException("No available data channel");
				}
			}
		}

		try
		{

			isBusy = true;

			// Null means the formatter dropped a single message. A set whose members all drop
			// comes back as an empty set, not null.
			Publishable formattedMessage = formatMessage(publishableMessage);
			if (formattedMessage == null)
			{
				throw new MessageSendException("Message is null");
			}

			// Example with count 3 and delay 1000: the first two adds return null from
			// getPublishables and the method returns. The third add makes bufferedCount 3, so
			// every type group is drained and sent; finally still resets isBusy.
			if (getBufferingMaxCount() > 0)
			{

				synchronized (messageBuffer)
				{
					// Grouping uses the original message's type; format keeps the same type on the
					// new message.
					messageBuffer.add(messageType, formattedMessage);

					BufferedPublishable[] bufferedPublishables = messageBuffer.getPublishables();
					if (bufferedPublishables == null)
					{
						return;
					}
					for (int i = 0; i < bufferedPublishables.length; i++)
					{
						// A whole group of one type goes out as one frame and is reported message
						// by message through the set branch of processPushedMessage.
						sendPublishable(bufferedPublishables[i].getMessageType(), bufferedPublishables[i]);
						processPushedMessage(bufferedPublishables[i]);

						publishCount++;
					}

				}

			}
			else
			{

				sendPublishable(formattedMessage.getMessageType(), formattedMessage);
				processPushedMessage(formattedMessage);

				publishCount++;

			}

		}
		finally
		{
			isBusy = false;
		}
	}

	/**
	 * Publish 메시지 전송
	 * @throws MessageSendException
	 */
	protected void sendPublishable(String messageType, Publishable publishable) throws MessageSendException
	{
		if (dataChannel == null)
		{
			throw new MessageSendException("No available data channel");
		}

		try
		{
			synchronized (dataChannel)
			{

				publishProtocol.sendMessage(dataChannel, new Object[] { messageType, publishable });

				if (publishable instanceof PublishableMessage)
				{
					// getAllIpInfo is cached after its first call, so this logging does not query
					// the sockets again.
					logger.debug("publisher(" + getAllIpInfo() + ") : pushed to client. message=" + ((PublishableMessage)publishable).getDebugString());
				}
				else if (publishable instanceof BufferedPublishable)
				{
					logger.debug("publisher(" + getAllIpInfo() + ") : pushed to client. message=" + ((BufferedPublishable)publishable).getDebugString());
				}
				else
				{
					logger.debug("publisher(" + getAllIpInfo() + ") : pushed to client. message=" + publishable.toString());
				}
			}
		}
		catch (MessageSendException e)
		{
			processPushedMessage(publishable, e);
			throw e;
		}
		catch (RuntimeException e)
		{
			processPushedMessage(publishable, e);
			throw e;
		}
		catch (Error e)
		{
			Exception exception = new Exception(e.getMessage());
			processPushedMessage(publishable, exception);
			throw e;
		}
	}

	/**
	 * Without a formatter the input is returned as it is. A set becomes a new set of formatted
	 * members, leaving out any the formatter drops. A single message is formatted alone. Any other
	 * Publishable type yields null.
	 */
	protected Publishable formatMessage(Publishable publishable)
	{

		if (messageFormatter == null)
		{
			return publishable;
		}

		if (publishable == null)
		{
			return publishable;
		}

		Publishable formattedPublishable = null;

		if (publishable instanceof PublishableMessageSet)
		{

			formattedPublishable = new PublishableMessageSet();

			PublishableMessageSet publishableMessageSet = (PublishableMessageSet)publishable;
			PublishableMessage[]  publishableMessages = publishableMessageSet.getPublishableMessages();
			for (int i = 0; i < publishableMessages.length; i++)
			{	
				PublishableMessage formattedMessage = format(publishableMessages[i]);
				if (formattedMessage != null)
				{
					((PublishableMessageSet)formattedPublishable).addMessage(formattedMessage);
				}
			}

		}
		else if (publishable instanceof PublishableMessage)
		{
			formattedPublishable = format((PublishableMessage)publishable);
		}

		return formattedPublishable;
	}

	/**
	 * Message Format(MiPlatformPublisherServant)
	 * @return 포맷된 메시지, 포맷 결과가 없으면 null
	 */
	protected PublishableMessage format(PublishableMessage publishableMessage)
	{
		if (publishableMessage == null)
		{
			return publishableMessage;
		}

		if (messageFormatter == null)
		{
			return publishableMessage;
		}

		PublishableMessage pubMsg = publishableMessage.duplicate();
		Constants.Action action = pubMsg.getData().getAction();
		String actionString = pubMsg.getData().getActionString(action);
		String messageType = pubMsg.getMessageType();
		String messageId = pubMsg.getMessageId();
		List<byte[]> valueBytesList = pubMsg.getByteMessages();
		

		UserProfile userProfile = null;
		if (this instanceof MiPlatformPublisherServant)
		{
			userProfile = getUserProfile();
		}

		List<byte[]> formattedValueBytesList = messageFormatter.format(userProfile, messageType, messageId, valueBytesList);
		if (formattedValueBytesList == null)
		{
			return null;
		}

		Publishable formattedPublishable = new PublishableMessage();

		((PublishableMessage)formattedPublishable).getData().setAction(action);
		((PublishableMessage)formattedPublishable).getData().setAction(actionString);
		
		// Only RELI messages copy the data-level message id and call setBMessageId.
		if(action == Constants.Action.RELI ) {
			
			((PublishableMessage)formattedPublishable).getData().setMessageId(pubMsg.getData().getMessageId());
			((PublishableMessage)formattedPublishable).getData().setBMessageId();
		}
		
		formattedPublishable.setMessageType(messageType);
		formattedPublishable.setMessageId(messageId);

		((PublishableMessage)formattedPublishable).compile();
		((PublishableMessage)formattedPublishable).setByteMessages(formattedValueBytesList);
		
		return (PublishableMessage)formattedPublishable;
	}

	/**
	 * Success report: passes a null exception, which selects the success overloads.
	 */
	protected void processPushedMessage(Publishable publishable)
	{

		if (pushedMessageProcessor == null)
		{
			return;
		}

		Exception exception = null;

		processPushedMessage(publishable, exception);
	}

	/**
	 * Sets, including BufferedPublishable groups, are expanded so each inner message gets its own
	 * report; other Publishable types are not reported.
	 */
	protected void processPushedMessage(Publishable publishable, Exception exception)
	{

		if (pushedMessageProcessor == null)
		{
			return;
		}
		if (publishable == null)
		{
			return;
		}
		if (publishable instanceof PublishableMessageSet)
		{
			PublishableMessageSet publishableMessageSet = (PublishableMessageSet)publishable;
			PublishableMessage[] publishableMessages = publishableMessageSet.getPublishableMessages();
			for (int i = 0; i < publishableMessages.length; i++)
			{
				prosessPushedMessage(publishableMessages[i], exception);
			}
		}
		else if (publishable instanceof PublishableMessage)
		{
			prosessPushedMessage((PublishableMessage)publishable, exception);
		}

	}

	/**
	 * 메시지 처리(MiPlatformPublisherServant)
	 */
	protected void prosessPushedMessage(PublishableMessage publishableMessage, Exception exception)
	{
		if (publishableMessage == null)
		{
			return;
		}

		// Message 처리
		PublishableMessage pubMsg = publishableMessage.duplicate();
		String messageType = pubMsg.getMessageType();
		String messageId = pubMsg.getMessageId();
		List<byte[]> valueBytesList = pubMsg.getByteMessages();
		String msgID = pubMsg.getData().getMessageId();
		String action = pubMsg.getData().getAction().name();

		UserProfile userProfile = null;
		if (this instanceof MiPlatformPublisherServant)
		{
			userProfile = getUserProfile();
		}

		if (exception == null)
		{
			pushedMessageProcessor.process(userProfile, messageType.toString(), messageId.toString(), valueBytesList);
			pushedMessageProcessor.process(userProfile, action, messageType.toString(), messageId.toString(), msgID, valueBytesList);
		}
		else
		{
			pushedMessageProcessor.process(userProfile, messageType.toString(), messageId.toString(), valueBytesList, exception);
			pushedMessageProcessor.process(userProfile, action, messageType.toString(), messageId.toString(), msgID, valueBytesList, exception);

		}
	}

	@Override
	public SocketChannel getSocketChannel()
	{
		return this.controlChannel;
	}

	/**
	 * Computed once and never reset, unlike allIpInfo, which setDataSocketChannel clears.
	 */
	@Override
	public String getIpInfo()
	{
		if (ipInfo == null)
		{
			if (getChannel() == null)
			{
				ipInfo = ioUtil.getIpInfo(controlChannel);
			}
			else
			{
				ipInfo = channel.remoteAddress().toString();
			}
		}
		return ipInfo;
	}

	/**
	 * Cached; for socket channels it covers both control and data channels, hence the reset when
	 * the data channel changes.
	 */
	@Override
	public String getAllIpInfo()
	{
		if (allIpInfo == null)
		{
			if (getChannel() == null)
			{
				allIpInfo = ioUtil.getAllIpInfo(controlChannel, dataChannel);
			}
			else
			{
				allIpInfo = channel.remoteAddress().toString();
			}
		}
		return allIpInfo;
	}

	/**
	 *  연결 유무 체크(MiPlatformPublisherServant)
	 * @return {IsAlive}
	 */
	@Override
	public boolean isAlive()
	{
		if(!isConnect) {
			if (isNoConnectAlive)
			{
				isAlive = false;
			}
			else
			{
				isNoConnectAlive = true;
			}
		}
		else if (isAlive && dataChannel != null )
		{
			if (keepAlive != -1 && keepAliveReceiveTime != -1)
			{

				if (keepAlive < (System.currentTimeMillis() - keepAliveReceiveTime))
				{
					isAlive = false;
					return isAlive;
				}
			}

			synchronized (dataChannel)
			{
				if (dataChannel == null || !dataChannel.isConnected() || !dataChannel.isOpen())
				{
					isAlive = false;
				}
				else
				{
					try
					{
						// Probe frame [null, null] through the protocol; only MessageSendException
						// counts as dead, and other exceptions propagate.
						publishProtocol.sendMessage(dataChannel, new Object[] { null, null });
					}
					catch (MessageSendException e)
					{
						isAlive = false;
					}
					catch (RuntimeException e)
					{
						throw e;
					}
					catch (Error e)
					{
						throw e;
					}
				}
			}
		}
		return isAlive;
	}

	/**
	 *  채널 닫기 요청 close(MiPlatformPublisherServant)
	 * @return {결과}
	 */
	@Override
	public boolean close()
	{
		return close(false);
	}

	/**
	 *  채널 닫기 close(MiPlatformPublisherServant)
	 * @return {결과 값}
	 */
	@Override
	public boolean close(boolean isForced)
	{
		closing.set(true);
		boolean result = true;

		if (dataChannel != null)
		{
			synchronized (dataChannel)
			{
				if (dataChannel.isConnected() && dataChannel.isOpen())
				{
					try
					{
						// Bye frame built from Constants.ACTION_BYEC_STRING and a null; a failure
						// to send it still lets the finally block close the channel.
						publishProtocol.sendMessage(dataChannel, new String[] { Constants.ACTION_BYEC_STRING, null });
					}
					catch (MessageSendException e)
					{

					}
					catch (RuntimeException e)
					{
						throw e;
					}
					catch (Error e)
					{
						throw e;
					}
					finally
					{
						try
						{
							// finishConnect is called before close; an IOException from either is
							// swallowed.
							dataChannel.finishConnect();
							dataChannel.close();
						}
						catch (IOException e)
						{

						}
					}
				}
				isConnect = false;
			}

		}

		// Closed if it is either connected or open, then dropped so a later close skips it.
		if (controlChannel != null && (controlChannel.isConnected() || controlChannel.isOpen()))
		{
			try
			{
				controlChannel.finishConnect();
				controlChannel.close();
			}
			catch (IOException e)
			{

			}
			controlChannel = null;
		}
		try
		{
			authenticator.logout(getUserProfile());
		}
		catch (AuthenticateSystemException e)
		{

		}
		isAlive = false;
		userProfile = null;
		isNoConnectAlive = false;

		return result;
	}

	/**
	 * A negative level gives an empty string; any other level gives the same full listing, for
	 * example "T1(a, b), T2(c)", in HashMap iteration order.
	 */
	@Override
	public String getSubscriptionReport(int detailLevel)
	{

		if (detailLevel < 0)
		{
			return "";
		}

		StringBuffer info = new StringBuffer();

		Set<String> messageTypeSet = messageTypeMap.keySet();

		boolean isFirstMessageType = true;
		for (String messageTypeString : messageTypeSet)
		{

			Set<String> messageIdSet = messageTypeMap.get(messageTypeString);
			if (!isFirstMessageType)
			{
				info.append(", ");
			}
			isFirstMessageType = false;
			info.append(messageTypeString);
			info.append("(");

			boolean isFirstMessageId = true;
			for (String messageId : messageIdSet)
			{

				if (!isFirstMessageId)
				{
					info.append(", ");
				}
				isFirstMessageId = false;
				info.append(messageId);

			}
			info.append(")");
		}

		return info.toString();
	}

	public MessageFormatter getMessageFormatter()
	{
		return messageFormatter;
	}

	@Override
	public void setMessageFormatter(MessageFormatter messageFormatter)
	{
		this.messageFormatter = messageFormatter;
	}

	/**
	 * Holds one BufferedPublishable per message type and counts add calls since the last drain.
	 * getPublishables hands out every group at once when a limit is reached, or when buffering is
	 * off.
	 */
	protected class MessageBuffer
	{

		long lastClearTime = System.currentTimeMillis();
		int bufferedCount = 0;
		Map<String, BufferedPublishable> sameMessageTypeMap = new HashMap<String, BufferedPublishable>();

		private List<BufferedPublishable> publishableList = new ArrayList<BufferedPublishable>();
		Map<String, BufferedPublishable> bufferedPublishableMap = new HashMap<String, BufferedPublishable>();

		/**
		 * Null type or message is ignored. bufferedCount still rises when BufferedPublishable
		 * filters the message out, so the count limit counts add calls, not stored messages.
		 */
		protected synchronized void add(String messageType, Publishable publishable)
		{

			if (messageType == null)
			{
				return;
			}

			if (publishable == null)
			{
				return;
			}

			BufferedPublishable bufferedPublishable = bufferedPublishableMap.get(messageType);

			if (bufferedPublishable != null)
			{
				bufferedPublishable.addMessage(publishable);
			}
			else
			{
				bufferedPublishable = new BufferedPublishable(messageType);
				bufferedPublishable.addMessage(publishable);
				bufferedPublishableMap.put(messageType, bufferedPublishable);
			}

			bufferedCount++;
		}

		/**
		 * Returns null while still buffering or when empty. Otherwise it returns all groups,
		 * empties the map and restarts both the count and the delay window.
		 */
		protected synchronized BufferedPublishable[] getPublishables()
		{

			if (shouldBufferMore())
			{
				return null;
			}

			if (bufferedPublishableMap.size() == 0)
			{
				return null;
			}

			BufferedPublishable[] bufferedPublishables = new BufferedPublishable[bufferedPublishableMap.size()];

			Iterator<String> iterator = bufferedPublishableMap.keySet().iterator();
			int i = 0;
			while (iterator.hasNext())
			{
				String key = iterator.next();
				bufferedPublishables[i] = bufferedPublishableMap.get(key);
				i++;
			}

			bufferedPublishableMap.clear();
			bufferedCount = 0;
			lastClearTime = System.currentTimeMillis();

			return bufferedPublishables;
		}

		/**
		 * True only when both limits are positive and neither is reached yet. Example with delay
		 * 500 and count 10: 3 adds, 200 ms after the last drain, gives true. The window is checked
		 * only on add or flush, and it first starts when the buffer is created.
		 */
		protected boolean shouldBufferMore()
		{

			if (bufferingMaxDelay <= 0)
			{
				return false;
			}

			if (bufferingMaxCount <= 0)
			{
				return false;
			}

			long currentTime = System.currentTimeMillis();

			if (currentTime - lastClearTime > bufferingMaxDelay)
			{
				return false;
			}
			if (bufferedCount >= bufferingMaxCount)
			{
				return false;
			}

			return true;
		}

	}

	/**
	 * Set of messages that share one message type, using the inherited messageType and messages
	 * fields; it is sent as one frame.
	 */
	protected class BufferedPublishable extends PublishableMessageSet
	{

		private BufferedPublishable(String messageType)
		{
			this.messageType = messageType;
		}

		/**
		 * Flattens nested sets so only individual PublishableMessages reach the typed overload.
		 */
		public void addMessage(Publishable publishable)
		{
			if (publishable instanceof PublishableMessageSet)
			{

				PublishableMessageSet publishableMessageSet = (PublishableMessageSet)publishable;
				PublishableMessage[] publishableMessages = publishableMessageSet.getPublishableMessages();
				for (int i = 0; i < publishableMessages.length; i++)
				{
					addMessage(publishableMessages[i]);
				}

			}
			else if (publishable instanceof PublishableMessage)
			{
				addMessage((PublishableMessage)publishable);
			}

		}

		@Override
		public void addMessage(PublishableMessage publishableMessage)
		{

			if (publishableMessage == null)
			{
				return;
			}

			if (messageType == null)
			{
				return;
			}

			if (!(messageType.equals(publishableMessage.getMessageType())))
			{
				return;
			}

			if (publishableMessage.getMessages().size() <= 0)
			{
				return;
			}

			messageType = publishableMessage.getMessageType();
			messages.add(publishableMessage);
		}

		@Override
		public String getMessageId()
		{
			throw new Error("dont' call BufferedPublishable.getMessageId()");
		}

		/**
		 * Builds text such as "messageType=T, values = ['x', 'y'], ['z']", one bracket per
		 * message.
		 */
		private String newDebugString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("messageType=").append(this.messageType).append(", values = ");

			List<String> datas;
			PublishableMessage publishableMessage;
			for (int i = 0; i < messages.size(); i++)
			{
				if (i != 0)
				{
					sb.append(", ");
				}
				publishableMessage = messages.get(i);
				datas = publishableMessage.getMessages();
				sb.append("[");
				for (int j = 0; j < datas.size(); j++)
				{
					if (j != 0)
					{
						sb.append(", ");
					}
					sb.append("'").append(datas.get(j)).append("'");
				}
				sb.append("]");
			}
			return sb.toString();
		}

		private String debugString = new String();

		@Override
		public String getDebugString()
		{
			synchronized (debugString)
			{
				if (debugString.length() <= 0)
				{
					debugString = newDebugString();
				}
			}
			return debugString;
		}
	}
}

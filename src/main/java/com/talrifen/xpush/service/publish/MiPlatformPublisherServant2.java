/*
 * Serves one connected push client over a Netty channel, or over the NIO control channel when no
 * Netty channel is set. Messages reach the client in three ways. sendMessage checks the
 * subscription map, then sends at once or drains the type buffer. sendReliabiltyMessage sends
 * without that check. sendMessageQueue and putMessageToQueue only park messages in servantQueue.
 * Each send method returns without sending once closing is set and throws when nothing is
 * connected. close sets closing, sends a BYEC goodbye in the channel's protocol, logs the user out
 * and clears the connection fields. Counters track sends for monitoring and restart in
 * resetPublishCount.
 */
package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.IMessageReceiver;
import com.talrifen.xpush.fw.service.publish.PublishDifferentProtocol;
import com.talrifen.xpush.fw.service.publish.Publishable;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.service.publish.MessageSendException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiPlatformPublisherServant2 extends MiPlatformPublisherServant implements
        IMessageReceiver {

    private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Created without a capacity, so offer fails only at Integer.MAX_VALUE entries; nothing in
     * this class takes messages out.
     */
    LinkedBlockingQueue servantQueue = null;
    long pushCount = 0;         // 일반 메시지 카운트
    long reliCount = 0;         // 신뢰성 메시지 카운트
    
    String projectID         = null;
    /**
     * When true and a Netty channel is in use, sends use the protocol's runtime overloads and
     * close sends the BYEC as an XPMessage instead of JSON.
     */
    boolean isRuntime   = false;
    
    public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	public String getProjectID() {
    	return projectID;
    }
	
    public void setIsRuntime(boolean isRuntime) { this.isRuntime = isRuntime; }
	public boolean getIsRuntime() { return this.isRuntime; }
		
	@Override
	public void resetPublishCount() {
		// The inherited total is zeroed together with both split counters, so all three restart
		// from the same point.
		publishCount = 0L;
		pushCount = 0L;
		reliCount = 0L;
	}
	
	// Servant가 전송한 일반 메시지 카운트 조회
	public long getPushCount() { return pushCount; }
	public long getReliCount() { return reliCount; }
	
	// Servant가 가진 LinkedBlockingQueue 노출 
	public LinkedBlockingQueue getLinkedBlockingQueue() {
		return this.servantQueue;
	}
    
	// 연결되어 있으면 KeepAlive 수신 시각을 갱신한다.
	public void keepAlive() {
		// A dead channel does not refresh the receipt time, so isAlive can still time it out.
		if(!isConnect()) return;
		this.keepAliveReceiveTime = System.currentTimeMillis();
	};
	
	public MiPlatformPublisherServant2(
			Channel channel,
			Authenticator authenticator,
			UserProfile userProfile,
			long keepAlive) {
		super(channel, authenticator, userProfile, keepAlive);
		// Runs after super has stored the channel that isConnect checks, so the keep-alive clock
		// starts at construction for a live connection.
		keepAlive();
		servantQueue = new LinkedBlockingQueue();
	}
	
    public MiPlatformPublisherServant2(SocketChannel channel, Authenticator authenticator, UserProfile userProfile, long keepAlive) {
    	super(channel, authenticator, userProfile, keepAlive);
    	keepAlive();
    	servantQueue = new LinkedBlockingQueue();
    }
	
	public LinkedBlockingQueue getServantQueue() {
		return this.servantQueue;
	}

	@Override
	public boolean isConnect() {
		// A non-null Netty channel decides alone; it must be both active and open.
		if(channel!=null) {
			if(channel.isActive() && channel.isOpen()) return true;
			else return false;
		} else {
			if(controlChannel == null) return false;
			// Null is checked before locking because synchronizing on null throws
			// NullPointerException, and rechecked inside since close clears the field under the
			// same lock.
			synchronized(this.controlChannel) {
				if(controlChannel == null || !controlChannel.isConnected())
					return false;
				return true;
			}

		}
	};
	
	
	@Override
	public void sendMessage(Object message) throws MessageSendException {
		
		// 종료 중이면 전송하지 않는다.
		if(closing.get()) 
			return;
		
		if(!isConnect())
			throw new MessageSendException("No available channel");
		
		if (!(message instanceof Publishable)) throw new MessageSendException(
				"The sending message is not publishable.");		
		sendMessage((Publishable) message);
	}

	
	public void sendReliabiltyMessage(Object message) throws MessageSendException {
		if(closing.get())
			return;
		
		if(!isConnect())
			throw new MessageSendException("No available channel");
		
		// The formatted message is what gets sent, processed and counted. The cast requires a
		// Publishable; any other object fails with ClassCastException before anything is sent.
		message = formatMessage((Publishable)message);

		// The Netty channel gets the overload carrying the runtime flag; otherwise the control
		// channel is used.
		if(getChannel() != null)
			publishProtocol.sendReliabiltyMessage(getIsRuntime(), getChannel(), (Publishable)message);
		else
			publishProtocol.sendReliabiltyMessage(controlChannel, (Publishable)message);
	
		processPushedMessage((Publishable)message);
		
		// Counters rise only after the protocol call returns, so a throwing send leaves them
		// unchanged.
		++publishCount;
		++reliCount;
	}
	
	
	public void sendMessageQueue(Object message) throws MessageSendException {
		
	    // Topic type and id are validated before the closing and connection checks, so a malformed
	    // message throws even during shutdown.
	    XPMessageData msgData = ((PublishableMessage) message).getData();
		String topicType = msgData.getTopicType();
		String topicID = msgData.getTopicId();

		if (topicType == null) throw new MessageSendException(
				"Not defined message type");
		if (topicID == null) throw new MessageSendException(
				"Not defined message id");
		
		// 종료 중이면 큐에 넣지 않는다.
		if(closing.get())
			return;
		
		if(!isConnect())
			throw new MessageSendException("No available channel");	

		// The message is queued, not sent, and the subscription check of sendMessage(Publishable)
		// is not applied here.
		getServantQueue().offer(message);
	}
	
	/**
	 * 구독 중인 type/id의 메시지를 클라이언트로 전송한다.
	 * @param message
	 * @throws MessageSendException
	 */
	public void sendMessage(Publishable message) throws MessageSendException {
		String messageType = message.getMessageType();
		String messageId = message.getMessageId();
		if (messageType == null) throw new MessageSendException(
				"Not defined message type");
		if (messageId == null) throw new MessageSendException(
				"Not defined message id");

		// A message passes only when its id is listed under its type. For example, type "T"
		// subscribed to {"a","b"} accepts ("T","a") but rejects ("T","c").
		Set<String> messageIds = this.messageTypeMap.get(messageType);
		if (messageIds == null || !messageIds.contains(messageId)) {
			
			//에러 메시지를 위해 정보를 만듭니다.
			for (String messageTypeKey : this.messageTypeMap.keySet()) {
				Set<String> messageIdKey = this.messageTypeMap.get(messageTypeKey);
				Iterator<String> itr = messageIdKey.iterator();
				String valuelist = new String();
				while(itr.hasNext()) {
					String value = itr.next();
					if(valuelist.length() <= 0)
						valuelist = value;
					else
						valuelist += "," + value;
				}
				
				logger.error("<" + messageTypeKey+",<"+valuelist+">>");
			}
			
			throw new MessageSendException("Unknown message id <"
					+ messageType+ "," + messageId + ">");
		}
		
		// 종료 중이면 전송하지 않는다.
		if(closing.get())
			return;
		
		if(!isConnect())
			throw new MessageSendException("No available channel");
		
		// 메시지가 들어오면 디버그 로그를 찍자
        logger.debug(((PublishableMessage) message).getData().print("MiPlatformPublisherServant2 Send message attribute"));
		
		try {
			// isBusy stays true across formatting and sending, and finally resets it even when a
			// send throws.
			this.isBusy = true;
		
			message = formatMessage(message);
	
			if (message == null) throw new MessageSendException("Message is null");
	
			// 버퍼 찾아서 보내야 하는 경우
			if (getBufferingMaxCount() > 0) {
				synchronized (this.messageBuffer) {
					this.messageBuffer.add(messageType, message);
	
					BufferedPublishable[] pushMessages = this.messageBuffer
							.getPublishables();
					if (pushMessages == null) return;
					
					// The loop also stops as soon as close sets closing, leaving the rest unsent.
					// Each buffered item actually sent is counted, so one call can raise pushCount
					// by more than one.
					for (int i = 0; i < pushMessages.length && closing.get() == false; i++) {						
						BufferedPublishable pushMessage = pushMessages[i];
						
						sendPublishable(pushMessage.getMessageType(), pushMessage);
						
						processPushedMessage(pushMessage);
						
						++publishCount;
						++pushCount;
					}
				}
			}
			// 버퍼 없이 보내는 경우
			else {

				// closing is checked again because formatMessage ran since the last check.
				if (closing.get()) return;
				
				sendPublishable(message.getMessageType(), message);
				
				processPushedMessage(message);
				
				++publishCount;
				++pushCount;
			}
		} finally {
			this.isBusy = false;
		}
	}

	protected void sendPublishable(String messageType, Publishable message)
			throws MessageSendException {
		
		if (closing.get())
			return;
		
		if (!isConnect()) throw new MessageSendException("No available channel");
		
		
		try {
			if (message instanceof PublishableMessage) {
	        logger.debug(((PublishableMessage) message).getData().print(
	                "MiPlatformPublisherServant2 sendPublishable message attribute"));
			}


			// The payload is the pair {messageType, message}. A Netty channel uses the runtime
			// overload only when isRuntime is true; without a Netty channel the control channel
			// carries it.
			if( channel != null ) {
				
				if( getIsRuntime() == true ) {
					this.publishProtocol.sendMessage(
							getIsRuntime(), this.channel, new Object[]{messageType, message});
				} else {
					this.publishProtocol.sendMessage(
							this.channel, new Object[]{messageType, message});
				}
				
			} else {
				
				this.publishProtocol.sendMessage(
						controlChannel, new Object[]{messageType, message});
			}
			if (message instanceof PublishableMessage) {
				logger.debug("publisher(" + getAllIpInfo() + ") : pushed to client. projectID=[" + getUserProfile().getProjectID() + "], " +
						"user=[" + getUserProfile().getId() + "]\n" +
						"\t : message=" + ((PublishableMessage) message).getDebugString());
				logger.trace("publisher(" + getAllIpInfo() + ") : pushed to client. projectID=[" + getUserProfile().getProjectID() + "], " +
						"user=[" + getUserProfile().getId() + "], " +
						message.getMessageType() + ":" + message.getMessageId());
			} else if (message instanceof BufferedPublishable) {
				logger.debug("publisher(" + getAllIpInfo() + ") : pushed to client.\n" +
						"\t : message=" + ((BufferedPublishable) message).getDebugString());
			} else {
				logger.debug("publisher(" + getAllIpInfo() + ") : pushed to client.\n" +
						"\t : message=" + message.toString());
			}
			
			return;

		} catch (MessageSendException e) {
			processPushedMessage(message, e);
			throw e;
		} catch (RuntimeException e) {
			processPushedMessage(message, e);
			throw e;
		} catch (Error e) {
			// An Error is not an Exception, so the report gets a new Exception carrying only its
			// message, while the Error itself is rethrown.
			Exception ex;
			if (e instanceof NoSuchMethodError)
				ex = new Exception(e.getMessage());
			else
				ex = new Exception(e.getMessage());

			processPushedMessage(message, ex);
			throw e;
		} finally {
			
		}
	}

	@Override
	public boolean isAlive() {
		
		// A disconnected servant is stored and reported as not alive.
		if(!isConnect()) {
			this.isAlive = false;
		} else {
			// A keepAlive of zero or less disables the timeout and returns true without updating
			// the stored flag.
			if(keepAlive <= 0)
				return true;
			
			// keepAliveReceiveTime 정보가 없으면 기존 isAlive 값을 유지한다.
			if( keepAlive != -1 && keepAliveReceiveTime != -1 ) {
				// The timeout is strict. With keepAlive 30000 ms, a last receipt 31000 ms ago
				// gives false, and 29000 ms ago gives true.
				if( keepAlive < (  System.currentTimeMillis() - keepAliveReceiveTime ) ) {
					this.isAlive = false;
				} else {
					this.isAlive = true;	
				}
			}
		}
		return this.isAlive; 
	}


	@Override
	public boolean close(boolean forced) {
		// Set first so concurrent sends and a running buffer drain stop before the channel is torn
		// down.
		closing.set(true);
		
		boolean succeed = true;
		
		if( isConnect() ) {
		
			if( this.channel != null ) {	//netty channel일 경우

				//X-Push close protocol
				PublishDifferentProtocol pubProtocol = ((PublishDifferentProtocol) this.publishProtocol);
				
				if( isRuntime == true ) {
					XPMessage runtimeMessage = new XPMessage();

					runtimeMessage.setAction(Constants.Action.BYEC);
					
					XPMessageData runtimeMsgData = new XPMessageData();
					
					// The runtime BYEC carries the client's remote address string as its session
					// id.
					runtimeMsgData.setSessionId(channel.remoteAddress().toString());
					
					runtimeMessage.addData(runtimeMsgData);
					
					pubProtocol.runtimeSend(channel, runtimeMessage);
					
			    } else {
			    	// Non-runtime clients get a JSON BYEC response followed by the protocol's
			    	// close message.
			    	HashMap<String, Object> byecMessage = pubProtocol.makeOkResponseJsonBYEC();
			    	pubProtocol.sendJsonMessage(channel, byecMessage);
					pubProtocol.sendCloseMessage(channel);
			    }
				

				
				//Connection close
				try {
					// A failed logout is printed and closing continues.
					this.authenticator.logout(this.getUserProfile());
				} 
				catch (AuthenticateSystemException e2) {e2.printStackTrace();}

				
				channel.close();
				
				// With both channels cleared, isConnect reports false from now on, and a later
				// close takes the disconnected branch.
				channel = null;
				controlChannel = null;
				isConnect = false;
				isAlive = false;
				userProfile = null;
				isNoConnectAlive = false;

			} else {	//nio channel일 경우
			
				// Holds the same lock isConnect uses, so no connection check sees a half-closed
				// control channel.
				synchronized (controlChannel) {
					try {
						PublishableMessage message = new PublishableMessage();
						message.getData().setAction(Constants.Action.BYEC);
						// A failed BYEC send is swallowed; finally still logs out and closes the
						// socket.
						publishProtocol.sendMessage(controlChannel, new Object[]{Constants.ACTION_BYEC_STRING, message});
						try {
							controlChannel.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					} catch (MessageSendException e) {
					} catch (RuntimeException e) {
						throw e;
					} catch (Error e) {
						throw e;
					} finally {
						try {
		                    this.authenticator.logout(this.getUserProfile());
		                }
		                catch (AuthenticateSystemException e2) {}
						try {
							// The close is repeated in finally so the socket is closed even when
							// the BYEC send failed before the first close.
							controlChannel.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						
						controlChannel = null;
						isConnect = false;
						isAlive = false;
						userProfile = null;
						isNoConnectAlive = false;
					}
				}
			} //end if-else
		} else {
			// 연결이 이미 끊긴 경우에도 로그아웃과 자원 정리를 수행한다.
			try {
				// An earlier close already nulled the profile, so logout is attempted only while
				// one remains.
				if (this.getUserProfile() != null)
					this.authenticator.logout(this.getUserProfile());
			}
			catch (AuthenticateSystemException e2) {e2.printStackTrace();}
			if (channel != null)
				channel.close();
			if (controlChannel != null) {
				try {
					controlChannel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			channel = null;
			controlChannel = null;
			isConnect = false;
			isAlive = false;
			userProfile = null;
			isNoConnectAlive = false;
		}
		// succeed is never changed, so close returns true whenever it returns normally.
		return succeed;
	}

	/**
	 * Servant 큐에 메시지를 넣는다.
	 * @param msg (PublishableMessage)
	 */
	public void putMessageToQueue(PublishableMessage msg)  {
		
		// A failed offer is logged with the message's debug string, not thrown.
		boolean isSuc = servantQueue.offer(msg);
		
		if (!isSuc)
		{
			logger.error("fail offer() :"+msg.getDebugString());
		}
	}
}

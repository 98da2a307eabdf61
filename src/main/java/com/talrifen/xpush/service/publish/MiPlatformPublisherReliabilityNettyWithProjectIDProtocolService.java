/*
 * Runs the server side of a publisher connection on Netty channels. The channel's remote-address
 * string serves as both the session id and the servant id. doAction routes each four-letter action
 * to a handler. AUTH creates a servant in protocolUser, and later actions look that servant up by
 * the same address. Handlers either reply at once, write to the database (RGST, UNRG), or offer a
 * PublishableMessage to a repository queue: topic actions go to insertTopicMsgQueue, REQD to
 * selectMsgQueue, and ACKN and RECT to updateMsgQueue. Each reply is built in one of two
 * encodings, chosen per message by isRuntime: a Jackson-serialized map in a SockJS message frame,
 * or a binary frame assembled by runtimeSend. startService must run first, because it resolves
 * every collaborating service by name.
 */
package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.service.auth.AuthenticateException;
import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.PublishDifferentProtocol;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.Publishable;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.fw.service.publish.PublishableMessageSet;
import com.talrifen.xpush.fw.service.publish.TobePublishContainerFactoryService;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.message.XPMessageHeader;
import com.talrifen.xpush.service.connection.ConnectionManagerService;
import com.talrifen.xpush.service.connection.User;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.RepositoryService;
import com.talrifen.xpush.service.repository.job.sql.QuerySet;
import com.talrifen.xpush.service.repository.util.DateUtil;
import com.talrifen.xpush.sockjs.message.Frame;
import com.talrifen.xpush.sockjs.message.SockJsMessage;
import com.talrifen.xpush.util.ByteArrayUtil;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.ReferenceCountUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.ossc.nimbus.core.ServiceBase;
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
 * Handles device token registration and unregistration requests from publishers.
 */
/**
 * 
 * publisher 인증 프로토콜 처리를 위한 프로토콜 서비스
 * 
 */
/***
* MiPlatformPublisher for Reliability Service 
* 
* Data형식:Netty
*/
public class MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService extends ServiceBase implements PublishProtocol, PublishDifferentProtocol{

	private static final long serialVersionUID = 3498368319894562929L;

	/**
	 * Manager half of the ServiceName that startService builds, together with
	 * PUBLISH_CONTAINER_FACTORY, to look up the container factory. That lookup runs on every
	 * start, whatever else is configured.
	 */
	private final String MANAGER_NAME = "PushServer";

	// TobePublishContainerFactory
	private final String PUBLISH_CONTAINER_FACTORY = "PublishContainerFactory";

	/**
	 * Required setting: startService throws IllegalArgumentException when this is still null, so
	 * nothing else gets resolved.
	 */
	private ServiceName authenticatorServiceName;

	/**
	 * Resolved from authenticatorServiceName in startService. doAuthAction calls it to validate
	 * the two AUTH tokens, and it is also handed to each new servant.
	 */
	private Authenticator authenticator;

	/**
	 * Passed unchanged into every MiPlatformPublisherServant2 constructor at AUTH time, so a
	 * change affects only servants created afterwards.
	 */
	private long keepAlive = -1;

	/**
	 * Set and read only through its accessors in this class; no handler here consults it.
	 */
	private String companyCode;


	/**
	 * Holds the separator and zero-read settings exposed by the accessors below. The binary frames
	 * built in this class use Constants.COLUMN_SEPARATOR, ROW_SEPARATOR and TERMINATOR instead.
	 */
	private IOUtil ioUtil = new IOUtil();

	/**
	 * Servant container shared by every handler. entryServant, findServant and ejectServant are
	 * all keyed by channel.remoteAddress().toString(), so a handler finds its servant only when it
	 * runs on the channel that authenticated.
	 */
	private ProtocolUser protocolUser;

	/**
	 * Looked up in startService under the fixed manager and factory names. BufferingFlushThread
	 * calls flushServantBuffer on it, so it must be resolved before that thread starts.
	 */
	private TobePublishContainerFactoryService containerFactoryService = null;
	
	/**
	 * Optional. When left null, startService keeps whatever setConnectionManagerService injected,
	 * and connectionInfo silently does nothing if both are absent.
	 */
	private ServiceName connectionManagerServiceName = null;
	private ConnectionManagerService connectionManagerService = null;

	/**
	 * Queue for ACKN and RECT data. It is resolved only when the name is configured.
	 */
	private ServiceName updateMsgQueueServiceName = null;
	private RepositoryQueueService updateMsgQueueService = null;
	/**
	 * Queue for REQD data. When it is null, doRequestDataAction answers every request with a
	 * failure reply instead of queueing.
	 */
	private ServiceName selectMsgQueueServiceName = null;
	private RepositoryQueueService selectMsgQueueService = null;

	/**
	 * When true, ADDF goes through doInsertTopicAndSubsribe, and so through the insert-topic
	 * queue, instead of the direct in-memory subscription in doSubscribeAction.
	 */
	private boolean autoInsertTopic;
    /*
     INSERT_TOPIC_MSG가 process 가능한 상태를 확인하기 위한 flag
     process 가능한 상태일때만 INSERT_TOPIC_MSG를 queue에 offer
     */
	private boolean userRegister;
	/**
	 * Starts as append. AUTO_INSERT_TOPIC_REPLACE is the other defined mode.
	 * Default mode is "append" until changed. This class only reads it back through the getter.
	 */
	private String autoInsertTopicMode = AUTO_INSERT_TOPIC_APPEND;
	/**
	 * Names the queue that receives ADUI, UNUI, MSGC and RTID, plus ADDF when autoInsertTopic is
	 * on. It is resolved only when set.
	 */
	private ServiceName insertTopicMsgQueueServiceName = null;
    // INSERT_TOPIC_MSG를 offer 할 queue
	private RepositoryQueueService insertTopicMsgQueue = null;

	/**
	 * Pool that supplies the JDBC connections for RGST and UNRG. Each handler closes its
	 * connection in its own finally block.
	 */
	private ServiceName DbcpServiceName = null;
	private DBCPService dbcpService = null;
	
	/**
	 * Supplies the QuerySet whose registerDevice and updateDeviceInfo run the insert and
	 * unregister statements.
	 */
	private ServiceName repositoryServiceName=null;
	private RepositoryService repositoryService=null;

	public static final String AUTO_INSERT_TOPIC_APPEND = "append";
	
	public static final String AUTO_INSERT_TOPIC_REPLACE = "replace";

    // MiPlatformPublisherServant 에 설정할 변수들
	protected int bufferingMaxDelay = -1;
	/**
	 * Both buffering values start at -1, meaning off. startService starts the flush thread only
	 * when both are positive, and doAuthAction copies both into each new servant.
	 */
	protected int bufferingMaxCount = -1;
	/**
	 * Setter bounds: the delay is clamped into 100..1000 ms and the count is capped at 100.
	 * Non-positive input is ignored, so the field keeps its previous value.
	 */
	private static final int BUFFERING_DELAY_LOW_LIMIT = 100; //ms
	private static final int BUFFERING_DELAY_HIGH_LIMIT = 1000; //ms
	private static final int BUFFERING_COUNT_HIGH_LIMIT = 100;
	/**
	 * startService creates it and stopService clears its running flag. It is never joined or
	 * interrupted.
	 */
	private BufferingFlushThread bufferingFlushThread; //만약 설정 안할 시에는 null이다.

	/**
	 * Default of 30 seconds. Only setTimeOut and getTimeOut touch it in this class.
	 */
	private int timeOut = 30000;

	/**
	 * Uses the runtime class, so a subclass logs under its own name rather than this one.
	 */
	private Logger logger = LoggerFactory.getLogger(((Object) this).getClass());
	
	public void setTimeOut(int time) {
		timeOut = time;
	}
	
	@Override
	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * @return the dbcpServiceName
	 */
	public ServiceName getDbcpServiceName() {
		return DbcpServiceName;
	}

	/**
	 * @param dbcpServiceName
	 *            the dbcpServiceName to set
	 */
	public void setDbcpServiceName(ServiceName dbcpServiceName) {
		DbcpServiceName = dbcpServiceName;
	}

	public ServiceName getAuthenticatorServiceName() {
		return authenticatorServiceName;
	}

	public void setAuthenticatorServiceName(ServiceName serviceName) {
		authenticatorServiceName = serviceName;
	}

	/**
	 * Only configures ioUtil; the runtime frames written below do not read these separators.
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

	public void setKeepAlive(long millis) {
		keepAlive = millis;
	}

	public long getKeepAlive() {
		return keepAlive;
	}

	public void setCompanyCode(String code) {
		companyCode = code;
	}

	/**
	 * The argument is not read; the stored code is returned as is.
	 */
	public String getCompanyCode(String code) {
		return companyCode;
	}

	/**
	 * Both zero-read settings are only passed through to ioUtil; no method in this class reads
	 * them.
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
	 * When false, doAction accepts an ACKN but neither queues it nor replies, so the client gets
	 * no answer either way.
	 */
	private boolean usedACKN = true;

	public void setUsedACKN(boolean usedACKN) {
		this.usedACKN = usedACKN;
	}
	
	public boolean getUsedACKN() {
		return usedACKN;
	}
	
	/**
	 * When true, the boolean overload of sendReliabiltyMessage rebuilds each reliability message
	 * as URCV and rewrites the data's own action.
	 */
	private boolean usedURCV = false;

	public void setUsedURCV(boolean usedURCV) {
		this.usedURCV = usedURCV;
	}
	
	public boolean getUsedURCV() {
		return usedURCV;
	}
	
	public void setBufferingMaxDelay(int bufferingMaxDelay) {
		// Zero or negative leaves the field at its current value, so passing 0 cannot switch
		// buffering off once it is on.
		if (bufferingMaxDelay <= 0) {
			return;
		}
		
		// Worked values: 50 becomes 100, 5000 becomes 1000, and 300 is kept as given.
		if (bufferingMaxDelay < BUFFERING_DELAY_LOW_LIMIT) {
			logger.warn("bufferingMaxDelay " + bufferingMaxDelay + " lower than low limit"+BUFFERING_DELAY_LOW_LIMIT + ". set as " + BUFFERING_DELAY_LOW_LIMIT);
			bufferingMaxDelay = BUFFERING_DELAY_LOW_LIMIT;
		} else if (bufferingMaxDelay > BUFFERING_DELAY_HIGH_LIMIT) {
			logger.warn("bufferingMaxDelay " + bufferingMaxDelay + " larger than low limit"+BUFFERING_DELAY_HIGH_LIMIT + ". set as " + BUFFERING_DELAY_HIGH_LIMIT);
			bufferingMaxDelay = BUFFERING_DELAY_HIGH_LIMIT;
		}
		this.bufferingMaxDelay = bufferingMaxDelay;
	}
	
	public int getBufferingMaxDealy() {
		return bufferingMaxDelay;
	}
	
	public void setBufferingMaxCount(int bufferingMaxCount) {
		// Non-positive counts are ignored, like the delay setter; for example, 250 is stored as
		// 100 below.
		if (bufferingMaxCount <= 0) {
			return;
		}
		
		if (bufferingMaxCount > BUFFERING_COUNT_HIGH_LIMIT) {
			logger.warn("bufferingMaxCount " + bufferingMaxCount + " larger than low limit"+BUFFERING_COUNT_HIGH_LIMIT + ". set as " + BUFFERING_COUNT_HIGH_LIMIT);
			bufferingMaxCount = BUFFERING_COUNT_HIGH_LIMIT;
		}
		this.bufferingMaxCount = bufferingMaxCount;
	}
	public int getBufferingMaxCount() {
		return bufferingMaxCount;
	}
	
	/**
	 * Background loop that flushes every servant buffer through containerFactoryService once per
	 * bufferingMaxDelay milliseconds while buffering is enabled.
	 */
	public class BufferingFlushThread extends Thread {
		/**
		 * volatile so that stopService, which runs on another thread, is seen by the loop without
		 * extra locking.
		 */
		private volatile boolean isRunning = true;
		public void stopRunning() {
			isRunning = false;
		}
		@Override
		public void run() {
			// A negative delay means buffering was never configured, so the thread exits at once.
			// startService starts the thread only when the delay is positive, which makes this a
			// second guard.
			if (bufferingMaxDelay < 0) {
				return;
			}
			while (isRunning) {
				try {
					// Flushes first and then sleeps, so the first flush happens right after start.
					// After a stop request the loop ends once the current sleep finishes, at most
					// one delay later.
					containerFactoryService.flushServantBuffer();
					// An interrupt only cuts the sleep short; the exception is swallowed and the
					// loop goes back to checking isRunning.
					sleep(bufferingMaxDelay);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public void startService() throws Exception {
		// Recreates ioUtil if it was cleared, so the separator accessors keep working after a
		// restart.
		if (ioUtil == null) {
			ioUtil = new IOUtil();
		}
		
		if (authenticatorServiceName == null) {
			throw new IllegalArgumentException(
					"AuthenticatorServiceName must be specified.");
		} else {
			authenticator = (Authenticator) ServiceManagerFactory
					.getServiceObject(authenticatorServiceName);
		}

		// Each optional lookup leaves its field null when no name is set. The handlers that use
		// the field then take their own null path: REQD, for example, replies with a failure.
		if (updateMsgQueueServiceName != null) {
			updateMsgQueueService = (RepositoryQueueService) ServiceManagerFactory
					.getServiceObject(updateMsgQueueServiceName);
		}
		
		if (selectMsgQueueServiceName != null) {
			selectMsgQueueService = (RepositoryQueueService) ServiceManagerFactory
					.getServiceObject(selectMsgQueueServiceName);
		}

		if (insertTopicMsgQueueServiceName != null) {
			insertTopicMsgQueue = (RepositoryQueueService) ServiceManagerFactory
					.getServiceObject(insertTopicMsgQueueServiceName);
		}

		if (DbcpServiceName != null) {
			dbcpService = (DBCPService) ServiceManagerFactory
					.getServiceObject(DbcpServiceName);
		}
		
		if (repositoryServiceName != null) {
			repositoryService = (RepositoryService) ServiceManagerFactory
					.getServiceObject(repositoryServiceName);
		}
		
		// Always looked up, unlike the optional services above. If the manager or factory name is
		// not registered, the start fails here.
		containerFactoryService = (TobePublishContainerFactoryService) ServiceManagerFactory
				.getServiceObject(new ServiceName(MANAGER_NAME,
						PUBLISH_CONTAINER_FACTORY));
		
		// Both values must be positive. For example, a delay of 200 with a count of -1 starts no
		// thread, though servants still receive both values.
		if (bufferingMaxDelay > 0 && bufferingMaxCount > 0) {
			bufferingFlushThread = new BufferingFlushThread();
			bufferingFlushThread.start();
		}
		
		// Skipped when no name is configured, so an instance injected through
		// setConnectionManagerService stays in place.
		if (connectionManagerServiceName != null) {
			connectionManagerService = (ConnectionManagerService) ServiceManagerFactory.getServiceObject(connectionManagerServiceName);
		}

		logger.info("MiPlatformPublisherReliabilityNettyWithProjectIDProtocol Service is started (Version 3)");
	}

	@Override
	public void stopService() throws Exception {
		if (bufferingFlushThread != null) {
			bufferingFlushThread.isRunning = false;
		}
	}

	@Override
	public void setProtocolUser(ProtocolUser protocolUser) {
		this.protocolUser = protocolUser;
	}
	public ProtocolUser getProtocolUser() {
		return this.protocolUser;
	}
	
	/**
	 * Reports whether the servant for this channel is already shutting down. It returns false when
	 * no servant is registered, so handlers that check it still reach their own no-session
	 * handling.
	 */
	protected boolean closing(Channel ch) {
		String servantId = ch.remoteAddress().toString();
		if (servantId == null) {
			return false;
		}
		
		// The servant id is the remote-address string, the same key doAuthAction used with
		// entryServant.
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(servantId);
		if (servant == null) {
			return false;
		}
		// Reads the servant's closing flag. Handlers that see true return before replying, so
		// nothing is written to a session that is being torn down.
		return servant.closing.get();
	}
	
	@Override
	public void doAction(java.lang.String action, XPMessage msg, Channel ch) throws IOException {
		if (action.equals("AUTH")) {
			try {
				doAuthAction(msg, ch);
			} catch (ProtocolMismatchException e) {
				logger.warn("publisher("+ch.remoteAddress()
						.toString() + ") : ProtocolMismatchException, e="+e);
				try {
					// The version error goes out as JSON whatever encoding the client used,
					// because at this point no servant has recorded one.
					sendAuthFailJson(ch, Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING);
				} catch (MessageSendException e1) {
					logger.warn("publisher("+ch.remoteAddress()
							.toString() + ") : AuthFailMessageSendException, e="+e1);
				}
				// Protocol별 인증 실패 메세지를 전송 후 channel close
				ch.close();
			} catch (MessageSendException e) {
				// doAuthAction has already sent its own failure reply before throwing on auth
				// errors, so these branches only log and close.
				logger.warn("publisher("+ch.remoteAddress()
						.toString() + ") : MessageSendException, e="+e);
				ch.close();
			} catch (AnalyzeProcessException e) {
				logger.warn("publisher("+ch.remoteAddress()
						.toString() + ") : AnalyzeProcessException, e="+e);
				ch.close();
			} 
		} else if (action.equals("ADDF")) {
			try {
				// autoInsertTopic picks the queued path, which needs userRegister and the
				// insert-topic queue, or the direct in-memory subscription.
				if( autoInsertTopic == true) {
					doInsertTopicAndSubsribe(msg, ch);
				} else {
					doSubscribeAction(msg, ch);
				}
			} catch (ProtocolMismatchException e) {
				// Ejecting by remote address removes the servant that AUTH registered for this
				// channel; the reason string is the exception text.
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (MessageSendException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (AnalyzeProcessException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} 	
		} else if (action.equals("DELF")) {
			try {
				doUnsubscribeAction(msg, ch);
			} catch (ProtocolMismatchException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (MessageSendException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (AnalyzeProcessException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			}
		} else if (action.equals("REQD")) {
			try {
				doRequestDataAction(msg, ch);
			} catch (ProtocolMismatchException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (MessageSendException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (AnalyzeProcessException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			}
		} else if (action.equals("RECT")) {
			try {
				doReceiptAction(msg, ch);
			} catch (ProtocolMismatchException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (MessageSendException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);				
			} catch (AnalyzeProcessException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);				
			}
		} else if (action.equals("ACKN")) {
			try {
				// When usedACKN is false, the message is dropped here without a reply.
				if (usedACKN) {
					doAcknowledgeAction(msg, ch);
				}
			} catch (ProtocolMismatchException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (MessageSendException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (AnalyzeProcessException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			}
		} else if (action.equals("ADUI")) {
			try {
				// ADUI, UNUI, MSGC and RTID all share one queueing method, which tells them apart
				// by the header action. A ProtocolMismatchException is not caught in these four
				// branches.
				doInsertTopicAndSubsribe(msg, ch);
			} catch (AnalyzeProcessException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (MessageSendException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} 
		} else if (action.equals("UNUI")) {
			try {
				doInsertTopicAndSubsribe(msg, ch);
			} catch (AnalyzeProcessException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (MessageSendException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} 
		} else if (action.equals("MSGC")) {
			try {
				doInsertTopicAndSubsribe(msg, ch);
			} catch (AnalyzeProcessException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (MessageSendException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} 
		} else if (action.equals("RTID")) {
			try {
				// Unlike the other branches, an RTID failure only prints a stack trace; the
				// servant stays registered and no reply is sent from here.
				doInsertTopicAndSubsribe(msg, ch);
			} catch (AnalyzeProcessException e) {				
				e.printStackTrace();
			} catch (MessageSendException e) {
				
				e.printStackTrace();
			} 
		}  else if (action.equals("RGST")) {
			try {
				// Device registration writes straight to the database on the calling thread
				// instead of going through a queue.
				doRGSTAction(msg, ch);
			} catch (ProtocolMismatchException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (MessageSendException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (AnalyzeProcessException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			}
			
			
		}  else if (action.equals("UNRG")) {
			
			try {
				doUNRGAction(msg, ch);
			} catch (ProtocolMismatchException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (MessageSendException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (AnalyzeProcessException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			}
		}  else if (action.equals("KEEP")) {
			try {
				doKeepAliveAction(msg, ch);
			} catch (ProtocolMismatchException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (MessageSendException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (AnalyzeProcessException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			}
		} else if (action.equals("BYEC")) {
			try {
				doByeAction(msg, ch);
			} catch (ProtocolMismatchException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (MessageSendException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			} catch (AnalyzeProcessException e) {
				getProtocolUser().ejectServant(ch.remoteAddress().toString(), "e="+e);
			}
		} else {
			// Unknown actions leave the session untouched and get no reply.
			logger.warn("doAction() bad Action:" + action);
		}
	}


	/**
	 * Registers a device token. It first marks other users' active rows for the same token as
	 * unregistered. Then it looks for the exact token, user, project and bundle row: REGISTER=Y
	 * gives an F1 reply, REGISTER=N is reactivated, and no row leads to an insert through
	 * QuerySet. The OK reply is sent only after every resource closed cleanly.
	 */
	public void doRGSTAction(XPMessage message, Channel channel) throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
    	String sessionId = channel.remoteAddress().toString();
    	
    	logger.debug("publisher(" + sessionId + ") : doRGSTAction()");
    	MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(sessionId);
        
        Connection dbCon = null;
        
        // Only the first data entry is read; any further entries in the message are ignored.
        XPMessageData data = message.getDatas().get(0);
        
        String projectID = data.getProjectID(); 
        String bundleID = data.getBundleID();
        // In RGST, topicType carries the user id and topicId carries the device token. The replies
        // map them back as UserID and DeviceToken.
        String userId = data.getTopicType();
        String deviceToken = data.getTopicId();
        
        logger.info("Publisher(" + sessionId + ") : Register Device Token (Action=" + message.getHeader().getActionString() + ", ProjectID=" + projectID + ", BundleID=" + bundleID + ", UserId=" + userId + ", DeviceToken=" + deviceToken + ")");
        
        ResultSet rs = null; 
        
        ResultSet resultSet = null;
        
        PreparedStatement query_checkSql = null;
        PreparedStatement query_updateSql = null;
        PreparedStatement query_oneDeviceMultiUserSelectSql = null;
        PreparedStatement query_oneDeviceMultiUserUpdateSql = null;
        
		try {
			// Matches one exact (token, user, project, bundle) row. Its REGISTER value decides
			// between reporting a duplicate, reactivating the row, and inserting a new one.
			String checkSql = "select REGISTER from t_mobile where DEVICE_TOKEN=? and USER_ID=? and PROJECT_ID=? and BUNDLE_ID=?";
			String sql = "insert into t_mobile(PROJECT_ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE)  "
					+ "values(?, ?, ?, ?, ?, 'Y', 'Y')";
			// Reactivation also stamps MODIFIED_DATE, using the same DateUtil time string as the
			// deactivation update.
			String updateSql = "update t_mobile set REGISTER='Y', MODIFIED_DATE=? where DEVICE_TOKEN=? and USER_ID=? and PROJECT_id=? and BUNDLE_ID=?";

			// Borrowed from the pool and returned through close() in the finally block below, on
			// every exit path including the early returns.
			dbCon = this.dbcpService.getConnection();
			QuerySet querySet = this.repositoryService.getQuerySet();
			
			// The select is not filtered by project or bundle. Example: token T is active for user
			// A; an RGST of T for user B sets A's row to N before B's own row is checked.
			String oneDeviceMultiUserSelectSql = "select id  from t_mobile where user_id!=? and device_token=? and register='Y'";
			String oneDeviceMultiUserUpdateSql ="update t_mobile set REGISTER='N', MODIFIED_DATE=? where id=?";

			query_oneDeviceMultiUserSelectSql = dbCon.prepareStatement(oneDeviceMultiUserSelectSql);
			query_oneDeviceMultiUserSelectSql.setString(1, userId);
			query_oneDeviceMultiUserSelectSql.setString(2, deviceToken);

			resultSet = query_oneDeviceMultiUserSelectSql.executeQuery();

			while (resultSet.next()) {
				String t_mobile_id = resultSet.getString("ID");

				// 기존 다른 계정의 one device multi user 토큰 비활성화 처리
				query_oneDeviceMultiUserUpdateSql = dbCon.prepareStatement(oneDeviceMultiUserUpdateSql);
				query_oneDeviceMultiUserUpdateSql.setString(1, DateUtil.getDateTime());
				query_oneDeviceMultiUserUpdateSql.setString(2, t_mobile_id);
				query_oneDeviceMultiUserUpdateSql.executeUpdate();
				// Commits only when the pool hands out connections with auto-commit off. Each
				// deactivation is committed on its own, before the registration outcome is known,
				// so a later duplicate or failure does not undo it.
				if (dbCon.getAutoCommit() == false) {
					dbCon.commit();
				}
				if (query_oneDeviceMultiUserUpdateSql != null) {
					query_oneDeviceMultiUserUpdateSql.close();
				}
			}
					
			query_checkSql = dbCon.prepareStatement(checkSql);
			query_checkSql.setString(1, deviceToken);
			query_checkSql.setString(2, userId);
			query_checkSql.setString(3, projectID);
			query_checkSql.setString(4, bundleID);
			
			rs = query_checkSql.executeQuery();
				
			if(rs.next()) {
				String register = rs.getString("REGISTER");
				
				// Only "Y" counts as already registered. This early return still runs the finally
				// block, and the other users' rows stay deactivated.
				if("Y".equals(register)) {
	                logger.info("publisher(" + sessionId + ") : Registration is failed(already registered). (projectID="+projectID+", bundleID="+bundleID+", userId="+userId+", deviceToken="+deviceToken+")");
	            	
	            	// The isRuntime flag on the incoming data picks the binary or JSON encoding
	            	// for every reply of this request.
	            	if(data.getIsRuntime()) {	    
	            		sendRGSTFailRuntime(channel, Constants.RESULT_F1_STRING, "ALREADY_REGISTERED_DEVICE", data);
	            	} else {
	            		sendRGSTFailJson(channel, Constants.RESULT_F1_STRING, "ALREADY_REGISTERED_DEVICE", data);
	            	}
	            	
	            	return;
				}
				
				// A row exists but is not "Y", so it is set back to "Y" instead of inserting a
				// duplicate.
				query_updateSql = dbCon.prepareStatement(updateSql);
				
				query_updateSql.setString(1, DateUtil.getDateTime());
				query_updateSql.setString(2, deviceToken);
				query_updateSql.setString(3, userId);
				query_updateSql.setString(4, projectID);
				query_updateSql.setString(5, bundleID);
				
				query_updateSql.executeUpdate();
				
				if(dbCon.getAutoCommit() == false) {
					dbCon.commit();
				}
			} else {	
				// A new registration needs at least two fields, OS then OS version. Fewer throws
				// IndexOutOfBoundsException, which the generic catch turns into an NG RGST failure
				// reply.
				String os = data.getFields().get(0);
				String osversion = data.getFields().get(1);
				
				logger.trace("publisher(" + sessionId + ") : (projectID="+projectID+", bundleID="+bundleID+", userId="+userId+", deviceToken="+deviceToken+", os="+os+", osversion="+osversion+")");
				
				// registerDevice returns an affected-row count. Only 1 is committed; any other
				// count is reported as F0 DATABASE_ERROR and no commit is issued.
				int updated = querySet.registerDevice(dbCon, projectID, bundleID, userId, deviceToken, os, osversion);
				
				if(updated == 1) {
					if(dbCon.getAutoCommit() == false) {
						dbCon.commit();
					}
				} else {
	                logger.error("publisher("+sessionId+") : (projectID="+projectID+", bundleID="+bundleID+", userId="+userId+", deviceToken="+deviceToken+") is not unique.");
	                
		            if(data.getIsRuntime()) {
		            	sendRGSTFailRuntime(channel, Constants.RESULT_F0_STRING, "DATABASE_ERROR", data);
	                } else {
	                	sendRGSTFailJson(channel, Constants.RESULT_F0_STRING, "DATABASE_ERROR", data);
	                }
		            
		            return;
				}
			}
			
        } catch(SQLException e) {
            // SQL errors reply F0 with DATABASE_ERROR. Other exceptions fall through to the
            // generic branch, which replies NG with the RGST failure text.
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured SQLException." + e);
            
            if(data.getIsRuntime()) {
            	sendRGSTFailRuntime(channel, Constants.RESULT_F0_STRING, "DATABASE_ERROR", data);
            } else {
            	sendRGSTFailJson(channel, Constants.RESULT_F0_STRING, "DATABASE_ERROR", data);
            }
            
            return;
        } catch(Exception e) {
        	logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Exception." + e);
        	
        	if(data.getIsRuntime()) {
        		sendRGSTFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_RGST_FAIL_STRING, data);
            } else {
            	sendRGSTFailJson(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_RGST_FAIL_STRING, data);
            }
        	return;
        } finally {
            // Resources are closed in reverse order of use. A close failure sends an NG reply and
            // returns, so no OK reply follows; this happens even when the try block has already
            // replied.
            try {
                if (rs != null)
                	rs.close();
                if (resultSet != null)
                	resultSet.close();            	
                if (query_checkSql != null) 
                	query_checkSql.close();
                if (query_updateSql != null)
                	query_updateSql.close();  
                if (query_oneDeviceMultiUserSelectSql != null)
                	query_oneDeviceMultiUserSelectSql.close();
                if (query_oneDeviceMultiUserUpdateSql != null)
                	query_oneDeviceMultiUserUpdateSql.close();
                if (dbCon != null) 
                	dbCon.close();
            } catch(SQLException e) {
            	logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close SQLException." + e);

                if(data.getIsRuntime()) {
                	sendRGSTFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_RGST_FAIL_STRING, data);
                } else {
                	sendRGSTFailJson(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_RGST_FAIL_STRING, data);
                }
                
                return;
            }
        }
        
        // Reached only when the try block completed without returning, that is after a
        // reactivation or a successful one-row insert.
        if(data.getIsRuntime()) {
        	sendRGSTOkRuntime(channel, data);
        } else {
        	sendRGSTOkJson(channel, data);
        }
        
        logger.debug("Publisher(" + sessionId + ") : Register Device Token finish (Action=" + message.getHeader().getActionString() + ", ProjectID=" + projectID + ", BundleID=" + bundleID + ", UserId=" + userId + ", DeviceToken=" + deviceToken + ")");
    }

    /**
     * Unregisters a device token through QuerySet.updateDeviceInfo and replies OK or NG in the
     * client's encoding. Field meanings match RGST: topicType is the user id and topicId is the
     * token.
     */
    public void doUNRGAction(XPMessage message, Channel channel) throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
    	String sessionId = channel.remoteAddress().toString();
    	
    	logger.debug("publisher(" + sessionId + ") : doUNRGAction()");
    	MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(sessionId);
        
        Connection dbCon = null;
        
        // Only the first data entry is used, as in RGST.
        XPMessageData data = message.getDatas().get(0);
        
        String projectID = data.getProjectID();
        String bundleID = data.getBundleID();
        String userId = data.getTopicType();
        String deviceToken = data.getTopicId();
        
        logger.info("publisher(" + sessionId + ") : Unregister Device Token (Action=UNRG, ProjectID=" + projectID + ", BundleID=" + bundleID + ", UserId=" + userId + ", DeviceToken=" + deviceToken);
        
        String sql = "update t_mobile set REGISTER='N' where DEVICE_TOKEN=?";
        
        try {
            // The connection comes from the same pool as RGST and is closed in the finally block
            // whatever the outcome.
            dbCon = this.dbcpService.getConnection();
            QuerySet querySet = repositoryService.getQuerySet();
            querySet.updateDeviceInfo(dbCon, deviceToken, projectID, bundleID, true);
        } catch(SQLException e) {
        	logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Exception." + e);
        	if(data.getIsRuntime()) {
        		sendUNRGFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_UNRG_FAIL_STRING, data);
            } else {
            	// The JSON failure takes no result code; makeNgResponseJsonUNRG supplies the NG
            	// result itself.
            	sendUNRGFailJson(channel, Constants.RESPONSE_UNRG_FAIL_STRING, data);
            }
            return;
        } catch(Exception e) {        
        	logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Exception." + e);
        	if(data.getIsRuntime()) {
        		sendUNRGFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_UNRG_FAIL_STRING, data);
            } else {
            	sendUNRGFailJson(channel, Constants.RESPONSE_UNRG_FAIL_STRING, data);
            }
            return;
        } finally {
            try {
                if (dbCon != null) {
                	dbCon.close();
                }
            } catch(SQLException e) {
            	logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close SQLException." + e);        	
                if(data.getIsRuntime()) {
                	sendUNRGFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_UNRG_FAIL_STRING, data);
                } else {
                	sendUNRGFailJson(channel, Constants.RESPONSE_UNRG_FAIL_STRING, data);
                }
                return;
            }
        }
        
        // Reached only when the update and the connection close both succeeded.
        if(data.getIsRuntime()) {
        	sendUNRGOkRuntime(channel, data);
        } else {
        	sendUNRGOkJson(channel, data);
        }
        
        logger.debug("[Publisher] SessionID=" + sessionId + " Unregister Device Token finish, Action=" + message.getHeader().getActionString() + ", ProjectID=" + projectID + ", BundleID=" + bundleID + ", UserId=" + userId + ", DeviceToken=" + deviceToken);
    }



    /**
     * Authenticates a new channel. The data must hold exactly two fields, the two auth tokens,
     * plus a non-empty project id. A channel that already has a servant skips authentication and
     * simply gets the OK reply again. Failures reply first and then throw AnalyzeProcessException,
     * so doAction closes the channel.
     */
    public void doAuthAction(XPMessage message, Channel channel)
        throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
        logger.debug("publisher(" + channel.remoteAddress().toString() + ") : doAuthAction()");

        XPMessageData data = message.getDatas().get(0);

        // Example: fields [id, secret] pass, while [id] throws ProtocolMismatchException, and
        // doAction answers that with the JSON version error and closes the channel.
        if ((data == null) || (data.getFields().size() != 2)) {
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }

        if ((data.getProjectID() == null) || (data.getProjectID().length() == 0)) {
            throw new ProtocolMismatchException("ProjectID is value NULL");
        }

        String projectID = data.getProjectID();
        // The first token doubles as the user id in the logs and in the connection manager entry.
        String firstAuthToken = data.getFields().get(0);
        String secondAuthToken = data.getFields().get(1);

        // 원격 주소를 servantId 로 사용해 session 1개당 1개 servant 매칭
        String servantId = channel.remoteAddress().toString();
        logger.debug("publisher(" + channel.remoteAddress().toString() + ") : projectID=" + projectID + ", id=" + firstAuthToken);

        // Re-sending AUTH on an authenticated channel finds the existing servant, so no second
        // servant or close listener is created.
        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(servantId);
        if (servant == null) {

            UserProfile userProfile = null;
            try {
                userProfile = authenticator.authenticate(projectID, firstAuthToken.toString(), secondAuthToken.toString());
                // A null profile is only logged; servant creation below still goes ahead with it.
                if (userProfile == null) {
                    logger.warn("publisher(" + channel.remoteAddress().toString() + ") : userProfile by authenticator is null");
                }
            } catch (AuthenticateException e) {
                logger.warn("publisher(" + channel.remoteAddress().toString() + ") : auth failed. projectID:" + projectID + ", id=" + firstAuthToken);

                if (data.getIsRuntime()) {
                    sendAuthFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_AUTH_FAIL_STRING);
                } else {
                    sendAuthFailJson(channel, Constants.RESPONSE_AUTH_FAIL_STRING);
                }

                // Wrapping in AnalyzeProcessException makes doAction close the channel after the
                // failure reply has been written.
                throw new AnalyzeProcessException(e);

            } catch (AuthenticateSystemException e) {
                logger.error("publisher(" + channel.remoteAddress().toString() + ") : auth system error", e);

                if (data.getIsRuntime()) {
                    sendAuthFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                } else {
                    sendAuthFailJson(channel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                }

                throw new AnalyzeProcessException(e);

            }

            // The servant keeps the channel, authenticator, profile and keepAlive. Its id is the
            // same remote-address string used as the container key.
            servant = new MiPlatformPublisherServant2(channel, authenticator, userProfile, keepAlive);
            servant.setProjectID(projectID);
            servant.setId(servantId);
            // MiPlatformPublisherServant 에 설정할 변수들
            servant.setBufferingMaxDelay(this.bufferingMaxDelay);
            servant.setBufferingMaxCount(this.bufferingMaxCount);

            // Records the client's encoding on the servant, the same flag every reply branch in
            // this class checks.
            servant.setIsRuntime(data.getIsRuntime());

            //Protocol Container 에 추가
            if (!protocolUser.entryServant(servant)) {
                // When the container refuses the servant, no reply is sent here; the exception
                // makes doAction close the channel.
                logger.warn("protocolUser : container is full");
                throw new AnalyzeProcessException("Could not entry : " + servantId);
            }
            // Marks the user online under the first token. doByeAction later goes offline using
            // the profile's id, and the close listener below uses the first token again.
            connectionInfo(true, projectID, firstAuthToken.toString(), servantId);
            // However the connection ends (BYEC, closed by the client or by the server), its
            // closing takes the user off the online list; a pair already removed stays removed.
            channel.closeFuture().addListener(new ChannelFutureListener() {
                // Runs once, when the channel's close future completes, whatever caused the close.
                public void operationComplete(ChannelFuture future) {
                    connectionInfo(false, projectID, firstAuthToken, servantId);
                }
            });

            logger.debug("publisher(" + servant.getAllIpInfo() + ") : auth success");
            logger.debug("publisher(" + servant.getAllIpInfo() + ") : channel created with servant Id " + servantId);

        }

        //response
        //servant 를 찾던 못찾던, servant 를 생성하던 간에 AUTH 에 대한 응답은 주게 된다.
        if (data.getIsRuntime()) {
            // The session id in the OK reply is the remote-address string, which clients echo
            // nowhere else in this class; both encodings carry it.
            sendAuthOkRuntime(channel, new String(servantId));
        } else {
            sendAuthOkJson(channel, servantId);
        }

        logger.debug("[Publisher] SessionID=" + channel.remoteAddress().toString() + ", Action=" + message.getHeader().getActionString() + ", projectID=" + projectID
            + ", UserId=" + firstAuthToken);

    }

    /**
     * Sends the NG AUTH map as a SockJS JSON frame; the errorMessage goes into the map unchanged.
     */
    public void sendAuthFailJson(Channel channel, String errorMessage) throws MessageSendException {

        HashMap<String, Object> map = makeNgResponseJsonAUTH(errorMessage);

        sendJsonMessage(channel, map);

    }

    /**
     * The OK map carries the session id under SessionID.
     */
    protected void sendAuthOkJson(Channel channel, String sessionId) throws MessageSendException {

        HashMap<String, Object> map = makeOkResponseJsonAUTH(sessionId);

        sendJsonMessage(channel, map);

    }

    /**
     * Rebuilds a PUSH for the binary path. The field order is TopicType, TopicId, then each
     * message line, which runtimeSendPUSH writes out joined by the column separator.
     */
    protected void sendPushRuntime(Channel channel, HashMap<String, Object> map) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.PUSH);

        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());

        data.addField((String) map.get("TopicType"));
        data.addField((String) map.get("TopicId"));
        // The list is the data's own field list, taken from makeJsonPUSH, so the lines arrive in
        // field order.
        List<String> messages = (List<String>) map.get("Message");

        for (int i = 0; i < messages.size(); i++) {
            data.addField(messages.get(i));
        }

        message.addData(data);

        runtimeSend(channel, message);

    }

    /**
     * RELI fields are MessageID, TopicType, TopicId, then the message lines. makeJsonRELI has
     * already decoded those lines from the data's byte fields.
     */
    protected void sendReliRuntime(Channel channel, HashMap<String, Object> map) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.RELI);

        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());

        data.addField((String) map.get("MessageID"));
        data.addField((String) map.get("TopicType"));
        data.addField((String) map.get("TopicId"));

        List<String> messages = (List<String>) map.get("Message");

        for (int i = 0; i < messages.size(); i++) {
            data.addField(messages.get(i));
        }

        message.addData(data);

        runtimeSend(channel, message);

    }

    /**
     * Same layout as RELI, under the URCV action, for the case where usedURCV rewrites reliability
     * messages.
     */
    protected void sendUrcvRuntime(Channel channel, HashMap<String, Object> map) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.URCV);

        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());

        data.addField((String) map.get("MessageID"));
        data.addField((String) map.get("TopicType"));
        data.addField((String) map.get("TopicId"));

        List<String> messages = (List<String>) map.get("Message");

        for (int i = 0; i < messages.size(); i++) {
            data.addField(messages.get(i));
        }

        message.addData(data);

        runtimeSend(channel, message);

    }

    /**
     * Two fields, the OK result and the session id, which runtimeSendAUTH joins as result,
     * separator, session, terminator.
     */
    protected void sendAuthOkRuntime(Channel channel, String sessionId) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.AUTH);

        XPMessageData data = new XPMessageData();
        data.setSessionId(sessionId);
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(sessionId);

        message.addData(data);

        runtimeSend(channel, message);

    }

    /**
     * The caller's code (NG here) comes first, then the error text, with no session id.
     */
    protected void sendAuthFailRuntime(Channel channel, String code, String errorMessage) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.AUTH);

        XPMessageData data = new XPMessageData();
        data.addField(code);
        data.addField(errorMessage);

        message.addData(data);

        runtimeSend(channel, message);

    }

    protected void sendFailRuntime(Channel channel, String errorMessage) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.HEAD);

        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_NG_STRING);
        data.addField(errorMessage);

        message.addData(data);

        runtimeSend(channel, message);

    }

    /**
     * INSERT_TOPIC_MSG를 queue에 offer
     */
    public void doInsertTopicAndSubsribe(XPMessage message, Channel channel)
        throws AnalyzeProcessException, MessageSendException {
        // 서버가 정상기동 되지 않았으면(이때 userRegister == false), Queue에 쌓지 않고 ADUI 실패 응답 후 바로 리턴
        if (!userRegister) {
            // Taken while the server is not yet ready to process inserts. Every queued action gets
            // an H0 ADUI_CONF_REGISTER reply, whatever its actual action.
            XPMessageData messageData = message.getDatas().get(0);
            messageData.setAction(message.getAction());

            // A copy, so this branch leaves the message's own fields alone. The project is put in
            // front: [U, T, I] becomes [P, U, T, I], matching the 1..3 indexes the ADUI failure
            // maps read.
            List<String> topicTypeIds = new ArrayList<String>(messageData.getFields());
            topicTypeIds.add(0, messageData.getProjectID());

            if (messageData.getIsRuntime()) {
                sendADUIFailRuntime(channel, Constants.RESULT_H0_STRING, "ADUI_CONF_REGISTER", topicTypeIds);
            } else {
                sendADUIFailJson(channel, Constants.RESULT_H0_STRING, "ADUI_CONF_REGISTER", topicTypeIds, messageData);
            }
            return;
        }

        String sessionId = channel.remoteAddress().toString();

        // A missing servant throws without replying; doAction then ejects by address, which finds
        // nothing to remove.
        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(sessionId);
        if (servant == null) {
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        XPMessageData messageData = message.getDatas().get(0);
        // The action, servant, authenticated user id and session are stamped on the data so that
        // whatever takes it off the queue knows how and to whom to answer.
        messageData.setAction(message.getAction());
        messageData.setServant(servant);

        // The client-sent user id is kept before being overwritten with the authenticated one;
        // only RTID restores it.
        String inputUserID = message.getDatas().get(0).getUserId();
        messageData.setUserId(servant.getUserProfile().getId());

        messageData.setSessionId(sessionId);

        // The wrapper is built from the same messageData object that the project prefix below is
        // added to.
        PublishableMessage publishables = new PublishableMessage(messageData);

        List<String> topicTypeIds = null;

        // RTID carries no topic fields, so topicTypeIds stays null for it; its failure branch
        // builds its own list.
        if (message.getHeader().getAction() != Constants.Action.RTID) {
            topicTypeIds = messageData.getFields();
        }

        if ((message.getHeader().getAction() == Constants.Action.ADUI) || (message.getHeader().getAction() == Constants.Action.UNUI)
            || (message.getHeader().getAction() == Constants.Action.MSGC)) {
            logger.info("Publisher(" + sessionId + ") :  ( Action=" + message.getHeader().getActionString() + ", ProjectID=" + messageData.getProjectID() + ", UserId="
                + topicTypeIds.get(0) + ", TopicType=" + topicTypeIds.get(1) + ", TopicIds=" + topicTypeIds.subList(2, topicTypeIds.size()) + " )");

            // Message rows에 [0]:projectId [1]:UserId [2]:TopicType [3]:TopicId ..순으로 담기도록 projectId를 맨 앞에 추가
            // INSERT_TI-ADUI,UNUI,MSGC 의 경우 data rows[2]에 topicId가 저장 되어 있는 형태임
            if (topicTypeIds.size() != 3) {
                // ADUI, UNUI and MSGC need exactly [user, type, id]. Any other count throws, and
                // doAction ejects the servant without a reply.
                throw new AnalyzeProcessException("Bad Protocol. Action =[" + message.getHeader().getActionString() + "]");
            } else {
                // Mutates the data's field list in place. Example: [U, T, I] becomes [P, U, T, I],
                // the layout the later ADUI, UNUI and MSGC reply builders read by index.
                topicTypeIds.add(0, messageData.getProjectID());
            } //end of if

        } else if (message.getHeader().getAction() == Constants.Action.RTID) {
            // RTID 는 topicId, topicType이 없으므로 입력된 UserId만 로그에 남김
            messageData.setUserId(inputUserID);
            // RTID is logged with the client-supplied user id that was just restored onto the
            // data.
            logger.info("Publisher(" + sessionId + ") :  ( Action=" + message.getHeader().getActionString() + ", ProjectID=" + messageData.getProjectID() + ", UserId="
                + messageData.getUserId() + " )");

        } else {
            // Reached for ADDF when autoInsertTopic is on, whose fields are [type, id, ...]
            // without a project prefix.
            logger.trace("[Publisher] SessionID=" + sessionId + ", Action=" + message.getHeader().getActionString() + ", UserId=" + servant.getUserProfile().getId()
                + ", TopicType=" + topicTypeIds.get(1) + ", TopicIds=" + topicTypeIds.subList(1, topicTypeIds.size()));
        }

        // 큐에 등록
        if (!insertTopicMsgQueue.offer(publishables)) {
            // A successful offer sends nothing in this method. Only a rejected offer gets an
            // immediate failure reply, shaped for the header action.
            logger.warn("publisher(" + sessionId + ") : action=" + message.getHeader().getActionString() + ", QUEUE_OFFER_FAIL");

            // ADDF failure replies use the unprefixed fields, so index 0 is the topic type.
            if (message.getHeader().getAction() == Constants.Action.ADDF) {
                if (messageData.getIsRuntime()) {
                    sendAddfFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
                } else {
                    sendAddfFailJson(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
                }
            }
            // ADUI reports queue rejection with H0, while UNUI and MSGC use NG.
            if (message.getHeader().getAction() == Constants.Action.ADUI) {
                if (messageData.getIsRuntime()) {
                    sendADUIFailRuntime(channel, Constants.RESULT_H0_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
                } else {
                    sendADUIFailJson(channel, Constants.RESULT_H0_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds, messageData);
                }
            }
            if (message.getHeader().getAction() == Constants.Action.UNUI) {
                if (messageData.getIsRuntime()) {
                    sendUNUIFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
                } else {
                    sendUNUIFailJson(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds, messageData);
                }
            }
            if (message.getHeader().getAction() == Constants.Action.MSGC) {
                if (messageData.getIsRuntime()) {
                    sendMSGCFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
                } else {
                    sendMSGCFailJson(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds, messageData);
                }
            }
            if (message.getHeader().getAction() == Constants.Action.RTID) {
                // RTID has no field list, so [project, user] is built here; sendRTIDFailRuntime
                // reads those two entries back as project and user.
                topicTypeIds = new ArrayList<String>();
                topicTypeIds.add(messageData.getProjectID());
                topicTypeIds.add(messageData.getUserId());
                if (messageData.getIsRuntime()) {
                    sendRTIDFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
                } else {
                    sendRTIDFailJson(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds, messageData);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void doSubscribeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

        //close 상태이면
        if (closing(channel)) {
            return;
        }

        XPMessageData data = message.getDatas().get(0);

        doSubscribeAction(data, channel);

        List<String> topicTypeIds = data.getFields();

        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(channel.remoteAddress().toString());
        logger.trace("[Publisher] SessionID=" + channel.remoteAddress().toString() + ", Action=" + message.getHeader().getActionString() + ", UserId="
            + servant.getUserProfile().getId() + ", TopicType=" + topicTypeIds.get(0) + ", TopicIds=" + topicTypeIds.subList(1, topicTypeIds.size()));
    }

    /**
     * Adds the fields as a topic type followed by ids, for example [T, a, b], to the servant under
     * the data's project. It refreshes keep-alive and replies OK. A missing servant gets a
     * no-session failure reply before the exception.
     */
    @SuppressWarnings("unchecked")
    public void doSubscribeAction(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {

        // protocolUser에서 관리되는 servant에 topicId를 추가

        List<String> topicTypeIds = data.getFields();

        logger.info("publisher(" + channel.remoteAddress().toString() + ") : topic subscribed ( Actioin = ADDF, topic Type = " + topicTypeIds.get(0) + ", topic Ids = "
            + topicTypeIds.subList(1, topicTypeIds.size()) + ")");

        String sessionId = channel.remoteAddress().toString();

        MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);
        if (servant == null) {

            if (data.getIsRuntime()) {
                sendAddfFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds);
            } else {
                sendAddfFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds);
            }

            // Thrown after the reply so the client learns why before doAction ejects the session.
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        servant.addTopicId(data.getProjectID(), topicTypeIds);
        // Servant 세션 유지를 위한 keepAlive
        servant.keepAlive();

        if (data.getIsRuntime()) {
            // The runtime OK echoes only the first two fields: [T, a, b] answers OK, T, a.
            sendAddfOkRuntime(channel, topicTypeIds);
        } else {
            sendAddfOkJson(channel, topicTypeIds);
        }
    }

    /**
     * Expects the project-prefixed list [P, U, T, I]. Refreshes keep-alive, then replies with
     * UserID, TopicType and TopicId from indexes 1..3. A missing servant gets a no-session failure
     * reply followed by an exception.
     */
    public void sendADUIOkJson(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {

        List<String> topicTypeIds = data.getFields();

        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant) this.protocolUser.findServant(sessionId);
        if (servant == null) {
            sendADUIFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds, data);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        servant.keepAlive();
        logger.debug("RepositoryService(" + sessionId + ") : ADUI OK");

        HashMap<String, Object> map = makeOkResponseJsonADUI(topicTypeIds, data);

        sendJsonMessage(channel, map);
    }

    /**
     * Writes OK followed by every field in order, for example OK, P, U, T, I. Unlike the JSON
     * variant it does no servant lookup.
     */
    public void sendADUIOkRuntime(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {
        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.ADUI);

        XPMessageData xpMessageData = new XPMessageData();
        xpMessageData.setAction(Constants.Action.ADUI);
        xpMessageData.setSessionId(channel.remoteAddress().toString());
        xpMessageData.addField("OK");

        for (int i = 0; i < data.getFields().size(); i++) {
            xpMessageData.addField(data.getFields().get(i));
        }

        xpMsg.addData(xpMessageData);

        runtimeSend(channel, xpMsg);

    }

    /**
     * Mirror of sendADUIOkJson for UNUI, reading the same prefixed indexes.
     */
    public void sendUNUIOkJson(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {

        List<String> topicTypeIds = data.getFields();

        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant) this.protocolUser.findServant(sessionId);
        if (servant == null) {
            sendUNUIFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds, data);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        servant.keepAlive();
        logger.debug("RepositoryService(" + sessionId + ") : UNUI OK");

        HashMap<String, Object> map = makeOkResponseJsonUNUI(topicTypeIds, data);

        sendJsonMessage(channel, map);
    }

    /**
     * Writes OK and then all fields, like the ADUI runtime variant.
     */
    public void sendUNUIOkRuntime(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {
        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.UNUI);

        XPMessageData xpMessageData = new XPMessageData();
        xpMessageData.setAction(Constants.Action.UNUI);
        xpMessageData.setSessionId(channel.remoteAddress().toString());
        xpMessageData.addField("OK");

        for (int i = 0; i < data.getFields().size(); i++) {
            xpMessageData.addField(data.getFields().get(i));
        }

        xpMsg.addData(xpMessageData);

        runtimeSend(channel, xpMsg);

    }

    /**
     * Builds the counts reply from selectedList, whose rows are [type, id, count]. The servant
     * must exist, and its keep-alive is refreshed before sending.
     */
    public void sendMSGCOkJson(XPMessageData data, List<List> selectedList, Channel channel) throws MessageSendException, AnalyzeProcessException {

        List<String> topicTypeIds = data.getFields();

        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant) this.protocolUser.findServant(sessionId);
        if (servant == null) {
            sendMSGCFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds, data);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        servant.keepAlive();
        logger.debug("RepositoryService(" + sessionId + ") : MSGC OK");

        HashMap<String, Object> map = makeOkResponseJsonMSGC(topicTypeIds, selectedList, data);

        sendJsonMessage(channel, map);
    }

    /**
     * Produces eight fields per data entry, which runtimeSendMSGC expects. Only the first entry's
     * leading five fields are written on the wire; fields 5..7 are written for each entry.
     */
    public void sendMSGCOkRuntime(XPMessageData data, List<List> selectedList, Channel channel) throws MessageSendException, AnalyzeProcessException {
        List<String> topicTypeIds = data.getFields();

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.MSGC);
        int size = selectedList.size();
        if (size == 0) {
            // With no rows it sends one entry: OK, the four prefixed fields, then the topic type
            // and id again, then "0". Example: [P, U, T, I] gives OK, P, U, T, I, T, I, 0.
            XPMessageData xpMessageData = new XPMessageData();
            xpMessageData.setAction(Constants.Action.MSGC);
            xpMessageData.addField("OK");

            for (int i = 0; i < topicTypeIds.size(); i++) {
                xpMessageData.addField(topicTypeIds.get(i));
            }

            for (int i = 2; i < topicTypeIds.size(); i++) {
                xpMessageData.addField(topicTypeIds.get(i));
            }

            xpMessageData.addField("0");

            message.addData(xpMessageData);
            runtimeSend(channel, message);

        } else {
            // One entry per selected row: OK, P, U, T, I, then the row's type, id and count.
            for (int i = 0; i < size; i++) {
                XPMessageData xpMessageData = new XPMessageData();
                xpMessageData.setAction(Constants.Action.MSGC);
                xpMessageData.addField("OK");

                xpMessageData.addField(topicTypeIds.get(0));
                xpMessageData.addField(topicTypeIds.get(1));

                xpMessageData.addField(topicTypeIds.get(2));
                xpMessageData.addField(topicTypeIds.get(3));

                List list = selectedList.get(i);
                xpMessageData.addField((String) list.get(0));
                xpMessageData.addField((String) list.get(1));
                xpMessageData.addField((String) list.get(2));

                message.addData(xpMessageData);
            }

            runtimeSend(channel, message);

        }

    }



	/**
	 * Writes OK followed by type and id pairs; project and user go on the data object, where
	 * runtimeSendRTID reads them. Example: rows [[T1, a], [T2, b]] give fields OK, T1, a, T2, b.
	 */
	public void sendRTIDOkRuntime(XPMessageData data, List<List> selectedList, Channel channel) throws MessageSendException, AnalyzeProcessException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RTID);
		XPMessageData xpMessageData = new XPMessageData();
		xpMessageData.setAction(Constants.Action.RTID);
		xpMessageData.setUserId(data.getUserId());
		xpMessageData.setProjectID(data.getProjectID());
		xpMessageData.addField("OK");
		xpMessageData.initTopicTypeIdMap();

		
		for(int i = 0 ; i <selectedList.size();i++) {
			List<String> groupList = selectedList.get(i);
			xpMessageData.addField(groupList.get(0));
			xpMessageData.addField(groupList.get(1));
		}
		message.addData(xpMessageData);
		runtimeSend(channel, message);
	}
	
	/**
	 * The servant must already exist here. Its keep-alive is refreshed, then a JSON list of type
	 * and id pairs is sent.
	 */
	public void sendRTIDOkJson(XPMessageData data, List<List> selectedList, Channel channel) throws MessageSendException, AnalyzeProcessException {
		
		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);
		servant.keepAlive();
		logger.debug("RepositoryService("+sessionId+") : RTID OK");
		HashMap<String, Object> map = this.makeOkResponseJsonRTID(selectedList, data);
		sendJsonMessage(channel, map);
		
	}
	
	/**
	 * The JSON map shows only the first two entries, as TopicType and TopicId.
	 */
	public void sendAddfFailJson(Channel channel, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonADDF(errorMessage, topicTypeIds);
		sendJsonMessage(channel, map);

	}

	/**
	 * The runtime failure carries the code, the message, then every topic entry, not just the
	 * first two.
	 */
	public void sendAddfFailRuntime(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.ADDF);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.ADDF);
		data.addField(code);
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		message.addData(data);

		runtimeSend(channel, message);
		
	}
	
	/**
	 * Result is NG. The overload below lets the caller pick the result code, for example H0.
	 */
	public void sendADUIFailJson(Channel channel, String errorMessage, List<String> topicTypeIds, XPMessageData messageData) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : ADUI FAIL : " + errorMessage);
		HashMap<String, Object> map = this.makeNgResponseJsonADUI(errorMessage, topicTypeIds, messageData);
		sendJsonMessage(channel, map);
	}
	
	public void sendADUIFailJson(Channel channel, String code, String errorMessage, List<String> topicTypeIds, XPMessageData messageData) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : ADUI FAIL : " + errorMessage);
		HashMap<String, Object> map = this.makeNgResponseJsonADUI(code, errorMessage, topicTypeIds, messageData);
		sendJsonMessage(channel, map);
		
	}
	
	/**
	 * Code, message, then the full list, typically [P, U, T, I], as built by
	 * doInsertTopicAndSubsribe.
	 */
	public void sendADUIFailRuntime(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.ADUI);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.ADUI);
		data.addField(code);
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}
	
	public void sendUNUIFailJson(Channel channel, String errorMessage,
			List<String> topicTypeIds, XPMessageData messageData) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : UNUI FAIL : " + errorMessage);
		HashMap<String, Object> map = this.makeNgResponseJsonUNUI(errorMessage, topicTypeIds, messageData);
		sendJsonMessage(channel, map);
		
	}

	public void sendRTIDFailJson(Channel channel, String errorMessage,
			List<String> topicTypeIds, XPMessageData messageData) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : RTID FAIL : " + errorMessage);
		HashMap<String, Object> map = this.makeNgResponseJsonRTID(errorMessage, topicTypeIds, messageData);
		sendJsonMessage(channel, map);
		
	}
	/**
	 * Result is fixed to NG; the overload below takes the code from the caller.
	 */
	public void sendUNUIFailRuntime(Channel channel, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.UNUI);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.UNUI);
		data.addField("NG");
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}
	
	public void sendUNUIFailRuntime(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.UNUI);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.UNUI);
		data.addField(code);
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}

	/**
	 * Expects [project, user]. Both are also set on the data because runtimeSendRTID's non-OK path
	 * writes the first two fields, then the project and the user.
	 */
	public void sendRTIDFailRuntime(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RTID);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.RTID);
		data.addField(code);
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		data.setProjectID(topicTypeIds.get(0));
		data.setUserId(topicTypeIds.get(1));
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}
	
	public void sendMSGCFailJson(Channel channel, String errorMessage,
			List<String> topicTypeIds, XPMessageData messageData) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : MSGC FAIL : " + errorMessage);
		HashMap<String, Object> map = this.makeNgResponseJsonMSGC(errorMessage, topicTypeIds, messageData);
		sendJsonMessage(channel, map);

	}

	/**
	 * Result is fixed to NG. runtimeSendMSGC's non-OK path then writes exactly six fields: NG,
	 * message, P, U, T, I.
	 */
	public void sendMSGCFailRuntime(Channel channel, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : MSGC FAIL : " + errorMessage);
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.MSGC);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.MSGC);
		data.addField("NG");
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}
	
	/**
	 * Same as above with a caller-chosen code. The list must hold four entries, or
	 * runtimeSendMSGC's six-field path fails on the missing index.
	 */
	public void sendMSGCFailRuntime(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : MSGC FAIL : " + errorMessage);
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.MSGC);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.MSGC);
		data.addField(code);
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}



	protected void sendAddfOkJson(Channel ch, List<String> topicTypeIds) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeOkResponseJsonADDF(topicTypeIds);
		sendJsonMessage(ch, map);
		
	}
	
	/**
	 * Echoes only the first two entries: [T, a, b] answers OK, T, a.
	 */
	protected void sendAddfOkRuntime(Channel channel, List<String> topicTypeIds) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.ADDF);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(topicTypeIds.get(0));
		data.addField(topicTypeIds.get(1));
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}

	protected void sendRGSTOkJson(Channel channel, XPMessageData messageData) throws MessageSendException {

		HashMap<String, Object> map = this.makeOkResponseJsonRGST(messageData);
		sendJsonMessage(channel, map);
	}

	/**
	 * OK, project, bundle, user and token, where the user comes from topicType and the token from
	 * topicId.
	 */
	protected void sendRGSTOkRuntime(Channel channel, XPMessageData messageData) throws MessageSendException {

		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RGST);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(messageData.getProjectID());
		data.addField(messageData.getBundleID());
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		message.addData(data);
		
		runtimeSend(channel, message);
	}

	/**
	 * Code and message come first, then the same four identifiers as the OK reply.
	 */
	protected void sendRGSTFailRuntime(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {

		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RGST);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(code);
		data.addField(errorMessage);
		data.addField(messageData.getProjectID());
		data.addField(messageData.getBundleID());
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		message.addData(data);
		
		runtimeSend(channel, message);
	}

	protected void sendRGSTFailJson(Channel channel, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonRGST(errorMessage, messageData);
		sendJsonMessage(channel, map);
	}
	
	/**
	 * Result is the caller's code, for example F0 or F1 from doRGSTAction.
	 */
	protected void sendRGSTFailJson(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonRGST(code, errorMessage, messageData);
		sendJsonMessage(channel, map);
	}
	
	protected void sendUNRGOkJson(Channel channel, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeOkResponseJsonUNRG(messageData);
		sendJsonMessage(channel, map);
	}
	
	/**
	 * Same five-field layout as the RGST OK reply, under the UNRG action.
	 */
	protected void sendUNRGOkRuntime(Channel channel, XPMessageData messageData) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.UNRG);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(messageData.getProjectID());
		data.addField(messageData.getBundleID());
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		message.addData(data);
		runtimeSend(channel, message);
	}
	
	protected void sendUNRGFailJson(Channel channel, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonUNRG(errorMessage, messageData);
		sendJsonMessage(channel, map);
	}
	
	/**
	 * Code and message, then project, bundle, user and token.
	 */
	protected void sendUNRGFailRuntime(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.UNRG);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_NG_STRING);
		data.addField(errorMessage);
		data.addField(messageData.getProjectID());
		data.addField(messageData.getBundleID());
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		message.addData(data);
		
		runtimeSend(channel, message);
	}

	protected void sendReqdOkJson(Channel channel, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeOkResponseJsonREQD(messageData);
		sendJsonMessage(channel, map);
	}

	/**
	 * OK, project and user, then for each topic type the type followed by its ids, flattened into
	 * one record. Example: {T: [a, b]} gives OK, P, U, T, a, b, in the set's iteration order.
	 */
	protected void sendReqdOkRuntime(Channel channel, XPMessageData messageData) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.REQD);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(messageData.getProjectID());
		data.addField(messageData.getUserId());
		
		Set<String> key = messageData.getTopicTypeIdMapToType();
		 Iterator<String> iter = key.iterator();
		 
		 while (iter.hasNext()){
		     String keyString = iter.next();
		     data.addField(keyString);
		     
		     Set<String> id = messageData.getTopicTypeIdMapToId(keyString);
		     Iterator<String> iterId = id.iterator();
		     
		     while(iterId.hasNext()) {
		    	 String idString = iterId.next();
		    	 data.addField(idString);
		     }
		}
		
		message.addData(data);
		runtimeSend(channel, message);
	}
	
	protected void sendReqdFailJson(Channel channel, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonREQD(errorMessage, messageData);
		sendJsonMessage(channel, map);
	}
	
	/**
	 * Code and message, then the data's topicType and topicId.
	 */
	protected void sendReqdFailRuntime(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.REQD);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(code);
		data.addField(errorMessage);
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		message.addData(data);
		
		runtimeSend(channel, message);
	}
	
	protected void sendRectOkJson(Channel channel, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeOkResponseJsonRECT(messageData);
		sendJsonMessage(channel, map);
	}

	/**
	 * OK, project and message id, which is enough for the client to match the receipt it sent.
	 */
	protected void sendRectOkRuntime(Channel channel, XPMessageData messageData) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RECT);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(messageData.getProjectID());
		data.addField(messageData.getMessageId());
		message.addData(data);
		runtimeSend(channel, message);
	}
	
	protected void sendRectFailJson(Channel channel, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonRECT(errorMessage, messageData);
		sendJsonMessage(channel, map);
	}
	
	/**
	 * Code and message, then the message id; the project is not included here.
	 */
	protected void sendRectFailRuntime(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RECT);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(code);
		data.addField(errorMessage);
		data.addField(messageData.getMessageId());
		message.addData(data);
		
		runtimeSend(channel, message);
	}
	
	public void doUnsubscribeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException,
			MessageSendException, AnalyzeProcessException {

		// A session that is already closing is skipped silently, with no reply.
		if (closing(channel)) {
			return;
		}

		// The first field is the topic type and the rest are topic IDs (decoded from the bytes
		// whether or not the debug log keeps strings). For
		// example, [T, a, b] unsubscribes IDs a and b under type T. An empty list throws here,
		// before any reply is sent.
		XPMessageData data = message.getDatas().get(0);

		List<String> messages = data.getFields();

		String messageType = messages.get(0);
		
		// Sized to the ids only. An empty field list has already thrown at get(0) before this line
		// runs.
		List<String> messageIds = new ArrayList<String>(messages.size() - 1);
		for (int i = 1; i < messages.size(); i++) {
			messageIds.add(messages.get(i));
			logger.debug("publisher("+channel.remoteAddress().toString()+") : topic unsubscribed ("+ messageType + "," + messages.get(i)+ ")");
		}

		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);
		// A missing servant gets a no-session reply naming the type and ids, then the exception
		// makes doAction eject.
		if (servant == null) {
			if (data.getIsRuntime()) {
				sendDelFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_NO_SESSION_STRING, messageType, messageIds);
			} else {
				sendDelFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING, messageType, messageIds);
			}
			throw new AnalyzeProcessException("No session : " + sessionId);
		}

		// Removes the ids under the type from the servant, then refreshes keep-alive so that an
		// unsubscribe also counts as activity.
		servant.removeKey(messageType, messageIds);
		servant.keepAlive();

		if (data.getIsRuntime()) {
			List<String> topicTypeIds = data.getFields();
			// Runtime replies echo the first two fields only, like ADDF: [T, a, b] answers OK, T,
			// a.
			sendDelOkRuntime(channel, topicTypeIds);
		} else {
			// The JSON reply reports only the first id; see makeOkResponseJsonDELF.
			sendDelOkJson(channel, messageType, messageIds);
		}

		List<String> topicTypeIds = data.getFields();
		logger.trace(
				"[Publisher] SessionID=" 
				+ channel.remoteAddress().toString() 
				+ ", Action=" + message.getHeader().getActionString() 
				+ ", UserId=" + servant.getUserProfile().getId() 
				+ ", TopicType=" + topicTypeIds.get(0) 
				+ ", TopicIds=" + topicTypeIds.subList(1, topicTypeIds.size()));
	}

	/**
	 * JSON failure for DELF; only the first id appears in the map.
	 */
	protected void sendDelFailJson(Channel channel, String errorMessage, String topicType, List<String> topicId) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonDELF(errorMessage, topicType, topicId);
		sendJsonMessage(channel, map);
	}
	
	/**
	 * Code, message, type, then every id.
	 */
	protected void sendDelFailRuntime(Channel channel, String code, String errorMessage, String topicType, List<String> topicId) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.DELF);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(code);
		data.addField(errorMessage);
		data.addField(topicType);
		for(int i = 0; i < topicId.size(); i++) {
			data.addField(topicId.get(i));
		}
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}

	protected void sendDelOkJson(Channel channel, String topicType, List<String> topicId) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeOkResponseJsonDELF(topicType, topicId);
		sendJsonMessage(channel, map);
	}

	/**
	 * OK followed by the first two fields, the topic type and first id.
	 */
	protected void sendDelOkRuntime(Channel channel, List<String> topicTypeIds) throws MessageSendException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.DELF);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(topicTypeIds.get(0));
		data.addField(topicTypeIds.get(1));
		message.addData(data);
		
		runtimeSend(channel, message);
	}

	/**
	 * Handles a client goodbye. It removes the user from the connection manager using the
	 * profile's project and id, then ejects the servant. Only runtime clients have the channel
	 * closed here; JSON clients get no reply from this method.
	 */
	public void doByeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException,
			MessageSendException, AnalyzeProcessException {

		if (closing(channel)) {
			return;
		}

		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);

		if (servant == null) {
			return;
		}

		logger.info("publisher(" + sessionId + ") : Close Request ( Action = BYEC" + ", ProjectID = " + servant.getUserProfile().getProjectID()
				+ ", UserId = " + servant.getUserProfile().getId() + ")");

		// The close listener registered at AUTH still fires later for the same session; removing
		// an entry that is already gone has no effect.
		connectionInfo(false, servant.getUserProfile().getProjectID(), servant.getUserProfile().getId(), sessionId);
		protocolUser.ejectServant(sessionId);
		// Reads the flag from the message rather than from its data entry, unlike the reply paths
		// elsewhere.
		boolean isRuntime = message.getIsRuntime();
		if (isRuntime) {
			channel.close();
		}
	}

	@Override
	public void doClose(Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

		if (closing(channel)) {
			return;
		}

		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);

		if (servant == null) {
			return;
		}
		logger.info("[publisher] SessionID=" + sessionId + ", exceptional client closed, UserId=" + servant.getUserProfile().getId());
		protocolUser.ejectServant(sessionId);
	}

	/**
	 * Tells the connection manager, when one is named, that the user came online or went offline
	 * on this session, so that online checks across the cluster see it.
	 */
	private void connectionInfo(boolean online, String projectID, String userID, String sessionId) {
		if (connectionManagerService == null) {
			return;
		}
		// The User key holds only project and user id; the sessionId passed beside it is what
		// tells one session apart from another.
		User user = new User();
		user.setProjectID(projectID);
		user.setUserID(userID);
		if (online) {
			connectionManagerService.addConnectionInfo(user, sessionId);
		} else {
			connectionManagerService.removeConnectionInfo(user, sessionId);
		}
	}
	
	/**
	 * Refreshes the servant's keep-alive and echoes KEEP. A missing servant throws, so doAction
	 * ejects the session.
	 */
	public void doKeepAliveAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException,
			MessageSendException, AnalyzeProcessException {

		if (closing(channel)) {
			return;
		}

		String sessionId = channel.remoteAddress().toString();

		MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);
		if (servant == null) {
			throw new AnalyzeProcessException("No session : " + sessionId);
		}
		servant.keepAlive();

		XPMessageData messageData = message.getDatas().get(0);
		
		if (messageData.getIsRuntime()) {
			// The runtime reply is just the length header plus a one-byte terminator body, 7 bytes
			// in total.
			sendKeepOkRuntime(channel);
		} else {
			sendKeepOkJson(channel);
		}
	}

	
	/**
	 * Queues a data request to the select queue and replies OK as soon as the offer succeeds,
	 * before any data has been fetched. A rejected offer, or a missing queue, gets a failure
	 * reply.
	 */
	public void doRequestDataAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
		
		if(closing(channel)) {
			return;
		}
		
		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(sessionId);
		if(servant == null){
			throw new AnalyzeProcessException("No session : "+sessionId);
		}
		
		XPMessageData messageData = message.getDatas().get(0);
		
		logger.info("publisher("+messageData.getSessionId()+") : request message ( Action = "+message.getHeader().getActionString()+", ProjectID = "+messageData.getProjectID() +", UserID = "+messageData.getUserId()+", TopicType = "+messageData.getTopicType()+", TopicId = "+messageData.getTopicTypeIdMap().get(messageData.getTopicType())+" )");
		
		messageData.setAction(message.getAction());
		messageData.setSessionId(sessionId);
		// The queued data and the reply carry the authenticated user id, not the id the client
		// sent.
		messageData.setUserId(servant.getUserProfile().getId());
		
		int XPMessageDataLen = message.getDatas().size();
		
		if(XPMessageDataLen >= 2){	//여러 건의 데이터가 오면 실패 응답.
			// This failure is sent as JSON whatever the client's encoding.
			sendReqdFailJson(channel, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
			return;
		}

		for(int i = 1; i < XPMessageDataLen; i++){
			messageData.getTopicTypeIdMap().putAll(message.getDatas().get(i).getTopicTypeIdMap());
		}
		
		// The servant is attached so the queued data keeps a handle on the requesting session.
		messageData.setServant(servant);
		PublishableMessage publishables = new PublishableMessage(messageData);
		// A null queue, meaning none was configured, fails every REQD with the same reply as a
		// rejected offer.
		if(selectMsgQueueService!=null){
			if(selectMsgQueueService.offer(publishables)){
				if(messageData.getIsRuntime()) sendReqdOkRuntime(channel, messageData);
				else sendReqdOkJson(channel, messageData);
				
				logger.trace("[Publisher] doRequestDataAction SessionID=" + channel.remoteAddress().toString() + ", Action=" + message.getHeader().getActionString() + ", "
						+ "ProjectID=" + messageData.getProjectID() + ", UserId=" + servant.getUserProfile().getId() + ", TopicType="+messageData.getTopicType()+", TopicIds=" + messageData.getTopicTypeIdMap().get(messageData.getTopicType()));
			}else{
				if(messageData.getIsRuntime()) sendReqdFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
				else sendReqdFailJson(channel, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
				
				logger.warn("publisher("+channel.remoteAddress().toString()+") : action="+message.getHeader().getActionString()+" Fail");
			}
		}else{
			if(messageData.getIsRuntime()) sendReqdFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
			else sendReqdFailJson(channel, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
			
			logger.warn("publisher("+channel.remoteAddress().toString()+") : action="+message.getHeader().getActionString()+" Fail : selectMsgQueueService is null.");
		}
	}
	
	/**
	 * Queues an acknowledgement on the update queue. No reply is sent either way; a rejected offer
	 * is only logged along with the queue's size and capacity.
	 */
	public void doAcknowledgeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

		if(closing(channel)) {
			return;
		}
		
		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(sessionId);
		if(servant == null){
			throw new AnalyzeProcessException("No session : "+sessionId);
		}
		
		XPMessageData messageData = message.getDatas().get(0);
		// The client must send a user id, even though it is replaced with the authenticated id
		// below; a null id gives ProtocolMismatchException and ejection.
		if(messageData.getUserId()==null){
			logger.warn("Publisher("+sessionId+"), projectID="+messageData.getProjectID()+", userID="+messageData.getUserId()+", messageID="+messageData.getMessageId());	
			throw new ProtocolMismatchException();
		}
		
		messageData.setAction(message.getAction());
		messageData.setSessionId(sessionId);
		messageData.setUserId(servant.getUserProfile().getId());
		
		PublishableMessage publishables = new PublishableMessage(messageData);
		
		logger.trace("[Publisher] doAcknowledgeAction SessionID=" + sessionId + ", Action=" + message.getHeader().getActionString() + ", "
				+ "ProjectID=" + messageData.getProjectID() + ", UserId=" + servant.getUserProfile().getId() + ", messageID=" + messageData.getMessageId());
		
		// Offers to the update queue without a null check; startService resolves that queue only
		// when its name is configured.
		if(updateMsgQueueService.offer(publishables)){
			logger.debug("publisher("+sessionId+") : action="+message.getHeader().getActionString()+" Message ID="+message.getDatas().get(0).getMessageId()+" Success");
		}else{
			logger.warn("updateMsgQueueService Queue : "+updateMsgQueueService.size()+"/"+updateMsgQueueService.getMaxCapacity());
			logger.warn("publisher("+sessionId+") : action="+message.getHeader().getActionString()+" updateMsgQueueService.offer() ACKN Fail");
		}
	}
	
	/**
	 * Same flow as ACKN, but the client gets an OK or NG RECT reply depending on whether the
	 * update queue took the receipt.
	 */
	public void doReceiptAction(XPMessage message, Channel channel)	throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

		if(closing(channel)) {
			return;
		}
		
		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(sessionId);
		if(servant == null){
			throw new AnalyzeProcessException("No session : "+sessionId);
		}
		
		XPMessageData messageData = message.getDatas().get(0);
		if(messageData.getUserId()==null){
			logger.warn("Publisher("+sessionId+"), projectID="+messageData.getProjectID()+", userID="+messageData.getUserId()+", messageID="+messageData.getMessageId());	
			throw new ProtocolMismatchException();
		}
		messageData.setAction(message.getAction());
		messageData.setSessionId(sessionId);
		messageData.setUserId(servant.getUserProfile().getId());
		
		PublishableMessage publishables = new PublishableMessage(messageData);

		logger.trace("[Publisher] doReceiptAction SessionID=" + sessionId + ", Action=" + message.getHeader().getActionString() + ", "
				+ "ProjectID=" + messageData.getProjectID() + ", UserId=" + servant.getUserProfile().getId() + ", messageID=" + messageData.getMessageId());
		
		// OK means only that the receipt was queued, not that it has been stored.
		if(updateMsgQueueService.offer(publishables)){
			if(messageData.getIsRuntime()) sendRectOkRuntime(channel, messageData);
			else sendRectOkJson(channel, messageData);
			
			logger.debug("publisher("+sessionId+") : action="+message.getHeader().getActionString()+" Message ID="+messageData.getMessageId()+" Success");
		}else{
			if(messageData.getIsRuntime()) sendRectFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_RECT_FAIL_STRING, messageData);
			else sendRectFailJson(channel, Constants.RESPONSE_RECT_FAIL_STRING, messageData);
			
			logger.warn("updateMsgQueueService Queue : "+updateMsgQueueService.size()+"/"+updateMsgQueueService.getMaxCapacity());
			logger.warn("publisher("+sessionId+") : action="+message.getHeader().getActionString()+" updateMsgQueueService.offer() RECT Fail");
		}
	}

    protected void sendKeepOkJson(Channel socketChannel) throws MessageSendException {
    	HashMap map = makeOkResponseJsonKEEP();
		sendJsonMessage(socketChannel, map);
    }
    
    /**
     * The data entry is not read by runtimeSendKEEP, which always writes a body of just the
     * terminator.
     */
    protected void sendKeepOkRuntime(Channel socketChannel) throws MessageSendException {
		XPMessage message = new XPMessage();
    	message.setAction(Constants.Action.KEEP);
		XPMessageData data = new XPMessageData();
		data.setSessionId(socketChannel.remoteAddress().toString());
		data.setIsRuntime(true);
		message.addData(data);
		runtimeSend(socketChannel, message);		
    }

    protected void sendByecOkJson(Channel socketChannel) throws MessageSendException {
    	HashMap map = makeOkResponseJsonBYEC();
		sendJsonMessage(socketChannel, map);
    }

	/**
	 * Only PUSH, RELI and URCV are converted, from the first data entry. Any other action sends
	 * nothing, yet the method still returns true.
	 */
	public boolean makeJsonDataAndSend(XPMessage message, Object c) {
		Channel channel = (Channel) c;
		XPMessageHeader header = message.getHeader();
		List<XPMessageData> datas = message.getDatas();
		XPMessageData data = datas.get(0);

		HashMap<String, Object> map = null;

		switch(header.getAction()){
		case PUSH:
			map = makeJsonPUSH(data);
			sendJsonMessage(channel, map);
			break;
		case RELI:
			map = makeJsonRELI(data);
			sendJsonMessage(channel, map);
			break;
		case URCV:
			map = makeJsonURCV(data);
			sendJsonMessage(channel, map);
			break;
		}
		return true;
	}
	
	/**
	 * Builds the JSON map first and then lays its entries out as runtime fields. Send failures are
	 * logged, and the method still returns true.
	 */
	public boolean makeRuntimeDataAndSend(XPMessage message, Object c) {
		Channel channel = (Channel) c;
		XPMessageHeader header = message.getHeader();
		List<XPMessageData> datas = message.getDatas();
		XPMessageData data = datas.get(0);

		HashMap<String, Object> map = null;

		switch(header.getAction()){
		case PUSH:
			map = makeJsonPUSH(data);
			try {
				sendPushRuntime(channel, map);
			} catch (MessageSendException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured MessageSendException." + e);
			}
			break;
		case RELI:
			map = makeJsonRELI(data);
			try {
				sendReliRuntime(channel, map);
			} catch (MessageSendException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured MessageSendException." + e);
			}
			break;
		case URCV:
			map = makeJsonURCV(data);
			try {
				sendUrcvRuntime(channel, map);
			} catch (MessageSendException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured MessageSendException." + e);
			}
			break;
		}
		return true;
	}
	
	/**
	 * This overload always takes the JSON path.
	 */
	protected void sendMessage(Object channel, XPMessage message) throws MessageSendException {
		makeJsonDataAndSend(message, channel);
	}
	
	/**
	 * Picks the encoding from the caller's flag rather than from the data.
	 */
	protected void sendMessage(boolean isRuntime, Object channel, XPMessage message) throws MessageSendException {
		if(isRuntime){
			makeRuntimeDataAndSend(message, channel);
		}
		else{
			makeJsonDataAndSend(message, channel);
		}
	}

	/** PublishableMessage, PublishableMessageSet 두가지를 모두 처리한다. */
	public void sendMessage(Object c, String action, Publishable publishable) throws MessageSendException {
		// Wraps a publishable in a message; a null action means KEEP. A PublishableMessageSet
		// appends each data entry, but the JSON send below converts only the first.
		Channel channel = (Channel) c;
		if (channel == null){
			logger.debug("publisher : socket channel is null");
			throw new MessageSendException("null socket channel");
		}
		XPMessage message = null;
		
		if(action != null){
			message = new XPMessage(action);
		}else{
			message = new XPMessage();
			message.setAction(Constants.Action.KEEP);	
		}
		
		if(publishable != null){
			if(publishable instanceof PublishableMessage){

				message.addData(((PublishableMessage) publishable).getData());
		        
			}else if(publishable instanceof PublishableMessageSet){	    			    		

				for(PublishableMessage pmsg : ((PublishableMessageSet) publishable).getPublishableMessages()){

					message.addData(pmsg.getData());
		        }    				
	    	} 	         	
		}
		sendMessage(channel, message);
	}
	
	/**
	 * Same assembly as the overload above, passing the encoding flag through to the send.
	 */
	public void sendMessage(boolean isRuntime, Object c, String action, Publishable publishable) throws MessageSendException {
		Channel channel = (Channel) c;
		if (channel == null){
			logger.debug("publisher : socket channel is null");
			throw new MessageSendException("null socket channel");
		}
		XPMessage message = null;
		
		if(action != null){
			message = new XPMessage(action);
		}else{
			message = new XPMessage();
			message.setAction(Constants.Action.KEEP);	
		}
		
		if(publishable != null){
			if(publishable instanceof PublishableMessage){

				message.addData(((PublishableMessage) publishable).getData());
		        
			}else if(publishable instanceof PublishableMessageSet){	    			    		

				for(PublishableMessage pmsg : ((PublishableMessageSet) publishable).getPublishableMessages()){

					message.addData(pmsg.getData());
		        }    				
	    	} 	         	
		}
		sendMessage(isRuntime, channel, message);
	}
	
	/** objects[0]에는 action 문자열, objects[1]에는 publishable 오브젝트가 넘어온다. */
	@Override
	public void sendMessage(Object socketChannel, Object object) throws MessageSendException{
		// objects[0] is the fallback action string and objects[1] the payload. When the payload
		// has byte fields, the action comes from the data itself; otherwise the message goes out
		// with no data entry.
		Object[] objects = (Object[])object;
		XPMessageData xPMessageData = ((PublishableMessage)objects[1]).getData();
		String action = null;
		Publishable publishable = null;
		if(objects.length<2 || objects[1]==null || xPMessageData.getByteFields()==null) {
			publishable = null;
			action = (String)objects[0];
		}
		else {
			if(objects[1] instanceof Publishable) {
				publishable = (Publishable)objects[1];
			}	 
            XPMessageData messageData = ((PublishableMessage)publishable).getData();
            action = messageData.getActionString(messageData.getAction());
		}
		sendMessage(socketChannel, action, publishable);
	}
	
	@Override
	public void sendMessage(boolean isRuntime, Object socketChannel, Object object) throws MessageSendException{
		// Same unpacking as above, with the encoding flag passed on.
		Object[] objects = (Object[])object;
		XPMessageData xPMessageData = ((PublishableMessage)objects[1]).getData();
		String action = null;
		Publishable publishable = null;
		if(objects.length<2 || objects[1]==null || xPMessageData.getByteFields()==null) {
			publishable = null;
			action = (String)objects[0];
		}
		else {
			if(objects[1] instanceof Publishable) {
				publishable = (Publishable)objects[1];
			}	 
            XPMessageData messageData = ((PublishableMessage)publishable).getData();
            action = messageData.getActionString(messageData.getAction());
		}
		sendMessage(isRuntime, socketChannel, action, publishable);
	}
	
    @Override
    public void sendReliabiltyMessage(Channel channel, Object publishable) throws MessageSendException {
    	if(channel==null){
			logger.debug("publisher : socket channel is null");
			throw new MessageSendException("null socket channel");
    	}
		XPMessage message = null;
		XPMessageData data = ((PublishableMessage) publishable).getData();
		Constants.Action action = data.getAction();
		
		if (action != null) {
			String StringAction = data.getActionString(action);
			message = new XPMessage(StringAction);
		}else{
			message = new XPMessage();
			message.setAction(Constants.Action.RELI);
		}
		message.addData(data);
		
		sendMessage(channel, message);
	}

	@Override
	public void sendReliabiltyMessage(boolean isRuntime, Channel channel, Object publishable) throws MessageSendException {
    	if(channel==null){
			logger.debug("publisher : socket channel is null");
			throw new MessageSendException("null socket channel");
    	}
		XPMessage message = null;
		XPMessageData data = ((PublishableMessage) publishable).getData();
		Constants.Action action = data.getAction();
		String StringAction = data.getActionString(action); // URCV 또는 기타 다른것.. 구분용도..
				
		if (action != null) {
			message = new XPMessage(StringAction);
		}else{
			message = new XPMessage();
			message.setAction(Constants.Action.RELI);
		}

		if(usedURCV) {
			message = new XPMessage("URCV");
			data.setAction(Constants.Action.URCV);
		}
		message.addData(data);

		sendMessage(isRuntime, channel, message);
	}
	
    
    public ServiceName getConnectionManagerServiceName() {
    	return connectionManagerServiceName;
    }
    public void setConnectionManagerServiceName(ServiceName serviceName) {
    	this.connectionManagerServiceName = serviceName;
    }
	
	
	public ConnectionManagerService getConnectionManagerService() {
		return this.connectionManagerService;
	}
	/**
	 * Direct injection. startService keeps this value when no connection-manager name is
	 * configured.
	 */
	public void setConnectionManagerService(ConnectionManagerService service) {
		this.connectionManagerService = service;
	}
	
	public boolean isAutoInsertTopic(){
		return autoInsertTopic;
	}
	public void setAutoInsertTopic(boolean autoInsertTopic){
		this.autoInsertTopic = autoInsertTopic;
	}
	
	/**
	 * Gate for doInsertTopicAndSubsribe. Until this is set true, every queued topic action is
	 * answered with H0 ADUI_CONF_REGISTER.
	 */
	public void setUserRegister(boolean isUserRegister){
		this.userRegister = isUserRegister;
	}
	
	
	
	
	public boolean getUserRegister(){
		return this.userRegister;
	}
	
	/**
	 * SessionID is the remote-address string that doAuthAction passes in.
	 */
	public HashMap makeOkResponseJsonAUTH(String sessionID){	
    	HashMap<String, String> map = new HashMap<String, String>();
    
        map.put("Action", "AUTH");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("SessionID", sessionID);
     
    	return map;
    }
    
    public HashMap makeNgResponseJsonAUTH(String errorMessage){
    	HashMap<String, String> map = new HashMap<String, String>();
    	
        map.put("Action", "AUTH");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        
    	return map;
    }
    
    /**
     * Reads indexes 0 and 1 as type and id, so it needs at least two entries.
     */
    public HashMap makeOkResponseJsonADDF(List<String> topicTypeIds){
    	HashMap<String, String> map = new HashMap<String, String>();
    	
        map.put("Action", "ADDF");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("TopicType", topicTypeIds.get(0));	//topicTypeIds 0 -> TopicType , 1 -> TopicId 
        map.put("TopicId", topicTypeIds.get(1));	//topicTypeIds 0 -> TopicType , 1 -> TopicId 
    	
        return map;
    }
    
    public HashMap makeNgResponseJsonADDF(String errorMessage ,List<String> topicTypeIds){
    	HashMap<String, String> map = new HashMap<String, String>();
    	
        map.put("Action", "ADDF");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("TopicType", topicTypeIds.get(0));	//topicTypeIds 0 -> TopicType , 1 -> TopicId 
        map.put("TopicId", topicTypeIds.get(1));	//topicTypeIds 0 -> TopicType , 1 -> TopicId 
    	
        return map;
    }
    /**
     * Only the first id is reported, even when several were removed.
     */
    public HashMap makeOkResponseJsonDELF(String topicType, List<String> topicId){
    	HashMap<String, String> map = new HashMap<String, String>();
    	
        map.put("Action", "DELF");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("TopicType", topicType);
        map.put("TopicId",topicId.get(0));
    	
        return map;
    }
    
    public HashMap makeNgResponseJsonDELF(String errorMessage, String topicType, List<String> topicId){
    	HashMap<String, String> map = new HashMap<String, String>();
    	
        map.put("Action", "DELF");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "0");
        map.put("ErrorMessage", errorMessage);
        map.put("TopicType", topicType);
        map.put("TopicId", topicId.get(0));
    	
        return map;
    }
    
	
	public String getAutoInsertTopicMode() {
		return this.autoInsertTopicMode;
	}
	
	public ServiceName getInsertTopicMsgQueueServiceName(){
		return insertTopicMsgQueueServiceName;
	}
	
	public void setInsertTopicMsgQueueServiceName(ServiceName insertTopicMsgQueueServiceName){
		this.insertTopicMsgQueueServiceName=insertTopicMsgQueueServiceName;
	}

	
	
	
    public ServiceName getUpdateMsgQueueServiceName(){
        return updateMsgQueueServiceName;
    }

    public void setUpdateMsgQueueServiceName(ServiceName updateMsgQueueServiceName){
    	this.updateMsgQueueServiceName=updateMsgQueueServiceName;
    }
    
    public ServiceName getSelectMsgQueueServiceName(){
    	return selectMsgQueueServiceName;
    }
    
    public void setSelectMsgQueueServiceName(ServiceName selectMsgQueueServiceName)
    {
    	this.selectMsgQueueServiceName=selectMsgQueueServiceName;
    }
    



    /* Publish JSON */
    public HashMap makeOkResponseJsonREQD(XPMessageData messageData) {
        // UserID here is the authenticated id that doRequestDataAction put on the data, not the
        // one the client sent.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "REQD");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("UserID", messageData.getUserId());
        map.put("TopicType", messageData.getTopicType()); 
        map.put("TopicId", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeNgResponseJsonREQD(String errorMessage, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "REQD");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("TopicType", messageData.getTopicType()); 
        map.put("TopicId", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * Echoes the message id and project so the client can match the receipt.
     */
    public HashMap makeOkResponseJsonRECT(XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "RECT");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("MessageID", messageData.getMessageId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeNgResponseJsonRECT(String errorMessage, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "RECT");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("MessageID", messageData.getMessageId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * Reads indexes 1..3 of the project-prefixed list [P, U, T, I]; the project itself comes from
     * the data, not from index 0.
     */
    public HashMap makeOkResponseJsonADUI(List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "ADUI");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("ProjectID", messageData.getProjectID());
        map.put("UserID", topicTypeIds.get(1));
        map.put("TopicType", topicTypeIds.get(2));
        map.put("TopicId", topicTypeIds.get(3));
        return map;
    }

    public HashMap makeNgResponseJsonADUI(String errorMessage, List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "ADUI");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", topicTypeIds.get(1));
        map.put("TopicType", topicTypeIds.get(2));
        map.put("TopicId", topicTypeIds.get(3));
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * Result holds the caller's code, for example H0 when the server is not ready or the queue is
     * full.
     */
    public HashMap makeNgResponseJsonADUI(String code, String errorMessage, List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "ADUI");
        map.put("Result", code);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", topicTypeIds.get(1));
        map.put("TopicType", topicTypeIds.get(2));
        map.put("TopicId", topicTypeIds.get(3));
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeOkResponseJsonUNUI(List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "UNUI");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("UserID", topicTypeIds.get(1));
        map.put("TopicType", topicTypeIds.get(2));
        map.put("TopicId", topicTypeIds.get(3));
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeNgResponseJsonUNUI(String errorMessage, List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "UNUI");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", topicTypeIds.get(1));
        map.put("TopicType", topicTypeIds.get(2));
        map.put("TopicId", topicTypeIds.get(3));
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeNgResponseJsonRTID(String errorMessage, List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "RTID");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", topicTypeIds.get(1));
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * Maps RGST's overloaded fields back to names: topicType becomes UserID and topicId becomes
     * DeviceToken.
     */
    public HashMap makeOkResponseJsonRGST(XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "RGST");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeNgResponseJsonRGST(String errorMessage, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "RGST");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeNgResponseJsonRGST(String code, String errorMessage, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "RGST");
        map.put("Result", code);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeOkResponseJsonUNRG(XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "UNRG");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeNgResponseJsonUNRG(String errorMessage, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "UNRG");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * With no rows, MsgcList holds one entry for the requested type and id with count "0".
     * Otherwise it holds one entry per row, for example [[T, a, 3]] gives {type: T, id: a, count:
     * 3}.
     */
    public HashMap makeOkResponseJsonMSGC(List<String> topicTypeIds, List<List> selectedList, XPMessageData messageData) {
        HashMap<String, Object> map = null;
        int size = selectedList.size();
        if (size == 0) {
            ArrayList<HashMap> subList = new ArrayList<HashMap>();
            HashMap<String, String> subMap = new HashMap<String, String>();
            subMap.put("type", topicTypeIds.get(2));
            subMap.put("id", topicTypeIds.get(3));
            subMap.put("count", "0");
            subList.add(subMap);

            map = new HashMap<String, Object>();
            map.put("Action", "MSGC");
            map.put("Result", Constants.RESULT_OK_STRING);
            map.put("UserID", topicTypeIds.get(1));
            map.put("MsgcList", subList);
            map.put("ProjectID", messageData.getProjectID());
        } else {
            ArrayList<HashMap> subList = new ArrayList<HashMap>();
            map = new HashMap<String, Object>();
            map.put("Action", "MSGC");
            map.put("Result", Constants.RESULT_OK_STRING);
            map.put("UserID", topicTypeIds.get(1));
            map.put("ProjectID", messageData.getProjectID());
            for (int i = 0; i < size; i++) {
                List list = selectedList.get(i);
                HashMap<String, String> subMap = new HashMap<String, String>();
                subMap.put("type", (String) list.get(0));
                subMap.put("id", (String) list.get(1));
                subMap.put("count", (String) list.get(2));
                subList.add(subMap);
            }
            map.put("MsgcList", subList);
        }
        return map;
    }

    public HashMap makeNgResponseJsonMSGC(String errorMessage, List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "MSGC");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", topicTypeIds.get(1));
        map.put("TopicType", topicTypeIds.get(2));
        map.put("TopicId", topicTypeIds.get(3));
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * MsgcList carries type and id pairs, or is empty when nothing was selected, while Result
     * stays OK.
     */
    public HashMap makeOkResponseJsonRTID(List<List> selectedList, XPMessageData messageData) {
        HashMap<String, Object> map = null;
        int size = selectedList.size();
        if (size == 0) {
            ArrayList<HashMap> subList = new ArrayList<HashMap>();
            map = new HashMap<String, Object>();
            map.put("Action", "RTID");
            map.put("Result", Constants.RESULT_OK_STRING);
            map.put("ProjectID", messageData.getProjectID());
            map.put("UserID", messageData.getUserId());
            map.put("MsgcList", subList);
        } else {
            ArrayList<HashMap> subList = new ArrayList<HashMap>();
            map = new HashMap<String, Object>();
            map.put("Action", "RTID");
            map.put("Result", Constants.RESULT_OK_STRING);
            map.put("ProjectID", messageData.getProjectID());
            map.put("UserID", messageData.getUserId());
            for (int i = 0; i < size; i++) {
                List list = selectedList.get(i);
                HashMap<String, String> subMap = new HashMap<String, String>();
                subMap.put("type", (String) list.get(0));
                subMap.put("id", (String) list.get(1));
                subList.add(subMap);
            }
            map.put("MsgcList", subList);
        }
        return map;
    }

    /**
     * Carries only the action; KEEP has no result field in JSON.
     */
    public HashMap makeOkResponseJsonKEEP() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "KEEP");
        return map;
    }

    @Override
    public HashMap makeOkResponseJsonBYEC() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "BYEC");
        return map;
    }

    /**
     * Message is the data's own field list, not a copy.
     */
    public HashMap makeJsonPUSH(XPMessageData data) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("Action", "PUSH");
        map.put("TopicType", data.getTopicType());
        map.put("TopicId", data.getTopicId());
        map.put("Message", data.getFields());
        return map;
    }

    /**
     * Byte fields are decoded with new String(byte[]), which uses the platform default charset,
     * not UTF-8 as the runtime frames do.
     */
    public HashMap makeJsonRELI(XPMessageData data) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("Action", "RELI");
        map.put("TopicType", data.getTopicType());
        map.put("TopicId", data.getTopicId());
        map.put("MessageID", data.getMessageId());
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < data.getByteFields().size(); i++) {
            list.add(new String(data.getByteFields().get(i)));
        }
        map.put("Message", list);
        return map;
    }

    public HashMap makeJsonURCV(XPMessageData data) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("Action", "URCV");
        map.put("TopicType", data.getTopicType());
        map.put("TopicId", data.getTopicId());
        map.put("MessageID", data.getMessageId());
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < data.getByteFields().size(); i++) {
            list.add(new String(data.getByteFields().get(i)));
        }

        map.put("Message", list);
        return map;
    }

    @Override
    public void sendJsonMessage(Channel channel, HashMap<String, Object> map) {
        ObjectMapper mapper = new ObjectMapper();
        SockJsMessage jsMessage = null;
        try {
            jsMessage = new SockJsMessage(mapper.writeValueAsString(map));
            Frame f = Frame.messageFrame(jsMessage);
            channel.writeAndFlush(f);
        } catch (JsonGenerationException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured JsonGenerationException." + e);
        } catch (JsonMappingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured JsonMappingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        }
    }

    @Override
    public void sendCloseMessage(Channel channel) {
        // Close code 1000 is the WebSocket normal-closure code; the reason text goes out with it.
        Frame f = Frame.closeFrame(1000, "Go away!");
        channel.writeAndFlush(f);
    }

    /**
     * The SocketChannel-based interface methods have empty bodies; all traffic in this class goes
     * through the Channel-based methods.
     */
    @Override
    public void analyze(SelectionKey selectionKey, SocketChannel socketChannel) throws IOException, ProtocolMismatchException,
            MessageSendException, AnalyzeProcessException, ConnectionClosedException {
    }

    @Override
    public void analyze(SocketChannel socketChannel) throws IOException, ProtocolMismatchException,
            MessageSendException, AnalyzeProcessException, ConnectionClosedException {
    }

    @Override
    public void write(SocketChannel socketChannel, String message) throws MessageSendException {
    }

    @Override
    public void sendMessage(SocketChannel socketChannel, Object message) throws MessageSendException {
    }

    @Override
    public void sendReliabiltyMessage(SocketChannel socketChannel, Object message) throws MessageSendException {
    }

    /**
     * @return the repositoryServiceName
     */
    public ServiceName getRepositoryServiceName() {
        return repositoryServiceName;
    }

    /**
     * @param repositoryServiceName the repositoryServiceName to set
     */
    public void setRepositoryServiceName(ServiceName repositoryServiceName) {
        this.repositoryServiceName = repositoryServiceName;
    }

    /**
     * @return the repositoryService
     */
    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    /**
     * @param repositoryService the repositoryService to set
     */
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Builds the 6-byte header: 0, 3, then the 4-byte body length.
     */
    public byte[] makeLengthFormat (int bodySize ) {
    
        // Header bytes 0 and 3 are fixed, and the four length bytes follow in the order IntToByte
        // returns them. For example, a 1-byte body gives a 7-byte frame.
        byte[] sizeBytes = ConversionVersion2.IntToByte(bodySize);
        byte[] byteHead = new byte[] {0, 3, sizeBytes[0], sizeBytes[1], sizeBytes[2], sizeBytes[3]};
          
        return byteHead;
    }
    
    
    /**
     * send BYEC
     */
    public void runtimeSendBYEC (Channel channel) {
        // The body is the four ASCII bytes of BYEC plus one terminator, 5 bytes, so the frame is
        // 11 bytes.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.BYEC.name().getBytes("utf-8"));
            // terminator byte 0xFF
            byteArrayOutputStream.write(Constants.TERMINATOR);

            byte[] messageBody = byteArrayOutputStream.toByteArray();
            byte[] length = makeLengthFormat(messageBody.length);
            // 순서대로 합치기
            byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);
            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            } 
        }
    }
    
    /**
     * send KEEP
     */
    public void runtimeSendKEEP (Channel channel) {
        // The body is the terminator alone, 1 byte, making the 7-byte frame that sendKeepOkRuntime
        // produces.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // terminator byte 0xFF
        byteArrayOutputStream.write(Constants.TERMINATOR);

        byte[] messageBody = byteArrayOutputStream.toByteArray();;
        byte[] length = makeLengthFormat(messageBody.length);
        // 순서대로 합치기
        byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
        ByteBuf sendData = Unpooled.buffer(pushmessage.length);
        sendData.writeBytes(pushmessage);
        channel.writeAndFlush(sendData);
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        }
    }
    
    /**
     * send PUSH 
     */
    public void runtimeSendPUSH (Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.PUSH.name().getBytes("utf-8"));
            List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
            for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
                // getBytes("utf-8") makes the length count bytes, not characters; a non-ASCII
                // character adds 2 to 4 bytes to the header value.
                byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
                if(UserIdtopicTypeId.size()-1 != i) {
                    // separator byte between fields
                    byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                }
            }
            // terminator byte 0xFF
            byteArrayOutputStream.write(Constants.TERMINATOR);

            byte[] messageBody = byteArrayOutputStream.toByteArray();;
            byte[] length = makeLengthFormat(messageBody.length);
            // 순서대로 합치기
            byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);
            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }
    
    
    



	/**
	 * Same layout as PUSH; the fields come from sendReliRuntime as MessageID, TopicType, TopicId,
	 * then the lines.
	 */
	public void runtimeSendRELI(Channel channel, XPMessage message) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.RELI.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(Constants.TERMINATOR);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."+e);
			}
		}
	}

	/**
	 * Same body layout as RELI under the URCV name. Separators go only between fields, so n fields
	 * add n-1 separator bytes.
	 */
	public void runtimeSendURCV(Channel channel, XPMessage message) {
	
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.URCV.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(Constants.TERMINATOR);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."+e);
			}
		}
	
	}

	/**
	 * Used for the REQD replies, whose fields may be a flat run of type and id values from
	 * sendReqdOkRuntime.
	 */
	public void runtimeSendREQD(Channel channel, XPMessage message) {
	
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.REQD.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(Constants.TERMINATOR);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."+e);
			}
		}
	
	}

	/**
	 * RECT replies are short: OK, project and message id, or code, message and message id.
	 */
	public void runtimeSendRECT(Channel channel, XPMessage message) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.RECT.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(Constants.TERMINATOR);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."+e);
			}
		}
	}

	/**
	 * Example: fields [R, S] give a body of 4 action bytes, then R, one separator, S, and one
	 * terminator, so the length is 6 plus the bytes of R and S.
	 */
	public void runtimeSendAUTH(Channel channel, XPMessage message) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.AUTH.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(Constants.TERMINATOR);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."+e);
			}
		}
	
	}

	/**
	 * With an empty field list the loop writes nothing, and the body is just ADDF plus the
	 * terminator.
	 */
	public void runtimeSendADDF(Channel channel, XPMessage message) {
	
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.ADDF.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(Constants.TERMINATOR);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : "
				+ "UnsupportedEncodingException Exception."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."
					+e);
			}
		}
	
	}

	/**
	 * Same layout as ADDF, under the DELF name.
	 */
	public void runtimeSendDELF(Channel channel, XPMessage message) {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.DELF.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(Constants.TERMINATOR);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."+e);
			}
		}
	
	}



    public void runtimeSendADUI(Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.ADUI.name().getBytes("utf-8"));
            List<String> fields = message.getDatas().get(0).getFields();
            // ProtocolData 리스트의 각 필드를 필드 구분자(17)로 분리하여 Body String 만들기
            for (int i = 0; i < fields.size(); i++) {
                byteArrayOutputStream.write(fields.get(i).getBytes("utf-8"));
                if (fields.size() - 1 != i) {
                    byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                } else {
                    break;
                }
            }
            // 마지막 ProtocolData 뒤에는 레코드 종료 구분자를 붙여라
            byteArrayOutputStream.write(Constants.TERMINATOR);

            // PushMessage Body 만들기
            byte[] messageBody = byteArrayOutputStream.toByteArray();

            // Body의 Length값 구하기
            byte[] messageBodyLength = this.makeLengthFormat(messageBody.length);

            // PushMessage Body의 앞에 Length붙여라
            byte[] pushmessage = ByteArrayUtil.attach(messageBodyLength, messageBody);

            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);

            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }

    /**
     * Identical to ADUI apart from the action name.
     */
    public void runtimeSendUNUI(Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.UNUI.name().getBytes("utf-8"));
            List<String> fields = message.getDatas().get(0).getFields();
            // ProtocolData 리스트의 각 필드를 필드 구분자(17)로 분리하여 Body String 만들기
            for (int i = 0; i < fields.size(); i++) {
                byteArrayOutputStream.write(fields.get(i).getBytes("utf-8"));
                if (fields.size() - 1 != i) {
                    byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                } else {
                    break;
                }
            }
            // 마지막 ProtocolData 뒤에는 레코드 종료 구분자를 붙여라
            byteArrayOutputStream.write(Constants.TERMINATOR);

            // PushMessage Body 만들기
            byte[] messageBody = byteArrayOutputStream.toByteArray();

            // Body의 Length값 구하기
            byte[] messageBodyLength = this.makeLengthFormat(messageBody.length);

            // PushMessage Body의 앞에 Length붙여라
            byte[] pushmessage = ByteArrayUtil.attach(messageBodyLength, messageBody);

            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);

            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }

    /**
     * Writes several rows from several data entries. The first entry contributes fields 0..4 once,
     * each entry then adds fields 5..7, rows are split by the row separator, and the last row ends
     * with the terminator. A non-OK first entry writes six fields and stops.
     */
    public void runtimeSendMSGC(Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.MSGC.name().getBytes("utf-8"));
            // ProtocolData 리스트의 각 필드를 필드 구분자(17)로 분리하여 Body String 만들기
            List<String> fields;

            // Example with two OK rows: OK,P,U,T,I,t1,i1,c1 row-sep t2,i2,c2 term, where commas
            // stand for column separators.
            for (int j = 0, sizeJ = message.getDatas().size(); j < sizeJ; j++) {
                fields = message.getDatas().get(j).getFields();

                if (j == 0) {
                    // 첫 번째 데이터가 OK가 아니면 앞의 여섯 필드만 쓰고 끝낸다.
                    if (!fields.get(0).equals("OK")) {
                        byteArrayOutputStream.write(fields.get(0).getBytes("utf-8"));
                        byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                        byteArrayOutputStream.write(fields.get(1).getBytes("utf-8"));
                        byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                        byteArrayOutputStream.write(fields.get(2).getBytes("utf-8"));
                        byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                        byteArrayOutputStream.write(fields.get(3).getBytes("utf-8"));
                        byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                        byteArrayOutputStream.write(fields.get(4).getBytes("utf-8"));
                        byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                        byteArrayOutputStream.write(fields.get(5).getBytes("utf-8"));
                        byteArrayOutputStream.write(255);

                        break;
                    } else {
                        byteArrayOutputStream.write(fields.get(0).getBytes("utf-8"));
                        byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                        byteArrayOutputStream.write(fields.get(1).getBytes("utf-8"));
                        byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                        byteArrayOutputStream.write(fields.get(2).getBytes("utf-8"));
                        byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                        byteArrayOutputStream.write(fields.get(3).getBytes("utf-8"));
                        byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                        byteArrayOutputStream.write(fields.get(4).getBytes("utf-8"));
                        byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                    }
                }

                // For the first entry these three fields follow the header fields; for later
                // entries they are all that is written.
                byteArrayOutputStream.write(fields.get(5).getBytes("utf-8"));
                byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                byteArrayOutputStream.write(fields.get(6).getBytes("utf-8"));
                byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                byteArrayOutputStream.write(fields.get(7).getBytes("utf-8"));

                if (j == sizeJ - 1) {
                    byteArrayOutputStream.write(Constants.TERMINATOR);
                } else {
                    byteArrayOutputStream.write(Constants.ROW_SEPARATOR);
                }
            }

            // PushMessage Body 만들기
            byte[] messageBody = byteArrayOutputStream.toByteArray();

            // Body의 Length값 구하기
            byte[] messageBodyLength = this.makeLengthFormat(messageBody.length);

            // PushMessage Body의 앞에 Length붙여라
            byte[] pushmessage = ByteArrayUtil.attach(messageBodyLength, messageBody);

            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);

            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }

    /**
     * An OK body is OK, project and user, then type and id pairs. A failure body is code, message,
     * project and user. Both read the project and user from the data, so those must be set.
     */
    public void runtimeSendRTID(Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.RTID.name().getBytes("utf-8"));
            // ProtocolData 리스트의 각 필드를 필드 구분자(17)로 분리하여 Body String 만들기
            List<String> fields;
            // messageData and the field list come from the same first entry.
            XPMessageData messageData = message.getDatas().get(0);
            fields = message.getDatas().get(0).getFields();
            if (fields.get(0).equals("OK")) {
                byteArrayOutputStream.write(fields.get(0).getBytes("utf-8"));
                byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                byteArrayOutputStream.write(messageData.getProjectID().getBytes("utf-8"));
                byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                // Fields are indexed from 1 after OK, so odd indexes hold types and even indexes
                // hold ids.
                byteArrayOutputStream.write(messageData.getUserId().getBytes("utf-8"));

                // 결과 필드만 있으면 바로 레코드를 끝낸다
                if (fields.size() == 1) {
                    byteArrayOutputStream.write(Constants.TERMINATOR);
                } else {
                    byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                    for (int i = 1; i < fields.size(); i++) {
                        byteArrayOutputStream.write(fields.get(i).getBytes("utf-8"));
                        // An even index closes a pair. Example: OK, T1, a, T2, b ends with a row
                        // separator after a and the terminator after b.
                        if (i % 2 == 0) {
                            if (i == fields.size() - 1) {
                                byteArrayOutputStream.write(Constants.TERMINATOR);
                            } else {
                                byteArrayOutputStream.write(Constants.ROW_SEPARATOR);
                            }
                        } else {
                            // 홀수 번째인 경우 필드 구분자
                            byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                        }
                    }
                }
            } else {
                // The non-OK path writes code and message from the fields, then project and user
                // from the data, ignoring any further fields.
                byteArrayOutputStream.write(fields.get(0).getBytes("utf-8"));
                byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                byteArrayOutputStream.write(fields.get(1).getBytes("utf-8"));
                byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                byteArrayOutputStream.write(messageData.getProjectID().getBytes("utf-8"));
                byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);

                byteArrayOutputStream.write(messageData.getUserId().getBytes("utf-8"));

                byteArrayOutputStream.write(Constants.TERMINATOR);
            }

            // PushMessage Body 만들기
            byte[] messageBody = byteArrayOutputStream.toByteArray();

            // Body의 Length값 구하기
            byte[] messageBodyLength = this.makeLengthFormat(messageBody.length);

            // PushMessage Body의 앞에 Length붙여라
            byte[] pushmessage = ByteArrayUtil.attach(messageBodyLength, messageBody);

            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);

            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }

    /**
     * RGST replies carry result, project, bundle, user and token, or the same with an error
     * message after the code.
     */
    public void runtimeSendRGST(Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.RGST.name().getBytes("utf-8"));
            List<String> fields;
            fields = message.getDatas().get(0).getFields();
            for (int i = 0; i < fields.size(); i++) {
                byteArrayOutputStream.write(fields.get(i).getBytes("utf-8"));
                if (fields.size() - 1 != i) {
                    byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                } else {
                    break;
                }
            }
            // 마지막 ProtocolData 뒤에는 레코드 종료 구분자를 붙여라
            byteArrayOutputStream.write(Constants.TERMINATOR);

            // PushMessage Body 만들기
            byte[] messageBody = byteArrayOutputStream.toByteArray();

            // Body의 Length값 구하기
            byte[] messageBodyLength = this.makeLengthFormat(messageBody.length);

            // PushMessage Body의 앞에 Length붙여라
            byte[] pushmessage = ByteArrayUtil.attach(messageBodyLength, messageBody);

            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);

            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }

    /**
     * Same field layout as RGST, under the UNRG name.
     */
    public void runtimeSendUNRG(Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.UNRG.name().getBytes("utf-8"));

            List<String> fields = message.getDatas().get(0).getFields();
            // ProtocolData 리스트의 각 필드를 필드 구분자(17)로 분리하여 Body String 만들기
            for (int i = 0; i < fields.size(); i++) {
                byteArrayOutputStream.write(fields.get(i).getBytes("utf-8"));
                if (fields.size() - 1 != i) {
                    byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                } else {
                    break;
                }
            }
            // 마지막 ProtocolData 뒤에는 레코드 종료 구분자를 붙여라
            byteArrayOutputStream.write(Constants.TERMINATOR);

            // PushMessage Body 만들기
            byte[] messageBody = byteArrayOutputStream.toByteArray();

            // Body의 Length값 구하기
            byte[] messageBodyLength = this.makeLengthFormat(messageBody.length);

            // PushMessage Body의 앞에 Length붙여라
            byte[] pushmessage = ByteArrayUtil.attach(messageBodyLength, messageBody);

            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);

            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }

    @Override
    public void runtimeSend(Channel channel, XPMessage msg) {
        if (msg instanceof XPMessage) {
            XPMessage message = msg;

            if (message.getAction() == Constants.Action.BYEC) {
                runtimeSendBYEC(channel);
            }

            if (message.getAction() == Constants.Action.KEEP) {
                runtimeSendKEEP(channel);
            }

            if (message.getAction() == Constants.Action.PUSH) {
                runtimeSendPUSH(channel, message);
            }

            if (message.getAction() == Constants.Action.RELI) {
                runtimeSendRELI(channel, message);
            }

            if (message.getAction() == Constants.Action.URCV) {
                runtimeSendURCV(channel, message);
            }

            if (message.getAction() == Constants.Action.REQD) {
                runtimeSendREQD(channel, message);
            }

            if (message.getAction() == Constants.Action.RECT) {
                runtimeSendRECT(channel, message);
            }

            if (message.getAction() == Constants.Action.AUTH) {
                runtimeSendAUTH(channel, message);
            }

            if (message.getAction() == Constants.Action.ADDF) {
                runtimeSendADDF(channel, message);
            }

            if (message.getAction() == Constants.Action.DELF) {
                runtimeSendDELF(channel, message);
            }

            if (msg.getAction() == Constants.Action.ADUI) {
                runtimeSendADUI(channel, message);
            }

            if (msg.getAction() == Constants.Action.UNUI) {
                runtimeSendUNUI(channel, message);
            }

            if (msg.getAction() == Constants.Action.MSGC) {
                runtimeSendMSGC(channel, message);
            }

            if (msg.getAction() == Constants.Action.RTID) {
                runtimeSendRTID(channel, message);
            }

            if (msg.getAction() == Constants.Action.RGST) {
                runtimeSendRGST(channel, message);
            }

            if (msg.getAction() == Constants.Action.UNRG) {
                runtimeSendUNRG(channel, message);
            }
        }

        // ReferenceCountUtil.release has an effect only when the message implements Netty's
        // ReferenceCounted; otherwise it returns false and does nothing.
        ReferenceCountUtil.release(msg);
    }

}

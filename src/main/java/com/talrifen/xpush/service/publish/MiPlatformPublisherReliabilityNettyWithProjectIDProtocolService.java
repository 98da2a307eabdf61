package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.publish.PublishDifferentProtocol;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.TobePublishContainerFactoryService;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.service.connection.ConnectionManagerService;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.RepositoryService;
import io.netty.channel.Channel;
import java.io.IOException;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService extends ServiceBase implements PublishProtocol, PublishDifferentProtocol{

	private static final long serialVersionUID = 3498368319894562929L;

	private final String MANAGER_NAME = "PushServer";

	// TobePublishContainerFactory
	private final String PUBLISH_CONTAINER_FACTORY = "PublishContainerFactory";

	private ServiceName authenticatorServiceName;

	private Authenticator authenticator;

	/**
	 * -1 means no keep-alive value has been configured.
	 */
	private long keepAlive = -1;

	private String companyCode;


	private IOUtil ioUtil;

	private ProtocolUser protocolUser;

	private TobePublishContainerFactoryService containerFactoryService = null;
	
	private ServiceName connectionManagerServiceName = null;
	private ConnectionManagerService connectionManagerService = null;

	private ServiceName updateMsgQueueServiceName = null;
	private RepositoryQueueService updateMsgQueueService = null;
	private ServiceName selectMsgQueueServiceName = null;
	private RepositoryQueueService selectMsgQueueService = null;

	private boolean autoInsertTopic;
	private boolean userRegister;
	/**
	 * Starts as append. AUTO_INSERT_TOPIC_REPLACE is the other defined mode.
	 */
	private String autoInsertTopicMode = AUTO_INSERT_TOPIC_APPEND;
	private ServiceName insertTopicMsgQueueServiceName = null;
	private RepositoryQueueService insertTopicMsgQueue = null;

	private ServiceName DbcpServiceName = null;
	private DBCPService dbcpService = null;
	
	private ServiceName repositoryServiceName=null;
	private RepositoryService repositoryService=null;

	public static final String AUTO_INSERT_TOPIC_APPEND = "append";
	
	public static final String AUTO_INSERT_TOPIC_REPLACE = "replace";

	protected int bufferingMaxDelay = -1;
	protected int bufferingMaxCount = -1;
	private static final int BUFFERING_DELAY_LOW_LIMIT = 100; //ms
	private static final int BUFFERING_DELAY_HIGH_LIMIT = 1000; //ms
	private static final int BUFFERING_COUNT_HIGH_LIMIT = 100;
	private BufferingFlushThread bufferingFlushThread; //만약 설정 안할 시에는 null이다.

	/**
	 * Milliseconds, reported through getTimeOut. It defaults to 30000.
	 */
	private int timeOut = 30000;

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

	public String getCompanyCode(String code) {
		return companyCode;
	}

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
	
	private boolean usedACKN = true;

	public void setUsedACKN(boolean usedACKN) {
		this.usedACKN = usedACKN;
	}
	
	public boolean getUsedACKN() {
		return usedACKN;
	}
	
	private boolean usedURCV = false;

	public void setUsedURCV(boolean usedURCV) {
		this.usedURCV = usedURCV;
	}
	
	public boolean getUsedURCV() {
		return usedURCV;
	}
	
	/**
	 * Values of zero or below are ignored and keep the default of -1, which leaves buffering off.
	 * Positive values are clamped to 100..1000 ms, so 50 becomes 100 and 5000 becomes 1000.
	 */
	public void setBufferingMaxDelay(int bufferingMaxDelay) {
		if (bufferingMaxDelay <= 0) {
			return;
		}
		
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
	
	/**
	 * Values of zero or below are ignored and keep -1. Larger values are capped at 100, so 250
	 * becomes 100. There is no lower clamp, so 1 is accepted.
	 */
	public void setBufferingMaxCount(int bufferingMaxCount) {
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
	 * Periodically flushes the servant buffers held by containerFactoryService. It reads the outer
	 * bufferingMaxDelay on every loop, so it relies on startService having looked up
	 * containerFactoryService before start().
	 */
	public class BufferingFlushThread extends Thread {
		private boolean isRunning = true;
		public void stopRunning() {
			isRunning = false;
		}
		@Override
		public void run() {
			// Guard for a delay still at the -1 default. startService only starts this thread when
			// the delay is positive.
			if (bufferingMaxDelay < 0) {
				return;
			}
			// An interrupt only cuts the current sleep short. The loop keeps going until
			// stopRunning or stopService clears isRunning.
			while (isRunning) {
				try {
					containerFactoryService.flushServantBuffer();
					sleep(bufferingMaxDelay);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public void startService() throws Exception {
		// A new IOUtil is created on every start. Separator and zero-read settings made through
		// the setters therefore apply to the current instance only and are not carried across a
		// restart.
		ioUtil = new IOUtil();
		
		// The authenticator is the only mandatory dependency. The queue, DBCP, repository and
		// connection manager services are looked up only when named, and otherwise stay null.
		if (authenticatorServiceName == null) {
			throw new IllegalArgumentException(
					"AuthenticatorServiceName must be specified.");
		} else {
			authenticator = (Authenticator) ServiceManagerFactory
					.getServiceObject(authenticatorServiceName);
		}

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
		
		// Looked up under the fixed name PushServer/PublishContainerFactory. This must happen
		// before the flush thread starts, because the thread calls it right away.
		containerFactoryService = (TobePublishContainerFactoryService) ServiceManagerFactory
				.getServiceObject(new ServiceName(MANAGER_NAME,
						PUBLISH_CONTAINER_FACTORY));
		
		// Buffering needs both limits set to positive values. If either is missing, no thread is
		// created and bufferingFlushThread stays null.
		if (bufferingMaxDelay > 0 && bufferingMaxCount > 0) {
			bufferingFlushThread = new BufferingFlushThread();
			bufferingFlushThread.start();
		}
		
		if (connectionManagerServiceName != null) {
			connectionManagerService = (ConnectionManagerService) ServiceManagerFactory.getServiceObject(connectionManagerServiceName);
		}

		logger.info("MiPlatformPublisherReliabilityNettyWithProjectIDProtocol Service is started (Version 3)");
	}

	@Override
	public void stopService() throws Exception {
		// Only clears the flag. The thread is neither interrupted nor joined, so a flush already
		// in progress still completes.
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
	 * Servants are looked up by the channel's remote address string. This is the same key doAction
	 * passes to ejectServant. The result is cast to MiPlatformPublisherServant2, so a servant of
	 * any other type here throws ClassCastException.
	 */
	protected boolean closing(Channel ch) {
		String servantId = ch.remoteAddress().toString();
		if (servantId == null) {
			return false;
		}
		
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(servantId);
		// A channel with no registered servant is treated as not closing.
		if (servant == null) {
			return false;
		}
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
					// A protocol version error is reported to the client before the close. If that
					// send fails, it is only logged and the channel is still closed.
					sendAuthFailJson(ch, Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING);
				} catch (MessageSendException e1) {
					logger.warn("publisher("+ch.remoteAddress()
							.toString() + ") : AuthFailMessageSendException, e="+e1);
				}
				// Protocol별 인증 실패 메세지를 전송 후 channel close
				ch.close();
			} catch (MessageSendException e) {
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
				// When autoInsertTopic is on, ADDF is routed through the insert-and-subscribe path
				// instead of a plain subscribe.
				if( autoInsertTopic == true) {
					doInsertTopicAndSubsribe(msg, ch);
				} else {
					doSubscribeAction(msg, ch);
				}
			} catch (ProtocolMismatchException e) {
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
				// With usedACKN off, ACKN messages are accepted and silently dropped, and no error
				// is raised.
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
				// ADUI, UNUI, MSGC and RTID all go to the same handler, which receives the message
				// with its action.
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
				// Unlike the other actions, a failure here only prints the stack trace. The
				// servant is neither ejected nor closed.
				doInsertTopicAndSubsribe(msg, ch);
			} catch (AnalyzeProcessException e) {				
				e.printStackTrace();
			} catch (MessageSendException e) {
				
				e.printStackTrace();
			} 
		}  else if (action.equals("RGST")) {
			try {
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
			// Unknown actions are only logged. The channel stays open and nothing is sent back.
			logger.warn("doAction() bad Action:" + action);
		}
	}
}

/*
 * Serves publisher socket connections. The analyze methods read one framed XPMessage from a
 * SocketChannel with a timeout, decode it, and dispatch on the header action to handlers for
 * authentication, device registration, topic subscription, keep-alive, data requests and delivery
 * receipts. AUTH creates a MiPlatformPublisherServant2 under the channel's session ID and enters
 * it into the ProtocolUser, and later actions find it by that same ID. Failures other than a
 * malformed header eject the servant. Replies are built as XPMessage objects, serialized per
 * action by toByteBuffer and written by sendMessage, and most reply helpers hold the channel's
 * lock while writing. Collaborators are resolved by name in startService, so the name setters must
 * run before start, and an optional thread periodically flushes servant buffers.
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
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.RepositoryService;
import com.talrifen.xpush.service.repository.job.sql.QuerySet;

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiPlatformPublisherReliabilityProtocolService extends ServiceBase implements PublishProtocol
{
	/**
	 * Manager name paired with PUBLISH_CONTAINER_FACTORY in startService to look up the container
	 * factory whose servant buffers the flush thread empties.
	 */
	private final String MANAGER_NAME = "PushServer";
	private final String LOG_SERVICE_NAME = "Log";
	private final String PUBLISH_CONTAINER_FACTORY = "PublishContainerFactory";

	/**
	 * Required: startService throws IllegalArgumentException when this is null, because every AUTH
	 * needs the authenticator it resolves to.
	 */
	private ServiceName authenticatorServiceName;
	private Authenticator authenticator;
	/**
	 * Handed to each new servant at authentication; -1 is the default when setKeepAlive is never
	 * called.
	 */
	private long keepAlive = -1L;
	private String companyCode;
	/**
	 * Derives session IDs and printable IP strings from channels, and holds the separator and
	 * zero-read settings that the delegating setters near the end change.
	 */
	private IOUtil ioUtil = new IOUtil();
	private ProtocolUser protocolUser;
	/**
	 * Looked up unconditionally in startService; its only user is BufferingFlushThread, which
	 * calls flushServantBuffer on it.
	 */
	private TobePublishContainerFactoryService containerFactoryService = null;
	private ServiceName updateMsgQueueServiceName = null;
	/**
	 * Receives RECT and ACKN payloads as PublishableMessage; it is resolved only when
	 * updateMsgQueueServiceName is set and otherwise stays null.
	 */
	private RepositoryQueueService updateMsgQueueService = null;
	private ServiceName selectMsgQueueServiceName = null;
	/**
	 * Receives REQD payloads; doRequestDataAction checks it for null and answers with a REQD
	 * failure in that case.
	 */
	private RepositoryQueueService selectMsgQueueService = null;
	/**
	 * When true, ADDF is routed through the insert-topic queue (doInsertTopicAndSubsribe) instead
	 * of the in-memory subscription in doSubscribeAction.
	 */
	private boolean autoInsertTopic;
	/**
	 * Gates ADUI and UNUI: when false, analyze answers them at once with a failure reply carrying
	 * ADUI_CONF_REGISTER or UNUI_CONF_REGISTER and queues nothing.
	 */
	private boolean userRegister;
	/**
	 * setAutoInsertTopicMode only accepts the two constants declared below; any other value is
	 * logged and the current mode is kept.
	 */
	private String autoInsertTopicMode = AUTO_INSERT_TOPIC_APPEND;
	private ServiceName insertTopicMsgQueueServiceName = null;
	/**
	 * Queue that doInsertTopicAndSubsribe offers ADDF (with autoInsertTopic), ADUI, UNUI and MSGC
	 * requests to.
	 */
	private RepositoryQueueService insertTopicMsgQueue = null;
	private ServiceName DbcpServiceName = null;
	/**
	 * JDBC connection source for RGST and UNRG; each handler borrows one connection per request
	 * and closes it in finally.
	 */
	private DBCPService dbcpService = null;
	private ServiceName repositoryServiceName = null;
	/**
	 * Supplies the QuerySet whose registerDevice and updateDeviceInfo calls perform the
	 * device-table writes.
	 */
	private RepositoryService repositoryService = null;

	// topic auto insert option
	public static final String  AUTO_INSERT_TOPIC_APPEND  = "append";
	public static final String  AUTO_INSERT_TOPIC_REPLACE = "replace";

	// published message buffering option
	protected int    bufferingMaxDelay;
	protected int    bufferingMaxCount;
	/**
	 * Created and started only in startService, and only when buffering is enabled; stopService
	 * clears its running flag.
	 */
	private   BufferingFlushThread bufferingFlushThread;
	/**
	 * Clamping bounds used by the buffering setters: delay is held within 100..1000 ms and count
	 * is capped at 100.
	 */
	private   static final int BUFFERING_DELAY_LOW_LIMIT   = 100;
	private   static final int BUFFERING_DELAY_HIGH_LIMIT  = 1000;
	private   static final int BUFFERING_COUNT_HIGH_LIMIT  = 100;

	/**
	 * Milliseconds passed to every read and write on the channel; a read or write returning 0
	 * within it is treated as a timeout.
	 */
	private int timeOut = 30000;

	private Logger logger = LoggerFactory.getLogger(getClass());

	{
		// Instance initializer sets the disabled sentinel before any setter runs, so an
		// unconfigured service never starts the flush thread.
		bufferingMaxDelay = -1;
		bufferingMaxCount = -1;
	}
	/**
	 * Resolves collaborators through ServiceManagerFactory. The authenticator is mandatory, and
	 * each optional queue, the DBCP and the repository service is fetched only if its name was
	 * set, otherwise its field stays null. The container factory is always fetched under the fixed
	 * manager and service names.
	 */
	@Override
	public void startService() throws Exception
	{
		// ioUtil already has a field initializer; this guard only matters if something cleared it
		// before start.
		if (ioUtil == null) ioUtil = new IOUtil();

		if (this.authenticatorServiceName == null) {
			throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");
		}
		this.authenticator = (Authenticator)ServiceManagerFactory.getServiceObject(this.authenticatorServiceName);

		if(updateMsgQueueServiceName != null) {
			updateMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(updateMsgQueueServiceName);
		}
		if(selectMsgQueueServiceName != null) {
			selectMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(selectMsgQueueServiceName);
		}
		if(insertTopicMsgQueueServiceName != null) {
			insertTopicMsgQueue = (RepositoryQueueService) ServiceManagerFactory.getServiceObject(insertTopicMsgQueueServiceName);
		}
		if(DbcpServiceName != null) {
			dbcpService = (DBCPService)ServiceManagerFactory.getServiceObject(DbcpServiceName);
		}
		if(repositoryServiceName != null) {
			repositoryService = (RepositoryService)ServiceManagerFactory.getServiceObject(repositoryServiceName);
		}

		containerFactoryService = (TobePublishContainerFactoryService)ServiceManagerFactory.getServiceObject(new ServiceName(MANAGER_NAME, PUBLISH_CONTAINER_FACTORY));

		// Both buffering values must be positive. For example, setBufferingMaxDelay(50) stores
		// 100, but with no count set the count stays -1, so no thread starts.
		if(bufferingMaxDelay > 0 && bufferingMaxCount > 0){
			bufferingFlushThread = new BufferingFlushThread();
			bufferingFlushThread.start();
		}
	}

	/**
	 * Only flips the flag; the thread is not interrupted, so it exits after finishing its current
	 * sleep, at most bufferingMaxDelay ms later.
	 */
	@Override
	public void stopService() throws Exception
	{
		if(bufferingFlushThread != null){
			bufferingFlushThread.isRunning = false;
		}
	}

	/**
	 * protocolUserのsetter。
	 */
	@Override
	public void setProtocolUser(ProtocolUser protocolUser){
		this.protocolUser = protocolUser;
	}

	/**
	 * protocolUserのgetter。
	 */
	public ProtocolUser getProtocolUser(){
		return this.protocolUser;
	}

	/**
	 * Returns false when the channel yields no session ID or no servant is registered, so
	 * unauthenticated channels are treated as open and still get processed.
	 */
	protected boolean closing(SocketChannel ch)
	{
		String servantId = ioUtil.createSessionID(ch);
		if (servantId == null) return false;

		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(servantId);
		if (servant == null) return false;

		// The servant's closing flag is an atomic boolean, so a close started on another thread is
		// seen here and the caller drops the incoming message.
		return servant.closing.get();
	}

	/**
	 * Entry point for channels without a selection key. It requires protocol version 2 and acts
	 * only on AUTH, RGST and UNRG; any other action is read, decoded and dropped without a reply.
	 */
	@Override
	public void analyze(SocketChannel socketChannel)
		throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	{
		if (closing(socketChannel)) {
			return;
		}
		String sessionId = this.ioUtil.createSessionID(socketChannel);
		XPMessage message = new XPMessage();
		try
		{
			// readMessage returning 0 means nothing complete arrived within timeOut; this is
			// reported as a protocol mismatch wrapping a timeout exception.
			if (message.readMessage(socketChannel, this.timeOut) == 0) {
				throw new ProtocolMismatchException("timeout", new XPMessageTimeoutException());
			}
			logger.debug("publisher(" + this.ioUtil.getIpInfo(socketChannel) + ") : action=" + message.getHeader().getActionString());
		}
		catch (XPMessageFormatException e)
		{
			// A malformed header gets a best-effort HEAD failure reply; a failure to send it is
			// ignored so the original format error is what propagates, and no ejection happens
			// here.
			try
			{
				sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
			}
			catch (MessageSendException e1) {
			}
			throw new ProtocolMismatchException(e);
		}
		catch (XPMessageEOFException e) {
			// End of stream means the peer closed, so the servant is ejected and the condition is
			// rethrown as a plain IOException.
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw new IOException("connection closed by remote");
		}
		catch (IOException e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (RuntimeException e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (Error e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		try
		{
			message.decompile();

			// Version 1 peers get the rejection through sendAuthFailVersion1, which writes with
			// XPMessage.writeMessage3 rather than toByteBuffer; any other wrong version gets the
			// normal AUTH failure. Both return without ejecting.
			if (message.getVersion() != 2) {
				if (message.getVersion() == 1)
					sendAuthFailVersion1(socketChannel, Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING);
				else {
					sendAuthFail(socketChannel, Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING);
				}

				this.logger.warn(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : Bad Version=").append(message.getVersion()).append("(").append(Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING).append(")").toString());
				return;
			}

			// Three independent checks; since the action is a single value, at most one handler
			// runs.
			if (message.getHeader().getAction() == Constants.Action.AUTH) {
				doAuthAction(message, socketChannel);
			}
			if (message.getHeader().getAction() == Constants.Action.RGST) {
				doRGSTAction(message, socketChannel);
			}
			if (message.getHeader().getAction() == Constants.Action.UNRG) {
				doUNRGAction(message, socketChannel);
			}
		}
		catch (IOException e)
		{
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (AnalyzeProcessException e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (RuntimeException e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (Error e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
	}

	/**
	 * Main entry for selector-driven channels. It stamps the receive time, reads one message while
	 * holding the channel's lock (the same lock the reply helpers take, so reads and replies on
	 * one channel do not interleave), then dispatches by action. This path has no version check.
	 */
	@Override
	public void analyze(SelectionKey selectionKey, SocketChannel socketChannel)
		throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	{
		if (closing(socketChannel)) {
			return;
		}
		String sessionId = this.ioUtil.createSessionID(socketChannel);
		XPMessage message = new XPMessage();
		message.setRecvTimeMilisec(System.currentTimeMillis());
		try
		{
			// Held only around the read; dispatch below runs outside it, and the reply helpers
			// take the lock again for each write.
			synchronized (socketChannel) {
				if (message.readMessage(socketChannel, this.timeOut) == 0) {
					throw new ProtocolMismatchException("timeout", new XPMessageTimeoutException());
				}
			}
			this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : action=").append(message.getHeader().getActionString()).toString());
		}
		catch (XPMessageFormatException e)
		{
			try
			{
				sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
			}
			catch (MessageSendException e1) {
			}
			throw new ProtocolMismatchException(e);
		}
		catch (XPMessageEOFException e) {
			// The user ID is null here when the connection never authenticated; it is only used in
			// the log line.
			String userID = findUserId(sessionId);
			this.logger.warn("[publisher] SessionID=" + this.ioUtil.getIpInfo(socketChannel) + ", UserId=" + userID + ", message=" + e.getMessage());
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw new IOException("connection closed by remote");
		}
		catch (IOException e) {
			String userID = findUserId(sessionId);
			this.logger.warn("[publisher] SessionID=" + this.ioUtil.getIpInfo(socketChannel) + ", UserId=" + userID + ", message=" + e.getMessage());
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (RuntimeException e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (Error e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		try
		{
			message.decompile();

			// AUTH through ACKN form one else-if chain; RGST, then UNRG/ADUI/UNUI/MSGC, are tested
			// afterwards as separate checks. Each action still matches at most one branch, and an
			// action matching none gets no reply.
			if (message.getHeader().getAction() == Constants.Action.AUTH) {
				doAuthAction(message, selectionKey, socketChannel);
			}
			else if (message.getHeader().getAction() == Constants.Action.ADDF)
			{
				// With auto insert on, the ADDF reply comes from the insert-topic pipeline only
				// when the offer fails; otherwise doSubscribeAction answers at once.
				if (this.autoInsertTopic) {
					doInsertTopicAndSubsribe(message, socketChannel);
				}
				else {
					doSubscribeAction(message, socketChannel);
				}
			}
			else if (message.getHeader().getAction() == Constants.Action.DELF) {
				doUnsubscribeAction(message, socketChannel);
			}
			else if (message.getHeader().getAction() == Constants.Action.BYEC) {
				doByeAction(socketChannel, selectionKey);
			}
			else if (message.getHeader().getAction() == Constants.Action.KEEP) {
				doKeepAliveAction(socketChannel);
			}
			else if (message.getHeader().getAction() == Constants.Action.REQD) {
				doRequestDataAction(message, socketChannel);
			}
			else if (message.getHeader().getAction() == Constants.Action.RECT) {
				doReceiptAction(message, socketChannel);
			}
			else if ((message.getHeader().getAction() == Constants.Action.ACKN) && (this.usedACKN)) {
				doAcknAction(message, socketChannel);
			}
			if (message.getHeader().getAction() == Constants.Action.RGST) {
				doRGSTAction(message, socketChannel);
			}
			if (message.getHeader().getAction() == Constants.Action.UNRG) {
				doUNRGAction(message, socketChannel);
			}
			else if (message.getHeader().getAction() == Constants.Action.ADUI) {
				if (this.userRegister) {
					doInsertTopicAndSubsribe(message, socketChannel);
				}
				else {
					// The requested field list is echoed back in the failure. The ADUI rejection
					// uses RESULT_H0_STRING, which makeRspADUI treats as non-OK and therefore
					// includes the reason field.
					XPMessageData messageData = message.getDatas().get(0);
					List<String> topicTypeIds = messageData.getFields();
					sendADUIFail(socketChannel, Constants.RESULT_H0_STRING, "ADUI_CONF_REGISTER", topicTypeIds);
				}
			}
			else if (message.getHeader().getAction() == Constants.Action.UNUI) {
				if (this.userRegister) {
					doInsertTopicAndSubsribe(message, socketChannel);
				}
				else {
					// The UNUI rejection goes through the three-argument helper, so its result is
					// RESULT_NG_STRING.
					XPMessageData messageData = message.getDatas().get(0);
					List<String> topicTypeIds = messageData.getFields();
					sendUNUIFail(socketChannel, "UNUI_CONF_REGISTER", topicTypeIds);
				}
			}
			else if (message.getHeader().getAction() == Constants.Action.MSGC) {
				doInsertTopicAndSubsribe(message, socketChannel);
			}
		}
		catch (IOException e)
		{
			// From here on every caught failure ejects the servant; the listed types are rethrown
			// so the caller sees them.
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (ProtocolMismatchException e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (MessageSendException e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (AnalyzeProcessException e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (RuntimeException e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (Error e) {
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
			throw e;
		}
		catch (Exception e) {
			// Any checked exception not listed above is logged with the user ID and ejects the
			// servant, but is swallowed, so analyze returns normally.
			String userID = findUserId(sessionId);
			this.logger.warn("[publisher] SessionID=" + this.ioUtil.getIpInfo(socketChannel) + ", UserId=" + userID + ", message=" + e.getMessage());
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
		}
		catch (Throwable e) {
			// Remaining Throwables are treated like the Exception case: logged, servant ejected,
			// not rethrown.
			String userID = findUserId(sessionId);
			this.logger.warn("[publisher] SessionID=" + this.ioUtil.getIpInfo(socketChannel) + ", UserId=" + userID + ", message=" + e.getMessage());
			this.protocolUser.ejectServant(sessionId, new StringBuilder().append("e=").append(e).toString());
		}
	}

	/**
	 * Used only to enrich warning logs; returns null when no servant is registered for the
	 * session.
	 */
	private String findUserId(String sessionId) {
		String userID = null;
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)this.protocolUser.findServant(sessionId);
		if (servant != null)
			userID = servant.getUserProfile().getId();
		return userID;
	}

	/**
	 * HEAD reply with two message entries, the NG result and the reason; serialized by the
	 * HEAD/AUTH case of toByteBuffer.
	 */
	protected void sendHeaderFail(SocketChannel socketChannel, String errorMessage)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.HEAD);
		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_NG_STRING);
		data.addMessage(errorMessage);
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * Registers a device for a user. The request record carries the user ID in its topic-type
	 * slot, the device token in its topic-id slot, and OS name and OS version as fields 0 and 1. A
	 * row already marked REGISTER='Y' is rejected with F1; an existing row with another value is
	 * flipped to 'Y'; a missing row is inserted through QuerySet.registerDevice, which must report
	 * exactly one row. An OK reply follows only when no branch returned early.
	 */
	protected void doRGSTAction(XPMessage message, SocketChannel socketChannel)
		throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException
	{
		this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : new client connection").toString());
		XPMessageData data = message.getDatas().get(0);

		// The record must hold exactly two message entries; otherwise the HEAD failure is sent and
		// the ProtocolMismatchException makes analyze eject the servant.
		if ((data == null) || (data.getMessages().size() != 2)) {
			sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
			throw new ProtocolMismatchException("Length of data record is illegal.");
		}

		String userId = data.getTopicType();
		String deviceToken =  data.getTopicId();
		this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : userId=").append(userId).append(", deviceToken=").append(deviceToken).toString());
		Connection dbCon = null;
		PreparedStatement query_select = null;
		PreparedStatement query_insert = null;
		PreparedStatement query_update = null;
		ResultSet rs = null;

		try
		{
			// The select by token and user pair decides the branch; the update statement below is
			// used only in the re-register case.
			String checkSql = "select REGISTER from t_mobile where DEVICE_TOKEN=? and USER_ID=?";
			String sql = "insert into t_mobile(USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE)  values(?, ?, ?, ?, 'Y', 'Y')";
			String updateSql = "update t_mobile set REGISTER='Y' where DEVICE_TOKEN=? and USER_ID=?";

			dbCon = this.dbcpService.getConnection();

			QuerySet querySet = this.repositoryService.getQuerySet();

			query_select = dbCon.prepareStatement(checkSql);

			query_select.setString(1, deviceToken);
			query_select.setString(2, userId);

			rs = query_select.executeQuery();

			// At most the first matching row is inspected; its REGISTER value chooses between the
			// rejection and the re-registration.
			if (rs.next())
			{
				String register = rs.getString("REGISTER");

				if ("Y".equals(register)) {
					this.logger.info(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : Registration is failed. (userId=").append(userId).append(", deviceToken=").append(deviceToken).append(") is already registered.").toString());
					sendRGSTFail(socketChannel, Constants.RESULT_F1_STRING, "ALREADY_REGISTERED_DEVICE", data);
					return ;
				}

				query_update = dbCon.prepareStatement(updateSql);
				query_update.setString(1, deviceToken);
				query_update.setString(2, userId);
				query_update.executeUpdate();

				// Commits only when the pooled connection is not in auto-commit mode; with
				// auto-commit on, the update is already durable.
				if (!dbCon.getAutoCommit()) {
					dbCon.commit();
				}

				this.logger.info(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : (userId=").append(userId).append(", deviceToken=").append(deviceToken).append(") is registered again.").toString());
			}
			else {
				// Fields 0 and 1 are read only for new devices; a request reaching this branch
				// with fewer fields throws, is caught by the Throwable handler, and gets
				// RESPONSE_RGST_FAIL_STRING.
				String os = data.getFields().get(0);
				String osversion = data.getFields().get(1);
				int updated = querySet.registerDevice(dbCon, userId, deviceToken, os, osversion);
				// Any count other than 1 counts as failure: the reply is F0 with DATABASE_ERROR
				// and nothing is committed here.
				if (updated != 1)
				{
					this.logger.error(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : (userId=").append(userId).append(", deviceToken=").append(deviceToken).append(") is not unique.").toString());
					sendRGSTFail(socketChannel, Constants.RESULT_F0_STRING, "DATABASE_ERROR", data);
					return ;
				}

				if (!dbCon.getAutoCommit()) {
					dbCon.commit();
				}

				this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : (userId=").append(userId).append(", deviceToken=").append(deviceToken).append(") is registered.").toString());
			}

			if (!dbCon.getAutoCommit())
				dbCon.commit();
		}
		catch (SQLException e)
		{
			this.logger.error(new StringBuilder().append("[MiPlatformPublisherReliabilityProtocolService] : Occured SQLException.").append(e).toString());
			sendRGSTFail(socketChannel, Constants.RESULT_F0_STRING, "DATABASE_ERROR", data);
			return ;
		}
		catch (Throwable e) {
			this.logger.error(new StringBuilder().append("[MiPlatformPublisherReliabilityProtocolService] : Occured Exception.").append(e).toString());
			sendRGSTFail(socketChannel, Constants.RESPONSE_RGST_FAIL_STRING, data);
			return ;
		}
		finally {
			// Releases the result set, then statements, then the connection; a close failure is
			// only logged and does not change the reply already chosen.
			try {
				if (rs != null) rs.close();
				if (query_select != null) { query_select.close(); query_select = null; }
				if (query_update != null) { query_update.close(); query_update = null; }
				if (query_insert != null) { query_insert.close(); query_insert = null; }
				if (dbCon != null) dbCon.close();
			} catch (SQLException e) {
				this.logger.error(new StringBuilder().append("[MiPlatformPublisherReliabilityProtocolService] : Occured Close SQLException.").append(e).toString());
			}
			catch (Throwable e) {
				this.logger.error(new StringBuilder().append("[MiPlatformPublisherReliabilityProtocolService] : Occured Close Throwable.").append(e).toString());
			}

		}

		// Reached only when the try block finished without returning, that is after a successful
		// re-registration or insert.
		sendRGSTOk(socketChannel, data);
		this.logger.info("[Publisher] SessionID=" + this.ioUtil.getIpInfo(socketChannel) + ", Action=" + message.getHeader().getActionString() + ", UserId=" + userId + ", DeviceToken=" + deviceToken);
	}

	/**
	 * Marks a device unregistered through QuerySet.updateDeviceInfo(connection, token, true); the
	 * user ID is read for logging and the reply echo only. Any exception, including one while
	 * closing the connection, sends the UNRG failure and returns, so OK is sent only after both
	 * the update and the close succeed.
	 */
	protected void doUNRGAction(XPMessage message, SocketChannel socketChannel)
			throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException
		{
			this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : new client connection").toString());
			XPMessageData data = message.getDatas().get(0);

			// Same two-entry record rule as RGST: violations get a HEAD failure and a
			// ProtocolMismatchException.
			if ((data == null) || (data.getMessages().size() != 2)) {
				sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
				throw new ProtocolMismatchException("Length of data record is illegal.");
			}

			String userId = data.getTopicType();
			String deviceToken = data.getTopicId();
			this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : userId=").append(userId).append(", deviceToken=").append(deviceToken).toString());
			Connection dbCon = null;
			String sql = "update t_mobile set REGISTER='N' where DEVICE_TOKEN=?";

			try
			{
				dbCon = this.dbcpService.getConnection();

				QuerySet querySet = this.repositoryService.getQuerySet();

				// The returned count is not checked, so a token that matches no row still gets an
				// OK reply.
				querySet.updateDeviceInfo(dbCon, deviceToken, true);
			}
			catch (SQLException e)
			{
				this.logger.error(new StringBuilder().append("[MiPlatformPublisherReliabilityProtocolService] : Occured SQLException.").append(e).toString());
				sendUNRGFail(socketChannel, Constants.RESPONSE_UNRG_FAIL_STRING, data);
				return ;
			}
			catch (Exception e) {
				this.logger.error(new StringBuilder().append("[MiPlatformPublisherReliabilityProtocolService] : Occured Exception.").append(e).toString());
				sendUNRGFail(socketChannel, Constants.RESPONSE_UNRG_FAIL_STRING, data);
				return ;
			}
			finally {
				try {
					if (dbCon != null && !dbCon.isClosed())
						dbCon.close();
				}
				catch (SQLException e) {
					this.logger.error(new StringBuilder().append("[MiPlatformPublisherReliabilityProtocolService] : Occured Close SQLException.").append(e).toString());
					sendUNRGFail(socketChannel, Constants.RESPONSE_UNRG_FAIL_STRING, data);
					return ;
				}
			}
			sendUNRGOk(socketChannel, data);
			this.logger.info("[Publisher] SessionID=" + this.ioUtil.getIpInfo(socketChannel) + ", Action=" + message.getHeader().getActionString() + ", UserId=" + userId + ", DeviceToken=" + deviceToken);
		}

	/**
	 * Authenticates with the two message entries as credentials. If a servant already exists for
	 * this session ID, authentication is skipped and AUTH OK is simply resent. Otherwise the
	 * authenticator's rejection or system error becomes an AUTH failure reply plus
	 * AnalyzeProcessException; on success a new servant is built with keepAlive and buffering
	 * settings and entered into the ProtocolUser, whose refusal is reported as CONNECTION_LIMITED.
	 */
	protected void doAuthAction(XPMessage message, SocketChannel socketChannel)
		throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException
	{
		this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : new client connection").toString());
		XPMessageData data = message.getDatas().get(0);

		if ((data == null) || (data.getMessages().size() != 2)) {
			sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
			throw new ProtocolMismatchException("Length of data record is illegal.");
		}
		String firstAuthToken = data.getMessages().get(0);
		String secondAuthToken = data.getMessages().get(1);
		String servantId = this.ioUtil.createSessionID(socketChannel);
		this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : id=").append(firstAuthToken).toString());

		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)this.protocolUser.findServant(servantId);
		if (servant == null)
		{
			UserProfile userProfile = null;
			try {
				userProfile = this.authenticator.authenticate(firstAuthToken.toString(), secondAuthToken.toString());
				// A null profile is only logged; servant creation still proceeds with it.
				if (userProfile == null)
					this.logger.warn(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : userProfile by authenticator is null").toString());
			}
			catch (AuthenticateException e) {
				this.logger.warn(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : auth failed. id=").append(firstAuthToken).toString());
				sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_FAIL_STRING);
				throw new AnalyzeProcessException(e);

			}
			catch (AuthenticateSystemException e) {
				this.logger.error(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : auth system error").toString(), e);
				sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
				throw new AnalyzeProcessException(e);
			}

			servant = new MiPlatformPublisherServant2(socketChannel, this.authenticator, userProfile, this.keepAlive);
			servant.setId(servantId);
			servant.setBufferingMaxDelay(this.bufferingMaxDelay);
			servant.setBufferingMaxCount(this.bufferingMaxCount);
			// entryServant returning false is reported as a full container; the
			// AnalyzeProcessException then makes analyze eject the session ID.
			if (!this.protocolUser.entryServant(servant)) {
				this.logger.warn("protocolUser : container is full");
				sendAuthFail(socketChannel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
				throw new AnalyzeProcessException(new StringBuilder().append("Could not entry : ").append(servantId).toString());
			}

			this.logger.debug(new StringBuilder().append("publisher(").append(servant.getAllIpInfo()).append(") : auth success").toString());
			this.logger.debug(new StringBuilder().append("publisher(").append(servant.getAllIpInfo()).append(") : channel created with servant Id ").append(servantId).toString());
		}

		// Runs for new and existing servants alike, before the OK reply is written.
		servant.getContainer().executeSelectorWakeup();
		// The OK reply carries the session ID the servant was registered under.
		sendAuthOk(socketChannel, new String(servantId));
		this.logger.info("[Publisher] SessionID=" + this.ioUtil.getIpInfo(socketChannel) + ", Action=" + message.getHeader().getActionString() + ", UserId=" + firstAuthToken);
	}

	/**
	 * Same steps as the two-argument overload; this is the variant called from the selection-key
	 * analyze path.
	 */
	protected void doAuthAction(XPMessage message, SelectionKey selectionKey, SocketChannel socketChannel)
		throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException
	{
		this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : new client connection").toString());
		XPMessageData data = message.getDatas().get(0);

		if ((data == null) || (data.getMessages().size() != 2)) {
			sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
			throw new ProtocolMismatchException("Length of data record is illegal.");
		}
		String firstAuthToken = data.getMessages().get(0);
		String secondAuthToken = data.getMessages().get(1);
		String servantId = this.ioUtil.createSessionID(socketChannel);
		this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : id=").append(firstAuthToken).toString());

		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)this.protocolUser.findServant(servantId);
		if (servant == null)
		{
			UserProfile userProfile = null;
			try {
				userProfile = this.authenticator.authenticate(firstAuthToken.toString(), secondAuthToken.toString());
				if (userProfile == null)
					this.logger.warn(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : userProfile by authenticator is null").toString());
			}
			catch (AuthenticateException e) {
				this.logger.warn(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : auth failed. id=").append(firstAuthToken).toString());
				sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_FAIL_STRING);
				throw new AnalyzeProcessException(e);

			}
			catch (AuthenticateSystemException e) {
				this.logger.error(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : auth system error").toString(), e);
				sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
				throw new AnalyzeProcessException(e);
			}

			servant = new MiPlatformPublisherServant2(socketChannel, this.authenticator, userProfile, this.keepAlive);
			servant.setId(servantId);
			servant.setBufferingMaxDelay(this.bufferingMaxDelay);
			servant.setBufferingMaxCount(this.bufferingMaxCount);
			if (!this.protocolUser.entryServant(servant)) {
				this.logger.warn("protocolUser : container is full");
				sendAuthFail(socketChannel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
				throw new AnalyzeProcessException(new StringBuilder().append("Could not entry : ").append(servantId).toString());
			}

			this.logger.debug(new StringBuilder().append("publisher(").append(servant.getAllIpInfo()).append(") : auth success").toString());
			this.logger.debug(new StringBuilder().append("publisher(").append(servant.getAllIpInfo()).append(") : channel created with servant Id ").append(servantId).toString());
		}

		servant.getContainer().executeSelectorWakeup();
		sendAuthOk(socketChannel, new String(servantId));
		this.logger.info("[Publisher] SessionID=" + this.ioUtil.getIpInfo(socketChannel) + ", Action=" + message.getHeader().getActionString() + ", UserId=" + firstAuthToken);
	}

	/**
	 * AUTH reply with two message entries: the NG result and the reason string.
	 */
	protected void sendAuthFail(SocketChannel socketChannel, String errorMessage)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.AUTH);
		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_NG_STRING);
		data.addMessage(errorMessage);
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * Writes directly with XPMessage.writeMessage3 instead of toByteBuffer. A negative result
	 * becomes an end-of-stream MessageSendException and 0 a timeout; format and I/O errors are
	 * only logged, so the caller continues as if the write succeeded.
	 */
	protected void sendAuthFailVersion1(SocketChannel socketChannel, String errorMessage)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.AUTH);
		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_NG_STRING);
		data.addMessage(errorMessage);
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			try {
				long rv = XPMessage.writeMessage3(socketChannel, message, this.timeOut);
				if (rv < 0L) {
					throw new MessageSendException(new XPMessageEOFException("end of stream"));
				}

				if (rv == 0L)
					throw new MessageSendException(new XPMessageTimeoutException("timeout"));
			}
			catch (XPMessageFormatException e) {
				this.logger.error(new StringBuilder().append("[MiPlatformPublisherReliabilityProtocolService] : Occured XPMessageFormatException.").append(e).toString());
			}
			catch (IOException e) {
				this.logger.error(new StringBuilder().append("[MiPlatformPublisherReliabilityProtocolService] : Occured IOException.").append(e).toString());
			}
		}
	}

	/**
	 * AUTH OK reply: the OK result followed by the session ID the client should use.
	 */
	protected void sendAuthOk(SocketChannel socketChannel, String sessionId)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.AUTH);
		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_OK_STRING);
		data.addMessage(sessionId);
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * Hands the request to the insert-topic queue instead of acting on it inline. The first record
	 * is tagged with the action, the servant and the user ID, so whatever consumes the queue has
	 * the session. Only a refused offer is answered here, with the failure reply matching the
	 * action; success replies are built by the public sendADUIOk, sendUNUIOk and sendMSGCOk
	 * overloads that take XPMessageData.
	 */
	private void doInsertTopicAndSubsribe(XPMessage message, SocketChannel socketChannel)
		throws AnalyzeProcessException, MessageSendException
	{
		String sessionId = this.ioUtil.createSessionID(socketChannel);

		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)this.protocolUser.findServant(sessionId);
		if (servant == null) {
			throw new AnalyzeProcessException(new StringBuilder().append("No session : ").append(sessionId).toString());
		}

		XPMessageData messageData = message.getDatas().get(0);
		messageData.setAction(message.getAction());
		messageData.setServant(servant);
		messageData.setUserId(servant.getUserProfile().getId());

		PublishableMessage publishables = new PublishableMessage(messageData);

		List<String> topicTypeIds = messageData.getFields();

		// ADUI, UNUI and MSGC put another value at field 0, so the topic type sits at index 1 and
		// the IDs start at 2. For example, fields [u1, news, a, b] log TopicType=news and
		// TopicIds=[a, b]; other actions read type at 0 and IDs from 1.
		if ((message.getHeader().getAction() != Constants.Action.ADUI) && (message.getHeader().getAction() != Constants.Action.UNUI) && (message.getHeader().getAction() != Constants.Action.MSGC)) {
			this.logger.trace(new StringBuilder().append("[Publisher] SessionID=").append(this.ioUtil.getIpInfo(socketChannel)).append(", Action=").append(message.getHeader().getActionString()).append(", UserId=").append(servant.getUserProfile().getId()).append(", TopicType=").append(topicTypeIds.get(0)).append(", TopicIds=").append(topicTypeIds.subList(1, topicTypeIds.size())).toString());
		}
		else {
			this.logger.trace(new StringBuilder().append("[Publisher] SessionID=").append(this.ioUtil.getIpInfo(socketChannel)).append(", Action=").append(message.getHeader().getActionString()).append(", UserId=").append(servant.getUserProfile().getId()).append(", TopicType=").append(topicTypeIds.get(1)).append(", TopicIds=").append(topicTypeIds.subList(2, topicTypeIds.size())).toString());
		}

		int size = topicTypeIds.size();
		// Builds a debug suffix with one bracketed item per field, e.g. fields [news, a] give ",
		// [news], [a]".
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < size; i++) {
			buffer.append(", [");
			buffer.append(topicTypeIds.get(i));
			buffer.append("]");
		}

		this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : action=").append(message.getHeader().getActionString()).append(buffer.toString()).toString());

		// offer returning false means the queue refused the request; the request is dropped and
		// only the failure reply below reports it.
		if (!this.insertTopicMsgQueue.offer(publishables)) {
			this.logger.warn(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : action=").append(message.getHeader().getActionString()).append(", QUEUE_OFFER_FAIL").toString());

			// ADDF reaches this path only with autoInsertTopic on, and ADUI/UNUI only with
			// userRegister on; MSGC always comes here.
			if (message.getHeader().getAction() == Constants.Action.ADDF) {
				sendAddFail(socketChannel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
			}
			if (message.getHeader().getAction() == Constants.Action.ADUI) {
				sendADUIFail(socketChannel, Constants.RESULT_H0_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
			}
			if (message.getHeader().getAction() == Constants.Action.UNUI) {
				sendUNUIFail(socketChannel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
			}
			if (message.getHeader().getAction() == Constants.Action.MSGC)
				sendMSGCFail(socketChannel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
		}
	}

	/**
	 * Skips closing channels, subscribes from the first record, then looks a servant up again only
	 * to write the trace line.
	 */
	public void doSubscribeAction(XPMessage message, SocketChannel socketChannel)
		throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	{
		if (closing(socketChannel)) {
			return;
		}
		XPMessageData data = message.getDatas().get(0);
		doSubscribeAction(data, socketChannel);

		List<String> topicTypeIds = data.getFields();
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)this.protocolUser.findServant(this.ioUtil.getIpInfo(socketChannel));
		this.logger.trace(new StringBuilder().append("[Publisher] SessionID=").append(this.ioUtil.getIpInfo(socketChannel)).append(", Action=").append(message.getHeader().getActionString()).append(", UserId=").append(servant.getUserProfile().getId()).append(", TopicType=").append(topicTypeIds.get(0)).append(", TopicIds=").append(topicTypeIds.subList(1, topicTypeIds.size())).toString());
	}

	/**
	 * Field 0 is the topic type and the rest are topic IDs, e.g. [news, a, b]. The whole list goes
	 * to addTopicId, the keep-alive is refreshed, and the same list is echoed in the ADDF OK
	 * reply. With no servant, an ADDF NO_SESSION failure is sent and AnalyzeProcessException
	 * thrown.
	 */
	public void doSubscribeAction(XPMessageData data, SocketChannel socketChannel)
		throws MessageSendException, AnalyzeProcessException
	{
		List<String> topicTypeIds = data.getFields();
		this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : topic subscribed ( topic Type = ").append(topicTypeIds.get(0)).append(", topic Ids = ").append(topicTypeIds.subList(1, topicTypeIds.size())).append(")").toString());
		String sessionId = this.ioUtil.createSessionID(socketChannel);

		MiPlatformPublisherServant servant = (MiPlatformPublisherServant)this.protocolUser.findServant(sessionId);
		if (servant == null) {
			sendAddFail(socketChannel, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds);
			throw new AnalyzeProcessException(new StringBuilder().append("No session : ").append(sessionId).toString());
		}
		servant.addTopicId(topicTypeIds);
		servant.keepAlive();
		sendAddOk(socketChannel, topicTypeIds);
	}

	/**
	 * Confirms the session still has a servant, refreshes its keep-alive and sends the ADUI OK
	 * echo of the record's fields. With no servant it replies through sendAddFail with NO_SESSION
	 * and throws AnalyzeProcessException.
	 */
	public void sendADUIOk(XPMessageData data, SocketChannel socketChannel) throws MessageSendException, AnalyzeProcessException
	{
		List<String> topicTypeIds = data.getFields();
		String sessionId = this.ioUtil.createSessionID(socketChannel);
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant)this.protocolUser.findServant(sessionId);
		if (servant == null) {
			sendAddFail(socketChannel, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds);
			throw new AnalyzeProcessException(new StringBuilder().append("No session : ").append(sessionId).toString());
		}
		servant.keepAlive();
		this.logger.debug(new StringBuilder().append("RepositoryService(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : ADUI OK").toString());
		sendADUIOk(socketChannel, topicTypeIds);
	}

	/**
	 * Same steps as the ADUI variant, ending in a UNUI OK reply echoing the record's fields.
	 */
	public void sendUNUIOk(XPMessageData data, SocketChannel socketChannel) throws MessageSendException, AnalyzeProcessException
	{
		List<String> topicTypeIds = data.getFields();
		String sessionId = this.ioUtil.createSessionID(socketChannel);
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant)this.protocolUser.findServant(sessionId);
		if (servant == null) {
			sendAddFail(socketChannel, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds);
			throw new AnalyzeProcessException(new StringBuilder().append("No session : ").append(sessionId).toString());
		}
		servant.keepAlive();
		this.logger.debug(new StringBuilder().append("RepositoryService(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : UNUI OK").toString());
		sendUNUIOk(socketChannel, topicTypeIds);
	}

	/**
	 * Same session check and keep-alive refresh, then a MSGC OK reply built from the fields and
	 * the selected rows; selectedList must be non-null because the OK path reads its size.
	 */
	public void sendMSGCOk(XPMessageData data, List<List> selectedList, SocketChannel socketChannel) throws MessageSendException, AnalyzeProcessException
	{
		List<String> topicTypeIds = data.getFields();
		String sessionId = this.ioUtil.createSessionID(socketChannel);
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant)this.protocolUser.findServant(sessionId);
		if (servant == null) {
			sendAddFail(socketChannel, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds);
			throw new AnalyzeProcessException(new StringBuilder().append("No session : ").append(sessionId).toString());
		}
		servant.keepAlive();
		this.logger.debug(new StringBuilder().append("RepositoryService(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : MSGC OK").toString());
		sendMSGCOk(socketChannel, topicTypeIds, selectedList);
	}

	/**
	 * ADDF failure layout: NG, the reason, then every requested field.
	 */
	public void sendAddFail(SocketChannel socketChannel, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		XPMessage xpMsg = makeRspADDF(Constants.RESULT_NG_STRING, errorMessage, topicTypeIds);

		synchronized (socketChannel) {
			sendMessage(socketChannel, xpMsg);
		}
	}

	/**
	 * Three-argument form fixes the result to RESULT_NG_STRING; the four-argument form below lets
	 * analyze send RESULT_H0_STRING instead.
	 */
	public void sendADUIFail(SocketChannel socketChannel, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		XPMessage xpMsg = makeRspADUI(Constants.RESULT_NG_STRING, errorMessage, topicTypeIds);
		this.logger.warn(new StringBuilder().append("RepositoryService(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : ADUI FAIL : ").append(errorMessage).toString());
		synchronized (socketChannel) {
			sendMessage(socketChannel, xpMsg);
		}
	}

	public void sendADUIFail(SocketChannel socketChannel, String result, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		XPMessage xpMsg = makeRspADUI(result, errorMessage, topicTypeIds);
		this.logger.warn(new StringBuilder().append("RepositoryService(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : ADUI FAIL : ").append(errorMessage).toString());
		synchronized (socketChannel) {
			sendMessage(socketChannel, xpMsg);
		}
	}

	public void sendUNUIFail(SocketChannel socketChannel, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		XPMessage xpMsg = makeRspUNUI(Constants.RESULT_NG_STRING, errorMessage, topicTypeIds);
		this.logger.warn(new StringBuilder().append("RepositoryService(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : UNUI FAIL : ").append(errorMessage).toString());
		synchronized (socketChannel) {
			sendMessage(socketChannel, xpMsg);
		}
	}

	/**
	 * Passes a null row list; the NG branch of makeRspMSGC never reads it, but does need at least
	 * three fields (user, type, ID).
	 */
	public void sendMSGCFail(SocketChannel socketChannel, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		List<List> selectedList = null;
		XPMessage xpMsg = makeRspMSGC(Constants.RESULT_NG_STRING, errorMessage, topicTypeIds, selectedList);
		this.logger.warn(new StringBuilder().append("RepositoryService(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : MSGC FAIL : ").append(errorMessage).toString());
		synchronized (socketChannel) {
			sendMessage(socketChannel, xpMsg);
		}
	}

	/**
	 * The OK variants pass a null reason; each builder adds the reason field only for non-OK
	 * results, so no null field is written.
	 */
	protected void sendAddOk(SocketChannel socketChannel, List<String> topicTypeIds)
		throws MessageSendException
	{
		XPMessage xpMsg = makeRspADDF(Constants.RESULT_OK_STRING, null, topicTypeIds);

		synchronized (socketChannel) {
			sendMessage(socketChannel, xpMsg);
		}
	}

	protected void sendADUIOk(SocketChannel socketChannel, List<String> topicTypeIds)
			throws MessageSendException
	{
		XPMessage xpMsg = makeRspADUI(Constants.RESULT_OK_STRING, null, topicTypeIds);

		synchronized (socketChannel) {
			sendMessage(socketChannel, xpMsg);
		}
	}

	protected void sendUNUIOk(SocketChannel socketChannel, List<String> topicTypeIds)
			throws MessageSendException
	{
		XPMessage xpMsg = makeRspUNUI(Constants.RESULT_OK_STRING, null, topicTypeIds);

		synchronized (socketChannel) {
			sendMessage(socketChannel, xpMsg);
		}
	}

	protected void sendMSGCOk(SocketChannel socketChannel, List<String> topicTypeIds, List<List> selectedList)
			throws MessageSendException
	{
		XPMessage xpMsg = makeRspMSGC(Constants.RESULT_OK_STRING, null, topicTypeIds, selectedList);

		synchronized (socketChannel) {
			sendMessage(socketChannel, xpMsg);
		}
	}

	/**
	 * Record layout: result, the reason only when the result is NG, then every topic field. For
	 * example NG, "E", [news, a] gives [NG, E, news, a], while OK with [news, a] gives [OK, news,
	 * a].
	 */
	private XPMessage makeRspADDF(String Result, String errorMsg, List<String> topicTypeIds) {
		XPMessage xpMsg = new XPMessage();
		xpMsg.setAction(Constants.Action.ADDF);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.ADDF);
		data.addField(Result);
		if (Result.equals(Constants.RESULT_NG_STRING)) {
			data.addField(errorMsg);
		}
		for (int i = 0; i < topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}

		data.compile();
		xpMsg.addData(data);

		return xpMsg;
	}

	/**
	 * Unlike the ADDF and UNUI builders, the reason is added for any result other than OK, so an
	 * H0 rejection also carries its reason: H0, "ADUI_CONF_REGISTER", [u1, t] gives [H0,
	 * ADUI_CONF_REGISTER, u1, t].
	 */
	private XPMessage makeRspADUI(String Result, String errorMsg, List<String> topicTypeIds)
	{
		XPMessage xpMsg = new XPMessage();
		xpMsg.setAction(Constants.Action.ADUI);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.ADUI);
		data.addField(Result);
		if (!Result.equals(Constants.RESULT_OK_STRING)) {
			data.addField(errorMsg);
		}
		for (int i = 0; i < topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}

		data.compile();
		xpMsg.addData(data);

		return xpMsg;
	}

	/**
	 * The reason is added only when the result equals RESULT_NG_STRING; any other non-OK result
	 * would be sent without it.
	 */
	private XPMessage makeRspUNUI(String Result, String errorMsg, List<String> topicTypeIds)
	{
		XPMessage xpMsg = new XPMessage();
		xpMsg.setAction(Constants.Action.UNUI);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.UNUI);
		data.addField(Result);
		if (Result.equals(Constants.RESULT_NG_STRING)) {
			data.addField(errorMsg);
		}
		for (int i = 0; i < topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}

		data.compile();
		xpMsg.addData(data);

		return xpMsg;
	}

	/**
	 * topicTypeIds supplies user ID (index 0), topic type (1) and topic ID (2), which are copied
	 * onto every record. NG yields one record [NG, reason]. OK with no rows yields one record [OK,
	 * type, id, "0"]. OK with rows yields one record per row, e.g. 2 rows give 2 records, each
	 * [OK, row0, row1, row2]. getMSGCSize and setSendMSGCData read exactly these positions.
	 */
	private XPMessage makeRspMSGC(String Result, String errorMsg, List<String> topicTypeIds, List<List> selectedList)
	{
		XPMessage xpMsg = new XPMessage();
		xpMsg.setAction(Constants.Action.MSGC);
		if (Result.equals(Constants.RESULT_NG_STRING)) {
			XPMessageData data = new XPMessageData();
			data.setAction(Constants.Action.MSGC);

			data.setUserId(topicTypeIds.get(0));

			data.setTopicType(topicTypeIds.get(1));

			data.setTopicId(topicTypeIds.get(2));

			data.addField(Result);

			data.addField(errorMsg);
			data.compile();
			xpMsg.addData(data);
		}
		else {
			// OK path precondition: selectedList is non-null, and each row holds at least three
			// String values.
			int size = selectedList.size();
			if (size == 0) {
				XPMessageData data = new XPMessageData();
				data.setAction(Constants.Action.MSGC);
				data.addField(Result);

				data.setUserId(topicTypeIds.get(0));

				data.setTopicType(topicTypeIds.get(1));

				data.setTopicId(topicTypeIds.get(2));

				data.addField(topicTypeIds.get(1));
				data.addField(topicTypeIds.get(2));
				data.addField("0");
				data.compile();
				xpMsg.addData(data);
			}
			else {
				for (int i = 0; i < size; i++) {
					XPMessageData data = new XPMessageData();
					data.setAction(Constants.Action.MSGC);
					data.addField(Result);

					data.setUserId(topicTypeIds.get(0));

					data.setUserId(topicTypeIds.get(0));

					data.setTopicType(topicTypeIds.get(1));

					data.setTopicId(topicTypeIds.get(2));
					List list = selectedList.get(i);

					data.addField((String)list.get(0));

					data.addField((String)list.get(1));

					data.addField((String)list.get(2));
					data.compile();
					xpMsg.addData(data);
				}
			}
		}
		return xpMsg;
	}

	/**
	 * RGST reply echoes the request's topic-type and topic-id slots, which doRGSTAction reads as
	 * user ID and device token.
	 */
	protected void sendRGSTOk(SocketChannel socketChannel, XPMessageData messageData)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RGST);
		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * NG result, the reason, then the echoed user ID and device token.
	 */
	protected void sendRGSTFail(SocketChannel socketChannel, String errorMessage, XPMessageData messageData)
			throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RGST);
		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_NG_STRING);
		data.addField(errorMessage);
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * Caller-chosen result code, such as F0 for database errors or F1 for an already registered
	 * device.
	 */
	protected void sendRGSTFail(SocketChannel socketChannel, String result, String errorMessage, XPMessageData messageData)
			throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RGST);
		XPMessageData data = new XPMessageData();
		data.addField(result);
		data.addField(errorMessage);
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * UNRG reply in the same layout as RGST: result, then the echoed user ID and device token.
	 */
	protected void sendUNRGOk(SocketChannel socketChannel, XPMessageData messageData)
			throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.UNRG);
		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	protected void sendUNRGFail(SocketChannel socketChannel, String errorMessage, XPMessageData messageData)
			throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.UNRG);
		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_NG_STRING);
		data.addField(errorMessage);
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * Layout: OK, the user ID, then for each topic type its name followed by its IDs. For example
	 * type news with IDs a and b gives [OK, u1, news, a, b]; the type order follows whatever set
	 * getTopicTypeIdMapToType returns.
	 */
	protected void sendReqdOk(SocketChannel socketChannel, XPMessageData messageData) throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.REQD);

		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(messageData.getUserId());

		Set<String> key = messageData.getTopicTypeIdMapToType();
		Iterator<String> iter = key.iterator();
		while (iter.hasNext()) {
			String keyString = iter.next();
			data.addField(keyString);

			Set<String> id = messageData.getTopicTypeIdMapToId(keyString);
			Iterator<String> iterId = id.iterator();
			while (iterId.hasNext()) {
				String idString = iterId.next();
				data.addField(idString);
			}
		}

		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * Same layout as sendReqdOk with NG and the reason inserted before the user ID.
	 */
	protected void sendReqdFail(SocketChannel socketChannel, String errorMessage, XPMessageData messageData) throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.REQD);

		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_NG_STRING);
		data.addField(errorMessage);
		data.addField(messageData.getUserId());

		Set<String> key = messageData.getTopicTypeIdMapToType();
		Iterator<String> iter = key.iterator();
		while (iter.hasNext()) {
			String keyString = iter.next();
			data.addField(keyString);

			Set<String> id = messageData.getTopicTypeIdMapToId(keyString);
			Iterator<String> iterId = id.iterator();
			while (iterId.hasNext()) {
				String idString = iterId.next();
				data.addField(idString);
			}
		}

		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * RECT acknowledgement: the OK result and the message ID taken from the request record.
	 */
	protected void sendRectOk(SocketChannel socketChannel, XPMessageData messageData)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RECT);

		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(messageData.getMessageId());

		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * NG, the reason, then the message ID.
	 */
	protected void sendRectFail(SocketChannel socketChannel, String errorMessage, XPMessageData messageData)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RECT);

		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_NG_STRING);
		data.addField(errorMessage);
		data.addField(messageData.getMessageId());
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * ACKN reply with the same two fields as RECT; toByteBuffer serializes ACKN with the RECT size
	 * and write routines.
	 */
	protected void sendAcknOk(SocketChannel socketChannel, XPMessageData messageData)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.ACKN);

		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(messageData.getMessageId());

		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	protected void sendAcknFail(SocketChannel socketChannel, String errorMessage, XPMessageData messageData)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.ACKN);

		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_NG_STRING);
		data.addField(errorMessage);
		data.addField(messageData.getMessageId());
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * Needs at least two message entries: the topic type, then one or more IDs. For example [news,
	 * a, b] removes IDs [a, b] under news from the servant, refreshes its keep-alive and echoes
	 * type and IDs in the DELF OK reply. With no servant a DELF NO_SESSION failure is sent and
	 * AnalyzeProcessException thrown.
	 */
	protected void doUnsubscribeAction(XPMessage message, SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	{
		if (closing(socketChannel)) {
			return;
		}
		XPMessageData data = message.getDatas().get(0);

		if ((data == null) || (data.getMessages().size() < 2)) {
			sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
			throw new ProtocolMismatchException("Length of data record is illegal.");
		}
		List<String> messages = data.getMessages();
		String messageType = messages.get(0);
		// Capacity is the entry count minus the leading type entry; the check above guarantees
		// this is at least 1.
		List<String> messageIds = new ArrayList<>(messages.size() - 1);
		for (int i = 1; i < messages.size(); i++) {
			messageIds.add(messages.get(i));
			this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : ").append("topic unsubscribed (").append(messageType).append(",").append(messages.get(i)).append(")").toString());
		}
		String sessionId = this.ioUtil.createSessionID(socketChannel);

		MiPlatformPublisherServant servant = (MiPlatformPublisherServant)this.protocolUser.findServant(sessionId);
		if (servant == null) {
			sendDelFail(socketChannel, Constants.RESPONSE_NO_SESSION_STRING, messageType, messageIds);
			throw new AnalyzeProcessException(new StringBuilder().append("No session : ").append(sessionId).toString());
		}
		servant.removeKey(messageType, messageIds);
		servant.keepAlive();
		sendDelOk(socketChannel, messageType, messageIds);

		// The trace line reads the record's field list, not the message entries used above, for
		// type and IDs.
		List<String> topicTypeIds = data.getFields();
		this.logger.trace(new StringBuilder().append("[Publisher] SessionID=").append(this.ioUtil.getIpInfo(socketChannel)).append(", Action=").append(message.getHeader().getActionString()).append(", UserId=").append(servant.getUserProfile().getId()).append(", TopicType=").append(topicTypeIds.get(0)).append(", TopicIds=").append(topicTypeIds.subList(1, topicTypeIds.size())).toString());
	}

	/**
	 * Message-entry form: just NG and the reason, with no topic echo.
	 */
	protected void sendDelFail(SocketChannel socketChannel, String errorMessage) throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.DELF);

		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_NG_STRING);
		data.addMessage(errorMessage);
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * Field form: NG, the reason, the topic type, then each topic ID.
	 */
	protected void sendDelFail(SocketChannel socketChannel, String errorMessage, String topicType, List<String> topicId)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.DELF);

		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_NG_STRING);
		data.addField(errorMessage);
		data.addField(topicType);
		for (int i = 0; i < topicId.size(); i++) {
			data.addField(topicId.get(i));
		}
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * Message-entry form carrying only the OK result.
	 */
	protected void sendDelOk(SocketChannel socketChannel)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.DELF);

		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_OK_STRING);
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * Field form: OK, the topic type, then each topic ID removed.
	 */
	protected void sendDelOk(SocketChannel socketChannel, String topicType, List<String> topicId)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.DELF);

		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(topicType);
		for (int i = 0; i < topicId.size(); i++) {
			data.addField(topicId.get(i));
		}
		data.compile();
		message.addData(data);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * Client-initiated goodbye. No reply is sent; the servant is ejected and the selection key
	 * cancelled so the selector stops watching this channel. An unknown session returns silently
	 * without cancelling the key.
	 */
	protected void doByeAction(SocketChannel socketChannel, SelectionKey selectionKey)
		throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	{
		if (closing(socketChannel)) {
			return;
		}
		String sessionId = this.ioUtil.createSessionID(socketChannel);

		MiPlatformPublisherServant servant = (MiPlatformPublisherServant)this.protocolUser.findServant(sessionId);
		if (servant == null) {
			return;
		}
		this.logger.info(new StringBuilder().append("[publisher] SessionID=").append(this.ioUtil.getIpInfo(socketChannel)).append(", Action=BYEC, UserId=").append(servant.getUserProfile().getId()).toString());
		this.protocolUser.ejectServant(sessionId);
		selectionKey.cancel();
	}

	/**
	 * Refreshes the servant's keep-alive and answers with a data-less KEEP message; an unknown
	 * session throws AnalyzeProcessException, which makes analyze eject it.
	 */
	protected void doKeepAliveAction(SocketChannel socketChannel)
		throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	{
		if (closing(socketChannel)) {
			return;
		}
		String sessionId = this.ioUtil.createSessionID(socketChannel);

		MiPlatformPublisherServant servant = (MiPlatformPublisherServant)this.protocolUser.findServant(sessionId);
		if (servant == null) {
			throw new AnalyzeProcessException(new StringBuilder().append("No session : ").append(sessionId).toString());
		}
		servant.keepAlive();

		sendKeepOk(socketChannel);
	}

	/**
	 * Queues a data request for the session. The OK reply is sent as soon as selectMsgQueueService
	 * accepts the offer and echoes the request's topic map, not any query result; a refused offer
	 * or an unset queue gets a REQD failure instead.
	 */
	protected void doRequestDataAction(XPMessage message, SocketChannel socketChannel)
		throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	{
		if (closing(socketChannel)) {
			return;
		}
		String sessionId = this.ioUtil.createSessionID(socketChannel);

		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)this.protocolUser.findServant(sessionId);
		if (servant == null) {
			throw new AnalyzeProcessException(new StringBuilder().append("No session : ").append(sessionId).toString());
		}

		XPMessageData messageData = message.getDatas().get(0);
		// Only single-record requests are accepted: two or more records get a REQD failure and
		// nothing is queued.
		int XPMessageDataLen = message.getDatas().size();
		if (XPMessageDataLen >= 2) {
			sendReqdFail(socketChannel, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
			return ;
		}

		for (int i = 1; i < XPMessageDataLen; i++)
		{
			messageData.getTopicTypeIdMap().putAll(message.getDatas().get(i).getTopicTypeIdMap());
		}

		// The servant is attached to the record before it is wrapped, so the queued item carries
		// its session.
		messageData.setServant(servant);
		PublishableMessage publishables = new PublishableMessage(messageData);
		if (selectMsgQueueService != null) {
			if (selectMsgQueueService.offer(publishables)) {
				sendReqdOk(socketChannel, messageData);
				this.logger.trace(new StringBuilder().append("[Publisher] SessionID=").append(this.ioUtil.getIpInfo(socketChannel)).append(", Action=").append(message.getHeader().getActionString()).append(", UserId=").append(servant.getUserProfile().getId()).append(", TopicType=").append(messageData.getTopicType()).append(", TopicIds=").append(messageData.getTopicTypeIdMap().get(messageData.getTopicType())).toString());
			}
			else
			{
				sendReqdFail(socketChannel, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
				this.logger.warn(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : action=").append(message.getHeader().getActionString()).append(" Fail").toString());
			}
		}
		else {
			sendReqdFail(socketChannel, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
			this.logger.warn(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : action=").append(message.getHeader().getActionString()).append(" Fail").append(" : selectMsgQueueService is null.").toString());
		}
	}

	/**
	 * Queues a delivery receipt on updateMsgQueueService. The RECT reply reflects only whether the
	 * queue accepted the item, not whether it was later processed.
	 */
	protected void doReceiptAction(XPMessage message, SocketChannel socketChannel)
		throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	{
		if (closing(socketChannel)) {
			return;
		}
		String sessionId = this.ioUtil.createSessionID(socketChannel);

		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)this.protocolUser.findServant(sessionId);
		if (servant == null) {
			throw new AnalyzeProcessException(new StringBuilder().append("No session : ").append(sessionId).toString());
		}

		XPMessageData messageData = message.getDatas().get(0);

		PublishableMessage publishables = new PublishableMessage(messageData);

		this.logger.trace(new StringBuilder().append("[Publisher] SessionID=").append(this.ioUtil.getIpInfo(socketChannel)).append(", Action=").append(message.getHeader().getActionString()).append(", UserId=").append(servant.getUserProfile().getId()).append(", messageID=").append(messageData.getMessageId()).toString());

		if (this.updateMsgQueueService.offer(publishables)) {
			sendRectOk(socketChannel, messageData);
			this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : action=").append(message.getHeader().getActionString()).append(" Message ID=").append(message.getDatas().get(0).getMessageId()).append(" Success").toString());
		}
		else
		{
			sendRectFail(socketChannel, Constants.RESPONSE_RECT_FAIL_STRING, messageData);
			this.logger.warn(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : action=").append(message.getHeader().getActionString()).append(" Fail").toString());
		}
	}

	/**
	 * Uses the same update queue as RECT but sends no reply either way; acceptance or refusal is
	 * only logged.
	 */
	protected void doAcknAction(XPMessage message, SocketChannel socketChannel)
		throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	{
		if (closing(socketChannel)) {
			return;
		}
		String sessionId = this.ioUtil.createSessionID(socketChannel);

		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)this.protocolUser.findServant(sessionId);
		if (servant == null) {
			throw new AnalyzeProcessException(new StringBuilder().append("No session : ").append(sessionId).toString());
		}

		XPMessageData messageData = message.getDatas().get(0);

		PublishableMessage publishables = new PublishableMessage(messageData);

		this.logger.trace(new StringBuilder().append("[Publisher] SessionID=").append(this.ioUtil.getIpInfo(socketChannel)).append(", Action=").append(message.getHeader().getActionString()).append(", userID=").append(servant.getUserProfile().getId()).append(", messageID=").append(messageData.getMessageId()).toString());

		if (this.updateMsgQueueService.offer(publishables))
			this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : action=").append(message.getHeader().getActionString()).append(" Message ID=").append(message.getDatas().get(0).getMessageId()).append(" Success").toString());
		else
			this.logger.warn(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : action=").append(message.getHeader().getActionString()).append(" Fail").toString());
	}

	/**
	 * A KEEP message with no data record; toByteBuffer's KEEP case sizes it.
	 */
	protected void sendKeepOk(SocketChannel socketChannel)
		throws MessageSendException
	{
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.KEEP);

		synchronized (socketChannel) {
			sendMessage(socketChannel, message);
		}
	}

	/**
	 * Thin wrapper over the (channel, action, String) sendMessage overload.
	 */
	protected void writeMessage(SocketChannel socketChannel, String action, String message) throws MessageSendException
	{
		sendMessage(socketChannel, action, message);
	}

	/**
	 * Serializes a message by action. Most cases start size at 4, add per-record sizes, reject
	 * anything above MESSAGE_MAX_SZ, record size and action code in the header with
	 * setSizeVersion2, allocate header.size() + 6 bytes and write header then body. After the
	 * switch the terminator is appended and the buffer flipped so its bytes can be written from
	 * position 0.
	 */
	public ByteBuffer toByteBuffer(XPMessage message) throws XPMessageFormatException {
		ByteBuffer buffer = null;
		XPMessageHeader header = message.getHeader();
		List<XPMessageData> datas = message.getDatas();
		int size;
		switch (header.getAction()) {
		case HEAD:
		case AUTH:
			// size is 4 plus the first record's getSize plus 1; e.g. a record sized 10 gives 15,
			// which must not exceed MESSAGE_MAX_SZ.
			size = 4;

			XPMessageData data = datas.get(0);
			size += data.getSize(false, false);
			size++;
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			if (header.getAction() == Constants.Action.AUTH) {
				header.setSizeVersion2(size, Constants.ACTION_AUTH);
			}
			if (header.getAction() == Constants.Action.HEAD) {
				header.setSizeVersion2(size, Constants.ACTION_HEAD);
			}

			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);

			if (data != null) {
				data.writeTo(buffer, false, false);
			}
			break;
		// Same sizing and single-record layout as HEAD/AUTH, with the ADDF or DELF action code.
		case ADDF:
		case DELF:
			size = 4;

			XPMessageData data0 = datas.get(0);
			size += data0.getSize(false, false);
			size++;
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			if (header.getAction() == Constants.Action.ADDF) {
				header.setSizeVersion2(size, Constants.ACTION_ADDF);
			}
			if (header.getAction() == Constants.Action.DELF) {
				header.setSizeVersion2(size, Constants.ACTION_DELF);
			}

			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);

			if (data0 != null) {
				data0.writeTo(buffer, false, false);
			}
			break;
		case PUSH:
		case DATA:
			// Sizes use getPushSize(true, true) summed over all records, since push messages may
			// carry several records.
			size = 4;
			for (XPMessageData eachData : datas) {
				size += eachData.getPushSize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			if (header.getAction() == Constants.Action.PUSH) {
				header.setSizeVersion2(size, Constants.ACTION_PUSH);
			}
			if (header.getAction() == Constants.Action.DATA) {
				header.setSizeVersion2(size, Constants.ACTION_DATA);
			}

			byte[] temp = new byte[header.size() + 6];
			int offset = 0;
			offset = header.writeToByte(temp);

			// each record ends in a row separator; the last one's becomes the terminator
			for (XPMessageData eachData1 : datas) {
				// Offsets advance by each record's push size; e.g. a header ending at 8 and a
				// 5-byte record fill bytes 8..12, byte 12 becomes the row separator, and the next
				// record starts at 13.
				eachData1.writePushToByte(temp, offset);
				offset += eachData1.getPushSize(true, true);
				temp[offset - 1] = Constants.ROW_SEPARATOR;
			}
			buffer = ByteBuffer.wrap(temp);
			// Places the position on the last byte, so the terminator put after the switch lands
			// there before the flip.
			buffer.position(buffer.limit() - 1);
			break;
		case RELI:
			// Same multi-record byte-array scheme as PUSH/DATA, using the RELI size and write
			// routines.
			size = 4;
			for (XPMessageData eachData : datas) {
				size += eachData.getReliSize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_RELI);
			temp = new byte[header.size() + 6];
			offset = 0;
			offset = header.writeToByte(temp);

			for (XPMessageData eachData1 : datas) {
				eachData1.writeReliToByte(temp, offset);
				offset += eachData1.getReliSize(true, true);
				temp[offset - 1] = Constants.ROW_SEPARATOR;
			}
			buffer = ByteBuffer.wrap(temp);
			buffer.position(buffer.limit() - 1);
			break;
		case REQD:
			// The size sums every record, but only the first record is written; the REQD replies
			// built in this class carry one record.
			size = 4;
			for (XPMessageData eachData : datas) {
				size += eachData.getReqdSize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_REQD);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);

			XPMessageData data3 = datas.get(0);
			data3.writeReqdTo(buffer);
			break;
		case MSGC:
			size = 0;
			String okNg = null;
			String userId = null;
			String topicType = null;
			String topicId = null;
			// Size and leading values come from the first record, matching how makeRspMSGC copies
			// user, type and ID onto every record.
			size = getMSGCSize(datas);
			okNg = datas.get(0).getFields().get(0);
			userId = datas.get(0).getUserId();
			topicType = datas.get(0).getTopicType();
			topicId = datas.get(0).getTopicId();

			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_MSGC);
			buffer = ByteBuffer.allocate(header.size() + 6);

			header.writeTo(buffer);

			setSendMSGCData(buffer, datas, okNg, userId, topicType, topicId);
			break;
		case RECT:
			// RECT and ACKN share getRectSize and writeRectTo, and only the first record is
			// written.
			size = 4;
			for (XPMessageData eachData : datas) {
				size += eachData.getRectSize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_RECT);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);

			XPMessageData data1 = datas.get(0);
			data1.writeRectTo(buffer);
			break;
		case ACKN:
			size = 4;
			for (XPMessageData eachData : datas) {
				size += eachData.getRectSize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_ACKN);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);

			XPMessageData data2 = datas.get(0);
			data2.writeRectTo(buffer);
			break;
		case SNDG:
			// SNDG, SNDR, RGST, UNRG, ADUI and UNUI follow the same pattern with their own size
			// and write routines; UNRG reuses getRGSTSize but writes with writeUNRGTo.
			size = 4;
			for (XPMessageData eachData : datas) {
				size += eachData.getSndgSize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_SNDG);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);

			XPMessageData data4 = datas.get(0);
			data4.writeSndgTo(buffer);
			break;
		case SNDR:
			size = 4;
			for (XPMessageData eachData : datas) {
				size += eachData.getSndrSize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_SNDR);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);

			XPMessageData data5 = datas.get(0);
			data5.writeSndrTo(buffer);
			break;
		case RGST:
			size = 4;
			for (XPMessageData eachData : datas) {
				size += eachData.getRGSTSize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_RGST);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);

			XPMessageData data6 = datas.get(0);
			data6.writeRGSTTo(buffer);
			break;
		case UNRG:
			size = 4;
			for (XPMessageData eachData : datas) {
				size += eachData.getRGSTSize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_UNRG);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);

			XPMessageData data7 = datas.get(0);
			data7.writeUNRGTo(buffer);
			break;
		case ADUI:
			size = 4;
			for (XPMessageData eachData : datas) {
				size += eachData.getADUISize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_ADUI);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);

			XPMessageData data8 = datas.get(0);
			data8.writeADUITo(buffer);
			break;
		case UNUI:
			size = 4;
			for (XPMessageData eachData : datas) {
				size += eachData.getUNUISize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_UNUI);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);

			XPMessageData data9 = datas.get(0);
			data9.writeUNUITo(buffer);
			break;
		case TYPE:
			// Each record adds its getSize plus 1, and ROW_SEPARATOR_ARRAY is written only between
			// records, not after the last one.
			size = 4;
			for (XPMessageData eachData : datas) {
				size += eachData.getSize(false, false);
				size++;
			}
			if (size > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_TYPE);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);

			for (int i = 0; i < datas.size(); i++) {
				XPMessageData eachData2 = datas.get(i);
				eachData2.writeTo(buffer, false, false);
				if (i < datas.size() - 1) {
					buffer.put(Constants.ROW_SEPARATOR_ARRAY);
				}
			}
			break;
		case BYEC:
			// Forces the header size to 5 when it differs; no body is written.
			if (header.size() != 5) {
				header.setSizeVersion2(5, Constants.ACTION_BYEC);
			}
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);
			break;
		case KEEP:
			// Forces the header size to 1 with a null action code; no body is written.
			if (header.size() != 1) {
				header.setSizeVersion2(1, null);
			}
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);
			break;
		default:
			break;
		}

		// Appends the terminator after the body, then flip limits the buffer to the bytes written,
		// ready for XPUtils.write.
		if (buffer != null) {
			buffer.put(Constants.TERMINATOR_ARRAY);
		}
		buffer.flip();
		return buffer;
	}

	/**
	 * Mirrors setSendMSGCData. On OK: 4, plus each of result, user, type and ID with 1 added per
	 * value, plus fields 1..3 of each record with 1 added per value. For example user "u1", type
	 * "news", ID "a" and one row ["x", "yy", "z"] give r + 22, where r is the result string's
	 * length. On NG each record adds field 1 (the reason) and the user, type and ID, each plus 1.
	 */
	protected int getMSGCSize(List<XPMessageData> datas)
	{
		String userId = datas.get(0).getUserId();
		String topicType = datas.get(0).getTopicType();
		String topicId = datas.get(0).getTopicId();
		String okNg = datas.get(0).getFields().get(0);
		int size = 0;
		size += 4;
		size += okNg.length();
		size++;
		if (okNg.equals(Constants.RESULT_OK_STRING)) {
			size += userId.length();
			size++;
			size += topicType.length();
			size++;
			size += topicId.length();
			size++;
			for (XPMessageData data : datas) {
				size += data.getFields().get(1).length();
				size++;
				size += data.getFields().get(2).length();
				size++;
				size += data.getFields().get(3).length();
				size++;
			}
		} else {
			for (XPMessageData data : datas) {
				size += data.getFields().get(1).length();
				size++;
				size += userId.length();
				size++;
				size += topicType.length();
				size++;
				size += topicId.length();
				size++;
			}
		}
		return size;
	}

	/**
	 * OK layout: result, user, type and ID each followed by a column separator, then each row's
	 * fields 1..3 separated by columns, with a row separator between rows but none after the last.
	 * NG layout: result, reason, user, type, ID, separated by columns and taken from the first
	 * record only. Strings are encoded with the platform default charset via getBytes.
	 */
	void setSendMSGCData(ByteBuffer buffer, List<XPMessageData> datas, String okNg, String userId, String topicType, String topicId) {
		int size = datas.size();
		if (okNg.equals(Constants.RESULT_OK_STRING)) {
			buffer.put(okNg.getBytes());
			buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buffer.put(userId.getBytes());
			buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buffer.put(topicType.getBytes());
			buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buffer.put(topicId.getBytes());
			buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
			for (int i = 0; i < size; ++i) {
				XPMessageData data = datas.get(i);
				buffer.put(data.getFields().get(1).getBytes());
				buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
				buffer.put(data.getFields().get(2).getBytes());
				buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
				buffer.put(data.getFields().get(3).getBytes());
				if (i != size - 1)
					buffer.put(Constants.ROW_SEPARATOR_ARRAY);
			}
		}
		else {
			buffer.put(okNg.getBytes());
			buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
			XPMessageData data = datas.get(0);
			buffer.put(data.getFields().get(1).getBytes());
			buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buffer.put(data.getUserId().getBytes());
			buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buffer.put(data.getTopicType().getBytes());
			buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buffer.put(data.getTopicId().getBytes());
		}
	}

	/**
	 * Core write path: serializes with toByteBuffer and writes with the configured timeout. A
	 * negative result means end of stream and 0 means timeout; both, like format and I/O errors,
	 * surface as MessageSendException. This method takes no lock itself; most reply helpers call
	 * it inside synchronized (socketChannel).
	 */
	protected void sendMessage(SocketChannel channel, XPMessage message) throws MessageSendException
	{
		try {
			ByteBuffer buf = toByteBuffer(message);
			long rv = XPUtils.write(channel, buf, this.timeOut);
			if (rv < 0L) {
				throw new MessageSendException(new XPMessageEOFException("end of stream"));
			}

			if (rv == 0L) {
				throw new MessageSendException(new XPMessageTimeoutException("timeout"));
			}
			return;
		} catch (XPMessageFormatException e) {
			throw new MessageSendException(e);
		} catch (IOException e) {
			throw new MessageSendException(e);
		}
	}

	/**
	 * A null action produces a KEEP message. A PublishableMessage adds its one record, a
	 * PublishableMessageSet adds one record per contained message, and any other Publishable adds
	 * nothing.
	 */
	public void sendMessage(SocketChannel socketChannel, String action, Publishable publishable)
			throws MessageSendException
	{
		if (socketChannel == null) {
			this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : socket channel is null").toString());
			throw new MessageSendException("null socket channel");
		}

		XPMessage message = null;
		if (action != null)
			message = new XPMessage(action);
		else {
			message = new XPMessage();
			message.setAction(Constants.Action.KEEP);
		}
		if (publishable != null) {
			if ((publishable instanceof PublishableMessage)) {
				message.addData(((PublishableMessage)publishable).getData());
			} else if ((publishable instanceof PublishableMessageSet)) {
				for (PublishableMessage pmsg : ((PublishableMessageSet)publishable).getPublishableMessages()) {
					message.addData(pmsg.getData());
				}
			}
		}
		sendMessage(socketChannel, message);
	}

	/**
	 * Publishable送信時の処理。
	 */
	@Override
	public void sendMessage(SocketChannel socketChannel, Object object) throws MessageSendException{
		// object must be an Object[]: index 0 is an action string and index 1 an optional
		// Publishable. For example {"PUSH", set of m1 and m2} where m1's data has byte fields
		// sends both records under m1's action, while {"KEEP"} alone sends a data-less KEEP.
		Object[] objects = (Object[])object;
		// a buffered set goes out with the action of its first message
		XPMessageData xPMessageData = (objects.length >= 2 && objects[1] != null) ? (objects[1] instanceof PublishableMessageSet
				? ((PublishableMessageSet)objects[1]).getPublishableMessages()[0] : (PublishableMessage)objects[1]).getData() : null;
		String action = null;
		Publishable publishable = null;
		// If index 1 is present but its data has no byte fields, the payload is dropped and the
		// message goes out under the action at index 0.
		if (objects.length >= 2 && objects[1] != null && xPMessageData.getByteFields() != null) {
			if(objects[1] instanceof Publishable) publishable = (Publishable)objects[1];
			action = xPMessageData.getActionString(xPMessageData.getAction());
		} else {
			publishable = null;
			action = (String)objects[0];
		}
		sendMessage(socketChannel, action, publishable);
	}

	/**
	 * Publishable送信時の処理。
	 */
	@Override
	public void sendReliabiltyMessage(SocketChannel socketChannel, Object object) throws MessageSendException{
		// object must be a PublishableMessage; its record's own action is used when set, otherwise
		// the message is sent as RELI.
		if (socketChannel == null) {
			this.logger.debug(new StringBuilder().append("publisher(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : socket channel is null").toString());
			throw new MessageSendException("null socket channel");
		}

		XPMessage message = null;
		XPMessageData data = ((PublishableMessage)object).getData();
		Constants.Action action = data.getAction();
		if (action != null) {
			String StringAction = data.getActionString(action);
			message = new XPMessage(StringAction);
		} else {
			message = new XPMessage();
			message.setAction(Constants.Action.RELI);
		}

		message.addData(data);

		sendMessage(socketChannel, message);
	}

	/**
	 * Empty overrides: calls through these overloads send nothing and raise nothing.
	 */
	@Override
	public void sendMessage(Object socketChannel, Object message) throws MessageSendException{}

	@Override
	public void sendMessage(boolean isRuntime, Object socketChannel, Object object) throws MessageSendException{}

	/**
	 * A null message string yields a message with no data record; otherwise one record holding the
	 * string as a message entry.
	 */
	public void sendMessage(SocketChannel socketChannel, String action, String message) throws MessageSendException
	{
		XPMessage xmsg = new XPMessage(action);
		XPMessageData data = new XPMessageData();
		if (message != null) {
			data.addMessage(message);
			data.compile();
			xmsg.addData(data);
		}
		sendMessage(socketChannel, xmsg);
	}

	/**
	 * Writes the raw string bytes (platform default charset) without framing or terminator; only
	 * I/O errors become MessageSendException.
	 */
	@Override
	public void write(SocketChannel socketChannel, String message) throws MessageSendException
	{
		if (socketChannel == null) {
			this.logger.debug(new StringBuilder().append("provider(").append(this.ioUtil.getIpInfo(socketChannel)).append(") : socket channel is null").toString());
			throw new MessageSendException("null socket channel");
		}
		try {
			XPUtils.write(socketChannel, ByteBuffer.wrap(message.getBytes()), this.timeOut);
		} catch (IOException e) {
			throw new MessageSendException(e);
		}
	}

	/**
	 * Empty overrides for Netty channels: nothing is sent through them.
	 */
	@Override
	public void sendReliabiltyMessage(Channel socketChannel, Object message) throws MessageSendException{}

	@Override
	public void sendReliabiltyMessage(boolean isRuntime, Channel socketChannel, Object message) throws MessageSendException{}

	/**
	 * Queueに溜まったメッセジーを配信するためのスレッドクラス
	 */
	public class BufferingFlushThread extends Thread{

		/**
		 * Volatile so that a stop request written from another thread is seen by the loop without
		 * extra locking.
		 */
		private volatile boolean isRunning;

		{
			isRunning = true;
		}

		public void stopRunning(){
			isRunning = false;
		}

		@Override
		public void run(){
			// Guards against a negative delay; startService only starts the thread when the delay
			// is positive.
			if(MiPlatformPublisherReliabilityProtocolService.this.bufferingMaxDelay < 0) return;

			// Each pass flushes every servant buffer through the container factory, then sleeps
			// bufferingMaxDelay; e.g. with 200 the flushes happen about 200 ms apart plus flush
			// time. Interrupts are swallowed, so only isRunning ends the loop.
			while(isRunning){
				try {
					MiPlatformPublisherReliabilityProtocolService.this.containerFactoryService.flushServantBuffer();
					sleep(MiPlatformPublisherReliabilityProtocolService.this.bufferingMaxDelay);
				} catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * authenticatorの名前のgetter
	 */
	public ServiceName getAuthenticatorServiceName() {
		return authenticatorServiceName;
	}

	/**
	 * authenticatorの名前のsetter
	 */
	public void setAuthenticatorServiceName(ServiceName authenticatorServiceName) {
		this.authenticatorServiceName = authenticatorServiceName;
	}

	/**
	 * keepalive情報のgetter
	 */
	public long getKeepAlive() {
		return keepAlive;
	}

	/**
	 * keepalive情報のsetter
	 */
	public void setKeepAlive(long keepAlive) {
		this.keepAlive = keepAlive;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int time) {
		timeOut = time;
	}

	/**
	 * Non-positive values are ignored and leave the previous value, -1 by default. Otherwise the
	 * value is clamped: 50 becomes 100 and 5000 becomes 1000. It takes effect only if set before
	 * startService and before the servant is authenticated, since both copy it then.
	 */
	public void setBufferingMaxDelay(int bufferingMaxDelay) {
		if(bufferingMaxDelay <= 0) return;
		else if(bufferingMaxDelay < BUFFERING_DELAY_LOW_LIMIT){
			logger.warn("bufferingMaxDelay "+bufferingMaxDelay+" lower than low limit"+BUFFERING_DELAY_LOW_LIMIT+". set as "+BUFFERING_DELAY_LOW_LIMIT);
			bufferingMaxDelay = BUFFERING_DELAY_LOW_LIMIT;
		}
		else if(bufferingMaxDelay > BUFFERING_DELAY_HIGH_LIMIT){
			logger.warn("bufferingMaxDelay "+bufferingMaxDelay+" larger than low limit"+BUFFERING_DELAY_HIGH_LIMIT+". set as "+BUFFERING_DELAY_HIGH_LIMIT);
			bufferingMaxDelay = BUFFERING_DELAY_HIGH_LIMIT;
		}
		this.bufferingMaxDelay = bufferingMaxDelay;
	}

	public int getBufferingMaxDealy(){
		return bufferingMaxDelay;
	}

	/**
	 * Non-positive values are ignored; values above 100 are capped, e.g. 250 becomes 100. New
	 * servants copy the value at authentication.
	 */
	public void setBufferingMaxCount(int bufferingMaxCount) {
		if(bufferingMaxCount <= 0) return;
		else if(bufferingMaxCount > BUFFERING_COUNT_HIGH_LIMIT){
			logger.warn("bufferingMaxCount "+bufferingMaxCount+" larger than low limit"+BUFFERING_COUNT_HIGH_LIMIT+". set as "+BUFFERING_COUNT_HIGH_LIMIT);
			bufferingMaxCount = BUFFERING_COUNT_HIGH_LIMIT;
		}
		this.bufferingMaxCount = bufferingMaxCount;
	}

	public int getBufferingMaxCount(){
		return bufferingMaxCount;
	}

	public boolean isAutoInsertTopic() {
		return autoInsertTopic;
	}

	public void setAutoInsertTopic(boolean autoInsertTopic) {
		this.autoInsertTopic = autoInsertTopic;
	}

	public String getAutoInsertTopicMode() {
		return autoInsertTopicMode;
	}

	/**
	 * Only the append or replace constants are stored; any other value is logged as an error and
	 * the current mode is kept.
	 */
	public void setAutoInsertTopicMode(String autoInsertTopicMode) {
		if (autoInsertTopicMode.equals(AUTO_INSERT_TOPIC_APPEND) || autoInsertTopicMode.equals(AUTO_INSERT_TOPIC_REPLACE)) {
			this.autoInsertTopicMode = autoInsertTopicMode;
		}else{
			logger.error("<Attribute autoInsertTopicMode> is not value :"+autoInsertTopicMode);
		}
	}

	public boolean getUserRegister() {
		return userRegister;
	}

	public void setUserRegister(boolean userRegister) {
		this.userRegister = userRegister;
	}

	public ServiceName getInsertTopicMsgQueueServiceName() {
		return this.insertTopicMsgQueueServiceName;
	}

	public void setInsertTopicMsgQueueServiceName(ServiceName insertTopicMsgQueueServiceName) {
		this.insertTopicMsgQueueServiceName = insertTopicMsgQueueServiceName;
	}

	public ServiceName getUpdateMsgQueueServiceName() {
		return updateMsgQueueServiceName;
	}

	public void setUpdateMsgQueueServiceName(ServiceName updateMsgQueueServiceName) {
		this.updateMsgQueueServiceName = updateMsgQueueServiceName;
	}

	public ServiceName getSelectMsgQueueServiceName() {
		return selectMsgQueueServiceName;
	}

	public void setSelectMsgQueueServiceName(ServiceName selectMsgQueueServiceName)
	{
		this.selectMsgQueueServiceName = selectMsgQueueServiceName;
	}

	public ServiceName getDbcpServiceName() {
		return DbcpServiceName;
	}

	public void setDbcpServiceName(ServiceName dbcpServiceName) {
		this.DbcpServiceName = dbcpServiceName;
	}

	public ServiceName getRepositoryServiceName() {
		return repositoryServiceName;
	}

	public void setRepositoryServiceName(ServiceName repositoryServiceName) {
		this.repositoryServiceName = repositoryServiceName;
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	/**
	 * Separator settings live in ioUtil rather than in this service; the getters below read them
	 * back from there.
	 */
	public void setColumnSeparator(String separator) {
		this.ioUtil.setColumnSeparator(separator);
	}

	public String getColumnSeparator() {
		return this.ioUtil.getColumnSeparatorString();
	}

	public void setRowSeparator(String separator) {
		this.ioUtil.setRowSeparator(separator);
	}

	public String getRowSeparator() {
		return this.ioUtil.getRowSeparatorString();
	}

	public void setCompanyCode(String code) {
		this.companyCode = code;
	}

	public String getCompanyCode(String code) {
		return this.companyCode;
	}

	/**
	 * Zero-read limits are stored in ioUtil, which owns that setting and exposes it through the
	 * getter below.
	 */
	public void setZeroReadMaxCount(int max) {
		this.ioUtil.setZeroReadMaxCount(max);
	}

	public int getZeroReadMaxCount() {
		return this.ioUtil.getZeroReadMaxCount();
	}

	public void setZeroReadSleepTime(long millis) {
		this.ioUtil.setZeroReadSleepTime(millis);
	}

	public long getZeroReadSleepTime() {
		return this.ioUtil.getZeroReadSleepTime();
	}

	/**
	 * Defaults to true; when false, analyze ignores incoming ACKN messages.
	 */
	private boolean usedACKN = true;
	public void setUsedACKN(boolean usedACKN) {
		this.usedACKN = usedACKN;
	}

	public boolean getUsedACKN() {
		return this.usedACKN;
	}

}

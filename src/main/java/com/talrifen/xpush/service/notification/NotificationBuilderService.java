/*
 * Accepts publishable messages into a shared in-memory queue and, on start, wires and launches two
 * Nimbus daemons. One runs a NotificationBuilder over that queue together with the notification
 * queue, APNs and GCM queue services, connection manager and formatter. The other runs an
 * UpdateNotificationQueueHandler over the update notification queue. Each gets its own
 * NotificationHistoryManager backed by the same DBCP and repository services, and the service
 * registers itself in the platform MBean server so queue sizes can be read over JMX. The queue
 * must be set before start; stop halts both daemons and unregisters the bean, and destroy empties
 * and drops the queue.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.fw.service.publish.IMessageReceiver;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.service.connection.ConnectionManagerService;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.notification.handler.UpdateNotificationQueueHandler;
import com.talrifen.xpush.service.repository.RepositoryService;

import java.lang.management.ManagementFactory;
import java.util.concurrent.LinkedBlockingQueue;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 각각의 타입으로 노티피케이션을 나눠주는 서비스이다.
 */
public class NotificationBuilderService extends ServiceBase implements IMessageReceiver,  NotificationBuilderServiceMBean {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private static final long serialVersionUID = 4762644482702371104L;
	
	/**
	 * Created in startService and handed to handlerDaemon; stopService leaves it in place, but the
	 * next start replaces it with a new builder.
	 */
	private NotificationBuilder notifiableBuilder;
	private Daemon handlerDaemon;
	
	private UpdateNotificationQueueHandler updateNotificationQueueHandler;
	private Daemon updateNotificationDaemon;
	
	private ConnectionManagerService connectionManagerService;
	private DBCPService dbcpService;
	private RepositoryService repositoryService;	//history connection 생성을 위해 사용
	
	private NotificationQueueService notificationQueueService;
	private ApnsNotifiableQueueService apnsNotifiableQueueService;
	private GcmNotifiableQueueService gcmNotifiableQueueService;
	private UpdateNotificationQueueService updateNotificationQueueService;
	
	private ServiceName notificationQueueServiceName;
	private ServiceName connectionManagerServiceName;
	private ServiceName dbcpServiceName;
	private ServiceName repositoryServiceName;
	private ServiceName apnsNotifiableQueueServiceName;
	private ServiceName gcmNotifiableQueueServiceName;
	private ServiceName updateNotificationQueueServiceName;
	
	private ServiceName notificationAttributeCommonServiceName;
	private NotificationAttributeCommonService notificationAttributeCommonService;
	
	private String notificationFormatterName;
	private NotificationFormatter notificationFormatter;

	/**
	 * Shared hand-off between putMessageToQueue and the builder daemon; it is never created here,
	 * so it must come from setNotifiableMessageQueue before start.
	 */
	private LinkedBlockingQueue<PublishableMessage> notifiableMessageQueue;
	
	/**
	 * Passed to the builder at start; when a common attribute service name is configured, its
	 * value replaces whatever the setter stored.
	 */
	boolean isMultiAppWithProjectID = false;
	/**
	 * These counts are read only when the daemons are built in startService, so changing
	 * them while running has no effect until the next start.
	 */
	private int updateHandlerBatchAtOnceCount = 100;
	private int updateHandlerProcessingAtOnceCount = 1000;
	private int insertBatchAtOnceCount = 1000;
	
	/**
	 * Set in startService and reused by stopService to unregister under the same name.
	 */
	MBeanServer MBserver = null;
	ObjectName objectNotificationBuilderName = null;
	
	@Override
	public void createService() throws Exception {
		super.createService();
	}

	@Override
	public void destroyService() throws Exception {
		// Clearing drops any messages the builder has not taken yet; after the field is nulled,
		// putMessageToQueue needs a new queue to be set before it can be used again.
		if (notifiableMessageQueue != null) {
			notifiableMessageQueue.clear();
			notifiableMessageQueue = null;
		}
	}

	@Override
	public void startService() throws Exception {
		// Each dependency is looked up by its configured ServiceName only when that name is set;
		// otherwise the object stays as the matching setter left it, possibly null.
		if (notificationQueueServiceName != null) {
			setNotificationQueueService((NotificationQueueService) ServiceManagerFactory.getServiceObject(notificationQueueServiceName));
		}
		
		if (apnsNotifiableQueueServiceName != null) {
			setApnsNotifiableQueueService((ApnsNotifiableQueueService) ServiceManagerFactory.getServiceObject(apnsNotifiableQueueServiceName));
		}
		if (gcmNotifiableQueueServiceName != null) {
			setGcmNotifiableQueueService((GcmNotifiableQueueService) ServiceManagerFactory.getServiceObject(gcmNotifiableQueueServiceName));
		}
		
		if (updateNotificationQueueServiceName != null) {
			setUpdateNotificationQueueService((UpdateNotificationQueueService) ServiceManagerFactory.getServiceObject(updateNotificationQueueServiceName));
		}
		
		if (connectionManagerServiceName != null) {
			// These two lookups assign the fields directly instead of going through a setter; the
			// effect is the same.
			this.connectionManagerService = (ConnectionManagerService) ServiceManagerFactory.getServiceObject(connectionManagerServiceName);
		}
		
		if (dbcpServiceName != null) {
			this.dbcpService = (DBCPService) ServiceManagerFactory.getServiceObject(dbcpServiceName);
		}
		
		if (repositoryServiceName != null) {
			setRepositoryService((RepositoryService) ServiceManagerFactory.getServiceObject(repositoryServiceName));
		}

		if (notificationAttributeCommonServiceName != null) {
			setNotificationAttributeCommonService((NotificationAttributeCommonService) ServiceManagerFactory.getServiceObject(notificationAttributeCommonServiceName));
			// Read once here, so later changes in the common service reach the builder only on the
			// next start.
			isMultiAppWithProjectID = notificationAttributeCommonService.getIsMultiAppWithProjectID();
		}
		
		if (notificationFormatterName != null) {
//       	根据格式化类名称加载格式化类
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The name must be a fully qualified class the context class loader can find. A class
            // that is not a NotificationFormatter fails the cast with ClassCastException, and
            // newInstance needs an accessible no-argument constructor. With no name set, the
            // formatter field keeps its previous value, which is null on a first start.
            Class<?> clazz = loader.loadClass(this.notificationFormatterName);
            this.notificationFormatter = (NotificationFormatter) clazz.newInstance();
		}
		
		// Built on each start. Stop resets these fields, so a later start builds a new builder
		// and its wiring again.
		if (this.handlerDaemon == null) {
			
			notifiableBuilder = new NotificationBuilder();
			// The builder holds the same queue object that putMessageToQueue offers into;
			// replacing the queue through the setter after start does not reach the running
			// builder.
			notifiableBuilder.setNotifiableMessageQueue(notifiableMessageQueue);
			notifiableBuilder.setNotificationQueueServicee(notificationQueueService);
			notifiableBuilder.setConnectionManagerService(connectionManagerService);
			notifiableBuilder.setFormatter(notificationFormatter);
			// The boolean is copied now, so calling setIsMultiAppWithProjectID after start does
			// not change the running builder.
			notifiableBuilder.setIsMultiAppWithProject(isMultiAppWithProjectID);
			NotificationHistoryManager notificationHistoryManager = new NotificationHistoryManager();
			notificationHistoryManager.setDbcpService(dbcpService);
			notificationHistoryManager.setRepositoryService(this.repositoryService);
			notificationHistoryManager.setLogger(logger);
			notifiableBuilder.setNotificationHistoryManager(notificationHistoryManager);
			notifiableBuilder.setApnsNotifiableQueueService(apnsNotifiableQueueService);
			notifiableBuilder.setGcmNotifiableQueueService(gcmNotifiableQueueService);
			notifiableBuilder.setLogger(logger);
			notifiableBuilder.setInsertBatchAtOnceCount(insertBatchAtOnceCount);
			
			// The Daemon runs the builder as its work unit; it is named before start so the trace
			// line below reports that name.
			handlerDaemon = new Daemon(notifiableBuilder);
			handlerDaemon.setName("Notification Builder Daemon");
			handlerDaemon.start();
			
			logger.trace(getServiceName() + ": " + handlerDaemon.getName() +  " is started");
		}
		
		// Guarded separately from the builder daemon; after a stop both fields are null, so both
		// daemons are rebuilt.
		if(this.updateNotificationDaemon == null){
			
			updateNotificationQueueHandler = new UpdateNotificationQueueHandler();
			updateNotificationQueueHandler.setUpdateQueue(this.updateNotificationQueueService);
			// The handler gets a back-reference to this service, so it can reach the getters here
			// while it runs.
			updateNotificationQueueHandler.setNotificationBuilderService(this);
			updateNotificationQueueHandler.setProcessingAtOnceCount(updateHandlerProcessingAtOnceCount);
			updateNotificationQueueHandler.setBatchAtOnceCount(updateHandlerBatchAtOnceCount);
			NotificationHistoryManager notificationHistoryManager = new NotificationHistoryManager();
			notificationHistoryManager.setDbcpService(dbcpService);
			notificationHistoryManager.setRepositoryService(repositoryService);
			notificationHistoryManager.setLogger(logger);
			updateNotificationQueueHandler.setNotificationHistoryManager(notificationHistoryManager);
			
			
			updateNotificationDaemon = new Daemon(updateNotificationQueueHandler);
			updateNotificationDaemon.setName("Update Notification Daemon");
			updateNotificationDaemon.start();
		}
		
		
		MBserver = ManagementFactory.getPlatformMBeanServer();
		objectNotificationBuilderName = new ObjectName("X-PUSH:type=notification, name=NotificationBuilderService");
		// The ObjectName is fixed, so registration throws InstanceAlreadyExistsException if a bean
		// is already under it, and each start must be paired with a stop that unregisters it.
		// Registration works because this class implements the interface named after it with the
		// MBean suffix, whose getters become the read-only attributes
		// NotificationQueueMaxCapacity, NotificationQueueSize and the two update queue ones.
		MBserver.registerMBean(this, objectNotificationBuilderName);
		
		logger.info(getServiceName() + " is started");
	}

	@Override
	public void stopService() throws Exception {
		// The update daemon is stopped before the builder daemon; each field is nulled so the next
		// startService builds new daemons instead of skipping creation.
		if (this.updateNotificationDaemon != null) {
			this.updateNotificationDaemon.stop();
			this.updateNotificationDaemon = null;
		}
		if (this.handlerDaemon != null) {
			this.handlerDaemon.stop();
			this.handlerDaemon = null;
			
			logger.trace(getServiceName() + ": NotifiableBuilder Daemon is stopped");
		}
		// Removes the bean registered at start, which lets a later start register the same name
		// again.
		MBserver.unregisterMBean(objectNotificationBuilderName);
		
		logger.info(getServiceName() + " is stopped");
	}

	@Override
	public void putMessageToQueue(PublishableMessage msg) {
		// offer does not block; on a bounded queue that is full it returns false and the message
		// is not queued.
		this.notifiableMessageQueue.offer(msg);
	}

	/**
	 * Returns the live queue, not a copy, so callers see and can change the pending messages.
	 */
	public LinkedBlockingQueue<PublishableMessage> getNotifiableMessageQueue() {
		return notifiableMessageQueue;
	}

	public void setNotifiableMessageQueue(LinkedBlockingQueue<PublishableMessage> notifiableMessageQueue) {
		// Must be called before startService, which passes this queue to the builder.
		this.notifiableMessageQueue = notifiableMessageQueue;
	}

	public ConnectionManagerService getConnectionManagerService() {
		return connectionManagerService;
	}

	public void setConnectionManagerService(ConnectionManagerService connectionManagerService) {
		// A value set here is overwritten at start when connectionManagerServiceName is set.
		this.connectionManagerService = connectionManagerService;
	}
	
	public DBCPService getDbcpService() {
		return dbcpService;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}
	
	public ServiceName getNotificationQueueServiceName() {
		return notificationQueueServiceName;
	}

	public void setNotificationQueueServiceName(ServiceName notificationQueueServiceName) {
		this.notificationQueueServiceName = notificationQueueServiceName;
	}

	public ServiceName getConnectionManagerServiceName() {
		return connectionManagerServiceName;
	}

	public void setConnectionManagerServiceName(ServiceName connectionManagerServiceName) {
		this.connectionManagerServiceName = connectionManagerServiceName;
	}
	
	public ServiceName getApnsNotifiableQueueServiceName() {
		return apnsNotifiableQueueServiceName;
	}

	public void setApnsNotifiableQueueServiceName(ServiceName apnsNotifiableQueueServiceName) {
		this.apnsNotifiableQueueServiceName = apnsNotifiableQueueServiceName;
	}
	
	public ServiceName getGcmNotifiableQueueServiceName() {
		return gcmNotifiableQueueServiceName;
	}

	public void setGcmNotifiableQueueServiceName(ServiceName gcmNotifiableQueueServiceName) {
		this.gcmNotifiableQueueServiceName = gcmNotifiableQueueServiceName;
	}

	public NotificationQueueService getNotificationQueueService() {
		return notificationQueueService;
	}

	public void setNotificationQueueService(NotificationQueueService notificationQueueService) {
		this.notificationQueueService = notificationQueueService;
	}

	public ApnsNotifiableQueueService getApnsNotifiableQueueService() {
		return apnsNotifiableQueueService;
	}

	public void setApnsNotifiableQueueService(ApnsNotifiableQueueService apnsNotifiableQueueService) {
		this.apnsNotifiableQueueService = apnsNotifiableQueueService;
	}

	public GcmNotifiableQueueService getGcmNotifiableQueueService() {
		return gcmNotifiableQueueService;
	}

	public void setGcmNotifiableQueueService(GcmNotifiableQueueService gcmNotifiableQueueService) {
		this.gcmNotifiableQueueService = gcmNotifiableQueueService;
	}

	public ServiceName getDbcpServiceName() {
		return dbcpServiceName;
	}

	public void setDbcpServiceName(ServiceName dbcpServiceName) {
		this.dbcpServiceName = dbcpServiceName;
	}

	public String getNotificationFormatterName() {
		return notificationFormatterName;
	}

	/**
	 * Takes a fully qualified class name; the class is loaded and instantiated only during
	 * startService.
	 */
	public void setNotificationFormatterName(String messageFormatterName) {
		this.notificationFormatterName = messageFormatterName;
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	public ServiceName getRepositoryServiceName() {
		return repositoryServiceName;
	}

	public void setRepositoryServiceName(ServiceName repositoryServiceName) {
		this.repositoryServiceName = repositoryServiceName;
	}
	
	
	public boolean getIsMultiAppWithProjectID() {
		return isMultiAppWithProjectID;
	}

	public void setIsMultiAppWithProjectID(boolean isMultiAppWithProjectID) {
		this.isMultiAppWithProjectID = isMultiAppWithProjectID;
	}

	public void setNotificationAttributeCommonServiceName(ServiceName notificationAttributeCommonServiceName) {
		this.notificationAttributeCommonServiceName = notificationAttributeCommonServiceName;
	}
	
	public ServiceName getNotificationAttributeCommonServiceName() {
		return notificationAttributeCommonServiceName;
	}

	public void setNotificationAttributeCommonService(NotificationAttributeCommonService notificationAttributeCommonService) {
		this.notificationAttributeCommonService = notificationAttributeCommonService;
	}

	public UpdateNotificationQueueService getUpdateNotificationQueueService() {
		return updateNotificationQueueService;
	}

	public void setUpdateNotificationQueueService(UpdateNotificationQueueService updateNotificationQueueService) {
		this.updateNotificationQueueService = updateNotificationQueueService;
	}

	public ServiceName getUpdateNotificationQueueServiceName() {
		return updateNotificationQueueServiceName;
	}

	public void setUpdateNotificationQueueServiceName(ServiceName updateNotificationQueueServiceName) {
		this.updateNotificationQueueServiceName = updateNotificationQueueServiceName;
	}



	public int getUpdateHandlerBatchAtOnceCount() {
		return updateHandlerBatchAtOnceCount;
	}
	
	public void setUpdateHandlerBatchAtOnceCount(int updateHandlerBatchAtOnceCount) {
		this.updateHandlerBatchAtOnceCount = updateHandlerBatchAtOnceCount;
	}
	
	public int getUpdateHandlerProcessingAtOnceCount() {
		return updateHandlerProcessingAtOnceCount;
	}

	public void setUpdateHandlerProcessingAtOnceCount(int updateHandlerProcessingAtOnceCount) {
		this.updateHandlerProcessingAtOnceCount = updateHandlerProcessingAtOnceCount;
	}
	
	public int getInsertBatchAtOnceCount() {
		return insertBatchAtOnceCount;
	}

	public void setInsertBatchAtOnceCount(int insertBatchAtOnceCount) {
		this.insertBatchAtOnceCount = insertBatchAtOnceCount;
	}

	@Override
	public int getNotificationQueueMaxCapacity() {
		// Delegates to the queue service resolved at start or set directly; these four getters
		// back the JMX attributes.
		return notificationQueueService.getMaxCapacity();
	}

	@Override
	public int getNotificationQueueSize() {
		return notificationQueueService.size();
	}

	@Override
	public int getUpdateNotificationQueueMaxCapacity() {
		// Reads the update notification queue service, which startService resolves from
		// updateNotificationQueueServiceName when that name is set.
		return updateNotificationQueueService.getMaxCapacity();
	}

	@Override
	public int getUpdateNotificationQueueSize() {
		return updateNotificationQueueService.size();
	}
	
}

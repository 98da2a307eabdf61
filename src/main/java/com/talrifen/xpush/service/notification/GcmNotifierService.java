/*
 * Runs the push-sending service for the legacy GCM/FCM path, and manages its lifecycle, JMX
 * registration and monitoring data. createService builds the statistics and counters. startService
 * then does the wiring in order: it creates the provider thread pool, reads any shared attributes,
 * resolves the queues and other services, and builds a connector by reflection. After that it
 * builds one notifier runner with its history manager and result processor, and starts that runner
 * in a Daemon. The runner, the connector and the pool all share this service's logger, local
 * message queue and provider pool. stopService undoes the start, and destroyService drops any
 * messages that were never sent.
 */
package com.talrifen.xpush.service.notification;

import com.google.android.gcm.server.Constants;
import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.monitor.Monitor;
import com.talrifen.xpush.fw.service.monitor.Monitorable;
import com.talrifen.xpush.service.EtcService.EtcManageService;
import com.talrifen.xpush.service.EtcService.EtcQueueService;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.notification.connector.GcmConnector;
import com.talrifen.xpush.service.notification.connector.ProxyConnector;
import com.talrifen.xpush.service.notification.handler.PolicyExecutionHandler;
import com.talrifen.xpush.service.notification.type.NotificationMessage;
import com.talrifen.xpush.service.repository.RepositoryService;
import com.talrifen.xpush.service.repository.util.DBProcessStatistics;
import com.talrifen.xpush.util.threadPool.MyThreadFactory;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <h1>Notification.</h1>
 * GCM, FCM Notification 서비스의  구현체 이다.
 * 메시지 큐에 메시지가 들어올 때 까지 대기하다 메시지가 들어오면 GCM, FCM에 push한다.
 * 
 */				
public class GcmNotifierService extends ServiceBase implements GcmNotifierServiceMBean, Monitorable {
	
	/**
	 * Handed to the connector, history manager, result processor and notifier in startService, so
	 * all of them log under this class's logger.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());			// logger
	private static final long serialVersionUID = -5669591595235508224L;
	
	/**
	 * Only one of this field and the next is built by startService, chosen by
	 * isMultiAppWithProjectID.
	 */
	private GcmNotifier gcmNotifier;
	private GcmNotifierMultiAppWithProjectID gcmNotifierMultiAppWithProjectID;
	/**
	 * Non-null while running. startService builds a runner only when this is null, and stopService
	 * clears it, so a restart builds fresh collaborators.
	 */
	private Daemon transmitterDaemon;									// daemon service
	private GcmNotifiableQueueService gcmMessageQueueService;			// 메시지 큐 
	private DBCPService dbcpService;
	/**
	 * Loaded by reflection from gcmConnectorName in startService. It is then given either the API
	 * key or the per-app services, plus the badge, proxy, logger, provider pool and retries.
	 */
	private GcmConnector gcmConnector;									// 실제 GCM, FCM에 전송하는 connector 
	/**
	 * Replaced with a new instance on each start.
	 */
	private GcmResultProcessor gcmResultProcessor;

	/**
	 * Resolved through ServiceManagerFactory in startService into gcmMessageQueueService.
	 */
	private ServiceName gcmMessageQueueServiceName;						// gcm message queue service config
	private ServiceName dbcpServiceName;
	/**
	 * Fully qualified class name. Class.newInstance needs an accessible no-argument constructor.
	 */
	private String gcmConnectorName;									// gcm Connector service config
	/**
	 * Handed to the connector only in single-app mode.
	 */
	private String apikey;
	// The FCM legacy HTTP send endpoint; the gcm-server library's own unless set.
	private String fcmUrl = Constants.GCM_SEND_ENDPOINT;
	/**
	 * Defaults to 0. When a common attribute service is configured, its value replaces whatever
	 * the setter stored.
	 */
	private int retries = 0;												// 재전송 회수 
	private boolean badge;
	
	/**
	 * The proxy is used only when the host is non-null and the port is above zero, so the default
	 * port of -1 leaves it off.
	 */
	private String proxyHost;
	private int proxyPort = -1;

	/**
	 * Created in startService if absent, then shared with the notifier runner. destroyService
	 * clears it and sets it to null.
	 */
	private Queue<NotificationMessage> notifiableMessageQueue;			// 메시지 전송대기 영역 
	/**
	 * Defaults to true and may be overridden by the common attribute service. The final value is
	 * passed to the history manager.
	 */
	boolean isBadgeOnlyStateZero = true;
	
	/**
	 * boolean for using multi app with project id.
	 */
	boolean isMultiAppWithProjectID = false;
	/**
	 * List of service objects registed in service manager for multi app.
	 */
	ServiceName[] fcmInfo = null;
	
	/**
	 * When set, startService takes the multi-app flag, badge, badge-only-zero flag and retries
	 * from this service, overriding the setters.
	 */
	private ServiceName notificationAttributeCommonServiceName;
	private NotificationAttributeCommonService notificationAttributeCommonService;
	
	/**
	 * Optional class name. When it is null, the runner receives a null processor.
	 */
	private String pushedGcmNotificationProcessorName;
	private PushedGcmNotificationProcessor pushedGcmNotificationProcessor;
	
	/**
	 * If both service names are set, the manage service wins: its first queue replaces the one
	 * resolved from nextQueueServiceName, because that assignment runs later.
	 */
	private ServiceName etcManageServiceName;
	private ServiceName nextQueueServiceName;
	private EtcManageService etcManageService;
	private EtcQueueService nextQueueService;
	/**
	 * Defaults to true. Replaced by the manage service's value when one is configured.
	 */
	private boolean failOver = true;
	
	/**
	 * The statistics and counters must exist before startService, because setMonitoringData there
	 * stores them into the references created here.
	 */
	@Override
	public void createService() throws Exception {
		super.createService();
		
		createDBProcessMonitoring();
		createCountMonitoring();
		
	}

	/**
	 * Clears the pending messages before dropping the queue, so the next startService creates an
	 * empty one.
	 */
	@Override
	public void destroyService() throws Exception {

		// 남은 메시지 삭제
		if (notifiableMessageQueue != null) {
			notifiableMessageQueue.clear();
			notifiableMessageQueue = null;
		}
		
	}

	/**
	 * The pool is created first because the connector is given gcmProviderExecutor. Shared
	 * attributes are read before the connector is built because the multi-app flag, badge and
	 * retries decide how it is configured.
	 */
	@Override
	public void startService() throws Exception {
		
		initThreadPool();
		
		//register monitoring data to the atomic reference variable.
		setMonitoringData();
		
		// notificationAttributeCommonService settings
		if (notificationAttributeCommonServiceName != null) {
			setNotificationAttributeCommonService(
					(NotificationAttributeCommonService) ServiceManagerFactory.getServiceObject(notificationAttributeCommonServiceName));
			
			isMultiAppWithProjectID = notificationAttributeCommonService.getIsMultiAppWithProjectID();
			
			badge = notificationAttributeCommonService.getBadge();
			isBadgeOnlyStateZero = notificationAttributeCommonService.getIsBadgeOnlyStateZero();
			retries = notificationAttributeCommonService.getRetries();
		}
		
		
		// 전송대기 메시지 큐 생성
		if(notifiableMessageQueue == null) {
			// Unbounded and thread-safe. This service and the runner share the same instance.
			notifiableMessageQueue = new LinkedBlockingQueue<NotificationMessage>();
		}
				
		// 메시지 큐 설정
		if (gcmMessageQueueServiceName != null) {
			setGcmMessageQueueService((GcmNotifiableQueueService) ServiceManagerFactory.getServiceObject(gcmMessageQueueServiceName));
		}
		
		// 업데이트 알림 큐 설정
		if (updateNotificationQueueServiceName != null) {
			setUpdateNotificationQueueService((UpdateNotificationQueueService) ServiceManagerFactory.getServiceObject(updateNotificationQueueServiceName));
		}
		
		// GcmConnector 객체를 생성한다.
		if (gcmConnectorName != null) {
			// Uses the current thread's context class loader to find the connector class.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<?> clazz = loader.loadClass(gcmConnectorName);
			gcmConnector = (GcmConnector) clazz.newInstance();
			
			// Single-app mode gives the connector one API key. Multi-app mode resolves each name
			// in fcmInfo, keeping the same index, and gives it the resulting array instead.
			if(!isMultiAppWithProjectID){
				gcmConnector.setApikey(getApikey());
			}else{
				// In multi-app mode fcmInfo must have been set; if it is null, reading its length
				// throws NullPointerException and startService fails.
				int fcmSize = fcmInfo.length;
				InfoFcmWithProjectIDService[] infoFcmService = new InfoFcmWithProjectIDService[fcmInfo.length];
				for(int i=0; i<fcmInfo.length; i++){
					ServiceName serviceName = fcmInfo[i];
					infoFcmService[i] = (InfoFcmWithProjectIDService) ServiceManagerFactory.getServiceObject(serviceName);
				}
				gcmConnector.setInfoFcmService(infoFcmService);
			}
			gcmConnector.setBadge(getBadge());
			
			// For example, a host with port 8080 installs an HTTP proxy. If the connector class
			// does not implement ProxyConnector, the setting is skipped without an error.
			if(proxyHost != null && proxyPort > 0){
				if(gcmConnector instanceof ProxyConnector){
					InetSocketAddress proxyAddr = new InetSocketAddress(proxyHost, proxyPort);
					Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
					ProxyConnector proxyConn = (ProxyConnector)gcmConnector;
					proxyConn.setProxy(proxy);
					
					logger.info(getServiceName() + String.format(": Proxy: [%s:%d].", proxyHost, proxyPort));
				}
			}
			
			gcmConnector.setLogger(logger);
			// Connector tasks run on the pool created by initThreadPool, so its size limits
			// concurrent provider calls.
			gcmConnector.setFcmProviderThreadPool(gcmProviderExecutor);
			gcmConnector.setRetry(retries);
		}
		
		// 데이터베이스 Access를 위한 Database DBCP 설정
		if (dbcpServiceName != null) {
			dbcpService = (DBCPService) ServiceManagerFactory.getServiceObject(dbcpServiceName);
		}
		 
	
				
		if(pushedGcmNotificationProcessorName != null) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<?> clazz = loader.loadClass(pushedGcmNotificationProcessorName);
			pushedGcmNotificationProcessor = (PushedGcmNotificationProcessor)clazz.newInstance();
		}
		
		if (nextQueueServiceName != null) {
			nextQueueService = (EtcQueueService) ServiceManagerFactory.getServiceObject(nextQueueServiceName);	
		}
			
		// Both the next queue and the failOver flag come from the manage service when it is
		// configured.
		if(etcManageServiceName != null) {
			etcManageService = (EtcManageService) ServiceManagerFactory.getServiceObject(etcManageServiceName);
			nextQueueService = etcManageService.getFirstQueue();
			failOver = etcManageService.getFailOver();
		}
		
		// Daemon client 객체 운용.
		if (transmitterDaemon == null) {
			// mullti app config
			if(!isMultiAppWithProjectID){
				gcmNotifier = new GcmNotifier();
				gcmNotifier.setNotifiableMessageQueue(notifiableMessageQueue);

				gcmNotifier.setGcmNotifiableQueueService(gcmMessageQueueService);
	 
				gcmNotifier.setPushedGcmNotificationProcessor(pushedGcmNotificationProcessor); 
								
				NotificationHistoryManager notificationHistoryManager = new NotificationHistoryManager();
				notificationHistoryManager.setDbcpService(getDbcpService());
				
				// Looked up by the fixed manager name "PushServer" and service name
				// "RepositoryService". No setter changes these names.
				RepositoryService repositoryService = (RepositoryService)ServiceManagerFactory.getServiceObject("PushServer",
			           															"RepositoryService");
				notificationHistoryManager.setRepositoryService(repositoryService);
				notificationHistoryManager.setLogger(logger);
				notificationHistoryManager.setIsBadgeOnlyStateZero(isBadgeOnlyStateZero);
				
				gcmConnector.setNotificationHistoryManager(notificationHistoryManager);
				
				gcmNotifier.setConnector(gcmConnector);
				
				gcmResultProcessor = new GcmResultProcessor();
				gcmResultProcessor.setNotificationHistoryManager(notificationHistoryManager);
				gcmResultProcessor.setLogger(logger);
				
				gcmNotifier.setResultProcessor(gcmResultProcessor);
	
				gcmNotifier.setLogger(logger);

				gcmNotifier.setNextQueueService(nextQueueService);
				gcmNotifier.setFailOver(failOver);
				
				// Started only after every setter has run, so the runner begins with its full
				// configuration.
				transmitterDaemon = new Daemon(gcmNotifier);
				transmitterDaemon.setName("GcmNotifier Daemon");
				transmitterDaemon.start();
	
				logger.trace(getServiceName() + ": " + transmitterDaemon.getName() + " is started");
			}else{
				gcmNotifierMultiAppWithProjectID = new GcmNotifierMultiAppWithProjectID();
				gcmNotifierMultiAppWithProjectID.setNotifiableMessageQueue(notifiableMessageQueue);

				gcmNotifierMultiAppWithProjectID.setGcmNotifiableQueueService(gcmMessageQueueService);
	 
				gcmNotifierMultiAppWithProjectID.setPushedGcmNotificationProcessor(pushedGcmNotificationProcessor); 
								
				NotificationHistoryManager notificationHistoryManager = new NotificationHistoryManager();
				notificationHistoryManager.setDbcpService(getDbcpService());
				
				RepositoryService repositoryService = (RepositoryService)ServiceManagerFactory.getServiceObject("PushServer",
			           															"RepositoryService");
				notificationHistoryManager.setRepositoryService(repositoryService);
				notificationHistoryManager.setLogger(logger);
				notificationHistoryManager.setIsBadgeOnlyStateZero(isBadgeOnlyStateZero);
				
				gcmConnector.setNotificationHistoryManager(notificationHistoryManager);
				
				gcmNotifierMultiAppWithProjectID.setConnector(gcmConnector);
				
				gcmResultProcessor = new GcmResultProcessor();
				gcmResultProcessor.setNotificationHistoryManager(notificationHistoryManager);
				gcmResultProcessor.setLogger(logger);
				
				gcmNotifierMultiAppWithProjectID.setResultProcessor(gcmResultProcessor);
	
				gcmNotifierMultiAppWithProjectID.setLogger(logger);

				gcmNotifierMultiAppWithProjectID.setNextQueueService(nextQueueService);
				gcmNotifierMultiAppWithProjectID.setFailOver(failOver);
				
				transmitterDaemon = new Daemon(gcmNotifierMultiAppWithProjectID);
				transmitterDaemon.setName("gcmNotifierMultiAppWithProjectID Daemon");
				transmitterDaemon.start();
	
				logger.trace(getServiceName() + ": " + transmitterDaemon.getName() + " is started");
			}
		}
		
		logger.info(getServiceName() + " is started");
		logger.trace(getServiceName() + " isBadgeOnlyStateZero : " + isBadgeOnlyStateZero);
		
		// Registration comes last, so a failure earlier in startService leaves nothing registered.
		// The ObjectName is fixed, so a second registration on the same platform server throws
		// InstanceAlreadyExistsException.
		MBserver = ManagementFactory.getPlatformMBeanServer();
		 
		objectGcmNotificationName = new ObjectName("X-PUSH:type=notification, name=GcmNotifierService");
		
		MBserver.registerMBean(this, objectGcmNotificationName);
	}
	
	/**
	 * Set only in startService. stopService dereferences it, so stopping requires a start that got
	 * as far as registration.
	 */
	MBeanServer MBserver = null; 
	ObjectName objectGcmNotificationName = null;

	/**
	 * Unregisters first, then stops the runner, then shuts down the pool. shutdown accepts no new
	 * tasks but does not interrupt tasks that are already running.
	 */
	@Override
	public void stopService() throws Exception {
		MBserver.unregisterMBean(objectGcmNotificationName);
		
		if (transmitterDaemon != null) {
			transmitterDaemon.stop();
			
			logger.trace(getServiceName() + ": " + transmitterDaemon.getName() + " is stopped");
			transmitterDaemon = null;
		}

		logger.info(getServiceName() + " is stopped");
		
		if (gcmProviderExecutor != null) {
			gcmProviderExecutor.shutdown();
		}
	}
	
	/**
	 * Gives the connector a reference back to this service once startup has finished. Nothing is
	 * done when no connector was built.
	 */
	protected void postStartService() throws Exception{

		if(gcmConnector != null){
			gcmConnector.setGcmNotifierService(this);
		}
	}

	/**
	 * Core and maximum size are both gcmProviderThreadPoolCount, 1 by default. A SynchronousQueue
	 * holds no tasks, so a submission that finds every thread busy goes straight to the
	 * PolicyExecutionHandler. The keep-alive of 86,400,000 ms only applies to threads above the
	 * core size, and with core equal to max there are none.
	 */
	public void initThreadPool(){
	
		// Names the rejection handler with the "FCM_Provider_" prefix.
		PolicyExecutionHandler fcmProviderRejectExecution = new PolicyExecutionHandler("FCM_Provider_");
		
		// keep-alive of one day
		gcmProviderExecutor = new ThreadPoolExecutor(gcmProviderThreadPoolCount, gcmProviderThreadPoolCount, 1000 * 60 * 60 * 24,
				 		TimeUnit.MILLISECONDS,
				 		new SynchronousQueue<Runnable>(),
				 		new MyThreadFactory("FCM_Provider_pool-thread"),
				 		fcmProviderRejectExecution);
	}
	
	
	//for monitor implements
	private String monitorTargetName = DEFAULT_MONITOR_TARGET_NAME;
	
	/**
	 *FCM Notifier 모니터링을 위한 기본 이름 
	 */
	private static final String DEFAULT_MONITOR_TARGET_NAME = "FcmNotifier Service";
	
	/**
	 * FCM Notifier 모니터링 리포트를 표시할 순서 
	 */
	private final int MONITOR_REPORT_ORDER = 100;
	/**
	 * Registers this service itself as the item to monitor.
	 */
	@Override
	public void acceptMonitorer(Monitor monitor) {
		monitor.registerMonitorable(this);
	}

	@Override
	public String getMonitorTargetName() {
		return monitorTargetName;
	}
	
	/**
	 * Builds the module header line, then the provider timing line, then the
	 * success/failure/canonical count lines.
	 */
	@Override
	public StringBuffer getMonitorReport(int detailLevel) {
		StringBuffer monitorReport = new StringBuffer();
		
		// get a status of database prosess.
		monitorReport.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
		monitorReport.append(getDBProcessStatus()); 

		monitorReport.append(getResultReport());
		return monitorReport;
	}
		
	/**
	 * Produces one line such as "Provide Message Queue Size = 12 / 1000". It requires
	 * gcmMessageQueueService to be resolved.
	 */
	private StringBuffer getQueueReport() {
		StringBuffer monitorReport = new StringBuffer();
		monitorReport.append("\t\tProvide Message Queue Size = ").append(gcmMessageQueueService.size()).append(" / ").append(gcmMessageQueueService.getMaxCapacity()).append(IOUtil.LFCR);
		return monitorReport;
	}
		
	/**
	 * Resets both timing statistics in place and sets the three counters to zero. The overflow
	 * flags are not cleared.
	 */
	@Override
	public void resetMonitorStatus() {
		resetMonitoriStatus(atomFcmHandlerRef);
		resetMonitoriStatus(atomFcmProviderRef);
		resetCountMonitoring();
		
	}
	/**
	 * Resets the object already held, so anyone holding the same reference or object sees zeroed
	 * data.
	 */
	private void resetMonitoriStatus(AtomicReference<DBProcessStatistics> atomRef) {
		DBProcessStatistics oldData = atomRef.get();
		 oldData.reset();
		 atomRef.set(oldData);
	}
	@Override
	public void setMonitorTargetName(String MonitorableTargetName) {
		this.monitorTargetName = MonitorableTargetName;
		
	}
	
	/**
	 * Fixed at 100 for ordering among monitored items.
	 */
	@Override
	public int getMonitorReportOrder() {
		return MONITOR_REPORT_ORDER;
	}
	
	//database process monitoring.
	AtomicReference<DBProcessStatistics> atomFcmHandlerRef;
	/**
	 * Empty after createService and filled by setMonitoringData() in startService. Until then
	 * get() returns null.
	 */
	AtomicReference<DBProcessStatistics> atomFcmProviderRef;
	
	/**
	 * Created once in createService, so restarts and resets keep the same statistic objects.
	 */
	DBProcessStatistics fcmHandlerMsgMonitor;
	DBProcessStatistics fcmProviderMsgMonitor;
 
	/**
	 * Optional. When set, startService resolves it into updateNotificationQueueService.
	 */
	private ServiceName updateNotificationQueueServiceName;
	private UpdateNotificationQueueService updateNotificationQueueService;
	
	/**
	 * Only creates the objects. Linking the statistics into the references is deferred to
	 * startService.
	 */
	private void createDBProcessMonitoring(){
		atomFcmHandlerRef = new AtomicReference<DBProcessStatistics>();
		atomFcmProviderRef = new AtomicReference<DBProcessStatistics>();
	 
		fcmHandlerMsgMonitor = new DBProcessStatistics();
		fcmHandlerMsgMonitor.setName("FcmHandler ");
		 
		fcmProviderMsgMonitor = new DBProcessStatistics();
		fcmProviderMsgMonitor.setName("FcmProvider ");
	}
	
	/**
	 * Fills both references. The thread-count and timing helpers below dereference them, so they
	 * require this call to have run.
	 */
	private void setMonitoringData(){
		atomFcmHandlerRef.set(fcmHandlerMsgMonitor);
		atomFcmProviderRef.set(fcmProviderMsgMonitor);	
	}
	
	/**
	 * Returns the reference that increaseThreadCount, decreaseThreadCount and
	 * setMonitoringData(ref, time) take as their argument.
	 */
	public AtomicReference<DBProcessStatistics> getAtomFcmHandlerRef(){
		return atomFcmHandlerRef;
	}
	
	public AtomicReference<DBProcessStatistics> getAtomFcmProviderRef(){
		return atomFcmProviderRef;
	}
	
	/**
	 * Reports only the provider statistics, measured against the provider pool.
	 */
	public StringBuffer getDBProcessStatus() {
		StringBuffer status = new StringBuffer();
		status.append("\tMessage Process Time(milisec)").append(IOUtil.LFCR);
		status.append(getDbProcessStatistics2(fcmProviderMsgMonitor, gcmProviderExecutor));	
		return status;
	}
	
	/**
	 * Builds one aligned line holding the logical active count over the pool's real active count,
	 * followed by average, minimum and maximum time.
	 */
	private StringBuffer getDbProcessStatistics2(DBProcessStatistics statData, ThreadPoolExecutor threadpool){
		
		StringBuffer status = new StringBuffer();
		float average = 0;
		
		int count = statData.getCount();
		statData.getSumTookTime();
		long min = statData.getMinValue();
		// Long.MAX_VALUE and Long.MIN_VALUE are the unset markers for minimum and maximum, so with
		// no samples both print as 0.
		if(min == Long.MAX_VALUE){
			min = 0;
		}
		long max = statData.getMaxValue();
		if(max == Long.MIN_VALUE){
			max = 0;
		}
		// The count guard avoids division by zero. With no samples the average stays 0.
		if(count != 0){
			average = statData.getSumTookTime() / count;
		}
		
		// The first count is kept by the statistics through increase/decrease calls. The second is
		// the executor's live estimate of threads that are running tasks.
		int activeThreadCount = statData.getActiveThreadCount();
		int poolThreadCount = threadpool.getActiveCount();
		int maxThreadCount = threadpool.getMaximumPoolSize();
		
		// Uses the default locale's grouping, so in an English locale 1234 prints as "1,234".
		DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getInstance(Locale.getDefault());
		
		String strActiveThreadCount = decimalFormat.format(activeThreadCount);
		String strPoolThreadCount = decimalFormat.format(poolThreadCount);
		decimalFormat.format(maxThreadCount);
		String strAverage = decimalFormat.format(average);
		String strMin = decimalFormat.format(min);
		String strMax = decimalFormat.format(max);
		
		status
			.append("\t\t").append(statData.getName())
			.append(statData.getName().equals("Topic")? "\t\t # : " : "\t # : ")
			.append(strActiveThreadCount).append(" / ").append(strPoolThreadCount)	
			.append("   \t\t Avg : ").append(strAverage)
			.append(" \tMin : ").append(strMin)
			.append(" \tMax : ").append(strMax)
			.append(IOUtil.LFCR);
		
		return status;
	}
	
	/**
	 * Changes the object inside the reference. It throws NullPointerException if called before
	 * startService has filled the reference.
	 */
	public void increaseThreadCount(AtomicReference<DBProcessStatistics> atomicStatistics){
		DBProcessStatistics oldData = atomicStatistics.get();
		oldData.increaseActiveThreadCount();
	}
	public void decreaseThreadCount(AtomicReference<DBProcessStatistics> atomicStatistics){
		DBProcessStatistics oldData = atomicStatistics.get();
		oldData.decreaseActiveThreadCount();
	}
	/**
	 * Adds one elapsed time to the statistics, which update the count, sum, minimum and maximum
	 * that the report reads.
	 */
	public void setMonitoringData(AtomicReference<DBProcessStatistics> statistics, long tookTime){
		DBProcessStatistics oldData = statistics.get();
		oldData.addTime(tookTime);
	}
	

	/**
	 * Running totals, added to by setResultReport and read by the report and the JMX getters.
	 */
	private AtomicLong atomSucessCount;
	private AtomicLong atomFailureCount;
	private AtomicLong atomCanonicalCount;
	
	/**
	 * Set when a counter has wrapped and been restarted. Nothing in this class clears them.
	 */
	private boolean sucessCountOverflow = false;
	private boolean failureCountOverflow = false;
	private boolean canonicalCountOverflow = false;
		
	public void createCountMonitoring(){
		atomSucessCount = new AtomicLong(0);
		atomFailureCount = new AtomicLong(0);
		atomCanonicalCount = new AtomicLong(0);
	}
	
	/**
	 * Zeroes the totals only. The overflow flags keep their values.
	 */
	public void resetCountMonitoring(){
		atomSucessCount.set(0);
		atomFailureCount.set(0);
		atomCanonicalCount.set(0);
	}
	
	/**
	 * Prints, for example, "5 / 1 / 0" for success, failure and canonical.
	 */
	public StringBuffer getResultReport() {
		StringBuffer report = new StringBuffer();
		
		report.append("\tMessage Process Count").append(IOUtil.LFCR);
		report.append("\t\tSucess / Failure / CanonicalCount\t\t " + atomSucessCount.get() + " / " + atomFailureCount.get() + " / " + atomCanonicalCount.get());
		report.append(IOUtil.LFCR);
		
		return report;
	}
	
	/**
	 * Adds each delta to its counter, then restarts any counter that wrapped negative or reached
	 * Long.MAX_VALUE. For example, a success count of Long.MAX_VALUE - 2 plus 5 wraps negative, so
	 * it is set to 5 and its flag is raised. Each counter is checked on its own.
	 */
	public void setResultReport(int sucess, int failure, int canonical) {
		
		atomSucessCount.addAndGet(sucess);
		atomFailureCount.addAndGet(failure);
		atomCanonicalCount.addAndGet(canonical);
		
	    if(atomSucessCount.get() < 0 || atomSucessCount.get() == Long.MAX_VALUE){
	    	atomSucessCount.set(0);
	    	atomSucessCount.addAndGet(sucess);
	    	sucessCountOverflow = true;
	    }
	    if(atomFailureCount.get() < 0 || atomFailureCount.get() == Long.MAX_VALUE){
	    	atomFailureCount.set(0);
	    	atomFailureCount.addAndGet(failure);
	    	failureCountOverflow = true;
	    }
	    if(atomCanonicalCount.get() < 0 || atomCanonicalCount.get() == Long.MAX_VALUE){
	    	atomCanonicalCount.set(0);
	    	atomCanonicalCount.addAndGet(canonical);
	    	canonicalCountOverflow = true;
	    }
	}

	/**
	 * Sent to the connector only in single-app mode.
	 */
	@Override
	public String getApikey() {
		return apikey;
	}

	public void setApikey(String apikey) {
		this.apikey = apikey;
	}

	public String getFcmUrl() {
		return fcmUrl;
	}

	public void setFcmUrl(String fcmUrl) {
		this.fcmUrl = fcmUrl;
	}
		
	@Override
	public int getRetries() {
		return retries;
	}
	
	/**
	 * The common attribute service, when configured, overrides this value at start.
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}

	@Override
	public boolean getBadge() {
		return badge;
	}
	
	public void setBadge(boolean badge) {
		this.badge = badge;
	}
	

	public ServiceName getGcmMessageQueueServiceName() {
		return gcmMessageQueueServiceName;
	}

	public void setGcmMessageQueueServiceName(ServiceName gcmMessageQueueServiceName) {
		this.gcmMessageQueueServiceName = gcmMessageQueueServiceName;
	}
 
	public String getGcmConnectorName() {
		return gcmConnectorName;
	}

	public void setGcmConnectorName(String gcmConnectorName) {
		this.gcmConnectorName = gcmConnectorName;
	}
	
	public GcmNotifiableQueueService getGcmMessageQueueService() {
		return gcmMessageQueueService;
	}

	public void setGcmMessageQueueService(GcmNotifiableQueueService gcmMessageQueueService) {
		this.gcmMessageQueueService = gcmMessageQueueService;
	}
	
	public DBCPService getDbcpService() {
		return dbcpService;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}

	public ServiceName getDbcpServiceName() {
		return dbcpServiceName;
	}

	public void setDbcpServiceName(ServiceName dbcpServiceName) {
		this.dbcpServiceName = dbcpServiceName;
	}
	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	
	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	/**
	 * The common attribute service, when configured, overrides this value at start.
	 */
	public void setIsBadgeOnlyStateZero(boolean isBadgeOnlyStateZero){
		this.isBadgeOnlyStateZero = isBadgeOnlyStateZero;
	}
	public boolean getIsBadgeOnlyStateZero(){
		return this.isBadgeOnlyStateZero;
	}
	
	/**
	 * To return list of service objects for multi app.
	 * @return Return list of service objects for multi app.
	 */
	public ServiceName[] getFcmInfo() {
		return fcmInfo;
	}

	/**
	 * To set infoFcmService list to use config file for multi app.
	 * @param fcmInfo List of service objects for multi app.
	 */
	public void setFcmInfo(ServiceName[] fcmInfo) {
		this.fcmInfo = fcmInfo;
	}
	/**
	 * To return boolean for using multi app with project id.
	 * @return Return boolean for using multi app with project id
	 */
	public boolean getIsMultiAppWithProjectID(){
		return this.isMultiAppWithProjectID;
	}
	
	/**
	 * To set boolean for using multi app with project id.
	 * @param isMultiAppWithProjectID boolean for using multi app with project id
	 */
	public void setIsMultiAppWithProjectID(boolean isMultiAppWithProjectID) {
		this.isMultiAppWithProjectID = isMultiAppWithProjectID;
	}
	
	/**
	 * To set NotificationAttributeCommonServiceName for use common for multi-app.
	 * @param notificationAttributeCommonServiceName NotificationAttributeCommonServiceName for use common for multi-app.
	 */
	public void setNotificationAttributeCommonServiceName(ServiceName notificationAttributeCommonServiceName) {
		this.notificationAttributeCommonServiceName = notificationAttributeCommonServiceName;
	}
	
	/**
	 * To return  NotificationAttributeCommonServiceName for use common for multi-app.
	 * @return Return NotificationAttributeCommonServiceName for use common for multi-app.
	 */
	public ServiceName getNotificationAttributeCommonServiceName() {
		return this.notificationAttributeCommonServiceName ;
	}
	
	/**
	 * @param notificationAttributeCommonService the notificationAttributeCommonService to set
	 */
	public void setNotificationAttributeCommonService(NotificationAttributeCommonService notificationAttributeCommonService) {
		this.notificationAttributeCommonService = notificationAttributeCommonService;
	}
	
	
	public String getPushedGcmNotificationProcessorName() {
		return pushedGcmNotificationProcessorName;
	}

	public void setPushedGcmNotificationProcessorName(String pushedGcmNotificationProcessorName) {
		this.pushedGcmNotificationProcessorName = pushedGcmNotificationProcessorName;
	}
	
	public ServiceName getEtcManageServiceName() {
		return etcManageServiceName;
	}
	
	public void setEtcManageServiceName(ServiceName etcManageServiceName) {
		this.etcManageServiceName = etcManageServiceName;
	}
	
	public ServiceName getNextQueueServiceName() {
		return nextQueueServiceName;
	}
	
	public void setNextQueueServiceName(ServiceName nextQueueServiceName) {
		this.nextQueueServiceName = nextQueueServiceName;
	}
	
	public EtcQueueService getNextQueueService() {
		return nextQueueService;
	}
	
	public void setNextQueueService(EtcQueueService nextQueueService) {
		this.nextQueueService = nextQueueService;
	}

	@Override
	public int getGcmProviderThreadPoolCount() {
		return gcmProviderThreadPoolCount;
	}
	/**
	 * Read only by initThreadPool, so a change takes effect at the next startService.
	 */
	public void setGcmProviderThreadPoolCount(int gcmProviderThreadPoolCount) {
		this.gcmProviderThreadPoolCount = gcmProviderThreadPoolCount;
	}
	
	public boolean isFailOver() {
		return failOver;
	}
	
	/**
	 * Overwritten at start when a manage service is configured.
	 */
	public void setFailOver(boolean failOver) {
		this.failOver = failOver;
	}
	
	public GcmResultProcessor getGcmResultProcessor() {
		return gcmResultProcessor;
	}
	
	public void setGcmResultProcessor(GcmResultProcessor gcmResultProcessor) {
		this.gcmResultProcessor = gcmResultProcessor;
	}
	
	public PushedGcmNotificationProcessor getPushedGcmNotificationProcessor() {
		return pushedGcmNotificationProcessor;
	}
	
	public void setPushedGcmNotificationProcessor(PushedGcmNotificationProcessor pushedGcmNotificationProcessor) {
		this.pushedGcmNotificationProcessor = pushedGcmNotificationProcessor;
	}
	
	public ServiceName getUpdateNotificationQueueServiceName() {
		return updateNotificationQueueServiceName;
	}

	public void setUpdateNotificationQueueServiceName(ServiceName updateNotificationQueueServiceName) {
		this.updateNotificationQueueServiceName = updateNotificationQueueServiceName;
	}
	
	public UpdateNotificationQueueService getUpdateNotificationQueueService() {
		return updateNotificationQueueService;
	}
	
	public void setUpdateNotificationQueueService(UpdateNotificationQueueService updateNotificationQueueService) {
		this.updateNotificationQueueService = updateNotificationQueueService;
	}
	
	/**
	 * Setting fail over. 
	 * @return fail over 
	 */
	@Override
	public boolean getSettingFailOver(){
		return failOver;
	}
	
	/**
	 * Setting max capacity count.
	 * @return Setting max capacity count in queue service. 
	 */
	@Override
	public int getSettingMaxCapacity(){
		return gcmMessageQueueService.getMaxCapacity();
	}
	
	/**
	 * Setting thread pool size count.
	 * @return Setting provider thread pool size count. 
	 */
	@Override
	public int getSettingProviderThreadPoolCount(){
		return gcmProviderThreadPoolCount;
	}
	
	/**
	 * Current queue size.
	 * @return current number of messages in the queue service.
	 */
	@Override
	public int getCurrentQueueSize(){
		return gcmMessageQueueService.size();
	}
	
	/**
	 * Current active thread pool count.
	 * @return current active thread count of the provider thread pool.
	 */
	@Override
	public int getCurrentActiveProviderThreadPoolCount(){
		// Reads the live executor, so it requires startService to have created the pool.
		return gcmProviderExecutor.getActiveCount();
	}
	
	/**
	 * Current max thread pool count.
	 * @return current max thread count of the provider thread pool.
	 */
	@Override
	public int getCurrentMaxProviderThreadPoolCount(){
		return gcmProviderExecutor.getMaximumPoolSize();
	}
	
	/**
	 * Both logical counts come from the statistics objects, not from an executor.
	 */
	public int getGcmHandlerLogicalThreadPoolCount(){
		return fcmHandlerMsgMonitor.getActiveThreadCount();
	}
	
	public int getGcmProviderLogicalThreadPoolCount(){
		return fcmProviderMsgMonitor.getActiveThreadCount();
	}
	

	/**
	 * Created anew by each startService and shut down by stopService.
	 */
	private ThreadPoolExecutor gcmProviderExecutor;
 
	private int gcmProviderThreadPoolCount = 1;
	 
	// 모니터링 
	 
	@Override
	public long getSuccessCount() {
		return atomSucessCount.get();
	}

	@Override
	public long getFailureCount() {
		return atomFailureCount.get();
	}

	@Override
	public long getCanonicalCount() {
		return atomCanonicalCount.get();
	}
	
	/**
	 * Each counter is read separately, so under concurrent updates the sum is not a single
	 * snapshot. For example, 5 + 1 + 2 gives 8. The total also drops when any counter is restarted
	 * after an overflow.
	 */
	@Override
	public long getTotalSendCount(){
		long success = atomSucessCount.get();
		long failure = atomFailureCount.get();
		long canonical = atomCanonicalCount.get();
		return success + failure + canonical;
	}

	/**
	 * Once raised, the flag stays true, even across resetMonitorStatus.
	 */
	@Override
	public boolean getSucessCountOverflow() {
		return sucessCountOverflow;
	}

	@Override
	public boolean getFailureCountOverflow() {
		return failureCountOverflow;
	}

	@Override
	public boolean getCanonicalCountOverflow() {
		return canonicalCountOverflow;
	}
	
}

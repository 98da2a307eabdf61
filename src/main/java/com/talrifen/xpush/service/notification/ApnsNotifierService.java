/*
 * Runs the APNs push sender as a managed service. startService looks up its collaborating services
 * by name and builds an ApnsConnector from a configured class name. It then starts a daemon around
 * a notifier that is given the in-memory message queue, the connector and a result processor.
 * Messages enter that queue through putMessageToQueue. Call order matters: createService builds
 * the statistics and counters, startService publishes them and wires everything, postStartService
 * hands the connector a back-reference, and stopService stops the daemon and the provider pool.
 * The same object is also registered as a JMX MBean and as a Monitorable that reports process
 * times and success and failure counts.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.apns.ApnsSSLConnection;
import com.talrifen.xpush.apns.feedback.ApnsFeedbackServer;
import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.monitor.Monitor;
import com.talrifen.xpush.fw.service.monitor.Monitorable;
import com.talrifen.xpush.service.EtcService.EtcManageService;
import com.talrifen.xpush.service.EtcService.EtcQueueService;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.notification.connector.ApnsConnector;
import com.talrifen.xpush.service.notification.connector.ProxyConnector;
import com.talrifen.xpush.service.notification.handler.PolicyExecutionHandler;
import com.talrifen.xpush.service.notification.type.NotificationMessage;
import com.talrifen.xpush.service.notification.util.PathUtil;
import com.talrifen.xpush.service.repository.RepositoryService;
import com.talrifen.xpush.service.repository.util.DBProcessStatistics;
import com.talrifen.xpush.util.threadPool.MyThreadFactory;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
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
 * Runs in one of two modes, chosen when the service starts. In single-app mode, one keystore path,
 * password and type go to the connector. In multi-app mode, per-project settings are gathered from
 * the services named in apnsInfo.
 */
public class ApnsNotifierService extends ServiceBase implements NotificationReceiver,	    
														ApnsNotifierServiceMBean, Monitorable {
	
	/**
	 * The logger is looked up for the runtime class and handed on to the connector, history
	 * manager, result processor and notifier, so their output shares this logger.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private static final long serialVersionUID = 22461128324627953L;

	/**
	 * startService builds only one of these two notifiers, depending on isMultiAppWithProjectID;
	 * the other stays null.
	 */
	private ApnsNotifier apnsNotifier;
	
	private ApnsNotifierMultiAppWithProjectID apnsNotifierMultiAppWithProjectID;
	
	/**
	 * Non-null while the service runs. startService builds no notifier while it is set, and
	 * stopService clears it so that a later start builds a new one.
	 */
	private Daemon transmitterDaemon;

	private ApnsNotifiableQueueService apnsMessageQueueService;
	private DBCPService dbcpService;

	private ApnsConnector apnsConnector;
	private ApnsResultProcessor apnsResultProcessor;

	private ServiceName apnsMessageQueueServiceName;
	private ServiceName dbcpServiceName;

	private String apnsConnectorName;

	private String keystorePath;
	private String keystorepassword;
	private int retries;
	private boolean production;
	private boolean badge;
	/**
	 * Passed unchanged to the connector at start; it stays "default" unless configured.
	 */
	private String sound="default";

	// APNs addresses: HTTP/2 API, binary gateway and feedback service; Production picks the
	// first host of each pair, otherwise the development (sandbox) one.
	private String apnsHost = "api.push.apple.com";
	private String apnsDevelopmentHost = "api.development.push.apple.com";
	private int apnsPort = 443;
	private String gatewayHost = "gateway.push.apple.com";
	private String gatewaySandboxHost = "gateway.sandbox.push.apple.com";
	private int gatewayPort = 2195;
	private String feedbackHost = "feedback.push.apple.com";
	private String feedbackSandboxHost = "feedback.sandbox.push.apple.com";
	private int feedbackPort = 2196;
	
	/**
	 * startService creates an unbounded LinkedBlockingQueue here when the field is null.
	 * putMessageToQueue feeds it, and the notifier is given the same instance.
	 */
	private Queue<NotificationMessage> notifiableMessageQueue;

	private String keystoreType;     
    
    //Proxy
    private String proxyHost;
    /**
     * The default of -1 keeps the proxy off, because startService only sets a proxy when the port
     * is above zero.
     */
    private int proxyPort = -1;

    /**
     * Overridden from the common attribute service when one is named, then passed to each
     * NotificationHistoryManager built at start.
     */
    boolean isBadgeOnlyStateZero = true;
    
    //multi-app support
    boolean isMultiAppWithProjectID = false;
    
    /**
     * Must be set in multi-app mode, since startService reads its length and looks up each name as
     * an InfoApnsWithProjectIDService.
     */
    ServiceName[] apnsInfo = null;
    
    private ServiceName notificationAttributeCommonServiceName;
    
    private NotificationAttributeCommonService notificationAttributeCommonService;
    
    private String pushedApnsNotificationProcessorName;
    
    private PushedApnsNotificationProcessor pushedApnsNotificationProcessor;

    
    private ServiceName etcManageServiceName;

    private ServiceName nextQueueServiceName;
    
    private EtcManageService etcManageService;
    
    private EtcQueueService nextQueueService;
    
    /**
     * Replaced by the EtcManageService value when that service is named, then passed to the
     * notifier.
     */
    private boolean failOver=true;
    
    //threadPoolCount
	private ThreadPoolExecutor apnsProviderExecutor;
	
	/**
	 * Used as both the core and the maximum size of the provider pool. Only initThreadPool reads
	 * it, so a change takes effect at the next start.
	 */
	private int apnsProviderThreadPoolCount=1;

	private boolean feedbackService = false;
	
    /**
     * These references are created empty in createService and filled by setMonitoringData during
     * startService. Callers get them through the getters and record times and thread counts into
     * the objects they hold.
     */
    AtomicReference<DBProcessStatistics> atomApnsHandlerRef;
    AtomicReference<DBProcessStatistics> atomApnsProviderRef;
    
	DBProcessStatistics apnsHandlerMsgMonitor;
	DBProcessStatistics apnsProviderMsgMonitor;
    
    private ServiceName updateNotificationQueueServiceName;
    
    private UpdateNotificationQueueService updateNotificationQueueService;

	/**
	 * Must run before startService, whose setMonitoringData stores the objects built here, and
	 * before setResultReport, which needs the counters.
	 */
	@Override
	public void createService()	throws Exception
	{
		super.createService();
		createDBProcessMonitoring();
		createCountMonitoring();
	}
	
	@Override
	public void destroyService() throws Exception{
		// Clearing and nulling the queue lets a later startService create a fresh one. Until then,
		// putMessageToQueue throws NullPointerException.
		if(notifiableMessageQueue != null)
		{
			notifiableMessageQueue.clear();
			notifiableMessageQueue = null;
		}
		
		
	}


	private AtomicLong atomSucessCount; 
	private AtomicLong atomFailureCount;

	/**
	 * Set to true by setResultReport when a counter restarts from zero. No method here clears
	 * them, not even resetCountMonitoring.
	 */
	private Boolean sucessCountOverflow = false;
	private Boolean failureCountOverflow = false;
	
	/**
	 * Filled only in multi-app mode, keyed by project ID with InfoApnsWithProjectIDService values;
	 * the same map is handed to the connector.
	 */
	HashMap projectAppInformation = null;
	/**
	 * for debugging
	 * @param projectApp
	 * @param functionName
	 */
	public void debugProjectInfoPrint(HashMap projectApp,String functionName){
		
		// Builds one multi-line debug string: for each project ID, every bundle ID from getAppInfo
		// followed by the fields of its settings string.
		String messageTemp = "[Notification] ApnsNotificationService "+functionName+" InfoApnsWithProjectIDService"+"\n";
		Set projectKey = projectApp.keySet();
		
		Iterator<String> iterator = projectKey.iterator();
		
		while(iterator.hasNext()){
			String key = iterator.next();
			messageTemp += " - Project ID:["+key+"]"+"\n";
			InfoApnsWithProjectIDService app = (InfoApnsWithProjectIDService) projectApp.get(key);
			
			Set<String> bundleID = app.getAppInfo().keySet();
			Iterator<String> subIter = bundleID.iterator();
			
			while(subIter.hasNext()){
				String bundleIDString = subIter.next();
				messageTemp += "    bundleIDString:["+bundleIDString+"]"+"\n";
				// The settings string is split on commas and read by position: field 0 is printed
				// as the path, field 2 as the keystore type and field 3 as production, while field
				// 1 is never printed, only a mask. For example, "a.p12,x,PKCS12,true" prints path
				// a.p12, type PKCS12 and production true. A value with fewer than four fields
				// throws ArrayIndexOutOfBoundsException.
				String[] appSettings = ((String) app.getAppInfo().get(bundleIDString)).split(",");
				messageTemp += "\t PATH:["+appSettings[0]+"]"+"\n";
				messageTemp += "\t PASSWORD:[****]"+"\n";
				messageTemp += "\t KeystoreType:["+appSettings[2]+"]"+"\n";
				messageTemp += "\t production:["+appSettings[3]+"]"+"\n";
			}
			
		}
		
	 logger.debug(messageTemp);
	}
	
	
	@Override
	public void startService() throws Exception
	{
		// The pool is built first because the connector receives apnsProviderExecutor further
		// down. setMonitoringData needs createService to have run.
		this.initThreadPool();
		
		this.setMonitoringData();
		
		// When a common attribute service is named, its values replace the multi-app, badge,
		// badge-only-zero and retries settings before the connector is configured with them.
		if(notificationAttributeCommonServiceName != null){
			this.setNotificationAttributeCommonService((NotificationAttributeCommonService)ServiceManagerFactory.getServiceObject(notificationAttributeCommonServiceName));
			
			this.isMultiAppWithProjectID	=	notificationAttributeCommonService.getIsMultiAppWithProjectID();
			
			this.badge	=	notificationAttributeCommonService.getBadge();
			
			this.isBadgeOnlyStateZero	=	notificationAttributeCommonService.getIsBadgeOnlyStateZero();
			
			this.retries	=	notificationAttributeCommonService.getRetries();
			
		}
		
		// A queue that already exists is reused, so the notifier always shares the instance
		// putMessageToQueue writes to.
		if(this.notifiableMessageQueue == null)
		{
			this.notifiableMessageQueue = new LinkedBlockingQueue<NotificationMessage>();
		}
		
		if(this.apnsMessageQueueServiceName != null)
		{
			this.setApnsMessageQueueService(
					(ApnsNotifiableQueueService)ServiceManagerFactory
						.getServiceObject(apnsMessageQueueServiceName));
		}

		if(this.updateNotificationQueueServiceName != null)
		{
			this.setUpdateNotificationQueueService(
					(UpdateNotificationQueueService)ServiceManagerFactory
						.getServiceObject(updateNotificationQueueServiceName));
		}
		
		// The binary gateway and feedback connections of the apns package read these.
		ApnsSSLConnection.setGateway(gatewayHost, gatewaySandboxHost, gatewayPort);
		ApnsFeedbackServer.setFeedback(feedbackHost, feedbackSandboxHost, feedbackPort);
		
		if(this.apnsConnectorName != null)
		{
			// Loads the connector class by name through the context class loader and creates it
			// with its public no-arg constructor. The daemon setup below calls apnsConnector
			// directly, so a connector name is needed there.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> clazz = loader.loadClass(this.apnsConnectorName);
            this.apnsConnector = (ApnsConnector) clazz.newInstance();
	
			if( this.isMultiAppWithProjectID == false ) {
				// Single-App mode
				String keystoreAbsPath = PathUtil.attachXpushHome(getKeystorePath());
				apnsConnector.setKeystore(keystoreAbsPath);
				apnsConnector.setPassword(getKeystorePassword());
				apnsConnector.setKeystoreType(getKeystoreType());
				
			} else {
				// Multi-App mode(HTTP/2 support)
				logger.info("ApnsNotifierService: Certificate-based HTTP/2 connections");
				// Looks up each service named in apnsInfo and keys it by its project ID. If two
				// services report the same project ID, the later one replaces the earlier in the
				// map.
				int apnsSize = this.apnsInfo.length;
				 InfoApnsWithProjectIDService[] infoApnsService = new InfoApnsWithProjectIDService[this.apnsInfo.length];
				 projectAppInformation  = new HashMap();
				 for(int i=0;i<this.apnsInfo.length;i++) {
					 ServiceName serviceName = this.apnsInfo[i];
					 infoApnsService[i] = (InfoApnsWithProjectIDService)ServiceManagerFactory.getServiceObject(serviceName);
					 String projectID = infoApnsService[i].getProjectID();
					 projectAppInformation.put(projectID, infoApnsService[i]);
				 }
				 apnsConnector.setInfoApnsService(projectAppInformation);
			}
			
			// These settings apply in both modes, after the mode-specific keystore settings.
			apnsConnector.setProduction(getProduction());
			apnsConnector.setBadge(getBadge());
			apnsConnector.setSound(getSound());
            apnsConnector.setFeedbackService(feedbackService);
			apnsConnector.setLogger(logger);
			
			// The connector shares the provider pool, and with it the pool's rejection handler.
			apnsConnector.setApnsProviderThreadPool(this.apnsProviderExecutor);
			apnsConnector.setRetry(this.retries);
			
            // A proxy is set only when all three conditions hold: a host is set, the port is above
            // zero, and the connector implements ProxyConnector. Otherwise the step is skipped
            // without a message, for example with a host set and the port left at -1. The proxy
            // type is always SOCKS.
            if(proxyHost != null && proxyPort > 0 && (apnsConnector instanceof ProxyConnector)) {
                InetSocketAddress proxyAddr = new InetSocketAddress(proxyHost, proxyPort);
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddr);

                ProxyConnector proxyConn = (ProxyConnector)apnsConnector;
                proxyConn.setProxy(proxy);
                
                logger.info( getServiceName() + String.format(": Proxy: [%s:%d].", proxyHost, proxyPort));
            }
		}

		// The DB pool is resolved before the history managers below read it through
		// getDbcpService.
		if(this.dbcpServiceName != null)
		{
			this.dbcpService = (DBCPService)ServiceManagerFactory                       
					.getServiceObject(dbcpServiceName);
		}
		
		
		// Loaded by class name in the same way as the connector. When no name is set, the notifier
		// receives a null processor.
		if(this.pushedApnsNotificationProcessorName != null) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> clazz = loader.loadClass(this.pushedApnsNotificationProcessorName);
            
            this.pushedApnsNotificationProcessor = (PushedApnsNotificationProcessor) clazz.newInstance();		
		}
		
		if(this.nextQueueServiceName != null)
		{
			this.nextQueueService = (EtcQueueService)ServiceManagerFactory                       
					.getServiceObject(nextQueueServiceName);
		}
		
		// When both names are set, the manager's first queue replaces the service resolved from
		// nextQueueServiceName, and failOver also comes from the manager.
		if(this.etcManageServiceName != null)
		{
			this.etcManageService = (EtcManageService)ServiceManagerFactory                       
					.getServiceObject(etcManageServiceName);
			
			this.nextQueueService = etcManageService.getFirstQueue();	
			
			this.failOver	= etcManageService.getFailOver();
			
		}
		
		if(this.transmitterDaemon == null)
		{
			//Conditional statement for apns multi-app support
			if( this.isMultiAppWithProjectID == false ) {
				this.apnsNotifier = new ApnsNotifier();
				this.apnsNotifier.setNotifiableMessageQueue(this.notifiableMessageQueue);
				this.apnsNotifier.setApnsNotifiableQueueService(this.apnsMessageQueueService);
				this.apnsNotifier.setPushedApnsNotificationProcessor(this.pushedApnsNotificationProcessor);
				this.apnsNotifier.setUpdateNotificationQueueService(this.updateNotificationQueueService);
				
				NotificationHistoryManager notificationHistoryManager = new NotificationHistoryManager();
				notificationHistoryManager.setDbcpService(this.getDbcpService()); 
				RepositoryService repositoryService = (RepositoryService)ServiceManagerFactory.
						getServiceObject("PushServer", "RepositoryService");
				notificationHistoryManager.setRepositoryService(repositoryService);
				notificationHistoryManager.setLogger(logger);
				notificationHistoryManager.setIsBadgeOnlyStateZero(this.isBadgeOnlyStateZero);
				apnsConnector.setNotificationHistoryManager(notificationHistoryManager);
	
				this.apnsNotifier.setConnector(apnsConnector);
				
				apnsResultProcessor = new ApnsResultProcessor();
				apnsResultProcessor.setNotificationHistoryManager(notificationHistoryManager);
				apnsResultProcessor.setLogger(logger);
				this.apnsNotifier.setResultProcessor(apnsResultProcessor);
				this.apnsNotifier.setLogger(logger);
				
				this.apnsNotifier.setNextQueueService(nextQueueService);	
				this.apnsNotifier.setFailOver(failOver);
				
				// The daemon is built and started only after every collaborator of the notifier
				// has been set above.
				this.transmitterDaemon = new Daemon(apnsNotifier);
				this.transmitterDaemon.setName("ApnsNotifier Daemon");
				this.transmitterDaemon.start();
	
				logger.trace(getServiceName() + ": " +
						        this.transmitterDaemon.getName() + " is started");
			} else {
				// Multi-App mode(HTTP/2 support)
				this.apnsNotifierMultiAppWithProjectID = new ApnsNotifierMultiAppWithProjectID();
				this.apnsNotifierMultiAppWithProjectID.setNotifiableMessageQueue(this.notifiableMessageQueue);
				this.apnsNotifierMultiAppWithProjectID.setApnsNotifiableQueueService(this.apnsMessageQueueService);
				this.apnsNotifierMultiAppWithProjectID.setPushedApnsNotificationProcessor(this.pushedApnsNotificationProcessor);
				
				NotificationHistoryManager notificationHistoryManager = new NotificationHistoryManager();
				notificationHistoryManager.setDbcpService(this.getDbcpService()); 
				RepositoryService repositoryService = (RepositoryService)ServiceManagerFactory.
						getServiceObject("PushServer", "RepositoryService");
				notificationHistoryManager.setRepositoryService(repositoryService);
				notificationHistoryManager.setLogger(logger);
				notificationHistoryManager.setIsBadgeOnlyStateZero(this.isBadgeOnlyStateZero);
				apnsConnector.setNotificationHistoryManager(notificationHistoryManager);

				this.apnsNotifierMultiAppWithProjectID.setConnector(apnsConnector);
				
				apnsResultProcessor = new ApnsResultProcessor();
				apnsResultProcessor.setNotificationHistoryManager(notificationHistoryManager);
				apnsResultProcessor.setLogger(logger);
				this.apnsNotifierMultiAppWithProjectID.setResultProcessor(apnsResultProcessor);
				this.apnsNotifierMultiAppWithProjectID.setLogger(logger);
				
				this.apnsNotifierMultiAppWithProjectID.setNextQueueService(nextQueueService);	
				this.apnsNotifierMultiAppWithProjectID.setFailOver(failOver);
				
				this.transmitterDaemon = new Daemon(apnsNotifierMultiAppWithProjectID);
				this.transmitterDaemon.setName("apnsNotifierMultiAppWithProjectID Daemon");
				this.transmitterDaemon.start();
	
				logger.trace(getServiceName() + ": " +
						        this.transmitterDaemon.getName() + " is started");
			}
		}
		
		logger.info(getServiceName() + " is started");
		logger.trace(getServiceName() + " isBadgeOnlyStateZero : "+this.isBadgeOnlyStateZero);

		
		// Registration is the last step. The fixed ObjectName allows only one registration per
		// platform MBean server; registering it a second time throws
		// InstanceAlreadyExistsException.
		MBserver = ManagementFactory.getPlatformMBeanServer();
		objectApnsNotificationName = new ObjectName("X-PUSH:type=notification, name=ApnsNotifierService");

		MBserver.registerMBean(this,objectApnsNotificationName);

	}

	/**
	 * Hands the connector a reference to this service once start has finished. When no connector
	 * class was configured, the connector is null and the call is skipped.
	 */
	protected void postStartService() throws Exception
	{
		if (this.apnsConnector != null) {
			this.apnsConnector.setApnsNotifierService(this);
		}
	}

	
	MBeanServer MBserver =null;  
	
	ObjectName objectApnsNotificationName = null;
	
	@Override
	public void stopService() throws Exception
	{
		// Relies on startService having registered the MBean, because MBserver is null before
		// that. The MBean is unregistered before the daemon stops.
		MBserver.unregisterMBean(objectApnsNotificationName);
		
		if(this.transmitterDaemon != null)
		{
			
			this.transmitterDaemon.stop();
			logger.trace(getServiceName() + ": " +
				        this.transmitterDaemon.getName() + " is stopped");
			this.transmitterDaemon = null;
		}
		
		logger.info(getServiceName() + " is stopped");
		
		// shutdown lets running tasks finish and refuses new ones, but does not wait for them.
		if(this.apnsProviderExecutor != null) {
			this.apnsProviderExecutor.shutdown();
		}
		
	}

	/**
	 * Core and maximum size are equal, and a SynchronousQueue hands each task straight to a
	 * thread, so nothing is buffered. With a count of 1, a second task submitted while the first
	 * still runs goes to PolicyExecutionHandler. The 86400000 ms keep-alive is one day and only
	 * affects threads above the core size, and this pool has none.
	 */
	public void initThreadPool() {
		PolicyExecutionHandler apnsProviderExecutorExecution = new PolicyExecutionHandler("APNS_Provider_"); 

		this.apnsProviderExecutor = new ThreadPoolExecutor(this.apnsProviderThreadPoolCount,
				this.apnsProviderThreadPoolCount,  
		        86400000, TimeUnit.MILLISECONDS,  
		        new SynchronousQueue<Runnable>() ,
		        new MyThreadFactory("APNS_Provider_pool-thread"),
		        apnsProviderExecutorExecution);		
	
	}	

	
	/******************
	 * Monitoring Part
	 ******************/
	private String monitorTargetName = "ApnsNotifier Service";
	
	private final static String DEFAULT_MONITOR_TARGET_NAME = "ApnsNotifier Service";
	private final int MONITOR_REPORT_ORDER = 90;
	
	@Override
	public void acceptMonitorer(Monitor monitor) {
		monitor.registerMonitorable(this);
	}

	@Override
	public String getMonitorTargetName() {
		return this.monitorTargetName;
	}

	@Override
	public StringBuffer getMonitorReport(int detailLevel) {
		// The report holds the module name, the provider's process-time line and the success and
		// failure counts; handler statistics are not included.
		StringBuffer monitorReport = new StringBuffer();
        monitorReport.append(IOUtil.LFCR);        
        monitorReport.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
        monitorReport.append(getDBProcessStatus());
        monitorReport.append(getResultReport());
		return monitorReport;
	}
	
	private StringBuffer getQueueReport()
	{
        StringBuffer monitorReport = new StringBuffer();
        			
		// Reads the current size and the maximum capacity from the queue service, so that service
		// must already be resolved.
		monitorReport.append("\t\tProvide Message Queue Size = ")
				.append(this.apnsMessageQueueService.size()).append(" / ")
				.append(this.apnsMessageQueueService.getMaxCapacity())
				.append(IOUtil.LFCR);
		
		return monitorReport;
	}

	@Override
	public void resetMonitorStatus() {
		// Resets both statistics objects and both counters. The references must already hold
		// objects, which is only true after startService, because resetMonitoriStatus calls reset
		// on what they hold.
		resetMonitoriStatus(atomApnsHandlerRef);
		resetMonitoriStatus(atomApnsProviderRef);
		resetCountMonitoring();
	}

	private void resetMonitoriStatus(AtomicReference<DBProcessStatistics> atomRef)
	{
		// Resets the object in place and stores the same object back, so anyone holding the
		// reference sees the reset values.
		DBProcessStatistics oldData = atomRef.get();
		oldData.reset();
		atomRef.set(oldData);
	}


	@Override
	public void setMonitorTargetName(String MonitorableTargetName) {
		this.monitorTargetName = MonitorableTargetName;
	}

	@Override
	public int getMonitorReportOrder() {
		return this.MONITOR_REPORT_ORDER;
	}
	
	/**
	 * The names, each with a trailing space, are printed at the start of each report line.
	 */
	private void createDBProcessMonitoring()
	{
		atomApnsHandlerRef = new AtomicReference<DBProcessStatistics>();
		atomApnsProviderRef = new AtomicReference<DBProcessStatistics>();
		apnsHandlerMsgMonitor = new DBProcessStatistics();
		apnsHandlerMsgMonitor.setName("ApnsHandler ");
		apnsProviderMsgMonitor = new DBProcessStatistics();
		apnsProviderMsgMonitor.setName("ApnsProvider ");
	}
	
	private void setMonitoringData()
	{
		atomApnsHandlerRef.set(apnsHandlerMsgMonitor);
		atomApnsProviderRef.set(apnsProviderMsgMonitor);
	}
	
	public AtomicReference<DBProcessStatistics> getAtomApnsHandlerRef(){
		return atomApnsHandlerRef;
	}
	
	public AtomicReference<DBProcessStatistics> getAtomApnsProviderRef() {
		return atomApnsProviderRef;
	}	
	
	/**
	 * Reports only the provider statistics, together with the provider pool's live counts.
	 */
	public StringBuffer getDBProcessStatus()
	{
		StringBuffer status = new StringBuffer();
		status.append("\tMessage Process Time(milisec)").append(IOUtil.LFCR);
		status.append(getDbProcessStatistics2(apnsProviderMsgMonitor, apnsProviderExecutor));
		return status;
	}

	private StringBuffer getDbProcessStatistics2(DBProcessStatistics statData,ThreadPoolExecutor threadpool)
	{
		StringBuffer status = new StringBuffer();
		float average = 0;
		int count = statData.getCount();
		long sum = statData.getSumTookTime();
		long min = statData.getMinValue();
		// A minimum still at Long.MAX_VALUE, or a maximum still at Long.MIN_VALUE, is printed as
		// 0.
		if(min == Long.MAX_VALUE) {
			min = 0;
		}

		long max = statData.getMaxValue();
		if(max == Long.MIN_VALUE) {
			max = 0;
		}

		if(count != 0) {
			// The average uses long division before widening to float, so a sum of 1000 over a
			// count of 3 gives 333, not 333.33. A zero count leaves the average at 0 and avoids
			// dividing by zero.
			average = statData.getSumTookTime() / count;
		}

		// Sets the logical count kept by the statistics beside the pool's own count of threads
		// running tasks.
		int activeThreadCount = statData.getActiveThreadCount();
		int poolThreadCount = threadpool.getActiveCount();
		int maxThreadCount  = threadpool.getMaximumPoolSize();

		// Uses the default locale's grouping, so in an English locale 12345 prints as "12,345".
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());

		String strActiveThreadCount = decimalFormat.format(activeThreadCount);
		String strPoolThreadCount = decimalFormat.format(poolThreadCount);
		String strMaxThreadCount = decimalFormat.format(maxThreadCount);
		String strAverage = decimalFormat.format(average);
		String strMin = decimalFormat.format(min);
		String strMax = decimalFormat.format(max);
		
		// A name other than "Topic" gets a single tab before "#"; the provider monitor's
		// "ApnsProvider " takes this branch.
		status.append("\t\t").append(statData.getName()).append((statData.getName().equals("Topic")) ? "\t\t # : " : "\t # : ")
				.append(strActiveThreadCount).append(" / ")
				.append(strPoolThreadCount).append("   \t\t Avg : ")
				.append(strAverage).append(" \t")
				.append("Min : ").append(strMin).append(" \t")
				.append("Max : ").append(strMax)				
				.append(IOUtil.LFCR);

		return status;
	}
	
	
	/**
	 * @param atomicStatistics
	 */
	public void increaseThreadCount(AtomicReference<DBProcessStatistics> atomicStatistics)
	{
		// Changes the object the reference holds and throws NullPointerException if called before
		// startService has filled the reference.
		DBProcessStatistics oldData = atomicStatistics.get();
		oldData.increaseActiveThreadCount();
	}

	/**
	 * @param atomicStatistics
	 */
	public void decreaseThreadCount(AtomicReference<DBProcessStatistics> atomicStatistics)
	{
		DBProcessStatistics oldData = atomicStatistics.get();
		oldData.decreaseActiveThreadCount();
	}
	
	/**
	 * @param statistics
	 * @param tookTime
	 */
	public void setMonitoringData(AtomicReference<DBProcessStatistics> statistics,
			long tookTime)
	{
		// Adds one elapsed-time sample, which feeds the count, sum, minimum and maximum read by
		// the report.
		DBProcessStatistics oldData = statistics.get();
		oldData.addTime(tookTime);
	}
	
	
	/**
	 * Called from createService, so both counters start at 0 before any result arrives.
	 */
	public void createCountMonitoring() {
		atomSucessCount = new AtomicLong(0);
		atomFailureCount =  new AtomicLong(0);
	}

	/**
	 * Clears both counts but leaves the overflow flags as they are.
	 */
	public void resetCountMonitoring() {
		atomSucessCount.set(0);
		atomFailureCount.set(0);
	}	

	public StringBuffer getResultReport()
	{
		StringBuffer report = new StringBuffer();
		report.append("\tMessage Process Count").append(IOUtil.LFCR);	
		report.append("\t\t\tSucess / Failure")
		.append("\t\t\t " + atomSucessCount.get() + " / " + atomFailureCount.get());
		report.append(IOUtil.LFCR);
		
		return report;	
	}

	/**
	 * Adds the given numbers first, then checks whether each total wrapped negative or reached
	 * exactly Long.MAX_VALUE. A success total that wrapped restarts at 0. A failure total that
	 * wrapped restarts at this call's failure count: near the limit, adding 5 wraps negative and
	 * leaves the total at 5.
	 */
	public void setResultReport(final int sucess, final int failure){
		atomSucessCount.addAndGet(sucess);
		atomFailureCount.addAndGet(failure);

		
		if((atomSucessCount.get() < 0) || (atomSucessCount.get() == Long.MAX_VALUE)) {
			atomSucessCount.set(0);
			sucessCountOverflow = true;
		}
		
		if((atomFailureCount.get() < 0) || (atomFailureCount.get() == Long.MAX_VALUE))  {
			atomFailureCount.set(0);
			atomFailureCount.addAndGet(failure);
			failureCountOverflow = true;
		}
		
		
	}
	
	
	@Override
	public boolean putMessageToQueue(NotificationMessage notification)
	{
		// offer on this unbounded LinkedBlockingQueue returns false only once Integer.MAX_VALUE
		// elements are held. It throws NullPointerException before startService or after
		// destroyService.
		return	notifiableMessageQueue.offer(notification);
	}

	@Override
	public String getKeystorePath() {
		return keystorePath;
	}

	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}


	public String getKeystorePassword() {
		return keystorepassword;
	}

	public void setKeystorePassword(String keystorepassword) {
		this.keystorepassword = keystorepassword;
	}
	
	public String getKeystoreType() {
		return keystoreType;
	}

	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	@Override
	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		// Overwritten at start when a common attribute service is named.
		this.retries = retries;
	}

	public boolean getProduction() {
		return production;
	}

	public void setProduction(boolean production) {
		this.production = production;
	}

	public boolean getBadge() {
		return badge;
	}

	/**
	 * Overwritten at start when a common attribute service is named.
	 */
	public void setBadge(boolean badge) {
		this.badge = badge;
	}

	public ServiceName getApnsMessageQueueServiceName() {
		return apnsMessageQueueServiceName;
	}

	public void setApnsMessageQueueServiceName(
			ServiceName apnsMessageQueueServiceName) {
		this.apnsMessageQueueServiceName = apnsMessageQueueServiceName;
	}

	public String getApnsConnectorName() {
		return apnsConnectorName;
	}

	public void setApnsConnectorName(String apnsConnectorName) {
		this.apnsConnectorName = apnsConnectorName;
	}

	public ApnsNotifiableQueueService getApnsMessageQueueService() {
		return apnsMessageQueueService;
	}

	public void setApnsMessageQueueService(
			ApnsNotifiableQueueService apnsMessageQueueService) {
		this.apnsMessageQueueService = apnsMessageQueueService;
	}

	public DBCPService getDbcpService() {
		return dbcpService;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}
	
	public ServiceName getDbcpServiceName()
	{
		return dbcpServiceName;
	}

	public void setDbcpServiceName(ServiceName dbcpServiceName)
	{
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

	public String getApnsHost() {
		return apnsHost;
	}

	public void setApnsHost(String apnsHost) {
		this.apnsHost = apnsHost;
	}

	public String getApnsDevelopmentHost() {
		return apnsDevelopmentHost;
	}

	public void setApnsDevelopmentHost(String apnsDevelopmentHost) {
		this.apnsDevelopmentHost = apnsDevelopmentHost;
	}

	public int getApnsPort() {
		return apnsPort;
	}

	public void setApnsPort(int apnsPort) {
		this.apnsPort = apnsPort;
	}

	public String getGatewayHost() {
		return gatewayHost;
	}

	/**
	 * Read only once, in startService, by ApnsSSLConnection.setGateway; a change made after start
	 * has no effect until the next start.
	 */
	public void setGatewayHost(String gatewayHost) {
		this.gatewayHost = gatewayHost;
	}

	public String getGatewaySandboxHost() {
		return gatewaySandboxHost;
	}

	public void setGatewaySandboxHost(String gatewaySandboxHost) {
		this.gatewaySandboxHost = gatewaySandboxHost;
	}

	public int getGatewayPort() {
		return gatewayPort;
	}

	public void setGatewayPort(int gatewayPort) {
		this.gatewayPort = gatewayPort;
	}

	public String getFeedbackHost() {
		return feedbackHost;
	}

	/**
	 * Read only once, in startService, by ApnsFeedbackServer.setFeedback; a change made after
	 * start has no effect until the next start.
	 */
	public void setFeedbackHost(String feedbackHost) {
		this.feedbackHost = feedbackHost;
	}

	public String getFeedbackSandboxHost() {
		return feedbackSandboxHost;
	}

	public void setFeedbackSandboxHost(String feedbackSandboxHost) {
		this.feedbackSandboxHost = feedbackSandboxHost;
	}

	public int getFeedbackPort() {
		return feedbackPort;
	}

	public void setFeedbackPort(int feedbackPort) {
		this.feedbackPort = feedbackPort;
	}
    
	public void setIsBadgeOnlyStateZero(boolean isBadgeOnlyStateZero) {
		this.isBadgeOnlyStateZero = isBadgeOnlyStateZero;
	}

	public boolean getIsBadgeOnlyStateZero() {
		return this.isBadgeOnlyStateZero;
	}


	public void setSound(String sound) {
		this.sound = sound;
	}

	public String getSound() {
		return sound;
	}

	public ServiceName[] getApnsInfo() {
		return apnsInfo;
	}

	public void setApnsInfo(ServiceName[] apnsInfo) {
		this.apnsInfo = apnsInfo;
	}
	
	public HashMap getProjectAppInformation() {
		return this.projectAppInformation;
	}
	
	public boolean getIsMultiAppWithProjectID() {
		return this.isMultiAppWithProjectID;
	}
	
	/**
	 * Overwritten at start when a common attribute service is named, and it decides which notifier
	 * and keystore setup are used.
	 */
	public void setIsMultiAppWithProjectID(boolean isMultiAppWithProjectID) {
		this.isMultiAppWithProjectID = isMultiAppWithProjectID;
	}

	public void setNotificationAttributeCommonServiceName(
			ServiceName notificationAttributeCommonServiceName) {
		this.notificationAttributeCommonServiceName =  notificationAttributeCommonServiceName;
	}

	public ServiceName getNotificationAttributeCommonServiceName(){
		return this.notificationAttributeCommonServiceName;
	}

	public void setNotificationAttributeCommonService(
			NotificationAttributeCommonService notificationAttributeCommonService) {
		this.notificationAttributeCommonService = notificationAttributeCommonService;
	}	
	
	public String getPushedApnsNotificationProcessorName() {
		return pushedApnsNotificationProcessorName;
	}

	public void setPushedApnsNotificationProcessorName(
			String pushedApnsNotificationProcessorName) {
		this.pushedApnsNotificationProcessorName = pushedApnsNotificationProcessorName;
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

	public boolean isFailOver() {
		return failOver;
	}

	public void setFailOver(boolean failOver) {
		this.failOver = failOver;
	}
	@Override
	public int getApnsProviderThreadPoolCount() {
		return apnsProviderThreadPoolCount;
	}

	public void setApnsProviderThreadPoolCount(int apnsProviderThreadPoolCount) {
		// Takes effect only when initThreadPool runs at the next start.
		this.apnsProviderThreadPoolCount = apnsProviderThreadPoolCount;
	}

	public boolean isFeedbackService() {
		return feedbackService;
	}

	public void setFeedbackService(boolean feedbackService) {
		this.feedbackService = feedbackService;
	}

	public ApnsResultProcessor getApnsResultProcessor() {
		return apnsResultProcessor;
	}

	public void setApnsResultProcessor(ApnsResultProcessor apnsResultProcessor) {
		this.apnsResultProcessor = apnsResultProcessor;
	}

	public PushedApnsNotificationProcessor getPushedApnsNotificationProcessor() {
		return pushedApnsNotificationProcessor;
	}

	public void setPushedApnsNotificationProcessor(
			PushedApnsNotificationProcessor pushedApnsNotificationProcessor) {
		this.pushedApnsNotificationProcessor = pushedApnsNotificationProcessor;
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
	 * for apns Monitoring
	 */
	@Override
	public long getSuccessCount() {
		return this.atomSucessCount.get();
	}	

	@Override
	public long getFailureCount() {
		return this.atomFailureCount.get();
	}

	@Override
	public long getTotalSendCount() {
		// Adds the two counters. Either may have restarted on overflow, so the total covers only
		// counts since the last restart or reset.
		long success = this.atomSucessCount.get();
		long failure = this.atomFailureCount.get();
		
		return (success + failure);
	}
	
	@Override
	public int getSettingMaxCapacity() {
		// Delegates to the queue service, which must have been resolved at start.
		return this.apnsMessageQueueService.getMaxCapacity();
	}

	@Override
	public int getSettingProviderThreadPoolCount() {
		return this.apnsProviderThreadPoolCount;
	}


	
	@Override
	public int getCurrentQueueSize() {
		return this.apnsMessageQueueService.size();
	}

	@Override
	public int getCurrentActiveProviderThreadPoolCount(){
		// Live pool figures, unlike the logical counts kept by the statistics objects.
		return this.apnsProviderExecutor.getActiveCount();
	}	

	@Override
	public int getCurrentMaxProviderThreadPoolCount() {
		return this.apnsProviderExecutor.getMaximumPoolSize();
	}	

	
	@Override
	public boolean getSucessCountOverflow(){
		return sucessCountOverflow;
	}
	
	@Override
	public boolean getFailureCountOverflow(){
		return failureCountOverflow;		
	}

	/**
	 * threadPool monitoring
	 * @return count
	 */
	public int getApnsHandlerLogicalThreadPoolCount() {
		// Reads the monitor field directly. After start this is the same object the handler
		// reference holds.
		return this.apnsHandlerMsgMonitor.getActiveThreadCount();
	}

	@Override
	public int getApnsProviderLogicalThreadPoolCount(){
		return this.apnsProviderMsgMonitor.getActiveThreadCount();		
	}


}

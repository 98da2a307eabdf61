/*
 * Runs the repository side of the push service. At start it looks up four message queues, a
 * publisher, a connection pool and some optional services from the service container. It then
 * builds one handler per queue, each with its own fixed-size thread pool and a daemon that drives
 * it, starts the daemons and registers itself as a JMX bean. The pairing is: insert queue with the
 * provide handler, update queue with response, select queue with request, topic queue with topic.
 * Callers count consecutive failures through addContinualFailCount, and checkDBState blocks all
 * four queues past the limit. A timer then polls the database until a validation query succeeds
 * and reopens them. Per-handler timing statistics sit in shared AtomicReference holders that the
 * monitoring report reads.
 */
package com.talrifen.xpush.service.repository;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.monitor.Monitor;
import com.talrifen.xpush.fw.service.monitor.Monitorable;
import com.talrifen.xpush.fw.service.publish.IMessageReceiver;
import com.talrifen.xpush.fw.service.publish.TobePublishContainerService;
import com.talrifen.xpush.fw.service.publish.TobePublisherService;
import com.talrifen.xpush.service.EtcService.EtcQueueService;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.node.hazel.NodeManagerService;
import com.talrifen.xpush.service.notification.NotificationQueueService;
import com.talrifen.xpush.service.recover.RecoverService;
import com.talrifen.xpush.service.repository.handler.AbstractQueueHandler;
import com.talrifen.xpush.service.repository.handler.ProvidedMessageQueueHandler;
import com.talrifen.xpush.service.repository.handler.RequestMessageQueueHandler;
import com.talrifen.xpush.service.repository.handler.ResponseMessageQueueHandler;
import com.talrifen.xpush.service.repository.handler.TopicMessageQueueHandler;
import com.talrifen.xpush.service.repository.job.ResponseMessageProcess;
import com.talrifen.xpush.service.repository.job.sql.QuerySet;
import com.talrifen.xpush.service.repository.job.sql.QuerySetChooser;
import com.talrifen.xpush.service.repository.job.sql.reliableSql;
import com.talrifen.xpush.service.repository.util.DBProcessStatistics;
import com.talrifen.xpush.util.threadPool.MyThreadFactory;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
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
 * Also serves as its own JMX bean and as a Monitorable; most getters below read the queue and pool
 * services resolved in refService, so they only work after startService.
 */
public class RepositoryService extends ServiceBase implements Monitorable, RepositoryServiceMBean {
	private static final long serialVersionUID = 2637332122469251089L;

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	// Message Queue Service Name
	private ServiceName insertMsgQueueServiceName = null;
	/**
	 * Resolved from its ServiceName in refService; the four queue fields stay null until then and
	 * are nulled again by destroyService.
	 */
	private RepositoryQueueService insertMsgQueueService = null;

	private ServiceName updateMsgQueueServiceName = null;
	private RepositoryQueueService updateMsgQueueService = null;

	private ServiceName selectMsgQueueServiceName = null;
	private RepositoryQueueService selectMsgQueueService = null;

	private ServiceName insertTopicMsgQueueServiceName = null;
	private RepositoryQueueService insertTopicMsgQueueService = null;

	// Broker Service Name
	private ServiceName publisherServiceName = null;
	private TobePublisherService tobePublisherService = null;

	// DBCP Service Name
	private ServiceName dbcpServiceName = null;
	private DBCPService dbcpService = null;

	// Recover Service Name
	private ServiceName recoverServiceName = null;
	private RecoverService recoverService = null;

	// Node Manager Service Name
	private ServiceName nodeManagerServiceName = null;
	private NodeManagerService nodeManagerService = null;

	// Notification Queue Service Name
	private ServiceName notificationQueueServiceName = null;
	private NotificationQueueService notificationQueueService = null;

	private ServiceName etcQueueServiceName = null;
	private EtcQueueService etcQueueService = null;

	/**
	 * One daemon per handler; created in createDaemon after the handlers exist, started together
	 * and stopped together.
	 */
	Daemon insertMsgQueueDaemon;
	Daemon updateMsgQueueDaemon;
	Daemon selectMsgQueueDaemon;
	Daemon topicMsgQueueDaemon;

	/**
	 * Each count is used as both core and maximum size of that handler's ThreadPoolExecutor, so a
	 * pool never grows or shrinks after creation.
	 */
	int providerHandlerThreadPoolCount = 10;
	int requestHandlerThreadPoolCount = 10;
	int responseHandlerThreadPoolCount = 10;
	int topicHandlerThreadPoolCount = 10;
	
	/**
	 * Responsehandler thread가 1회에 읽어서 처리할 수 있는 최대 message 수
	 */
	int responseHandlerBatchAtOnceCount = 100;
	
	/**
	 * Responsehandler thread가 동시에 처리할 수 있는 최대 message 수
	 */
	int responseHandlerProcessingAtOnceCount = 1000;

	/**
	 * Passed as the provide handler's at-once count; the request and topic handlers get 0 and the
	 * response handler gets responseHandlerProcessingAtOnceCount.
	 */
	int providerHandlerProcessingAtOnceCount = 10;

	/**
	 * Consecutive failure counter shared across threads; checkDBState compares it with
	 * limitFailCount and resets it to 0 when it trips.
	 */
	AtomicInteger continualFailCount = new AtomicInteger();
	/**
	 * The trip needs strictly more failures than this: with the default 10, the 11th consecutive
	 * failure blocks the queues.
	 */
	private int limitFailCount = 10;

	/**
	 * Non-null only while a database recheck is running. Volatile because stopService reads it
	 * without holding the lock that startCheckDB and the timer task use.
	 */
	volatile Timer timer;
	/**
	 * Delay before the first recheck probe; with 0 the first probe runs as soon as the timer is
	 * scheduled.
	 */
	long delayMilisCheckDB = 0L;
	/**
	 * Interval between recheck probes: with the default 10000 a blocked repository is probed every
	 * 10 seconds.
	 */
	long retryDBPeriodMillis = 10000L;
	
	/**
	 * 가용서비스 판단 주기, 기본값 0.
	 */
	private int availablePeriod = 0;
	/**
	 * maximum 가용서비스 판단 주기, 기본값 0.
	 */
	private int maximumAvailablePeriod = 0;

	/**
	 * Created lazily with defaults by getRepositoryPolicy if nothing was injected; passed to the
	 * connection pool and to the query-set chooser.
	 */
	private RepositoryPolicy repositoryPolicy;
	/**
	 * Created lazily by getQuerySetChooser when not injected.
	 */
	private QuerySetChooser querySetChooser;

	AbstractQueueHandler provideHandler;
	AbstractQueueHandler requestHandler;
	AbstractQueueHandler responseHandler;
	AbstractQueueHandler topicHandler;

	/**
	 * Built in initThreadPoolHandler, shut down in stopService; the monitoring timer and the
	 * status report read them directly.
	 */
	ThreadPoolExecutor provideExecutor;
	ThreadPoolExecutor requestExecutor;
	ThreadPoolExecutor responseExecutor;
	ThreadPoolExecutor topicExecutor;

	/**
	 * Rejection handlers for the matching pools, each tagged with a pool label and given this
	 * service's logger.
	 */
	PolicyExecution provideExecutorExecution;
	PolicyExecution requestExecutorExecution;
	PolicyExecution responseExecutorExecution;
	PolicyExecution topicExecutorExecution;

	/**
	 * Holders handed out to callers through the get*Statistics methods; setMonitoringData() fills
	 * them with the statistics objects below during start.
	 */
	AtomicReference<DBProcessStatistics> atomProvidedRef;
	AtomicReference<DBProcessStatistics> atomRequestRef;
	AtomicReference<DBProcessStatistics> atomResponseRef;
	AtomicReference<DBProcessStatistics> atomTopicRef;

	/**
	 * Created in createService with fixed display names; getDBProcessStatus reads these fields
	 * directly, not the holders.
	 */
	DBProcessStatistics providedMsgMonitor;
	DBProcessStatistics requestMsgMonitor;
	DBProcessStatistics responseMsgMonitor;
	DBProcessStatistics topicMsgMonitor;

	/**
	 * Platform MBean server and object name, kept so stopService can unregister the same name
	 * registered at start.
	 */
	MBeanServer MBserver = null;
	ObjectName objectRepositoryName = null;

	/**
	 * Chosen once in createHandler and shared by all four handlers; getQuerySet chooses again on
	 * demand while it is null.
	 */
	private QuerySet querySet;
	
	/**
	 * 이 변수가 true인경우, request queue에서 binding state가 0인 것만 가져오도록 한다.
	 */
	boolean isRequestOnlyStateZero = true;
	
	/**
	 * Active가 Y 인 row 만 update할지 여부
	 */
	private boolean testTMobileUpdateActiveYtoN = true;

	/**
	 * Filled from the publisher's containers and handed only to the provide handler.
	 */
	List<IMessageReceiver> provideMsgReceivers;

	/**
	 * Set only by monitoring(); startService restarts the periodic executor log only if this is
	 * already non-null.
	 */
	Timer monitorTimer;

	/**
	 * Only prepares the statistics holders, so setMonitoringData() in startService depends on this
	 * having run first.
	 */
	@Override
	public void createService() throws Exception {
		createDBProcessMonitoring();
	}

	/**
	 * The order matters: services must be resolved before the query set is chosen (it needs the
	 * pool), receivers must exist before the provide handler is wired, and handlers must exist
	 * before their daemons.
	 */
	@Override
	public void startService() throws Exception {
		// Throws IllegalArgumentException if any required service name is missing, which aborts
		// the start before any pool or daemon exists.
		refService();
		findMessageeReceiver();
		createHandler();
		createDaemon();
		// Publishes the statistics objects into the holders before the daemons start, so handlers
		// never see an empty holder on a normal start.
		setMonitoringData();
		startMessageQueueDaemon();
		// monitoring() creates a new Timer and overwrites the field; the earlier Timer reference
		// is replaced.
		if (monitorTimer != null) {
			monitoring();
		}
		// If a recheck timer survived from before, the reference is dropped and a fresh recheck is
		// started, so a restart keeps probing until the database answers.
		if (timer != null) {
			timer = null;
			startCheckDB();
		}

		// Registration comes last; a name already registered on the platform server makes this
		// throw after the daemons are already running.
		MBserver = ManagementFactory.getPlatformMBeanServer();
		objectRepositoryName = new ObjectName("X-PUSH:name=RepositoryService");

		MBserver.registerMBean(this, objectRepositoryName);
	}

	/**
	 * Unregisters first, then stops the daemons before shutting the pools down, so daemons stop
	 * feeding work to executors that are closing.
	 */
	@Override
	public void stopService() throws Exception {
		MBserver.unregisterMBean(objectRepositoryName);
		daemonStop();
		// shutdown lets tasks already running finish; it does not wait for them.
		provideExecutor.shutdown();
		requestExecutor.shutdown();
		responseExecutor.shutdown();
		topicExecutor.shutdown();
		// Copies the volatile field once so the null check and the cancel act on the same Timer
		// even if the recheck task clears the field in between.
		Timer checkTimer = timer;
		if (checkTimer != null) {
			checkTimer.cancel();
		}
		if (monitorTimer != null) {
			monitorTimer.cancel();
		}
	}

	/**
	 * Only drops the queue references; pools, timers and the JMX registration are handled in
	 * stopService.
	 */
	@Override
	public void destroyService() throws Exception {
		destoryQueue();
	}

	/**
	 * Depends on refService having set dbcpService and the queues, and on findMessageeReceiver
	 * having built the receiver list.
	 */
	private void createHandler() {
		provideHandler = new ProvidedMessageQueueHandler();
		requestHandler = new RequestMessageQueueHandler();
		responseHandler = new ResponseMessageQueueHandler();
		topicHandler = new TopicMessageQueueHandler();

		// May be null if choosing failed; all four handlers then receive that null.
		querySet = this.chooseQuerySet();

		provideHandler.setQueryset(querySet);
		requestHandler.setQueryset(querySet);
		responseHandler.setQueryset(querySet);
		topicHandler.setQueryset(querySet);

		// Each call also builds that handler's thread pool, so the pool fields are only valid
		// after these four calls.
		this.setHanderRefernece(provideHandler, insertMsgQueueService);
		this.setHanderRefernece(requestHandler, selectMsgQueueService);
		this.setHanderRefernece(responseHandler, updateMsgQueueService);
		this.setHanderRefernece(topicHandler, insertTopicMsgQueueService);

		// Only the provide handler receives the publisher containers as receivers.
		provideHandler.setMsgReceivers(provideMsgReceivers);
	}

	/**
	 * Asks the chooser for a query set using one pooled connection, the current DBMS name and the
	 * repository policy. Any exception is logged and yields null, and the connection is always
	 * returned in finally.
	 */
	private QuerySet chooseQuerySet() {
		QuerySet querySetToUse = null;
		Connection connection = null;

		String currentDbmsName = this.getCurrentDbmsName();
		RepositoryPolicy repositoryPolicy = this.getRepositoryPolicy();
		// Publishes the DBMS name through a static setter on ResponseMessageProcess before any
		// connection is taken, so that setting is made even if choosing fails.
		ResponseMessageProcess.setCurrentDbmsName(currentDbmsName);
		QuerySetChooser querySetChooser = this.getQuerySetChooser();

		// getDbcpConnection throws NullPointerException here if refService has not set
		// dbcpService; the generic catch below logs that too.
		try {
			connection = this.getDbcpConnection();
			querySetToUse = querySetChooser.chooseQuerySet(connection, currentDbmsName, repositoryPolicy, logger);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error(String.format("DB error occured choosing queryset. [Error message:%s]", e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(String.format("DB error occured choosing queryset. [Error message:%s]", e.getMessage()));
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error("[plainSql] : Occured Close SQLException." + e);
				}
			}
		}

		// Null when an exception occurred or when the chooser itself returned null.
		return querySetToUse;
	}

	/**
	 * Picks the pool settings by the handler's concrete type, so exactly one branch applies to
	 * each of the four handler classes.
	 */
	private void initThreadPoolHandler(AbstractQueueHandler handler) {
		if (handler instanceof ProvidedMessageQueueHandler) {
			provideExecutorExecution = new PolicyExecution("Provide");
			provideExecutorExecution.setLogger(logger);
			// Uses a SynchronousQueue, which holds no tasks: once every thread is busy a new
			// submission goes straight to the rejection handler. Core equals maximum, so the
			// one-day keep-alive affects no thread unless core timeout is enabled.
			provideExecutor = new ThreadPoolExecutor(providerHandlerThreadPoolCount, providerHandlerThreadPoolCount,
					86400000L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(),
					new MyThreadFactory("RELI_pool-thread"), provideExecutorExecution);

			handler.setExecutor(provideExecutor);
			handler.setAtOnceCount(providerHandlerProcessingAtOnceCount);
		}

		if (handler instanceof RequestMessageQueueHandler) {
			requestExecutorExecution = new PolicyExecution("Request");
			requestExecutorExecution.setLogger(logger);
			requestExecutor = new ThreadPoolExecutor(requestHandlerThreadPoolCount, requestHandlerThreadPoolCount,
					86400000L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(),
					new MyThreadFactory("REQD_pool-thread"), requestExecutorExecution);

			handler.setExecutor(requestExecutor);
			// The request handler is given 0 as its at-once count; the topic handler below is set
			// the same way.
			handler.setAtOnceCount(0);
		}

		if (handler instanceof ResponseMessageQueueHandler) {
			responseExecutorExecution = new PolicyExecution("Response");
			responseExecutorExecution.setLogger(logger);
			responseExecutor = new ThreadPoolExecutor(responseHandlerThreadPoolCount, responseHandlerThreadPoolCount,
					86400000L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(),
					new MyThreadFactory("RECT_pool-thread"), responseExecutorExecution);

			handler.setExecutor(responseExecutor);
			// Provide gets its own setting (default 10) and response gets
			// responseHandlerProcessingAtOnceCount (default 1000).
			handler.setAtOnceCount(this.responseHandlerProcessingAtOnceCount);
		}

		if (handler instanceof TopicMessageQueueHandler) {
			topicExecutorExecution = new PolicyExecution("Topic");
			topicExecutorExecution.setLogger(logger);
			topicExecutor = new ThreadPoolExecutor(topicHandlerThreadPoolCount, topicHandlerThreadPoolCount, 86400000L,
					TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), new MyThreadFactory("ADUI_pool-thread"),
					topicExecutorExecution);

			handler.setExecutor(topicExecutor);
			handler.setAtOnceCount(0);
		}
	}

	/**
	 * Wires one handler. The pool is built here, so this must run once per handler before its
	 * daemon is created.
	 */
	private void setHanderRefernece(AbstractQueueHandler handler, RepositoryQueueService queueService) {
		handler.setDbcpService(dbcpService);
		this.initThreadPoolHandler(handler);
		handler.setMsgQueue(queueService);
		handler.setRepositoryService(this);
	}

	/**
	 * The daemon names follow the queue each handler reads from: update goes with the response
	 * handler and select with the request handler.
	 */
	private void createDaemon() {
		insertMsgQueueDaemon = new Daemon(provideHandler);
		updateMsgQueueDaemon = new Daemon(responseHandler);
		selectMsgQueueDaemon = new Daemon(requestHandler);
		topicMsgQueueDaemon = new Daemon(topicHandler);
	}

	/**
	 * Puts each statistics object into its holder. Each holder gets the same object
	 * getDBProcessStatus reads, so increments through a holder show up in the report.
	 */
	private void setMonitoringData() {
		atomProvidedRef.set(providedMsgMonitor);
		atomRequestRef.set(requestMsgMonitor);
		atomResponseRef.set(responseMsgMonitor);
		atomTopicRef.set(topicMsgMonitor);
	}

	/**
	 * Each daemon starts driving its handler here; the pools, queues and query set must already be
	 * in place.
	 */
	private void startMessageQueueDaemon() {
		insertMsgQueueDaemon.start();
		updateMsgQueueDaemon.start();
		selectMsgQueueDaemon.start();
		topicMsgQueueDaemon.start();
	}

	/**
	 * Resolves each configured name through the service container. The publisher, the four queues
	 * and the connection pool are required, while recovery, node manager, notification and etc
	 * queues are optional and stay null if unnamed.
	 */
	private void refService() {
		if (publisherServiceName != null) {
			tobePublisherService = (TobePublisherService) ServiceManagerFactory
					.getServiceObject(publisherServiceName);
		} else {
			// The publisher is resolved first because the update queue below reads its publish
			// protocol.
			throw new IllegalArgumentException("publisherServiceName must be specified.");
		}

		if (insertMsgQueueServiceName != null) {
			insertMsgQueueService = (RepositoryQueueService) ServiceManagerFactory
					.getServiceObject(insertMsgQueueServiceName);
		} else {
			throw new IllegalArgumentException("insertMsgQueueServiceName must be specified.");
		}

		if (updateMsgQueueServiceName != null) {
			updateMsgQueueService = (RepositoryQueueService) ServiceManagerFactory
					.getServiceObject(updateMsgQueueServiceName);
			// Pushes this service's batch size and the publisher's protocol into the update queue;
			// the values must be set on this service before start to take effect.
			updateMsgQueueService.setResponseHandlerBatchAtOnceCount(this.responseHandlerBatchAtOnceCount);
			updateMsgQueueService.setPublishProtocol(tobePublisherService.getPublishProtocol());
		} else {
			throw new IllegalArgumentException("updateMsgQueueServiceName must be specified.");
		}

		if (selectMsgQueueServiceName != null) {
			selectMsgQueueService = (RepositoryQueueService) ServiceManagerFactory
					.getServiceObject(selectMsgQueueServiceName);
			// The select and topic queues both receive the same request-only-state-zero flag.
			selectMsgQueueService.setIsRequestOnlyStateZero(this.isRequestOnlyStateZero);
		} else {
			throw new IllegalArgumentException("selectMsgQueueServiceName must be specified.");
		}

		if (insertTopicMsgQueueServiceName != null) {
			insertTopicMsgQueueService = (RepositoryQueueService) ServiceManagerFactory
					.getServiceObject(insertTopicMsgQueueServiceName);
			insertTopicMsgQueueService.setIsRequestOnlyStateZero(this.isRequestOnlyStateZero);
		} else {
			throw new IllegalArgumentException("insertTopicMsgQueueServiceName must be specified.");
		}

		// The pool receives the policy object from getRepositoryPolicy, creating a default policy
		// if none was set.
		if (dbcpServiceName != null) {
			dbcpService = (DBCPService) ServiceManagerFactory.getServiceObject(dbcpServiceName);
			dbcpService.setRepositoryPolicy(this.getRepositoryPolicy());
		} else {
			throw new IllegalArgumentException("dbcpServiceName must be specified.");
		}

		// The optional services are looked up only when named; code using recoverService checks it
		// for null before each call.
		if (recoverServiceName != null) {
			recoverService = (RecoverService) ServiceManagerFactory.getServiceObject(recoverServiceName);
		}

		if (nodeManagerServiceName != null) {
			nodeManagerService = (NodeManagerService) ServiceManagerFactory.getServiceObject(nodeManagerServiceName);
		}

		if (notificationQueueServiceName != null) {
			notificationQueueService = (NotificationQueueService) ServiceManagerFactory
					.getServiceObject(notificationQueueServiceName);
		}

		if (etcQueueServiceName != null) {
			etcQueueService = (EtcQueueService) ServiceManagerFactory.getServiceObject(etcQueueServiceName);
		}
	}

	/**
	 * Builds a fresh receiver list on each start, so receivers from an earlier start are not
	 * carried over.
	 */
	private void findMessageeReceiver() {

		provideMsgReceivers = new ArrayList<IMessageReceiver>();
		// 1. 등록된 Publisher의 Container Queue

		this.getContainerQueue();
	}

	/**
	 * Copies every container of the publisher into provideMsgReceivers in list order; with no
	 * publisher the list stays empty.
	 */
	private void getContainerQueue() {

		if (tobePublisherService == null) {
			return;
		}
		List<TobePublishContainerService> containerList = tobePublisherService.getContainer();
		for (int i = 0; i < containerList.size(); i++) {
			provideMsgReceivers.add(containerList.get(i));
		}
	}

	/**
	 * Resumes the four daemons in the same order startMessageQueueDaemon starts them.
	 */
	private void daemonResume() {
		insertMsgQueueDaemon.resume();
		updateMsgQueueDaemon.resume();
		selectMsgQueueDaemon.resume();
		topicMsgQueueDaemon.resume();
	}

	/**
	 * Null checks let this run even when startService failed before createDaemon.
	 */
	private void daemonStop() {
		if (this.insertMsgQueueDaemon != null) {
			this.insertMsgQueueDaemon.stop();
		}

		if (this.updateMsgQueueDaemon != null) {
			this.updateMsgQueueDaemon.stop();
		}

		if (this.selectMsgQueueDaemon != null) {
			this.selectMsgQueueDaemon.stop();
		}

		if (this.topicMsgQueueDaemon != null) {
			this.topicMsgQueueDaemon.stop();
		}
	}

	/**
	 * After this the queue-backed getters and reports have no queues to read, so it belongs after
	 * stopService.
	 */
	private void destoryQueue() {
		insertMsgQueueService = null;
		updateMsgQueueService = null;
		selectMsgQueueService = null;
		insertTopicMsgQueueService = null;
	}

	// Repository에 문제가 생겼을때. queue의 상태를 닫아놓고 DB를 지속적으로 시도한다.
	public void checkDBState() {
		// Called on failure. When the counter is past the limit it blocks all four queues, stops
		// recovery and starts the database recheck timer; at or below the limit it only logs the
		// count.
		logger.warn("DB ContinualFailCount:" + continualFailCount.get());

		if (continualFailCount.get() > limitFailCount) {
			logger.error("RepositoryQueue is Blocking. Check System!!!!!!! (continualFailCount:"
					+ continualFailCount.get() + ")");
			// Resetting here means another trip needs a fresh run of more than limitFailCount
			// failures.
			continualFailCount.set(0);

			// All four queues are blocked together and reopened together by the recheck task.
			insertMsgQueueService.setQueueState(RepositoryQueueService.QUEUE_BLOCK);
			updateMsgQueueService.setQueueState(RepositoryQueueService.QUEUE_BLOCK);
			selectMsgQueueService.setQueueState(RepositoryQueueService.QUEUE_BLOCK);
			insertTopicMsgQueueService.setQueueState(RepositoryQueueService.QUEUE_BLOCK);

			if (recoverService != null) {
				recoverService.stopRecover();
			}

			// Has no effect if a recheck timer is already running.
			startCheckDB();
		}
	}

	/**
	 * Logs active and maximum thread counts for the four pools once a second after a one-second
	 * delay. Needs the pools to exist and creates a new Timer on every call.
	 */
	public void monitoring() {
		monitorTimer = new Timer();
		monitorTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				logger.info("------------------------------------------------------");

				logger.info(">>provideExecutor Thread: ActiveCount =" + provideExecutor.getActiveCount() + "\t"
						+ provideExecutor.getMaximumPoolSize());
				logger.info(">>requestExecutor Thread: ActiveCount =" + requestExecutor.getActiveCount() + "\t"
						+ requestExecutor.getMaximumPoolSize());
				logger.info(">>responseExecutor Thread: ActiveCount =" + responseExecutor.getActiveCount() + "\t"
						+ responseExecutor.getMaximumPoolSize());
				logger.info(">>topicExecutor Thread: ActiveCount =" + topicExecutor.getActiveCount() + "\t"
						+ topicExecutor.getMaximumPoolSize());

			}
		}, 1000, 1000);
	}

	/**
	 * Synchronized with the task's cancel block, so only one recheck timer exists at a time.
	 */
	public synchronized void startCheckDB() {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					logger.debug("Check Database system :");
					Connection dbCon = null;
					try {
						// Any failure to get a connection is swallowed and leaves dbCon null,
						// which just waits for the next period.
						dbCon = dbcpService.getConnection();
					} catch (SQLException e) {
					} catch (Exception e) {
					}
					// Healthy means the pool gave a connection and the validation query returned a
					// count above 0. Otherwise the queues stay blocked and the task runs again
					// after retryDBPeriodMillis.
					if (dbCon != null) {
						QuerySet rSql = new reliableSql();
						int count = 0;
						try {
							// A failing query leaves count at 0, so it is treated like an
							// unhealthy database.
							count = rSql.selectOne(dbCon, dbcpService.getValidationQuery());
						} catch (SQLException e) {
						}
						try {
							dbCon.close();
						} catch (SQLException e) {
							logger.error("", e);
						}
						// Example: a validation query returning 1 reopens all four queues; one
						// returning 0 or throwing keeps them blocked.
						if (count > 0) {
							logger.debug("Check Database system : SUCCESS -> QUEUE OPEN");

							insertMsgQueueService.setQueueState(RepositoryQueueService.QUEUE_OPEN);
							updateMsgQueueService.setQueueState(RepositoryQueueService.QUEUE_OPEN);
							selectMsgQueueService.setQueueState(RepositoryQueueService.QUEUE_OPEN);
							insertTopicMsgQueueService.setQueueState(RepositoryQueueService.QUEUE_OPEN);

							// Recovery is asked to check whether to start again only after the
							// queues are open.
							if (recoverService != null) {
								recoverService.checkStartRecover();
							}

							// Clears the field under the same lock startCheckDB uses, so a later
							// checkDBState can schedule a new timer.
							synchronized (RepositoryService.this) {
								timer.cancel();
								timer = null;
							}
						}
					}
				}
			}, delayMilisCheckDB, retryDBPeriodMillis);
		}
	}

	public ServiceName getInsertMsgQueueServiceName() {
		return insertMsgQueueServiceName;
	}

	public void setInsertMsgQueueServiceName(ServiceName insertMsgQueueServiceName) {
		this.insertMsgQueueServiceName = insertMsgQueueServiceName;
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

	public void setSelectMsgQueueServiceName(ServiceName selectMsgQueueServiceName) {
		this.selectMsgQueueServiceName = selectMsgQueueServiceName;
	}

	public ServiceName getPublisherServiceName() {
		return publisherServiceName;
	}

	public ServiceName getInsertTopicMsgQueueServiceName() {
		return insertTopicMsgQueueServiceName;
	}

	public void setInsertTopicMsgQueueServiceName(ServiceName insertTopicMsgQueueServiceName) {
		this.insertTopicMsgQueueServiceName = insertTopicMsgQueueServiceName;
	}

	/**
	 * The limit is read on every checkDBState call, so changing it takes effect at the next check.
	 */
	public int getLimitFailCount() {
		return limitFailCount;
	}

	public void setLimitFailCount(int limitFailCount) {
		this.limitFailCount = limitFailCount;
	}

	public void setPublisherServiceName(ServiceName publisherServiceName) {
		this.publisherServiceName = publisherServiceName;
	}

	public TobePublisherService getTobePublisherService() {
		return tobePublisherService;
	}

	public void setTobePublisherService(TobePublisherService tobePublisherService) {
		this.tobePublisherService = tobePublisherService;
	}

	public ServiceName getDbcpServiceName() {
		return dbcpServiceName;
	}

	public void setDbcpServiceName(ServiceName dbcpServiceName) {
		this.dbcpServiceName = dbcpServiceName;
	}

	public int getProviderHandlerThreadPoolCount() {
		return providerHandlerThreadPoolCount;
	}

	public void setProviderHandlerThreadPoolCount(int providerHandlerThreadPoolCount) {
		this.providerHandlerThreadPoolCount = providerHandlerThreadPoolCount;
	}

	public int getRequestHandlerThreadPoolCount() {
		return requestHandlerThreadPoolCount;
	}

	public void setRequestHandlerThreadPoolCount(int requestHandlerThreadPoolCount) {
		this.requestHandlerThreadPoolCount = requestHandlerThreadPoolCount;
	}

	public int getResponseHandlerThreadPoolCount() {
		return responseHandlerThreadPoolCount;
	}

	public void setResponseHandlerThreadPoolCount(int responseHandlerThreadPoolCount) {
		this.responseHandlerThreadPoolCount = responseHandlerThreadPoolCount;
	}

	public int getTopicHandlerThreadPoolCount() {
		return topicHandlerThreadPoolCount;
	}

	public void setTopicHandlerThreadPoolCount(int topicHandlerThreadPoolCount) {
		this.topicHandlerThreadPoolCount = topicHandlerThreadPoolCount;
	}

	public int getResponseHandlerProcessingAtOnceCount() {
		return responseHandlerProcessingAtOnceCount;
	}

	public void setResponseHandlerProcessingAtOnceCount(int responseHandlerProcessingAtOnceCount) {
		this.responseHandlerProcessingAtOnceCount = responseHandlerProcessingAtOnceCount;
	}

	public int getResponseHandlerBatchAtOnceCount() {
		return responseHandlerBatchAtOnceCount;
	}

	public void setResponseHandlerBatchAtOnceCount(int responseHandlerBatchAtOnceCount) {
		this.responseHandlerBatchAtOnceCount = responseHandlerBatchAtOnceCount;
	}

	public int getProviderHandlerProcessingAtOnceCount() {
		return providerHandlerProcessingAtOnceCount;
	}

	public void setProviderHandlerProcessingAtOnceCount(int providerHandlerProcessingAtOnceCount) {
		this.providerHandlerProcessingAtOnceCount = providerHandlerProcessingAtOnceCount;
	}

	public long getRetryDBPeriodMillis() {
		return retryDBPeriodMillis;
	}

	public void setRetryDBPeriodMillis(long retryDBPeriodMillis) {
		this.retryDBPeriodMillis = retryDBPeriodMillis;
	}

	public ServiceName getRecoverServiceName() {
		return recoverServiceName;
	}

	public void setRecoverServiceName(ServiceName recoverServiceName) {
		this.recoverServiceName = recoverServiceName;
	}

	/**
	 * Returns the new count; checkDBState acts on it, and setContinualFailCount can put it back to
	 * any value.
	 */
	public int addContinualFailCount() {
		return continualFailCount.incrementAndGet();
	}

	public void setContinualFailCount(int value) {
		continualFailCount.set(value);
	}

	// monitoring service를 위한 source

	private String monitorTargetName = DEFAULT_MONITOR_TARGET_NAME;
	/**
	 * Returned as-is by getMonitorReportOrder.
	 */
	private final int MONITOR_REPORT_ORDER = 40;
	private static final String DEFAULT_MONITOR_TARGET_NAME = "Repository Service";

	@Override
	public void acceptMonitorer(Monitor monitor) {
		monitor.registerMonitorable(this);
	}

	@Override
	public String getMonitorTargetName() {
		return monitorTargetName;
	}

	/**
	 * Combines the module name, the four queue size lines and the per-handler timing lines; the
	 * same report is built for every detailLevel.
	 */
	@Override
	public StringBuffer getMonitorReport(int detailLevel) {
		StringBuffer monitorReport = new StringBuffer();
		monitorReport.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
		monitorReport.append("\t").append("QUEUE").append(IOUtil.LFCR);
		monitorReport.append(this.getQueueReport());
		monitorReport.append(this.getDBProcessStatus());

		return monitorReport;
	}

	/**
	 * One line per queue as size over capacity, for example "Provide Message Queue Size = 3 /
	 * 1000".
	 */
	private StringBuffer getQueueReport() {
		StringBuffer monitorReport = new StringBuffer();
		monitorReport.append("\t\tProvide Message Queue Size = ").append(insertMsgQueueService.size()).append(" / ")
				.append(insertMsgQueueService.getMaxCapacity()).append(IOUtil.LFCR);
		monitorReport.append("\t\tResponse Message Queue Size = ").append(updateMsgQueueService.size()).append(" / ")
				.append(updateMsgQueueService.getMaxCapacity()).append(IOUtil.LFCR);
		monitorReport.append("\t\tRequest Message Queue Size = ").append(selectMsgQueueService.size()).append(" / ")
				.append(selectMsgQueueService.getMaxCapacity()).append(IOUtil.LFCR);
		monitorReport.append("\t\tTopic Message Queue Size = ").append(insertTopicMsgQueueService.size()).append(" / ")
				.append(insertTopicMsgQueueService.getMaxCapacity()).append(IOUtil.LFCR);
		return monitorReport;
	}

	/**
	 * Resets all four statistics through their holders; needs setMonitoringData() to have filled
	 * the holders first.
	 */
	@Override
	public void resetMonitorStatus() {
		this.resetMonitoriStatus(atomProvidedRef);
		this.resetMonitoriStatus(atomRequestRef);
		this.resetMonitoriStatus(atomResponseRef);
		this.resetMonitoriStatus(atomTopicRef);
	}

	/**
	 * Resets the held object in place, then stores the same reference back.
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

	@Override
	public int getMonitorReportOrder() {
		return MONITOR_REPORT_ORDER;
	}

	/**
	 * Creates empty holders and named statistics; the names are padded so most report lines align,
	 * with "Topic" shorter and given an extra tab later.
	 */
	private void createDBProcessMonitoring() {
		atomProvidedRef = new AtomicReference<DBProcessStatistics>();
		atomRequestRef = new AtomicReference<DBProcessStatistics>();
		atomResponseRef = new AtomicReference<DBProcessStatistics>();
		atomTopicRef = new AtomicReference<DBProcessStatistics>();

		providedMsgMonitor = new DBProcessStatistics();
		providedMsgMonitor.setName("Provide ");

		requestMsgMonitor = new DBProcessStatistics();
		requestMsgMonitor.setName("Request ");

		responseMsgMonitor = new DBProcessStatistics();
		responseMsgMonitor.setName("Response");

		topicMsgMonitor = new DBProcessStatistics();
		topicMsgMonitor.setName("Topic");
	}

	/**
	 * These four getters hand out the live holders that the increase, decrease and timing methods
	 * below update.
	 */
	public AtomicReference<DBProcessStatistics> getProvidedStatistics() {
		return atomProvidedRef;
	}

	public AtomicReference<DBProcessStatistics> getRequestStatistics() {
		return atomRequestRef;
	}

	public AtomicReference<DBProcessStatistics> getResponseStatistics() {
		return atomResponseRef;
	}

	public AtomicReference<DBProcessStatistics> getTopicStatistics() {
		return atomTopicRef;
	}

	/**
	 * Lists provide, response, request and topic in that order, each paired with its own pool.
	 */
	public StringBuffer getDBProcessStatus() {
		StringBuffer status = new StringBuffer();
		status.append("\tMessage Process Time(milisec)").append(IOUtil.LFCR);
		status.append(this.getDbProcessStatistics2(providedMsgMonitor, provideExecutor));
		status.append(this.getDbProcessStatistics2(responseMsgMonitor, responseExecutor));
		status.append(this.getDbProcessStatistics2(requestMsgMonitor, requestExecutor));
		status.append(this.getDbProcessStatistics2(topicMsgMonitor, topicExecutor));
		return status;
	}

	/**
	 * Builds one report line from a handler's statistics and its pool: handler-tracked active
	 * threads over the pool's active count, then average, minimum and maximum time.
	 */
	private StringBuffer getDbProcessStatistics2(DBProcessStatistics statData, ThreadPoolExecutor threadpool) {
		StringBuffer status = new StringBuffer();

		float average = 0f;
		int count = statData.getCount();
		@SuppressWarnings("unused")
		long sum = statData.getSumTookTime();
		long min = statData.getMinValue();
		// Long.MAX_VALUE for min and Long.MIN_VALUE for max are treated as "no value" and shown as
		// 0.
		if (min == Long.MAX_VALUE) {
			min = 0;
		}
		long max = statData.getMaxValue();
		if (max == Long.MIN_VALUE) {
			max = 0;
		}

		// The division is done on whole numbers before becoming a float: sum 250 over count 4
		// gives 62, not 62.5. A count of 0 leaves the average at 0.
		if (count != 0) {
			average = statData.getSumTookTime() / count;
		}

		// The first figure comes from the statistics object and the second from the pool, so the
		// two can differ.
		int activeThreadCount = statData.getActiveThreadCount();
		int poolThreadCount = threadpool.getActiveCount();

		// Uses the default locale's number format, so grouping follows the platform locale, for
		// example 1234 shown as "1,234" in an English locale.
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
		String strActiveThreadCount = decimalFormat.format(activeThreadCount);
		String strPoolThreadCount = decimalFormat.format(poolThreadCount);
		String strAverage = decimalFormat.format(average);
		String strMin = decimalFormat.format(min);
		String strMax = decimalFormat.format(max);

		// Example with an English locale: "\t\tProvide \t # : 2 / 3\t Avg : 62 \tMin : 10 \tMax :
		// 140", followed by the line separator.
		status.append("\t\t").append(statData.getName()).append(statData.getName().equals("Topic") ? "\t\t # : " : "\t # : ").append(strActiveThreadCount)
		.append(" / ").append(strPoolThreadCount).append("\t Avg : ").append(strAverage).append(" \tMin : ").append(strMin).append(" \tMax : ")
		.append(strMax).append(IOUtil.LFCR);
		return status;
	}

	/**
	 * This and the two methods below change the held object in place and write the same reference
	 * back.
	 */
	public void increaseThreadCount(AtomicReference<DBProcessStatistics> atomicStatistics) {
		DBProcessStatistics oldData = atomicStatistics.get();
		oldData.increaseActiveThreadCount();
		atomicStatistics.set(oldData);
	}

	public void decreaseThreadCount(AtomicReference<DBProcessStatistics> atomicStatistics) {
		DBProcessStatistics oldData = atomicStatistics.get();
		oldData.decreaseActiveThreadCount();
		atomicStatistics.set(oldData);
	}

	/**
	 * Adds one measured time to the handler's statistics held in the given holder.
	 */
	public void setMonitoringData(AtomicReference<DBProcessStatistics> statistics, long tookTime) {
		DBProcessStatistics oldData = statistics.get();
		oldData.addTime(tookTime);
		statistics.set(oldData);
	}

	/**
	 * The JMX getters below read the live queue, pool and counter state, so they need startService
	 * to have run and destroyService not to have run.
	 */
	@Override
	public int getInsertMsgQueueMaxCapacity() {
		return insertMsgQueueService.getMaxCapacity();
	}

	@Override
	public int getInsertMsgQueueSize() {
		return insertMsgQueueService.size();
	}

	@Override
	public int getInsertMsgQueueState() {
		return insertMsgQueueService.getQueueState();
	}

	@Override
	public int getUpdateMsgQueueMaxCapacity() {
		return updateMsgQueueService.getMaxCapacity();
	}

	@Override
	public int getUpdateMsgQueueSize() {
		return updateMsgQueueService.size();
	}

	@Override
	public int getUpdateMsgQueueState() {
		return updateMsgQueueService.getQueueState();
	}

	@Override
	public int getSelectMsgQueueMaxCapacity() {
		return selectMsgQueueService.getMaxCapacity();
	}

	@Override
	public int getSelectMsgQueueSize() {
		return selectMsgQueueService.size();
	}

	@Override
	public int getSelectMsgQueueState() {
		return selectMsgQueueService.getQueueState();
	}

	@Override
	public int getInsertTopicQueueMaxCapacity() {
		return insertTopicMsgQueueService.getMaxCapacity();
	}

	@Override
	public int getInsertTopicQueueSize() {
		return insertTopicMsgQueueService.size();
	}

	@Override
	public int getInsertTopicQueueState() {
		return insertTopicMsgQueueService.getQueueState();
	}

	/**
	 * These report the configured pool sizes, which equal each pool's maximum because core and
	 * maximum are set equal.
	 */
	@Override
	public int getProviderHandlerThreadPoolMax() {
		return this.getProviderHandlerThreadPoolCount();
	}

	@Override
	public int getRequestHandlerThreadPoolMax() {
		return this.getRequestHandlerThreadPoolCount();
	}

	@Override
	public int getResponseHandlerThreadPoolMax() {
		return this.getResponseHandlerThreadPoolCount();
	}

	@Override
	public int getTopicHandlerThreadPoolMax() {
		return this.getTopicHandlerThreadPoolCount();
	}

	/**
	 * The value can drop back to 0 when checkDBState trips or a caller resets it.
	 */
	@Override
	public int getFailCount() {
		return continualFailCount.get();
	}

	@Override
	public int getFailCountLimit() {
		return this.getLimitFailCount();
	}

	@Override
	public long getTimeRetryDBPeriodMillis() {
		return this.getRetryDBPeriodMillis();
	}

	/**
	 * The pool getters read the connection pool service directly, so they need refService to have
	 * resolved it.
	 */
	@Override
	public int getDbcpConnectionPoolActiveCount() {
		return dbcpService.getConnectionPoolActiveCount();
	}

	@Override
	public int getDbcpConnectionPoolIdleCount() {
		return dbcpService.getConnectionPoolIdleCount();
	}

	@Override
	public int getDbcpConnectionPoolMaxCount() {
		return dbcpService.getConnectionPoolMaxCount();
	}

	public int getAvailablePeriod() {
		return availablePeriod;
	}

	public void setAvailablePeriod(int availablePeriod) {
		this.availablePeriod = availablePeriod;
	}

	public int getMaximumAvailablePeriod() {
		return maximumAvailablePeriod;
	}

	public void setMaximumAvailablePeriod(int maximumAvailablePeriod) {
		this.maximumAvailablePeriod = maximumAvailablePeriod;
	}

	public ServiceName getNodeManagerServiceName() {
		return nodeManagerServiceName;
	}

	public void setNodeManagerServiceName(ServiceName nodeManagerServiceName) {
		this.nodeManagerServiceName = nodeManagerServiceName;
	}

	public NodeManagerService getNodeManagerService() {
		return nodeManagerService;
	}

	public void setNodeManagerService(NodeManagerService nodeManagerService) {
		this.nodeManagerService = nodeManagerService;
	}

	/**
	 * Lazily creates a default policy, so this never returns null; refService and chooseQuerySet
	 * both get the policy this way.
	 */
	public RepositoryPolicy getRepositoryPolicy() {
		if (repositoryPolicy == null) {
			repositoryPolicy = new RepositoryPolicy();
		}

		return repositoryPolicy;
	}

	public void setRepositoryPolicy(RepositoryPolicy repositoryPolicy) {
		this.repositoryPolicy = repositoryPolicy;
	}

	public boolean isUseOfTrigger() {
		return this.getRepositoryPolicy().isUseOfTrigger();
	}

	/**
	 * Goes through getRepositoryPolicy, so a default policy is created if needed; a later
	 * setRepositoryPolicy replaces it along with this flag.
	 */
	public void setUseOfTrigger(boolean useOfTrigger) {
		this.getRepositoryPolicy().setUseOfTrigger(useOfTrigger);
	}

	public boolean getIsRequestOnlyStateZero() {
		return isRequestOnlyStateZero;
	}

	public void setIsRequestOnlyStateZero(boolean isRequestOnlyStateZero) {
		this.isRequestOnlyStateZero = isRequestOnlyStateZero;
	}

	public ServiceName getNotificationQueueServiceName() {
		return notificationQueueServiceName;
	}

	public void setNotificationQueueServiceName(ServiceName notificationQueueServiceName) {
		this.notificationQueueServiceName = notificationQueueServiceName;
	}

	public NotificationQueueService getNotificationQueueService() {
		return notificationQueueService;
	}

	public void setNotificationQueueService(NotificationQueueService notificationQueueService) {
		this.notificationQueueService = notificationQueueService;
	}

	public ServiceName getEtcQueueServiceName() {
		return etcQueueServiceName;
	}

	public void setEtcQueueServiceName(ServiceName etcQueueServiceName) {
		this.etcQueueServiceName = etcQueueServiceName;
	}

	public EtcQueueService getEtcQueueService() {
		return etcQueueService;
	}

	public void setEtcQueueService(EtcQueueService etcQueueService) {
		this.etcQueueService = etcQueueService;
	}

	/**
	 * Needs dbcpService from refService; before start this throws NullPointerException.
	 */
	public String getCurrentDbmsName() {
		return this.dbcpService.getCurrentDbmsName();
	}

	public DBCPService getDbcpService() {
		return this.dbcpService;
	}

	/**
	 * Each call takes a pooled connection that the caller must close, as chooseQuerySet does in
	 * its finally block.
	 */
	public Connection getDbcpConnection() throws SQLException, Exception {
		return this.dbcpService.getConnection();
	}

	/**
	 * Lazily creates a default chooser, so chooseQuerySet always has one to call.
	 */
	public QuerySetChooser getQuerySetChooser() {
		if (this.querySetChooser == null) {
			this.querySetChooser = new QuerySetChooser();
		}
		return querySetChooser;
	}

	public void setQuerySetChooser(QuerySetChooser querySetChooser) {
		this.querySetChooser = querySetChooser;
	}

	/**
	 * While the field is null this chooses again on every call, each time taking and returning a
	 * pooled connection.
	 */
	public QuerySet getQuerySet() {
		if (this.querySet == null) {
			this.querySet = this.chooseQuerySet();
		}
		return querySet;
	}

	public void setQuerySet(QuerySet querySet) {
		this.querySet = querySet;
	}

	public boolean getTestTMobileUpdateActiveYtoN() {
		return this.testTMobileUpdateActiveYtoN;
	}

	public void setTestTMobileUpdateActiveYtoN(boolean testTMobileUpdateActiveYtoN) {
		this.testTMobileUpdateActiveYtoN = testTMobileUpdateActiveYtoN;
	}
}

/*
 * Runs a background consumer for an etc message queue. startService looks up the connection,
 * database and queue services by their configured names, builds a fixed-size handler thread pool,
 * and starts a Daemon whose EtcQueueHandler takes one message, drains a bounded batch more, and
 * hands each batch to the pool as an EtcRunnableProcess using the EtcProcessor loaded by class
 * name. When a manage service is configured, it also reads the fail-over flag and finds the queue
 * ranked next after this one. The instance registers itself as a JMX MBean for monitoring, and
 * stopService undoes the registration, the daemon and the pool. Setters must run before
 * startService, because it reads the configuration only once.
 */
package com.talrifen.xpush.service.EtcService;

import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.connection.ConnectionManagerService;
import com.talrifen.xpush.service.connection.User;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.notification.handler.PolicyExecutionHandler;
import com.talrifen.xpush.util.threadPool.MyThreadFactory;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManager;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *       Etc 서비스 매니저
 *
 */
public class EtcService extends ServiceBase implements EtcServiceMBean{
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private ServiceName etcQueueServiceName = null;
	/**
	 * Kept only for its getter and setter; startService resolves nextQueueService from the
	 * priority map, not from this name.
	 */
	private ServiceName nextQueueServiceName = null;
	private ServiceName dbcpServiceName = null;
	private ServiceName etcManageServiceName = null;
	
	private EtcQueueService etcQueueService = null;
	private EtcQueueService nextQueueService = null;
	private DBCPService dbcpService = null;
	private EtcManageService etcManagerService = null;
	
	private ServiceName connectionManagerServiceName = null;
	private ConnectionManagerService connectionManagerService = null;
	
	private Daemon etcQueueDaemon;
	
	private EtcProcessor etcProcessor;
	
	private String etcProcessorName;
	
	/**
	 * Starts false, and startService replaces it with the manage service's value whenever a manage
	 * service name is set, overriding any setter call.
	 */
	private Boolean failOver = false;
	/**
	 * Numeric rank of this service's queue in the manage service's priority map; it stays 0 when
	 * no key maps to this queue's name.
	 */
	private int priority = 0;

	private ThreadPoolExecutor etcHandlerExecutor;
	
	/**
	 * Used as both the core and the maximum size of the handler pool; changing it after
	 * startService leaves the built pool unchanged.
	 */
	private int etcHandlerThreadPoolCount = 1;
	/**
	 * Upper bound on the extra messages drained per batch, so a batch holds at most this many plus
	 * the one taken.
	 */
	private int etcHandlerProcessingAtOnceCount = 1;
	MBeanServer MBserver = null;
	ObjectName objectEtcServiceName = null;
	
	/**
	 * @see jp.ossc.nimbus.core.ServiceBase#createService()
	 */
	public void createService() throws Exception {
	}
	
	/**
	 * @see jp.ossc.nimbus.core.ServiceBase#startService()
	 */
	public void startService() throws Exception {
		
		logger.info(getServiceName() + " service is started");
		
		// The pool must exist before the queue handler below receives it, or consume would submit
		// to null.
		this.initThreadPool();
		
		if(connectionManagerServiceName != null){
			connectionManagerService = (ConnectionManagerService) ServiceManagerFactory.getServiceObject(connectionManagerServiceName);
		}
		
		if(dbcpServiceName != null){
			dbcpService = (DBCPService) ServiceManagerFactory.getServiceObject(dbcpServiceName);
		}
		
		if(etcQueueServiceName != null){
			
			etcQueueService = (EtcQueueService) ServiceManagerFactory.getServiceObject(etcQueueServiceName);
			EtcQueueHandler etcQueueHandler = new EtcQueueHandler();
			etcQueueHandler.setEtcQueueService(etcQueueService);
			etcQueueHandler.setThis(this);
			etcQueueHandler.setExecutor(this.etcHandlerExecutor);
			etcQueueHandler.setProcessingAtOnceCount(this.etcHandlerProcessingAtOnceCount);
			etcQueueDaemon = new Daemon(etcQueueHandler);
			etcQueueDaemon.start();
		}
		
		if(etcManageServiceName != null){
			
			etcManagerService = (EtcManageService) ServiceManagerFactory.getServiceObject(etcManageServiceName);
			// If etcManageServiceName is set, etcQueueServiceName must be set too, because the
			// priority lookup below dereferences it.
			this.failOver = etcManagerService.getFailOver();
			
			// Keys of queuePriority are priority numbers as strings and values are queue service
			// names; the loop finds the key whose name matches this queue.
			Set<String> keySet = etcManagerService.getQueuePriority().keySet();
			
			Iterator<String> iter = keySet.iterator();
			
			while(iter.hasNext()){
				
				String key = iter.next();
				
				String serviceName = etcManagerService.getQueuePriority().get(key);
				
				if(serviceName.equals(etcQueueServiceName.getServiceName())){
					// Integer.valueOf throws NumberFormatException for a non-numeric key, which
					// aborts startService.
					this.priority = Integer.valueOf(key);
					break;
				}
			}
			
			// The next queue is the one whose number is one higher. For example, with map {1: QA,
			// 2: QB} and this queue named QA, the priority is 1 and key 2 is looked up, so
			// nextQueueService becomes QB; if no key matched, priority 0 looks up key 1.
			String value = etcManagerService.getQueuePriority().get(String.valueOf(this.priority + 1));
			
			if(value != null){
				// Fetched from the manager named PushServer, and left null when no entry exists
				// for the next number.
				ServiceManager serviceManager = ServiceManagerFactory.findManager("PushServer");
				this.nextQueueService = (EtcQueueService) serviceManager.getService(value);
			}
		}

		if(etcProcessorName != null){
		// 인터페이스 인스턴스화 
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// Uses the thread's context class loader, and newInstance needs a public no-argument
			// constructor; with no name set, etcProcessor stays null and every process receives
			// null.
			Class clazz = loader.loadClass(etcProcessorName);
			etcProcessor = (EtcProcessor) clazz.newInstance();
		}
		
		this.MBserver = ManagementFactory.getPlatformMBeanServer();
		// The ObjectName is fixed, so registering a second instance on the same platform MBean
		// server fails with InstanceAlreadyExistsException.
		this.objectEtcServiceName = new ObjectName("X-PUSH:name=EtcService");
		this.MBserver.registerMBean(this, this.objectEtcServiceName);
	}
	
	public void initThreadPool(){
		
		PolicyExecutionHandler etcHandlerExecutorExecution = new PolicyExecutionHandler("ETC_Handler_");
		
		// Core and maximum sizes are equal and no core time-out is enabled, so the 24-hour
		// keep-alive (60*60*24*1000 = 86,400,000 ms) never shrinks the pool. A SynchronousQueue
		// holds nothing: when every thread is busy, execute passes the task straight to
		// PolicyExecutionHandler as a rejection.
		this.etcHandlerExecutor = new ThreadPoolExecutor(this.etcHandlerThreadPoolCount, this.etcHandlerThreadPoolCount, 60*60*24*1000L, 
				TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(),new MyThreadFactory("ETC_Handler_pool-thread"), etcHandlerExecutorExecution);
	}
	
	/**
	 * @see jp.ossc.nimbus.core.ServiceBase#stopService()
	 */
	public void stopService() throws Exception {
		// Undoes the registration made at the end of startService.
		this.MBserver.unregisterMBean(objectEtcServiceName);
		
		if(etcQueueDaemon != null){
			// Stopped before the pool shuts down; a batch submitted after shutdown would go to the
			// rejection handler.
			etcQueueDaemon.stop();
			etcQueueDaemon = null;
		}
		
		if(etcHandlerExecutor != null){
			// shutdown lets running tasks finish but does not wait for them.
			etcHandlerExecutor.shutdown();
		}
	}
	
	/**
	 * @see jp.ossc.nimbus.core.ServiceBase#destroyService()
	 */
	public void destroyService() throws Exception {
	}
	
	/**
	 * Daemon loop body: provide collects a batch from the queue and consume submits it to the
	 * pool, while the lifecycle callbacks only return true.
	 */
	public class EtcQueueHandler implements DaemonRunnable{

		EtcService etcService = null;
		EtcQueueService etcQueueService = null;
		boolean nextQueueCheck = false;
		ThreadPoolExecutor executor;
		int processingAtOnceCount = 1;
		
		@Override
		public boolean onStart() {
			return true;
		}

		@Override
		public boolean onStop() {
			return true;
		}

		@Override
		public boolean onSuspend() {
			return true;
		}

		@Override
		public boolean onResume() {
			return true;
		}

		@Override
		public Object provide(DaemonControl ctrl) throws Throwable {
			
			Object msg = null;

			// Reads the queue through the outer service, which startService set to the same object
			// as this handler's etcQueueService.
			msg = this.etcService.getEtcQueueService().take();
			
			if(msg != null){
				
				List<Object> etcList = new ArrayList<Object>();
				etcList.add(msg);
				// A batch starts with the taken message and then drains more; with
				// processingAtOnceCount 5 and 8 messages waiting, the list ends with 1+5 = 6.
				provideRemain(etcQueueService, etcList, this.processingAtOnceCount);
				
				return etcList;
			}	
						
			// A null return makes consume return at once.
			return null;
		}
		
		/**
		 * Adds queued messages to etcList: when fewer than onceUnit are waiting it drains them
		 * all, otherwise exactly onceUnit. For example, with onceUnit 5, a size of 3 drains 3 and
		 * a size of 9 drains 5; an empty queue adds nothing.
		 */
		public void provideRemain(EtcQueueService etcQueueService, List<Object> etcList, int onceUnit){
			
			int currentCount = etcQueueService.size();
				
			if(currentCount > 0){
				if(currentCount < onceUnit) etcQueueService.drainTo(etcList);
				else if(currentCount >= onceUnit) etcQueueService.drainTo(etcList, onceUnit);
	    	}
		}

		@Override
		public void consume(Object paramObj, DaemonControl ctrl) {
			
			if(paramObj == null)
				return;
			
			// Each batch runs on a pool thread with the outer logger and the one shared
			// etcProcessor instance, so the processor is called from several threads at once when
			// the pool has more than one thread.
			EtcRunnableProcess process = new EtcRunnableProcess();
			process.setLogger(logger);
			process.setParamObj(paramObj);
			process.setEtcProcessor(etcProcessor);
			
			executor.execute(process);
		}

		@Override
		public void garbage() {
		}

		public void setThis(EtcService etcService) {
			this.etcService = etcService;
		}

		public void setExecutor(ThreadPoolExecutor executor) {
			this.executor = executor;
		}
		
		public void setProcessingAtOnceCount(int processingAtOnceCount) {
			this.processingAtOnceCount = processingAtOnceCount;
		}

		public void setEtcQueueService(EtcQueueService etcQueueService) {
			this.etcQueueService = etcQueueService;
		}
		
		/**
		 * Returns a raw list of User objects, not ID strings: one for each active subscriber of
		 * the topic's type and id that the connection manager reports as offline.
		 */
		public ArrayList getUserIDs(Topic topic){
			
			ArrayList result = new ArrayList();
			Connection connection = null;
			PreparedStatement query = null;
			ResultSet resultSet = null;
			
			try{
				
				connection = etcService.getDbcpService().getConnection();

				String sql = "select USER_ID from t_topic where TOPIC_TYPE=? and TOPIC_ID=? and ACTIVE='Y'";
				
				query = connection.prepareStatement(sql);
				
				query.setString(1, topic.getType());
				query.setString(2, topic.getId());
				
				resultSet = query.executeQuery();
				
				while(resultSet.next()){
				
					String userid = resultSet.getString(1);
					
					User user = new User();
					user.setUserID(userid);
					
					// Online users are skipped. If connectionManagerService is null, the resulting
					// exception is caught below and the list built so far is returned.
					if(etcService.connectionManagerService.isOnline(user) == false){
						result.add(user);
					}
				}
			
			}catch(SQLException e){
				// Errors are only logged, so the caller gets whatever users were added before the
				// failure, possibly an empty list.
				logger.error("[EtcService] : Occured SQLException." + e);
			}catch(Exception e){
				logger.error("[EtcService] : Occured SQLException." + e);
			}finally{
				
				// Closes in reverse order of opening; because all three closes share one try, a
				// failure closing one resource skips the rest.
				try{
					if(resultSet != null){
						resultSet.close();
					}
					
					if(query != null){
						query.close();
					}
					
					if(connection != null){
						connection.close();
					}
				}catch(SQLException e){
					logger.error("[EtcService] : Occured SQLException." + e);
				}
            }
			
			return result;
		}
	}

	public ServiceName getEtcQueueServiceName() {
		return etcQueueServiceName;
	}

	public void setEtcQueueServiceName(ServiceName etcQueueServiceName) {
		this.etcQueueServiceName = etcQueueServiceName;
	}

	public ServiceName getNextQueueServiceName() {
		return nextQueueServiceName;
	}

	public void setNextQueueServiceName(ServiceName nextQueueServiceName) {
		this.nextQueueServiceName = nextQueueServiceName;
	}

	public ServiceName getDbcpServiceName() {
		return dbcpServiceName;
	}

	public void setDbcpServiceName(ServiceName dbcpServiceName) {
		this.dbcpServiceName = dbcpServiceName;
	}
	
	public ConnectionManagerService getConnectionManagerService() {
		return connectionManagerService;
	}

	public void setConnectionManagerService(ConnectionManagerService connectionManagerService) {
		this.connectionManagerService = connectionManagerService;
	}

	public ServiceName getConnectionManagerServiceName() {
		return connectionManagerServiceName;
	}

	public void setConnectionManagerServiceName(ServiceName connectionManagerServiceName) {
		this.connectionManagerServiceName = connectionManagerServiceName;
	}

	public EtcQueueService getEtcQueueService() {
		return etcQueueService;
	}

	public void setEtcQueueService(EtcQueueService etcQueueService) {
		this.etcQueueService = etcQueueService;
	}

	public DBCPService getDbcpService() {
		return dbcpService;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}

	public String getEtcProcessorName() {
		return etcProcessorName;
	}

	public void setEtcProcessorName(String etcProcessorName) {
		this.etcProcessorName = etcProcessorName;
	}

	public Boolean getFailOver() {
		return failOver;
	}

	public void setFailOver(Boolean failOver) {
		this.failOver = failOver;
	}

	public ServiceName getEtcManageServiceName() {
		return etcManageServiceName;
	}

	public void setEtcManageServiceName(ServiceName etcManageServiceName) {
		this.etcManageServiceName = etcManageServiceName;
	}

	public EtcQueueService getNextQueueService() {
		return nextQueueService;
	}

	public void setNextQueueService(EtcQueueService nextQueueService) {
		this.nextQueueService = nextQueueService;
	}

	public int getEtcHandlerThreadPoolCount() {
		return etcHandlerThreadPoolCount;
	}

	public void setEtcHandlerThreadPoolCount(int etcHandlerThreadPoolCount) {
		this.etcHandlerThreadPoolCount = etcHandlerThreadPoolCount;
	}

	public int getEtcHandlerProcessingAtOnceCount() {
		return etcHandlerProcessingAtOnceCount;
	}

	public void setEtcHandlerProcessingAtOnceCount(int etcHandlerProcessingAtOnceCount) {
		this.etcHandlerProcessingAtOnceCount = etcHandlerProcessingAtOnceCount;
	}

	@Override
	public int getSettingMaxCapacity() {
		// Reads the queue's maxCapacity field directly.
		return this.etcQueueService.maxCapacity;
	}

	@Override
	public int getSettingHandlerThreadPoolCount() {
		return this.etcHandlerThreadPoolCount;
	}

	@Override
	public int getSettingHandlerProcessingAtOnceCount() {
		return etcHandlerProcessingAtOnceCount;
	}

	@Override
	public String getSettingEtcInterfaceName() {
		return etcProcessorName;
	}

	@Override
	public int getCurrentQueueSize() {
		return this.etcQueueService.size();
	}
	
	@Override
	public int getCurrentActiveThreadPoolCount() {
		// ThreadPoolExecutor reports this count as an approximation.
		return this.etcHandlerExecutor.getActiveCount();
	}

	@Override
	public int getCurrentMaxThreadPoolCount() {
		// Equals etcHandlerThreadPoolCount, because the pool is built with equal core and maximum
		// sizes.
		return this.etcHandlerExecutor.getMaximumPoolSize();
	}

	@Override
	public int getCurrentDbcpConnectionPoolActivecount() {
		return this.dbcpService.getConnectionPoolActiveCount();
	}

	@Override
	public int getCurrentDbcpConnectionPoolIdleCount() {
		return this.dbcpService.getConnectionPoolIdleCount();
	}

	@Override
	public int getCurrentDbcpConnectionPoolMaxCount() {
		return this.dbcpService.getConnectionPoolMaxCount();
	}

	@Override
	public long getCurrentFailCount() {
		return this.etcQueueService.getFailCount();
	}

	@Override
	public boolean getCurrentIsFailOverflow() {
		return this.etcQueueService.getFailCountOverflow();
	}
}

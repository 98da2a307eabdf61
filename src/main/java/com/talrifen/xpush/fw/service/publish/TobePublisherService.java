/*
 * Runs the publishing side of a push server. startService looks up the protocol, container
 * factory, provider queue and optional insert and notification queues by service name, builds
 * containerNum publish containers, and starts daemons that drain the provider queue, sample
 * container queue sizes and, when a selector exists, accept sockets for pooled authentication.
 * Each drained item goes through handleMessage, which puts it on the insert queue or rewrites its
 * action and hands every container its own duplicate. The object is also a JMX MBean, optionally
 * behind an RMI connector, a monitor report source, an administrative command target and a query
 * point over connected servants.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.administrate.Administratable;
import com.talrifen.xpush.fw.service.administrate.Administrator;
import com.talrifen.xpush.fw.service.monitor.Monitor;
import com.talrifen.xpush.fw.service.monitor.Monitorable;
import com.talrifen.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.monitor.SystemMonitorData;
import com.talrifen.xpush.service.monitor.SystemMonitorHandler;
import com.talrifen.xpush.service.monitor.SystemMonitorService;
import com.talrifen.xpush.service.monitor.SystemMonitorServiceMBean;
import com.talrifen.xpush.service.notification.NotificationQueueService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherServant;
import com.talrifen.xpush.service.publish.MiPlatformPublisherServant2;
import com.talrifen.xpush.service.repository.RepositoryQueueService;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds monitor reports, administrative commands and MBean getters to the base publisher. The
 * fields containerList, servants, queues, selector, port, serverBindAddress and containerNum are
 * not declared here; they are inherited fields that this class fills in startService and reads in
 * its reports and queries.
 */
public class TobePublisherService extends DefaultPublisherService implements Monitorable, Administratable, TobePublisherServiceMBean
{
    /**ロガー*/
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Row cap for the map-based ConectUserInformation, which returns as soon as the 5000th row is
     * added. The count method and the four-string listing have no such cap.
     */
    final int  OnlineSearchMax = 5000;

    /**
     * One Jackson mapper is reused by every getOnlineUsers call instead of building a new one per
     * call.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**DBCPサービス情報*/
    private ServiceName dbcpServiceName = null;
    public ServiceName getDbcpServiceName()
    {
        return dbcpServiceName;
    }
    public void setDbcpServiceName(ServiceName dbcpServiceName)
    {
        this.dbcpServiceName = dbcpServiceName;
    }
    /**
     * Looked up in startService only when dbcpServiceName is set. Otherwise it stays null, and
     * getDBCPService then returns null.
     */
    DBCPService dbcpService = null;
    public DBCPService getDBCPService() 
    {
        return dbcpService;
    }

    /** Inserting Message Queueサービス情報 */
    private ServiceName insertMsgQueueServiceName = null;
    /** Inserting Message Queueサービス */
    private RepositoryQueueService insertMsgQueueService = null;
    /** Notification Queueサービス情報 */
    private ServiceName notificationQueueServiceName;
    /** Notification Queueサービス */
    private NotificationQueueService notificationQueueService;
    /**
     * Starts true and is set false by each shutdown command further down. Nothing in this file
     * sets it back to true, and it is only read through isRunning().
     */
    private boolean isRunning = true;

    /*=============================================================
      JMX変数定義
    =============================================================*/
    private Date startDate; 
    /**
     * Set in startService and again by resetMonitorStatus. It is printed as Status Reset in the
     * runtime report and returned by getDateReset.
     */
    private Date statusResetDate; 
    /**
     * Handle for the daemon that runs queueStatusCollector, kept so stopService can stop it.
     */
    private Daemon queueStatusCollectorDaemon;
    /**
     * Sampler of container queue sizes. getQueueStatus and resetMonitorStatus use this field
     * directly, while getCollector returns a separately cached reference to it.
     */
    private QueueStatusCollector queueStatusCollector;

    public Date getStartDate()
    {
        return startDate;
    }
    public Date getStatusResetDate()
    {
        return statusResetDate;
    }
    public boolean isRunning()
    {
        return isRunning;
    }

    /**
     * Creates a collector on demand when none exists yet. startService always replaces the field
     * with a new instance, so one made here before start is discarded once the service starts.
     */
    public QueueStatusCollector getQueueStatusCollector()
    {
        if(queueStatusCollector == null){
            queueStatusCollector = new QueueStatusCollector();
        }
        return queueStatusCollector;
    }


    /*=================================================
     * pushMessageProviderサービス情報
     =================================================*/
    protected ServiceName pushMessageProviderServiceName;
    public void setPushMessageProviderServiceName(ServiceName pushMessageProviderServiceName){
        this.pushMessageProviderServiceName = pushMessageProviderServiceName;
    }
    public ServiceName getPushMessageProvider(){
        return pushMessageProviderServiceName;
    }

    /*-------------------------------------------
      スレッド処理
     -------------------------------------------*/
    protected WorkThreadAUTH workThreadAUTH = null;
    /**
     * Built in startService only when the inherited selector is non-null. stopService calls
     * shutdownNow on it.
     */
    protected ThreadPoolExecutor threadPoolExecutor = null;
    /**
     * Core and maximum size both default to 10 threads. The setters must be called before
     * startService, because the pool copies these values once when it is built and later setter
     * calls do not reach it.
     */
    protected int poolSize = 10;
    protected int maxPoolSize = 10;
    /**
     * Idle time in milliseconds before threads above the core size end; 10000 means 10 seconds.
     */
    protected long keepAliveTime =10000;
    /**
     * A SynchronousQueue stores no tasks. Each execute either hands the task to an idle thread or
     * a new one up to maxPoolSize; when all of those threads are busy, the task goes to the Policy
     * rejection handler.
     */
    SynchronousQueue<Runnable> ThreadQueue = null;
    public void setThreadPoolCoreSize(int threadPoolCoreSize){
        this.poolSize = threadPoolCoreSize;
    }
    public int getThreadPoolCoreSize(){
        return poolSize;
    }
    public void setThreadPoolMaxSize(int threadPoolMaxSize){
        this.maxPoolSize = threadPoolMaxSize;
    }
    public int getThreadPoolMaxSize(){
        return maxPoolSize;
    }
    public void setThreadPoolKeepAliveTime(long threadPoolKeepAliveTime){
        this.keepAliveTime =threadPoolKeepAliveTime;
    }
    public long getThreadPoolKeepAliveTime(){
        return keepAliveTime;
    }

    /**
     * Start order matters. The protocol must exist before containers are built from it. The
     * containers must exist before the collector daemon starts, because its onStart sizes its
     * buffer from containerList. The queue must exist before the handler daemon reads from it. A
     * missing protocol, container factory or queue ends the start with IllegalArgumentException.
     */
    @Override
    public void startService() throws Exception
    {
        super.startService();

        // The connection pool service is optional; without a name the field stays null.
        if(dbcpServiceName != null){
            dbcpService =(DBCPService) ServiceManagerFactory.getServiceObject(dbcpServiceName);
        }

        // publishProtocol
        if(protocolServiceName != null){
            publishProtocol = (PublishProtocol) ServiceManagerFactory
                    .getServiceObject(protocolServiceName);
            // Registers this service as the protocol's user. This happens only for a protocol
            // looked up by name, not for one assigned to the field directly.
            publishProtocol.setProtocolUser(this);
        }
        // Either source is accepted: a protocol looked up by name above, or one set directly on
        // the field. Only null after both fails the start.
        if(publishProtocol == null){
            throw new IllegalArgumentException(
                    "ProtocolServiceName or PublishProtocol must be specified.");
        }

        // publishContainerFactory
        if(publishContainerFactoryServiceName != null)
        {
            publishContainerFactory = (PublishContainerFactory) ServiceManagerFactory
                    .getServiceObject(publishContainerFactoryServiceName);
        }
        if(publishContainerFactory == null){
            throw new IllegalArgumentException(
                    "PublishContainerFactoryServiceName or PublishContainerFactory must be specified.");
        }

        // publishContainer
        containerList = Collections
                .synchronizedList(new ArrayList<PublishContainer>(containerNum));

	    // Every container is built from the same publishProtocol instance. With containerNum 4,
	    // four containers are created and added in order, so list indexes 0 to 3 line up with the
	    // collector's sample rows.
	    for(int i = 0; i < containerNum; i++){
	        PublishContainer publishContainer = publishContainerFactory.createContainer(publishProtocol);
	        containerList.add(publishContainer);
	    }

        // A zero or negative servantGarbageInterval means no garbager daemon is created.
        if(servantGarbageInterval > 0){
            // Daemon names include the service name, so threads of different instances can be told
            // apart.
            servantGarbager = new Daemon(new ServantGarbager());
            servantGarbager.setName(
                    "Nimbus PublisherServantGarbagerDaemon " + getServiceNameObject());
            servantGarbager.start();
        }

        // Queue Service
        if(queueServiceNames != null){
            queues =
                    (MonitorablePushMessageQueueService) ServiceManagerFactory
                            .getServiceObject(queueServiceNames);
            // Renames the queue's monitor target, so its report section is labelled as the
            // provider message queue.
            if(queues instanceof Monitorable){
                ((Monitorable) queues).setMonitorTargetName("Provider Message Queue");
            }
        }
        // The queue may also have been set directly. Only a null queue after both chances stops
        // the start.
        if(queues == null){
            throw new IllegalArgumentException(
                    "QueueServiceNames or Queue must be specified.");
        }

        // Optional. When it is absent, handleMessage logs a warning and drops every RELI and OMNT
        // message.
        if(insertMsgQueueServiceName != null){
            // inserting messageQueueService
            insertMsgQueueService =
                    (RepositoryQueueService) ServiceManagerFactory
                            .getServiceObject(insertMsgQueueServiceName);
        }

        // Stored through the public setter, so the same field is filled whether the queue comes
        // from a name here or is set from outside.
        if(notificationQueueServiceName != null){
            // notificationQueueService
            setNotificationQueueService(
                            (NotificationQueueService) ServiceManagerFactory
                                    .getServiceObject(notificationQueueServiceName));
        }

        // The handler daemon starts only when the queue came from queueServiceNames. A queue
        // assigned directly passes the null check above but gets no handler from this method.
        if(queueServiceNames != null){
	        messageHandlers = new Daemon(
	                new MessageHandler(queues));
	        messageHandlers.setName(
	                "Nimbus PublisherMessageHandlerDaemon " + getServiceNameObject());
	        messageHandlers.start();
        }

        // MONITOR
        queueStatusCollector = new QueueStatusCollector();
        // Must come after the containers exist: the collector's onStart allocates one sample row
        // per container present at that moment.
        queueStatusCollectorDaemon = new Daemon(queueStatusCollector);
        queueStatusCollectorDaemon
                .setName("ContainerStatusCollectorDaemon " + getServiceNameObject());
        queueStatusCollectorDaemon.start();

        // Both dates take the same start moment, so the first report shows equal startup and reset
        // times.
        startDate = new Date();
        statusResetDate = new Date();

        /**=============================================================
         JMX Monitoring
         ==============================================================*/
        MBserver = ManagementFactory.getPlatformMBeanServer();
        // The MBean name is fixed, so only one instance can be registered in a JVM's platform
        // MBean server. A second registerMBean under the same name throws
        // InstanceAlreadyExistsException.
        objectPublisherName = new ObjectName("X-PUSH:name=PublisherService");
        MBserver.registerMBean(this, objectPublisherName);

        /**=============================================================
         JMX System Monitoring
         ==============================================================*/
        if(isSystemMonitor){
            // The MBean name and the daemon handle are kept in fields, for unregistering and
            // stopping in stopService.
            systemMonitorHandler =null;
            // The same data object is passed to the handler daemon and to the MBean, so the MBean
            // exposes the data the daemon works on.
            SystemMonitorData systemMonitorData = new SystemMonitorData();
            systemMonitorHandler = new Daemon(new SystemMonitorHandler(systemMonitorData));
            systemMonitorHandler.start();
            SystemMonitorServiceMBean systemMonitorService = new SystemMonitorService(systemMonitorData);
            objectSystemName = new ObjectName("X-PUSH:name=System");
            MBserver.registerMBean(systemMonitorService, objectSystemName);
        }

        /**=============================================================
         JMX Remote
         ==============================================================*/
        if (isJMX)  {

            // Rejects ports explicitly configured as -1. The check runs before any registry is
            // created.
            if (JMXrmiRegistryPort == -1 || JMXrmiServerPort == -1){
                throw new IllegalArgumentException("JMX port Fail " +
                        "JMXrmiRegistryPort:" + JMXrmiRegistryPort + ", " +
                        "JMXrmiServerPort:" + JMXrmiServerPort);

            }else {

                try {
                    // If the registry cannot be created, for example because the port is taken,
                    // the whole JVM exits with status -1 rather than just failing the start.
                    jmxRegistry = LocateRegistry.createRegistry(JMXrmiRegistryPort);

                }catch(Exception e){
                    logger.error("JMX.createRegistry() : ", e);
                    System.exit(-1);        //jmx RMI fail
                }

                // JMX RMIコネクターサーバーに渡される値たち
                java.util.Map<String,Object> env = new java.util.HashMap<String,Object>();
                // With SSL on, both the client and the server RMI socket factories use SSL, so
                // clients must connect over SSL as well.
                if(isJMXssl){
                    env.put("jmx.remote.rmi.client.socket.factory", new SslRMIClientSocketFactory());
                    env.put("jmx.remote.rmi.server.socket.factory", new SslRMIServerSocketFactory());
                }

                if(isJMXpassword){
                    // Both files sit under xpush.home/conf. With xpush.home set to /opt/xp on a
                    // Unix system, the password file is /opt/xp/conf/jmxremote.password and the
                    // access file is /opt/xp/conf/jmxremote.access.
                    String JMXpasswordFile = System.getProperty("xpush.home") + System.getProperty("file.separator") +
                            "conf" + System.getProperty("file.separator") + "jmxremote.password";
                    String JMXaccessFile = System.getProperty("xpush.home") + System.getProperty("file.separator") +
                            "conf" + System.getProperty("file.separator") + "jmxremote.access";
                    logger.debug("JMXpasswordFile : " + JMXpasswordFile);
                    logger.debug("JMXaccessFile : " + JMXaccessFile);
                    env.put("jmx.remote.x.password.file", JMXpasswordFile);
                    env.put("jmx.remote.x.access.file", JMXaccessFile);
                }

                logger.debug("isJMXpassword : " + isJMXpassword);
                logger.info("JMX listening rmiRegistryPort : " + JMXrmiRegistryPort);
                logger.info("JMX listening rmiServerPort : " + JMXrmiServerPort);

                // JMX RMIコネクター作成
                JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + serverBindAddress + ":"+ JMXrmiServerPort + "/jndi/rmi://"+ serverBindAddress + ":" + JMXrmiRegistryPort + "/jmxrmi");
                //ClientとのハンドシェイキングのためのインスタンスがJMXConnectorServer

                try {
                    cs = JMXConnectorServerFactory.newJMXConnectorServer(url, env, MBserver);
                    cs.start();
                }catch(ExportException e){
                    // An ExportException while starting the connector also ends the JVM with
                    // status -1. Any other failure is wrapped and thrown out of startService.
                    logger.error("JMX.start() : " , e);
                    System.exit(-1);        //jmx RMI fail

                }catch(Exception e){
                    throw new IllegalArgumentException("JMX Connection Fail", e);		//jmx RMI fail
                }

            }

        }

        // NIO protocols: accept on the port the base opened, authenticating on the thread pool.
        if(selector != null){
            // Authentication runs on this pool, so after each accept the selector thread goes
            // straight back to select.
            ThreadQueue = new SynchronousQueue<Runnable>();
            threadPoolExecutor = new ThreadPoolExecutor(getThreadPoolCoreSize(), getThreadPoolMaxSize(),
                    getThreadPoolKeepAliveTime(), TimeUnit.MILLISECONDS, ThreadQueue, new Policy());
            // startAcceptor comes from the base class. The SocketReader handed to it turns
            // selected keys into accepted channels.
            startAcceptor(new SocketReader());
        }

        logger.info("Publisher Service is started");
    }

    /**=================================================================
     JMX Remote
     ==================================================================*/
    MBeanServer MBserver = null;
    /**
     * Name of the publisher MBean, used again in stopService to unregister it.
     */
    ObjectName objectPublisherName = null;
    /**
     * Set only when system monitoring is on. stopService unregisters it under the same flag, so
     * the flag must not change between start and stop.
     */
    ObjectName objectSystemName = null;
    /**
     * Daemon for the system monitor handler; it stays null unless system monitoring was started.
     */
    Daemon systemMonitorHandler = null;
    /**
     * The JMX flags all default to false. They are read once in startService, so changing them
     * later has no effect until the next start.
     */
    boolean isJMX = false;
    public void setIsJMX(boolean is) { this.isJMX = is; }
    public boolean getIsJMX(){ return isJMX;}
    boolean isJMXssl = false;
    public void setIsJMXssl(boolean is) { this.isJMXssl = is; }
    public boolean getIsJMXssl(){ return isJMXssl;}
    boolean isJMXpassword = false;
    /**
     * Both ports are plain ints and hold 0 until they are set.
     */
    int JMXrmiRegistryPort;
    int JMXrmiServerPort;
    public void setIsJMXpassword(boolean is) { this.isJMXpassword = is; }
    public boolean getIsJMXpassword(){ return isJMXpassword; }
    public void setJMXrmiRegistryPort(int port) { this.JMXrmiRegistryPort = port; }
    public int getJMXrmiRegistryPort(){ return JMXrmiRegistryPort;}
    public void setJMXrmiServerPort(int port) { this.JMXrmiServerPort = port; }
    public int getJMXrmiServerPort(){ return JMXrmiServerPort ;}

    /**=================================================================
     JMX System Monitoring
     ==================================================================*/
    boolean isSystemMonitor = false;
    public void setIsSystemMonitor(boolean is) {this.isSystemMonitor = is;}
    public boolean getIsSystemMonitor() {return isSystemMonitor;}


    /**
     * Builds a text block for one user ID. Each live, connected servant with that ID adds a header
     * with its IPs and project ID, one line per topic type listing its topic IDs, and a trailing
     * IOUtil.LFCR. A null or unknown ID matches no servant, so the result is an empty string.
     */
    public String getUserInfoLists(String userID) {

        StringBuffer stringBuffer = new StringBuffer();

        for(int i=0; i<containerList.size(); i++) {
            // Containers and servants are cast to the concrete types, so any other container or
            // servant type here throws ClassCastException.
            TobePublishContainerService container = (TobePublishContainerService)containerList.get(i);

            for(int j = 0; j< container.getServants().size(); j++) {
                MiPlatformPublisherServant servant = (MiPlatformPublisherServant) container.getServants().get(j);

                // Dead or disconnected servants, and servants of other users, are skipped. The ID
                // test is an exact, case-sensitive equals.
                if(servant == null || !servant.isAlive() || !servant.isConnect() || !servant.getUserProfile().getId().equals(userID)){
                    continue;
                }

                /*--------------------------------------------------
                 projectID / userID
                 --------------------------------------------------*/
                stringBuffer.append(servant.getUserProfile().getId() + "(" + servant.getAllIpInfo() + ") : ");

                /*----------------------------------------------------
                 messageTypeMap追加
                 ----------------------------------------------------*/
                Iterator<String> topics = servant.getMessageTypeMap().keySet().iterator();
                // For a servant of project P with topic map {chat=[a, b]}, the block is the
                // header, then projectID=[P], then a tab-indented line topicType=[chat],
                // topicIDs=[a, b].
                stringBuffer.append("projectID=[" + servant.getUserProfile().getProjectID() + "]\n\r");
                // The topic type keys are iterated once, and each key's ID set is read back from
                // the map inside the loop.
                while(topics.hasNext()){

                    String topicType = topics.next();
                    Set<String> topicIds = servant.getMessageTypeMap().get(topicType);
                    stringBuffer.append("\ttopicType=[" + topicType + "], topicIDs=" + Arrays.toString(topicIds.toArray()) + "\n\r");
                }
                stringBuffer.append(IOUtil.LFCR);
            }
	    }

        return stringBuffer.toString();
    }



    /**
     * Returns a JSON array with one object per live, connected servant across all containers. Each
     * object holds the servant's topic map under topics, its user profile under userProfiles and
     * its IP info under ip. With no such servant the result is [].
     */
    public String getOnlineUsers() throws Exception {

        List<Object> onlineUsers = new ArrayList<Object>();

        for(int i=0; i<containerList.size(); i++) {
            TobePublishContainerService container = (TobePublishContainerService)containerList.get(i);

            for(int j = 0; j< container.getServants().size(); j++) {
                MiPlatformPublisherServant servant = (MiPlatformPublisherServant) container.getServants().get(j);

                if(servant == null || !servant.isAlive() || !servant.isConnect()){
                    continue;
                }

                /*--------------------------------------------------
                 messageトピック情報や、ユーザー情報を追加
                 --------------------------------------------------*/
                Map<String, Object> userMap = new HashMap<String, Object>();
                // The profile is serialized by Jackson's bean rules, so what appears under
                // userProfiles depends on the getters of the profile class.
                userMap.put("topics", servant.getMessageTypeMap());
                userMap.put("userProfiles", servant.getUserProfile());
                userMap.put("ip", servant.getAllIpInfo());
                onlineUsers.add(userMap);
            }
        }

        // Serialization errors from the mapper leave through the throws Exception clause.
        return mapper.writeValueAsString(onlineUsers);
    }

    /*-----------------------------------------------
     JMX Remote終了
     -----------------------------------------------*/
    JMXConnectorServer cs = null;
    /**
     * RMI registry created in startService. stopService unexports it with force set to true, so it
     * stops serving even while calls are in progress.
     */
    Registry jmxRegistry = null;

    /**
     * Tears down in roughly the reverse order of startService: JMX first, then the garbager,
     * queue, handler, containers and collector, and finally the socket pool. It must follow a
     * successful startService, since MBserver and containerList are used without null checks.
     */
    @Override
    public void stopService() throws Exception
    {
        /*-----------------------------------------------
           JMX Remote終了
         -----------------------------------------------*/
        MBserver.unregisterMBean(objectPublisherName);
        // The system MBean was registered only under this flag, so the same flag decides whether
        // it is unregistered.
        if(isSystemMonitor){
            MBserver.unregisterMBean(objectSystemName);
        }
        if(systemMonitorHandler != null){
            systemMonitorHandler.stop();
            systemMonitorHandler = null;
        }
        if(cs != null){
            cs.stop();
        }
        if(jmxRegistry != null){
            UnicastRemoteObject.unexportObject(jmxRegistry, true);
            jmxRegistry = null;
        }

        if(servantGarbager != null){
            servantGarbager.stop();
            servantGarbager = null;
        }
        // Each daemon and the queue field is set to null after being stopped or destroyed.
        if(queues != null){
            queues.destroy();
            queues = null;
        }
        if(messageHandlers != null){
            messageHandlers.stop();
            messageHandlers = null;

        }
        final Iterator containers = containerList.iterator();
        while(containers.hasNext()){

            final PublishContainer container =
                    (PublishContainer) containers.next();
            // Every container is stopped before the list is cleared. This is the same list that
            // the collector and the reports iterate.
            container.stop();
        }
        containerList.clear();
        // servants is the inherited session map; clearing it makes getClientNumber report 0.
        servants.clear();
        if(queueStatusCollectorDaemon != null){
            queueStatusCollectorDaemon.stop();
            queueStatusCollectorDaemon = null;

        }
        if(threadPoolExecutor != null){
            // shutdownNow tries to interrupt authentication tasks that are still running. No
            // waiting tasks are dropped, because the SynchronousQueue holds none.
            threadPoolExecutor.shutdownNow();
        }
    }

    /**
     * Selector loop body for the accepting daemon. provide blocks in select and hands back the
     * selected keys; consume accepts each acceptable key and gives the new channel to the pool.
     */
    protected class SocketReader
            implements
                Serializable,
                DaemonRunnable {

        public boolean onStart(){
            return true;
        }

        public boolean onStop(){
            return true;
        }

        public boolean onSuspend(){
            return true;
        }

        public boolean onResume(){
            return true;
        }

        public Object provide(DaemonControl ctrl) throws Throwable{
            try{
                // select blocks until at least one key is ready or the selector is woken. A count
                // of 0 yields null, so consume does nothing for that round.
                final int count = selector.select();
                if(count <= 0){
                    return null;
                }
                // Returns the selector's own selected-key set, not a copy, so removals in consume
                // change the selector's state directly.
                return selector.selectedKeys();
            }catch(Throwable e){
                // Runtime exceptions are logged at error level; checked exceptions and errors are
                // logged at warn.
                if(e instanceof RuntimeException){
                    logger.error("publisher : exception occured.",e);
                }else{
                    logger.warn("publisher : exception occured.",e);
                }
                
                // On any failure the selector is closed, the thread pauses 5 seconds, and a new
                // selector is opened. If reopening fails, the selector is closed again and the
                // failure is logged.
                closeSelector();
                try{
                    // An interrupt during the pause is swallowed, so the reopen below still runs.
                    Thread.sleep(5000);
                }catch(InterruptedException e2){
                }
                try{
                    initSelector();
                }catch(IOException e2){
                    closeSelector();
                    logger.warn("publisher : exception occured.",e2);
                }
                return null;
            }
        }

        /**
         * Each key is handled in its own try, so one bad key does not stop the rest. A failure
         * outside the per-key handling is logged and ends this batch.
         */
        public void consume(Object paramObj, DaemonControl ctrl) throws Throwable {
            if(paramObj == null){
                return;
            }
            // paramObj is the selected-key set returned by provide.
            final Set selected = (Set) paramObj;
            try{
                final Iterator selectionKeyIterator =
                        selected.iterator();
                while(selectionKeyIterator.hasNext()){
                    final SelectionKey selectionKey = (SelectionKey) selectionKeyIterator
                            .next();
                    try{
                        if(selectionKey.isAcceptable()){
                            
                            final ServerSocketChannel serverSocketChannel = (ServerSocketChannel) selectionKey
                                    .channel();
                            try{
                                accept(serverSocketChannel);
                            }catch(IOException e){
                                logger.warn("publisher : exception occured.",e);
                                // An accept failure is logged and the loop moves on; the finally
                                // block still runs for this key.
                                continue;
                            }
                        }
                    }catch(CancelledKeyException e){
                    }finally{
                        // Invalid keys are cancelled, and every processed key is removed from the
                        // selected set. The selector adds keys to that set but never removes them,
                        // so a key left there would be seen again after the next select.
                        if(!selectionKey.isValid()){
                            selectionKey.cancel();
                        }
                        selectionKeyIterator.remove();
                    }
                }
            }catch(Throwable e){
                if(e instanceof RuntimeException){
                    logger.error("publisher : exception occured.",e);
                }else{
                    logger.warn("publisher : exception occured.",e);
                }
            }
        }

        public void garbage(){
        }

        private void accept(ServerSocketChannel serverSocketChannel) throws IOException {
            // A channel registered with a selector is non-blocking, and in that mode accept
            // returns null when no connection is pending.
            final SocketChannel socketChannel = serverSocketChannel.accept();
            if(serverSocketChannel == null){
                return;
            }
            // A null channel means no pending connection, so nothing is set up.
            if(socketChannel == null){
                return;
            }
            // Each accepted channel gets keep-alive from isKeepAlive, is made non-blocking, and
            // receives the configured socket options before it is handed off.
            socketChannel.socket().setKeepAlive(isKeepAlive);
            socketChannel.configureBlocking(false);
            socketProperties.setProperties(socketChannel.socket());

            // 認証処理はスレッドプールで実行する
            workThreadAUTH = new WorkThreadAUTH(publishProtocol, socketChannel);
            // Authentication runs on a pool thread. The field keeps only the most recent task,
            // because each accept replaces it. When all pool threads are busy, the task goes to
            // the Policy handler instead.
            threadPoolExecutor.execute(workThreadAUTH);

        }

        private void read(
            SelectionKey selectionKey,
            SocketChannel socketChannel
        ) throws IOException, ProtocolMismatchException,
                MessageSendException, AnalyzeProcessException,
                ConnectionClosedException{
            try{
                publishProtocol.analyze(selectionKey, socketChannel);
            }catch(MessageSendException e){
                try{
                    socketChannel.finishConnect();
                    socketChannel.close();
                }catch(IOException e2){
                }
                selectionKey.cancel();
                throw e;
            }catch(AnalyzeProcessException e){
                try{
                    socketChannel.finishConnect();
                    socketChannel.close();
                }catch(IOException e2){
                }
                selectionKey.cancel();
                throw e;
            }catch(IOException e){
                try{
                    socketChannel.finishConnect();
                    socketChannel.close();
                }catch(IOException e2){
                }
                selectionKey.cancel();
                throw e;
            }catch(ConnectionClosedException e){
                try{
                    socketChannel.finishConnect();
                    socketChannel.close();
                }catch(IOException e2){
                }
                selectionKey.cancel();
                throw e;
            }catch(RuntimeException e){
                try{
                    socketChannel.finishConnect();
                    socketChannel.close();
                }catch(IOException e2){
                }
                selectionKey.cancel();
                throw e;
            }catch(Error e){
                try{
                    socketChannel.finishConnect();
                    socketChannel.close();
                }catch(IOException e2){
                }
                selectionKey.cancel();
                throw e;
            }
        }
    }

    /**
     * Same behaviour as MessageHandler.consume: a null item is ignored and anything else goes to
     * handleMessage.
     */
    public void consume(Object paramObj, DaemonControl ctrl){
        if(paramObj == null){
            return;
        }
        handleMessage(paramObj);
    }

    /**
     * Routes one item from the provider queue by its action code. RELI and OMNT go to the insert
     * queue. SNDR is rewritten to RELI and SNDG to PUSH, and both are then sent to every container
     * like PUSH. Anything else is logged and dropped. The item must be a PublishableMessage, since
     * it is cast without a check.
     */
    protected void handleMessage(Object obj){
        if(obj == null){
            return;
        }
        
        // Debug output is gated by getLogger().isDebugWrite(), while the text itself goes to the
        // slf4j logger.
        if(getLogger().isDebugWrite()){
            logger.debug(((PublishableMessage) obj).getData()
                    .print("Publisher MainQueue Handler message attribute"));
        }
        // The action is tested in a fixed order, and the first matching branch handles the
        // message.
        final XPMessageData messageData = ((PublishableMessage) obj).getData();

        // DB insert 
        if(messageData.getAction() == Constants.Action.RELI){
            // Without an insert queue the message is dropped after a warning.
            if(insertMsgQueueService == null){
                logger.warn("publisher : InsertMsgQueueServiceName is null ");
                return;
            }
            insertMsgQueueService.put((PublishableMessage) obj);
        }else 
        // PUSH 
        if(messageData.getAction() == Constants.Action.SNDR){
            // The action is changed on the message itself before messageToContainerQueue
            // duplicates it, so the copies are made from the rewritten message.
            messageData.setAction(Constants.Action.RELI);
            messageToContainerQueue(obj);

        }else 
        if(messageData.getAction() == Constants.Action.SNDG){
            // SNDG is rewritten to PUSH, so the containers see it as an ordinary push.
            messageData.setAction(Constants.Action.PUSH);
            messageToContainerQueue(obj);

        }else 
        if(messageData.getAction() == Constants.Action.PUSH){
            messageToContainerQueue(obj);

        }else 
        // OMNT
        if(messageData.getAction() == Constants.Action.OMNT){
            // OMNT takes the same path as RELI: onto the insert queue, not to the containers.
            if(insertMsgQueueService == null){
                logger.warn("publisher : InsertMsgQueueServiceName is null ");
                return;
            }
            insertMsgQueueService.put((PublishableMessage) obj);

        }else{
            // getActionString turns the numeric action into text for the warning; the full message
            // attributes are logged after it.
            logger.warn("publisher : Bad Action Type. " + messageData.getActionString(messageData.getAction()));
            logger.warn(messageData.print("Publisher MainQueue Handler message attribute"));
            return;
        }
    }
    /**
     * Fans one item out to every container. Messages and message sets are passed through their own
     * duplicate() call once per container. Any other object reaches every container as the same
     * instance.
     */
    public void messageToContainerQueue(Object obj){
        
        final Iterator containers = containerList.iterator();          
        while(containers.hasNext()){
            final PublishContainer container = (PublishContainer) containers.next();

            if(obj instanceof PublishableMessage) {
                container.handleMessage(((PublishableMessage) obj).duplicate());

            } else if(obj instanceof PublishableMessageSet) {
                container.handleMessage(((PublishableMessageSet) obj).duplicate());

            } else {
                container.handleMessage(obj);
            }
        }
    }

    /**
     * Queue-draining daemon body. The base handler takes items from the queue; this subclass only
     * redirects each item to the outer handleMessage, so the action routing above applies.
     */
    protected class MessageHandler
            extends DefaultPublisherService.MessageHandler
            implements
                Serializable,
                DaemonRunnable {

        public MessageHandler(MonitorablePushMessageQueueService queue){
            super(queue);
        }

        @Override
        public void consume(Object paramObj, DaemonControl ctrl){
            if(paramObj == null){
                return;
            }
            // The qualified call makes the outer class's handleMessage run rather than any
            // same-named method of the base handler.
            TobePublisherService.this.handleMessage(paramObj);
        }
    }

    /*========================================================================
     Monitorable 及びQueueStatusCollector
     ========================================================================*/
     @Override
    public void acceptMonitorer(Monitor monitor){
        // Registers this service with the monitor so that it is included in the monitor's reports.
        monitor.registerMonitorable(this);
    }

    private final String DEFAULT_MONITOR_TARGET_NAME = "Main Controller";

    private String monitorTargetName = DEFAULT_MONITOR_TARGET_NAME;
    /**
     * Fixed at 0 and returned by getMonitorReportOrder.
     */
    private final int MONITOR_REPORT_ORDER = 0;
    /**
     * Cached collector reference for getCollector. It is filled from queueStatusCollector on first
     * use, or set through setCollector.
     */
    private QueueStatusCollector collector;

    @Override
    public void setMonitorTargetName(String monitorTargetName){
        this.monitorTargetName = monitorTargetName;
    }

    @Override
    public String getMonitorTargetName(){
        return monitorTargetName;
    }

    @Override
    public int getMonitorReportOrder(){
        return MONITOR_REPORT_ORDER;
    }

    /**
     * Builds the report as a module header followed by runtime, memory and queue sections. A
     * negative detailLevel turns the report off and returns an empty buffer. startDate and
     * statusResetDate must already be set, so call this after startService.
     */
    @Override
    public StringBuffer getMonitorReport(int detailLevel){

        final StringBuffer monitorReport = new StringBuffer();
        if(detailLevel < 0){
            // このService自体の監視は無効
            return monitorReport;
        }

        // The header uses the target name, which defaults to Main Controller and can be changed
        // through setMonitorTargetName.
        monitorReport.append("MODULE : ").append(getMonitorTargetName());
        monitorReport.append(IOUtil.LFCR);
        monitorReport.append(getRuntimeStatue());
        monitorReport.append(getMemoryStatus());
        monitorReport.append(getQueueStatus());
        return monitorReport;
    }

    private StringBuffer getRuntimeStatue(){
        final StringBuffer runtimeStatus = new StringBuffer();
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        Format format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        runtimeStatus.append("\tRUNTIME").append(IOUtil.LFCR);
        runtimeStatus.append("\t\tStartup Time = ").append(
                format.format(startDate)).append(IOUtil.LFCR);
        runtimeStatus.append("\t\tCurrent Time = ").append(
                format.format(new Date())).append(IOUtil.LFCR);
        runtimeStatus.append("\t\tStatus Reset = ").append(
                format.format(statusResetDate)).append(IOUtil.LFCR);
        return runtimeStatus;
    }

    /**
     * Reports JVM memory. Max is the heap limit, Total Heap is the heap currently reserved, Free
     * Heap is its unused part, and Used Heap is Total minus Free. For example, total 512,000,000
     * and free 112,000,000 give used 400,000,000 bytes.
     */
    private StringBuffer getMemoryStatus(){
        final StringBuffer memoryStatus = new StringBuffer();
        long maxMemory = Runtime.getRuntime().maxMemory();
        long totalHeapMemory = Runtime.getRuntime().totalMemory();
        long freeHeapMemory = Runtime.getRuntime().freeMemory();
        long usedHeapMemory = totalHeapMemory - freeHeapMemory;
        // Groups digits with commas and appends " byte".
        NumberFormat format = new DecimalFormat("#,###,###,### byte");
        String maxMemoryString = format.format(maxMemory);
        String totalHeapMemoryString = format.format(totalHeapMemory);
        String usedHeapMemoryString = format.format(usedHeapMemory);
        String freeHeapMemoryString = format.format(freeHeapMemory);
        int maxMemoryStringLength = maxMemoryString.length();
        // Left-pads the other three values with spaces to the length of the Max string, so the
        // numbers line up on the right. For example, with "1,024 byte" (10 characters), "96 byte"
        // gets three leading spaces.
        while(maxMemoryStringLength > totalHeapMemoryString.length()){
            totalHeapMemoryString = " " + totalHeapMemoryString;
        }
        while(maxMemoryStringLength > usedHeapMemoryString.length()){
            usedHeapMemoryString = " " + usedHeapMemoryString;
        }
        while(maxMemoryStringLength > freeHeapMemoryString.length()){
            freeHeapMemoryString = " " + freeHeapMemoryString;
        }
        memoryStatus.append("\tMEMORY").append(IOUtil.LFCR);
        memoryStatus.append("\t\tMax =        ").append(maxMemoryString)
                .append(IOUtil.LFCR);
        memoryStatus.append("\t\tTotal Heap = ").append(totalHeapMemoryString)
                .append(IOUtil.LFCR);
        memoryStatus.append("\t\tUsed Heap =  ").append(usedHeapMemoryString)
                .append(IOUtil.LFCR);
        memoryStatus.append("\t\tFree Heap =  ").append(freeHeapMemoryString)
                .append(IOUtil.LFCR);
        return memoryStatus;
    }

    /**
     * Shows the provider queue's current size, plus the collector's average and waiting ratio. The
     * ratio is printed as a percentage, so 0.5 prints as 50 %.
     */
    private StringBuffer getQueueStatus(){
        final StringBuffer queueStatus = new StringBuffer();
        queueStatus.append("\tQUEUE").append(IOUtil.LFCR);
        // Reads the live field, not the reference cached by getCollector.
        QueueStatusCollector collector = this.queueStatusCollector;
        // Up to two decimals with thousands separators; 1234.567 prints as 1,234.57.
        NumberFormat format = new DecimalFormat("###,###.##");
        queueStatus.append("\t\tMessage Size in Queue = ").append(
                format.format(queues.getSize())).append(IOUtil.LFCR);
        queueStatus.append("\t\tAverage Message in Queue = ").append(
                format.format(collector.getAverageCountInQueue()))
                .append(IOUtil.LFCR);
        queueStatus.append("\t\tWaiting Ratio = ").append(
                format.format(collector.getWaitingRatio() * 100)).append(" %")
                .append(IOUtil.LFCR);
        return queueStatus;
    }

    /**
     * Moves the reset date and clears the collector's sample window, so averages start fresh from
     * this point.
     */
    @Override
    public void resetMonitorStatus(){
        statusResetDate = new Date();
        queueStatusCollector.resetMonitorStatus();
    }

    /**
     * Keeps a ring buffer of per-container queue sizes, one sample per container per consume call.
     * From the filled part of the buffer it computes the average size and the share of samples in
     * which a queue was non-empty.
     */
    public class QueueStatusCollector implements DaemonRunnable {
        
        /**
         * 10000 samples taken every 5 seconds cover 50000 seconds, about 13.9 hours, before the
         * oldest are overwritten.
         */
        private static final int MAX_STATUS_COLLECT_COUNT = 10000;

        private static final long COLLECT_INVERVALE = 5 * 1000;

        /**
         * One row per container and one column per sample. It is allocated in onStart using the
         * container count at that moment.
         */
        private int[][] countInQueues;
        /**
         * Next column to write; after the last column it wraps to 0.
         */
        private int countInQueueIndex = 0;
        /**
         * Becomes true once the buffer has wrapped; from then on every column counts as filled.
         */
        private boolean isCountInQueueRotated = false;

        public boolean onStart(){
            countInQueues = new int[containerList.size()][MAX_STATUS_COLLECT_COUNT];
            return true;
        }

        public boolean onStop(){
            return true;
        }

        public boolean onSuspend(){
            return true;
        }

        public boolean onResume(){
            return true;
        }

        /**
         * Nothing to provide: the sampling happens in consume, which ignores its argument.
         */
        public Object provide(DaemonControl ctrl) throws Throwable{
            return null;
        }

        /**
         * Records each container's current queue count in the current column, then advances the
         * index and sleeps 5 seconds. A container that is not a TobePublishContainerService never
         * has its cell written, so that cell keeps 0.
         */
        public void consume(Object paramObj, DaemonControl ctrl){
            for(int i = 0; i < containerList.size(); i++){

                PublishContainer container = containerList.get(i);
                if(container instanceof TobePublishContainerService){
                    countInQueues[i][countInQueueIndex] = ((TobePublishContainerService) container)
                            .getCountInQueue();
                }
            }

            countInQueueIndex++;
            // Wrap example: after column 9999 is written, the index becomes 10000, equal to the
            // row length, so it resets to 0 and the rotated flag is set.
            if(countInQueueIndex >= countInQueues[0].length){
                countInQueueIndex = 0;

                isCountInQueueRotated = true;
            }
            try{
                // Any exception during the sleep, including an interrupt, is swallowed.
                Thread.sleep(COLLECT_INVERVALE);
            }catch(Exception e){
            }
        }

        public void garbage(){
        }

        /**
         * Only the write position and the rotated flag are reset. Old values stay in the array but
         * fall outside the counted window until they are overwritten.
         */
        public void resetMonitorStatus(){
            countInQueueIndex = 0;
            isCountInQueueRotated = false;
        }

        /**
         * Averages every counted cell, zeros included: the sum of cells divided by filled columns
         * times containers. With two containers sampled three times, [4,0,2] and [0,0,6], the sum
         * is 12 over 6 cells, giving 2.0.
         */
        public float getAverageCountInQueue(){
            // Last filled column: index minus 1 before wrapping, the final column after.
            int lastIndex = countInQueueIndex - 1;
            if(isCountInQueueRotated){
                lastIndex = countInQueues[0].length - 1;
            }
            long totalCountInQueue = 0;
            for(int i = 0; i < containerList.size(); i++){
                for(int j = 0; j <= lastIndex; j++){
                    // Skipping zeros leaves the sum unchanged; zero cells still count in the
                    // divisor below.
                    if(countInQueues[i][j] == 0){
                        continue;
                    }
                    totalCountInQueue += countInQueues[i][j];
                }
            }
            int totalCount = (lastIndex + 1) * containerList.size();
            // Before the first sample, lastIndex is -1 and the divisor is 0, so 0 is returned.
            if(totalCount == 0){
                return 0;
            }
            return (float) totalCountInQueue / totalCount;
        }

        /**
         * Share of cells with a non-empty queue. For the same two containers, [4,0,2] and [0,0,6],
         * three of six cells are non-zero, giving 0.5.
         */
        public float getWaitingRatio(){
            int lastIndex = countInQueueIndex - 1;
            if(isCountInQueueRotated){
                lastIndex = countInQueues[0].length - 1;
            }
            long waitingCount = 0;
            for(int i = 0; i < containerList.size(); i++){
                for(int j = 0; j <= lastIndex; j++){
                    if(countInQueues[i][j] == 0){
                        continue;
                    }
                    waitingCount++;
                }
            }
            // Same divisor as the average: filled columns times container count.
            int totalCount = (lastIndex + 1) * containerList.size();
            if(totalCount == 0){
                return 0;
            }
            return (float) waitingCount / totalCount;
        }
    }


    /*===============================================================================
                Administratable
    =============================================================================== */

       @Override
        public void inviteAdministrator(Administrator administrator){
            // Registers with the administrator, so this service's public no-argument methods
            // become callable through execute.
            administrator.registerAdministratable(this);
        }

        // Administratable method
        @Override
        public void execute(String methodName, Object[] parameters) throws Exception{
            // A null or empty method name is ignored silently.
            if(methodName == null || methodName.equals("")){
                return;
            }
            
            // getMethod with no parameter types finds only a public no-argument method, such as
            // shutdown. An unknown name throws NoSuchMethodException out of execute. Exceptions
            // raised by the invocation are passed on to the caller.
            Method method = this.getClass().getMethod(methodName);
            if(method != null){
                try{
                    // The invoked method takes no arguments, so parameters must be null or empty.
                    // Anything else makes invoke throw IllegalArgumentException.
                    method.invoke(this, parameters);
                }catch(Exception e){
                    throw e;
                }
            }
        }

        /**
         * Stops this service through stop(), then calls destroy on the service manager registered
         * under the name PushServer.
         */
        public void shutdown()
        {
            logger.info("got shutdown signal, all service will be terminitated");
            isRunning = false;
            this.stop();
            // The manager is looked up by a fixed name, so this only reaches services deployed
            // under the PushServer manager.
            ServiceManagerFactory.findManager("PushServer").destroy();
        }
    
        /**
         * Runs the same steps as shutdown; only the log text differs.
         */
        public void shutdownSafe()
        {
            logger.info("got shutdown safe signal, all service will be terminitated");
            isRunning = false;
            
            this.stop();
            ServiceManagerFactory.findManager("PushServer").destroy();
    
        }

        /**
         * Destroys only the service named in the literal, under the PushServer manager. This
         * publisher keeps running even though isRunning now reads false.
         */
        public void shutdownProvider()
        {
            logger.info("got shutdown safe signal, provider service will be terminitated");
            isRunning = false;

            ServiceManagerFactory.findManager("PushServer").destroyService("SocketPushMessageProvider");
    
        }

        /**
         * Same as shutdownProvider but for the second service named in a literal; this publisher
         * is not stopped.
         */
        public void shutdownHazelcast()
        {
            logger.info("got shutdown safe signal, hazelcast service will be terminitated");
            isRunning = false;

            ServiceManagerFactory.findManager("PushServer").destroyService("HazelcastService");

        }
    
    /*===============================================================================

           TobePublisherServiceMBean

    =============================================================================== */

    @Override
    public String getPublishAddress() {
        // Returns the address clients reach the publisher on. Without a bind address it uses the
        // local host's address; otherwise it parses the bind address as a four-part dotted IPv4
        // string into bytes.
        InetAddress inetaddr = null;
        // A failed local host lookup only prints the stack trace.
        if (serverBindAddress == null) {
            try {
                inetaddr = InetAddress.getLocalHost();
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
            }

        } else {
            // Four bytes, so only IPv4 addresses are parsed.
            byte[] ip = new byte[4];
            String remainingAddress = serverBindAddress;
            for (int i = 0; i < ip.length; i++) {
                if (i != ip.length - 1) {
                    // Each of the first three parts must end at a dot that is not the last
                    // character. A string with only two parts, or one ending right after a dot,
                    // throws IllegalArgumentException.
                    int index = remainingAddress.indexOf('.');
                    if (index == -1 || index == remainingAddress.length() - 1) {
                        throw new IllegalArgumentException("Bad serverBindAddress : " + serverBindAddress);
                    }
                    // Each part is parsed as decimal and narrowed to a byte; a part of 200 becomes
                    // -56, which getByAddress reads back as octet 200. A non-numeric part throws
                    // NumberFormatException, so hostnames are not accepted.
                    ip[i] = (byte) Integer.parseInt(remainingAddress.substring(0, index));
                    remainingAddress = remainingAddress.substring(index + 1);
                } else {
                    // The final part is everything that is left, so any extra dot in it makes
                    // parseInt fail.
                    ip[i] = (byte) Integer.parseInt(remainingAddress);
                }
            }

            try {
                // getByAddress builds the address from the raw bytes without a name lookup.
                inetaddr = InetAddress.getByAddress(ip);
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
            }
        }
        return inetaddr.getHostAddress();
    }

    /**
     * Returns the configured container count, which is also the number of containers built in
     * startService.
     */
    @Override
    public int getContainerCount() {
        return containerNum;
    }

    @Override
    public int getPublishPort() {
        return port;
    }

    @Override
    public Date getDateStart() {
        return startDate;
    }

    @Override
    public Date getDateReset() {
        return statusResetDate;
    }

    /**
     * Returns a new Date on every call.
     */
    @Override
    public Date getDateCurrent() {
        return new Date();
    }

    /**
     * Counts every entry in the inherited servants map, without the alive or connected filter that
     * the user listings apply.
     */
    @Override
    public int getClientNumber() {
        return servants.size();
    }

    /**
     * Builds a version string from version.properties under xpush.home. For each line, the text
     * after the last '=' is appended, followed by a dot, so lines major=3 and minor=1 give "3.1.".
     * A line without '=' contributes itself whole. If the file is missing or unreadable, the stack
     * trace is printed and null is returned.
     */
    @Override
    public String getXpushVersion() {
        StringBuffer xpushVersion = new StringBuffer();
        String versionFile = System.getProperty("xpush.home") + System.getProperty("file.separator") + "version.properties";
        try {
            // FileReader decodes the file with the platform default charset.
            BufferedReader in = new BufferedReader(new FileReader(versionFile));
            String s;
            while((s = in.readLine()) != null) {
                xpushVersion.append(s.substring(s.lastIndexOf('=') + 1));
                xpushVersion.append(".");
            }
            in.close();
            return xpushVersion.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Current size of the provider queue. The queue is set to null in stopService, so call this
     * only while the service runs.
     */
    @Override
    public int getCountInPublisherQueue() {
        return queues.getSize();
    }



    /**
     * ContainerQueueに滞留しているtotalメッセージの数
     */
    @Override
    public int getTotalCountInContainerQueue() {
        // Sums the live queue counts of every container of the concrete type; other container
        // types add nothing.
        int totcalContainerCount = 0;

        for(int i = 0; i < containerList.size(); i++){
            PublishContainer container = containerList.get(i);
            if(container instanceof TobePublishContainerService){
                totcalContainerCount += ((TobePublishContainerService)container).getCountInQueue();
            }

        }
        return totcalContainerCount;
    }

    /**
     * Goes through getCollector, so it uses the collector cached at the first call.
     */
    @Override
    public float getAverageCountInContainerQueue() {
        return getCollector().getAverageCountInQueue();
    }

    public float getWaitingRatioInContainerQueue() {
        // Returned as a percentage: a ratio of 0.25 gives 25.0.
        return getCollector().getWaitingRatio()*100;
    }


    public ServiceName getInsertMsgQueueServiceName() {
        return insertMsgQueueServiceName;
    }

    public void setInsertMsgQueueServiceName(ServiceName insertMsgQueueServiceName) {
        this.insertMsgQueueServiceName = insertMsgQueueServiceName;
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

    /**
     * The first call caches the current queueStatusCollector. Later replacements of that field,
     * such as by the next startService, are not seen unless collector is still null or is changed
     * through setCollector.
     */
    public QueueStatusCollector getCollector() {
        if (this.collector == null) {
            this.collector = queueStatusCollector;
        }
        return collector;
    }

    /**
     * Overrides the collector used by getCollector and by the two container-queue statistics.
     */
    public void setCollector(QueueStatusCollector collector) {
        this.collector = collector;
    }



    /**
     * Counts subscriptions, meaning each (topic type, topic ID) pair in a servant's topic map,
     * over every servant in the servants map. A null argument matches anything; a non-null one
     * must equal the project ID, user ID, topic type or topic ID. For a servant of project P with
     * {chat=[a, b], news=[a]}: all null gives 3, topicID a gives 2, topicType chat gives 2, chat
     * with a gives 1, project Q gives 0.
     */
    public long ConectUserInformationCount(String projectID, String userID, String topicType, String topicID) {
        long sum = 0;

        // A null servants map gives 0 without iterating.
        if(this.servants != null) {
            for(String sessionID : servants.keySet()) {
                // Every servant is cast to the second servant type, so any other kind in the map
                // throws ClassCastException.
                MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) servants.get(sessionID);
                Map<String,Set<String>> messageTypeMap = servant.getMessageTypeMap();
                // The sixteen branches cover each null/non-null combination of the four filters.
                // They differ only in which equality tests they apply.
                if (projectID == null) { //projectID = null
                    if (userID == null) { //projectID = null, userID = null
                        if (topicType == null) { //projectID = null, userID = null, topicType = null
                            if (topicID == null) { //projectID = null, userID = null, topicType = null, topicID = null
                                // All-null case: every pair of every servant counts once.
                                for(String key : messageTypeMap.keySet()) {
                                    Set<String> values = messageTypeMap.get(key);
                                    for(String id :  values) {
                                        sum += 1;
                                    }
                                }
                            } else { //projectID = null, userID = null, topicType = null, topicID != null
                                for(String key : messageTypeMap.keySet()) {
                                    Set<String> values = messageTypeMap.get(key);
                                    for(String id :  values) {
                                        if (id.equals(topicID)) sum += 1;
                                    }
                                }
                            }
                        } else { //projectID = null, userID = null, topicType != null
                            if (topicID == null) { //projectID = null, userID = null, topicType != null, topicID = null
                                for(String key : messageTypeMap.keySet()) {
                                    // Map keys are unique, so the topic type filter matches at
                                    // most one key per servant.
                                    if (key.equals(topicType)) {
                                        Set<String> values = messageTypeMap.get(key);
                                        for(String id :  values) {
                                            sum += 1;
                                        }
                                    }
                                }                                
                            } else { //projectID = null, userID = null, topicType != null, topicID != null
                                for(String key : messageTypeMap.keySet()) {
                                    if (key.equals(topicType)) {
                                        Set<String> values = messageTypeMap.get(key);
                                        for(String id :  values) {
                                            if (id.equals(topicID)) sum += 1;
                                        }
                                    }
                                }   
                            }
                        }
                    } else { //projectID = null, userID != null
                        // The user filter compares against the profile's ID; on a mismatch this
                        // servant adds nothing.
                        if (servant.getUserProfile().getId().equals(userID)) {
                            if (topicType == null) { //projectID = null, userID != null, topicType = null
                                if (topicID == null) { //projectID = null, userID != null, topicType = null, topicID = null
                                    for(String key : messageTypeMap.keySet()) {
                                        Set<String> values = messageTypeMap.get(key);
                                        for(String id :  values) {
                                            sum += 1;
                                        }
                                    }
                                } else { //projectID = null, userID != null, topicType = null, topicID != null
                                    for(String key : messageTypeMap.keySet()) {
                                        Set<String> values = messageTypeMap.get(key);
                                        for(String id :  values) {
                                            if (id.equals(topicID)) sum += 1;
                                        }
                                    }
                                }
                            } else { //projectID = null, userID != null, topicType != null
                                if (topicID == null) { //projectID = null, userID != null, topicType != null, topicID = null
                                    for(String key : messageTypeMap.keySet()) {
                                        if (key.equals(topicType)) {
                                            Set<String> values = messageTypeMap.get(key);
                                            for(String id :  values) {
                                                sum += 1;
                                            }
                                        }
                                    } 
                                } else { //projectID = null, userID != null, topicType != null, topicID != null
                                    for(String key : messageTypeMap.keySet()) {
                                        if (key.equals(topicType)) {
                                            Set<String> values = messageTypeMap.get(key);
                                            for(String id :  values) {
                                                if (id.equals(topicID)) sum += 1;
                                            }
                                        }
                                    } 
                                }
                            }
                        }
                    }
                } else { //projectID != null
                    // The project filter reads the project ID from the user profile, while the
                    // listing rows take their first column from servant.getProjectID().
                    if (servant.getUserProfile().getProjectID().equals(projectID)) {
                        if (userID == null) { //projectID != null, userID = null
                            if (topicType == null) { //projectID != null, userID = null, topicType = null
                                if (topicID == null) { //projectID != null, userID = null, topicType = null, topicID = null
                                    for(String key : messageTypeMap.keySet()) {
                                        Set<String> values = messageTypeMap.get(key);
                                        for(String id :  values) {
                                            sum += 1;
                                        }
                                    }
                                } else { //projectID != null, userID = null, topicType = null, topicID != null
                                    for(String key : messageTypeMap.keySet()) {
                                        Set<String> values = messageTypeMap.get(key);
                                        for(String id :  values) {
                                            if (id.equals(topicID)) sum += 1;
                                        }
                                    }
                                }
                            } else { //projectID != null, userID = null, topicType != null
                                if (topicID == null) { //projectID != null, userID = null, topicType != null, topicID = null
                                    for(String key : messageTypeMap.keySet()) {
                                        if (key.equals(topicType)) {
                                            Set<String> values = messageTypeMap.get(key);
                                            for(String id :  values) {
                                                sum += 1;
                                            }
                                        }
                                    } 
                                } else { //projectID != null, userID = null, topicType != null, topicID != null
                                    for(String key : messageTypeMap.keySet()) {
                                        if (key.equals(topicType)) {
                                            Set<String> values = messageTypeMap.get(key);
                                            for(String id :  values) {
                                                if (id.equals(topicID)) sum += 1;
                                            }
                                        }
                                    } 
                                }
                            }
                        } else {
                            if (servant.getUserProfile().getId().equals(userID)) {
                                if (topicType == null) { //projectID != null, userID != null, topicType = null
                                    if (topicID == null) { //projectID != null, userID != null, topicType = null, topicID = null
                                        for(String key : messageTypeMap.keySet()) {
                                            Set<String> values = messageTypeMap.get(key);
                                            for(String id :  values) {
                                                sum += 1;
                                            }
                                        }
                                    } else { //projectID != null, userID != null, topicType = null, topicID != null
                                        for(String key : messageTypeMap.keySet()) {
                                            Set<String> values = messageTypeMap.get(key);
                                            for(String id :  values) {
                                                if (id.equals(topicID)) sum += 1;
                                            }
                                        }
                                    }
                                } else { //projectID != null, userID != null, topicType != null
                                    if (topicID == null) {
                                        for(String key : messageTypeMap.keySet()) {
                                            if (key.equals(topicType)) {
                                                Set<String> values = messageTypeMap.get(key);
                                                for(String id :  values) {
                                                    sum += 1;
                                                }
                                            }
                                        } 
                                    } else {
                                        for(String key : messageTypeMap.keySet()) {
                                            if (key.equals(topicType)) {
                                                Set<String> values = messageTypeMap.get(key);
                                                for(String id :  values) {
                                                    if (id.equals(topicID)) sum += 1;
                                                }
                                            }
                                        } 
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The sum is a long. It is 0 when servants is null or when no pair matches.
        return sum;
    }
    /**
     * Appends one row, [servant project ID, user ID, topic type, topic ID, session ID], to list
     * and returns sum plus one. Both return paths give that same value, and the caller compares it
     * with OnlineSearchMax.
     */
    public int setConnectionTopicData (ArrayList<ArrayList> list, MiPlatformPublisherServant2 servant,
                                       String sessionID, int sum, String typeTopic, String id) {
        ArrayList<String> subList = new ArrayList<String>();
        subList.add(servant.getProjectID());
        subList.add(servant.getUserProfile().getId());
        subList.add(typeTopic);
        subList.add(id);
        subList.add(sessionID);
        list.add(subList);
        if (++sum == OnlineSearchMax) return sum;
        return sum;
    }

    /**
     * Same filters as ConectUserInformationCount, with the values read from the map keys
     * project_id, user_id, topic_type and topic_id; an absent key counts as null. Each match
     * becomes a row from setConnectionTopicData. Listing stops at the 5000th row, so with 6000
     * matches the caller gets exactly 5000. Returns null when servants is null, and an empty list
     * when nothing matches.
     */
    @Override
    public ArrayList ConectUserInformation(Map<String, Object> map) {
        // Values are cast to String, so a non-string value under one of these keys throws
        // ClassCastException.
        String projectID = (String)map.get("project_id");
        String userID = (String)map.get("user_id");
        String topicType = (String)map.get("topic_type");
        String topicID = (String)map.get("topic_id");
        int sum = 0;
        // Stays null when servants is null, and that null is what the caller receives.
        ArrayList<ArrayList>  list = null;


        if(this.servants != null) {
            list = new ArrayList<ArrayList>();
            for(String sessionID : servants.keySet()) {
                // The servant is looked up by its session ID key, which also fills the last column
                // of its rows.
                MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) servants.get(sessionID);
                Map<String,Set<String>> messageTypeMap = servant.getMessageTypeMap();
                if (projectID == null) { //projectID = null
                    if (userID == null) { //projectID = null, userID = null
                        if (topicType == null) { //projectID = null, userID = null, topicType = null
                            if (topicID == null) { //projectID = null, userID = null, topicType = null, topicID = null
                                for(String typeTopic : messageTypeMap.keySet()) {
                                    Set<String> values = messageTypeMap.get(typeTopic);
                                    for(String id :  values) {
                                        sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                        // The check follows every added row, so the cap holds even
                                        // in the middle of one servant's topic set.
                                        if(sum == OnlineSearchMax) return list;
                                    }
                                }
                            } else { //projectID = null, userID = null, topicType = null, topicID != null
                                for(String typeTopic : messageTypeMap.keySet()) {
                                    Set<String> values = messageTypeMap.get(typeTopic);
                                    for(String id :  values) {
                                        if (id.equals(topicID)) {
                                            sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                            if(sum == OnlineSearchMax) return list;
                                        }
                                    }
                                }
                            }
                        } else { //projectID = null, userID = null, topicType != null
                            if (topicID == null) { //projectID = null, userID = null, topicType != null, topicID = null
                                for(String typeTopic : messageTypeMap.keySet()) {
                                    if (typeTopic.equals(topicType)) {
                                        Set<String> values = messageTypeMap.get(typeTopic);
                                        for(String id :  values) {
                                            sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                            if(sum == OnlineSearchMax) return list;
                                        }
                                    }
                                }
                            } else { //projectID = null, userID = null, topicType != null, topicID != null
                                for(String typeTopic : messageTypeMap.keySet()) {
                                    if (typeTopic.equals(topicType)) {
                                        Set<String> values = messageTypeMap.get(typeTopic);
                                        for(String id :  values) {
                                            if (id.equals(topicID)){
                                                sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                                if(sum == OnlineSearchMax) return list;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else { //projectID = null, userID != null
                        // A servant whose profile ID differs contributes no rows, whatever the
                        // topic filters are.
                        if (servant.getUserProfile().getId().equals(userID)) {
                            if (topicType == null) { //projectID = null, userID != null, topicType = null
                                if (topicID == null) { //projectID = null, userID != null, topicType = null, topicID = null
                                    for(String typeTopic : messageTypeMap.keySet()) {
                                        Set<String> values = messageTypeMap.get(typeTopic);
                                        for(String id :  values) {
                                            sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                            if(sum == OnlineSearchMax) return list;
                                        }
                                    }
                                } else { //projectID = null, userID != null, topicType = null, topicID != null
                                    for(String typeTopic : messageTypeMap.keySet()) {
                                        Set<String> values = messageTypeMap.get(typeTopic);
                                        for(String id :  values) {
                                            if (id.equals(topicID)) {
                                                sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                                if(sum == OnlineSearchMax) return list;
                                            }
                                        }
                                    }
                                }
                            } else { //projectID = null, userID != null, topicType != null
                                if (topicID == null) { //projectID = null, userID != null, topicType != null, topicID = null
                                    for(String typeTopic : messageTypeMap.keySet()) {
                                        if (typeTopic.equals(topicType)) {
                                            Set<String> values = messageTypeMap.get(typeTopic);
                                            for(String id :  values) {
                                                sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                                if(sum == OnlineSearchMax) return list;
                                            }
                                        }
                                    } 
                                } else { //projectID = null, userID != null, topicType != null, topicID != null
                                    for(String typeTopic : messageTypeMap.keySet()) {
                                        if (typeTopic.equals(topicType)) {
                                            Set<String> values = messageTypeMap.get(typeTopic);
                                            for(String id :  values) {
                                                if (id.equals(topicID)) {
                                                    sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                                    if(sum == OnlineSearchMax) return list;
                                                }
                                            }
                                        }
                                    } 
                                }
                            }
                        }
                    }
                } else { //projectID != null
                    // Same project test as the count method: the filter reads the profile's
                    // project ID, while the row's first column comes from servant.getProjectID().
                    if (servant.getUserProfile().getProjectID().equals(projectID)) {
                        if (userID == null) { //projectID != null, userID = null
                            if (topicType == null) { //projectID != null, userID = null, topicType = null
                                if (topicID == null) { //projectID != null, userID = null, topicType = null, topicID = null
                                    for(String typeTopic : messageTypeMap.keySet()) {
                                        Set<String> values = messageTypeMap.get(typeTopic);
                                        for(String id :  values) {
                                            sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                            if(sum == OnlineSearchMax) return list;
                                        }
                                    }
                                } else { //projectID != null, userID = null, topicType = null, topicID != null
                                    for(String typeTopic : messageTypeMap.keySet()) {
                                        Set<String> values = messageTypeMap.get(typeTopic);
                                        for(String id :  values) {
                                            if (id.equals(topicID)) {
                                                sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                                if(sum == OnlineSearchMax) return list;
                                            }
                                        }
                                    }
                                }
                            } else { //projectID != null, userID = null, topicType != null
                                if (topicID == null) { //projectID != null, userID = null, topicType != null, topicID = null
                                    for(String typeTopic : messageTypeMap.keySet()) {
                                        if (typeTopic.equals(topicType)) {
                                            Set<String> values = messageTypeMap.get(typeTopic);
                                            for(String id :  values) {
                                                sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                                if(sum == OnlineSearchMax) return list;
                                            }
                                        }
                                    } 
                                } else { //projectID != null, userID = null, topicType != null, topicID != null
                                    for(String typeTopic : messageTypeMap.keySet()) {
                                        if (typeTopic.equals(topicType)) {
                                            Set<String> values = messageTypeMap.get(typeTopic);
                                            for(String id :  values) {
                                                if (id.equals(topicID)) {
                                                    sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                                    if(sum == OnlineSearchMax) return list;
                                                }
                                            }
                                        }
                                    } 
                                }
                            }
                        } else {
                            if (servant.getUserProfile().getId().equals(userID)) {
                                if (topicType == null) { //projectID != null, userID != null, topicType = null
                                    if (topicID == null) { //projectID != null, userID != null, topicType = null, topicID = null
                                        for(String typeTopic : messageTypeMap.keySet()) {
                                            Set<String> values = messageTypeMap.get(typeTopic);
                                            for(String id :  values) {
                                                sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                                if(sum == OnlineSearchMax) return list;
                                            }
                                        }
                                    } else { //projectID != null, userID != null, topicType = null, topicID != null
                                        for(String typeTopic : messageTypeMap.keySet()) {
                                            Set<String> values = messageTypeMap.get(typeTopic);
                                            for(String id :  values) {
                                                if (id.equals(topicID)) {
                                                    sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                                    if(sum == OnlineSearchMax) return list;
                                                }
                                            }
                                        }
                                    }
                                } else { //projectID != null, userID != null, topicType != null
                                    if (topicID == null) {//projectID != null, userID != null, topicType != null, topicID = null
                                        for(String typeTopic : messageTypeMap.keySet()) {
                                            if (typeTopic.equals(topicType)) {
                                                Set<String> values = messageTypeMap.get(typeTopic);
                                                for(String id :  values) {
                                                    sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                                    if(sum == OnlineSearchMax) return list;
                                                }
                                            }
                                        } 
                                    } else { //projectID != null, userID != null, topicType != null, topicID != null
                                        for(String typeTopic : messageTypeMap.keySet()) {
                                            if (typeTopic.equals(topicType)) {
                                                Set<String> values = messageTypeMap.get(typeTopic);
                                                for(String id :  values) {
                                                    if (id.equals(topicID)) {
                                                        sum = setConnectionTopicData(list, servant, sessionID, sum, typeTopic, id);
                                                        if(sum == OnlineSearchMax) return list;
                                                    }
                                                }
                                            }
                                        } 
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return list;
    }


    /**
     * Same filters and row layout as the map variant, but the four filters are passed as arguments
     * and there is no row cap, so the list grows with every match.
     */
    @Override
    public ArrayList ConectUserInformation(String projectID, String userID, String topicType, String topicID) {

        ArrayList<ArrayList>  list = null;

        if(this.servants != null) {
            list = new ArrayList<ArrayList>();
            for(String sessionID : servants.keySet()) {
                MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) servants.get(sessionID);
                Map<String,Set<String>> messageTypeMap = servant.getMessageTypeMap();
                if (projectID == null) { //projectID = null
                    if (userID == null) { //projectID = null, userID = null
                        if (topicType == null) { //projectID = null, userID = null, topicType = null
                            if (topicID == null) { //projectID = null, userID = null, topicType = null, topicID = null
                                for(String key : messageTypeMap.keySet()) {
                                    Set<String> values = messageTypeMap.get(key);
                                    for(String id :  values) {
                                        // Rows are built inline here instead of through
                                        // setConnectionTopicData, with the same five columns in
                                        // the same order.
                                        ArrayList<String> subList = new ArrayList<String>();
                                        subList.add(servant.getProjectID());
                                        subList.add(servant.getUserProfile().getId());
                                        subList.add(key);
                                        subList.add(id);
                                        subList.add(sessionID);
                                        list.add(subList);
                                    }
                                }
                            } else { //projectID = null, userID = null, topicType = null, topicID != null
                                for(String key : messageTypeMap.keySet()) {
                                    Set<String> values = messageTypeMap.get(key);
                                    for(String id :  values) {
                                        if (id.equals(topicID)){
                                            ArrayList<String> subList = new ArrayList<String>();
                                            subList.add(servant.getProjectID());
                                            subList.add(servant.getUserProfile().getId());
                                            subList.add(key);
                                            subList.add(id);
                                            subList.add(sessionID);
                                            list.add(subList);
                                        }
                                    }
                                }
                            }
                        } else { //projectID = null, userID = null, topicType != null
                            if (topicID == null) { //projectID = null, userID = null, topicType != null, topicID = null
                                for(String key : messageTypeMap.keySet()) {
                                    if (key.equals(topicType)) {
                                        Set<String> values = messageTypeMap.get(key);
                                        for(String id :  values) {
                                            ArrayList<String> subList = new ArrayList<String>();
                                            subList.add(servant.getProjectID());
                                            subList.add(servant.getUserProfile().getId());
                                            subList.add(key);
                                            subList.add(id);
                                            subList.add(sessionID);
                                            list.add(subList);
                                        }
                                    }
                                }                                
                            } else { //projectID = null, userID = null, topicType != null, topicID != null
                                for(String key : messageTypeMap.keySet()) {
                                    if (key.equals(topicType)) {
                                        Set<String> values = messageTypeMap.get(key);
                                        for(String id :  values) {
                                            if (id.equals(topicID)){
                                                ArrayList<String> subList = new ArrayList<String>();
                                                subList.add(servant.getProjectID());
                                                subList.add(servant.getUserProfile().getId());
                                                subList.add(key);
                                                subList.add(id);
                                                subList.add(sessionID);
                                                list.add(subList);
                                            }
                                        }
                                    }
                                }   
                            }
                        }
                    } else { //projectID = null, userID != null
                        if (servant.getUserProfile().getId().equals(userID)) {
                            if (topicType == null) { //projectID = null, userID != null, topicType = null
                                if (topicID == null) { //projectID = null, userID != null, topicType = null, topicID = null
                                    for(String key : messageTypeMap.keySet()) {
                                        Set<String> values = messageTypeMap.get(key);
                                        for(String id :  values) {
                                            ArrayList<String> subList = new ArrayList<String>();
                                            subList.add(servant.getProjectID());
                                            subList.add(servant.getUserProfile().getId());
                                            subList.add(key);
                                            subList.add(id);
                                            subList.add(sessionID);
                                            list.add(subList);
                                        }
                                    }
                                } else { //projectID = null, userID != null, topicType = null, topicID != null
                                    for(String key : messageTypeMap.keySet()) {
                                        Set<String> values = messageTypeMap.get(key);
                                        for(String id :  values) {
                                            if (id.equals(topicID)) {
                                                ArrayList<String> subList = new ArrayList<String>();
                                                subList.add(servant.getProjectID());
                                                subList.add(servant.getUserProfile().getId());
                                                subList.add(key);
                                                subList.add(id);
                                                subList.add(sessionID);
                                                list.add(subList);
                                            }
                                        }
                                    }
                                }
                            } else { //projectID = null, userID != null, topicType != null
                                if (topicID == null) { //projectID = null, userID != null, topicType != null, topicID = null
                                    for(String key : messageTypeMap.keySet()) {
                                        if (key.equals(topicType)) {
                                            Set<String> values = messageTypeMap.get(key);
                                            for(String id :  values) {
                                                ArrayList<String> subList = new ArrayList<String>();
                                                subList.add(servant.getProjectID());
                                                subList.add(servant.getUserProfile().getId());
                                                subList.add(key);
                                                subList.add(id);
                                                subList.add(sessionID);
                                                list.add(subList);
                                            }
                                        }
                                    } 
                                } else { //projectID = null, userID != null, topicType != null, topicID != null
                                    for(String key : messageTypeMap.keySet()) {
                                        if (key.equals(topicType)) {
                                            Set<String> values = messageTypeMap.get(key);
                                            for(String id :  values) {
                                                if (id.equals(topicID)) {
                                                    ArrayList<String> subList = new ArrayList<String>();
                                                    subList.add(servant.getProjectID());
                                                    subList.add(servant.getUserProfile().getId());
                                                    subList.add(key);
                                                    subList.add(id);
                                                    subList.add(sessionID);
                                                    list.add(subList);
                                                }
                                            }
                                        }
                                    } 
                                }
                            }
                        }
                    }
                } else { //projectID != null
                    if (servant.getUserProfile().getProjectID().equals(projectID)) {
                        if (userID == null) { //projectID != null, userID = null
                            if (topicType == null) { //projectID != null, userID = null, topicType = null
                                if (topicID == null) { //projectID != null, userID = null, topicType = null, topicID = null
                                    for(String key : messageTypeMap.keySet()) {
                                        Set<String> values = messageTypeMap.get(key);
                                        for(String id :  values) {
                                            ArrayList<String> subList = new ArrayList<String>();
                                            subList.add(servant.getProjectID());
                                            subList.add(servant.getUserProfile().getId());
                                            subList.add(key);
                                            subList.add(id);
                                            subList.add(sessionID);
                                            list.add(subList);
                                        }
                                    }
                                } else { //projectID != null, userID = null, topicType = null, topicID != null
                                    for(String key : messageTypeMap.keySet()) {
                                        Set<String> values = messageTypeMap.get(key);
                                        for(String id :  values) {
                                            if (id.equals(topicID)) {
                                                ArrayList<String> subList = new ArrayList<String>();
                                                subList.add(servant.getProjectID());
                                                subList.add(servant.getUserProfile().getId());
                                                subList.add(key);
                                                subList.add(id);
                                                subList.add(sessionID);
                                                list.add(subList);
                                            }
                                        }
                                    }
                                }
                            } else { //projectID != null, userID = null, topicType != null
                                if (topicID == null) { //projectID != null, userID = null, topicType != null, topicID = null
                                    for(String key : messageTypeMap.keySet()) {
                                        if (key.equals(topicType)) {
                                            Set<String> values = messageTypeMap.get(key);
                                            for(String id :  values) {
                                                ArrayList<String> subList = new ArrayList<String>();
                                                subList.add(servant.getProjectID());
                                                subList.add(servant.getUserProfile().getId());
                                                subList.add(key);
                                                subList.add(id);
                                                subList.add(sessionID);
                                                list.add(subList);
                                            }
                                        }
                                    } 
                                } else { //projectID != null, userID = null, topicType != null, topicID != null
                                    for(String key : messageTypeMap.keySet()) {
                                        if (key.equals(topicType)) {
                                            Set<String> values = messageTypeMap.get(key);
                                            for(String id :  values) {
                                                if (id.equals(topicID)) {
                                                    ArrayList<String> subList = new ArrayList<String>();
                                                    subList.add(servant.getProjectID());
                                                    subList.add(servant.getUserProfile().getId());
                                                    subList.add(key);
                                                    subList.add(id);
                                                    subList.add(sessionID);
                                                    list.add(subList);
                                                }
                                            }
                                        }
                                    } 
                                }
                            }
                        } else {
                            if (servant.getUserProfile().getId().equals(userID)) {
                                if (topicType == null) { //projectID != null, userID != null, topicType = null
                                    if (topicID == null) { //projectID != null, userID != null, topicType = null, topicID = null
                                        for(String key : messageTypeMap.keySet()) {
                                            Set<String> values = messageTypeMap.get(key);
                                            for(String id :  values) {
                                                ArrayList<String> subList = new ArrayList<String>();
                                                subList.add(servant.getProjectID());
                                                subList.add(servant.getUserProfile().getId());
                                                subList.add(key);
                                                subList.add(id);
                                                subList.add(sessionID);
                                                list.add(subList);
                                            }
                                        }
                                    } else { //projectID != null, userID != null, topicType = null, topicID != null
                                        for(String key : messageTypeMap.keySet()) {
                                            Set<String> values = messageTypeMap.get(key);
                                            for(String id :  values) {
                                                if (id.equals(topicID)) {
                                                    ArrayList<String> subList = new ArrayList<String>();
                                                    subList.add(servant.getProjectID());
                                                    subList.add(servant.getUserProfile().getId());
                                                    subList.add(key);
                                                    subList.add(id);
                                                    subList.add(sessionID);
                                                    list.add(subList);
                                                }
                                            }
                                        }
                                    }
                                } else { //projectID != null, userID != null, topicType != null
                                    if (topicID == null) { //projectID != null, userID != null, topicType != null, topicID = null
                                        for(String key : messageTypeMap.keySet()) {
                                            if (key.equals(topicType)) {
                                                Set<String> values = messageTypeMap.get(key);
                                                for(String id :  values) {
                                                    ArrayList<String> subList = new ArrayList<String>();
                                                    subList.add(servant.getProjectID());
                                                    subList.add(servant.getUserProfile().getId());
                                                    subList.add(key);
                                                    subList.add(id);
                                                    subList.add(sessionID);
                                                    list.add(subList);
                                                }
                                            }
                                        } 
                                    } else { //projectID != null, userID != null, topicType != null, topicID != null
                                        for(String key : messageTypeMap.keySet()) {
                                            if (key.equals(topicType)) {
                                                Set<String> values = messageTypeMap.get(key);
                                                for(String id :  values) {
                                                    if (id.equals(topicID)) {
                                                        ArrayList<String> subList = new ArrayList<String>();
                                                        subList.add(servant.getProjectID());
                                                        subList.add(servant.getUserProfile().getId());
                                                        subList.add(key);
                                                        subList.add(id);
                                                        subList.add(sessionID);
                                                        list.add(subList);
                                                    }
                                                }
                                            }
                                        } 
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
       
       
       // null when servants is null; otherwise the full list of matches, which may be empty.
       return list;
    }

}

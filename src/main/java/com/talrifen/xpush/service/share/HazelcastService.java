/*
 * Runs a Hazelcast cluster member inside the service lifecycle: startService builds a Config from
 * the injected fields and starts the member, and destroyService shuts down every Hazelcast
 * instance in the JVM. The fields are read only while the member is being created, so the setters
 * must be called before startService or the first getHazelInstance call. After creation the code
 * installs an out-of-memory handler, caches the Cluster, routes Hazelcast log events into slf4j
 * through log(), and logs members joining and leaving.
 */
package com.talrifen.xpush.service.share;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.config.Config;
import com.hazelcast.config.InterfacesConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.OutOfMemoryHandler;
import com.hazelcast.logging.LogEvent;
import com.hazelcast.logging.LogListener;
import com.hazelcast.logging.LoggingService;
import com.talrifen.xpush.util.DateTimeUtil;
import com.talrifen.xpush.util.HeapDumper;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.Map;
import java.util.logging.Level;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HazelcastService Service
 */
public class HazelcastService extends ServiceBase implements LogListener {

	private static final long serialVersionUID = -3714713852298259946L;

    //Logger
    private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Network and join settings injected through the setters below and copied into the Config by
	 * loadHazelcastServiceConfig.
	 */
	String hazelInstanceName;
	HazelcastInstance hazelInstance;
	Cluster cluster;
	String publicAddress;
	int port;
	boolean portAutoIncrement;
	boolean joinMulticastEnable;
	String  joinMulticastGroup;
	int		joinMulticastPort;
	boolean joinTcpipEnable;
	String[] joinTcpipMember;
	int		joinTcpConnectionTimeoutSeconds;
	String[] interfacesIP;
	Map<String, String> semaphoreConfigMap;


	/**
	 * Service 서비스 생성
	 * @throws Exception
	 */
	@Override
	public void createService() throws Exception {
	}

	/**
	 * Service 시작시 hazelcast 인스턴스 생성
	 * @throws Exception
	 */
	@Override
	public void startService() throws Exception {
		// Startup creates the member immediately, so a failed join surfaces here rather than on
		// first use.
		createHazelcastInstance();

	}

	/**
	 * Service 중지
	 * @throws Exception
	 */
	@Override
	public void stopService() throws Exception {

	}
	/**
	 * 서버 종료시 Hazelcast 인스턴스 종료
	 * @throws Exception
	 */
	@Override
	public void destroyService() throws Exception {
		shutdownHazelcast();
	}
	/**
	 * 모든 hazelcast 인스턴스 종료
	 */
	private void shutdownHazelcast() {
		// Hazelcast.shutdownAll stops every instance started in this JVM, not only the one held in
		// hazelInstance.
		Hazelcast.shutdownAll();
	}

	/**
	 * hazelcast 설정 및 인스턴스 생성
	 */
	private void createHazelcastInstance() {
		try {
			// The Config is built from the current field values at this moment; changing the
			// fields afterwards does not reconfigure the running member.
			this.hazelInstance = Hazelcast.newHazelcastInstance(this.loadHazelcastServiceConfig());
		} catch (Exception e) {
			// A HazelcastException at startup ends the whole JVM with status -1 after a 3-second
			// pause; any other exception is logged and rethrown unchecked.
			if(e instanceof HazelcastException)
			{
				logger.error("HazelcastService.createHazelcastInstance() : ", e);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				System.exit(-1);
			}
			logger.error("HazelcastService.createHazelcastInstance() : ", e);
			throw new IllegalStateException("Hazelcast instance creation failed", e);
		}

        // The handler is registered through a static Hazelcast call, so it covers all instances in
        // the JVM. It runs only after the instance above was created, because a failure before
        // this point has already exited or thrown.
        Hazelcast.setOutOfMemoryHandler(new OutOfMemoryHandler() {
            public void onOutOfMemory(OutOfMemoryError oom, HazelcastInstance[] hazelcastInstances) {
                MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
                String heapUsage = memoryMXBean.getHeapMemoryUsage().toString();
                String nonHeapUsage = memoryMXBean.getNonHeapMemoryUsage().toString();
                logger.error(String.format("OutOfMemoryError occured. Heap-Usage:[%s], Non-Heap-Usage:[%s]", heapUsage, nonHeapUsage));
                
                String processName = ManagementFactory.getRuntimeMXBean().getName();
                // Takes the part of the runtime name before '@' as the process id, e.g.
                // "12345@node1" gives "12345" and a dump file "java_pid12345_<now>.hprof" in the
                // working directory.
                String pid = processName.substring(0, processName.indexOf("@"));
                String now = DateTimeUtil.formatString(System.currentTimeMillis());
                final String dumpfile = String.format("java_pid%s_%s.hprof", pid, now);
                
                logger.warn(String.format("Dump process(%s) to %s", processName, dumpfile));
                HeapDumper.dumpHeap(dumpfile, true);
                
                // After the dump, each instance Hazelcast reports as affected is shut down.
                for (HazelcastInstance hazelcastInstance : hazelcastInstances) {
                    hazelcastInstance.shutdown();
                }
            }
        });

		// The cluster is cached before the listeners are added, so getCluster returns it once
		// creation has finished.
		this.cluster = this.hazelInstance.getCluster();
		setLogging();
		cluster.addMembershipListener(new MembershipListener() {
            public void memberAdded(MembershipEvent membersipEvent) {
            	logger.info(membersipEvent.toString());
            }

            public void memberRemoved(MembershipEvent membersipEvent) {
            	logger.info(membersipEvent.toString());
            }
        });

	}

	private void setLogging() {
		LoggingService loggingService = hazelInstance.getLoggingService();
		// Level.ALL lets every Hazelcast log event reach log(), which then decides the slf4j
		// level.
		loggingService.addLogListener(Level.ALL, this);
	}

	/** 최초 Node 생성 **/
	public HazelcastInstance createHazelcastInstance(Config cfg)
	{
		// Starts a separate member from the given Config without storing it in hazelInstance or
		// attaching the listeners and handlers used by the service's own instance.
		return Hazelcast.newHazelcastInstance(cfg);
	}

	/** Hazelcast 컨피그 조정 **/
	public Config loadHazelcastServiceConfig()
	{
		Config cfg = new Config();
		// Memcache and REST protocol support, Hazelcast's own system logging and its version check
		// (phone home, named so since Hazelcast 3.6) are all switched off.
		cfg.setProperty("hazelcast.memcache.enabled", "false");
		cfg.setProperty("hazelcast.rest.enabled", "false");
		cfg.setProperty("hazelcast.logging.type", "none");
		cfg.setProperty("hazelcast.system.log.enabled", "false");
		cfg.setProperty("hazelcast.phone.home.enabled", "false");

		NetworkConfig networkConf = cfg.getNetworkConfig();
		InterfacesConfig interfacesConf = networkConf.getInterfaces();
		JoinConfig joinConf = networkConf.getJoin();
		MulticastConfig multicastConf = joinConf.getMulticastConfig();
		TcpIpConfig tcpIpConf = joinConf.getTcpIpConfig();

	    // With auto-increment on, a busy port makes Hazelcast try the following ports instead of
	    // failing.
	    networkConf.setPortAutoIncrement(this.portAutoIncrement);
	    networkConf.setPort(this.port);
	    networkConf.setPublicAddress(this.publicAddress);

	    // Multicast settings are touched only when enabled; otherwise the multicast config keeps
	    // whatever Hazelcast gives it.
	    if(joinMulticastEnable)
	    {
	    	multicastConf.setEnabled(this.joinMulticastEnable);
	    	multicastConf.setMulticastGroup(this.joinMulticastGroup);
	    	multicastConf.setMulticastPort(this.joinMulticastPort);
	    }

	    tcpIpConf.setEnabled(this.joinTcpipEnable);
	    // A timeout of zero or less leaves Hazelcast's own connection timeout in place.
	    if(this.joinTcpConnectionTimeoutSeconds > 0)
	    {
	    	tcpIpConf.setConnectionTimeoutSeconds(this.joinTcpConnectionTimeoutSeconds);
	    }
	    // Members are added even when TCP/IP join is disabled, so joinTcpipMember must be set; an
	    // empty array adds none.
	    for(int i = 0; i < this.joinTcpipMember.length; i++)
	    {
	    	tcpIpConf.addMember(this.joinTcpipMember[i]);
	    }

	    // Interface binding is turned on only when addresses are given; a null array lets
	    // Hazelcast pick interfaces itself.
	    if(this.interfacesIP!=null)
	    {
	    	interfacesConf.setEnabled(true);
	    	for(int i = 0; i < this.interfacesIP.length; i++)
	    	{
	    		interfacesConf.addInterface(this.interfacesIP[i]);
	    	}
	    }

		if(this.semaphoreConfigMap != null)
		{
			logger.warn("semaphoreConfigMap != null");
		}
	    // The whole Config is logged at debug level so the applied settings can be checked at
	    // startup.
	    logger.debug(cfg.toString());
	    return cfg;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isPortAutoIncrement() {
		return portAutoIncrement;
	}

	public void setPortAutoIncrement(boolean portAutoIncrement) {
		this.portAutoIncrement = portAutoIncrement;
	}

	public boolean isJoinMulticastEnable() {
		return joinMulticastEnable;
	}

	public void setJoinMulticastEnable(boolean joinMulticastEnable) {
		this.joinMulticastEnable = joinMulticastEnable;
	}

	public String getJoinMulticastGroup() {
		return joinMulticastGroup;
	}

	public void setJoinMulticastGroup(String joinMulticastGroup) {
		this.joinMulticastGroup = joinMulticastGroup;
	}

	public int getJoinMulticastPort() {
		return joinMulticastPort;
	}

	public void setJoinMulticastPort(int joinMulticastPort) {
		this.joinMulticastPort = joinMulticastPort;
	}

	public String getHazelInstanceName() {
		return hazelInstanceName;
	}

	/**
	 * Lazily creates the member if startService has not done so. The null check is repeated inside
	 * the class lock so two callers racing here cannot both start a member.
	 */
	public HazelcastInstance getHazelInstance() {
		if(this.hazelInstance == null){
			synchronized(HazelcastService.class){
				if(this.hazelInstance == null){
					createHazelcastInstance();
				}
			}
		}
		return hazelInstance;
	}

	/**
	 * Replacing the instance does not refresh the cached cluster or move the listeners, which stay
	 * tied to the instance created by this class.
	 */
	public void setHazelInstance(HazelcastInstance hazelInstance) {
		this.hazelInstance = hazelInstance;
	}

	public void setHazelInstanceName(String hazelInstanceName) {
		this.hazelInstanceName = hazelInstanceName;
	}

	public boolean isJoinTcpipEnable() {
		return joinTcpipEnable;
	}

	public void setJoinTcpipEnable(boolean joinTcpipEnable) {
		this.joinTcpipEnable = joinTcpipEnable;
	}

	public String[] getJoinTcpipMember() {
		return joinTcpipMember;
	}

	public void setJoinTcpipMember(String[] joinTcpipMember) {
		this.joinTcpipMember = joinTcpipMember;
	}

	public String getPublicAddress() {
		return publicAddress;
	}

	public void setPublicAddress(String publicAddress) {
		this.publicAddress = publicAddress;
	}


	@SuppressWarnings("rawtypes")
	public Map getSemaphoreConfigMap() {
		return semaphoreConfigMap;
	}

	@SuppressWarnings("rawtypes")
	public void setSemaphoreConfigMap(Map semaphoreConfigMap) {
		this.semaphoreConfigMap = semaphoreConfigMap;
	}

	public String[] getInterfacesIP() {
		return interfacesIP;
	}

	public void setInterfacesIP(String[] interfacesIP) {
		this.interfacesIP = interfacesIP;
	}

	@Override
	public void log(LogEvent logEvent) {
		// Maps java.util.logging levels to slf4j: SEVERE to error, WARNING to warn, CONFIG to
		// info, FINEST to debug, and INFO and FINE to trace. FINER and any other level are
		// dropped.
		Level level = logEvent.getLogRecord().getLevel();
        if (level.equals(Level.SEVERE)) {
            logger.error(logEvent.getLogRecord().getMessage());
        } else if (level == Level.WARNING) {
            logger.warn(logEvent.getLogRecord().getMessage());
        } else if (level == Level.INFO) {
            logger.trace(logEvent.getLogRecord().getMessage());
        } else if (level == Level.CONFIG) {
            logger.info(logEvent.getLogRecord().getMessage());
        } else if (level == Level.FINE) {
            logger.trace(logEvent.getLogRecord().getMessage());
        } else if (level == Level.FINEST) {
            logger.debug(logEvent.getLogRecord().getMessage());
        }
	}

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public int getJoinTcpConnectionTimeoutSeconds() {
		return joinTcpConnectionTimeoutSeconds;
	}

	public void setJoinTcpConnectionTimeoutSeconds(
			int joinTcpConnectionTimeoutSeconds) {
		this.joinTcpConnectionTimeoutSeconds = joinTcpConnectionTimeoutSeconds;
	}

    private void printServiceOption(){
    	System.out.println("portAutoIncrement="+ this.portAutoIncrement);
    	System.out.println("port="+this.port);
    	System.out.println("joinMulticastEnable="+this.joinMulticastEnable);
    	System.out.println("joinMulticastGroup="+this.joinMulticastGroup);
    	System.out.println("joinMulticastPort="+this.joinMulticastPort);
    	System.out.println("joinTcpipEnable="+this.joinTcpipEnable);
    	System.out.println("joinTcpipMember.length="+this.joinTcpipMember.length);
    	for(int i = 0; i  < this.joinTcpipMember.length; i++)
		{
    		System.out.println("joinTcpipMember="+this.joinTcpipMember[i]);
		}
    	for(int i = 0; i  < this.interfacesIP.length; i++)
		{
    		System.out.println("interfaceIP="+this.interfacesIP[i]);
		}

    	System.out.println("semaphoreConfigMap"+this.semaphoreConfigMap);
    }
}

/*
 * Manages one named commons-dbcp connection pool, registered with the PoolingDriver as
 * XPushDBPool, and reports its counts to a Monitor. startService optionally instantiates a
 * UserInfoEncryptor from a class name. It then calls createPool, which copies the configured
 * limits onto a GenericObjectPool, decrypts the credentials when isEncrypted is set, and registers
 * the pool. Last, it borrows one connection to record whether the expected tables exist. The
 * setters must run before startService, since createPool reads the fields at that point. Callers
 * then get connections through DriverManager via getConnection, and destroyService stops the
 * optional monitoring timer and closes the pool.
 */
package com.talrifen.xpush.service.dbConPool;

import com.talrifen.xpush.crypto.EncryptionOperationFailedException;
import com.talrifen.xpush.crypto.NoPasswordException;
import com.talrifen.xpush.crypto.UserInfoEncryptor;
import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.monitor.Monitor;
import com.talrifen.xpush.fw.service.monitor.Monitorable;
import com.talrifen.xpush.service.repository.RepositoryPolicy;
import com.talrifen.xpush.service.repository.job.sql.TableManange;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

import jp.ossc.nimbus.core.ServiceBase;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.jasypt.exceptions.EncryptionInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBCPService extends ServiceBase implements Monitorable {
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Result of the startup table check; it stays false until startService runs, and is false
	 * whenever no connection could be obtained.
	 */
	private boolean isTablesExsit;

	private String jdbcClassName = null;
	private String connectUri = null;

	private String username = null;
	private String password = null;

	/**
	 * PoolableConnectionFactory uses this query to validate connections; with testOnBorrow true it
	 * runs on each borrow, and the default relies on a DUAL table.
	 */
	private String validationQuery = "SELECT 1 FROM DUAL";

	/**
	 * DriverManager routes URLs with this prefix to the PoolingDriver; with poolName appended it
	 * becomes jdbc:apache:commons:dbcp:XPushDBPool.
	 */
	private static final String POOL_URI = "jdbc:apache:commons:dbcp:";

	private int maxActive = 10;
	private int maxIdle = 10;
	private int minIdle = 2;
	/**
	 * -1 together with WHEN_EXHAUSTED_BLOCK makes a borrow wait without limit once maxActive
	 * connections are out.
	 */
	private long maxWait = -1;

	private boolean testWhileIdle = false;
	private boolean testOnBorrow = true; // Pool에서 connection을 get할 때 validationQuery로 test할지 여부
	private boolean testOnReturn = false;

	/**
	 * A non-positive value starts no evictor, so testWhileIdle, numTestsPerEvictionRun and
	 * minEvictableIdleTimeMillis take effect only when this is positive.
	 */
	private long timeBetweenEvictionRunsMillis = -1;
	private int numTestsPerEvictionRun = 3;
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, so a connection must sit idle for 30 minutes before the
	 * evictor may drop it.
	 */
	private long minEvictableIdleTimeMillis = 1000 * 60 * 30;

	private final String poolName = "XPushDBPool"; // DBCPService 의 현재 DBCPService poolName

	private PoolingDriver poolingDriver;
	private GenericObjectPool<?> connectionPool;

	/**
	 * Filled lazily by the first getConnection() from the driver's product name, unless it was set
	 * earlier.
	 */
	private String currentDbmsName; // ex) tibero, oracle, mysql, ...

	/**
	 * When true, username and password hold encrypted text that createPool decrypts with
	 * userInfoEncryptor.
	 */
	private boolean isEncrypted = false;
	private String userInfoEncryptorClassName;
	private UserInfoEncryptor userInfoEncryptor;

	@Override
	public void createService() throws Exception {
	}

	@Override
	public void startService() throws Exception {
		// This runs before createPool because decryption there needs the encryptor; the class
		// needs a public no-arg constructor for newInstance. Without a class name, an encryptor
		// given through setUserInfoEncryptor is used instead.
		if (userInfoEncryptorClassName != null) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<?> clazz = loader.loadClass(userInfoEncryptorClassName);
			this.setUserInfoEncryptor((UserInfoEncryptor) clazz.newInstance());
		}

		createPool();

		// Runs after createPool because it borrows from the registered pool; a false result is
		// only logged and does not stop the service.
		isTablesExsit = checkTables();
		if (isTablesExsit) {
			logger.info("Check All Tables : OK");
		} else {
			logger.error("Check Tables Fail!");
		}
	}

	@Override
	public void stopService() throws Exception {}

	@Override
	public void destroyService() throws Exception {
		// Set only by monitoring(); cancelling it here ends the timer thread before the pool that
		// it reads is closed.
		if (monitorTimer != null) {
			monitorTimer.cancel();
			monitorTimer = null;
		}
		release();
	}

	private void logAttribute() {
		logger.debug("DBCPSerive Attribute connectUri=" + connectUri);
		logger.debug(" Attribute maxActive=" + maxActive + " maxIdle=" + maxIdle + " minIdle=" + minIdle + " maxWait=" + maxWait);
		logger.debug(" validationQuery=" + validationQuery + " testWhileIdle=" + testWhileIdle + " testOnBorrow=" + testOnBorrow
				+ " testOnReturn=" + testOnReturn);
		logger.debug(" timeBetweenEvictionRunsMillis=" + timeBetweenEvictionRunsMillis + " numTestsPerEvictionRun=" + numTestsPerEvictionRun
				+ " minEvictableIdleTimeMillis=" + minEvictableIdleTimeMillis);
	}

	/**
	 * Must run after the setters and, when isEncrypted is true, after an encryptor has been set,
	 * because every setting is read here.
	 */
	public void createPool() {
		logAttribute();

		try {
			// A missing driver class is only printed, so pool creation carries on.
			Class.forName(jdbcClassName); //load the Driver Class
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		connectionPool = new GenericObjectPool();
		setParameter();

		logger.debug(String.format("%s Attribute isEncrypted=%s", this.getClass().getSimpleName(), isEncrypted));

		// Locals shadow the fields so decryption never overwrites the stored encrypted values.
		String username = this.username;
		String password = this.password;

		if (isEncrypted) {
			UserInfoEncryptor encryptor = userInfoEncryptor;
			// With no encrypt.key property, the fixed default key is used. It must match the key
			// DbcpUserInfoEncryptor.main was given.
			String key = System.getProperty("encrypt.key");
			if (key == null || key.isEmpty()) {
				key = "ENCRYPT_KEY_PLACEHOLDER";
			}

			encryptor.setPassword(key);
			try {
				// The values are decrypted one at a time; if a call throws, the error is logged
				// and the values assigned so far go to the connection factory, for example a
				// decrypted username with a still-encrypted password.
				username = encryptor.decrypt(username);
				password = encryptor.decrypt(password);
			} catch (EncryptionOperationFailedException e) {
				logger.error(e.getMessage());
			} catch (EncryptionInitializationException e) {
				logger.error(e.getMessage());
			} catch (NoPasswordException e) {
				logger.error(e.getMessage());
			} catch (Throwable t) {
				logger.error("An unexpected error has occurred.");
				t.printStackTrace();
			}
		}

		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectUri, username, password);
		// The factory's constructor installs itself on connectionPool as its object factory, which
		// is why the local is kept though never read. null means no prepared-statement pooling;
		// false and true are the default read-only and auto-commit settings.
		PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, connectionPool, null,
				validationQuery, false, true);
		try {
			// Loading PoolingDriver makes it register with DriverManager, so getDriver(POOL_URI)
			// can find it.
			Class.forName("org.apache.commons.dbcp.PoolingDriver");
			poolingDriver = (PoolingDriver) DriverManager.getDriver(POOL_URI);
			poolingDriver.registerPool(poolName, connectionPool);
		} catch (ClassNotFoundException e) {
			logger.error("", e);
		} catch (SQLException e) {
			logger.error("", e);
		}
	}

	private void setParameter() {
		connectionPool.setMaxActive(maxActive);
		connectionPool.setMaxIdle(maxIdle);
		connectionPool.setMinIdle(minIdle);
		connectionPool.setMaxWait(maxWait);

		connectionPool.setTestOnBorrow(testOnBorrow);
		connectionPool.setTestOnReturn(testOnReturn);
		connectionPool.setTestWhileIdle(testWhileIdle);

		connectionPool.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		connectionPool.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
		connectionPool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);

		// When all maxActive connections are borrowed, a borrow blocks for as long as maxWait
		// allows instead of failing or growing the pool.
		connectionPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
	}

	public boolean isTablesExsit() {
		return isTablesExsit;
	}

	/**
	 * The connection comes through getConnection(), so this also sets currentDbmsName on first
	 * use; closing it afterwards returns it to the pool.
	 */
	private boolean checkTables() {
		Connection con = null;
		boolean isExsit = false;
		try {
			con = getConnection();
		} catch (SQLException e1) {
			logger.error("Fail Get a Database Connection. Check Database.", e1);
		} catch (Exception e) {
			logger.error("Exception", e);
		}
		if (con == null) {
			logger.error("Fail Get a Database Connection : null");
			return false;
		} else {
			logger.info("Check Database Connection : OK");
		}

		TableManange tMan = new TableManange();
		isExsit = tMan.isExistTables(con);
		try {
			con.close();
		} catch (SQLException e) {
			logger.error("SQLException close()", e);
		}

		return isExsit;
	}

	/**
	 * Clears the connection settings, so a later createPool needs them set again; close errors are
	 * logged at debug level and do not stop the remaining steps.
	 */
	public void release() {
		this.jdbcClassName = null;
		this.connectUri = null;
		this.username = null;
		this.password = null;

		try {
			connectionPool.close();
		} catch (Exception e1) {
			logger.debug("close", e1);
		}

		String[] poolNames = poolingDriver.getPoolNames();
		for (String str : poolNames) {
			try {
				poolingDriver.closePool(poolName);
			} catch (SQLException e) {
				logger.debug("closePool SQLException", e);
			}
		}

		poolingDriver = null;
		connectionPool = null;
	}

	/**
	 * The caller must close each connection to return it to the pool. The first successful call
	 * records the DBMS product name from the connection metadata.
	 */
	public Connection getConnection() throws SQLException, Exception {
		Connection connection = DriverManager.getConnection(POOL_URI + poolName);

		if (this.getCurrentDbmsName() == null) {
			this.setCurrentDbmsName(connection.getMetaData().getDatabaseProductName());
		}

		return connection;
	}

	/**
	 * Reaches any pool registered with the PoolingDriver by name and, unlike getConnection(),
	 * leaves currentDbmsName untouched.
	 */
	public Connection getConnection(String _poolName) throws SQLException, Exception {
		return DriverManager.getConnection(POOL_URI + _poolName);
	}

	public int getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public long getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}

	public String getJdbcClassName() {
		return jdbcClassName;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public int getNumTestsPerEvictionRun() {
		return numTestsPerEvictionRun;
	}

	public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
		this.numTestsPerEvictionRun = numTestsPerEvictionRun;
	}

	public long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	public boolean isTestOnReturn() {
		return testOnReturn;
	}

	public void setTestOnReturn(boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}

	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setJdbcClassName(String jdbcClassName) {
		this.jdbcClassName = jdbcClassName;
	}

	public String getConnectUri() {
		return connectUri;
	}

	public void setConnectUri(String connectUri) {
		this.connectUri = connectUri;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPoolName() {
		return poolName;
	}

	/**
	 * Reads the live pool, so createPool must have run.
	 */
	public int getNumIdle() {
		return connectionPool.getNumIdle();
	}

	public long getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

	public boolean isTestWhileIdle() {
		return testWhileIdle;
	}

	public void setTestWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}

	/* Monitoring */
	Timer monitorTimer;

	/**
	 * A second call replaces the earlier timer; the task logs the active count every 1000 ms after
	 * a 1000 ms delay, until destroyService cancels it.
	 */
	public void monitoring() {
		if (monitorTimer != null) {
			monitorTimer.cancel();
		}
		monitorTimer = new Timer();
		monitorTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				logger.debug("DBCP.getNumActive =" + connectionPool.getNumActive());
			}
		}, 1000, 1000);
	}

	/**
	 * With 3 of 10 connections borrowed and 2 idle, this gives "\tConnect # Active / Max : 3 /
	 * 10\tIdle : 2" followed by IOUtil.LFCR.
	 */
	public StringBuffer getDbcpStatus() {
		StringBuffer status = new StringBuffer();

		status.append("\tConnect # Active / Max : ").append(connectionPool.getNumActive()).append(" / ").append(connectionPool.getMaxActive())
				.append("\tIdle : ").append(connectionPool.getNumIdle()).append(IOUtil.LFCR);
		return status;
	}

	private static final String DEFAULT_MONITOR_TARGET_NAME = "DB Connection Pool";
	private String monitorTargetName = DEFAULT_MONITOR_TARGET_NAME;
	private final int MONITOR_REPORT_ORDER = 50;

	@Override
	public void acceptMonitorer(Monitor monitor) {
		// Registers this service so the monitor can later pull getMonitorReport.
		monitor.registerMonitorable(this);

	}

	@Override
	public String getMonitorTargetName() {
		return monitorTargetName;
	}

	@Override
	public StringBuffer getMonitorReport(int detailLevel) {
		// detailLevel does not change the report: it is a MODULE line with the target name, then
		// the getDbcpStatus line.
		StringBuffer monitorReport = new StringBuffer();

		monitorReport.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
		monitorReport.append(getDbcpStatus());
		return monitorReport;
	}

	@Override
	public void resetMonitorStatus() {
	}

	@Override
	public void setMonitorTargetName(String MonitorableTargetName) {
		this.monitorTargetName = MonitorableTargetName;
	}

	@Override
	public int getMonitorReportOrder() {
		return MONITOR_REPORT_ORDER;
	}
	/* Monitorable end */

	public int getConnectionPoolActiveCount() {
		return connectionPool.getNumActive();
	}

	public int getConnectionPoolIdleCount() {
		return connectionPool.getNumIdle();
	}

	public int getConnectionPoolMaxCount() {
		return connectionPool.getMaxActive();
	}

	private RepositoryPolicy repositoryPolicy;

	public RepositoryPolicy getRepositoryPolicy() {
		return repositoryPolicy;
	}

	public void setRepositoryPolicy(RepositoryPolicy repositoryPolicy) {
		this.repositoryPolicy = repositoryPolicy;
	}

	/**
	 * @return the currentDbmsName
	 */
	public String getCurrentDbmsName() {
		return currentDbmsName;
	}

	/**
	 * @param currentDbmsName the currentDbmsName to set
	 */
	public void setCurrentDbmsName(String currentDbmsName) {
		this.currentDbmsName = currentDbmsName;
	}

	/**
	 * @return the isEncrypted
	 */
	public boolean isEncrypted() {
		return isEncrypted;
	}

	/**
	 * @param isEncrypted the isEncrypted to set
	 */
	public void setIsEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}

	/**
	 * @return the userInfoEncryptorClassName
	 */
	public String getUserInfoEncryptorClassName() {
		return userInfoEncryptorClassName;
	}

	/**
	 * @param userInfoEncryptorClassName the userInfoEncryptorClassName to set
	 */
	public void setUserInfoEncryptorClassName(String userInfoEncryptorClassName) {
		this.userInfoEncryptorClassName = userInfoEncryptorClassName;
	}

	/**
	 * @return the userInfoEncryptor
	 */
	public UserInfoEncryptor getUserInfoEncryptor() {
		return userInfoEncryptor;
	}

	/**
	 * @param userInfoEncryptor the userInfoEncryptor to set
	 */
	public void setUserInfoEncryptor(UserInfoEncryptor userInfoEncryptor) {
		this.userInfoEncryptor = userInfoEncryptor;
	}
}

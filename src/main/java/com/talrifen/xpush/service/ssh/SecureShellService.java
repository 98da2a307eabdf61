/*
 * Runs an SSH terminal server as a Nimbus service, whose lifecycle methods the service framework
 * calls in order. The setters supply the bind address, the port and two service names before
 * start. startService looks up the required authenticator and an optional connection manager,
 * builds the Netty SSH bootstrap and starts it with a Shell handler for each session, waiting at
 * most ten seconds. stopService stops that same bootstrap, so it depends on startService having
 * run first.
 */
package com.talrifen.xpush.service.ssh;

import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.service.connection.ConnectionManagerService;

import java.util.concurrent.TimeUnit;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureShellService extends ServiceBase{

    private Logger logger = LoggerFactory.getLogger(getClass());

    private ServiceName authenticatorServiceName; 
    private Authenticator authenticator;
	public ServiceName getAuthenticatorServiceName() {
		return authenticatorServiceName;
	}

	public void setAuthenticatorServiceName(ServiceName serviceName) {
		this.authenticatorServiceName = serviceName;
	}
	
	/**
	 * Server Bind Address
	 */
	protected String serverBindAddress;
	
	/**
	 * Stays zero and is passed to the bootstrap as is when setPort is never called.
	 */
	private int port = 0;
	NettySshTtyBootstrap bootstrap = null;
	
	private ServiceName connectionManagerServiceName = null;
	private ConnectionManagerService connectionManagerService = null;
	
	@Override
	public void createService() throws Exception {
		super.createService();
	}
	
	@Override
	public void destroyService() throws Exception {
		super.destroyService();
	}
	
	@Override
	public void startService() throws Exception {
		
		// Stops startup before anything is bound when no authenticator name is configured.
		if(authenticatorServiceName == null){
			throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");
		}
		authenticator = (Authenticator)ServiceManagerFactory.getServiceObject(authenticatorServiceName);
		
		// When a name is set, the looked-up service replaces any manager given through
		// setConnectionManagerService; with no name, the setter's value is kept.
		if(connectionManagerServiceName != null){
			this.connectionManagerService = (ConnectionManagerService)ServiceManagerFactory.getServiceObject(connectionManagerServiceName);
		}
		
		bootstrap = new NettySshTtyBootstrap()
			.setPort(port)
			.setHost(serverBindAddress)
			.setAuthenticator(authenticator);
		
		if(connectionManagerService != null){
			// get with a timeout blocks startup until the server is listening; if starting takes
			// longer than ten seconds, a TimeoutException leaves startService.
			bootstrap.start(new Shell(connectionManagerService)).get(10, TimeUnit.SECONDS);	
		}else{
			bootstrap.start(new Shell()).get(10, TimeUnit.SECONDS);
		}
		
		logger.info("SecureShellService started with listening port " + port);
		
	}
	
	@Override
	public void stopService() throws Exception {
		logger.info("SecureShellService is stopped");
		// bootstrap is assigned only in startService, so this needs a start to have happened
		// first.
		bootstrap.stop();
	}
	
	public String getServerBindAddress() {
		return serverBindAddress;
	}
	
	public void setServerBindAddress(String address) {
		this.serverBindAddress = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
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
}

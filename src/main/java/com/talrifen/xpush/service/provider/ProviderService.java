/*
 * Nimbus service that starts the provider listener. startService looks up the protocol service by
 * name, and the certificate service when one is named. It wires them into a
 * ProviderServerInitializer, opens a ProviderServer, then registers itself with the platform MBean
 * server. ProviderServer's block flag stays false here, so open returns right after binding.
 * stopService undoes both steps: it unregisters the MBean, then closes the server.
 */
package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.service.certificate.CertificateService;
import com.talrifen.xpush.service.certificate.CertificatesInfo;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderService extends ServiceBase implements ProviderServiceMBean {

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	protected String serverBindAddress;
	/**
	 * 0 is passed to InetSocketAddress as is, which binds an ephemeral port.
	 */
	private int port = 0;
	private boolean isSSL = false;
	/**
	 * -1 means unset; ProviderServer applies buffer sizes only when both are positive.
	 */
	private int socketRCVBUF = -1;
	private int socketSNDBUF = -1;
	
	MBeanServer MBserver = null;
	ObjectName objectPublisherName = null;
	ObjectName objectSystemName = null;	

	ServiceName certificateServiceName;
	CertificateService certificateService;
	protected ServiceName socketProviderProtocolName;
	AbstractSocketPushMessageProtocolService providerProtocol;

	/** Provider Server */
	private ProviderServer providerServer;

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
		if( socketProviderProtocolName != null ) {

			// The named service must be an AbstractSocketPushMessageProtocolService; its concrete
			// type decides which decoder and handler ProviderServerInitializer installs.
			providerProtocol = (AbstractSocketPushMessageProtocolService) ServiceManagerFactory.getServiceObject(this.socketProviderProtocolName);
			if( certificateServiceName != null )
				certificateService = (CertificateService)ServiceManagerFactory.getServiceObject(certificateServiceName);

			ProviderServerInitializer providerServerInitializer = new ProviderServerInitializer();
			
			// SSL also needs certificateServiceName: without it certificateService is null and
			// this call throws NullPointerException.
			if( isSSL ){
				CertificatesInfo certificatesInfo = certificateService.getCertificatesInfo();
				providerServerInitializer.setCertificatesInfo(certificatesInfo);
			}

			providerServerInitializer.setProviderProtocol(providerProtocol);
			
			providerServer = new ProviderServer();
			providerServer.setServerInitializer(providerServerInitializer);	
			// serverBindAddress must be set: a null host makes the InetSocketAddress built in open
			// throw IllegalArgumentException.
			providerServer.open(serverBindAddress, port, socketRCVBUF, socketSNDBUF, this.logger);

			logger.info("Provider started with Listening port " + port);
			logger.info("Provider Protocol Selected : " +  this.providerProtocol.getServiceName());
			
			MBserver = ManagementFactory.getPlatformMBeanServer();
			objectPublisherName =  new ObjectName("X-PUSH:name=ProviderService");
			try {
				MBserver.registerMBean(this, objectPublisherName);
			} catch (Exception e) {
				// Closing before the rethrow frees the port when registration fails, so a failed
				// start leaves no listener behind.
				providerServer.close();
				throw e;
			}

		} else {
			throw new IllegalArgumentException("SocketProviderProtocolName must be specified.");
		}
	}

	@Override
	public void stopService() throws Exception {
		// Assumes startService completed, since both fields are set only there.
		MBserver.unregisterMBean(objectPublisherName);
		providerServer.close();

		logger.info("Provider service is stopped");
	}

	public void setServerBindAddress(String address) {
		this.serverBindAddress = address;
	}
	@Override
	public String getServerBindAddress() {
		return this.serverBindAddress;
	}

	@Override
	public int getPort() {
		return this.port;
	}
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public boolean getIsSSL() {
		return this.isSSL;
	}
	public void setIsSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	public int getSocketRCVBUF() {
		return this.socketRCVBUF;
	}
	public void setSocketRCVBUF(int socketRCVBUF) {
		this.socketRCVBUF = socketRCVBUF;
	}

	public int getSocketSNDBUF() {
		return this.socketSNDBUF;
	}
	public void setSocketSNDBUF(int socketSNDBUF) {
		this.socketSNDBUF = socketSNDBUF;
	}

	public ServiceName getCertificateServiceName() {
		return certificateServiceName;
	}

	public void setCertificateServiceName(ServiceName certificateServiceName) {
		this.certificateServiceName = certificateServiceName;
	}

	public ServiceName getSocketProviderProtocolName() {
		return socketProviderProtocolName;
	}

	public void setSocketProviderProtocolName(ServiceName socketProviderProtocolName) {
		this.socketProviderProtocolName = socketProviderProtocolName;
	}
}

/*
 * Runs the runtime push listener as a Nimbus service. startService looks up the protocol and
 * certificate services by their configured names and hands them to a RuntimeServerInitializer. It
 * then opens a RuntimeServer on the bind address and port and registers this object as the
 * platform MBean X-PUSH:name=RuntimePublisherService. stopService reverses registration and shuts
 * the server's event loops, so it needs a completed startService.
 */
package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.service.certificate.CertificateService;
import com.talrifen.xpush.service.certificate.CertificatesInfo;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimePublisherService extends ServiceBase implements RuntimePublisherServiceMBean { 
    
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private RuntimeServer runtimeServer;

    protected String serverBindAddress;
    protected String ipAddress;
    
    
    private int port = 0;
    private boolean isSSL = false;

    MBeanServer MBserver = null;
    ObjectName objectPublisherName = null;
    ObjectName objectSystemName = null;
    
    ServiceName protocolServiceName;
    PublishProtocol publishProtocol;
    
    public ServiceName getProtocolServiceName() {
		return protocolServiceName;
	}

	public void setProtocolServiceName(ServiceName protocolServiceName) {
		this.protocolServiceName = protocolServiceName;
	}

	ServiceName certificateServiceName;
    CertificateService certificateService;
    
    MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityProtocolService;

    
	public ServiceName getCertificateServiceName() {
		return certificateServiceName;
	}

	public void setCertificateServiceName(ServiceName certificateServiceName) {
		this.certificateServiceName = certificateServiceName;
	}
    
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
    	// A lookup is skipped when its name is unset, leaving the field null; a null protocol
    	// still goes to the initializer.
    	if( this.protocolServiceName != null ) {
    		this.publishProtocol = (PublishProtocol) ServiceManagerFactory.getServiceObject(this.protocolServiceName);
    	}
    	if( this.certificateServiceName != null ) {
    		this.certificateService = (CertificateService) ServiceManagerFactory.getServiceObject(this.certificateServiceName);
    	}
	
		// 실행
		RuntimeServerInitializer serverInitializer = new RuntimeServerInitializer();

		// SSL requires certificateServiceName to be set; otherwise certificateService is null and
		// this call throws NullPointerException.
		if( isSSL == true ) {
            CertificatesInfo info = certificateService.getCertificatesInfo();
            serverInitializer.setCertificatesInfo(info);
        }

        serverInitializer.setPublishProtocol(publishProtocol);
		
        runtimeServer = new RuntimeServer();
    	runtimeServer.setServerInitializer(serverInitializer);
        // Returns once bound because block stays false. A BindException ends the JVM, and other
        // bind failures arrive here as IllegalStateException after the server has released its
        // groups.
        runtimeServer.open(this.serverBindAddress, this.port);
			
		MBserver = ManagementFactory.getPlatformMBeanServer();
		objectPublisherName = new ObjectName("X-PUSH:" + "name=" + "RuntimePublisherService");
		// If registration fails, the server's event loops are shut so the port is released, and
		// the exception is rethrown to fail startup.
		try {
			MBserver.registerMBean(this, objectPublisherName);
		} catch (Exception e) {
			runtimeServer.close();
			throw e;
		}
			
    	logger.info("Runtime started with listening port "+ this.port);
    	
    }

	@Override
	public void stopService() throws Exception {
		
		// Throws if startService never registered the bean, and then the server is not closed.
		MBserver.unregisterMBean(objectPublisherName);
		
		runtimeServer.close();
		
		logger.info("Runtime service is stopped");
    }
	
	// get set
	public void setServerBindAddress(String addr) { this.serverBindAddress = addr; }
	public String getServerBindAddress() { return this.serverBindAddress; }

	public String getIpAddress() {
		// Requires a completed startService because runtimeServer is dereferenced first. The value
		// returned is the local host's address from InetAddress.getLocalHost, or null when that
		// lookup fails.
		SocketAddress sockIP = runtimeServer.getIpAddress();
		
	    InetSocketAddress sockIPTrim =  (InetSocketAddress)sockIP;
	    
	    InetAddress sockIPRtn = null;
	    String rtn = null;
	    
	    try {
	    	sockIPRtn =  sockIPTrim.getAddress();
	    	 
	    	rtn = InetAddress.getLocalHost().getHostAddress();
	    	
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	    
		return rtn;
	}

	public int getPort() { return this.port; }	
	public void setPort(int port) { this.port = port; }

	public boolean getIsSSL() { return this.isSSL; }
	public void setIsSSL(boolean isSSL) { this.isSSL = isSSL; }
}

/*
 * Nimbus service that accepts SockJS connections, with the server domain set to /XPUSH, and
 * forwards each incoming message to a publish protocol service. startService looks up the protocol
 * and certificate services by their configured names and builds the SockJS server with the
 * protocol's timeout and optional HTTPS certificate. It then installs per-connection data and
 * close listeners, registers this object as a JMX MBean, and opens the listening socket.
 * stopService undoes the registration and closes the server. Port, bind address and HTTPS flag
 * must be set through the setters before start.
 */
package com.talrifen.xpush.service.webPush;

import com.talrifen.xpush.fw.service.publish.PublishDifferentProtocol;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.service.certificate.CertificateService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherReliabilityNettyProtocolService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService;
import com.talrifen.xpush.sockjs.SockJs;
import com.talrifen.xpush.sockjs.SockJsServer;
import com.talrifen.xpush.sockjs.session.ConnectionListener;
import com.talrifen.xpush.sockjs.session.OnCloseListener;
import com.talrifen.xpush.sockjs.session.OnDataListener;
import com.talrifen.xpush.sockjs.session.SockJsConnection;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebPublisherService extends ServiceBase implements WebPublisherServiceMBean {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private static final long serialVersionUID = 7275460524092422572L;

    /**
     * Created in startService and closed in stopService; null until the first start.
     */
    private SockJsServer sockJsServer;

    protected String serverBindAddress;

    /**
     * Must be given a nonzero value through setPort before startService.
     */
    private int port = 0;
    /**
     * When true, certificateServiceName must also be set, because startService takes the
     * certificate path and password from that service.
     */
    private boolean isHttps = false;
    /**
     * Platform MBean server and the name this service registers under in startService; stopService
     * unregisters the same name.
     */
    MBeanServer MBserver = null;
    ObjectName objectPublisherName = null;
    ObjectName objectSystemName = null;

    // define property
    ServiceName protocolServiceName;
    PublishProtocol publishProtocol;

    ServiceName certificateServiceName;
    CertificateService certificateService;

    MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityProtocolService;
    MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService;

    public ServiceName getProtocolServiceName() {
        return protocolServiceName;
    }

    public void setProtocolServiceName(ServiceName protocolServiceName) {
        this.protocolServiceName = protocolServiceName;
    }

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
        // A port of 0 means unset.
        if (port == 0) {
            throw new IllegalArgumentException("web publisher port must be specified.");
        }
        logger.info("Webpush service is started with listening port " + port);

        // Used when no protocol service is named; otherwise replaced by the protocol's own
        // timeout.
        long timeOut = 30000;
        if (protocolServiceName != null) {
            this.publishProtocol = (PublishProtocol) ServiceManagerFactory.getServiceObject(
                    protocolServiceName);

            // protocol Timeout
            PublishDifferentProtocol publishDifferentProtocol = (PublishDifferentProtocol) this.publishProtocol;
            timeOut = publishDifferentProtocol.getTimeOut();
        }

        if (certificateServiceName != null) {
            this.certificateService = (CertificateService) ServiceManagerFactory.getServiceObject(
                certificateServiceName);
        }

        sockJsServer =
                SockJs.createServer();
        sockJsServer.setBlock(false);
        sockJsServer.setDomain("/XPUSH");
        sockJsServer.setTimeout(timeOut);
        if(isHttps){
            sockJsServer.setIsHttps(getIsHttps());

            sockJsServer.setCertPath(certificateService.getPath());
            sockJsServer.setCertPassword(certificateService.getPassword());
        }

        sockJsServer.setConnectionListener(new ConnectionListener() {

            @Override
            public void onConnection(final SockJsConnection connection) {
                logger.debug("onConnection: " + connection);
                final SockJsMessageParser parser = new SockJsMessageParser();
                connection.onData(new OnDataListener() {
                    @Override
                    public void onData(String message) {
                        logger.trace("WebPublisherService(" + connection.address() + ") onData(): " + message);

                        // Message parser 는 end point 별 인스턴스.
                        try {
                            PublishDifferentProtocol publishDifferentProtocol
                                = (PublishDifferentProtocol) publishProtocol;

                            XPMessage xpMessage = null;
                            // The project-ID protocol variant needs messages parsed with
                            // parseWithProjectID; every other protocol gets the plain parse.
                            if (publishDifferentProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
                                xpMessage = parser.parseWithProjectID(connection, message);
                            } else {
                                xpMessage = parser.parse(connection, message);
                            }
                            // A null result means the text produced no message, so nothing is
                            // dispatched.
                            if (xpMessage == null) {
                                return;
                            }

                            logger.trace(
                                    "WebPublisherService(" + connection.address() + ") Action: " + xpMessage.getAction()
                                            .toString());

                            // The action's string form selects the handling in the protocol, which
                            // also receives the parsed message and this connection's channel.
                            publishDifferentProtocol.doAction(xpMessage.getAction().toString(), xpMessage, connection.getChannel());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                final SockJsConnection sockJsConnection = connection;
                sockJsConnection.onClose(new OnCloseListener() {
                    @Override
                    public void onClose() {
                        try {
                            PublishDifferentProtocol publishDifferentProtocol
                                    = (PublishDifferentProtocol) publishProtocol;
                            // Every close is reported to the protocol with the same channel used
                            // for that connection's messages.
                            publishDifferentProtocol.doClose(sockJsConnection.getChannel());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (ProtocolMismatchException e) {
                            e.printStackTrace();
                        } catch (MessageSendException e) {
                            e.printStackTrace();
                        } catch (AnalyzeProcessException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        MBserver = ManagementFactory.getPlatformMBeanServer();
        objectPublisherName = new ObjectName("X-PUSH:name=WebPublisherService");
        MBserver.registerMBean(this, objectPublisherName);

        // The MBean is registered before the socket opens. If opening fails, it is unregistered
        // and the exception rethrown, so a later start can register the same name again instead of
        // failing with InstanceAlreadyExistsException.
        try {
            sockJsServer.open(serverBindAddress, port, logger);
        } catch (Exception e) {
            MBserver.unregisterMBean(objectPublisherName);
            throw e;
        }
    }

    @Override
    public void stopService() throws Exception {
        // Expects a completed startService, which set MBserver, objectPublisherName and
        // sockJsServer.
        MBserver.unregisterMBean(objectPublisherName);
        sockJsServer.close();
        logger.info("Webpush service is stopped");
    }

    public void setServerBindAddress(String address) {
        serverBindAddress = address;
    }

    @Override
    public String getServerBindAddress() {
        return serverBindAddress;
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public boolean getIsHttps() {
        return isHttps;
    }
    
    public void setIsHttps(boolean isHttps){
    	this.isHttps = isHttps;
    }
}

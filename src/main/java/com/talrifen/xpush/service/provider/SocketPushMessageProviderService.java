/*
 * Starts a push-message provider endpoint on top of the parent provider service. startService
 * requires a protocol service name, looks that service up, makes itself the protocol user and only
 * then opens the port: either an NIO SocketListener that hands each ready key to the protocol's
 * analyze, or a Netty ProviderServer built around the same protocol. Servants live in one
 * concurrent map keyed by id. entryServant fills it, ejectServant empties it, an optional sweeper
 * daemon prunes dead servants from it and stopService drains it. stopService undoes the start in
 * order: MBean, sweeper, servants, then the listeners.
 */
package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.fw.io.DefaultServant;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.io.Servant;
import com.talrifen.xpush.fw.io.SocketListener;
import com.talrifen.xpush.fw.service.provider.DefaultPushMessageProviderService;
import com.talrifen.xpush.fw.service.publish.Publishable;
import com.talrifen.xpush.fw.service.publish.PublishableMessageSet;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;

import java.lang.management.ManagementFactory;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The provider server ("SocketPushMessageProvider"): the protocol user of the provider protocol
 * service. It keeps the registry of the authenticated provider servants, passes the messages the
 * protocol receives to the main queue (the publisher routes RELI and OMNT on to the insert queue),
 * and listens on Port: through the Netty ProviderServer for the JSON and binary protocols, and
 * through an NIO selector calling the protocol's analyze for the text protocol, which has only NIO
 * handlers.
 */
public class SocketPushMessageProviderService extends DefaultPushMessageProviderService
        implements ProtocolUser, XpushProviderServiceMBean {
    private Logger logger = LoggerFactory.getLogger(SocketPushMessageProviderService.class);

    /**
     * Required: startService throws IllegalArgumentException while it is null.
     */
    protected ServiceName socketProviderProtocolName;
    /**
     * Set in startService; the cast there means the named service must be an
     * AbstractSocketPushMessageProtocolService, and entryServant further casts it to
     * PublishProtocol.
     */
    protected AbstractSocketPushMessageProtocolService providerProtocol;
    /**
     * Default 10082, used by whichever transport startService opens.
     */
    private int port = 10082;
    /**
     * Stays -1 by default, so no sweeper daemon starts unless a positive interval is set.
     */
    private long servantGarbageInterval = -1;
    /**
     * Shared by entryServant, ejectServant, the sweeper daemon and stopService; the concurrent map
     * lets one of them iterate while others add or remove entries without
     * ConcurrentModificationException.
     */
    protected Map<String, Servant> servants = new ConcurrentHashMap<String, Servant>();

    private ProviderServer providerServer;
    private SocketListener listener;
    private Daemon servantGarbager;
    private MBeanServer mbServer;
    private ObjectName objectName;

    public void setSocketProviderProtocolName(ServiceName name) {
        socketProviderProtocolName = name;
    }

    public AbstractSocketPushMessageProtocolService getProviderProtocol() {
        return providerProtocol;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    /**
     * Interval in ms of the sweep that ejects servants no longer alive; 0 or less means none.
     */
    public void setServantGarbageInterval(long interval) {
        servantGarbageInterval = interval;
    }

    public void startService() throws Exception {
        if (socketProviderProtocolName == null) {
            throw new IllegalArgumentException("SocketProviderProtocolName must be specified.");
        }
        super.startService();

        // The protocol gets its user before any port opens, so callbacks for the very first
        // connection already find this service.
        providerProtocol = (AbstractSocketPushMessageProtocolService) ServiceManagerFactory.getServiceObject(socketProviderProtocolName);
        providerProtocol.setProtocolUser(this);

        // Only the text-protocol service goes over NIO; every other protocol type gets the Netty
        // server with an initializer that carries the protocol.
        if (providerProtocol instanceof SocketPushMessageProviderProtocolService) {
            listener = new SocketListener("provider") {
                protected void analyze(SelectionKey key, SocketChannel socketChannel) throws Exception {
                    providerProtocol.analyze(key, socketChannel);
                }
            };
            listener.open(null, port, "Nimbus ProviderSocketReaderDaemon " + getServiceNameObject());
        } else {
            ProviderServerInitializer providerServerInitializer = new ProviderServerInitializer();
            providerServerInitializer.setProviderProtocol(providerProtocol);
            providerServer = new ProviderServer();
            providerServer.setServerInitializer(providerServerInitializer);
            // Binds all IPv4 interfaces on the configured port.
            providerServer.open("0.0.0.0", port, -1, -1, logger);
        }
        logger.info("Provider started with Listening port " + port + ", protocol " + socketProviderProtocolName);

        if (servantGarbageInterval > 0) {
            servantGarbager = new Daemon(new ServantGarbager());
            servantGarbager.setName("Nimbus ProviderServantGarbageDaemon " + getServiceNameObject());
            servantGarbager.start();
        }

        mbServer = ManagementFactory.getPlatformMBeanServer();
        // The name is fixed, so a second instance in the same JVM gets
        // InstanceAlreadyExistsException from registerMBean and its startService fails.
        objectName = new ObjectName("xpush:type=xpushProviderService");
        mbServer.registerMBean(new StandardMBean(this, XpushProviderServiceMBean.class), objectName);
    }

    public void stopService() throws Exception {
        // The null checks let stopService run after a start that stopped part way, or a second
        // time, touching only what exists.
        if (objectName != null) {
            mbServer.unregisterMBean(objectName);
            objectName = null;
        }
        // The sweeper stops before the servants are drained, so it is no longer ejecting from the
        // map while stopService does.
        if (servantGarbager != null) {
            servantGarbager.stop();
            servantGarbager = null;
        }
        // Removing while iterating the concurrent map's key set is allowed; each servant is closed
        // through ejectServant with the stop reason logged.
        for (String id : servants.keySet()) {
            ejectServant(id, "provider service stopped");
        }
        if (listener != null) {
            listener.close();
            listener = null;
        }
        if (providerServer != null) {
            providerServer.close();
            providerServer = null;
        }
        logger.info("Provider service is stopped");
    }

    /**
     * A set of messages for one topic is queued message by message, as the publisher's queue
     * handler takes single messages.
     */
    public void receiveMessage(Publishable publishable) {
        // A set is handed on as its list of messages rather than as one publishable.
        if (publishable instanceof PublishableMessageSet) {
            super.receiveMessage(((PublishableMessageSet) publishable).getPublishableMessages());
        } else {
            super.receiveMessage(publishable);
        }
    }

    /**
     * Registers the servant under its id and gives it the provider protocol.
     */
    public boolean entryServant(Servant servant) {
        // The protocol must also implement PublishProtocol or this cast throws ClassCastException.
        servant.setProtocol((PublishProtocol) providerProtocol);
        // An existing entry with the same id is replaced in the map without being closed; the
        // result is always true.
        servants.put(servant.getId(), servant);
        return true;
    }

    public boolean ejectServant(String id) {
        return ejectServant(id, null);
    }

    /**
     * Removes the servant and closes it; false when no servant has that id.
     */
    public boolean ejectServant(String id, String message) {
        if (id == null) {
            return false;
        }
        // Removing before closing means two concurrent ejects of one id close it once: the second
        // gets null and returns false.
        Servant servant = servants.remove(id);
        if (servant == null) {
            return false;
        }
        logger.debug("provider(" + id + ") : ejected" + (message == null ? "" : ", " + message));
        servant.close();
        return true;
    }

    public Servant findServant(String id) {
        return id == null ? null : servants.get(id);
    }

    public int getProviderCount() {
        return servants.size();
    }

    /**
     * Address and provided-message count of each registered provider.
     */
    public List<ProviderData> getProviderData() {
        List<ProviderData> list = new ArrayList<ProviderData>();
        for (Servant servant : servants.values()) {
            DefaultServant defaultServant = (DefaultServant) servant;
            // The servant's own address is preferred and the channel's is the fallback; with
            // neither, ip and port are left unset.
            String ipInfo = defaultServant.getIpInfo() != null ? defaultServant.getIpInfo() : defaultServant.getChannelIpInfo();
            ProviderData data = new ProviderData();
            if (ipInfo != null) {
                // "ip:port" (NIO) or "host/ip:port" (Netty)
                ipInfo = ipInfo.substring(ipInfo.indexOf('/') + 1);
                int colon = ipInfo.lastIndexOf(':');
                data.ip = colon < 0 ? ipInfo : ipInfo.substring(0, colon);
                data.port = colon < 0 ? 0 : Integer.parseInt(ipInfo.substring(colon + 1));
            }
            // Each registered servant is assumed to be both a DefaultServant and a
            // SocketPushMessageProviderServant; any other kind makes these casts throw
            // ClassCastException.
            data.provideringCount = ((SocketPushMessageProviderServant) servant).getProvideCount();
            list.add(data);
        }
        return list;
    }

    /**
     * Every interval, ejects the servants that are no longer alive.
     */
    protected class ServantGarbager implements DaemonRunnable {
        public boolean onStart() {
            return true;
        }

        public boolean onStop() {
            return true;
        }

        public boolean onSuspend() {
            return true;
        }

        public boolean onResume() {
            return true;
        }

        /**
         * Only paces the daemon loop: it sleeps servantGarbageInterval ms and hands null to
         * consume, which does the sweep.
         */
        public Object provide(DaemonControl ctrl) throws Throwable {
            Thread.sleep(servantGarbageInterval);
            return null;
        }

        public void consume(Object paramObj, DaemonControl ctrl) {
            // The iterator tolerates the removals ejectServant makes during the loop; isAlive
            // alone decides which servants go.
            for (Map.Entry<String, Servant> entry : servants.entrySet()) {
                if (!entry.getValue().isAlive()) {
                    ejectServant(entry.getKey(), "garbage");
                }
            }
        }

        public void garbage() {
        }
    }
}

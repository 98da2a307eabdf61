package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.fw.io.DefaultServant;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.io.Servant;
import com.talrifen.xpush.fw.service.provider.DefaultPushMessageProviderService;
import com.talrifen.xpush.fw.service.publish.Publishable;
import com.talrifen.xpush.fw.service.publish.PublishableMessageSet;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

    protected ServiceName socketProviderProtocolName;
    protected AbstractSocketPushMessageProtocolService providerProtocol;
    private int port = 10082;
    private long servantGarbageInterval = -1;
    protected Map<String, Servant> servants = new ConcurrentHashMap<String, Servant>();

    private ProviderServer providerServer;
    private ServerSocketChannel serverSocketChannel;
    private Selector selector;
    private Daemon acceptor;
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

        providerProtocol = (AbstractSocketPushMessageProtocolService) ServiceManagerFactory.getServiceObject(socketProviderProtocolName);
        providerProtocol.setProtocolUser(this);

        if (providerProtocol instanceof SocketPushMessageProviderProtocolService) {
            serverSocketChannel = ServerSocketChannel.open();
            serverSocketChannel.socket().setReuseAddress(true);
            serverSocketChannel.socket().bind(new InetSocketAddress(port));
            serverSocketChannel.configureBlocking(false);
            selector = Selector.open();
            serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
            acceptor = new Daemon(new SocketReader());
            acceptor.setName("Nimbus ProviderSocketReaderDaemon " + getServiceNameObject());
            acceptor.start();
        } else {
            ProviderServerInitializer providerServerInitializer = new ProviderServerInitializer();
            providerServerInitializer.setProviderProtocol(providerProtocol);
            providerServer = new ProviderServer();
            providerServer.setServerInitializer(providerServerInitializer);
            providerServer.open("0.0.0.0", port, -1, -1, logger);
        }
        logger.info("Provider started with Listening port " + port + ", protocol " + socketProviderProtocolName);

        if (servantGarbageInterval > 0) {
            servantGarbager = new Daemon(new ServantGarbager());
            servantGarbager.setName("Nimbus ProviderServantGarbageDaemon " + getServiceNameObject());
            servantGarbager.start();
        }

        mbServer = ManagementFactory.getPlatformMBeanServer();
        objectName = new ObjectName("xpush:type=xpushProviderService");
        mbServer.registerMBean(new StandardMBean(this, XpushProviderServiceMBean.class), objectName);
    }

    public void stopService() throws Exception {
        if (objectName != null) {
            mbServer.unregisterMBean(objectName);
            objectName = null;
        }
        if (servantGarbager != null) {
            servantGarbager.stop();
            servantGarbager = null;
        }
        for (String id : servants.keySet()) {
            ejectServant(id, "provider service stopped");
        }
        if (acceptor != null) {
            acceptor.stop();
            acceptor = null;
            for (SelectionKey key : selector.keys()) {
                key.channel().close();
            }
            selector.close();
            serverSocketChannel.close();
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
        servant.setProtocol((PublishProtocol) providerProtocol);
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
            String ipInfo = defaultServant.getIpInfo() != null ? defaultServant.getIpInfo() : defaultServant.getChannelIpInfo();
            ProviderData data = new ProviderData();
            if (ipInfo != null) {
                // "ip:port" (NIO) or "host/ip:port" (Netty)
                ipInfo = ipInfo.substring(ipInfo.indexOf('/') + 1);
                int colon = ipInfo.lastIndexOf(':');
                data.ip = colon < 0 ? ipInfo : ipInfo.substring(0, colon);
                data.port = colon < 0 ? 0 : Integer.parseInt(ipInfo.substring(colon + 1));
            }
            data.provideringCount = ((SocketPushMessageProviderServant) servant).getProvideCount();
            list.add(data);
        }
        return list;
    }

    /**
     * Accepts text-protocol providers and hands each readable connection to the protocol's
     * analyze; a connection whose analysis fails is closed.
     */
    protected class SocketReader implements DaemonRunnable {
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

        public Object provide(DaemonControl ctrl) throws Throwable {
            if (selector.select() <= 0) {
                return null;
            }
            return selector.selectedKeys();
        }

        public void consume(Object paramObj, DaemonControl ctrl) {
            if (paramObj == null) {
                return;
            }
            Iterator it = ((Set) paramObj).iterator();
            while (it.hasNext()) {
                SelectionKey key = (SelectionKey) it.next();
                it.remove();
                if (!key.isValid()) {
                    continue;
                }
                if (key.isAcceptable()) {
                    try {
                        SocketChannel socketChannel = serverSocketChannel.accept();
                        if (socketChannel != null) {
                            socketChannel.configureBlocking(false);
                            socketChannel.register(selector, SelectionKey.OP_READ);
                        }
                    } catch (IOException e) {
                        logger.warn("provider : accept failed.", e);
                    }
                } else if (key.isReadable()) {
                    SocketChannel socketChannel = (SocketChannel) key.channel();
                    try {
                        providerProtocol.analyze(key, socketChannel);
                    } catch (Exception e) {
                        logger.debug("provider : connection closed. e=" + e);
                        key.cancel();
                        try {
                            socketChannel.close();
                        } catch (IOException e2) {
                            logger.warn("provider : socket closing exception", e2);
                        }
                    }
                }
            }
        }

        public void garbage() {
        }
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

        public Object provide(DaemonControl ctrl) throws Throwable {
            Thread.sleep(servantGarbageInterval);
            return null;
        }

        public void consume(Object paramObj, DaemonControl ctrl) {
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

/*
 * Servants move through three paths that share containerList and the servants map. entryServant
 * hands a servant to a container and records its id, and ejectServant undoes both, through the
 * servant's container when it has one. MessageHandler passes each queued message to every
 * container, and ServantGarbager wakes every interval to eject what each container reports.
 * Listening needs startService and then startAcceptor from the subclass; stop later stops the
 * acceptor and closes the selector and the socket.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.io.Servant;
import com.talrifen.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.talrifen.xpush.message.SocketProperties;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base publisher: holds the protocol, the servant containers built by the container factory, the
 * registry of connected servants by session id, the main message queue with its handler, and
 * the servant garbager. When Port is above 0 it listens there for the NIO protocols; the
 * subclass runs the accept loop once its protocol is set (startAcceptor).
 */
public class DefaultPublisherService extends ServiceBase implements ProtocolUser {
    private Logger logger = LoggerFactory.getLogger(DefaultPublisherService.class);

    protected ServiceName protocolServiceName;
    /**
     * Given to every servant in entryServant; null until set.
     */
    protected PublishProtocol publishProtocol;
    protected ServiceName publishContainerFactoryServiceName;
    protected PublishContainerFactory publishContainerFactory;
    /**
     * A synchronized list: iteration must hold its lock, as entryServant and
     * MessageHandler.consume do, while ServantGarbager iterates a toArray snapshot instead.
     */
    protected List<PublishContainer> containerList = Collections.synchronizedList(new ArrayList<PublishContainer>());
    protected int containerNum = 1;
    /**
     * Milliseconds the garbager sleeps between sweeps; it goes to Thread.sleep, so 0 sweeps
     * without pause and a negative value makes provide throw IllegalArgumentException.
     */
    protected long servantGarbageInterval;
    protected Daemon servantGarbager;
    protected ServiceName queueServiceNames;
    protected MonitorablePushMessageQueueService queues;
    protected Daemon messageHandlers;
    /**
     * Keyed by servant id; ConcurrentHashMap rejects null keys, which is why findServant and
     * ejectServant test for null first.
     */
    protected Map<String, Servant> servants = new ConcurrentHashMap<String, Servant>();
    protected String serverBindAddress;
    /**
     * 0 or below means no listening socket: startService then opens nothing and selector stays
     * null.
     */
    protected int port;
    protected int webPort;
    protected boolean isKeepAlive = true;
    /**
     * Collects the values of the four socket option setters below.
     */
    protected SocketProperties socketProperties = new SocketProperties();
    protected ServerSocketChannel serverSocketChannel;
    protected Selector selector;
    /**
     * Set by startAcceptor, stopped and cleared by stop.
     */
    private Daemon acceptor;

    public void setProtocolServiceName(ServiceName name) {
        protocolServiceName = name;
    }

    public ServiceName getProtocolServiceName() {
        return protocolServiceName;
    }

    public void setPublishProtocol(PublishProtocol protocol) {
        publishProtocol = protocol;
    }

    public PublishProtocol getPublishProtocol() {
        return publishProtocol;
    }

    public void setPublishContainerFactoryServiceName(ServiceName name) {
        publishContainerFactoryServiceName = name;
    }

    public ServiceName getPublishContainerFactoryServiceName() {
        return publishContainerFactoryServiceName;
    }

    public void setPublishContainerFactory(PublishContainerFactory factory) {
        publishContainerFactory = factory;
    }

    public void setQueueServiceNames(ServiceName name) {
        queueServiceNames = name;
    }

    public void setContainerNum(int num) {
        containerNum = num;
    }

    public void setServantGarbageInterval(long interval) {
        servantGarbageInterval = interval;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setServerBindAddress(String address) {
        serverBindAddress = address;
    }

    public void setWebPort(int port) {
        webPort = port;
    }

    public int getWebPort() {
        return webPort;
    }

    public void setKeepAlive(boolean keepAlive) {
        isKeepAlive = keepAlive;
    }

    public void setSoTimeout(int timeout) {
        socketProperties.setSoTimeout(timeout);
    }

    public void setTcpNoDelay(boolean noDelay) {
        socketProperties.setTcpNoDelay(noDelay);
    }

    public void setReceiveBufferSize(int size) {
        socketProperties.setReceiveBufferSize(size);
    }

    public void setSendBufferSize(int size) {
        socketProperties.setSendBufferSize(size);
    }

    /**
     * Returns the live synchronized list, not a copy; iterate it inside synchronized on the list.
     */
    public List getContainer() {
        return containerList;
    }

    /**
     * Opens the listening socket when Port is above 0. Nothing is accepted until the subclass
     * hands its accept loop to startAcceptor.
     */
    public void startService() throws Exception {
        if (port > 0) {
            serverSocketChannel = ServerSocketChannel.open();
            // Lets a restart bind the port while old connections still linger in TIME_WAIT.
            serverSocketChannel.socket().setReuseAddress(true);
            serverSocketChannel.socket().bind(serverBindAddress == null
                    ? new InetSocketAddress(port) : new InetSocketAddress(serverBindAddress, port));
            // Must come before initSelector registers the channel, since registering a blocking
            // channel throws IllegalBlockingModeException.
            serverSocketChannel.configureBlocking(false);
            initSelector();
            logger.info("Publisher listening on port " + port);
        }
    }

    /**
     * Runs the accept loop on a daemon until the service stops.
     */
    protected void startAcceptor(DaemonRunnable socketReader) {
        // Each call builds and starts a new daemon driving socketReader; stop stops only the one
        // last started.
        acceptor = new Daemon(socketReader);
        acceptor.setName("Nimbus PublisherSocketReaderDaemon " + getServiceNameObject());
        acceptor.start();
    }

    /**
     * The subclass's stopService does not call its super, so the listener is closed here, after
     * stopService has run.
     */
    public void stop() {
        super.stop();
        if (acceptor != null) {
            acceptor.stop();
            // Cleared so a second stop skips it.
            acceptor = null;
        }
        // The selector field is not cleared, but closing an already closed Selector has no effect,
        // so repeated stops are harmless here.
        closeSelector();
        if (serverSocketChannel != null) {
            try {
                serverSocketChannel.close();
            } catch (IOException e) {
                logger.warn("publisher : exception occured.", e);
            }
            serverSocketChannel = null;
        }
    }

    /**
     * Opens a new selector watching the listening socket for connections.
     */
    public void initSelector() throws IOException {
        // Any previous selector is not closed here.
        selector = Selector.open();
        // Without a listening socket the new selector watches nothing until a caller registers
        // channels on it.
        if (serverSocketChannel != null) {
            serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
        }
    }

    public void closeSelector() {
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                logger.warn("publisher : exception occured.", e);
            }
        }
    }

    /**
     * Hands the servant the protocol and puts it in the first container with room; false when
     * every container is full.
     */
    public boolean entryServant(Servant servant) {
        // The protocol is set even when no container takes the servant and false is returned.
        servant.setProtocol(publishProtocol);
        // Holding the list lock keeps the set of containers fixed during the scan and serializes
        // concurrent entries.
        synchronized (containerList) {
            for (PublishContainer container : containerList) {
                // The container may still refuse despite a vacancy; the scan then moves on.
                // Example: with vacancies 0 and 3, the first container is skipped and the second
                // takes the servant.
                if (container.getVacantServantNum() > 0
                        && container.entryServant((PublisherServant) servant)) {
                    // Recorded only after a container accepted it; a second servant with the same
                    // id replaces the first in the map, leaving the first in its container.
                    servants.put(servant.getId(), servant);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean ejectServant(String id) {
        // No message reaches the container in this form.
        return ejectServant(id, null);
    }

    /**
     * Removes the servant from the registry and from its container, which closes it.
     */
    public boolean ejectServant(String id, String message) {
        // A null id returns false at once, since the map cannot hold null keys.
        if (id == null) {
            return false;
        }
        // Removing first means a second eject of the same id finds nothing and returns false.
        Servant servant = servants.remove(id);
        if (servant == null) {
            return false;
        }
        PublishContainer container = ((PublisherServant) servant).getContainer();
        if (container != null) {
            container.ejectServant((PublisherServant) servant, message);
        } else {
            // With no container the servant is closed directly and the message goes unused.
            servant.close();
        }
        return true;
    }

    public Servant findServant(String id) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return id == null ? null : servants.get(id);
    }

    /**
     * Takes messages from the main queue and hands each to every container.
     */
    protected class MessageHandler implements DaemonRunnable {
        private final MonitorablePushMessageQueueService queue;

        public MessageHandler(MonitorablePushMessageQueueService queue) {
            this.queue = queue;
        }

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
            // Whatever get returns is passed to consume, which skips null.
            return queue.get();
        }

        public void consume(Object paramObj, DaemonControl ctrl) {
            if (paramObj == null) {
                return;
            }
            // Messages go to the containers in list order, one at a time under the list lock, so
            // entryServant waits until each delivery ends.
            synchronized (containerList) {
                for (PublishContainer container : containerList) {
                    container.handleMessage(paramObj);
                }
            }
        }

        /**
         * Drains whatever is still queued.
         */
        public void garbage() {
            // Returns early when the queue service's inner queue field is null.
            if (queue.queue == null) {
                return;
            }
            // Loops until getSize reports 0, so messages added during the drain are handled too;
            // consume gets a null control here.
            while (queue.getSize() > 0) {
                consume(queue.get(), null);
            }
        }
    }

    /**
     * Every interval, ejects the servants that each container reports as no longer alive.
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
            // The sleep sets the pace; provide always returns null and consume ignores its
            // argument.
            Thread.sleep(servantGarbageInterval);
            return null;
        }

        public void consume(Object paramObj, DaemonControl ctrl) {
            // A snapshot, so the list lock is not held while servants are ejected and closed.
            Object[] containers = containerList.toArray();
            for (int i = 0; i < containers.length; i++) {
                Iterator it = ((PublishContainer) containers[i]).garbage().iterator();
                while (it.hasNext()) {
                    PublisherServant servant = (PublisherServant) it.next();
                    // Ejecting through the registry first also clears the map; when the id is not
                    // registered, the container is asked to eject the servant directly.
                    if (!ejectServant(servant.getId(), "garbage")) {
                        ((PublishContainer) containers[i]).ejectServant(servant, "garbage");
                    }
                }
            }
        }

        public void garbage() {
        }
    }
}

/*
 * Startup runs in a fixed order. The protocol service is resolved and given this service as its
 * user first, then the targets and the trace stream are set up, and the listener opens last, so no
 * connection is accepted before they are ready. Each accepted connection becomes a servant stored
 * by id, and ejecting it removes it from that map and from the trace stream before closing it.
 * Stopping ejects every servant, closes the listener and forgets all targets. The target lists are
 * copy-on-write, so report and command loops walk a snapshot even if a target registers during the
 * loop.
 */
package com.talrifen.xpush.service.monitor;

import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.io.Servant;
import com.talrifen.xpush.fw.io.SocketListener;
import com.talrifen.xpush.fw.service.administrate.Administratable;
import com.talrifen.xpush.fw.service.administrate.Administrator;
import com.talrifen.xpush.fw.service.monitor.Monitor;
import com.talrifen.xpush.fw.service.monitor.Monitorable;
import com.talrifen.xpush.fw.service.monitor.MonitorableStreamProvider;
import com.talrifen.xpush.fw.service.provider.DefaultPushMessageProviderService;
import com.talrifen.xpush.fw.service.publish.TobePublisherService;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The monitor console server ("PushMonitor"): listens on Port and hands every connection to the
 * monitor protocol (ProtocolServiceName), whose protocol user it is. As Monitor it joins the
 * reports of the services named in MonitorableServiceNames; as Administrator it runs the shutdown
 * commands on the services named in AdministratableServiceNames. Trace clients are added to the
 * stream of the MonitorableStreamProviderServiceName service (the console writer), and messages
 * pushed from the console go to the main queue (QueueServiceNames) like a provider's.
 */
public class PushMonitorService extends DefaultPushMessageProviderService implements ProtocolUser, Monitor, Administrator {
    private Logger logger = LoggerFactory.getLogger(PushMonitorService.class);

    private ServiceName protocolServiceName;
    private PushMonitorProtocolService protocol;
    private String serverBindAddress;
    /**
     * Default listening port, used when Port is never set.
     */
    private int port = 10083;
    /**
     * A null array means no targets of that kind, and startService skips them.
     */
    private ServiceName[] monitorableServiceNames;
    private ServiceName[] administratableServiceNames;
    private ServiceName monitorableStreamProviderServiceName;
    /**
     * Stays null when no stream provider name is set, which turns startTrace and stopTrace into
     * no-ops.
     */
    private MonitorableStream monitorableStream;

    // kept in report order
    private final List<Monitorable> monitorables = new CopyOnWriteArrayList<Monitorable>();
    /**
     * Filled by registerAdministratable in registration order, and execute sends each command to
     * the targets in this order.
     */
    private final List<Administratable> administratables = new CopyOnWriteArrayList<Administratable>();
    /**
     * Console sessions keyed by servant id. The map is concurrent, so entries can be removed while
     * stopService walks its keys.
     */
    private final Map<String, PushMonitorServant> servants = new ConcurrentHashMap<String, PushMonitorServant>();

    // banner and login prompt at once, then each line read goes to the protocol
    private final SocketListener listener = new SocketListener("monitor") {
        // The servant is registered before the init process runs, and registering also gives it
        // this service's protocol. If the init process throws, the servant is ejected and closed,
        // and the exception is passed back to the listener.
        protected void accepted(SocketChannel socketChannel) throws Exception {
            PushMonitorServant servant = protocol.createServant(socketChannel);
            entryServant(servant);
            try {
                protocol.doInitProcess(servant);
            } catch (Exception e) {
                ejectServant(servant);
                throw e;
            }
        }

        // Every read on an accepted channel is passed to the protocol unchanged.
        protected void analyze(SelectionKey key, SocketChannel socketChannel) throws Exception {
            protocol.analyze(key, socketChannel);
        }
    };

    public void setProtocolServiceName(ServiceName name) {
        protocolServiceName = name;
    }

    public ServiceName getProtocolServiceName() {
        return protocolServiceName;
    }

    public void setServerBindAddress(String address) {
        serverBindAddress = address;
    }

    public String getServerBindAddress() {
        return serverBindAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setMonitorableServiceNames(ServiceName[] names) {
        monitorableServiceNames = names;
    }

    public ServiceName[] getMonitorableServiceNames() {
        return monitorableServiceNames;
    }

    public void setAdministratableServiceNames(ServiceName[] names) {
        administratableServiceNames = names;
    }

    public ServiceName[] getAdministratableServiceNames() {
        return administratableServiceNames;
    }

    public void setMonitorableStreamProviderServiceName(ServiceName name) {
        monitorableStreamProviderServiceName = name;
    }

    public ServiceName getMonitorableStreamProviderServiceName() {
        return monitorableStreamProviderServiceName;
    }

    public void startService() throws Exception {
        // Checked before the inherited start runs, so a missing name fails the start before any
        // provider work begins.
        if (protocolServiceName == null) {
            throw new IllegalArgumentException("ProtocolServiceName must be specified.");
        }
        super.startService();

        // The cast throws ClassCastException if the named service is not a
        // PushMonitorProtocolService.
        protocol = (PushMonitorProtocolService) ServiceManagerFactory.getServiceObject(protocolServiceName);
        protocol.setProtocolUser(this);

        // The targets register themselves through acceptMonitorer and inviteAdministrator.
        if (monitorableServiceNames != null) {
            for (ServiceName name : monitorableServiceNames) {
                ((Monitorable) ServiceManagerFactory.getServiceObject(name)).acceptMonitorer(this);
            }
        }
        if (administratableServiceNames != null) {
            for (ServiceName name : administratableServiceNames) {
                ((Administratable) ServiceManagerFactory.getServiceObject(name)).inviteAdministrator(this);
            }
        }
        if (monitorableStreamProviderServiceName != null) {
            monitorableStream = ((MonitorableStreamProvider) ServiceManagerFactory
                    .getServiceObject(monitorableStreamProviderServiceName)).getMonitorableStream();
        }

        // Opened last. The thread name joins a fixed text with this service's name.
        listener.open(serverBindAddress, port, "Nimbus MonitorSocketReaderDaemon " + getServiceNameObject());
        logger.info("Monitor started with Listening port " + port);
    }

    /**
     * May run on the listener's own thread (a shutdown command), which then ends after the
     * command returns.
     */
    public void stopService() throws Exception {
        // The key set of a ConcurrentHashMap is weakly consistent, so ejectServant can remove
        // entries inside this loop without a ConcurrentModificationException.
        for (String id : servants.keySet()) {
            ejectServant(id, "monitor service stopped");
        }
        listener.close();
        monitorables.clear();
        administratables.clear();
        logger.info("Monitor service is stopped");
    }

    /* ProtocolUser */

    public boolean entryServant(Servant servant) {
        // A servant whose id is already present replaces the earlier entry. A servant that is not
        // a PushMonitorServant makes the cast throw after its protocol has already been set.
        // Otherwise the method returns true.
        servant.setProtocol(protocol);
        servants.put(servant.getId(), (PushMonitorServant) servant);
        return true;
    }

    public boolean ejectServant(String id) {
        return ejectServant(id, null);
    }

    /**
     * Removes the servant from the registry and the trace, and closes it; false when no servant
     * has that id.
     */
    public boolean ejectServant(String id, String message) {
        // A null or unknown id gives false, so a second eject of the same servant finds nothing
        // and closes nothing.
        if (id == null) {
            return false;
        }
        // Removal comes first and is atomic, so when two callers eject the same id together, only
        // one gets the servant back, stops its trace and closes it.
        PushMonitorServant servant = servants.remove(id);
        if (servant == null) {
            return false;
        }
        stopTrace(servant);
        logger.debug("monitor(" + id + ") : ejected" + (message == null ? "" : ", " + message));
        servant.close();
        return true;
    }

    public boolean ejectServant(PushMonitorServant servant) {
        return ejectServant(servant.getId(), null);
    }

    /**
     * A null id returns null without a lookup, because ConcurrentHashMap.get throws on a null key.
     */
    public PushMonitorServant findServant(String id) {
        return id == null ? null : servants.get(id);
    }

    /* Monitor */

    public void registerMonitorable(Monitorable monitorable) {
        // Insertion step under the list lock: it walks past every entry whose report order is less
        // than or equal to the new one, so equal orders keep their registration order. Example:
        // with orders [1, 3, 3, 5], a new order 3 goes in at index 3, just before 5.
        synchronized (monitorables) {
            int i = 0;
            while (i < monitorables.size() && monitorables.get(i).getMonitorReportOrder() <= monitorable.getMonitorReportOrder()) {
                i++;
            }
            monitorables.add(i, monitorable);
        }
    }

    /**
     * The reports of all registered targets in their report order.
     */
    public StringBuffer getMonitorReport(int detailLevel) {
        // Example: with targets of order 1 and 2, the result is the order-1 report followed
        // directly by the order-2 report, with no separator added here.
        StringBuffer report = new StringBuffer();
        for (Monitorable monitorable : monitorables) {
            report.append(monitorable.getMonitorReport(detailLevel));
        }
        return report;
    }

    public String getMonitorReport() {
        return getMonitorReport(Monitorable.DETAIL_LEVEL.BASE).toString();
    }

    /**
     * Asks each registered target, in report order, to reset its status.
     */
    public void resetStatus() {
        for (Monitorable monitorable : monitorables) {
            monitorable.resetMonitorStatus();
        }
    }

    /**
     * The sessions of the given user on the administrated publishers.
     */
    public String getFindUser(String userID) {
        // Only administrated targets that are TobePublisherService add text. Others are skipped,
        // and if there are none the result is an empty string.
        StringBuffer users = new StringBuffer();
        for (Administratable administratable : administratables) {
            if (administratable instanceof TobePublisherService) {
                users.append(((TobePublisherService) administratable).getUserInfoLists(userID));
            }
        }
        return users.toString();
    }

    /* Administrator */

    public void registerAdministratable(Administratable administratable) {
        // Appended at the end without sorting, unlike registerMonitorable.
        administratables.add(administratable);
    }

    /**
     * Each shutdown variant passes its own command name to every administrated target through
     * execute.
     */
    public void doShutdown() {
        execute("shutdown");
    }

    public void doShutdownSafe() {
        execute("shutdownSafe");
    }

    public void doShutdownProvider() {
        execute("shutdownProvider");
    }

    public void doShutdownHazelcast() {
        execute("shutdownHazelcast");
    }

    private void execute(String methodName) {
        logger.info("monitor : " + methodName + " requested");
        // A failing target is logged and skipped, so the others still get the command. No failure
        // reaches the caller.
        for (Administratable administratable : administratables) {
            try {
                administratable.execute(methodName, null);
            } catch (Exception e) {
                logger.error("monitor : " + methodName + " failed", e);
            }
        }
    }

    /* trace */

    public void startTrace(PushMonitorServant servant) {
        if (monitorableStream != null) {
            monitorableStream.addServant(servant);
        }
    }

    /**
     * Called on every eject, whether or not the servant ever started a trace.
     */
    public void stopTrace(PushMonitorServant servant) {
        if (monitorableStream != null) {
            monitorableStream.removeServant(servant);
        }
    }
}

// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ossc.nimbus.service.log.Logger;

/**
 * Base of every service: lifecycle create/start/stop/destroy around overridable hooks.
 */
public abstract class ServiceBase {
    public static final int CREATING = 0;
    public static final int CREATED = 1;
    public static final int STARTING = 2;
    public static final int STARTED = 3;
    public static final int STOPPING = 4;
    public static final int STOPPED = 5;
    public static final int DESTROYING = 6;
    public static final int DESTROYED = 7;
    public static final int FAILED = 8;
    private static final String[] STATE_NAMES = {"Creating", "Created", "Starting", "Started",
            "Stopping", "Stopped", "Destroying", "Destroyed", "Failed"};

    protected String name;
    private String managerName;
    private ServiceName systemLoggerServiceName;
    private ServiceName systemMessageRecordFactoryServiceName;
    private volatile int state = DESTROYED;
    // set once start() began, cleared by stop(): stopService runs also after a failed start
    private boolean startBegun;
    private boolean created;
    private final List<ServiceStateListener> listeners = new CopyOnWriteArrayList<ServiceStateListener>();

    public void createService() throws Exception {
    }

    public void startService() throws Exception {
    }

    public void stopService() throws Exception {
    }

    public void destroyService() throws Exception {
    }

    protected void preStartService() throws Exception {
    }

    protected void postStartService() throws Exception {
    }

    public void create() throws Exception {
        synchronized (this) {
            if (created) {
                return;
            }
            created = true;
        }
        setState(CREATING);
        try {
            createService();
        } catch (Exception e) {
            created = false;
            setState(FAILED);
            throw e;
        }
        setState(CREATED);
    }

    public void start() throws Exception {
        create();
        synchronized (this) {
            if (startBegun) {
                return;
            }
            startBegun = true;
        }
        setState(STARTING);
        try {
            preStartService();
            startService();
            postStartService();
        } catch (Exception e) {
            setState(FAILED);
            throw e;
        }
        setState(STARTED);
    }

    public void stop() {
        synchronized (this) {
            if (!startBegun) {
                return;
            }
            startBegun = false;
        }
        setState(STOPPING);
        try {
            stopService();
        } catch (Throwable e) {
            log("stop", e);
        }
        setState(STOPPED);
    }

    public void destroy() {
        stop();
        synchronized (this) {
            if (!created) {
                return;
            }
            created = false;
        }
        setState(DESTROYING);
        try {
            destroyService();
        } catch (Throwable e) {
            log("destroy", e);
        }
        setState(DESTROYED);
    }

    private void log(String what, Throwable e) {
        System.err.println("Service " + getServiceNameObject() + " failed to " + what + ": " + e);
        e.printStackTrace();
    }

    private void setState(int s) {
        state = s;
        for (ServiceStateListener l : listeners) {
            try {
                l.stateChanged(this);
            } catch (RuntimeException e) {
                log("notify a state listener", e);
            }
        }
    }

    public int getState() {
        return state;
    }

    public String getStateString() {
        return STATE_NAMES[state];
    }

    public void addServiceStateListener(ServiceStateListener listener) {
        listeners.add(listener);
    }

    public void removeServiceStateListener(ServiceStateListener listener) {
        listeners.remove(listener);
    }

    public String getServiceName() {
        return name;
    }

    public void setServiceName(String name) {
        this.name = name;
    }

    public String getServiceManagerName() {
        return managerName;
    }

    public void setServiceManagerName(String managerName) {
        this.managerName = managerName;
    }

    /** Null while the service has no name. */
    public ServiceName getServiceNameObject() {
        return name == null ? null : new ServiceName(managerName, name);
    }

    /** The system logger set by ServiceManagerFactory.setLogger, else the default one. */
    public Logger getLogger() {
        // This stub ignores systemLoggerServiceName and always returns the factory-wide logger,
        // whereas in Nimbus a service whose system logger service name is set logs through that
        // named logger service.
        return ServiceManagerFactory.getLogger();
    }

    public ServiceName getSystemLoggerServiceName() {
        return systemLoggerServiceName;
    }

    public void setSystemLoggerServiceName(ServiceName name) {
        systemLoggerServiceName = name;
    }

    public ServiceName getSystemMessageRecordFactoryServiceName() {
        return systemMessageRecordFactoryServiceName;
    }

    public void setSystemMessageRecordFactoryServiceName(ServiceName name) {
        systemMessageRecordFactoryServiceName = name;
    }
}

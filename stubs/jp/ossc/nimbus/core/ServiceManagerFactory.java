// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.core;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import jp.ossc.nimbus.service.log.Logger;

/**
 * Loads service definition files and keeps the loaded managers.
 */
public class ServiceManagerFactory {
    private static final Map<String, ServiceManager> managers = new LinkedHashMap<String, ServiceManager>();
    // manager name -> definition path it came from
    private static final Map<String, String> paths = new LinkedHashMap<String, String>();
    private static volatile boolean defaultDebug;
    private static volatile ServiceName loggerName;

    private static final Logger DEFAULT_LOGGER = new Logger() {
        public boolean isDebugWrite() {
            return defaultDebug;
        }
    };

    private ServiceManagerFactory() {
    }

    public static boolean loadManager(String path) {
        return loadManager(path, false);
    }

    /** Loads and starts every manager of the file; false (with all undone) on any failure. */
    public static synchronized boolean loadManager(String path, boolean reload) {
        List<ServiceManager> started = new ArrayList<ServiceManager>();
        try {
            Element server = parse(path).getDocumentElement();
            for (Element log : ServiceManager.children(server, "default-log")) {
                for (Element debug : ServiceManager.children(log, "debug")) {
                    defaultDebug = Boolean.parseBoolean(debug.getAttribute("output"));
                }
            }
            for (Element m : ServiceManager.children(server, "manager")) {
                String name = m.getAttribute("name");
                if (findManager(name) != null) {
                    if (!reload) {
                        continue;
                    }
                    unloadManager(name);
                }
                ServiceManager manager = new ServiceManager(name);
                synchronized (managers) {
                    managers.put(name, manager);
                    paths.put(name, path);
                }
                started.add(manager);
                manager.load(m);
            }
            return true;
        } catch (Throwable e) {
            System.err.println("Failed to load the service definition " + path + ": " + e);
            e.printStackTrace();
            for (int i = started.size() - 1; i >= 0; i--) {
                started.get(i).destroy();
            }
            return false;
        }
    }

    private static Document parse(String path) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        File file = new File(path);
        if (file.isFile()) {
            return f.newDocumentBuilder().parse(file);
        }
        URL url = Thread.currentThread().getContextClassLoader().getResource(path);
        if (url == null) {
            throw new IllegalArgumentException("Definition not found: " + path);
        }
        InputStream in = url.openStream();
        try {
            return f.newDocumentBuilder().parse(in, url.toString());
        } finally {
            in.close();
        }
    }

    /** Takes a definition path or a manager name; anything not loaded is ignored. */
    public static synchronized void unloadManager(String pathOrName) {
        List<String> names = new ArrayList<String>();
        synchronized (managers) {
            for (Map.Entry<String, String> e : paths.entrySet()) {
                if (e.getValue().equals(pathOrName)) {
                    names.add(e.getKey());
                }
            }
        }
        if (names.isEmpty()) {
            names.add(pathOrName);
        }
        for (String name : names) {
            ServiceManager m = findManager(name);
            if (m != null) {
                m.destroy();
            }
        }
    }

    public static ServiceManager findManager(String name) {
        synchronized (managers) {
            return managers.get(name);
        }
    }

    static void removeManager(ServiceManager manager) {
        synchronized (managers) {
            if (managers.get(manager.getName()) == manager) {
                managers.remove(manager.getName());
                paths.remove(manager.getName());
            }
        }
    }

    /** Null when absent; a name with no manager is searched in every manager. */
    public static Object getServiceObject(ServiceName name) {
        if (name == null) {
            return null;
        }
        if (name.getServiceManagerName() != null) {
            return getServiceObject(name.getServiceManagerName(), name.getServiceName());
        }
        List<ServiceManager> all;
        synchronized (managers) {
            all = new ArrayList<ServiceManager>(managers.values());
        }
        for (ServiceManager m : all) {
            Object o = m.getServiceObject(name.getServiceName());
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    public static Object getServiceObject(String managerName, String serviceName) {
        ServiceManager m = findManager(managerName);
        return m == null ? null : m.getServiceObject(serviceName);
    }

    /** Makes the named service (a Logger) the system logger. */
    public static void setLogger(ServiceName name) {
        loggerName = name;
    }

    /** Writes a framework message through the system log service, else to standard output. */
    static void info(String message) {
        Object o = getServiceObject(loggerName);
        if (o instanceof jp.ossc.nimbus.service.log.LogService) {
            ((jp.ossc.nimbus.service.log.LogService) o).info(message, null);
        } else {
            System.out.println(message);
        }
    }

    public static Logger getLogger() {
        Object o = getServiceObject(loggerName);
        return o instanceof Logger ? (Logger) o : DEFAULT_LOGGER;
    }
}

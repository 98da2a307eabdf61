// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.core;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The services of one &lt;manager&gt; element: registers, configures, creates and starts them.
 */
public class ServiceManager {
    private static class Entry {
        String name;
        Element element;
        boolean factory;
        Object instance;
        final List<String> depends = new ArrayList<String>();
    }

    private final String name;
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final List<Entry> started = new ArrayList<Entry>();
    private final List<Object> factoryMade = new ArrayList<Object>();
    private final AtomicBoolean destroyed = new AtomicBoolean();

    ServiceManager(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Registers every service, sets attributes in document order, creates all, then starts. */
    void load(Element manager) throws Exception {
        List<Entry> all = new ArrayList<Entry>();
        for (Element s : children(manager, "service")) {
            register(s, all);
        }
        for (Entry e : all) {
            if (!e.factory) {
                configure(e.instance, e.element);
            }
        }
        List<Entry> order = new ArrayList<Entry>();
        Set<Entry> seen = new HashSet<Entry>();
        for (Entry e : all) {
            order(e, order, seen);
        }
        for (Entry e : order) {
            if (e.instance instanceof ServiceBase) {
                ((ServiceBase) e.instance).create();
            }
        }
        for (Entry e : order) {
            synchronized (started) {
                started.add(e);
            }
            if (e.instance instanceof ServiceBase) {
                ((ServiceBase) e.instance).start();
                ServiceManagerFactory.info("Service " + name + "#" + e.name + " started");
            }
        }
    }

    private void register(Element s, List<Entry> all) throws Exception {
        Entry e = new Entry();
        e.name = s.getAttribute("name");
        e.element = s;
        e.factory = "factory".equalsIgnoreCase(s.getAttribute("instance"));
        synchronized (entries) {
            if (entries.containsKey(e.name)) {
                throw new IllegalArgumentException("Duplicate service " + name + "#" + e.name);
            }
            entries.put(e.name, e);
        }
        if (!e.factory) {
            e.instance = instantiate(s);
        }
        all.add(e);
        for (Element d : children(s, "depends")) {
            List<Element> nested = children(d, "service");
            if (nested.isEmpty()) {
                e.depends.add(text(d));
            }
            for (Element n : nested) {
                e.depends.add(n.getAttribute("name"));
                register(n, all);
            }
        }
    }

    // depended-on services first, otherwise document order; factory services are not started here
    private void order(Entry e, List<Entry> order, Set<Entry> seen) {
        if (!seen.add(e)) {
            return;
        }
        for (String d : e.depends) {
            ServiceName sn = ServiceName.parse(d, name);
            Entry dep;
            synchronized (entries) {
                dep = name.equals(sn.getServiceManagerName()) ? entries.get(sn.getServiceName()) : null;
            }
            if (dep != null) {
                order(dep, order, seen);
            }
        }
        if (!e.factory) {
            order.add(e);
        }
    }

    private Object instantiate(Element s) throws Exception {
        Object o = newObject(s.getAttribute("code"));
        if (o instanceof ServiceBase) {
            ((ServiceBase) o).setServiceManagerName(name);
            ((ServiceBase) o).setServiceName(s.getAttribute("name"));
        }
        return o;
    }

    /** Null if absent; a factory service gives a new, started instance on each call. */
    public Object getServiceObject(String serviceName) {
        Entry e;
        synchronized (entries) {
            e = entries.get(serviceName);
        }
        if (e == null) {
            return null;
        }
        if (!e.factory) {
            return e.instance;
        }
        try {
            Object o = instantiate(e.element);
            configure(o, e.element);
            if (o instanceof ServiceBase) {
                synchronized (factoryMade) {
                    factoryMade.add(o);
                }
                ((ServiceBase) o).start();
            }
            return o;
        } catch (Exception ex) {
            System.err.println("Failed to make service " + name + "#" + serviceName + ": " + ex);
            ex.printStackTrace();
            return null;
        }
    }

    public Object getService(String serviceName) {
        return getServiceObject(serviceName);
    }

    /** Stops, destroys and unregisters one service. */
    public void destroyService(String serviceName) {
        Entry e;
        synchronized (entries) {
            e = entries.remove(serviceName);
        }
        if (e == null) {
            return;
        }
        synchronized (started) {
            started.remove(e);
        }
        if (e.instance instanceof ServiceBase) {
            ((ServiceBase) e.instance).stop();
            ((ServiceBase) e.instance).destroy();
        }
    }

    /** Stops all services in reverse start order, then destroys them; holds no lock meanwhile. */
    public void destroy() {
        if (!destroyed.compareAndSet(false, true)) {
            return;
        }
        List<Object> objects = new ArrayList<Object>();
        synchronized (started) {
            for (Entry e : started) {
                objects.add(e.instance);
            }
        }
        synchronized (entries) {
            for (Entry e : entries.values()) {
                if (e.instance != null && !objects.contains(e.instance)) {
                    objects.add(e.instance);
                }
            }
        }
        Collections.reverse(objects);
        synchronized (factoryMade) {
            for (int i = factoryMade.size() - 1; i >= 0; i--) {
                objects.add(factoryMade.get(i));
            }
        }
        for (Object o : objects) {
            if (o instanceof ServiceBase) {
                ((ServiceBase) o).stop();
            }
        }
        for (Object o : objects) {
            if (o instanceof ServiceBase) {
                ((ServiceBase) o).destroy();
            }
        }
        ServiceManagerFactory.removeManager(this);
    }

    // ---- definition handling ----

    /** Applies the &lt;attribute&gt; and &lt;invoke&gt; children of el to target in document order. */
    private void configure(Object target, Element el) throws Exception {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            String tag = ((Element) n).getTagName();
            if (tag.equals("attribute")) {
                setAttribute(target, (Element) n);
            } else if (tag.equals("invoke")) {
                invoke(target, (Element) n);
            }
        }
    }

    private void setAttribute(Object target, Element a) throws Exception {
        String attr = a.getAttribute("name");
        List<Method> setters = new ArrayList<Method>();
        for (boolean exact : new boolean[] {true, false}) {
            for (Method m : target.getClass().getMethods()) {
                String mn = m.getName();
                String want = "set" + attr;
                if (m.getParameterCount() == 1 && !m.isBridge() && mn.length() == want.length()
                        && (exact ? mn.equals("set" + Character.toUpperCase(attr.charAt(0)) + attr.substring(1))
                                : mn.equalsIgnoreCase(want))) {
                    setters.add(m);
                }
            }
            if (!setters.isEmpty()) {
                break;
            }
        }
        if (setters.isEmpty()) {
            throw new NoSuchMethodException(target.getClass().getName() + " has no setter for " + attr);
        }
        Element ref = first(a, "service-ref");
        Element obj = first(a, "object");
        if (ref != null || obj != null) {
            ServiceName sn = ref == null ? null : ServiceName.parse(text(ref), name);
            Object v = ref == null ? buildObject(obj) : ServiceManagerFactory.getServiceObject(sn);
            for (Method m : setters) {
                if (v != null && wrap(m.getParameterTypes()[0]).isInstance(v)) {
                    call(m, target, v);
                    return;
                }
            }
            for (Method m : setters) {
                if (sn != null && m.getParameterTypes()[0] == ServiceName.class) {
                    call(m, target, sn);
                    return;
                }
            }
            throw new IllegalArgumentException("Attribute " + attr + " of " + target.getClass().getName()
                    + " does not accept " + (sn != null ? "service " + sn : v));
        }
        String t = text(a);
        Collections.sort(setters, (x, y) -> rank(x.getParameterTypes()[0]) - rank(y.getParameterTypes()[0]));
        for (Method m : setters) {
            Object v;
            try {
                v = convert(t, m.getParameterTypes()[0]);
            } catch (Exception e) {
                continue;
            }
            call(m, target, v);
            return;
        }
        throw new IllegalArgumentException("Attribute " + attr + " of " + target.getClass().getName()
                + " does not accept \"" + t + "\"");
    }

    private void invoke(Object target, Element inv) throws Exception {
        String mname = inv.getAttribute("name");
        List<Element> args = children(inv, "argument");
        next:
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(mname) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] vals = new Object[args.size()];
            for (int i = 0; i < vals.length; i++) {
                Element arg = args.get(i);
                Class<?> p = m.getParameterTypes()[i];
                try {
                    String type = arg.getAttribute("type").trim();
                    Class<?> t = type.length() == 0 ? p : classFor(type);
                    Element o = first(arg, "object");
                    Element ref = first(arg, "service-ref");
                    vals[i] = o != null ? buildObject(o)
                            : ref != null ? ServiceManagerFactory.getServiceObject(ServiceName.parse(text(ref), name))
                            : convert(text(arg), t);
                } catch (Exception e) {
                    continue next;
                }
                if (vals[i] != null && !wrap(p).isInstance(vals[i])) {
                    continue next;
                }
            }
            call(m, target, vals);
            return;
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + mname + " for " + args.size() + " arguments");
    }

    private Object buildObject(Element o) throws Exception {
        Object x = newObject(o.getAttribute("code"));
        configure(x, o);
        return x;
    }

    private static void call(Method m, Object target, Object... args) throws Exception {
        try {
            m.setAccessible(true);
        } catch (RuntimeException ignore) {
            // public methods of public classes need nothing
        }
        try {
            m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            throw c instanceof Exception ? (Exception) c : e;
        }
    }

    private static int rank(Class<?> t) {
        if (t == String.class || t == Object.class) {
            return 0;
        }
        if (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class) {
            return 1;
        }
        if (t == ServiceName.class) {
            return 2;
        }
        return t.isArray() || Map.class.isAssignableFrom(t) ? 3 : 4;
    }

    /** Converts definition text to the setter's type; a service type takes a service name. */
    private Object convert(String t, Class<?> type) throws Exception {
        if (type == String.class || type == Object.class) {
            return t;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(t);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(t);
        }
        if (type == boolean.class || type == Boolean.class) {
            if (!t.equalsIgnoreCase("true") && !t.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException(t);
            }
            return Boolean.valueOf(t);
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(t);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(t);
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(t);
        }
        if (type == ServiceName.class) {
            return ServiceName.parse(t, name);
        }
        if (type == String[].class) {
            return split(t);
        }
        if (type == ServiceName[].class) {
            String[] parts = split(t);
            ServiceName[] r = new ServiceName[parts.length];
            for (int i = 0; i < r.length; i++) {
                r[i] = ServiceName.parse(parts[i], name);
            }
            return r;
        }
        if (type == Properties.class) {
            Properties p = new Properties();
            p.load(new StringReader(t));
            return p;
        }
        if (type.isAssignableFrom(LinkedHashMap.class)) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            for (String line : t.split("\\r?\\n")) {
                line = line.trim();
                int i = line.indexOf('=');
                if (line.length() > 0 && !line.startsWith("#") && i > 0) {
                    map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
            }
            return map;
        }
        // Types not handled above are taken as a service name to look up, so text for any other
        // type fails here; Nimbus instead converts attribute text through property editors, which
        // cover more types, such as File or Class.
        Object o = ServiceManagerFactory.getServiceObject(ServiceName.parse(t, name));
        if (o != null && type.isInstance(o)) {
            return o;
        }
        throw new IllegalArgumentException("Cannot convert \"" + t + "\" to " + type.getName());
    }

    private static String[] split(String t) {
        List<String> r = new ArrayList<String>();
        for (String s : t.split("[,\\r\\n]")) {
            if (s.trim().length() > 0) {
                r.add(s.trim());
            }
        }
        return r.toArray(new String[r.size()]);
    }

    private static Class<?> wrap(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        return t == int.class ? Integer.class : t == long.class ? Long.class : t == boolean.class ? Boolean.class
                : t == short.class ? Short.class : t == double.class ? Double.class : t == float.class ? Float.class
                : t == char.class ? Character.class : t == byte.class ? Byte.class : Void.class;
    }

    private static Class<?> classFor(String type) throws ClassNotFoundException {
        for (Class<?> p : new Class<?>[] {int.class, long.class, boolean.class, short.class, double.class, float.class}) {
            if (p.getName().equals(type)) {
                return p;
            }
        }
        return Class.forName(type, true, loader());
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ServiceManager.class.getClassLoader();
    }

    private static Object newObject(String code) throws Exception {
        Constructor<?> c = Class.forName(code.trim(), true, loader()).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> r = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                r.add((Element) n);
            }
        }
        return r;
    }

    private static Element first(Element parent, String tag) {
        List<Element> r = children(parent, tag);
        return r.isEmpty() ? null : r.get(0);
    }

    /** The element's own text, trimmed. */
    private static String text(Element el) {
        StringBuilder b = new StringBuilder();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                b.append(n.getNodeValue());
            }
        }
        return b.toString().trim();
    }
}

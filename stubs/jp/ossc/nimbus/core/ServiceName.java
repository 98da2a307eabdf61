// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.core;

import java.io.Serializable;

/**
 * A service's name within its manager, written "Manager#Service".
 */
public class ServiceName implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String managerName;
    private final String serviceName;

    public ServiceName(String managerName, String serviceName) {
        this.managerName = managerName;
        this.serviceName = serviceName;
    }

    /** Parses "Manager#Service"; a bare name has no manager. */
    public ServiceName(String name) {
        this(parse(name, null).managerName, parse(name, null).serviceName);
    }

    /** Parses "Manager#Service" or a bare name, which then belongs to defaultManager. */
    public static ServiceName parse(String text, String defaultManager) {
        String s = text.trim();
        int i = s.indexOf('#');
        return i < 0 ? new ServiceName(defaultManager, s)
                : new ServiceName(s.substring(0, i).trim(), s.substring(i + 1).trim());
    }

    public String getServiceManagerName() {
        return managerName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ServiceName)) {
            return false;
        }
        ServiceName n = (ServiceName) o;
        return eq(managerName, n.managerName) && eq(serviceName, n.serviceName);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return (managerName == null ? 0 : managerName.hashCode() * 31)
                + (serviceName == null ? 0 : serviceName.hashCode());
    }

    public String toString() {
        return managerName + '#' + serviceName;
    }
}

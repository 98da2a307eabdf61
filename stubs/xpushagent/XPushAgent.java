// Stand-in replacing the external monitoring agent (<xpush.home>/conf/XPushAgent.jar) that the SSH shell's "agent start|stop" loads into the running server.
package xpushagent;

import java.lang.instrument.Instrumentation;

import org.slf4j.LoggerFactory;

/**
 * Takes the JSON argument the shell passes (Action, MonitorServerIP, MonitorServerPort, ...) and
 * logs it through the server's log. Packed into XPushAgent.jar with the manifest line
 * "Agent-Class: xpushagent.XPushAgent".
 */
public class XPushAgent {
    public static void agentmain(String args, Instrumentation inst) {
        // a logger per call: the server's log service may have been reloaded since the last one
        LoggerFactory.getLogger(XPushAgent.class).info("XPushAgent loaded with " + args);
    }
}

/*
 * Writes a heap dump of the running JVM to the given file through a proxy for the HotSpot
 * diagnostic MBean on the platform MBean server, rethrowing any failure unchecked.
 */
package com.talrifen.xpush.util;

import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Writes a heap dump of this JVM through the HotSpot diagnostic MBean.
 */
public class HeapDumper {
	private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

	public static void dumpHeap(String file, boolean live) {
		try {
			HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(
					ManagementFactory.getPlatformMBeanServer(), HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
			// With live true, only objects still reachable are dumped.
			bean.dumpHeap(file, live);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

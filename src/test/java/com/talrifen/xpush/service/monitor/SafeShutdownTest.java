/*
 * Starts a server, then sends safe shutdown through AdminTool's console connection on 10083. It
 * polls until the PushServer manager is unregistered, the publisher reports not running, and ports
 * 10083 and 10081 both refuse connections, all within one shared 10 s deadline.
 */
package com.talrifen.xpush.service.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;
import com.talrifen.xpush.tool.AdminTool;

import java.net.ConnectException;
import java.net.Socket;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * "safe shutdown" sent with AdminTool ends the whole server, as main's wait loop sees it.
 */
public class SafeShutdownTest {
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		publisher = TestServer.start("shutdown");
	}

	@AfterClass
	public static void stop() {
		// After a passing test the manager is already gone, so the stop is skipped.
		if (ServiceManagerFactory.findManager("PushServer") != null) {
			TestServer.stop(publisher);
		}
	}

	@Test
	public void safeShutdownStopsTheServer() throws Exception {
		// AdminTool returns after sending the command; the shutdown itself completes
		// asynchronously.
		AdminTool.main(new String[] {"127.0.0.1", "10083", "user1", "password1", "safe", "shutdown"});
		long end = System.currentTimeMillis() + 10000;
		while (ServiceManagerFactory.findManager("PushServer") != null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertNull(ServiceManagerFactory.findManager("PushServer"));
		assertFalse(publisher.isRunning());
		// the Netty listeners close a moment after their services stop
		for (int port : new int[] {10083, 10081}) {
			// Shares the deadline from above, so the whole sequence has 10 s in total.
			while (isOpen(port) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertFalse("port " + port, isOpen(port));
		}
	}

	/**
	 * Only a refused connection counts as closed; any other socket error propagates and fails the
	 * test.
	 */
	private static boolean isOpen(int port) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (ConnectException e) {
			return false;
		}
	}
}

/*
 * Starts the server's main class in a child JVM, with a home directory whose definition has every
 * >10081< value changed to >10091<. It collects the child's merged stdout and stderr until the
 * stream closes. It then checks exit status 255, the runtime listening on 10091, and the
 * invalid-license line.
 */
package com.talrifen.xpush.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The start command of the README.
 */
public class XPushServerTest {
	/** The start command loads the definition, then exits once the licence stand-in refuses. */
	@Test
	public void mainExitsOnRefusedLicence() throws Exception {
		File home = new File("target/licence-home/conf");
		home.mkdirs();
		String definition = new String(java.nio.file.Files.readAllBytes(new File("conf/xpush_config.xml").toPath()), StandardCharsets.UTF_8);
		// A plain text replace, so every element whose whole content is 10081 becomes 10091.
		java.nio.file.Files.write(new File(home, "xpush_config.xml").toPath(),
				definition.replace(">10081<", ">10091<").getBytes(StandardCharsets.UTF_8));
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dxpush.home=" + home.getParent(), "-cp", System.getProperty("java.class.path"),
				XPushServer.class.getName());
		pb.redirectErrorStream(true);
		Process process = pb.start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buf = new byte[8192];
		// Blocks until the child exits and closes its output.
		for (int n; (n = in.read(buf)) > 0;) {
			output.write(buf, 0, n);
		}
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String log = output.toString("UTF-8");
		assertEquals(log, 255, process.exitValue());
		assertTrue(log, log.contains("Runtime started with listening port 10091"));
		assertTrue(log, log.contains("Invalid license"));
	}
}

/*
 * Runs the properties-based embedding path in a child JVM and checks the result from the parent.
 * The test launches this class's main with the shipped definition and the child's home directory
 * as arguments. Main overrides the publisher port through a Properties entry, has the loader write
 * the patched definition into that home, and starts the server. The parent drains the child's
 * merged output until the stream ends. It then requires exit status 255, the started-port and
 * invalid-license log lines, and the new port in the written file.
 */
package com.talrifen.xpush.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The embedding API: the definition patched from properties, written anew and started; the
 * licence check then refuses and ends the program.
 */
public class XPushPropertiesLoaderTest {

	/** Run in a JVM of its own, since the refused licence ends it. */
	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		// The key names the service and the attribute to override, so the test can find 10094 in
		// both the log and the written file.
		properties.setProperty("xpush.RuntimePublisher.Port", "10094");
		XPushPropertiesLoader loader = new XPushPropertiesLoader(properties);
		loader.setOriginalConfig(args[0]);
		// args[1] is the home directory with a trailing separator, as the test passes it.
		loader.setNewConfigFile(args[1], "patched_config.xml");
		loader.startServerWithProperties();
		// Keeps main alive if the start call returns; the refused licence is expected to end the
		// JVM well within this time.
		Thread.sleep(30000);
	}

	@Test
	public void patchedDefinitionStartsAndLicenceRefuses() throws Exception {
		File home = new File("target/embedding-home");
		new File(home, "conf").mkdirs();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Duser.dir=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
				getClass().getName(), new File("conf/xpush_config.xml").getAbsolutePath(),
				home.getAbsolutePath() + File.separator).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buf = new byte[8192];
		// Reads until end of stream, which comes when the child exits and closes its output, so
		// the later waitFor mostly confirms the exit.
		for (int n; (n = in.read(buf)) > 0;) {
			output.write(buf, 0, n);
		}
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String log = output.toString("UTF-8");
		// The child's log is the assertion message, so a failure shows what the child printed.
		assertEquals(log, 255, process.exitValue());
		assertTrue(log, log.contains("Runtime started with listening port 10094"));
		assertTrue(log, log.contains("Invalid license"));
		String written = new String(Files.readAllBytes(new File(home, "patched_config.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.contains("10094"));
	}
}

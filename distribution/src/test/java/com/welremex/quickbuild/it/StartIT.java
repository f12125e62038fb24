/*
 * Reads the manifest of each jar in the shared server's plugins folder and checks that the console
 * logged a start line for every jar with a non-empty Bundle-Activator, that more than 60 such jars
 * exist, and that startup finished.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.jar.JarFile;

import org.junit.Test;

/** A server started from the install directory starts every plugin that the install holds. */
public class StartIT {

	@Test
	public void everyPluginStarts() throws Exception {
		TestServer server = TestServer.get();
		String console = server.console();
		int plugins = 0;
		for (File jar: new File(server.installDir, "plugins").listFiles()) {
			if (!jar.getName().endsWith(".jar"))
				continue;
			JarFile jarFile = new JarFile(jar);
			String activator = jarFile.getManifest().getMainAttributes().getValue("Bundle-Activator");
			String id = jarFile.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
			jarFile.close();
			// Jars without an activator are skipped, so they neither need a start line nor count
			// toward the total.
			if (activator != null && !activator.isEmpty()) {
				assertTrue(id, console.contains("Starting plugin '" + id + "'"));
				plugins++;
			}
		}
		assertTrue(plugins > 60);
		assertTrue(console.contains("QuickBuild server started."));
	}
	
}

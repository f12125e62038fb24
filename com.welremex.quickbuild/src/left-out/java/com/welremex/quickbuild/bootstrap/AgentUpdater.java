/*
 * Brings an agent's install directory in line with the server by comparing file names and byte
 * sizes, fetching what differs and deleting what the server no longer lists. Both update and
 * isOutOfDate walk the same areas in the same order: framework, the framework config.ini, plugins,
 * the libs plugin folder, then asset. The server's file list comes from a ConnectService proxy,
 * and downloads come from the server URL under "/agent_update", using the agent token. Files are
 * matched by size only, so a changed file of unchanged length counts as current.
 */
package com.welremex.quickbuild.bootstrap;

import com.welremex.quickbuild.RemotingProxyFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentUpdater {
	
	private static final Logger logger = LoggerFactory.getLogger(AgentUpdater.class);
	
	public static void update() {
		// config.ini is fetched every time rather than size-checked, because this directory pass
		// does not cover it.
		updateDir("framework", "jar");
		
		String url = Bootstrap.serverUrl + "/agent_update" + "/framework/configuration/config.ini";
		BootstrapUtils.download(url, Bootstrap.getAgentToken(), new File(Bootstrap.getFrameworkDir(), "configuration/config.ini"));
		updateDir("plugins", ".jar");
		updateDir("plugins/com.welremex.quickbuild.libs", ".jar");
		updateDir("asset", null);
	}
	
	/**
	 * Lists only regular files directly inside the directory, keeping those whose name ends with
	 * the suffix, or all of them when the suffix is null. Validate.notNull throws when the
	 * directory is missing or cannot be listed.
	 */
	private static Map<String, Long> getAgentFiles(String dir, String suffix) {
		Map<String, Long> fileSizes = new HashMap<>();
		File[] files = new File(Bootstrap.installDir, dir).listFiles();
		Validate.notNull(files);
		for (int i=0; i<files.length; i++) {
			if (files[i].isFile() && (suffix == null || files[i].getName().endsWith(suffix)))
				fileSizes.put(files[i].getName(), files[i].length());
		}
		return fileSizes;
	}
	
	private static boolean isDirOutOfDate(String dir, String suffix) {
		RemotingProxyFactory factory = new RemotingProxyFactory(Bootstrap.getAgentToken());
		ConnectService service = (ConnectService) factory.create(ConnectService.class, Bootstrap.serverUrl, "/service/connect");
		Map<String, Long> serverFiles = service.getFiles(dir, suffix);
		// Map equality needs the same names with the same sizes, so an extra, missing or resized
		// file on either side counts as out of date.
		return !serverFiles.equals(getAgentFiles(dir, suffix));
	}

	private static void updateDir(String dir, String suffix) {
		RemotingProxyFactory factory = new RemotingProxyFactory(Bootstrap.getAgentToken());
		ConnectService service = (ConnectService) factory.create(ConnectService.class, Bootstrap.serverUrl, "/service/connect");

		logger.info("Updating " + dir + "...");
		
		Map<String, Long> serverFiles = service.getFiles(dir, suffix);
		Map<String, Long> agentFiles = getAgentFiles(dir, suffix);

		for (Map.Entry<String, Long> entry: serverFiles.entrySet()) {
			// A file the agent lacks yields null here, which never equals the server size, so it
			// is downloaded.
			if (!ObjectUtils.equals(entry.getValue(), agentFiles.get(entry.getKey()))) {
				logger.info("Downloading file '" + entry.getKey() + "'...");
				
				File file = resolveFile(dir, entry.getKey());
				try {
					String url = Bootstrap.serverUrl + "/agent_update" + "/" + dir + "/" + entry.getKey();
					BootstrapUtils.download(url, Bootstrap.getAgentToken(), file);
				} catch (Throwable e) {
					// Removing a partial download means the next run sees the file as missing and
					// fetches it again.
					if (file.exists())
						BootstrapUtils.deleteFile(file);
					throw BootstrapUtils.wrapAsUnchecked(e);
				}
			}
		}
		for (String file: agentFiles.keySet()) {
			if (!serverFiles.containsKey(file)) {
				logger.info("Removing file '" + file + "'...");
				BootstrapUtils.deleteFile(new File(Bootstrap.installDir, dir + "/" + file));
			}
		}
	}
	
	private static File resolveFile(String dir, String name) {
		File baseDir = new File(Bootstrap.installDir, dir);
		File file = new File(baseDir, name);
		try {
			// The trailing separator stops a sibling such as "plugins2/x" from passing the prefix
			// check for "plugins".
			String basePath = baseDir.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath))
				throw new IllegalArgumentException("File '" + name + "' is outside of directory '" + dir + "'.");
		} catch (IOException e) {
			throw BootstrapUtils.wrapAsUnchecked(e);
		}
		return file;
	}
	
	/**
	 * Stops at the first stale area. config.ini is compared byte for byte through a temp copy.
	 */
	public static boolean isOutOfDate() {
		if (isDirOutOfDate("framework", ".jar"))
			return true;

		File tempFile = BootstrapUtils.createTempFile("updater", ".tmp");
		try {
			String url = Bootstrap.serverUrl + "/agent_update" + "/framework/configuration/config.ini";
			BootstrapUtils.download(url, Bootstrap.getAgentToken(), tempFile);
			if (!Arrays.equals(BootstrapUtils.readFileAsBytes(tempFile), 
					BootstrapUtils.readFileAsBytes(new File(Bootstrap.getFrameworkDir(), "configuration/config.ini"))))
				return true;
		} finally {
			// Runs on the early return and when the download throws.
			BootstrapUtils.deleteFile(tempFile);
		}

		if (isDirOutOfDate("plugins", ".jar"))
			return true;

		if (isDirOutOfDate("plugins/com.welremex.quickbuild.libs", ".jar"))
			return true;

		if (isDirOutOfDate("asset", null))
			return true;

		return false;
	}
	
}

/*
 * Brings an agent installation in line with the server. For each directory it asks the server's
 * connect service for a map of file names to sizes. It then downloads files whose size differs or
 * that are missing locally, and deletes local files the server does not list. During update the
 * framework config.ini is downloaded unconditionally, while isOutOfDate compares it byte for byte
 * against a temporary download. isOutOfDate checks the same directories in the same order as
 * update and stops at the first difference. All methods read shared static state from Bootstrap:
 * the server URL, the agent token and the install directory.
 */
package com.welremex.quickbuild.bootstrap;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.RemotingProxyFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentUpdater {
	private static final Logger logger = LoggerFactory.getLogger(AgentUpdater.class);
	
	public static void update() {
		updateDir("framework", ".jar");
		String url = Bootstrap.serverUrl + "/agent_update" + "/framework/configuration/config.ini";
		BootstrapUtils.download(url, Bootstrap.getAgentToken(), new File(Bootstrap.getFrameworkDir(), "configuration/config.ini"));
		updateDir("plugins", ".jar");
		updateDir("plugins/com.welremex.quickbuild.libs", ".jar");
		updateDir("plugins/site", ".jar");
		updateDir("asset", null);
	}
	
	/**
	 * Rejects names that resolve outside dir after canonicalization. For example, with dir
	 * /opt/agent/plugins, the name ../x.jar resolves to /opt/agent/x.jar, which does not start
	 * with /opt/agent/plugins/, so it throws.
	 */
	private static File getChildFile(File dir, String name) {
		File file = new File(dir, name);
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator stops a sibling such as plugins2 from passing the prefix
			// test for plugins.
			if (!dirPath.endsWith(File.separator))
				dirPath += File.separator;
			if (!filePath.startsWith(dirPath))
				throw new QuickbuildException("Invalid file name: " + name);
		} catch (IOException e) {
			throw new QuickbuildException("Unable to resolve file: " + name, e);
		}
		return file;
	}
	
	private static Map<String, Long> getAgentFiles(String dir, final String suffix) {
		Map<String, Long> fileSizes = new HashMap<>();
		File[] files = new File(Bootstrap.installDir, dir).listFiles();
		// listFiles returns null when the directory is missing or unreadable; that yields an empty
		// map, so every server file is then treated as missing.
		if (files != null) {
			for (int i=0; i<files.length; i++) {
				if (files[i].isFile() && (suffix == null || files[i].getName().endsWith(suffix)))
					fileSizes.put(files[i].getName(), files[i].length());
			}
		}
		return fileSizes;
	}
	
	private static boolean isDirOutOfDate(String dir, String suffix) {
		RemotingProxyFactory factory = new RemotingProxyFactory(Bootstrap.getAgentToken());
		ConnectService service = factory.create(
				ConnectService.class, 
		 		Bootstrap.serverUrl, 
		 		"/service/connect");
		Map<String, Long> serverFiles = service.getFiles(dir, suffix);
		// Map equality needs the same names and sizes on both sides, so extra local files also
		// count as out of date.
		return !serverFiles.equals(getAgentFiles(dir, suffix));
	}
	
	private static void updateDir(String dir, String suffix) {
		RemotingProxyFactory factory = new RemotingProxyFactory(Bootstrap.getAgentToken());
		ConnectService service = factory.create(
				ConnectService.class, 
		 		Bootstrap.serverUrl, 
		 		"/service/connect");
		
		logger.info("Updating " + dir + "...");
		Map<String, Long> serverFiles = service.getFiles(dir, suffix);
		Map<String, Long> agentFiles = getAgentFiles(dir, suffix);
		
		for (Map.Entry<String, Long> entry: serverFiles.entrySet()) {
			// Compares sizes only; a missing local entry gives null, which never equals a server
			// size, so new files are always fetched.
			if (!ObjectUtils.equals(entry.getValue(), agentFiles.get(entry.getKey()))) {
				logger.info("Downloading file '" + entry.getKey() + "'...");
				File dirFile = new File(Bootstrap.installDir, dir);
				if (!dirFile.exists() && !dirFile.mkdirs())
					throw new QuickbuildException("Unable to create directory: " + dirFile.getAbsolutePath());
				File file = getChildFile(dirFile, entry.getKey());
				try {
					String url = Bootstrap.serverUrl + "/agent_update" + "/" + dir + "/" + entry.getKey();
					BootstrapUtils.download(url, Bootstrap.getAgentToken(), file);
				} catch (Throwable t) {
					// Removes a partial download so that a later size comparison does not treat it
					// as current.
					if (file.exists())
						BootstrapUtils.deleteFile(file);
					throw BootstrapUtils.wrapAsUnchecked(t);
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
	
	/**
	 * Check if agent needs updating.
	 * 
	 * @return 
	 * 			true if agent needs updating, false otherwise.
	 */
	public static boolean isOutOfDate() {
		if (isDirOutOfDate("framework", ".jar"))
			return true;
		
		File tempFile = BootstrapUtils.createTempFile("updater", ".tmp");
		try {
			String url = Bootstrap.serverUrl + "/agent_update" + "/framework/configuration/config.ini";
			BootstrapUtils.download(url, Bootstrap.getAgentToken(), tempFile);
			
			if (!Arrays.equals(BootstrapUtils.readFileAsBytes(tempFile), BootstrapUtils.readFileAsBytes(new File(Bootstrap.getFrameworkDir(), "configuration/config.ini"))))
				return true;
		} finally {
			BootstrapUtils.deleteFile(tempFile);
		}

		if (isDirOutOfDate("plugins", ".jar"))
			return true;
		
		if (isDirOutOfDate("plugins/com.welremex.quickbuild.libs", ".jar"))
			return true;
		
		if (isDirOutOfDate("plugins/site", ".jar"))
			return true;
		
		if (isDirOutOfDate("asset", null))
			return true;
		
		return false;
	}

}

/*
 * Migrates an older installation's configuration, assets, plugins and database into the install
 * directory that Bootstrap was initialised with, after a yes/no prompt and an absolute path
 * argument. The old layout is recognised by marker files. One layout is refused. The
 * resource/asset layout gets config rewrites, file copies and a data-version comparison. The
 * productInfo.properties layout is converted using a storage directory read from the console. All
 * database work runs through successive Bootstrap.boot calls against either the old or the new
 * install, each given a BootAction callback. Two values are shared across those boots: the migrate
 * directory carries exported data, and a two-slot array carries version strings out of the
 * callbacks.
 */
package com.welremex.quickbuild.bootstrap;

import com.welremex.quickbuild.QuickbuildException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class Migrate {
	
	private static final Logger logger = LoggerFactory.getLogger(Migrate.class);

	/**
	 * commandArgs[0] must be the absolute path of the old installation. Failed checks end the run
	 * by throwing RuntimeException, and I/O failures propagate because main declares Throwable.
	 */
	public static void main(String[] commandArgs) throws Throwable {
		final String upgradeScript = SystemUtils.IS_OS_WINDOWS?"upgrade.bat":"upgrade.sh";
		
		System.out.println("We suggest to run " + upgradeScript + " to upgrade an installation " 
				+ "in-place so that you do not need to switch installation directory after migration. "
				+ "Do you still want to continue (y/n)?");
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String input;
		try {
			input = reader.readLine();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		// Input is lowercased, so "y" and "Y" continue. Any other answer, including "yes", exits
		// with status 0 before the argument count is even checked.
		if (!input.toLowerCase().equals("y"))
			System.exit(0);
		
		if (commandArgs.length < 1)
			throw new RuntimeException("Missing command argument: Please specify the installation directory of a previous QuickBuild version from which you want to migrate.");
		
		// Must run before Bootstrap.installDir is read on the following lines.
		Bootstrap.init("migrate");
		
		// Working area for exported and upgraded data, shared by every later boot. It is emptied
		// if present, so files from an earlier run cannot mix into export or import.
		File dataDir = new File(Bootstrap.installDir, "migrate");
		if (dataDir.exists())
			FileUtils.cleanDirectory(dataDir);
		else if (!dataDir.mkdir())
			throw new RuntimeException("Can not create directory '" + dataDir.getAbsolutePath() + "'.");
		
		final File migrateFrom = new File(commandArgs[0]);
		// Relative paths are rejected before existence is tested.
		if (!migrateFrom.isAbsolute()) 
			throw new RuntimeException("Please specify absolute path to installation directory of previous QuickBuild version.");
		
		if (!migrateFrom.exists())
			throw new RuntimeException("Directory '" + migrateFrom.getAbsolutePath() + "' does not exist.");
		
		// The new install must be stopped; the old one is checked separately once its layout is
		// known.
		if (BootstrapUtils.isServerRunning(Bootstrap.installDir)) 
			throw new RuntimeException("QuickBuild server is currently running. Please stop it before migration.");

		// Marker files pick the branch: misc/release is refused, resource/release or asset/release
		// takes the main path, productInfo.properties takes the conversion path, and anything else
		// is rejected at the end.
		if (new File(migrateFrom, "misc/release").exists()) {
			throw new RuntimeException("This script can not be used to migrate from 2.0.x versions. Please visit page \"" +
					Bootstrap.docroot + "/Upgrade+2.0.x\" " + "for instructions on how to upgrade your 2.0.x installation.");
		} else if (new File(migrateFrom, "resource/release").exists() || new File(migrateFrom, "asset/release").exists()) {
			if (BootstrapUtils.isServerRunning(migrateFrom)) 
				throw new RuntimeException("QuickBuild server is currently running. Please stop it before migration.");
			
			// Set only when the old service was actually removed; it decides whether the service
			// is installed again after the data import.
			boolean ntServiceInstalled = false;
			
			// Remove the NT service before migration if QuickBuild is running on Windows
			if (SystemUtils.IS_OS_WINDOWS) {
				logger.info("Checking QuickBuild NT service...");
				String cmdLine =  new File(migrateFrom, "bin/server.bat").getAbsolutePath();
				// The old install's server.bat is run with "remove"; one empty line is written to
				// its standard input and the stream is closed, so a read from it gets a line and
				// then end of input.
				Process process = new ProcessBuilder(cmdLine, "remove").start();
				 
				OutputStream os = process.getOutputStream(); 
				new PrintStream(os).println();
				os.close();
				
				// All output is read before waitFor. The service counts as installed only if the
				// first output line contains "removed.".
				List<String> outputs = IOUtils.readLines(process.getInputStream());
				if (!outputs.isEmpty() && outputs.get(0).contains("removed."))
					ntServiceInstalled = true;
				process.waitFor();
			}
			
			// The old install's cached plugin library directory is emptied if it exists, or
			// created if it does not.
			File libCacheDir = new File(migrateFrom, "framework/configuration/org.eclipse.osgi");
			if (libCacheDir.exists()) {
				logger.info("Cleaning cached plugin libraries from old installation...");
				FileUtils.cleanDirectory(libCacheDir);
			} else if (!libCacheDir.mkdirs()) {
				throw new RuntimeException("Unable to create lib cache directory: " + libCacheDir.getAbsolutePath());
			}
			
			logger.info("Copying config files...");
			// No existence check here, so a missing attributes.properties makes copyFile throw and
			// stops the migration.
			FileUtils.copyFile(new File(migrateFrom, "conf/attributes.properties"), 
					new File(Bootstrap.installDir, "conf/attributes.properties"));
			
			File jettyXmlFile = new File(migrateFrom, "conf/jetty.xml");
			if (jettyXmlFile.exists()) { 
				// Whitespace is stripped before matching, which is why the second marker is
				// written as "<Newclass=" with no space. When either marker matches, the new
				// install keeps its own jetty.xml.
				String jettyXml = StringUtils.deleteWhitespace(
						FileUtils.readFileToString(jettyXmlFile));
				if (jettyXml.contains("org.mortbay.jetty.Server")
						|| jettyXml.contains("<Newclass=\"org.eclipse.jetty.util.thread.QueuedThreadPool\">")) {
					logger.warn("Jetty settings in file \"{}\" are not compatible with the new Jetty version, " +
							"and will not be migrated. Please re-configure Jetty according to the new jetty.xml if necessary.", 
							jettyXmlFile.getAbsolutePath());
				} else {
					FileUtils.copyFile(jettyXmlFile, new File(Bootstrap.installDir, "conf/jetty.xml"));
				}
			}
			
			// Optional file, copied only when present; the same holds for the protocols file
			// below.
			File excludedCiphersFile = new File(migrateFrom, "conf/ciphers.excluded");
			if (excludedCiphersFile.exists()) { 
				FileUtils.copyFile(excludedCiphersFile, new File(Bootstrap.installDir, "conf/ciphers.excluded"));
			}
			
			File excludedProtocolsFile = new File(migrateFrom, "conf/protocols.excluded");
			if (excludedProtocolsFile.exists()) { 
				FileUtils.copyFile(excludedProtocolsFile, new File(Bootstrap.installDir, "conf/protocols.excluded"));
			}
			
			String hibernateSettings = FileUtils.readFileToString(
					new File(migrateFrom, "conf/hibernate.properties"));
			
			hibernateSettings = StringUtils.replace(hibernateSettings, 
					"jdbc:h2:tcp://localhost:12315/quickbuild",
					"jdbc:h2:../sampledb/quickbuild");
			
			// This is a whole-file test, so if the flag appears anywhere, no URL gets it added.
			if (!hibernateSettings.contains(";DB_CLOSE_ON_EXIT=FALSE")) {
				hibernateSettings = StringUtils.replace(hibernateSettings, 
						"jdbc:h2:../sampledb/quickbuild", 
						"jdbc:h2:../sampledb/quickbuild;DB_CLOSE_ON_EXIT=FALSE");
			}
			
			// The test only looks for the suffix, but the replacement matches only the full
			// embedded URL; a suffix on any other URL is left as is.
			if (hibernateSettings.contains(";MV_STORE=FALSE;MVCC=FALSE")) {
				hibernateSettings = StringUtils.replace(hibernateSettings, 
						"jdbc:h2:../sampledb/quickbuild;DB_CLOSE_ON_EXIT=FALSE;MV_STORE=FALSE;MVCC=FALSE",
						"jdbc:h2:../sampledb/quickbuild;DB_CLOSE_ON_EXIT=FALSE");
			}
			
			// Keys missing anywhere in the text, commented lines included, are appended on a new
			// CRLF-separated line.
			if (!hibernateSettings.contains("hibernate.validator.apply_to_ddl")) { 
				hibernateSettings += "\r\nhibernate.validator.apply_to_ddl=false";
			}
			
			if (!hibernateSettings.contains("hibernate.connection.autocommit")) { 
				hibernateSettings += "\r\nhibernate.connection.autocommit=true";
			}
			
			// Only the text is removed, leaving an empty line where the setting was.
			hibernateSettings = StringUtils.replace(hibernateSettings, 
					"hibernate.hbm2ddl.auto=update", "");
			
			if (!hibernateSettings.contains("javax.persistence.validation.mode=none")) { 
				hibernateSettings += "\r\njavax.persistence.validation.mode=none";
			}
			
			hibernateSettings = hibernateSettings.replace(
					"hibernate.validator.autoregister_listeners=false", "");
			
			String sqlServerConnectionUrl = null;
			// Split on "\n" only, so a line may keep a trailing "\r". Only the first non-comment
			// line mentioning the jTDS URL is used.
			for (String line: StringUtils.split(hibernateSettings, "\n")) {
				if (line.contains("jdbc:jtds:sqlserver") && !line.trim().startsWith("#")) {
					sqlServerConnectionUrl = line;
					break;
				}
			}
			
			if (sqlServerConnectionUrl != null) {
				String tempStr = StringUtils.substringAfter(sqlServerConnectionUrl, "jdbc:jtds:sqlserver://");
				String hostAndPort = StringUtils.substringBefore(tempStr, "/");
				String dbName = StringUtils.substringAfter(tempStr, "/");
				// Every occurrence of the old driver class name in the file is replaced, not just
				// the one on the URL line.
				hibernateSettings = StringUtils.replace(hibernateSettings, 
						"net.sourceforge.jtds.jdbc.Driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
				// The whole matched line is replaced, so the result always starts with the
				// hibernate.connection.url key.
				String newConnectionUrl = "hibernate.connection.url=jdbc:sqlserver://" + hostAndPort + ";databaseName=" + dbName;
				hibernateSettings = StringUtils.replace(hibernateSettings, 
						sqlServerConnectionUrl, newConnectionUrl);
			
				logger.warn("Starting from 6.1.3, QuickBuild connects to SQL Server using the MS official JDBC driver instead of " +
						"jTDS for compatiblity reason. The connection url used by these two drivers is different and " +
						"QuickBuild tries to migrate it and the new url is as below, please correct it in conf/hibernate.properties " +
						"if the migration is incorrect:\n" + newConnectionUrl);
			}
			
			// Overwrites the new install's file; the original old file is left unchanged.
			FileUtils.writeStringToFile(new File(Bootstrap.installDir, "conf/hibernate.properties"), hibernateSettings);
			
			FileUtils.copyFile(new File(migrateFrom, "conf/node.properties"), 
					new File(Bootstrap.installDir, "conf/node.properties"));
			
			String log4jSettings = FileUtils.readFileToString(
					new File(migrateFrom, "conf/log4j.properties"));

			// Both Wicket logger lines are added together, only when "WicketURLDecoder" appears
			// nowhere in the file.
			if (!log4jSettings.contains("WicketURLDecoder")) {
				log4jSettings += "\r\nlog4j.logger.org.apache.wicket.protocol.http.WicketURLDecoder=ERROR";
				log4jSettings += "\r\nlog4j.logger.org.apache.wicket.protocol.http.WicketURLEncoder=ERROR";
			}
			
			// replaceAll takes a regex, where each dot matches any character; for these logger
			// names it behaves as a literal replace.
			log4jSettings = log4jSettings.replaceAll("log4j.logger.org.hibernate.cache.EhCacheProvider", 
					"log4j.logger.org.hibernate.cache.ehcache.AbstractEhcacheRegionFactory");
			
			FileUtils.writeStringToFile(new File(Bootstrap.installDir, "conf/log4j.properties"), log4jSettings);
			
			String wrapperSettings = FileUtils.readFileToString(
					new File(migrateFrom, "conf/wrapper.conf"));
			
			// The encoding marker is prepended rather than appended so that it becomes the first
			// line.
			if (!wrapperSettings.contains("#encoding=UTF-8"))
				wrapperSettings = "#encoding=UTF-8\r\n" + wrapperSettings;
			
			if (!wrapperSettings.contains("append_system_path"))
				wrapperSettings += "\r\nwrapper.java.library.path.append_system_path=TRUE";
			
			if (!wrapperSettings.contains("wrapper.jvm_exit.timeout"))
				wrapperSettings += "\r\nwrapper.jvm_exit.timeout=60";
			
			if (!wrapperSettings.contains("wrapper.restart.reload_configuration"))
				wrapperSettings += "\r\nwrapper.restart.reload_configuration=TRUE";
			
			if (!wrapperSettings.contains("wrapper.pidfile=./quickbuild.pid"))
				wrapperSettings += "\r\nwrapper.pidfile=./quickbuild.pid";
			
			if (!wrapperSettings.contains("wrapper.single_invocation=TRUE"))
				wrapperSettings += "\r\nwrapper.single_invocation=TRUE";
			// The ".+?" patterns stop at the first "jar" after the prefix. The ".*" patterns from
			// hessian onward run to the last "jar" on that line, since a dot does not match line
			// breaks. Example: "classpath.3=hessian-3.1.jar" becomes
			// "classpath.3=hessian-4.0.38.jar".
			wrapperSettings = wrapperSettings.replaceAll("javax.servlet.+?jar|servlet-api-3.0.+?jar", "servlet-api-3.1.jar");
			wrapperSettings = wrapperSettings.replaceAll("jul-to-slf4j.+?jar", "jul-to-slf4j-1.7.2.jar");
			wrapperSettings = wrapperSettings.replaceAll("slf4j-api.+?jar", "slf4j-api-1.7.2.jar");
			wrapperSettings = wrapperSettings.replaceAll("slf4j-log4j12.+?jar", "slf4j-log4j12-1.7.2.jar");
			wrapperSettings = wrapperSettings.replaceAll("hessian.*jar", "hessian-4.0.38.jar");
			wrapperSettings = wrapperSettings.replaceAll("commons-codec.*jar", "commons-codec-1.10.jar");
			wrapperSettings = wrapperSettings.replaceAll("commons-io.*jar", "commons-io-1.4.jar");
			wrapperSettings = wrapperSettings.replaceAll("joda-time.*jar", "joda-time-2.7.jar");
			wrapperSettings = wrapperSettings.replaceAll("WrapperSimpleApp", "WrapperStartStopApp");
			// Only matches wrapper.jar written directly after an equals sign; other paths to it
			// are left as they are.
			wrapperSettings = wrapperSettings.replaceAll("=wrapper.jar", "=../plugins/com.welremex.quickbuild.bootstrap/lib/wrapper.jar");
			
			if (!wrapperSettings.contains("wrapper.java.library.path.2=../plugins/com.welremex.quickbuild.libs"))
				wrapperSettings += "\r\nwrapper.java.library.path.2=../plugins/com.welremex.quickbuild.libs";
			
			// Parameters 2 through 7 are added as one block, only if
			// "wrapper.app.parameter.3=start" is absent. They name Bootstrap as the start class
			// for the WrapperStartStopApp switch above.
			if (!wrapperSettings.contains("wrapper.app.parameter.3=start")) {
				wrapperSettings += "\r\nwrapper.app.parameter.2=1\r\n"
						+ "wrapper.app.parameter.3=start\r\n"
						+ "wrapper.app.parameter.4=com.welremex.quickbuild.bootstrap.Bootstrap\r\n"
						+ "wrapper.app.parameter.5=FALSE\r\n"
						+ "wrapper.app.parameter.6=1\r\n"
						+ "wrapper.app.parameter.7=stop";
			}
			
			FileUtils.writeStringToFile(new File(Bootstrap.installDir, "conf/wrapper.conf"), wrapperSettings);
			
			// The first RUN_AS_USER line of the old server.sh replaces the first such line of the
			// new one, keeping the old user setting. Nothing changes unless both scripts contain
			// one. StringUtils.replace swaps every identical copy of that line.
			if (new File(migrateFrom, "bin/server.sh").exists()) {
				String runAsUserLine = null;
				for (String line: FileUtils.readLines(new File(migrateFrom, "bin/server.sh"))) {
					if (line.contains("RUN_AS_USER")) {
						runAsUserLine = line;
						break;
					}
				}
				
				if (runAsUserLine != null) {
					File serverScriptFile = new File(Bootstrap.installDir, "bin/server.sh");
					
					String currentRunAsUserLine = null;
					for (String line: FileUtils.readLines(serverScriptFile)) {
						if (line.contains("RUN_AS_USER")) {
							currentRunAsUserLine = line;
							break;
						}
					}
					
					if (currentRunAsUserLine != null) {
						String serverScript = FileUtils.readFileToString(serverScriptFile);
						FileUtils.writeStringToFile(serverScriptFile, 
								StringUtils.replace(serverScript, currentRunAsUserLine, runAsUserLine));
						serverScriptFile.setExecutable(true);
					}
				}
			}
			
			logger.info("Copying assets...");
			// Falls back to the older "resource" name when "asset" is absent.
			File assetDir = new File(migrateFrom, "asset");
			if (!assetDir.exists())
				assetDir = new File(migrateFrom, "resource");
			FileUtils.copyDirectory(assetDir, new File(Bootstrap.installDir, "asset"), new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					// Each entry's bare name is checked against the top level of the new asset
					// directory, nested entries included, so names the new install already has
					// keep their new copies. The true argument preserves file dates.
					return !new File(new File(Bootstrap.installDir, "asset"), pathname.getName()).exists();
				}
				
			}, true);
			
			logger.info("Copying libs...");
			// Library files with the same name in the new install are overwritten by the old ones.
			FileUtils.copyDirectory(new File(migrateFrom, "plugins/com.welremex.quickbuild.libs"), 
					new File(Bootstrap.installDir, "plugins/com.welremex.quickbuild.libs"));
			
			logger.info("Copying custom plugins...");
			// Plugin identity is the name before the first underscore; for example,
			// "org.foo.bar_1.2.0.jar" gives "org.foo.bar". Only files in the new plugins directory
			// are counted.
			Set<String> newPluginNames = new HashSet<String>();
			for (File file : Bootstrap.getPluginsDir().listFiles()) {
				if (file.isFile())
					newPluginNames.add(StringUtils.substringBefore(file.getName(), "_"));
			}
			
			for (File file : new File(migrateFrom, "plugins").listFiles()) {
				// Bundled prefixes and the site directory are skipped. Any other entry must be a
				// file, or Validate.isTrue throws IllegalArgumentException. It is copied only if
				// no new plugin has the same base name.
				if (!file.getName().startsWith("com.welremex.quickbuild") 
						&& !file.getName().startsWith("com.example")
						&& !file.getName().equals("site")) {
					Validate.isTrue(file.isFile());
					if (!newPluginNames.contains(StringUtils.substringBefore(file.getName(), "_")))
						FileUtils.copyFile(file, new File(Bootstrap.getPluginsDir(), file.getName()));
				}
			}

			File oldSitePluginsDir = new File(migrateFrom, "plugins/site");
			if (oldSitePluginsDir.exists()) {
				File sitePluginsDir = new File(Bootstrap.getPluginsDir(), "site");
				// Creates the directory when missing, otherwise empties it, so it ends up holding
				// exactly the old descriptor files.
				if (!sitePluginsDir.exists() && !sitePluginsDir.mkdirs())
					throw new QuickbuildException("Unable to create directory: " + sitePluginsDir);
				else
					FileUtils.cleanDirectory(sitePluginsDir);
				
				for (File descriptorFile: oldSitePluginsDir.listFiles()) {
					Validate.isTrue(descriptorFile.isFile());
					FileUtils.copyFile(descriptorFile, new File(sitePluginsDir, descriptorFile.getName()));
				}
			}
				
			// The old sampledb replaces the new one. It is deleted before the new install boots to
			// report its version, then copied back before any data work.
			final boolean sampledbExists = new File(migrateFrom, "sampledb").exists();
			if (sampledbExists) {
				logger.info("Copying sample db...");
				FileUtils.deleteDirectory(new File(Bootstrap.installDir, "sampledb"));
				FileUtils.copyDirectory(new File(migrateFrom, "sampledb"), new File(Bootstrap.installDir, "sampledb"));
			}
			
			final File requestsFile = new File(migrateFrom, "requests.ser");
			if (requestsFile.exists()) {
				logger.info("Copying persisted build requests...");
				FileUtils.copyFile(requestsFile, new File(Bootstrap.installDir, requestsFile.getName()));		
			}
			
			// Read the data version stored in the database of the previous installation
			final String[] versions = new String[2];
			Bootstrap.boot(migrateFrom, new BootAction() {

				@Override
				public void execute(BootActionSupport support) {
					logger.info("Checking database data version...");
					support.getVersion(versions);
				}
			});
			String dbDataVersion = versions[1];

			if (sampledbExists) {
				logger.info("Deleting sampledb...");
				FileUtils.deleteDirectory(new File(Bootstrap.installDir, "sampledb"));
			}

			Bootstrap.boot(Bootstrap.installDir, new BootAction() {
				
				@Override
				public void execute(BootActionSupport support) {
					logger.info("Checking application data version...");
					support.getVersion(versions);
				}
			});
			String appDataVersion = versions[0];
			
			if (sampledbExists) {
				logger.info("Copying sample db...");
				FileUtils.deleteDirectory(new File(Bootstrap.installDir, "sampledb"));
				FileUtils.copyDirectory(new File(migrateFrom, "sampledb"), new File(Bootstrap.installDir, "sampledb"));
			}
			
			// A null database version is treated like equal versions: no export or import takes
			// place.
			if (dbDataVersion == null || appDataVersion.equals(dbDataVersion)) {
				logger.info("Database upgrade is not necessary since data version is not changed.");
				logger.info("Migration completed successfully, you may start the server now.");
			} else {
				// Export old data
				System.gc();
				Thread.sleep(5000);
				// The old install exports its data into dataDir.
				Bootstrap.boot(migrateFrom, new BootAction() {
					
					@Override
					public void execute(BootActionSupport support) {
						logger.info("Exporting data of previous version from database...");
						support.exportData(dataDir);
					}
				});
				
				// Named after the current local time in year.month.day_hour.minute.second form and
				// placed in the old install directory.
				final File backupFile = new File(migrateFrom, "dbbackup_"	+ DateTimeFormat.forPattern("yyyy.MM.dd_HH.mm.ss").print(new DateTime()) + ".zip");
				
				// Back up exported old data
				logger.info("Backing up exported data as '" + backupFile.getAbsolutePath() + "'...");   
				// Zipped right after export and before the upgrade step runs on the same
				// directory. This archive is what the restore command below points at.
				BootstrapUtils.zip(dataDir, backupFile);

				// Migrate old data
				System.gc();
				Thread.sleep(5000);
				// The new install upgrades the exported data in dataDir.
				Bootstrap.boot(Bootstrap.installDir, new BootAction() {
					
					@Override
					public void execute(BootActionSupport support) {
						logger.info("Upgrading exported data to current version...");
						support.migrateData(dataDir);
					}
				});

				// Delete old data from database
				try {
					System.gc();
					Thread.sleep(5000);
					Bootstrap.boot(migrateFrom, new BootAction() {
						
						@Override
						public void execute(BootActionSupport support) {
							logger.info("Deleting data of previous version from database...");
							support.clearDatabase();
						}
					});
					
					System.gc();
					Thread.sleep(5000);
					
					// Removed again before the new install boots to import.
					if (sampledbExists) {
						logger.info("Deleting sampledb...");
						FileUtils.deleteDirectory(new File(Bootstrap.installDir, "sampledb"));
					}

					// Insert migrated data into database
					Bootstrap.boot(Bootstrap.installDir, new BootAction() {
						
						@Override
						public void execute(BootActionSupport support) {
							logger.info("Importing upgraded data into database...");
							support.importData(dataDir);
						}					
					});
					
					if (ntServiceInstalled) {
						logger.info("Installing QuickBuild NT service...");
						// Runs only when the service was removed earlier. server.bat is resolved
						// against the current working directory, and the stdin handling matches
						// the removal step.
						String cmdLine =  new File("server.bat").getAbsolutePath();
						Process process = new ProcessBuilder(cmdLine, "install").start();
						 
						OutputStream os = process.getOutputStream(); 
						new PrintStream(os).println();
						os.close();
						
						process.waitFor();
					}
					
					logger.info("Migration completed successfully. You may start the server now.");
					
					// Extra notice only for installs that used the resource/release marker.
					if (new File(migrateFrom, "resource/release").exists()) {
						System.err.println("*********************** IMPORTANT ***********************\n" +
								"Agent upgrade mechanism has been changed in this version, and " +
								"existing agents can not be upgraded automatically. Please reinstall " +
								"all agents following instructions here: \"" + Bootstrap.docroot + "/Reinstall+Agents\"");
					}
				} catch (Exception e) {
					logger.error("Error migrating.", e);
					String restoreCommand;
					if (SystemUtils.IS_OS_WINDOWS)
						restoreCommand = migrateFrom.getAbsolutePath() + "\\bin\\restore.bat";
					else
						restoreCommand = migrateFrom.getAbsolutePath() + "/bin/restore.sh";
					
					// Paths containing spaces are quoted. For example, "C:\old install" gives
					// "\"C:\old install\bin\restore.bat\"" followed by the backup path, itself
					// quoted only if it has a space.
					if (restoreCommand.contains(" "))
						restoreCommand = "\"" + restoreCommand + "\"";
					if (backupFile.getAbsolutePath().contains(" "))
						restoreCommand += " \"" + backupFile.getAbsolutePath() + "\"";
					else
						restoreCommand += " " + backupFile.getAbsolutePath();
						
					System.err.println("*********************** IMPORTANT ***********************\n" +
							"Migration process is failed and the data of previous version may " +
							"got deleted from database. To restore the previous data, please " +
							"delete and re-create the database and run below command:\n" +
							restoreCommand);
				}
			} 
		} else if (new File(migrateFrom, "productInfo.properties").exists()) {
			// Migrating from QuickBuild 1.x
			File backupFile = new File(migrateFrom, "backup.xml");
			// This layout needs backup.xml in the old directory; without it nothing is changed and
			// the run stops.
			if (!backupFile.exists()) {
				throw new RuntimeException("To migrate from QuickBuild 1.x, please backup the 1.x database to '" 
						+ backupFile.getAbsolutePath() + "' first (can be done " 
						+ "through 1.x's administration menu), shutdown QuickBuild 1.x, and then " 
						+ "run this migration script.");
			}
			
			System.out.println("Starting from QuickBuild 2.0, a storage directory is required to store build artifacts " 
					+ "and other files such as test reports, statistics reports etc. This directory should NOT be placed " 
					+ "under QuickBuild's installation directory. Please specify absolute path to this storage directory:");
			
			reader = new BufferedReader(new InputStreamReader(System.in));
			// Keeps prompting until the input names an existing non-file path that is also
			// absolute. Existence is tested first, so a nonexistent relative path gets the "does
			// not exist" message.
			while (true) {
				try {
					input = reader.readLine();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				
				final File storageDir = new File(input);
				if (storageDir.exists() && !storageDir.isFile()) {
					if (!storageDir.isAbsolute()) {
						System.err.println("Please specify absolute path to the storage directory:");
						continue;
					}
					
					// A single boot of the new install both converts the old data into dataDir and
					// imports it; return then ends main.
					Bootstrap.boot(Bootstrap.installDir, new BootAction() {
						
						@Override
						public void execute(BootActionSupport support) {
							logger.info("Upgrading data of QuickBuild 1.x to current version...");
							support.migrateQb1(migrateFrom, dataDir, storageDir);
							logger.info("Importing upgraded data into database...");
							support.importData(dataDir);
						}
					});
					logger.info("Migration completed successfully. You may start the server now.");
					return;
				}
				
				System.err.println("Specified storage path does not exist or is not a directory, please try again:");
			}
		} else {
			// No known marker file was found in the given directory.
			throw new RuntimeException("'" + migrateFrom + "' is not a valid " 
					+ "QuickBuild installation directory.");
		}
	}
	
}

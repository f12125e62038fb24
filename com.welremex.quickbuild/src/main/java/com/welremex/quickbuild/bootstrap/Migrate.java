/*
 * Moves an older installation, named by an absolute directory argument, into the installation this
 * program runs from. A 1.x layout (productInfo.properties plus backup.xml) is converted with
 * migrateQb1 and imported straight away. Any other accepted layout has its config files rewritten
 * and its assets, libs, custom plugins, sample database and persisted requests copied, and then
 * the data versions of the two installations are compared. Each Bootstrap.boot call starts one
 * installation and runs a BootAction against it, and results leave those callbacks only through
 * final arrays. When the versions differ, data is exported from the old database, zipped as a
 * backup, upgraded, cleared from the old database and imported into the new one, in that order.
 */
package com.welremex.quickbuild.bootstrap;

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
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Migrate {

	private static final Logger logger = LoggerFactory.getLogger(Migrate.class);

	/**
	 * Expects args[0] to be the old installation's directory. Every failed precondition is thrown
	 * as a RuntimeException. The migrate directory and its log are prepared before the argument
	 * itself is validated, so they exist even when the argument is rejected.
	 */
	public static void main(String[] args) throws Throwable {
		if (args.length < 1)
			throw new RuntimeException("Missing command argument: Please specify the installation directory of a previous QuickBuild version from which you want to migrate.");
		
		Bootstrap.init(false);

		final File migrateDir = new File(Bootstrap.installDir, "migrate");
		if (!migrateDir.exists() && !migrateDir.mkdir())
			throw new RuntimeException("Can not create directory '" + migrateDir.getAbsolutePath() + "'.");

		// migrate/data is emptied on every run, so later export, upgrade and import steps see only
		// files written by this run.
		final File dataDir = new File(migrateDir, "data");
		if (dataDir.exists())
			FileUtils.cleanDirectory(dataDir);
		else if (!dataDir.mkdir()) {
			throw new RuntimeException("Can not create directory '" + dataDir.getAbsolutePath() + "'.");
		}

		File logFile = new File(migrateDir, "migrate-log.html");
		if (logFile.exists() && !logFile.delete())
			throw new RuntimeException("Can not delete file '" + logFile.getAbsolutePath() + "'.");

		// Warnings and errors are also written to an HTML log file
		FileUtils.writeStringToFile(logFile, "<ol>");
		FileAppender appender = new FileAppender(new HtmlLogLayout(), logFile.getAbsolutePath());
		LogManager.getLogger("com.welremex.quickbuild").addAppender(appender);
		appender.setThreshold(Level.WARN);
		appender.activateOptions();
		
		final File migrateFrom = new File(args[0]);
		if (!migrateFrom.isAbsolute())
			throw new RuntimeException("Please specify absolute path to installation directory of previous QuickBuild version.");
		if (!migrateFrom.exists())
			throw new RuntimeException("Directory '" + migrateFrom.getAbsolutePath() + "' does not exist.");
		
		// The new installation is checked here; the old one is checked only after its layout has
		// been recognised.
		if (BootstrapUtils.isServerRunning(Bootstrap.installDir)) 
			throw new RuntimeException("QuickBuild server is currently running. Please stop it before migration.");

		// The layout decides the path: misc/release is refused; resource/release or asset/release
		// falls through to the normal migration below; productInfo.properties takes the 1.x
		// branch, which returns from main. Anything else is rejected.
		if (new File(migrateFrom, "misc/release").exists()) {
			throw new RuntimeException("This script can not be used to migrate from 2.0.x versions. Please visit page \""
					+ Bootstrap.docroot + "/Upgrade+2.0.x\" " + "for instructions on how to upgrade your 2.0.x installation.");
		} else if (new File(migrateFrom, "resource/release").exists() 
				|| new File(migrateFrom, "asset/release").exists()) {
			// normal installation to be migrated
		} else if (new File(migrateFrom, "productInfo.properties").exists()) { 
			// QuickBuild 1.x installation needs special processing
            final File backupFile = new File(migrateFrom, "backup.xml");
            if (!backupFile.exists()) {
            	throw new RuntimeException("To migrate from QuickBuild 1.x, please backup the 1.x database to '" 
                        + backupFile.getAbsolutePath() + "' first (can be done "
                        + "through 1.x's administration menu), shutdown QuickBuild 1.x, and then "
                        + "run this migration script.");
            }

            System.out.println("Starting from QuickBuild 2.0, a storage directory is required to store build artifacts and other files such as test reports, statistics reports etc. This directory should NOT be placed under QuickBuild's installation directory. Please specify absolute path to this storage directory:");

            // A one-element final array lets the anonymous BootAction read the directory assigned
            // inside the loop.
            final File[] storageDir = new File[1];
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            // Keeps prompting until the input names an existing directory given as an absolute
            // path. An existing relative path triggers a different prompt than a missing path or a
            // regular file.
            while (true) {
                String input;
                try {
                    input = reader.readLine();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                storageDir[0] = new File(input);
                if (storageDir[0].exists() && !storageDir[0].isFile()) {
                    if (!storageDir[0].isAbsolute()) {
                        System.err.println("Please specify absolute path to the storage directory:");
                        continue;
                    }
                    
    				// This branch skips all config and file copying below. It boots the new
    				// installation once, converts the 1.x data into migrate/data and then imports
    				// it.
    				Bootstrap.boot(Bootstrap.installDir, new BootAction() {

						@Override
						public void execute(BootActionSupport support) {
        					logger.info("Upgrading data of QuickBuild 1.x to current version...");
        					support.migrateQb1(migrateFrom, dataDir, storageDir[0]);
        					logger.info("Importing upgraded data into database...");
        					support.importData(dataDir);
						}
    					
    				});
    				
    				logger.info("Migration completed successfully. You may start the server now.");
    				return;
                } else {
                    System.err.println("Specified storage path does not exist or is not a directory, please try again:");
                }
            }
		} else {
			throw new RuntimeException("'" + migrateFrom + "' is not a valid QuickBuild installation directory.");			
		}
		
		// A running old server is refused too, because the steps below edit its plugin cache and
		// boot it.
		if (BootstrapUtils.isServerRunning(migrateFrom)) 
			throw new RuntimeException("QuickBuild server is currently running. Please stop it before migration.");

        boolean ntServiceInstalled = false;
        // On Windows the old NT service is removed by running the old server.bat with "remove".
        // The service counts as installed only if the script's first output line contains
        // "removed."; that flag later decides whether the service is reinstalled.
        if (SystemUtils.IS_OS_WINDOWS) {
        	logger.info("Checking QuickBuild NT service...");

        	String command = new File(migrateFrom, "bin/server.bat").getAbsolutePath();
        	Process p = new ProcessBuilder(command, "remove").start();
        	OutputStream os = p.getOutputStream();
        	new PrintStream(os).println(); // pressing enter to bypass input prompt
        	os.close();
        	
        	List<String> outputs = IOUtils.readLines(p.getInputStream());
			if (!outputs.isEmpty() && outputs.get(0).contains("removed."))
        		ntServiceInstalled = true;
        	
			p.waitFor();
        }

        // Empties the old installation's OSGi cache, or creates it if absent, before the old
        // installation is booted further down.
        File libCacheDir = new File(migrateFrom, "framework/configuration/org.eclipse.osgi");
        if (libCacheDir.exists()) {
        	logger.info("Cleaning cached plugin libraries from old installation...");
        	FileUtils.cleanDirectory(libCacheDir);
        } else if (!libCacheDir.mkdirs()) {
        	throw new RuntimeException("Unable to create lib cache directory: " + libCacheDir.getAbsolutePath());
        }
        
        logger.info("Copying config files...");
        
		// Copied without an existence check, so a missing attributes.properties aborts the
		// migration with an exception.
		FileUtils.copyFile(new File(migrateFrom, "conf/attributes.properties"), 
				new File(Bootstrap.installDir, "conf/attributes.properties"));
		
		File jettyXmlFile = new File(migrateFrom, "conf/jetty.xml");
		if (jettyXmlFile.exists()) {
			String jettyXml = FileUtils.readFileToString(jettyXmlFile);
			// A jetty.xml that still references org.mortbay.jetty.Server is the old format: it is
			// only warned about, and the new installation keeps its own jetty.xml.
			if (jettyXml.contains("org.mortbay.jetty.Server")) {
				logger.warn("Jetty settings in file \"{}\" are not compatible with the new Jetty version, " +
						"and will not be migrated. Please re-configure Jetty according to the new jetty.xml if necessary.", 
						jettyXmlFile.getAbsolutePath());
			} else {
				FileUtils.copyFile(jettyXmlFile, new File(Bootstrap.installDir, "conf/jetty.xml"));
			}
		}
        
		File excludedCiphersFile = new File(migrateFrom, "conf/ciphers.excluded");
		if (excludedCiphersFile.exists()) {
			FileUtils.copyFile(excludedCiphersFile, new File(Bootstrap.installDir, "conf/ciphers.excluded"));
		}
		
		File excludedProtocolsFile = new File(migrateFrom, "conf/protocols.excluded");
		if (excludedProtocolsFile.exists()) {
			FileUtils.copyFile(excludedProtocolsFile, new File(Bootstrap.installDir, "conf/protocols.excluded"));
		}
        
		String hibernateSettings = FileUtils.readFileToString(new File(migrateFrom, "conf/hibernate.properties"));
		hibernateSettings = StringUtils.replace(hibernateSettings, 
				"jdbc:h2:tcp://localhost:12315/quickbuild", "jdbc:h2:../sampledb/quickbuild");
		if (!hibernateSettings.contains(";DB_CLOSE_ON_EXIT=FALSE"))
			hibernateSettings = StringUtils.replace(hibernateSettings, 
					"jdbc:h2:../sampledb/quickbuild", "jdbc:h2:../sampledb/quickbuild;DB_CLOSE_ON_EXIT=FALSE");
		// The MV_STORE/MVCC flags are stripped only when they follow exactly that rewritten URL
		// prefix; any other spelling is left as is.
		if (hibernateSettings.contains(";MV_STORE=FALSE;MVCC=FALSE"))
			hibernateSettings = StringUtils.replace(hibernateSettings, 
					"jdbc:h2:../sampledb/quickbuild;DB_CLOSE_ON_EXIT=FALSE;MV_STORE=FALSE;MVCC=FALSE", 
					"jdbc:h2:../sampledb/quickbuild;DB_CLOSE_ON_EXIT=FALSE");
		// Each append is guarded by a contains check, so running the migration again on an already
		// migrated file adds no duplicate keys.
		if (!hibernateSettings.contains("hibernate.validator.apply_to_ddl"))
			hibernateSettings += "\r\nhibernate.validator.apply_to_ddl=false";
		if (!hibernateSettings.contains("hibernate.connection.autocommit"))
			hibernateSettings += "\r\nhibernate.connection.autocommit=true";
		// Removing hbm2ddl.auto=update and the validator listener line leaves empty lines behind,
		// which properties parsing ignores.
		hibernateSettings = StringUtils.replace(hibernateSettings, "hibernate.hbm2ddl.auto=update", "");
		if (!hibernateSettings.contains("javax.persistence.validation.mode=none"))
			hibernateSettings += "\r\njavax.persistence.validation.mode=none";
		hibernateSettings = hibernateSettings.replace("hibernate.validator.autoregister_listeners=false", "");
		FileUtils.writeStringToFile(new File(Bootstrap.installDir, "conf/hibernate.properties"), hibernateSettings);

		FileUtils.copyFile(new File(migrateFrom, "conf/node.properties"), new File(Bootstrap.installDir, "conf/node.properties"));
		
		// The two Wicket logger levels are added together, and only when neither URL coder is
		// mentioned yet.
		String log4jSettings = FileUtils.readFileToString(new File(migrateFrom, "conf/log4j.properties"));
		if (!log4jSettings.contains("WicketURLDecoder")) {
			log4jSettings += "\r\nlog4j.logger.org.apache.wicket.protocol.http.WicketURLDecoder=ERROR";
			log4jSettings += "\r\nlog4j.logger.org.apache.wicket.protocol.http.WicketURLEncoder=ERROR";
		}
		FileUtils.writeStringToFile(new File(Bootstrap.installDir, "conf/log4j.properties"), log4jSettings);
		
		String wrapperSettings = FileUtils.readFileToString(new File(migrateFrom, "conf/wrapper.conf"));
		if (!wrapperSettings.contains("#encoding=UTF-8"))
			wrapperSettings = "#encoding=UTF-8\r\n" + wrapperSettings;
		if (!wrapperSettings.contains("append_system_path"))
			wrapperSettings += "\r\nwrapper.java.library.path.append_system_path=TRUE";
		if (!wrapperSettings.contains("wrapper.jvm_exit.timeout"))
			wrapperSettings += "\r\nwrapper.jvm_exit.timeout=60";
		if (!wrapperSettings.contains("wrapper.restart.reload_configuration"))
			wrapperSettings += "\r\nwrapper.restart.reload_configuration=TRUE";
		// Jar references are rewritten by regex. The .+? patterns stop at the first following
		// "jar", while the .* patterns run to the last "jar" on the same line, because "." does
		// not match line breaks.
		wrapperSettings = wrapperSettings.replaceAll("javax.servlet.+?jar", "servlet-api-3.0.20100224.jar");
		wrapperSettings = wrapperSettings.replaceAll("jul-to-slf4j.+?jar", "jul-to-slf4j-1.7.2.jar");
		wrapperSettings = wrapperSettings.replaceAll("slf4j-api.+?jar", "slf4j-api-1.7.2.jar");
		wrapperSettings = wrapperSettings.replaceAll("slf4j-log4j12.+?jar", "slf4j-log4j12-1.7.2.jar");
		wrapperSettings = wrapperSettings.replaceAll("hessian.*jar", "hessian-4.0.38.jar");
		wrapperSettings = wrapperSettings.replaceAll("commons-codec.*jar", "commons-codec-1.10.jar");
		wrapperSettings = wrapperSettings.replaceAll("commons-io.*jar", "commons-io-1.4.jar");
		wrapperSettings = wrapperSettings.replaceAll("joda-time.*jar", "joda-time-2.7.jar");
		wrapperSettings = wrapperSettings.replaceAll("WrapperSimpleApp", "WrapperStartStopApp");
		wrapperSettings = wrapperSettings.replaceAll("=wrapper.jar", "=../plugins/com.welremex.quickbuild.bootstrap/lib/wrapper.jar");
		if (!wrapperSettings.contains("wrapper.java.library.path.2=../plugins/com.welremex.quickbuild.libs"))
    		wrapperSettings += "\r\nwrapper.java.library.path.2=../plugins/com.welremex.quickbuild.libs";			
		// The six app parameters are appended as a block and only when parameter 3 is not already
		// "start", so a re-run adds nothing twice.
		if (!wrapperSettings.contains("wrapper.app.parameter.3=start")) {
    		wrapperSettings += "\r\nwrapper.app.parameter.2=1";
    		wrapperSettings += "\r\nwrapper.app.parameter.3=start";
    		wrapperSettings += "\r\nwrapper.app.parameter.4=com.welremex.quickbuild.bootstrap.Bootstrap";
    		wrapperSettings += "\r\nwrapper.app.parameter.5=FALSE";    		
    		wrapperSettings += "\r\nwrapper.app.parameter.6=1";    		
    		wrapperSettings += "\r\nwrapper.app.parameter.7=stop";    		
		}
		FileUtils.writeStringToFile(new File(Bootstrap.installDir, "conf/wrapper.conf"), wrapperSettings);
		
		// Carries over only the first RUN_AS_USER line of the old server.sh. It replaces the first
		// such line in the new script, and nothing changes if either script lacks one.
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
					// The rewritten script is marked executable again so it can still be launched
					// directly.
					serverScriptFile.setExecutable(true);
				}
			}
		}
		
		logger.info("Copying assets...");
		
		File assetDir = new File(migrateFrom, "asset");
		if (!assetDir.exists()) // older installations keep assets under "resource"
			assetDir = new File(migrateFrom, "resource");
		// Entries whose name already exists in the new asset directory are skipped, so the new
		// installation's files win over old ones. The final true keeps file dates.
		FileUtils.copyDirectory(assetDir, new File(Bootstrap.installDir, "asset"), new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return !new File(new File(Bootstrap.installDir, "asset"), pathname.getName()).exists();
			}
			
		}, true);		

		logger.info("Copying libs...");
		
		FileUtils.copyDirectory(new File(migrateFrom, "plugins/com.welremex.quickbuild.libs"), 
				new File(Bootstrap.installDir, "plugins/com.welremex.quickbuild.libs"));

		logger.info("Copying custom plugins...");
		
		// Plugin ids are file names cut at the first underscore, e.g. "foo_1.2.jar" gives "foo".
		// They are used to match old plugins to new ones regardless of version.
		Set<String> newPluginNames = new HashSet<>();
		for (File file: Bootstrap.getPluginsDir().listFiles()) {
			if (file.isFile())
				newPluginNames.add(StringUtils.substringBefore(file.getName(), "_"));
		}

		// Every old plugin outside the two built-in prefixes must be a plain file, or
		// Validate.isTrue throws. It is copied only when no new plugin has the same id.
		for (File file: new File(migrateFrom, "plugins").listFiles()) {
			if (!file.getName().startsWith("com.welremex.quickbuild") 
					&& !file.getName().startsWith("com.example")) {
				Validate.isTrue(file.isFile());
				if (!newPluginNames.contains(StringUtils.substringBefore(file.getName(), "_")))
					FileUtils.copyFile(file, new File(Bootstrap.getPluginsDir(), file.getName()));				
			}
		}
		
		// The sample database is copied in before the old installation is booted. That boot then
		// reads the old data through the rewritten ../sampledb URL.
		final boolean sampledbExists = new File(migrateFrom, "sampledb").exists(); 
		if (sampledbExists) {
			logger.info("Copying sample db...");
			
			FileUtils.deleteDirectory(new File(Bootstrap.installDir, "sampledb"));
			FileUtils.copyDirectory(new File(migrateFrom, "sampledb"), new File(Bootstrap.installDir, "sampledb"));
		}
	
        File requestsFile = new File(migrateFrom, "requests.ser");
        if (requestsFile.exists()) {
			logger.info("Copying persisted build requests...");
			
        	FileUtils.copyFile(requestsFile, new File(Bootstrap.installDir, requestsFile.getName()));
        }

        // Shared between two boots: after booting the old installation, index 1 is read as the
        // database data version; after booting the new one, index 0 is read as the application
        // data version.
        final String[] versions = new String[2];
		Bootstrap.boot(migrateFrom, new BootAction() {

			@Override
			public void execute(BootActionSupport support) {
				logger.info("Checking database data version...");
				
				support.getVersion(versions);
			}
			
		});

		String dbDataVersion = versions[1];
    		
		// The copied sample database is removed while the new installation is booted for its
		// version, then copied back for the export and import steps.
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
		
		// A null database version, or one equal to the application version, skips the whole export
		// and import sequence.
		if (dbDataVersion != null && !appDataVersion.equals(dbDataVersion)) {
			// Each boot in this sequence is preceded by a garbage collection and a 5-second pause.
			System.gc();
			Thread.sleep(5000);
			Bootstrap.boot(migrateFrom, new BootAction() {

				@Override
				public void execute(BootActionSupport support) {
					logger.info("Exporting data of previous version from database...");
					
					support.exportData(dataDir);
				}
				
			});
			
    		// Named from the current local time with pattern yyyy.MM.dd_HH.mm.ss, so each run
    		// writes a separate zip in the migrate directory.
    		final File backupFile = new File(migrateDir, DateTimeFormat.forPattern("yyyy.MM.dd_HH.mm.ss")
    				.print(new DateTime()) + ".zip");
    		logger.info("Backing up exported data as '" + backupFile.getAbsolutePath() + "'...");

    		// The zip is made before the old database is cleared, so the restore command printed
    		// on failure can point to it.
    		BootstrapUtils.zip(dataDir, backupFile);
    		
			System.gc();
			Thread.sleep(5000);
    		Bootstrap.boot(Bootstrap.installDir, new BootAction() {

				@Override
				public void execute(BootActionSupport support) {
					logger.info("Upgrading exported data to current version...");
					
	        		support.migrateData(dataDir);
				}
				
			});			

    		// Failures from here on may come after clearDatabase, so they are logged and answered
    		// with restore instructions instead of being rethrown.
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
    			
    			if (sampledbExists) {
    				logger.info("Deleting sampledb...");
    				
    				FileUtils.deleteDirectory(new File(Bootstrap.installDir, "sampledb"));
    			}
    			
    			// Imports the data that migrateData upgraded in place in migrate/data into the new
    			// installation's database.
    			Bootstrap.boot(Bootstrap.installDir, new BootAction() {

    				@Override
    				public void execute(BootActionSupport support) {
    					logger.info("Importing upgraded data into database...");
    					
    		        	support.importData(dataDir);
    				}
    				
    			});
    			
                // Reinstalls the service only if the old one was removed above. The script path is
                // resolved against the current working directory.
                if (ntServiceInstalled) {
                	logger.info("Installing QuickBuild NT service...");
                	
                	String command = new File("server.bat").getAbsolutePath();
                	Process p = new ProcessBuilder(command, "install").start();
                	OutputStream os = p.getOutputStream();
                	new PrintStream(os).println(); // pressing enter to bypass input prompt
                	os.close();

        			p.waitFor();
                }

                logger.info("Migration completed successfully. You may start the server now.");
                
    			// The agent notice is printed only for installations with the resource/release
    			// layout.
    			if (new File(migrateFrom, "resource/release").exists()) {
        			System.err.println("*********************** IMPORTANT ***********************\n"
                			+ "Agent upgrade mechanism has been changed in this version, and existing agents can not be upgraded " 
        					+ "automatically. Please reinstall all agents following instructions here: \""
        					+ Bootstrap.docroot + "/Reinstall+Agents\"");    				
    			}
    			
    		} catch (Exception e) {
    			logger.error("Error migrating.", e);
    			// Builds the restore call for the platform, quoting the script path and the zip
    			// path separately when they contain spaces. Example: "/opt/old
    			// install/bin/restore.sh" /opt/new/migrate/x.zip.
    			String restoreCommand;
        		if (SystemUtils.IS_OS_WINDOWS)
        			restoreCommand = migrateFrom.getAbsolutePath() + "\\bin\\restore.bat";
        		else
        			restoreCommand = migrateFrom.getAbsolutePath() + "/bin/restore.sh";
        		if (restoreCommand.contains(" "))
        			restoreCommand = "\"" + restoreCommand + "\"";
        		if (backupFile.getAbsolutePath().contains(" "))
        			restoreCommand += " \"" + backupFile.getAbsolutePath() + "\"";
        		else
        			restoreCommand += " " + backupFile.getAbsolutePath();
    			System.err.println("*********************** IMPORTANT ***********************\n"
            			+ "Migration process is failed and the data of previous version may got deleted from database. "
            			+ "To restore the previous data, please delete and re-create the database and run below command:\n" 
            			+ restoreCommand);
    		}
		} else {
			// Reached when the data versions match or the old version is null. The files copied
			// above are kept, and no export or import is done.
			logger.info("Database upgrade is not necessary since data version is not changed.");
			logger.info("Migration completed successfully, you may start the server now.");
		}
	}
	
}

/*
 * Upgrades an older installation, given by absolute path, in place to the program version this JVM
 * runs from. main checks the target's layout and that no server is running. It then either
 * migrates a 1.x install through Bootstrap.boot, or, for later layouts, starts child JVMs through
 * buildCommandline to read the database and program versions, back up the directory and, when
 * those versions differ, export, clean, migrate and import the database. copyProgramFilesTo
 * replaces the program directories and patches the kept configuration files. The new install's
 * "upgrade" directory is shared scratch space for export, migrate and import, and a failure after
 * the backup restores the old directory from its timestamped copy.
 */
package com.welremex.quickbuild.bootstrap;

import com.welremex.quickbuild.commandline.SimpleCommandline;
import com.welremex.quickbuild.commandline.SimpleLineConsumer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Upgrade {
    
    private static final Logger logger = LoggerFactory.getLogger(Upgrade.class);
    
    /**
     * Fields run from year down to second and are joined by dashes and one underscore, so backup
     * names sort by time and hold no colons, which Windows file names cannot contain.
     */
    private static final String BACKUP_DATETIME_FORMAT = "yyyy-MM-dd_HH-mm-ss";
    
    /**
     * The child JVM uses the same java.home, the options this JVM was started with (the opens the
     * server needs) and the current maximum heap in MB, on the class path the server runs with. For example, a
     * maxMemory of 2147483648 bytes gives -Xmx2048m. The classpath separator is ";" on Windows and
     * ":" elsewhere.
     */
    private static SimpleCommandline buildCommandline(String command, String...commandArgs) {
        String sep;
        if (SystemUtils.IS_OS_WINDOWS)
            sep = ";";
        else
            sep = ":";
        
    	// The child runs the java launcher of the JVM running this code.
    	SimpleCommandline cmdline = new SimpleCommandline(System.getProperty("java.home") + "/bin/java");
    	String buildClasspath;
    	// When a development tree is set, the child loads the bootstrap's compiled classes and
    	// jars from it. Otherwise the paths are relative and only resolve because the working
    	// directory is set to the bin directory further down, so "../plugins" is the install's
    	// plugins directory.
    	if (Bootstrap.devDir != null) {
    	    String prefix = Bootstrap.devDir.getAbsolutePath() + "/com.welremex.quickbuild.bootstrap/";
            buildClasspath = prefix + "bin" + sep + prefix + "lib/*";
    	} else {
            buildClasspath = "../plugins/com.welremex.quickbuild.bootstrap" + sep + "../plugins/com.welremex.quickbuild.libs/*";
        }
    	
        // This JVM's own launch options come first, so the -Xmx added next follows any heap option
        // among them and, on HotSpot, the later one wins.
        cmdline.addArgs(ManagementFactory.getRuntimeMXBean().getInputArguments().toArray(new String[0]));
        // Integer division truncates, so a maxMemory of 1610612736 bytes gives 1536 and -Xmx1536m.
        cmdline.addArgs("-Xmx" + (Runtime.getRuntime().maxMemory()/1024/1024) + "m", 
                "-classpath",
                buildClasspath, 
                "com.welremex.quickbuild.bootstrap.Bootstrap",
                command);
        // Extra arguments come after the command name, so the child's Bootstrap sees the command
        // first and then its arguments in order, for example "export", the old install path, then
        // the data directory.
        cmdline.addArgs(commandArgs);
        // The working directory must be set before execute, because the relative class path above
        // depends on it.
        cmdline.workingDir(Bootstrap.getBinDir());
        
        return cmdline;
    }	
    
    /**
     * Marks a line as child-process output in this log, so "Exporting" is logged as ">>>
     * Exporting".
     */
    private static String prefixUpgradeTargetLog(String line) {
        return ">>> " + line;
    }
    
    /**
     * Runs the child command "export" to write the old installation's data into the shared
     * "upgrade" directory, relaying the first consumer's lines as info and the second's as error.
     */
    private static void backupDB(File upgradeDir, File dbBackup) {
		File dataDir = new File(Bootstrap.installDir, "upgrade");
		
		int ret = buildCommandline("export", upgradeDir.getAbsolutePath(), dataDir.getAbsolutePath()).execute(
				new SimpleLineConsumer() {

					@Override
					public void consume(String line) {
						logger.info(prefixUpgradeTargetLog(line));
					}
					
				}, new SimpleLineConsumer() {

					@Override
					public void consume(String line) {
						logger.error(prefixUpgradeTargetLog(line));
					}
					
				}).getReturnCode();
		
		// A failed export ends this whole JVM with status 1 before any file has been changed, so
		// no restore is needed here.
		if (ret != 0) {
			logger.error("Unable to upgrade specified installation due to above error");
			System.exit(1);
		} else {
			// The exported files stay in dataDir after zipping, because the later migrate and
			// import commands read them from there.
			BootstrapUtils.zip(dataDir, dbBackup);
		}
	}
    
    /**
     * Appends "~" and the current local time in BACKUP_DATETIME_FORMAT, so "dbbackup" becomes
     * "dbbackup~" followed by the timestamp. Two calls in the same second give the same name.
     */
    private static String getBackupName(String name) {
    	return name + "~" + DateTimeFormat.forPattern(BACKUP_DATETIME_FORMAT).print(new DateTime());
    }
    
    /**
     * Overwrites the program parts of the old installation with this installation's files, while
     * keeping its configuration and rewriting that configuration for the new version. Each
     * configuration edit checks for its own result first, so running it on an already upgraded
     * file leaves the file as it was.
     */
    private static void copyProgramFilesTo(File upgradeDir) {
    	try {
			// These directories are replaced whole: anything a user added under them in the old
			// install is lost.
			cleanAndCopy(new File(Bootstrap.installDir, "3rdparty-licenses"), new File(upgradeDir, "3rdparty-licenses"));
			cleanAndCopy(Bootstrap.getAddonsDir(), new File(upgradeDir, "addons"));
			
			cleanAndCopy(new File(Bootstrap.installDir, "agent"), new File(upgradeDir, "agent"));
			cleanAndCopy(new File(Bootstrap.installDir, "dev"), new File(upgradeDir, "dev"));
			cleanAndCopy(new File(Bootstrap.installDir, "framework"), new File(upgradeDir, "framework"));
			
			// Older layouts keep these files under "resource". main only gets here when
			// "resource/release" or "asset/release" exists, so one of the two directories is
			// present.
			File assetDir = new File(upgradeDir, "asset");
			if (!assetDir.exists())
				FileUtils.moveDirectory(new File(upgradeDir, "resource"), assetDir);
			
            // Unlike cleanAndCopy this merges: files that exist only in the old asset directory
            // survive, and the new files overwrite same-named ones.
            FileUtils.copyDirectory(new File(Bootstrap.installDir, "asset"), assetDir, /* preserve file date */true);
            
            // Any of these files missing in the new install aborts the copy with an unchecked
            // exception, which main counts as an upgrade failure.
            try {
                FileUtils.copyFile(new File(Bootstrap.installDir, "conf/wrapper-license.conf"), new File(upgradeDir, "conf/wrapper-license.conf"));
                FileUtils.copyFile(new File(Bootstrap.installDir, "readme.txt"), new File(upgradeDir, "readme.txt"));
                FileUtils.copyFile(new File(Bootstrap.installDir, "license.txt"), new File(upgradeDir, "license.txt"));
                FileUtils.copyFile(new File(Bootstrap.installDir, "notice.txt"), new File(upgradeDir, "notice.txt"));
                FileUtils.copyFile(new File(Bootstrap.installDir, "release-notes.txt"), new File(upgradeDir, "release-notes.txt"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            
    		// Whitespace is removed before matching so formatting does not matter, which is why
    		// the second pattern reads "<Newclass=" for an element written as <New class="...">. A
    		// match replaces the whole file with the new default. Any other jetty.xml is kept as
    		// it is.
    		File file = new File(upgradeDir, "conf/jetty.xml");
    		if (file.exists()) {
    			String content = StringUtils.deleteWhitespace(FileUtils.readFileToString(file));
    			if (content.contains("org.mortbay.jetty.Server") || content.contains("<Newclass=\"org.eclipse.jetty.util.thread.QueuedThreadPool\">")) {
					logger.warn("Jetty settings in file \"{}\" are not compatible with the new Jetty version, and will not "
							+ "be migrated. Please re-configure Jetty according to the new jetty.xml if necessary.", 
							file.getAbsolutePath());
					FileUtils.copyFile(new File(Bootstrap.installDir, "conf/jetty.xml"), file);
				}
    			
    		}
    		
    		// Copied only when absent, so an edited ciphers or protocols list in the old install
    		// is kept.
    		file = new File(upgradeDir, "conf/ciphers.excluded");
    		if (!file.exists())
    			FileUtils.copyFile(new File(Bootstrap.installDir, "conf/ciphers.excluded"), file);

    		file = new File(upgradeDir, "conf/protocols.excluded");
    		if (!file.exists())
    			FileUtils.copyFile(new File(Bootstrap.installDir, "conf/protocols.excluded"), file);
            
    		String result = FileUtils.readFileToString(new File(upgradeDir, "conf/hibernate.properties"));
			result = StringUtils.replace(result, "jdbc:h2:tcp://localhost:12315/quickbuild", "jdbc:h2:../sampledb/quickbuild"); 
			// The check covers the whole file, so if the option appears anywhere nothing is
			// appended. Otherwise every occurrence of the sample URL gains it.
			if (!result.contains(";DB_CLOSE_ON_EXIT=FALSE")) {
				result = StringUtils.replace(result, "jdbc:h2:../sampledb/quickbuild", "jdbc:h2:../sampledb/quickbuild;DB_CLOSE_ON_EXIT=FALSE");
			}
			
			// Strips the two store options only when they follow DB_CLOSE_ON_EXIT=FALSE exactly as
			// written.
			if (result.contains(";MV_STORE=FALSE;MVCC=FALSE")) {
				result = StringUtils.replace(result, "jdbc:h2:../sampledb/quickbuild;DB_CLOSE_ON_EXIT=FALSE;MV_STORE=FALSE;MVCC=FALSE",
						"jdbc:h2:../sampledb/quickbuild;DB_CLOSE_ON_EXIT=FALSE");
			}
            
            // New keys are appended with CRLF line ends, and only when the key name appears
            // nowhere in the file, even in a comment.
            if (!result.contains("hibernate.validator.apply_to_ddl"))
            	result += "\r\nhibernate.validator.apply_to_ddl=false";
            
            if (!result.contains("hibernate.connection.autocommit"))
            	result += "\r\nhibernate.connection.autocommit=true";
            // Removing the setting leaves an empty line where it stood.
            result = StringUtils.replace(result, "hibernate.hbm2ddl.auto=update", "");
            
            if (!result.contains("javax.persistence.validation.mode=none"))
            	result += "\r\njavax.persistence.validation.mode=none";

            result = result.replace("hibernate.validator.autoregister_listeners=false", "");
            
			// Takes the first line that mentions the jTDS URL and is not commented out. Lines are
			// split on "\n" alone, so a line may keep a trailing "\r".
			String jtdsUrl = null;
			for (String each: StringUtils.split(result, "\n")) {
				if (each.contains("jdbc:jtds:sqlserver") && !each.trim().startsWith("#")) {
					jtdsUrl = each;
					break;
				}
			}
			if (jtdsUrl != null) {
				String string = StringUtils.substringAfter(jtdsUrl, "jdbc:jtds:sqlserver://");
				String hostAndPort = StringUtils.substringBefore(string, "/");
				String databaseName = StringUtils.substringAfter(string, "/");
				// Replaces the driver class wherever it occurs in the file, not only on the URL
				// line.
				result = StringUtils.replace(result, "net.sourceforge.jtds.jdbc.Driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
				String msSqlConnUrl = "hibernate.connection.url=jdbc:sqlserver://" + hostAndPort + ";databaseName=" + databaseName;
				result = StringUtils.replace(result, jtdsUrl, msSqlConnUrl);
				
				logger.warn("Starting from 6.1.3, QuickBuild connects to SQL Server using the MS official JDBC driver instead of jTDS "
						+ "for compatiblity reason. The connection url used by these two drivers is different and QuickBuild tries to migrate "
						+ "it and the new url is as below, please correct it in conf/hibernate.properties if the migration is incorrect:\n" 
						+ msSqlConnUrl);
			}
            // Without an encoding argument, commons-io writes with the platform's default charset.
            FileUtils.writeStringToFile(new File(upgradeDir, "conf/hibernate.properties"), result);
            
    		// Both Wicket logger lines are added together, and only when the decoder logger is
    		// named nowhere in the file.
    		result = FileUtils.readFileToString(new File(upgradeDir, "conf/log4j.properties"));
            if (!result.contains("WicketURLDecoder")) {
                result += "\r\nlog4j.logger.org.apache.wicket.protocol.http.WicketURLDecoder=ERROR";
                result += "\r\nlog4j.logger.org.apache.wicket.protocol.http.WicketURLEncoder=ERROR";
            }
            
            // replaceAll takes a regular expression, so the dots here match any character.
            result = result.replaceAll("log4j.logger.org.hibernate.cache.EhCacheProvider", "log4j.logger.org.hibernate.cache.ehcache.AbstractEhcacheRegionFactory");
            FileUtils.writeStringToFile(new File(upgradeDir, "conf/log4j.properties"), result);
            
    		// The encoding marker is put first so it is the file's opening line.
    		result = FileUtils.readFileToString(new File(upgradeDir, "conf/wrapper.conf"));
			if (!result.contains("#encoding=UTF-8"))
				result = "#encoding=UTF-8\r\n" + result;
            
    		if (!result.contains("append_system_path"))
    			result += "\r\nwrapper.java.library.path.append_system_path=TRUE";
    		if (!result.contains("wrapper.jvm_exit.timeout"))
    			result += "\r\nwrapper.jvm_exit.timeout=60";
    		if (!result.contains("wrapper.restart.reload_configuration"))
    			result += "\r\nwrapper.restart.reload_configuration=TRUE";
    		if (!result.contains("wrapper.pidfile=./quickbuild.pid"))
    			result += "\r\nwrapper.pidfile=./quickbuild.pid";
    		if (!result.contains("wrapper.single_invocation=TRUE"))
    			result += "\r\nwrapper.single_invocation=TRUE";
    		// These are regular expressions applied to every line, so jar names in class path
    		// entries are updated while their paths stay. For example "lib/slf4j-api-1.6.1.jar"
    		// becomes "lib/slf4j-api-1.7.2.jar". The lazy ".+?" stops at the first "jar". The
    		// greedy ".*" used below runs to the last "jar" on the same line, since "." does not
    		// cross line breaks.
    		result = result.replaceAll("javax.servlet.+?jar|servlet-api-3.0.+?jar", "servlet-api-3.1.jar");
    		result = result.replaceAll("jul-to-slf4j.+?jar", "jul-to-slf4j-1.7.2.jar");
    		result = result.replaceAll("slf4j-api.+?jar", "slf4j-api-1.7.2.jar");
    		result = result.replaceAll("slf4j-log4j12.+?jar", "slf4j-log4j12-1.7.2.jar");
    		result = result.replaceAll("hessian.*jar", "hessian-4.0.38.jar");
    		result = result.replaceAll("commons-codec.*jar", "commons-codec-1.10.jar");
    		result = result.replaceAll("commons-io.*jar", "commons-io-1.4.jar");
    		result = result.replaceAll("joda-time.*jar", "joda-time-2.7.jar");
    		result = result.replaceAll("WrapperSimpleApp", "WrapperStartStopApp");
    		// Only entries whose value is exactly "wrapper.jar" after the equals sign are pointed
    		// into the bootstrap plugin's lib directory.
    		result = result.replaceAll("=wrapper.jar", "=../plugins/com.welremex.quickbuild.bootstrap/lib/wrapper.jar");
    		if (!result.contains("wrapper.java.library.path.2=../plugins/com.welremex.quickbuild.libs"))
    			result += "\r\nwrapper.java.library.path.2=../plugins/com.welremex.quickbuild.libs";

    		// The start and stop parameter block is appended whole, and only when parameter 3 is
    		// not already "start".
    		if (!result.contains("wrapper.app.parameter.3=start")) {
    			result += "\r\nwrapper.app.parameter.2=1\r\n"
    					+ "wrapper.app.parameter.3=start\r\n"
    					+ "wrapper.app.parameter.4=com.welremex.quickbuild.bootstrap.Bootstrap\r\n"
    					+ "wrapper.app.parameter.5=FALSE\r\n"
    					+ "wrapper.app.parameter.6=1\r\n"
    					+ "wrapper.app.parameter.7=stop";
    		}
    		FileUtils.writeStringToFile(new File(upgradeDir, "conf/wrapper.conf"), result);
            
    		// result is reset so that, after the bin copy, a non-null value means a patched
    		// server.sh is waiting to be written.
    		result = null;
    		// The RUN_AS_USER line must be read from the old server.sh before cleanAndCopy below
    		// wipes the old bin directory.
    		if (new File(upgradeDir, "bin/server.sh").exists()) {
    			String runAsUserLine = null;
    			for (String line: FileUtils.readLines(new File(upgradeDir, "bin/server.sh"))) {
    				if (line.contains("RUN_AS_USER")) {
    					runAsUserLine = line;
    					break;
    				}
    			}
    			
    			// The first RUN_AS_USER line of the new script is swapped for the old one.
    			// StringUtils.replace swaps every identical copy of that line, not just the first.
    			if (runAsUserLine != null) {
    				file = new File(Bootstrap.installDir, "bin/server.sh");
    				String line2BeReplaced = null;
    				for (String line: FileUtils.readLines(file)) {
    					if (line.contains("RUN_AS_USER")) {
    						line2BeReplaced = line;
    						break;
    					}
    				}
    				if (line2BeReplaced != null) {
    					result = FileUtils.readFileToString(file);
    					result = StringUtils.replace(result, line2BeReplaced, runAsUserLine);
    				}
    			}
    		}
    		cleanAndCopy(Bootstrap.getBinDir(), new File(upgradeDir, "bin"));
    		// Written after the bin copy, so it overwrites the plain new server.sh.
    		if (result != null)
    			FileUtils.writeStringToFile(new File(upgradeDir, "bin/server.sh"), result);
    		
    		// Top-level plugin files named com.welremex.quickbuild* or com.example* are deleted, and
    		// the bootstrap plugin directory is removed whole. All other entries are kept, and the
    		// new plugins are merged over them.
    		for (File dirFile: new File(upgradeDir, "plugins").listFiles()) {
    			// Entries not named here, such as third-party plugins or non-bootstrap plugin
    			// directories, are kept and get merged with the new plugins.
    			if ((dirFile.getName().startsWith("com.welremex.quickbuild") || dirFile.getName().startsWith("com.example")) 
    					&& dirFile.isFile()) {
    				// deleteFile retries, so a file held open briefly does not fail the upgrade at
    				// once.
    				deleteFile(dirFile);
    			} else if (dirFile.getName().equals("com.welremex.quickbuild.bootstrap")) {
    				FileUtils.deleteDirectory(dirFile);
    			}
    		}
    		
    		// Merges the new plugins over what is left, overwriting same-named files.
    		FileUtils.copyDirectory(Bootstrap.getPluginsDir(), new File(upgradeDir, "plugins"));
    		
            // Copied files can lose their executable bit, so the scripts are marked executable
            // again.
            restoreExecutables(upgradeDir);
    	} catch (Exception e) {
    		// Every checked exception leaves as an unchecked one, which main catches and treats as
    		// a failed upgrade.
    		throw BootstrapUtils.wrapAsUnchecked(e);
    	}
	}
    
    /*
     * We want a directory to be clean when copying a directory to it.
     */
    protected static void cleanAndCopy(File srcDir, File destDir) {
    	try {
	    	// destDir must already exist, because cleanDirectory rejects a missing directory.
	    	// After the clean, the copy leaves destDir holding exactly srcDir's contents.
	    	FileUtils.cleanDirectory(destDir);
	    	FileUtils.copyDirectory(srcDir, destDir);
    	} catch (IOException e) {
    		throw new RuntimeException(e);
    	}
    }
    
	/**
	 * Only top-level ".sh" files in the bin directory of the given root are changed. The parameter
	 * is whichever tree was just copied: the upgraded install or the backup.
	 */
	private static void restoreExecutables(File installDir) {
		for (File file: new File(installDir, "bin").listFiles()) {
        	if (file.getName().endsWith(".sh"))
        		file.setExecutable(true);
        }
	}
    
    /**
     * An existing directory is accepted as it is. A path already used by a file is rejected. A
     * failed mkdirs is accepted when the directory exists afterwards, so another process creating
     * it at the same time does no harm.
     */
    private static void createDir(File dir) {
    	if (dir.exists()) {
    		if (dir.isFile()) {
    			throw new RuntimeException("Unable to create directory since the path is already used by a file: " 
    					+ dir.getAbsolutePath());
    		}
    	} else if (!dir.mkdirs() && !dir.exists()) {
    		throw new RuntimeException("Unable to create directory: " + dir.getAbsolutePath());
    	}
    }
    
    /**
     * Up to 10 attempts with about 100 ms of sleep between them, so a file still in use fails
     * after roughly 900 ms. A file that is already gone counts as deleted.
     */
    private static void deleteFile(File file) {
    	int maxTries = 10;
		int numTries = 1;
		while (true) {
			if (file.delete() || !file.exists()) {
				break;
			}
			
			if (numTries == maxTries) {
				throw new RuntimeException("Failed to delete file '" + file.getAbsolutePath() + "'.");
			}

			// give pending file handles a chance to be released before retrying
			System.gc();
	        try {
				// An interrupt only cuts the wait short. The loop still makes all its attempts.
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				// ignore
			}
			numTries++;
		}
    }
    
    public static void main(String[] args) throws Throwable {
    	// Bootstrap.init must run first, because installDir, the bin and plugins directories and
    	// the logger setup used below come from it.
    	Bootstrap.init("upgrade");
    	
    	// This scratch directory is emptied on every run, so stale export data from an earlier
    	// attempt cannot reach migrate or import. mkdir creates only the last level, so the
    	// install directory must exist.
    	File dataDir = new File(Bootstrap.installDir, "upgrade");
    	if (dataDir.exists()) {
        	FileUtils.cleanDirectory(dataDir);
    	} else if (!dataDir.mkdir()) {
    		logger.error("Can not create directory '" + dataDir.getAbsolutePath() + "'.");
    		System.exit(1);
    	}
    	
        // The single argument is the old install's top-level directory, and it must be absolute
        // and exist. Further arguments are ignored.
        if (args.length != 0) {
        	File upgradeDir = new File(args[0]);
        	if (!upgradeDir.isAbsolute()) {
        		logger.error("Please specify absolute path to installation directory of previous QuickBuild version.");
        		System.exit(1);
        	} else if (!upgradeDir.exists()) {
        		logger.error("Unable to find directory: {}", upgradeDir.getAbsolutePath());
        		System.exit(1);
        	}
        	
        	logger.info("Upgrading {}...", upgradeDir.getAbsolutePath());
    		
        	// A pid file in this new install's bin directory means this install's server is
        	// running, and the upgrade stops.
        	if (new File(Bootstrap.installDir, "bin/quickbuild.pid").exists()) {
        		logger.error("QuickBuild server at \"" + Bootstrap.installDir.getAbsolutePath() + "\" is currently running. Please "
        				+ "stop it before upgrade.");
        		System.exit(1);
        	}
        	
        	// The old layout decides the path: "misc/release" is refused. Neither
        	// "resource/release" nor "asset/release" means 1.x migration when
        	// productInfo.properties exists, and otherwise an invalid directory. Anything else
        	// takes the regular upgrade below.
        	if (new File(upgradeDir, "misc/release").exists()) {
        		logger.error("This script can not be used to upgrade 2.0.x versions. Please visit page \"" + Bootstrap.docroot 
        				+ "/Upgrade+2.0.x\" "
        				+ "for instructions on how to upgrade your 2.0.x installation.");
        		System.exit(1);
        	} else if (!new File(upgradeDir, "resource/release").exists() && !new File(upgradeDir, "asset/release").exists()) {
        		if (new File(upgradeDir, "productInfo.properties").exists()) {
        			File backupFile = new File(upgradeDir, "backup.xml");
        			if (!backupFile.exists()) {
        				logger.error("To migrate from QuickBuild 1.x, please backup the 1.x database to '" 
        						+ backupFile.getAbsolutePath() + "' first (can be done "
        						+ "through 1.x's administration menu), shutdown QuickBuild 1.x, and then "
        						+ "run this migration script.");
        				System.exit(1);
        			}
        			
        			logger.warn("Starting from QuickBuild 2.0, a storage directory is required to store build artifacts and "
        					+ "other files such as test reports, statistics reports etc. This directory should NOT be placed under "
        					+ "QuickBuild's installation directory. Please specify absolute path to this storage directory:");

        			// A one-element array lets the anonymous BootAction read a value that the loop
        			// assigns more than once.
        			File storageDir[] = new File[1];
        			BufferedReader brCin = new BufferedReader(new InputStreamReader(System.in));
        			// Repeats until the line names an existing directory given by absolute path. A
        			// relative path or a missing path prints a prompt and reads the next line.
        			while (true) {
        				String line;
    					try {
    						line = brCin.readLine();
    					} catch (IOException e) {
    						throw new RuntimeException(e);
    					}
    					
    					storageDir[0] = new File(line);
        				if (storageDir[0].exists() && !storageDir[0].isFile()) {
    	        			if (!storageDir[0].isAbsolute()) {
    	        				logger.error("Please specify absolute path to the storage directory:");
    	        			} else {
    	        				break;
    	        			}
    	        		} else {
    	        			logger.error("Specified storage path does not exist or is not a directory, please try again:");
    	        		}
        			}
        			
        			// Boots the new install and, inside it, turns the 1.x backup into data in
        			// dataDir, then imports that data. No directory backup or restore is made on
        			// this path.
        			Bootstrap.boot(Bootstrap.installDir, new BootAction() {
        				
						@Override
						public void execute(BootActionSupport support) {
		        			logger.info("Migrating data of QuickBuild 1.x to current version...");
		        			support.migrateQb1(upgradeDir, dataDir, storageDir[0]);
	        				
		        			logger.info("Importing upgraded data into database...");
	        				support.importData(dataDir);
						}
        				
					});
        			
	    			logger.info("Migration completed successfully. You may start the server now.");
        		} else {
        			logger.error("Invalid QuickBuild installation directory: {}, make sure you are specifying the "
        					+ "top level installation directory (it contains sub directories such as \"bin\", "
        					+ "\"plugins\", \"conf\", etc)", upgradeDir.getAbsolutePath());
        			System.exit(1);
        		}
        	} else if (BootstrapUtils.isServerRunning(upgradeDir)) {
        		logger.error("QuickBuild server at \"" + upgradeDir.getAbsolutePath() + "\" is currently running. Please "
        				+ "stop it before upgrade.");
        		System.exit(1);
        	} else {
        		// Working, storage and temp directories of the old install are deleted before the
        		// backup, so they are neither copied nor restored.
        		if (new File(upgradeDir, "workspace").exists())
        			FileUtils.deleteDirectory(new File(upgradeDir, "workspace"));
        		if (new File(upgradeDir, "storage").exists())
        			FileUtils.deleteDirectory(new File(upgradeDir, "storage"));
        		if (new File(upgradeDir, "temp").exists())
        			FileUtils.deleteDirectory(new File(upgradeDir, "temp"));

        		// The holder lets the anonymous consumer hand back the value it parses. A line "db
        		// version: 37" stores "37". Other lines are only relayed. If no such line arrives
        		// the value stays null, and no database backup is made.
        		final AtomicReference<String> dbVersion = new AtomicReference<String>(null);
        		int ret = buildCommandline("check_db_version", upgradeDir.getAbsolutePath())
        				.execute(new SimpleLineConsumer() {

    						@Override
    						public void consume(String line) {
    							String prefix = "db version: ";
    							if (line.startsWith(prefix)) {
    								dbVersion.set(line.substring(prefix.length()));
    	    						logger.info("Db version: " + dbVersion.get());
    							} else {
    								logger.info(prefixUpgradeTargetLog(line));
    							}
    						}
    					
    					}, new SimpleLineConsumer() {

							@Override
							public void consume(String line) {
								logger.error(prefixUpgradeTargetLog(line));
							}
    						
    					}).getReturnCode();
        		
        		if (ret != 0) {
        			logger.error("Unable to upgrade specified installation due to above error");
        			System.exit(1);
        		}
        		
        		final AtomicReference<String> appVersion = new AtomicReference<String>(null);
        		// No install path is passed, so this reports the version of the program doing the
        		// upgrade. It is compared with the database version below.
        		ret = buildCommandline("check_app_version").execute(new SimpleLineConsumer() {

					@Override
					public void consume(String line) {
						String prefix = "app version: ";
						if (line.startsWith(prefix)) {
							appVersion.set(line.substring(prefix.length()));
	    					logger.info("App version: " + appVersion.get());
						} else {
							logger.info(prefixUpgradeTargetLog(line));
						}
					}
				
				}, new SimpleLineConsumer() {

					@Override
					public void consume(String line) {
						logger.error(prefixUpgradeTargetLog(line));
					}
					
				}).getReturnCode();
        		
				if (ret != 0) {
					logger.error("Unable to upgrade specified installation due to above error");
					System.exit(1);
				}
				
				// Only a dialect name containing "h2dialect" in any case, such as
				// org.hibernate.dialect.H2Dialect, counts as embedded.
				boolean usingEmbeddedDB = false;
				Properties hibernateProps = new Properties();
		        try (InputStream is = new FileInputStream(new File(upgradeDir, "conf/hibernate.properties"))) {
		        	hibernateProps.load(is);
		        }
		        
				String dialect = hibernateProps.getProperty("hibernate.dialect").toLowerCase();
		        if (dialect.contains("h2dialect"))
		        	usingEmbeddedDB = true;
		        
				// The backup is placed in the new install and named after the old directory plus a
				// timestamp, for example "qb-old~" followed by the time.
				File upgradeBackup = new File(Bootstrap.installDir, getBackupName(upgradeDir.getName()));
				
				createDir(upgradeBackup);
				
				File dbBackup = null;
				// With H2 the directory is copied before the export. Otherwise the export runs
				// first, so its zip, which is written into upgradeDir, is also included in the
				// directory copy.
				if (usingEmbeddedDB) {
					logger.info("Backing up old installation directory as {}...", upgradeBackup.getAbsolutePath());
					try {
						FileUtils.copyDirectory(upgradeDir, upgradeBackup);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					restoreExecutables(upgradeBackup);
					
			        // A database backup, and so a migration, happens only when the database
			        // version is known and differs from the program version. Equal versions only
			        // get new program files.
			        if (dbVersion.get() != null && !appVersion.get().equals(dbVersion.get())) {
			        	dbBackup = new File(upgradeDir, getBackupName("dbbackup") + ".zip");
						logger.info("Backing up database as {}...", dbBackup.getAbsolutePath());
						backupDB(upgradeDir, dbBackup);
			        }
				} else {
			        if (dbVersion.get() != null && !appVersion.get().equals(dbVersion.get())) {
			        	dbBackup = new File(upgradeDir, getBackupName("dbbackup") + ".zip");
						logger.info("Backing up database as {}...", dbBackup.getAbsolutePath());
						backupDB(upgradeDir, dbBackup);
			        }
					logger.info("Backing up old installation directory as {}...", upgradeBackup.getAbsolutePath());
					try {
						FileUtils.copyDirectory(upgradeDir, upgradeBackup);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					restoreExecutables(upgradeBackup);
				}
				
				boolean failed;
				try {
					// The steps run in order: clean, copy program files, migrate, import. Each
					// runs only when the one before returned 0, and the first non-zero code marks
					// the upgrade failed.
					if (dbBackup != null) {
						logger.info("Cleaning database with old program version...");
						// Runs against the old install path. The export in dataDir and the zip
						// already hold the data.
						ret = buildCommandline("clean", upgradeDir.getAbsolutePath()).execute(
								new SimpleLineConsumer() {
		
									@Override
									public void consume(String line) {
										logger.info(prefixUpgradeTargetLog(line));
									}
									
								}, new SimpleLineConsumer() {
		
									@Override
									public void consume(String line) {
										logger.error(prefixUpgradeTargetLog(line));
									}
									
								}).getReturnCode();
						
						if (ret != 0) {
							logger.error("Failed to upgrade {}", upgradeDir.getAbsolutePath());
							failed = true;
						} else {
							failed = false;
						}
						
						if (!failed) {
							logger.info("Copying new program files into {}...", upgradeDir.getAbsolutePath());
							// Program files are copied after clean succeeds and before migrate, so
							// migrate and import run against the new configuration files.
							copyProgramFilesTo(upgradeDir);
				        	
							logger.info("Migrating exported data...");
				    		ret = buildCommandline("migrate", upgradeDir.getAbsolutePath(), dataDir.getAbsolutePath()).execute(
									new SimpleLineConsumer() {
				
										@Override
										public void consume(String line) {
											logger.info(prefixUpgradeTargetLog(line));
										}
										
									}, new SimpleLineConsumer() {
				
										@Override
										public void consume(String line) {
											logger.error(prefixUpgradeTargetLog(line));
										}
										
									}).getReturnCode();
				    		
				    		if (ret != 0) {
				    			logger.error("Failed to upgrade {}", upgradeDir.getAbsolutePath());
				    			failed = true;
				    		} else {
				    			failed = false;
				    		}
				    		
				    		if (!failed) {
								ret = buildCommandline("import", upgradeDir.getAbsolutePath(), dataDir.getAbsolutePath()).execute(
										new SimpleLineConsumer() {
					
											@Override
											public void consume(String line) {
												logger.info(prefixUpgradeTargetLog(line));
											}
											
										}, new SimpleLineConsumer() {
					
											@Override
											public void consume(String line) {
												logger.error(prefixUpgradeTargetLog(line));
											}
											
										}).getReturnCode();
								if (ret != 0) {
									logger.error("Failed to upgrade {}", upgradeDir.getAbsolutePath());
									failed = true;
								} else {
									failed = false;
								}
				    		}
						}
					} else {
						// With no database change, replacing the program files is the whole
						// upgrade.
						logger.info("Copying new program files into {}...", upgradeDir.getAbsolutePath());
						copyProgramFilesTo(upgradeDir);
						failed = false;
					}
				} catch (Exception e) {
					// An exception from any step, including copyProgramFilesTo, leads to the same
					// restore as a non-zero return code.
					logger.error("Error upgrading " + upgradeDir.getAbsolutePath(), e);
					failed = true;
				}
				
	    		if (failed) {
	    			logger.info("Now restoring old installation directory due to upgrade failure...");
	    			
	    			try {
	        			// Top-level directories are emptied rather than removed, and top-level
	        			// files are deleted. The backup is then copied back over, so directories
	        			// that exist only in the new layout remain, but empty.
	        			for (File child: upgradeDir.listFiles()) {
	        				if (child.isDirectory())
	        					FileUtils.cleanDirectory(child);
	        				else
	        					deleteFile(child);
	        			}
	    				FileUtils.copyDirectory(upgradeBackup, upgradeDir);
	    				
	    				restoreExecutables(upgradeDir);
	    				logger.info("Old installation directory is now restored.");
	    			} catch (Exception e) {
	    				logger.error("Error restoring old installation directory", e);
		    			logger.warn("Please restore it manually by deleting all contents under directory \"{}\", "
		    					+ "and then copying over all contents under directory \"{}\"", 
		    					upgradeDir.getAbsolutePath(), upgradeBackup.getAbsolutePath());
	    			}
					// Only an external database that was exported gets restore instructions. The
					// command names the restore script in the restored bin directory and the zip
					// path.
					if (!usingEmbeddedDB && dbBackup != null) {
		    			logger.warn("The database might be in an inconsistent state due to upgrade failure. In that case, you need to "
		    					+ "restore the database by first cleaning it, and then running below command:");
		                if (SystemUtils.IS_OS_WINDOWS) {
		        			logger.info(upgradeDir.getAbsolutePath() + File.separator + "bin" + File.separator
		        					+ "restore.bat " + dbBackup.getAbsolutePath());
		                } else {
		        			logger.info(upgradeDir.getAbsolutePath() + File.separator + "bin" + File.separator
		        					+ "restore.sh " + dbBackup.getAbsolutePath());
		                }
					}
	    			// The exit status tells the calling script whether the upgrade succeeded: 1
	    			// for failure, 0 below for success.
	    			System.exit(1);
	    		} else {
	    			logger.info("Successfully upgraded {}", upgradeDir.getAbsolutePath());
	    			System.exit(0);
	    		}
        	}
        } else {
        	// The usage text names the launcher script that matches the running operating system.
        	if (SystemUtils.IS_OS_WINDOWS)
        		logger.error("Missing upgrade target parameter. Usage: upgrade.bat <installation directory of old QuickBuild version>");
        	else
        		logger.error("Missing upgrade target parameter. Usage: upgrade.sh <installation directory of old QuickBuild version>");
    		System.exit(1);
        }
    }

}

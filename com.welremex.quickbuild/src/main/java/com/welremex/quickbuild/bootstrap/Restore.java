/*
 * Restores the database of the installation this program runs from, using a backup zip named by an
 * absolute path argument. The zip is extracted into restore/data. A single boot of this
 * installation then upgrades the extracted data with migrateData and imports it with importData,
 * so a backup written by an older data version can still be loaded.
 */
package com.welremex.quickbuild.bootstrap;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Restore {

	private static final Logger logger = LoggerFactory.getLogger(Restore.class);

	public static void main(String[] args) throws Throwable {
		Bootstrap.init(false);
		
		final File restoreDir = new File(Bootstrap.installDir, "restore");
		if (!restoreDir.exists() && !restoreDir.mkdir())
			throw new RuntimeException("Can not create directory '" + restoreDir.getAbsolutePath() + "'.");

		// restore/data is emptied on each run, so the import sees only files from the given zip.
		final File dataDir = new File(restoreDir, "data");
		if (dataDir.exists())
			FileUtils.cleanDirectory(dataDir);
		else if (!dataDir.mkdir()) {
			throw new RuntimeException("Can not create directory '" + dataDir.getAbsolutePath() + "'.");
		}

		File logFile = new File(restoreDir, "restore-log.html");
		if (logFile.exists() && !logFile.delete())
			throw new RuntimeException("Can not delete file '" + logFile.getAbsolutePath() + "'.");

		// Warnings and errors are also written to an HTML log file
		FileUtils.writeStringToFile(logFile, "<ol>");
		FileAppender appender = new FileAppender(new HtmlLogLayout(), logFile.getAbsolutePath());
		LogManager.getLogger("com.welremex.quickbuild").addAppender(appender);
		appender.setThreshold(Level.WARN);
		appender.activateOptions();		
		
        // The argument is checked only after the restore directory and the HTML log have been
        // prepared, so a bad argument still leaves restore-log.html holding just the opening list
        // tag.
        if (args.length < 1)
            throw new RuntimeException("Missing command argument: Please specify the file from which the database will be restored.");

        File restoreFile = new File(args[0]);
        if (!restoreFile.isAbsolute())
            throw new RuntimeException("Please specify an absolute path to restore file.");

        if (!restoreFile.exists()) 
            throw new RuntimeException("File '" + restoreFile + "' can not be found.");

        // Checks the installation this program runs from, whose database the boot below writes
        // into.
        if (BootstrapUtils.isServerRunning(Bootstrap.installDir)) 
            throw new RuntimeException("QuickBuild server is currently running, please stop it before restore.");

        logger.info("Extracting backup file...");
        
		BootstrapUtils.unzip(restoreFile, dataDir);

		Bootstrap.boot(Bootstrap.installDir, new BootAction() {

			@Override
			public void execute(BootActionSupport support) {
		        logger.info("Migrating data in directory '" + dataDir.getAbsolutePath() + "'...");
		        
		        // Order matters: migrateData runs first so the data is at the current version
		        // before importData loads it.
		        support.migrateData(dataDir);
		        
		        logger.info("Importing data from '" + dataDir.getAbsolutePath()+"'...");
		        
		        support.importData(dataDir);
			}
			
		});
		
        logger.info("Database restore completed successfully. You may start the server now.");
	}
	
}

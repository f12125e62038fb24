/*
 * Operations a boot action can call: qb1 migration, data export, import and migration, database
 * clearing, and version lookup.
 */
package com.welremex.quickbuild.bootstrap;

import java.io.File;

public interface BootActionSupport {
	void migrateQb1(File qb1Dir, File dataDir, File backupDir);
	
	void getVersion(String version[]);
	
	void exportData(File dataDir);
	
	void importData(File dataDir);
	
	void migrateData(File dataDir);
	
	void clearDatabase();
}

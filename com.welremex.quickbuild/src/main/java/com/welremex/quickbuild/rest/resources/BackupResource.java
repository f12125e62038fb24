/*
 * Writes a zipped database export to a file named in the request, for admins only. The target is
 * checked and touched first. The data is then exported into a temporary directory and zipped into
 * the target, and the temporary directory is removed afterwards whether or not this succeeds.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.DataManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.web.page.administration.BackupNowOption;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

@Path("/backup")
public class BackupResource {

	@Path("/sample")
	@GET
	public BackupNowOption getSample() {
		// Returns a template request body without an admin check; it holds only an example path.
		BackupNowOption backupNowOption = new BackupNowOption();
		backupNowOption.setBackupTo("/path/to/backup.zip");
		return backupNowOption;
	}
	
	@POST
	public String backup(BackupNowOption backupNowOption) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		File backupFile = new File(backupNowOption.getBackupTo());
		// A relative path such as "backups/db.zip" is resolved against the installation directory.
		if (!backupFile.isAbsolute()) 
			backupFile = new File(Bootstrap.installDir, backupNowOption.getBackupTo());
		
		if (backupFile.isDirectory())
			throw new QuickbuildException("Please specify a file instead of a directory.");
		if (!backupFile.getParentFile().exists())
			throw new QuickbuildException("Unable to create backup file since parent directory does not exist: " + backupFile.getParent());
		try {
			// Creating the file up front surfaces permission problems before the slow export
			// starts.
			FileUtils.touchFile(backupFile);
		} catch (Exception e) {
			throw new QuickbuildException("Can not write to backup file. Please make sure the user running QuickBuild process has write permission to the file.", e);
		}
		
		File tempDir = FileUtils.createTempDir("backup");
		try {
			DataManager.instance.exportData(tempDir, 
					backupNowOption.isExcludeBuilds(), 
					backupNowOption.isExcludeMeasurements(), 
					backupNowOption.isExcludeAudits(), 
					backupNowOption.isClearPasswords());
			FileUtils.zip(tempDir, backupFile);
			
			// The audit entry is written only when both the export and the zip complete.
			AuditManager.instance.audit("Administration::Database Backup", "Database was backed up.");
		} finally {
			FileUtils.deleteDir(tempDir);
		}
		return backupFile.getAbsolutePath();
	}
	
}

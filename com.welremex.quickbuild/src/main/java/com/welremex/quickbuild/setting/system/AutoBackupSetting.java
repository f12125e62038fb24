/*
 * Holds the settings for scheduled database backups: a cron schedule, a target directory, a date
 * pattern for file names, and three flags that leave builds, measurements or audits out.
 * Validation checks only the properties named in the set it receives. It skips any value the
 * script engine reports as interpolative, so such values go unchecked. A literal schedule is
 * checked by the task scheduler. A literal folder is resolved against the installation directory,
 * must exist, and is probed by creating and then deleting a temporary file.
 */
package com.welremex.quickbuild.setting.system;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.taskschedule.TaskScheduler;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;

import java.io.File;
import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoBackupSetting implements Serializable, Validatable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(AutoBackupSetting.class);
	
	private String schedule;
	
	private String folder;
	
	/**
	 * Default date pattern for backup file names. It gives names of the form
	 * year.month.day_hour.minute.second, with each field zero-padded and fixed in width.
	 */
	private String filePattern = "yyyy.MM.dd_HH.mm.ss";
	
	/**
	 * The three exclude flags start false, so by default builds, measurements and audits are all
	 * included.
	 */
	private boolean excludeBuilds;
	
	private boolean excludeMeasurements;
	
	private boolean excludeAudits;

	@Editable(order=100, name="Backup Schedule", description="Optionally specify a cron expression "
			+ "to schedule database auto-backup. The cron expression format is <em>&lt;seconds&gt; "
			+ "&lt;minutes&gt; &lt;hours&gt; &lt;day-of-month&gt; &lt;month&gt; &lt;day-of-week&gt;</em>."
			+ "For example, <em>0 0 1 * * ?</em> means 1:00am every day. For details of the format, "
			+ "refer to <a href='http://www.quartz-scheduler.org/documentation/quartz-2.x/tutorials/tutorial-lesson-06'>"
			+ "Quartz tutorial</a>."
			+ "The backup files will be placed into <em>backup</em> folder under "
			+ "QuickBuild's installation directory. Leave this property empty if you do not want to enable "
			+ "database auto backup.")
	@NotEmpty
	@Scriptable
	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	@Editable(order=200, name="Backup Directory", description="Specify the directory to which the "
			+ "auto backup files will be stored. Non-absolute path will be considered to be relative to "
			+ "installation directory of QuickBuild server.")
	@NotEmpty
	@Scriptable
	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	@Editable(name="Backup File Pattern", order=250, description="Specify "
			+ "<a href=\"http://docs.oracle.com/javase/1.5.0/docs/api/java/text/SimpleDateFormat.html\">"
			+ "date pattern</a> of the auto backup file name. You don't need to specify suffix of the "
			+ "file since QuickBuild will append the suffix \".zip\" to the file name automatically.")
	@NotEmpty
	@Scriptable
	public String getFilePattern() {
		return filePattern;
	}

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}

	@Editable(order=300, description="If checked, builds will be excluded from the backup. For "
			+ "a large deployment, excluding builds from backup can speed backup process dramatically.")
	public boolean isExcludeBuilds() {
		return excludeBuilds;
	}

	public void setExcludeBuilds(boolean excludeBuilds) {
		this.excludeBuilds = excludeBuilds;
	}
	
	@Editable(order=400, description="If checked, measurement data will be excluded from the backup. For "
			+ "a large deployment, excluding measurement data from backup can speed backup process dramatically.")
	public boolean isExcludeMeasurements() {
		return excludeMeasurements;
	}

	public void setExcludeMeasurements(boolean excludeMeasurements) {
		this.excludeMeasurements = excludeMeasurements;
	}

	@Editable(order=500, description="If checked, audit data will be excluded from the backup. For "
			+ "a large deployment, excluding audit data from backup can speed backup process dramatically.")
	public boolean isExcludeAudits() {
		return excludeAudits;
	}

	public void setExcludeAudits(boolean excludeAudits) {
		this.excludeAudits = excludeAudits;
	}

	/**
	 * Only names listed in properties are checked, so validating just folder never runs the cron
	 * check. Problems are recorded in errorContext, keyed by property name, rather than thrown.
	 */
	@Override
	public void validate(Set<String> properties, ErrorContext errorContext) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		
		// A schedule the script engine treats as interpolative is not handed to the cron checker.
		if (properties.contains("schedule") && !scriptEngine.interpolative(getSchedule())) {
			TaskScheduler scheduler = Quickbuild.getInstance(TaskScheduler.class);
			// Whatever the scheduler returns for this expression is recorded as the schedule
			// error.
			errorContext.setError("schedule", scheduler.checkCronExpression(getSchedule()));
		}
		
		if (properties.contains("folder") && !scriptEngine.interpolative(getFolder())) {
			// A relative value such as backup is resolved under Bootstrap.installDir, giving
			// installDir/backup. An absolute value is used as given.
			File folder = new File(getFolder());
			if (!folder.isAbsolute())
				folder = new File(Bootstrap.installDir, getFolder());
			
			// A missing directory is reported at once, and the write probe below runs only for a
			// path that exists.
			if (!folder.exists()) {
				errorContext.setError("folder", "Backup directory does not exist.");
			} else {
				// A random UUID name keeps the probe file distinct from files already in the
				// directory.
				File tempFile = new File(folder, UUID.randomUUID().toString());
				try {
					FileUtils.createFile(tempFile);
					FileUtils.deleteFile(tempFile);
				} catch (Exception e) {
					// Any failure while creating or deleting the probe is logged with its stack
					// trace and reported as a single error on folder.
					logger.error("Error testing backup directory.", e);
					errorContext.setError("folder", "Unable to create test file under backup directory. Please make sure the "
							+ "user running QuickBuild process has write permission to the backup directory.");
				}
			}
		}
	}

}

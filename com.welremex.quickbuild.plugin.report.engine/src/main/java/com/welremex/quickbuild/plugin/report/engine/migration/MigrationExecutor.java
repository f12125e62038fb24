/*
 * Brings the data under dir up to the version MigrationHelper reports for the subclass's migrator
 * class, with the data's own version kept in a version file under dir. upgrade checks without a
 * lock, then holds a write lock on dir through beforeUpgrade, doUpgrade and afterUpgrade.
 * doUpgrade checks again under that lock before it migrates and writes the new version back.
 */
package com.welremex.quickbuild.plugin.report.engine.migration;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.welremex.quickbuild.migration.MigrationHelper;
import com.welremex.quickbuild.util.LockUtils;

import java.io.File;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the data under a directory to the version of the migrator class
 *
 */
public abstract class MigrationExecutor {

	private static final Logger logger = LoggerFactory.getLogger(MigrationExecutor.class);

	protected final File dir;

	protected final MigrationContext context;

	public abstract Class<?> getMigratorClass();
	
	protected abstract String getVersionFileName();
	
	/**
	 * dir must not be null, or checkArgument throws IllegalArgumentException; context is stored as
	 * given.
	 */
	public MigrationExecutor(File dir, MigrationContext context) {
		Preconditions.checkArgument(dir != null);
		this.context = context;
		this.dir = dir;
	}

	/**
	 * Get version file
	 */
	protected File getVersionFile() {
		return new File(dir, getVersionFileName());
	}

	public String readDataVersion() {
		return new VersionFile(getVersionFile()).read();
	}

	public void writeDataVersion() {
		File versionFile = getVersionFile();
		// With no directory nothing is written, so needUpgrade will still report true on the next
		// call.
		if (!dir.exists()) {
			if (logger.isDebugEnabled())
				logger.debug("Report directory " + dir + " doesn't exists. Do you configure the data directory correctly?");
			return;
		}

		new VersionFile(versionFile).write(getCurrentVersion());
	}

	protected void beforeUpgrade() {
	}

	protected void afterUpgrade() {
	}

	protected void doUpgrade() {
		if (!needUpgrade())
			return;

		// Both versions are read again here because another thread may have finished the upgrade
		// while this one waited for the lock.
		String dataVersion = readDataVersion();
		String appVersion = getCurrentVersion();
		if (Objects.equal(dataVersion, appVersion)) {
			logger.info("Already upgraded to the latest version by another thread.");
			return;
		}

		// A version with no dot gets ".0" before it goes to MigrationHelper, so data version "3"
		// migrates from "3.0", and a missing version file, which reads as "0", migrates from
		// "0.0".
		if (dataVersion.indexOf('.') < 0)
			dataVersion += ".0";

		if (logger.isDebugEnabled())
			logger.debug("Upgrading data from version " + dataVersion + " to version " + appVersion + " [directory: " + dir + ", migrator class: " + getMigratorClass());
		MigrationHelper.migrate(dataVersion, getMigratorClass(), context);
		writeDataVersion();
	}

	public boolean needUpgrade() {
		if (!getVersionFile().exists())
			return true;

		String dataVersion = readDataVersion();
		String appVersion = getCurrentVersion();
		return !Objects.equal(dataVersion, appVersion);
	}

	public void upgrade() {
		if (!needUpgrade())
			return;

		Lock lock = LockUtils.lockForWrite(dir);
		try {
			beforeUpgrade();
			doUpgrade();
			afterUpgrade();
		} finally {
			lock.unlock();
		}
	}

	public String getCurrentVersion() {
		return MigrationHelper.getVersion(getMigratorClass());
	}
}

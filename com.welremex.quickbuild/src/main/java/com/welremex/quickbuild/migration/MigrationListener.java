package com.welremex.quickbuild.migration;

/**
 * Told by {@link VersionedDocument#toBean(MigrationListener)} when the stored document had to be
 * migrated to build the bean, so the caller can save the upgraded bean back.
 */
public interface MigrationListener {
	
	void afterMigration(Object bean);
	
}

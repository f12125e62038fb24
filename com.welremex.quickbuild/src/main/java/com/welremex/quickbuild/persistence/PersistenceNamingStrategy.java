package com.welremex.quickbuild.persistence;

import org.hibernate.cfg.ImprovedNamingStrategy;
import org.hibernate.internal.util.StringHelper;

/**
 * Upper-case names with underscores between words. Tables and derived columns get the prefix
 * "QB_" (so "MeasurementDataR00" maps to table QB_MEASUREMENT_DATAR00 and property "order" to
 * column QB_ORDER, which also keeps them clear of SQL key words). Names given explicitly in the
 * mapping are only upper-cased, as they carry the prefix already.
 */
public class PersistenceNamingStrategy extends ImprovedNamingStrategy {

	private static final long serialVersionUID = 1L;
	
	private static final String PREFIX = "QB_";

	@Override
	public String classToTableName(String className) {
		return PREFIX + super.classToTableName(className).toUpperCase();
	}

	@Override
	public String propertyToColumnName(String propertyName) {
		return PREFIX + super.propertyToColumnName(propertyName).toUpperCase();
	}

	@Override
	public String tableName(String tableName) {
		return super.tableName(tableName).toUpperCase();
	}

	@Override
	public String columnName(String columnName) {
		return super.columnName(columnName).toUpperCase();
	}

	@Override
	public String foreignKeyColumnName(String propertyName, String propertyEntityName, 
			String propertyTableName, String referencedColumnName) {
		return PREFIX + super.foreignKeyColumnName(propertyName, propertyEntityName, 
				propertyTableName, referencedColumnName).toUpperCase();
	}

	/**
	 * A join column named by default (see foreignKeyColumnName) is known to the mapping by its
	 * property name, as other columns are, so that unique constraints and indexes can list it as
	 * for example "configuration".
	 */
	@Override
	public String logicalCollectionColumnName(String columnName, String propertyName, String referencedColumn) {
		if (columnName != null && propertyName != null 
				&& columnName.equals(foreignKeyColumnName(propertyName, null, null, referencedColumn))) {
			return StringHelper.unqualify(propertyName);
		} else {
			return super.logicalCollectionColumnName(columnName, propertyName, referencedColumn);
		}
	}

}

/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.welremex.quickbuild.plugin.report.engine.migration;

public class CategoryDbMigrator {

}

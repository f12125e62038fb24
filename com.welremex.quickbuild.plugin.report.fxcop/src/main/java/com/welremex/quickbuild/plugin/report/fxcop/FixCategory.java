/*
 * Three constants: Breaking, NonBreaking and DependsOnFix.
 */
package com.welremex.quickbuild.plugin.report.fxcop;

public enum FixCategory {Breaking, NonBreaking, DependsOnFix}

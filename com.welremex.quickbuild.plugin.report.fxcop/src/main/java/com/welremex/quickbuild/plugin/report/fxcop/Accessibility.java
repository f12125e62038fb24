/*
 * Fixed set of six access-level constants, Public through Private.
 */
package com.welremex.quickbuild.plugin.report.fxcop;

public enum Accessibility {Public, Family, FamilyOrAssembly, FamilyAndAssembly, Assembly, Private}

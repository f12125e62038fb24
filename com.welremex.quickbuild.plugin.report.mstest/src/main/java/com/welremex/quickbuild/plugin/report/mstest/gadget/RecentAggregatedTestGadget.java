/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.welremex.quickbuild.plugin.report.mstest.gadget;

public class RecentAggregatedTestGadget {
}

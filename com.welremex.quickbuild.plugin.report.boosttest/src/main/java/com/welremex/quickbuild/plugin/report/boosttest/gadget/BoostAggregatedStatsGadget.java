/*
 * Adds an aggregated stats gadget shown under Unit Test Statistics, with all behaviour inherited
 * from XUnitAggregatedStatsGadget.
 */
package com.welremex.quickbuild.plugin.report.boosttest.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.xunit.gadget.XUnitAggregatedStatsGadget;

@Editable(name="Boost Aggregated Stats", category="Unit Test Statistics")
public class BoostAggregatedStatsGadget extends XUnitAggregatedStatsGadget {

	private static final long serialVersionUID = 1L;

}

/*
 * Adds an aggregated overview gadget shown under Unit Test Reports, with all behaviour inherited
 * from XUnitAggregatedOverviewGadget.
 */
package com.welremex.quickbuild.plugin.report.boosttest.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.xunit.gadget.XUnitAggregatedOverviewGadget;

@Editable(name="Boost Aggregated Overview", category="Unit Test Reports")
public class BoostAggregatedOverviewGadget extends XUnitAggregatedOverviewGadget {

	private static final long serialVersionUID = 1L;

}

/*
 * Adds a Boost summary gadget under Unit Test Reports, with all behaviour inherited from
 * XUnitSummaryGadget.
 */
package com.welremex.quickbuild.plugin.report.boosttest.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.xunit.gadget.XUnitSummaryGadget;

@Editable(name="Boost Test Summary", category="Unit Test Reports")
public class BoostSummaryGadget extends XUnitSummaryGadget {

	private static final long serialVersionUID = 1L;

}

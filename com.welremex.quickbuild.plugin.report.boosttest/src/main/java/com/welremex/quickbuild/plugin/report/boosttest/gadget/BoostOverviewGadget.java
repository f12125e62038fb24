/*
 * Adds a Boost overview gadget under Unit Test Reports, with all behaviour inherited from
 * XUnitOverviewGadget.
 */
package com.welremex.quickbuild.plugin.report.boosttest.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.xunit.gadget.XUnitOverviewGadget;

@Editable(name="Boost Test Overview", category="Unit Test Reports")
public class BoostOverviewGadget extends XUnitOverviewGadget {

	private static final long serialVersionUID = 1L;
}

/*
 * Declares a Boost-named aggregation type that inherits all its behaviour from XUnitAggregator and
 * adds only its editor name and description.
 */
package com.welremex.quickbuild.plugin.report.boosttest;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.xunit.aggregator.XUnitAggregator;

@Editable(name="Boost Report", description=
		"Aggregate all boost metrics from child configurations.")
public class BoostAggregator extends XUnitAggregator {

	private static final long serialVersionUID = 1L;
 
}

package com.welremex.quickbuild.plugin.report.boosttest;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.xunit.XUnitPublisher;

/**
 * Build step publishing the XML logs (or XML reports) that Boost.Test writes with
 * --log_format=XML (--report_format=XML).
 */
@Editable(category="Publish", name="Boost Test Report", description="Publish Boost Test XML reports")
public class BoostTestPublisher extends XUnitPublisher {

	private static final long serialVersionUID = 1L;

}

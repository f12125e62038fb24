/*
 * Serves report REST requests under the "/jmeter" path, inheriting all endpoint behaviour from
 * BaseReportRest and only supplying which report category it covers.
 */
package com.welremex.quickbuild.plugin.report.jmeter.rest;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;
import com.welremex.quickbuild.plugin.report.jmeter.JMeterPlugin;

import javax.ws.rs.Path;

@Path("/jmeter")
public class JMeterRest extends BaseReportRest {

    @Override
    protected ReportCategory getCategory() {
        // The category is looked up by the JMeterPlugin class, so it follows that plugin's
        // registered report metadata.
        return ReportHelper.getCategory(JMeterPlugin.class);
    }

}

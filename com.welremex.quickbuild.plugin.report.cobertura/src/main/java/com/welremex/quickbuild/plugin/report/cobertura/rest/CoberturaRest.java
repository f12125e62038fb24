/*
 * Serves the base report REST endpoints under the /cobertura path, giving them the report category
 * that ReportHelper returns for CoberturaPlugin.
 */
package com.welremex.quickbuild.plugin.report.cobertura.rest;

import com.welremex.quickbuild.plugin.report.cobertura.CoberturaPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.rest.BaseReportRest;

import javax.ws.rs.Path;

@Path("/cobertura")
public class CoberturaRest extends BaseReportRest {

    @Override
    protected ReportCategory getCategory() {
        return ReportHelper.getCategory(CoberturaPlugin.class);
    }    
}

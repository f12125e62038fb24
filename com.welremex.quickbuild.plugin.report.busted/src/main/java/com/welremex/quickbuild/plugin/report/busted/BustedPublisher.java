/*
 * A build step that reads totals from Busted report data held in the category database, saves them
 * as one row of the stats report and keeps them in fields that the failure condition reads.
 * saveStatsReport opens the database in the generator's working directory and copies the default
 * test-suite stats into a row together with the build id and a success rate. It then sets the
 * counts. isStepFailed evaluates the condition against this step, and the default condition refers
 * to current.errors and current.failures. The counts change only through saveStatsReport or the
 * setters, so a condition evaluated before either of them sees zeros.
 */
package com.welremex.quickbuild.plugin.report.busted;

import com.google.common.collect.ImmutableMap;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.grid.NodeJob;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.BuildReportPublisher;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * A step to publish Busted test report.
 */
@Editable(category="Publish", name="Busted Report", description="Publish Lua Busted generated JUnit style reports")
@ScriptApi("This step publishes the original Busted XML files.")
public class BustedPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;

	/**
	 * These fields are excluded from XStream serialization, so the counts belong to a single run
	 * and read zero after the step is reloaded.
	 */
	@XStreamOmitField
    private int errors;
	
	@XStreamOmitField
    private int failures;
	
	@XStreamOmitField
    private int tests;
	
	@XStreamOmitField
    private int skips;
	
    /**
     * For example, 0 errors and 2 failures make the default condition 0 + 2 > 0 true, which fails
     * the step with the message set below.
     */
    public BustedPublisher() {
        // set default failure condition to "has errors/failures".
        setStepFailureCondition("current.errors + current.failures > 0");
        setStepFailureMessage("Found failed tests in Busted report.");
    }

	@Override
	protected ReportCategory getCategory() {
		return com.welremex.quickbuild.plugin.report.engine.ReportHelper.getCategory(BustedPlugin.class);
	}
    
    public boolean isStepFailed() {
        ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
        Map<String, Object> context = Context.buildEvalContext(this, null);
        
        // The expression must yield a Boolean: the cast throws ClassCastException for any other
        // type, and unboxing a null result throws NullPointerException.
        return (Boolean) em.evaluate(getStepFailureCondition(), context);
    }

    @Override
    protected void saveStatsReport() {
    	GeneratorContext context = GeneratorContext.getContext();
    	
    	File dbDir = context.getWorkingDir();
    	ReportCategory category = getCategory();
    	// The report is created before the directory check, so when the directory is missing the
    	// method returns without saving anything and leaves the counts as they were.
    	DataReport statsReport = category.createReport("stats");
    	
    	if (!dbDir.exists())
    		return;
    	
    	CategoryDb db = category.getCategoryDb(dbDir);
    	try {
    		// The finally block closes the database even if reading the stats or saving the report
    		// throws.
    		db.open(DbStore.Mode.READ_WRITE, "BustedPublisher::saveStatsReport");

		// Gets the default stats over the testsuites data with no filters, and the entries of that
		// map become the values of the row.
		Map<String, Object> map = category.getDefaultStats(db, "testsuites", new Filter[0]);
		
    		DataRow row = statsReport.addRow();
    		row.fromMap(map);
    		row.setValue("buildId", Context.getBuild().getId());

		// MapUtils.getLong falls back to 0 for a missing or non-numeric entry, and intValue keeps
		// only the low 32 bits of a larger total.
		tests = MapUtils.getLong(map, "tests", 0L).intValue();
		errors = MapUtils.getLong(map, "errors", 0L).intValue();
		failures = MapUtils.getLong(map, "failures", 0L).intValue();
		skips = MapUtils.getLong(map, "skips", 0L).intValue();
		int successes = MapUtils.getLong(map, "successes", 0L).intValue();
		
		// Successes over tests, as computed by MathUtils.divide, is stored under success_rate next
		// to the copied stats.
		double successRate = MathUtils.divide(successes, tests);
		row.setValue("success_rate", successRate);
		
		category.saveReport(db, statsReport);
    	} finally {
    		db.close();
    	}
    }

	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Builds links from the overview to this report set's by_test and failed_tests views, in
		// the tab whose id comes from the category name. ImmutableMap rejects null values, so both
		// URLs must be non-null.
		return ImmutableMap.<String, Object>builder()
				.put("byTestsUrl", ReportUtils.getReportsetUrl(getBuild(), Tab.title2id(getCategory().getName()), 
						"by_test", reportsetName))
				.put("failedTestsUrl", ReportUtils.getReportsetUrl(getBuild(), Tab.title2id(getCategory().getName()), 
						"failed_tests", reportsetName))
				.build();
	}
	
    /**
     * Overridden only to attach the editing, validation and script annotations. The two presets
     * offer either the default failure condition or a condition that never fails.
     */
    @Editable(order=1000, description="The step failure condition is to determin whether this step will "
            + "be failed or not. If the evaluated result is <strong>true</strong>, QuickBuild will fail "
            + "this step and also set the whole build status to fail, otherwise, the step will be successful.")
    @Expressions({
            "has failed tests", "current.errors + current.failures > 0",
            "I don't care", "false"
            })
    @NotEmpty
    @Multiline
    @ScriptApi("Get step failure condition. A <strong>Boolean</strong> type expression string.")
    @Scriptable
    @Override
    public String getStepFailureCondition() {
        return super.getStepFailureCondition();
    }

	@ScriptApi("Total errors in Busted report.")
    public int getErrors() {
        return errors;
    }
	
    public void setErrors(int errors) {
        this.errors = errors;
    }

    @ScriptApi("Total failures in Busted report.")
	public int getFailures() {
		return failures;
	}

	public void setFailures(int failures) {
		this.failures = failures;
	}

    @ScriptApi("Total tests in Busted report.")
	public int getTests() {
		return tests;
	}

    public void setTests(int tests) {
		this.tests = tests;
	}

    /**
     * Exposed as the skipped property through getSkipped and setSkipped, even though the field is
     * named skips.
     */
    @ScriptApi("Total skipped tests in Busted report.")
	public int getSkipped() {
		return skips;
	}

	public void setSkipped(int skips) {
		this.skips = skips;
	}

	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		return BustedChecksum.class;
	}
	
	/**
	 * Binds the inherited checksum job to the Busted category.
	 */
	public static class BustedChecksum extends ChecksumJob {

		@Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(BustedPlugin.class);
		}
		
	}

	/**
	 * Must match the name passed to createReport in saveStatsReport.
	 */
	@Override
	protected String getStatsReportName() {
		return "stats";
	}
}

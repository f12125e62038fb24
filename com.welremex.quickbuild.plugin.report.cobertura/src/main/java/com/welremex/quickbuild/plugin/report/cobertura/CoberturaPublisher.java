/*
 * Publishes Cobertura coverage statistics for a build and decides whether the step fails.
 * saveStatsReport opens the category database, loads the per-package report, and has
 * generateStatsReport fold its rows into one stats row, which it then persists. isStepFailed reads
 * the first stats row back into the transient fields and evaluates the configured failure
 * condition against an evaluation context built from this step. The migrate methods adjust stored
 * step documents from older versions, and the nested checksum job resolves the same category as
 * the publisher.
 */
package com.welremex.quickbuild.plugin.report.cobertura;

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
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.BuildReportPublisher;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;
import com.welremex.quickbuild.plugin.report.engine.datastore.duplicate.AlwaysNewValue;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.Map;
import java.util.Stack;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(category="Publish", name="Cobertura Report", description="<strong>Notice</strong><br/> " +
		"Make sure this step is running on the same node as the node where you run cobertura task " +
		"(normally, this will be the node your builder running.)")
@ScriptApi("This step publishes the original Cobertura XML files.")
public class CoberturaPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;

    /**
     * These fields are excluded from XStream serialization. They are filled from the stats row by
     * isStepFailed, or through the setters, so a freshly created instance reports zero until then.
     */
    @XStreamOmitField
	private double lineCoverage;
    
    @XStreamOmitField
	private double branchCoverage;
    
    @XStreamOmitField
	private double complexity;

    @XStreamOmitField
	private int linesDetected;
    
    @XStreamOmitField
	private int linesTotal;
    
    @XStreamOmitField
	private int branchesDetected;
    
    @XStreamOmitField
	private int branchesTotal;
    
    
    public CoberturaPublisher() {
    	// The default condition "false" always evaluates to false, so a new step never fails
    	// unless a user edits the condition; migrate1 writes the same defaults into older
    	// documents.
    	setStepFailureCondition("false");
    	setStepFailureMessage("");
    }
    
    /*
     * Returns cobertura category
     */
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(CoberturaPlugin.class);	
	}
	
	/*
	 * Statistics of cobertura report:
	 * 
	 * <ul>
	 * <li>buildId</li>
	 * <li>total packages</li>
	 * <li>total classes</li>
	 * <li>total functions</li>
	 * <li>total lines of executable code</li>
	 * <li>total lines executed</li>
	 * <li>total branches</li>
	 * <li>total branches executed</li>
	 * <li>line coverage</li>
	 * <li>branch coverage</li>
	 * <li>complexity</li>
	 * </ul>
	 */
	@Override
	protected void saveStatsReport() {
		ReportCategory category = getCategory();
		
		GeneratorContext ctx = GeneratorContext.getContext();
		CategoryDb categoryDb = category.getCategoryDb(ctx.getWorkingDir());
		try {
			// The finally block closes the database even if loading, generating or persisting
			// throws.
			categoryDb.open(DbStore.Mode.READ_WRITE, "CoberturaPublisher::saveStatsReport");

			// An empty filter array is passed, so no filters are applied to the package rows; one
			// row is read per package.
			DataReport packagesReport = categoryDb.loadReport("packages", new Filter[0]);
			DataReport statsReport = category.createReport("stats");
			DataRow dataRow = statsReport.addRow();
			
			generateStatsReport(packagesReport, dataRow);
			
			// The raw cast adapts AlwaysNewValue to the MergeFunction<DataRow> parameter that
			// persistRow expects.
			MergeFunction<DataRow> mergeFunction = (MergeFunction) new AlwaysNewValue();
			categoryDb.persistRow(dataRow, mergeFunction);
		} finally {
			categoryDb.close();
		}
	}
	
		
	void generateStatsReport(DataReport packagesReport, DataRow dataRow) {
		int packages;
		int classes;
		int methods;
		
		int linesDetected;
		int linesTotal;

		int branchesDetected;
		int branchesTotal;

		// Since each row is one package, the row count is the package total; an empty report
		// yields zero for every sum.
		packages = packagesReport.getRowsCount();
		classes = 0;
		methods = 0;
		
		linesDetected = 0;
		linesTotal = 0;

		branchesDetected = 0;
		branchesTotal = 0;
		
		double cnn = 0;
		
		for (DataRow each: packagesReport.getRows()) {
			classes += each.getInt("classes");
			methods += each.getInt("methods");
			
			linesDetected += each.getInt("linesDetected");
			linesTotal += each.getInt("linesTotal");

			branchesDetected += each.getInt("branchesDetected");
			branchesTotal += each.getInt("branchesTotal");
			
			// Complexity is weighted by method count. For example, package A at 2.0 with 10
			// methods and package B at 4.0 with 30 methods give cnn = 20 + 120 = 140, so the
			// result is 140 / 40 = 3.5 rather than the plain mean of 3.0.
			cnn += each.getDouble("complexity") * each.getInt("methods");
		}
		
		dataRow.setValue("buildId", GeneratorContext.getContext().getCurrentBuild().getId());
		dataRow.setValue("packages", packages);
		dataRow.setValue("classes", classes);
		dataRow.setValue("methods", methods);

		dataRow.setValue("linesDetected", linesDetected);
		dataRow.setValue("linesTotal", linesTotal);
		
		dataRow.setValue("branchesDetected", branchesDetected);
		dataRow.setValue("branchesTotal", branchesTotal);

		// Coverage is stored as a fraction, not a percentage: 80 of 100 lines gives 0.8. A zero
		// total yields 0 instead of the NaN that 0.0/0 would produce.
		dataRow.setValue("lineCoverage", linesTotal==0? 0: (double)linesDetected/linesTotal);
		dataRow.setValue("branchCoverage", branchesTotal==0? 0: (double)branchesDetected/branchesTotal);
		// When there are no methods, the average complexity is set to 0 rather than dividing by
		// zero.
		dataRow.setValue("complexity", methods==0?0: cnn/methods);
	}
	
	protected String getStatsReportName() {
		return "stats";
	}

	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		return CoberturaChecksum.class;
	}
	
	/**
	 * The overview links to the "by_package" report of the same reportset. The tab id is derived
	 * from the category name.
	 */
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Display detail reports
		return ImmutableMap.<String, Object>builder().put("byPackageUrl", ReportUtils.getReportsetUrl(getBuild(), Tab.title2id(getCategory().getName()), "by_package", reportsetName)).build();		
	}

	public boolean isStepFailed() {
		DataReport summaryReport = getStatsReport();
		// When no stats row exists, the fields keep their previous values (zero on a fresh
		// instance), and the condition is still evaluated below.
		if (summaryReport.isEmpty()) {
			Context.getLogger().debug("No Cobertura stats data found.");
		} else {
			// Only the first row is read, matching the single row that saveStatsReport adds per
			// build.
			DataRow statsRowData = summaryReport.getRow(0);

			linesTotal = statsRowData.getInt("linesTotal");
			linesDetected = statsRowData.getInt("linesDetected");
			lineCoverage = statsRowData.getDouble("lineCoverage");

			branchesTotal = statsRowData.getInt("branchesTotal");
			branchesDetected = statsRowData.getInt("branchesDetected");
			branchCoverage = statsRowData.getDouble("branchCoverage");
	    	
	    	complexity = statsRowData.getDouble("complexity");
		}
		ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
    	Map<String, Object> variables = Context.buildEvalContext(this, null);	
    	// The result is cast to Boolean. An expression that yields a non-Boolean value throws a
    	// ClassCastException, and a null result throws a NullPointerException on unboxing.
    	return (Boolean) em.evaluate(getStepFailureCondition(), variables);
	}
    
    @Scriptable
    @ScriptApi("Get step failure condition. A <strong>Boolean</strong> type expression string.")
    @Expressions 
    ({
    	"I don't care", "false", 
    	"Current complexity is too high", "current.complexity > 5.0"
    })
    @Editable(order=1000, description="The step failure condition is " +
		"to determin whether this step will be failed or not. " +
		"If the evaluated result is <strong>true</strong>, " +
		"QuickBuild will fail this step and also set the whole build status to fail, " +
		"otherwise, the step will be successful.")
    @NotEmpty
    @Multiline
    @Override
	public String getStepFailureCondition() {
    	// This override exists only to attach the editing, scripting and validation annotations;
    	// the value itself comes from the superclass.
    	return super.getStepFailureCondition();
    }

    @ScriptApi("Average line coverage in Cobertura report.")
	public double getLineCoverage() {
		return lineCoverage;
	}

	public void setLineCoverage(double lineCoverage) {
		this.lineCoverage = lineCoverage;
	}

    @ScriptApi("Average branch coverage in Cobertura report.")
	public double getBranchCoverage() {
		return branchCoverage;
	}

	/**
	 * This setter writes the same field as setBranchCoverage.
	 */
	public void setBlockCoverage(double blockCoverage) {
		this.branchCoverage = blockCoverage;
	}

    @ScriptApi("Average complexity in Cobertura report.")
	public double getComplexity() {
		return complexity;
	}

	public void setComplexity(double complexity) {
		this.complexity = complexity;
	}

    @ScriptApi("Total lines covered in Cobertura report.")
	public int getLinesDetected() {
		return linesDetected;
	}

	public void setLinesDetected(int linesDetected) {
		this.linesDetected = linesDetected;
	}

    @ScriptApi("Total lines valid in Cobertura report.")
	public int getLinesTotal() {
		return linesTotal;
	}

	public void setLinesTotal(int linesTotal) {
		this.linesTotal = linesTotal;
	}

    @ScriptApi("Total branches covered in Cobertura report.")
	public int getBranchesDetected() {
		return branchesDetected;
	}

	public void setBranchesDetected(int branchesDetected) {
		this.branchesDetected = branchesDetected;
	}

    @ScriptApi("Total branches valid in Cobertura report.")
	public int getBranchesTotal() {
		return branchesTotal;
	}

	public void setBranchesTotal(int branchesTotal) {
		this.branchesTotal = branchesTotal;
	}

	public void setBranchCoverage(double branchCoverage) {
		this.branchCoverage = branchCoverage;
	}

	/**
	 * This gives documents stored before this version the same failure defaults that the
	 * constructor sets.
	 */
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		dom.setValue("stepFailureCondition", "false");
		dom.setValue("stepFailureMessage", "");
	}

	/**
	 * The stack is seeded with four zeros only when it is empty; a non-empty stack is left
	 * unchanged.
	 */
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
			versions.push(0);
			versions.push(0);
		}
	}
	
	/**
	 * The three stored coverage elements are dropped, matching the XStream-omitted fields that are
	 * now reloaded from the stats report.
	 */
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		removeElement(dom, "lineCoverage");
		removeElement(dom, "branchCoverage");
		removeElement(dom, "complexity");
	}
	
	/**
	 * getChecksumJob returns this class. It resolves the same Cobertura category as the publisher.
	 */
	public static class CoberturaChecksum extends ChecksumJob {
		@Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(CoberturaPlugin.class);
		}
	}
}

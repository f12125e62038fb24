/*
 * Publishes Coverity JSON results as a build step. After the engine loads the issue rows,
 * saveStatsReport reduces the issueinfo report to one stats row for the build and stores it.
 * isStepFailed then reloads that row, copies its counts into this step's fields, and evaluates the
 * user's failure condition against this object. The script therefore sees the counts through
 * getOccurrences, getAdded, getNotFixed and getFixed, so saveStatsReport has to run before the
 * check.
 */
package com.welremex.quickbuild.plugin.report.coverity;

import com.google.common.collect.Sets;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.BuildReportPublisher;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;
import com.welremex.quickbuild.plugin.report.engine.datastore.duplicate.AlwaysNewValue;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.Map;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(category = "Publish", name = "Coverity Report", description = "Publish Coverity JSON reports")
@ScriptApi("This step publishes the original Coverity JSON files.")
public class CoverityPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;
	
    /**
     * These counts are left out of XStream serialization. They are filled only by isStepFailed and
     * exist for the failure-condition script to read.
     */
    @XStreamOmitField
    private int occurrences;
    
    @XStreamOmitField
    private int added;
    
    @XStreamOmitField
    private int notFixed;
    
    @XStreamOmitField
    private int fixed;
    
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(CoverityPlugin.class);
	}

	@Override
	protected void saveStatsReport() {
		ReportCategory category = getCategory();
		
		CategoryDb db = category.getCategoryDb(GeneratorContext.getContext().getWorkingDir());
		try {
			// The database is opened read-write because a row is written below. The finally block
			// closes it even if loading or persisting throws.
			db.open(DbStore.Mode.READ_WRITE, "CoverityPublisher::saveStatsReport");

			DataReport issueInfos = db.loadReport("issueinfo");

			DataReport summary = category.createReport("stats");
			DataRow row = summary.addRow();
			generateStatsReport(issueInfos, row);

            // AlwaysNewValue is the merge rule passed when persisting the single stats row for
            // this build.
            MergeFunction<DataRow> instance = new AlwaysNewValue<DataRow>();
			db.persistRow(row, instance);
		} finally {
			db.close();
		}
	}

	/**
	 * Counts distinct files and the issues per status, matched without regard to case. Any other
	 * status is counted in none of added, notFixed or fixed. Occurrences are summed over every row
	 * whose status is not FIXED, unknown statuses included. For example, the rows (a.c, ADDED, 3),
	 * (a.c, FIXED, 5) and (b.c, NOT_FIXED, 2) give files 2, added 1, fixed 1, notFixed 1 and
	 * occurrences 5.
	 */
	private void generateStatsReport(DataReport issueInfos, DataRow destRow) {
		int occurrences = 0;
		int added = 0;
		int notFixed = 0;
		int fixed = 0;
		int files = 0;
		
		Set<String> paths = Sets.newHashSet();
		for (DataRow each: issueInfos.getRows()) {
			String file = each.getString("file");
			// Each path is counted once however many issues it has. A null path also counts as one
			// file, since a HashSet holds null.
			if (!paths.contains(file)) {
				files ++;
				paths.add(file);
			}
			
			String status = each.getString("status");
			if ("ADDED".equalsIgnoreCase(status))
				added ++;
			else if ("NOT_FIXED".equalsIgnoreCase(status))
				notFixed ++;
			else if ("FIXED".equalsIgnoreCase(status))
				fixed ++;
			
			if (!"FIXED".equalsIgnoreCase(status))
				occurrences += each.getInt("occurrences");
		}
		
		destRow.setValue("buildId", getBuild().getId());
		destRow.setValue("files", files);
		destRow.setValue("added", added);
		destRow.setValue("fixed", fixed);
		destRow.setValue("notFixed", notFixed);
		destRow.setValue("occurrences", occurrences);
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isStepFailed() {
		DataReport statsReport = getStatsReport();
		// With no stats row, the fields keep whatever values they already hold, which is zero on a
		// new instance, and the condition is still evaluated.
		if (statsReport.isEmpty()) {
			Context.getLogger().debug("No Coverity stats data found.");
		} else {
			DataRow row = statsReport.getRow(0);
			this.occurrences = row.getInt("occurrences");
            this.added = row.getInt("added");
            this.notFixed = row.getInt("notFixed");
            this.fixed = row.getInt("fixed");
		}
		
        ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
        Map<String, Object> context = Context.buildEvalContext(this, null);
        // The condition must yield a Boolean. Any other type fails the cast, and a null result
        // fails when it is unboxed.
        return (Boolean) em.evaluate(getStepFailureCondition(), context);
	}

	@Override
	@Editable(order=800, name="Files to Process", description="Specify JSON files to be processed. "
			+ "Path specified here is relative to source directory specified above, for example "
			+ "<b>reports/coverity/*.json</b> stands for all the files with <b>.json</b> suffix "
			+ "under the <b>reports/coverity</b> sub directory relative to the source directory. "
			+ "Refer to <a href=\"$docroot/File+Pattern+Reference\">File Pattern Reference</a> "
			+ "for details of valid file patterns.")
	@NotEmpty
    @ScriptApi("Get report files or patterns")
    @Scriptable
	public String getFilePattern() {
		return super.getFilePattern();
	}

    @ScriptApi("Returns total occurrences of all detected issues")
	public int getOccurrences() {
		return occurrences;
	}

	public void setOccurrences(int occurrences) {
		this.occurrences = occurrences;
	}
	
    @ScriptApi("Returns the number of newly detected issues")
	public int getAdded() {
		return added;
	}

	public void setAdded(int added) {
		this.added = added;
	}

    @ScriptApi("Returns the number of not fixed issues")
	public int getNotFixed() {
		return notFixed;
	}

	public void setNotFixed(int notFixed) {
		this.notFixed = notFixed;
	}

    @ScriptApi("Returns the number of fixed issues")
	public int getFixed() {
		return fixed;
	}

	public void setFixed(int fixed) {
		this.fixed = fixed;
	}
	
}

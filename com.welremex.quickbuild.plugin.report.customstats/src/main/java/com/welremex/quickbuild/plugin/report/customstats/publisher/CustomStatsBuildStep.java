/*
 * Publishes a custom statistics category for one build by reading the XML files that match the
 * step's file pattern. doPublish evaluates each column's XPath in every file, sums the values per
 * column into the stats map, then writes a stats report with one row per column into the working
 * directory. Files that fail to parse as XML are recorded in the unprocessed report through
 * processMalFormedReport instead of failing the step. The stats map is exposed to scripts, and
 * isStepFailed evaluates the failure condition against a context built from this step.
 */
package com.welremex.quickbuild.plugin.report.customstats.publisher;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.plugin.report.customstats.CustomReportCategory;
import com.welremex.quickbuild.plugin.report.customstats.CustomStatsCategory;
import com.welremex.quickbuild.plugin.report.customstats.DataColumnDef;
import com.welremex.quickbuild.plugin.report.customstats.PluginSetting;
import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.BuildReportPublisher;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.UnProcessedReport;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.hibernate.validator.constraints.NotEmpty;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
@Editable(category="Publish", name="Custom Statistics Report", 
		description="Publish custom statistics reports") 
@ScriptApi("This step publishes the original custom statistics XML files.")
public class CustomStatsBuildStep extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Used as the key for the lookup by name in PluginSetting, both in doPublish and in
	 * getCategory.
	 */
	private String categoryId;
	
	/**
	 * Per-column totals keyed by column name; skipped by XStream, and replaced with a fresh map
	 * each time doPublish finds files.
	 */
	@XStreamOmitField
	private Map<String, Object> stats;
	
	@Editable(order=500, name="Statistics Category", description="Select a custom statistics category to be published")
	@ChoiceProvider("getCategoryNames")
	@NotEmpty
	public String getCategoryId() {
		return categoryId;
	}
	
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	
	@Override
	protected void doPublish() {
		GeneratorContext context = GeneratorContext.getContext();
		File[] files = Iterables.toArray(
				FileUtils.listFiles(context.getSourceDir(), getFilePattern()),
				File.class);
		// With no matching files the method returns before stats is reset, and no report is
		// written.
		if(files.length == 0)
			return;
		
		stats = new HashMap<String, Object>();
		CustomStatsCategory setting = PluginSetting
				.getCategoryDefByName(getCategoryId());
		if (setting == null)
			throw new QuickbuildException("No category " 
					+ getCategoryId() + " is defined "
					+ "in custom stats plugin setting.");
		for (File each : files) {
			if (each.exists() && each.length() != 0) {
				try {
					Document doc = XMLHelper.readXML(each);
					// A column whose XPath yields an empty string is skipped for this file and
					// leaves its total unchanged.
					for (DataColumnDef column : setting.getColumns()) {					
						String str = doc.valueOf(column.getXpath());
						if(Strings.isNullOrEmpty(str))
							continue;
						Object obj = column.dataType().fromString(str, null);
						
						Double value = ((Number)obj).doubleValue();
						// NaN counts as zero. The running total is read back from stats, 0 if
						// absent, and stored cast to the column's own type. Example: 2 in one file
						// and 3 in another give 5.
						if (value == null || value.isNaN())
							value = 0d;
						value += (Double) DataTypes.DOUBLE.typeCast(
								MapUtils.getNumber(stats, column.getColumnName(), 0));
						stats.put(column.getColumnName(), column.dataType().typeCast(value));
					}
				} catch (Exception e) {
					Throwable de = ExceptionUtils.extractException(e,
							DocumentException.class);
					Throwable sax = ExceptionUtils.extractException(e,
							SAXException.class);
					// Only parse failures, found anywhere in the cause chain, are tolerated: the
					// file is logged and recorded as malformed, and the remaining files are still
					// read. Any other exception is rethrown unchecked and stops publishing.
					if (de != null || sax != null) {

						Context.getLogger()
								.warn("Processing file " + each + " failed.", e);

						processMalFormedReport(each, e);
						continue;
					}
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
			} else {
				Context.getLogger().warn(
						"File " + each + " is empty, ignore processing.");
			}
		}

		// If no file gave any value, no report is written.
		if(stats.isEmpty())
			return;
		CustomReportCategory category = setting.toCategory();
		DataReport report = category.createReport("stats");
		Long buildId = Context.getBuild().getId();
		// Every defined column gets a row, with 0 when no file supplied a value for it.
		for (DataColumnDef column : setting.getColumns()) {
			DataRow row = report.addRow();
			row.setValue("buildId", buildId);
			row.setValue("indName", column.getColumnName());
			double value = (Double) DataTypes.DOUBLE.typeCast(
					MapUtils.getObject(stats, column.getColumnName(), 0d));
			// PERCENT columns report the average over all matched files, empty or malformed ones
			// included, since the divisor is files.length. Example: 40 and 60 in two files give a
			// sum of 100, kept as 100 in stats and written as 50 in the row.
			if ("PERCENT".equalsIgnoreCase(column.getDataType())) {
				row.setValue("indValue", value/files.length);
				
				// put the number, not percent
				stats.put(column.getColumnName(), value);
			} else {
				row.setValue("indValue", value);
			}
		}
		File dbDir = context.getWorkingDir();
		category.saveReport(dbDir, report, null);
	}
	
	  /**
	   * Adds at most one unprocessed-report row per report set and file name pair, with an empty
	   * report set name recorded as DEFAULT. A pair already present returns unchanged, keeping the
	   * first content and reason.
	   */
	  private void processMalFormedReport(File file, Exception e)
	  {
	    UnProcessedReport r = GeneratorContext.getContext().getUnProcessedReport();
	    String reportset = getReportsetName();
	    String fileName = file.getName();
	    if (StringUtils.isEmpty(reportset)) {
	      reportset = "DEFAULT";
	    }
	    DataRow row = null;
	    for (DataRow each : r.getRows()) {
	      String rs = each.getValueAsString("REPORT_SET");
	      String fn = each.getValueAsString("FILE_NAME");
	      if ((Objects.equal(reportset, rs)) && (Objects.equal(fileName, fn))) {
	        row = each;
	        break;
	      }
	    }
	    if (row == null) {
	      row = r.addRow();
	      row.setValue("REPORT_SET", reportset);
	      row.setValue("FILE_NAME", file.getName());
	      // The whole file content is copied into the row.
	      String content = FileUtils.readFileAsString(file);
	      row.setValue("CONTENT", content);
	      row.setValue("REASON", org.apache.commons.lang.exception.ExceptionUtils.getMessage(e));
	    } else {
	      return;
	    }
	  }
	
	/**
	 * Throws NullPointerException naming the category id when no category of that name exists.
	 */
	public ReportCategory getCategory() {
    	return Preconditions.checkNotNull(
    			PluginSetting.getCategoryByName(getCategoryId()), 
    			"category [" + getCategoryId() + "] does not exist");		
	}
		
	/**
	 * Named by the ChoiceProvider annotation on getCategoryId to supply the category choices.
	 */
	private static List<String> getCategoryNames() {
		return PluginSetting.getCategoryNames();
	}
	
	/**
	 * Left empty; doPublish saves its stats report itself.
	 */
	@Override
	protected void saveStatsReport() {
	}
	
	@Override
	protected String getStatsReportName() {
		return "stats";
	}	
    
	/**
	 * The failure condition runs as a script with this step in its context, so it can read
	 * getStats; the result is unboxed, so a null result throws NullPointerException.
	 */
	@Override
	protected boolean isStepFailed() {
		ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		return (Boolean) em.evaluate(getStepFailureCondition(), context);
	}
	
	@ScriptApi("The statistics data which have been defined in plugin setting.")
	public Map<String, Object> getStats() {
		return stats;
	}

	public void setStats(Map<String, Object> stats) {
		this.stats = stats;
	}

}

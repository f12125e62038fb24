/*
 * Holds the named values that the parts of one report generation share, one context per thread.
 * Each typed getter and setter stores or reads one value under a string key through the inherited
 * get and put, casting on the way out. The static getContext hands out the calling thread's
 * context and creates one when none is held, while setContext replaces it, so code that never
 * passes a context around still reaches the same one. getNextId hands out increasing numbers kept
 * in that context, and dump renders the main entries as a one-line summary for diagnostics.
 */
package com.welremex.quickbuild.plugin.report.engine.generator;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStats;
import com.welremex.quickbuild.plugin.report.engine.datareport.UnProcessedReport;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ExecutionContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Element;

/**
 * The context during processing generating task. The context is shared among different components 
 * (e.g. rules and processors) and includes all the information used during the generating task.
 */
public class GeneratorContext extends ExecutionContext {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so every instance and every caller on a thread goes through this one ThreadLocal;
	 * each thread sees only the context it set or was given.
	 */
	private static GeneratorContextThreadLocal executionContext = new GeneratorContextThreadLocal(); 

	/**
	 * Keys for the values below. Each getter casts what it finds under its key, so storing a value
	 * of another type there makes that getter throw ClassCastException, and an unset key yields
	 * null.
	 */
	public static final String DEST_REPORT = "generator.context.destreport";
	
	public static final String LOCALE = "generator.context.locale";
	
	public static final String CURRENT_BUILD = "generator.context.currentbuild";
	
	public static final String REPORT_CATEGORY = "generator.context.reportcategory";
	
	public static final String WORKSPACE_DIR = "generator.context.workspacedir";
	
	public static final String WORKING_DIR = "generator.context.workingdir";
	
	public static final String SOURCE_DIR = "generator.context.sourcedir";
	
	public static final String GENERATE_STAGE = "generator.context.generatestage";
	
	public static final String FILE_PATTERNS = "generator.context.filepatterns";
	
	public static final String CURRENT_ELEMENT = "generator.context.currentelement";
	
	public static final String SOURCE_ROW = "generator.context.sourcerow";
	
	public static final String DEST_ROW = "generator.context.destrow";
	
	public static final String REPORT_STATS = "generator.context.reportstats";
	
	public static final String RESOURCES = "generator.context.resources";
	
	public static final String PROCESSOR_RESOURCE = "generator.context.resource";
	
	public static final String LOADING_OPTIONS = "generator.context.loadingoptions";
	
	public static final String PASSTHROUGH_OBJECT = "generator.context.passthroughobject";
	public static final String SOURCE_BEAN = "generator.context.sourcebean";
	
	public static final String PARAMS = "generator.context.params";
	
	public static final String SUB_REPORT_NAME = "generator.context.subreport.name";
	
	public static final String ERROR_CONTEXT = "generator.context.errorcontext";
	
	public static final String UNPROCESSED_REPORT = "generator.context.unprocessedreport";
	
	/**
	 * Private, so only getNextId reads or writes the counter under this key.
	 */
	private static final String AUTO_ID = "generator.context.autoid";

	public static final String REPORTSET_IS_EMPTY = "generator.context.reportset.is.empty";
	
	public DataReport getDestReport() {
		return (DataReport) this.get(DEST_REPORT);
	}
	
	public void setDestReport(DataReport destReport) {
		this.put(DEST_REPORT, destReport);
	}
	
	public Locale getLocale() {
		return (Locale) this.get(LOCALE);
	}
	
	public void setLocale(Locale locale) {
		this.put(LOCALE, locale);
	}
	
	public Build getCurrentBuild() {
		return (Build) this.get(CURRENT_BUILD);
	}
	
	public void setCurrentBuild(Build build) {
		this.put(CURRENT_BUILD, build);
	}
	
	public File getWorkingDir() {
		return (File) this.get(WORKING_DIR);
	}

	public void setWorkingDir(File workingDir) {
		this.put(WORKING_DIR, workingDir);
	}
	
	public String getWorkspaceDir() {
		return (String) this.get(WORKSPACE_DIR);
	}

	public void setWorkspaceDir(String workspaceDir) {
		this.put(WORKSPACE_DIR, workspaceDir);
	}
	
	public GeneratorStage getGenerateStage() {
		return (GeneratorStage) get(GENERATE_STAGE);
	}
	
	public void setGenerateStage(GeneratorStage generateStage) {
		put(GENERATE_STAGE, generateStage);
	}

	public DataRow getDestRow() {
		return (DataRow) this.get(DEST_ROW);
	}

	public void setDestRow(DataRow destRow) {
		this.put(DEST_ROW, destRow);
	}

	public DataRow getSourceRow() {
		return (DataRow) this.get(SOURCE_ROW);
	}

	public void setSourceRow(DataRow sourceRow) {
		this.put(SOURCE_ROW, sourceRow);
	}
	
	public ReportCategory getReportCategory() {
		return (ReportCategory) this.get(REPORT_CATEGORY);
	}
	
	public void setReportCategory(ReportCategory reportCategory) {
		this.put(REPORT_CATEGORY, reportCategory);
	}

	public ReportStats getReportStats() {
		return (ReportStats) get(REPORT_STATS);
	}

	public void setReportStats(ReportStats reportStats) {
		put(REPORT_STATS, reportStats);
	}

	public File getSourceDir() {
		return (File) get(SOURCE_DIR);
	}

	public void setSourceDir(File sourceDir) {
		this.put(SOURCE_DIR, sourceDir);
	}
	
	public String getFilePatterns() {
		return (String) get(FILE_PATTERNS);
	}
	
	public void setFilePatterns(String filePatterns) {
		put(FILE_PATTERNS, filePatterns);
	}
	
	/**
	 * The whole array of resources for a generation is kept under RESOURCES, apart from the single
	 * current resource that getResource and setResource keep under PROCESSOR_RESOURCE.
	 */
	public GeneratorResource[] getResources() {
		return (GeneratorResource[]) get(RESOURCES);
	}
	
	public void setResources(GeneratorResource[] resources) {
		put(RESOURCES, resources);
	}
	
	public Object getResource() {
		return get(PROCESSOR_RESOURCE);
	}
	
	public void setResource(Object resource) {
		put(PROCESSOR_RESOURCE, resource);
	}
	
	/**
	 * The report set name is stored under the SUB_REPORT_NAME key; dump shows DEFAULT when it is
	 * null.
	 */
	public String getReportSet() {
		return (String) get(SUB_REPORT_NAME);
	}
	
	public void setReportSet(String subReportName) {
		put(SUB_REPORT_NAME, subReportName);
	}
	
	public void setReportsetIsEmpty(boolean isEmpty) {
		put(REPORTSET_IS_EMPTY, isEmpty);
	}
	
	public boolean isReportsetEmpty() {
		Boolean isEmpty = (Boolean) get(REPORTSET_IS_EMPTY);
		// An unset flag counts as not empty, so callers that never call setReportsetIsEmpty see
		// false.
		return isEmpty == null ? false : isEmpty;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> getParams() {
		return (Map<String, Object>) get(PARAMS);
	}
	
	public void setParams(Map<String, Object> params) {
		put(PARAMS, params);
	}
	
	public Element getCurrentElement() {
		return (Element) get(CURRENT_ELEMENT);
	}
	
	public void setCurrentElement(Element element) {
		put(CURRENT_ELEMENT, element);
	}
	
	public Object getSourceBean() {
		return get(SOURCE_BEAN);
	}
	
	public void setSourceBean(Object sourceBean) {
		put(SOURCE_BEAN, sourceBean);
	}
	
	/**
	 * Works on the calling thread's context, not on this instance. The first call stores and
	 * returns 1, and each later call returns one more: 1, then 2, then 3. Clearing the context
	 * with setContext(null) starts the count again at 1.
	 */
	public static int getNextId() {
		Integer id = (Integer) (getContext().get(AUTO_ID));
		if (id == null) {
			id = 1;
			getContext().put(AUTO_ID, id);
		} else {
			id++;
			getContext().put(AUTO_ID, id);
		}
		return id;
	}
	
	@SuppressWarnings("unchecked")
	public List<Throwable> getErrorContext() {
		// The list is created lazily and stored back, so errors added to the returned list stay in
		// the context and later calls return the same list.
		List<Throwable> errors = (List<Throwable>) get(ERROR_CONTEXT);
		if (errors == null) {
			errors = new ArrayList<Throwable>();
			setErrorContext(errors);
		}
		return errors;
	}
	
	public void setErrorContext(List<Throwable> errorContext) {
		put(ERROR_CONTEXT, errorContext);
	}
	
	public UnProcessedReport getUnProcessedReport() {
		return (UnProcessedReport) get(UNPROCESSED_REPORT);
	}
	
	public void setUnProcessedReport(UnProcessedReport unProcessedReport) {
		put(UNPROCESSED_REPORT, unProcessedReport);
	}

	/**
	 * Passing null clears the thread's context; the next getContext then builds a fresh one.
	 */
	public static void setContext(GeneratorContext context) {
		executionContext.set(context);
	}

	public static GeneratorContext getContext() {
		GeneratorContext context = executionContext.get();
		// The ThreadLocal's initial value covers only a thread that never set a value. After
		// setContext(null) the thread holds null, so this check is what creates and stores a new
		// context.
		if (context == null) {
			context = new GeneratorContext();
			setContext(context);
		}
		return context;
	}
	
	private static class GeneratorContextThreadLocal extends ThreadLocal<GeneratorContext> {
		@Override
		protected GeneratorContext initialValue() {
			return new GeneratorContext();
		}
	}

	/**
	 * Appends only the entries that are set, in a fixed order. With no report set and only a
	 * destination report named sales, the result is "[Report Set: DEFAULT, Dest Report: [sales]]".
	 */
	public String dump() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		String reportset = getReportSet();
		if (reportset != null) {
			sb.append("Report Set: " + reportset);
		} else {
			sb.append("Report Set: DEFAULT");
		}

		DataReport report = getDestReport();
		if(report != null){
			sb.append(", Dest Report: [" + report.getReportName()).append("]");
		}		
		DataRow destRow = getDestRow();
		if(destRow != null){
			sb.append(", Dest Row: [" + destRow).append("]");
		}
		
		DataRow sourceRow = getSourceRow();
		if(sourceRow != null){
			sb.append(", Source Row: [" + sourceRow).append("]");
		}		
		
		Element element = getCurrentElement();
		if(element != null){
			sb.append(", Current Element: [" + element.asXML()).append("]");
		}
		
		Map<String, Object> params = getParams();
		if(params != null){
			sb.append(", Params: [");
			// Each key is written straight before its value and followed by a comma, so the params
			// {a=1} give "Params: [a1,]".
			for(String key : params.keySet()){
				sb.append(key).append(params.get(key));
				sb.append(",");
			}
			sb.append("]");
		}
		
		ReportStats stats = getReportStats();
		if (stats != null) {
			sb.append(", Report Stats: [").append(stats.getStats()).append("]");
		}

		sb.append("]");
		return sb.toString();
	}
	
}

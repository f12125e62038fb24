/*
 * Base for build steps that publish report data. A run first checks that the source directory
 * holds files matching the pattern. It then creates a temporary working directory, fills the
 * shared GeneratorContext, runs each report generator and calls the after-publish hook. Subclasses
 * supply the generators, the report directory under the build's publish directory and the
 * publisher name. However publishing ends, any .h2.db output is copied from the local grid node to
 * the server, then the context is cleared and the working directory deleted.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.publisher;

import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ReportGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorStage;
import com.welremex.quickbuild.setting.step.executecondition.AlwaysExecute;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.validation.validator.NameValidator;

import java.io.File;
import java.util.Collection;
import java.util.Stack;

import org.dom4j.Element;
import org.hibernate.validator.constraints.NotEmpty;

public abstract class AbstractPublisher extends Step {

	private static final long serialVersionUID = 1L;

	/**
	 * Report set name as entered; onBeforePublish maps null, empty or any-case "default" to
	 * DEFAULT and trims other values.
	 */
	private String reportsetName;

	private String srcPath;

	private String filePattern;

	/**
	 * Temporary directory for a single run, so Java serialization skips it; run() sets it and
	 * deletes it at the end.
	 */
	private transient File workingDir;

	/**
	 * Construct setting.
	 */
	public AbstractPublisher() {
		// Every new publisher starts with an AlwaysExecute condition; it can still be replaced
		// through setExecuteCondition.
		setExecuteCondition(new AlwaysExecute());
	}

	/**
	 * The source directory can be absolute, or relative to the work directory
	 * If null, the work directory is used;
	 * 
	 */
	@Editable(order = 750, name = "Source Directory", description = "Specify the directory under which to "
			+ "search xml files containing report data. A non-absolute path is considered to be relative to "
			+ "current workspace directory . If left empty, the workspace directory itself will be used.")
	@ScriptApi("Get source path under which to search xml files containing report data. Null will be returned "
			+ "if search under the workspace.")
	@Scriptable
	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	@Editable(order = 800, name = "Files to Process", description = "Specify xml files to be processed. "
			+ "Path specified here is relative to source directory specified above, "
			+ "for example <b>reports/junit/*.xml</b> stands for all the files with <b>.xml</b> "
			+ "suffix under the <b>reports/junit</b> sub directory relative to the source directory. "
			+ "Refer to <a href=\"$docroot/File+Pattern+Reference\">File Pattern Reference</a> for details "
			+ "of valid file patterns.")
	@NotEmpty
	@ScriptApi("Get report files or patterns")
	@Scriptable
	public String getFilePattern() {
		// Null comes back as an empty string, so isApplicable and the context never receive a null
		// pattern.
		if (filePattern == null)
			return "";
		return filePattern;
	}

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}

	@Editable(order = 1300, name = "Report Set Name", description = "The report set name here is used when you need aggregate your reports. "
			+ "For example, when you run tests in different platforms,  such as Windows, Linux, Solaris, "
			+ "you can define several publish steps to collect the reports for each of them, "
			+ "you may define a step <strong>Publish Tests On Windows</strong> and specify the "
			+ "report set name here as <strong>On Windows</strong>, and define another publish step "
			+ "as <strong>Publish Tests on Linux</strong> with the report set name here as <strong>On Linux</strong>, etc. "
			+ " Quickbulid will collect those reports seperately and aggregate them together on Dashboard, report tab and statistics page."
			+ "<br/> Make sure your report set name is unique in one configuration for one kind of publish report step. One and only "
			+ "one can be empty  fot the name. For example, if serveral steps for publish junit reports are defined, one can be empty "
			+ "for the report set name, this will be recognized as 'default' report set in Quickbuild, and others should have "
			+ "different report set names. The report set names can be the same for different kinds of publish step. For example, "
			+ "'With Tomcat' for Publish JUnit Step, and 'With Tomcat' for  Publish TestNG step, the definitions are legal in Quickbuild.")
	@ScriptApi("Name of the report set.")
	@Scriptable
	public String getReportsetName() {
		return reportsetName;
	}

	public void setReportsetName(String reportName) {
		this.reportsetName = reportName;
	}

	protected abstract ReportGenerator[] getGenerators();

	protected abstract String getBuildReportDir();

	protected void onNotApplicable() {

	}

	@Override
	public void run() {
		// Checked before any directory is created, so onNotApplicable runs with no working
		// directory and nothing to clean up.
		if (!isApplicable()) {
			onNotApplicable();
			return;
		}

		workingDir = FileUtils.createTempDir("abstractpublisher");
		if (Context.getLogger().isDebugEnabled())
			Context.getLogger().debug("Working directory [" + workingDir + "] created.");

		// The hooks run in this fixed order; if one throws, the later ones are skipped but both
		// finally blocks still run.
		try {
			onBeforePublish();
			doPublish();
			onAfterPublish();
		} finally {
			try {
				// Files are copied only when the working directory holds an .h2.db database, so a
				// run that produced none transfers nothing.
				if (needTransfer())
					transferFiles();
			} finally {
				// Runs even if the transfer throws, so the context filled in onBeforePublish and
				// the temporary directory are discarded on every path out of run().
				GeneratorContext.getContext().clear();
				GeneratorContext.setContext(null);

				if (Context.getLogger().isDebugEnabled())
					Context.getLogger().debug("Deleting working directory [" + workingDir + "].");
				FileUtils.deleteDir(workingDir);
			}
		}
	}

	/**
	 * Do publish operation.
	 */
	protected void doPublish() {
		// Generators run one after another in array order; a null or empty array only logs a
		// warning and returns, so onAfterPublish still runs.
		ReportGenerator[] generators = getGenerators();
		if (generators == null || generators.length == 0) {
			Context.getLogger().warn("No report generators defined.");
			return;
		}

		for (ReportGenerator generator : generators) {
			generator.generate();
		}
	}

	/**
	 * User can use this condition to determine if this publish must be
	 * performed.
	 * 
	 */
	protected boolean isApplicable() {
		String filePatterns = getFilePattern();
		File workspaceDir = Context.getBuild().getConfiguration().getWorkspaceDir().getAbsoluteFile();
		// Per the getSrcPath contract, a relative source path such as reports resolves under the
		// absolute workspace, e.g. /ws/reports.
		File dir = FileUtils.resolvePath(workspaceDir, getSrcPath());

		// A missing directory or no matching files makes run() skip publishing and call
		// onNotApplicable instead of failing.
		if (!dir.exists()) {
			Context.getLogger().info("The report dir: " + dir + " does not exists.");
			return false;
		}

		Collection<File> inputFiles = FileUtils.listFiles(dir, filePatterns);
		if (inputFiles.size() == 0) {
			Context.getLogger().warn("There is no input file need publish for '" + this.getPublisherName() + "', [Dir: " + dir + ", Pattern: " + filePatterns
					+ "]");
			return false;
		}
		return true;
	}

	/**
	 * Get concrete publisher name.
	 */
	protected abstract String getPublisherName();

	/**
	 * This method is invoked before do actual publish operation. It prepares
	 * the working directory, saving source directory, work spaces and etc...
	 */
	protected void onBeforePublish() {
		Build build = Context.getBuild();
		// These values are what the generators read during doPublish; run() clears the context
		// again afterwards.
		GeneratorContext context = GeneratorContext.getContext();
		context.setCurrentBuild(build);

		File sourceDir = FileUtils.resolvePath(build.getConfiguration().getWorkspaceDir(),
				getSrcPath());
		if (Context.getLogger().isDebugEnabled())
			Context.getLogger().debug("Publish original reports in directory: " + sourceDir);
		context.setSourceDir(sourceDir);

		// User can define multiple publish step in one configuration for one
		// kind of report, such as 'On Windows', 'On Linux'. Their local resouce
		// will be in their in own subfolder and aggregated together in report
		// tab, dashboard tab and statistics page.

		String reportset = getReportsetName();
		// The flag records the raw value, so a name typed as "default" counts as non-empty even
		// though it maps to the same DEFAULT folder.
		if (Strings.isNullOrEmpty(reportset)) {
			context.setReportsetIsEmpty(true);
		} else {
			context.setReportsetIsEmpty(false);

		}

		// Examples: null, "" or "Default" become DEFAULT, and " On Linux " becomes "On Linux"; the
		// result names the per-set folder, so differently named sets stay apart.
		if (Strings.isNullOrEmpty(reportset) || reportset.equalsIgnoreCase("DEFAULT")) {
			reportset = "DEFAULT";
		} else {
			reportset = reportset.trim();
		}

		// Checked after trimming because the name becomes a folder name just below.
		if (!NameValidator.isValid(reportset)) {
			throw new QuickbuildException("The report set name is invalid. Can not contain any of below characters:\n, / \\ : * ? \" < > | [ ]");
		}
		// E.g. working dir /tmp/abstractpublisher1 with set "On Linux" gives
		// /tmp/abstractpublisher1/On Linux; the context points at this subfolder while
		// getWorkingDir() keeps the parent.
		File reportWorkingDir = new File(workingDir, reportset);
		if (!reportWorkingDir.exists())
			FileUtils.createDir(reportWorkingDir);

		context.setWorkingDir(reportWorkingDir);
		context.setReportSet(reportset);

		String workspacePath = build.getConfiguration().getWorkspaceDir().getAbsolutePath();
		if (Context.getLogger().isDebugEnabled())
			Context.getLogger().debug("Current workspace path: " + workspacePath);
		context.setWorkspaceDir(workspacePath);

		String filePattern = getFilePattern();
		if (Context.getLogger().isDebugEnabled())
			Context.getLogger().debug("Report Files/Patterns: " + filePattern);

		context.setFilePatterns(getFilePattern());

		context.setLocale(ReportHelper.getLocale());

		context.setGenerateStage(GeneratorStage.BUILD);
	}

	/**
	 * Do some cleanup work after publish is finished.
	 */
	protected void onAfterPublish() {

	}

	/**
	 * The default copies everything under the working directory; subclasses may narrow it.
	 */
	protected String getReportPublishPattern() {
		return "**";
	}

	protected void transferFiles() {
		Grid buildGrid = Quickbuild.getInstance(Grid.class);
		GridNode serverNode = buildGrid.getServerNode();
		GridNode localNode = Quickbuild.getInstance(Grid.class).getLocalNode();

		String pattern = getReportPublishPattern();
		String srcDir = workingDir.getAbsolutePath();
		// The destination is the build's publish directory on the server plus the subclass's
		// report dir, e.g. publishDir/reports/categoryId; the whole working tree, including each
		// report set folder, goes there.
		String destDir = Quickbuild.getServerService().getBuildPublishDir(Context.getBuild().getId()) + getBuildReportDir();
		buildGrid.transferFiles(localNode, srcDir, pattern, serverNode, destDir, false, false, null, destDir);
	}

	protected boolean needTransfer() {
		// Only the .h2.db suffix is tested, so other files on their own never trigger a transfer.
		return FileUtils.containsFileWithSuffix(workingDir, ".h2.db");
	}

	public File getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(File workingDir) {
		this.workingDir = workingDir;
	}

	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		if (!versions.empty()) {
			versions.pop();
		} else {
			versions.push(0);
			versions.push(0);
		}
	}

	/**
	 * Detaches the first direct child of the root with this name; an absent element is ignored, so
	 * a second call does nothing.
	 */
	protected static void removeElement(VersionedDocument dom, String elementName) {
		Element node = dom.getRootElement().element(elementName);
		if (node != null) 
			node.detach();
	}
	
	@SuppressWarnings("unused")
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		removeElement(dom, "workingDir");
	}
}

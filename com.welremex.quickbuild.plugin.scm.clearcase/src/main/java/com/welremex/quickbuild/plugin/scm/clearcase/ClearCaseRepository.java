/*
 * Drives the cleartool command-line client to serve a build repository backed by a ClearCase view,
 * which it reaches through a replaceable ViewProvider. Checkout and labeling pin the view to a
 * revision by wrapping the view's config spec in a time rule tagged with a marker comment,
 * applying it with setcs, and running update when needed. If a snapshot view's view.dat is
 * missing, it is rebuilt from lsview output first. Change detection runs lshistory for each branch
 * and path and parses delimited records up to the end revision. It keeps only check-ins on the
 * branch each element currently shows in the view and aggregates them into changesets. Every
 * cleartool call is built by buildCleartoolCmd and run with the environment from buildCommandEnv,
 * while private migrate methods rewrite older stored XML settings into the viewProvider layout.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.FlatChange;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.repositorysupport.WorkingDirLocator;
import com.welremex.quickbuild.util.Constants;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;
import org.apache.tools.ant.types.Environment;
import org.dom4j.Element;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Editable(name="ClearCase", description="Configure a ClearCase repository here. By default, "
		+ "QuickBuild executes \"cleartool\" to checkout from the repository, and expects this "
		+ "file to be on the system path. If not, you will need to specify path to this file by "
		+ "configuring the ClearCase plugin through the plugin management page. There are some "
		+ "limitations of this repository, refer to <a href=\"$docroot/Working+with+ClearCase\" "
		+ "target=\"_blank\">the wiki</a> for details.")
@ScriptApi
public class ClearCaseRepository extends Repository<ClearCaseRevision> {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Formats and parses the time rule value and the lshistory -since value as day, full month
	 * name, four-digit year, then hour:minute:second. The fixed English locale keeps month names
	 * independent of the server locale, and seconds are the finest precision a revision carries.
	 */
	private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormat
			.forPattern("dd-MMMM-yyyy.HH:mm:ss")
			.withLocale(Locale.ENGLISH);
	
	/**
	 * Parses the numeric date field of lshistory records, a compact form with no separators inside
	 * the date part or the time part.
	 */
	static final DateTimeFormatter LOG_DATETIME_FORMATTER = DateTimeFormat
			.forPattern("yyyyMMdd.HHmmss");

	/**
	 * Delimits fields in the lshistory -fmt output; records are split on this whole string, so a
	 * lone pipe or hash inside a comment does not break a field.
	 */
	private static final String LOG_FIELD_SEPERATOR = "|##|";
	
	/**
	 * Marks the first line of each lshistory record; output lines without it are continuation
	 * lines of a multi-line comment.
	 */
	private static final String LOG_RECORD_PREFIX = "qb_cc_lr:";
	
	/**
	 * Matches the first two formatted fields of a version check-in; records of any other operation
	 * or object kind are skipped while parsing.
	 */
	private static final String LOG_FILE_CHECKIN_RECORD_PREFIX = "checkin " + LOG_FIELD_SEPERATOR 
			+ "version " + LOG_FIELD_SEPERATOR;
	
	/**
	 * Marks the time rule lines this class adds; getTimestamp finds the rule by this text, so it
	 * must stay equal to the comment written in getTimestampedCfgSpec.
	 */
	static final String TIMESTAMP_COMMENT = "# by QuickBuild";

	/**
	 * Defaults to creating a snapshot view from a config spec; the provider gets this repository
	 * so it can run cleartool through it.
	 */
	private ViewProvider viewProvider = new NewSnapshotViewFromCfgSpecProvider(this); 
	
	/**
	 * Null means detections are derived from the branches in the view's config spec and the view's
	 * sub paths.
	 */
	private ChangeDetectionConfig changeDetectionConfig;
	
	/**
	 * Extra variables for every cleartool run; may be null, which buildCommandEnv treats as empty.
	 */
	private List<Property> environments;
	
	@Editable(order=200, name="View", description="Specify the ClearCase view to build against. We suggest to let "
			+ "QuickBuild creating view as necessary based on specified config spec or stream info, since it allows "
			+ "to checkout either from server or from agent. If the <b>Use Existing View</b> option is choosed, "
			+ "QuickBuild can only check out from server unless the specified view root directory refers to valid "
			+ "views both at server and at agent.")
	@NotNull
	@ScriptApi("Get view provider.")
	public ViewProvider getViewProvider() {
		return viewProvider;
	}

	public void setViewProvider(ViewProvider viewProvider) {
		this.viewProvider = viewProvider;
	}

	@Editable(order=300, description="Optionally specify from which branch and path "
			+ "to detect changes. If not specified, QuickBuild will detect changes from all branches of all load paths "
			+ "in the config spec.")
	public ChangeDetectionConfig getChangeDetectionConfig() {
		return changeDetectionConfig;
	}

	public void setChangeDetectionConfig(ChangeDetectionConfig changeDetectionConfig) {
		this.changeDetectionConfig = changeDetectionConfig;
	}

	@ScriptApi("Get view object.")
	public View getView() {
		// Every view operation goes through the current provider, so replacing the provider
		// changes which view later calls act on.
		return getViewProvider().getView();
	}

	@Override
	public File getDestDir() {
		return getView().getRootDir();
	}

	/**
	 * Compares after normalizeCfgSpec, so line-ending style and whitespace around lines don't
	 * count; callers use it to skip a setcs that would change nothing.
	 */
	private boolean cfgSpecEquals(String cfgSpec1, String cfgSpec2) {
		cfgSpec1 = normalizeCfgSpec(cfgSpec1);
		cfgSpec2 = normalizeCfgSpec(cfgSpec2);
		return cfgSpec1.equals(cfgSpec2);
	}
	
	@Override
	protected void checkoutByRevision(ClearCaseRevision revision) {
		/*
		 * Handle a view as follows:
		 * 
		 * 1. For a dynamic view or a snapshot view with view.dat, checkouting by revision 
		 * means simply updating the time rule of the view config spec to the revision when 
		 * it differs.
		 * 
		 * 2. For a snapshot view without view.dat, the view.dat file is restored first. If 
		 * the live config spec already carries the time rule of the revision, the files of 
		 * the view are restored. Otherwise the config spec is time stamped to the revision.
		 */
		if (getView().isDynamic() || viewDatExists()) { 
			// The timestamped spec wraps the configured spec, so a match means the live spec
			// already carries both the configured rules and this revision's time.
			String timestampedCfgSpec = getTimestampedCfgSpec(revision.getValue());
			if (!cfgSpecEquals(getLiveCfgSpec(), timestampedCfgSpec)) {
				Context.getLogger().info("Time stamping config spec of view '" + getView().getName() + "'...");
				updateCfgSpec(timestampedCfgSpec); // this will restore files of the view
			}
		} else {
			/* 
			 * the view.dat file was deleted by Quickbuild clean up job or some one. we need
			 * to restore it to enable further updates using time rule.
			 */
			restoreViewDat();
			String timestampedCfgSpec = getTimestampedCfgSpec(revision.getValue());
			if (cfgSpecEquals(getLiveCfgSpec(), timestampedCfgSpec)) {
				Context.getLogger().info("Restoring files of view '" + getView().getName() + "'...");
				updateView();
			} else {
				Context.getLogger().info("Time stamping config spec of view '" + getView().getName() + "'...");
				updateCfgSpec(timestampedCfgSpec);
				
				/*
				 * If the config spec contains rule like 'element /dir/to/load/... /main/0 
				 * -mkbranch xxx', we need to update the view immediately, in order to carry out 
				 * proper files according to the rule.
				 */
				if (StringUtils.deleteWhitespace(timestampedCfgSpec).contains("element*/main/0-mkbranch"))
					updateView();
			}
		}
	}

	/**
	 * Moves the view forward to a revision, never backward: a time rule at or after the revision
	 * is kept, so a view pinned later stays as it is. Any applied local change is reverted first,
	 * so the update starts from repository content.
	 */
	void ensureUpToDate(Date revision) {
		if (isLocalChangeApplied())
			revertLocalChange();
		
		/*
		 * Handle a view as follows:
		 * 
		 * For a snapshot view without view.dat, the view.dat file is restored and the time 
		 * rule in the current config spec is checked. If it is not before the revision, the 
		 * files of the view are restored. Otherwise the time rule is updated to the revision.
		 * 
		 * For other views, the time rule is updated to the revision if it is missing or 
		 * before the revision.
		 */
		if (!getView().isDynamic() && !viewDatExists()) {
			/*
			 * If the view.dat file was deleted, we cannot use time rule in cfg spec unless
			 * we get it restored.
			 */
			restoreViewDat();
			
			// Null when the live spec has no line carrying TIMESTAMP_COMMENT, e.g. a spec never
			// stamped by this class.
			Date timestamp = getTimestamp(getLiveCfgSpec());
			if (timestamp == null || timestamp.before(revision)) {
				String timestampedCfgSpec = getTimestampedCfgSpec(revision);
				Context.getLogger().info("Time stamping config spec of view '" 
						+ getView().getName() + "'...");
				updateCfgSpec(timestampedCfgSpec);
				
				/*
				 * If the config spec contains rule like 'element /dir/to/load/... /main/0 
				 * -mkbranch xxx', we need to update the view immediately, in order to carry out 
				 * proper files according to the rule.
				 */
				if (StringUtils.deleteWhitespace(timestampedCfgSpec).contains("element*/main/0-mkbranch"))
					updateView();
			} else {
				/*
				 * With the view.dat file lost there is no way to find out the real view 
				 * status, so we just update the view.
				 */
				Context.getLogger().info("Restoring files of view '" 
						+ getView().getName() + "'...");
				updateView();
			}
		} else {
			// Here nothing runs when the existing time rule is already at or after the revision.
			Date timestamp = getTimestamp(getLiveCfgSpec());
			if (timestamp == null || timestamp.before(revision)) {
				String timestampedCfgSpec = getTimestampedCfgSpec(revision);
				Context.getLogger().info("Time stamping config spec of view '" 
						+ getView().getName() + "'...");
				updateCfgSpec(timestampedCfgSpec);
			}
		}
	}

	/**
	 * Wraps the whole configured spec between a time rule and its end, each tagged with the marker
	 * comment. Because the configured spec is used rather than the live one, an older time rule is
	 * replaced instead of nested.
	 */
	private String getTimestampedCfgSpec(Date timestamp) {
		String timestampedCfgSpec = "time " + DATETIME_FORMATTER.print(new DateTime(timestamp)) + " # by QuickBuild"
				+ "\n" + getView().getCfgSpec() + "\nend time # by QuickBuild";
		return timestampedCfgSpec;
	}

	@Override
	protected ClearCaseRevision getHeadRevision() {
		// Printing and reparsing drops the milliseconds, e.g. 14:03:09.870 becomes 14:03:09.000,
		// so the head revision equals what a time rule built from it would parse back to.
		return new ClearCaseRevision(DATETIME_FORMATTER.parseDateTime(DATETIME_FORMATTER
				.print(new DateTime())).toDate());
	}

	public SourceViewSupport<ClearCaseRevision> getSourceViewSupport() {
		// Source views are served through a WorkingDirLocator that wraps
		// ClearCaseSourceViewSupport for this repository.
		return (SourceViewSupport) new WorkingDirLocator(new ClearCaseSourceViewSupport(this));
	}

	@Override
	protected void labelOnRevision(ClearCaseRevision revision, String label, String comment) {
		/* 
		 * we need to apply the revision for the view so that we can create label on 
		 * correct versions of elements instead of the versions currently checked out
		 * when necessary
		 */
		if (isLocalChangeApplied())
			revertLocalChange();

		checkoutByRevision(revision);

		// Labels each sub path separately, running from its own directory, so the label type is
		// checked and created once per sub path.
		for (String subPath: normalizeSubPaths()) {
			File subDir = new File(getView().getRootDir(), subPath);
			
			// lstype -s on the label type tells whether it exists; its error text is read to tell
			// a missing type apart from a real failure.
			Commandline cmdline = buildCleartoolCmd("lstype");
			cmdline.addArgValue("-s").addArgValue("lbtype:" + label);
			
			// Starts true and is cleared only on the not-found message, so any other error with a
			// non-zero exit code throws below.
			final boolean[] labelExists = new boolean[]{true};
			Commandline.ExecuteResult result = cmdline.execute(subDir, buildCommandEnv(), 
					new LineConsumer.NoOp(), new LineConsumer(){

				@Override
				public void consume(String line) {
					if (line.contains("Label type not found:"))
						labelExists[0] = false;
					else
						Context.getLogger().error(line);
				}
				
			});
			if (result.getReturnCode() != 0 && labelExists[0])
				throw result.buildException();
			
			cmdline = buildCleartoolCmd("mklbtype");
			// With -replace, an existing label type and existing labels are moved to the newly
			// selected versions instead of failing.
			if (labelExists[0])
				cmdline.addArgValue("-replace");
			cmdline.addArgValue("-c").addArgValue(comment).addArgValue(label);
			
			cmdline.execute(subDir, buildCommandEnv(), new LineConsumer.DebugLogger(), 
					new LineConsumer. WarnLogger()).checkReturnCode();

			cmdline = buildCleartoolCmd("mklabel");
			if (labelExists[0])
				cmdline.addArgValue("-replace");
			// -recurse from the sub directory labels every element under it, including the
			// directory itself given as '.'.
			cmdline.addArgLine("-recurse -c").addArgValue(comment).addArgValue(label).addArgValue(".");
			
			cmdline.execute(subDir, buildCommandEnv(), new LineConsumer.DebugLogger(), 
					new LineConsumer. WarnLogger()).checkReturnCode();
		}
	}

	private ClearCaseSetting getClearCaseSetting() {
		return PluginSettingHelper.getSetting(ClearCasePlugin.class, true);
	}
	
	Commandline buildCleartoolCmd(String command) {
		Commandline cmdline = new Commandline();
		// A null path in the plugin setting falls back to plain cleartool, found on the system
		// path.
		String cleartoolExe = getClearCaseSetting().getCleartoolPath();
		if (cleartoolExe == null)
			cleartoolExe = "cleartool";
		cmdline.setExecutable(cleartoolExe);
		cmdline.createArgument().setValue(command);
		return cmdline;
	}
	
	/**
	 * Reads the spec cleartool currently applies to the view, found by its tag; once a time rule
	 * was added, it differs from the configured spec.
	 */
	private String getLiveCfgSpec() {
		Commandline cmdline = buildCleartoolCmd("catcs");
		cmdline.addArgLine("-tag " + getView().getName());
		
		final StringBuffer buffer = new StringBuffer();
		cmdline.execute(buildCommandEnv(), new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				// Joins lines with single line feeds and no trailing one, so the result compares
				// and parses the same however the output lines ended.
				if (buffer.length() == 0)
					buffer.append(line);
				else
					buffer.append("\n").append(line);
			}
			
		}, new LineConsumer.WarnLogger()).checkReturnCode();
		
		return buffer.toString().trim();
	}
	
	/**
	 * Returns the time of the first marked line. For a line of time, a formatted moment, then the
	 * marker, the text after the first space starts with the moment, and the text before its next
	 * space is the moment alone. Returns null when no line is marked; a marked value that doesn't
	 * fit DATETIME_FORMATTER makes parsing throw.
	 */
	private Date getTimestamp(String cfgSpec) {
		for (String line: StringUtils.splitAndTrim(cfgSpec, "\n")) {
			if (line.contains(TIMESTAMP_COMMENT)) {
				line = StringUtils.substringAfter(line, " ");
				line = StringUtils.substringBefore(line, " ");
				return DATETIME_FORMATTER.parseDateTime(line).toDate();	
			}
		}
		return null;
	}
	
	/**
	 * Creates a snapshot view tagged name at rootDir. The stream option is added only for a
	 * non-null selector, and extra options are split with quotes honored, before the root path,
	 * which stays last.
	 */
	void createView(String name, String streamSelector, String mkviewOptions, File rootDir) {
		Commandline cmdline = buildCleartoolCmd("mkview");
		cmdline.addArgLine("-snapshot -tag " + name);
		
		if (streamSelector != null)
			cmdline.addArgLine("-stream " + streamSelector);
		
		if (mkviewOptions != null)
			cmdline.addArguments(StringUtils.parseQuoteTokens(mkviewOptions));
		
		cmdline.addArgValue(rootDir.getAbsolutePath());
		// The directory at the root is removed before mkview runs, so leftovers from an earlier
		// view are gone.
		FileUtils.deleteDir(rootDir);
		cmdline.execute(buildCommandEnv(), new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger())
				.checkReturnCode();
	}
	
	/**
	 * Rebuilds the view.dat marker of a snapshot view from the view uuid that lsview -l reports,
	 * so cleartool again treats the root directory as the view.
	 */
	private void restoreViewDat() {
		Commandline cmdline = buildCleartoolCmd("lsview");
		cmdline.addArgValue("-l").addArgValue(getView().getName());
		
		final String[] uuid = new String[]{null};
		
		cmdline.execute(buildCommandEnv(), new LineConsumer() {

			@Override
			public void consume(String line) {
				if (line.startsWith("View uuid: "))
					uuid[0] = StringUtils.substringAfter(line, "View uuid: ");
				Context.getLogger().debug(line);
			}
			
		}, new LineConsumer.ErrorLogger()).checkReturnCode();
		
		// Fails when lsview printed no uuid line, before any file is written.
		Validate.notNull(uuid[0]);
		
		File viewDatFile;
		// The file name depends on the platform; viewDatExists accepts either name.
		if (SystemUtils.IS_OS_WINDOWS)
			viewDatFile = new File(getView().getRootDir(), "view.dat");
		else
			viewDatFile = new File(getView().getRootDir(), ".view.dat");
		
		// write a view.dat carrying a zero object ID and the view uuid reported by lsview
		FileUtils.writeFile(viewDatFile, "ws_oid:00000000000000000000000000000000 view_uuid:" + uuid[0]);
	}
	
	/**
	 * Detect whether there is a view.dat file in the view root directory.
	 * 
	 * @return
	 * 			true if there is a view.dat file in the view root directory; false otherwise
	 */
	boolean viewDatExists() {
		return new File(getView().getRootDir(), "view.dat").exists() 
				|| new File(getView().getRootDir(), ".view.dat").exists();
	}

	/**
	 * Note that if config spec contains rules like 'element /dir/to/load/... /main/0 
	 * -mkbranch xxx', only this command can make the view get proper files.
	 */
	void updateView() {
		// Removes old update logs first, so the root keeps only the log of this run.
		deleteUpdateLogs();
		Commandline cmdline = buildCleartoolCmd("update");
		// update runs from the view root. The trailing yes line is fed to the command's input to
		// answer a confirmation prompt, and the log-location notice on the error stream is logged
		// at debug rather than as an error.
		cmdline.execute(getView().getRootDir(), buildCommandEnv(), new LineConsumer.DebugLogger(), 
				new LineConsumer(){

					@Override
					public void consume(String line) {
						if (line.startsWith("Log has been written to"))
							Context.getLogger().debug(line);
						else
							Context.getLogger().error(line);
					}
					
				}, "yes" + Constants.LINE_SEPARATOR).checkReturnCode();
	}
	
	/**
	 * A spec with Windows line ends and indented lines yields the same text as its Unix-ended,
	 * unindented counterpart: trimmed lines joined by the platform separator.
	 */
	private String normalizeCfgSpec(String cfgSpec) {
		// trim lines and join them with the platform line separator
		List<String> lines = StringUtils.splitAndTrim(cfgSpec, "\r\n");
		cfgSpec = StringUtils.join(lines, Constants.LINE_SEPARATOR);
		return cfgSpec;
	}
	
	
	/**
	 * Writes the spec to a temp file and applies it with setcs from the view root; the file is
	 * removed in the finally block whether or not setcs succeeds.
	 */
	private void updateCfgSpec(String cfgSpec) {
		deleteUpdateLogs();
		
		cfgSpec = normalizeCfgSpec(cfgSpec);
		
		File cfgSpecFile = FileUtils.createTempFile("cfgspec");
		try {
			FileUtils.writeFile(cfgSpecFile, cfgSpec);
			
			Commandline cmdline = buildCleartoolCmd("setcs");
			cmdline.addArgValue(cfgSpecFile.getAbsolutePath());
			cmdline.execute(getView().getRootDir(), buildCommandEnv(), new LineConsumer.NoOp(), 
					new LineConsumer() {

						@Override
						public void consume(String line) {
							if (line.startsWith("Log has been written to"))
								Context.getLogger().debug(line);
							else
								Context.getLogger().error(line);
						}

					}, "yes" + Constants.LINE_SEPARATOR).checkReturnCode();
		} finally {
			FileUtils.deleteFile(cfgSpecFile);
		}
	}
	
	private void deleteUpdateLogs() {
		// listFiles returns null when the root is missing or not a directory, so callers need an
		// existing view root here.
		for (File file: getView().getRootDir().listFiles()) {
			if (file.getName().endsWith(".updt"))
				FileUtils.deleteFile(file);
		}		
	}
	
	@Override
	protected List<Changeset> getChangesBetween(ClearCaseRevision startRevision, ClearCaseRevision endRevision) {
		// No branch to scan means no changes, and the view is then left untouched.
		List<ChangeDetection> detections = getChangeDetections();
		if (detections.isEmpty())
			return new ArrayList<Changeset>();
		
		// The view is brought up to the end revision first, so the later ls lookup reports the
		// versions the view selects at that time.
		ensureUpToDate(endRevision.getValue());
		
		// Collects check-ins from all detections, while checkinPaths gathers their element paths
		// for one batched version lookup.
		final List<FlatChange> checkinRecords = new ArrayList<FlatChange>();
		final Set<String> checkinPaths = new HashSet<String>();
		
		for (ChangeDetection detection: detections) {
			Context.getLogger().info("Getting changes on branch '" + detection.getBranch() + "'...");
			
			Commandline cmdline = buildCleartoolCmd("lshistory");
			cmdline.createArgument().setLine("-nco -branch");
			cmdline.createArgument().setValue(detection.getBranch());
			cmdline.createArgument().setLine("-r -since");
			// The start bound is rendered with second precision. There is no end bound, so later
			// entries are filtered while parsing.
			cmdline.createArgument().setValue(DATETIME_FORMATTER.print(new DateTime(startRevision.getValue())));
	
			// After the record prefix, fields come as operation and object kind (matched by
			// LOG_FILE_CHECKIN_RECORD_PREFIX), then date, element path, version, user, activity
			// and comment. Once that prefix is cut, fields[0] is the date, [1] the path, [2] the
			// version, [3] the user and [5] the first comment line.
			cmdline.createArgument().setValue("-fmt");
			
			// Must end with LF char, or else output of last record will not be consumed by the LineConsumer.
			cmdline.createArgument().setValue(LOG_RECORD_PREFIX + "%o " 
					+ LOG_FIELD_SEPERATOR + "%m " 
					+ LOG_FIELD_SEPERATOR + "%Nd " 
					+ LOG_FIELD_SEPERATOR + "%En " 
					+ LOG_FIELD_SEPERATOR + "%Vn "
					+ LOG_FIELD_SEPERATOR + "%u " 
					+ LOG_FIELD_SEPERATOR + "%[activity]p " 
					+ LOG_FIELD_SEPERATOR + " %c\n");
			
			// Detection paths carry no leading slash, so each resolves under the view root where
			// the command runs.
			for (String subPath: StringUtils.splitAndTrim(detection.getPath())) 
				cmdline.createArgument().setValue(subPath);
			
			// One mutable record per detection. A non-null comment marks a pending check-in, which
			// is flushed as a clone when the next record starts or added after the command ends.
			final FlatChange checkinRecord = new FlatChange();
	
			// Set by any error line other than a missing branch type, which only means an element
			// lacks that branch.
			final boolean[] errorous = {false};
			
			Commandline.ExecuteResult result = cmdline.execute(getView().getRootDir(), buildCommandEnv(), 
					new LineConsumer() {
	
				@Override
				public void consume(String line) {
					Context.getLogger().debug(line);
					if (line.startsWith(LOG_RECORD_PREFIX)) {
						// A new record line closes the pending one; reset clears the comment, so
						// lines following a skipped record are appended nowhere.
						if (checkinRecord.getComment() != null) {
							checkinRecords.add(checkinRecord.clone());
							checkinRecord.reset();
						}
						String record = line.substring(LOG_RECORD_PREFIX.length());
						if (record.startsWith(LOG_FILE_CHECKIN_RECORD_PREFIX)) {
							String fileCheckinRecord = record
									.substring(LOG_FILE_CHECKIN_RECORD_PREFIX.length());
							
							String[] fields = StringUtils
									.splitByWholeSeparator(fileCheckinRecord, LOG_FIELD_SEPERATOR);
							
							Date date = LOG_DATETIME_FORMATTER.parseDateTime(fields[0].trim()).toDate();
							/*
							 * lshistory is only limited by the start date, so entries after 
							 * the end revision are skipped here.
							 */
							Context.getLogger().debug("Comparing log entry date with end revision date" 
									+ " (log entry:" + date + ", end revision: " + endRevision.getValue() + ")");
							
							// Entries exactly at the end revision are kept; only later ones are
							// skipped.
							if (!date.after(endRevision.getValue())) {
								// Backslashes become slashes, so paths match the keys built by
								// fillPathVersions.
								String path = StringUtils.replace(fields[1].trim(), "\\", "/");
								checkinPaths.add(path);
								
								checkinRecord.setDate(date);
								checkinRecord.setPath(path);
								checkinRecord.setEdition(StringUtils.replace(fields[2].trim(), "\\", "/"));
								checkinRecord.setUser(fields[3].trim());
								Context.getLogger().debug("Found checkin record (path:" + checkinRecord.getPath() 
										+ ", edition:" + checkinRecord.getEdition() + ")");
								
								// Changeset ids are assigned after aggregation, so none comes from
								// the log.
								checkinRecord.setChangesetId(null);
								// An empty trimmed comment still counts as pending; the first
								// continuation line then replaces it instead of following a blank
								// line.
								checkinRecord.setComment(fields[5].trim());
							} 
						} 
					} else {
						// A line without the prefix continues the comment of a pending record and
						// is joined with a line feed.
						if (checkinRecord.getComment() != null) {
							if (checkinRecord.getComment().length() == 0)
								checkinRecord.setComment(line);
							else
								checkinRecord.setComment(checkinRecord.getComment() + "\n" + line);
						}
					}
				}
				
			}, new LineConsumer() {
	
				@Override
				public void consume(String line) {
					Context.getLogger().warn(line);
					/*
					 * normally this error means the nonexistence of branch in that 
					 * file element
					 */
					if (!line.contains("Branch type not found"))
						errorous[0] = true;
				} 
				
			});
			
			// Thrown only after the command finishes, so every warning has been logged.
			if (errorous[0])
				throw result.buildException();
			
			// Adds the last record, which no later prefix line closed.
			if (checkinRecord.getComment() != null)
				checkinRecords.add(checkinRecord);
		}
		
		// Maps each path to the version the view selects, e.g. src/a.c to /main/dev/7.
		Map<String, String> pathVersions = getPathVersions(checkinPaths);

		Iterator<FlatChange> it = checkinRecords.iterator();
		while (it.hasNext()) {
			FlatChange record = it.next();
			Context.getLogger().debug("Checking checkin path: " + record.getPath());
			// No entry means ls did not find the element in the view, so its check-in is dropped.
			String currentVersion = pathVersions.get(record.getPath());
			
			/*
			 * If the checkin branch is not in the view we care about, we just discard 
			 * it.
			 */
			if (currentVersion != null) {
				Context.getLogger().debug("Current version: " + currentVersion);
				
				// Branches are compared by cutting off the version number. A view version
				// /main/dev/7 and a check-in /main/dev/3 both give /main/dev, so the record is
				// kept, while a check-in /main/3 gives /main and is removed.
				String currentBranch = StringUtils.substringBeforeLast(currentVersion, "/").trim();
				String checkinBranch = StringUtils.substringBeforeLast(record.getEdition(), "/").trim();
				
				Context.getLogger().debug("Current branch: " + currentBranch);
				Context.getLogger().debug("Checkin branch: " + checkinBranch);
				
				if (currentBranch.equals(checkinBranch)) {
					// The leading slash is added only after the lookup, which used the form
					// without it.
					record.setPath("/" + record.getPath());
					String checkinVersionOnBranch = StringUtils.substringAfterLast(record.getEdition(), "/");
					// Version 1 on a branch counts as an addition. Version 3 becomes a
					// modification with previous edition /main/dev/2, and a version that isn't a
					// number makes parseInt throw.
					if(checkinVersionOnBranch.equals("1"))
						record.setAction(Modification.Action.ADD);
					else {
						record.setAction(Modification.Action.MODIFY);
						record.setPreviousEdition(checkinBranch + "/" 
								+ String.valueOf(Integer.parseInt(checkinVersionOnBranch)-1));
					}
				} else {
					it.remove();
				}
			} else {
				it.remove();
			}
		}
		
		// Each aggregated changeset gets a fresh random id, so ids differ between two calls over
		// the same range.
		List<Changeset> changesets = FlatChange.aggregate(checkinRecords);
		for (Changeset each : changesets) {
			each.setId(UUID.randomUUID().toString());
		}
		return changesets;
	}
	
	/**
	 * Runs ls -s over the paths in batches. A path that would overflow the current command line
	 * first runs the batch so far, then starts a new one with the fixed arguments and that path.
	 */
	private Map<String, String> getPathVersions(Set<String> paths) {
		final Map<String, String> pathVersions = new HashMap<String, String>();
		Commandline cmdline = buildCleartoolCmd("ls");
		cmdline.createArgument().setValue("-s");
		for (String path: paths) {
			if (!cmdline.willOverflow(path)) {
				cmdline.createArgument().setValue(path);
			} else {
				fillPathVersions(cmdline, pathVersions);
				
				cmdline = buildCleartoolCmd("ls");
				cmdline.createArgument().setValue("-s");
				cmdline.createArgument().setValue(path);
			}
		}
		if (cmdline.getArgumentParts().length>2)
			fillPathVersions(cmdline, pathVersions);

		return pathVersions;
	}

	private void fillPathVersions(Commandline cmdline, final Map<String, String> pathVersions) {
		final boolean[] commandFailed = new boolean[]{false};
		Commandline.ExecuteResult result = cmdline.execute(getView().getRootDir(), buildCommandEnv(), new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				line = StringUtils.replace(line, "\\", "/");
				pathVersions.put(StringUtils.substringBefore(line, "@@"), StringUtils.substringAfter(line, "@@"));
			}
			
		}, new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().warn(line);
				if (!line.endsWith("No such file or directory."))
					commandFailed[0] = true;
			}
			
		});
		
		if (commandFailed[0])
			throw result.buildException();
	}
	
	@Override
	@ScriptApi("Get revision of the repository.")
	public ClearCaseRevision getRevision() {
		return super.getRevision();
	}
	
	/**
	 * Collects the branch names that sit right before LATEST once # comments are cut. For example,
	 * element * /main/dev/LATEST gives dev, and element * /main/LATEST gives main; duplicates
	 * collapse in the set.
	 */
	private Set<String> getBranches(String cfgSpec) {
		Set<String> branches = new HashSet<String>();
		
		Pattern branchPattern = Pattern.compile("[/\\\\]([^/|\\\\]*)[/\\\\]LATEST");
		
		for (String line: StringUtils.splitAndTrim(cfgSpec, "\r\n")) {
			// remove possible comments
			line = StringUtils.substringBefore(line, "#");
			
			Matcher matcher = branchPattern.matcher(line);
			while (matcher.find()) {
				branches.add(matcher.group(1));
			} 
		}
			
		return branches;
	}
	
	/**
	 * Collects the targets of load rules, matching the keyword case-insensitively, with slashes
	 * normalized and surrounding quotes stripped; e.g. load "\vob\src" gives /vob/src.
	 */
	Set<String> getLoadPaths(String cfgSpec) {
		Set<String> loadPaths = new HashSet<String>();
		for (String line: StringUtils.splitAndTrim(cfgSpec, "\n;")) {
			if (line.toLowerCase().startsWith("load ")) {
				String loadPath = StringUtils.replace(line.substring("load ".length()).trim(), "\\", "/");
				loadPath = StringUtils.stripStart(loadPath, "\"'");
				loadPath = StringUtils.stripEnd(loadPath, "\"'");
				loadPaths.add(loadPath);
			}
		}
		return loadPaths;
	}
	
	/**
	 * Quiet means a full change scan from the date up to now finds nothing; the scan also brings
	 * the view up to now.
	 */
	protected boolean isQuietSince(Date date) {
		return getChangesBetween(new ClearCaseRevision(date), new ClearCaseRevision(new Date())).isEmpty();
	}
	
	/**
	 * Trims each sub path, turns backslashes to slashes and strips leading slashes, e.g. \src\app
	 * gives src/app; duplicates collapse.
	 */
	Set<String> normalizeSubPaths() {
		Set<String> normalized = new HashSet<String>();
		for (String subpath: StringUtils.splitAndTrim(getView().getSubPaths())) {
			subpath = StringUtils.stripStart(StringUtils.replace(subpath, "\\", "/"), "/");
			normalized.add(subpath);
		}
		return normalized;
	}
	
	/**
	 * Configured detections are copied with their paths normalized. Otherwise one detection is
	 * built per config spec branch, covering all sub paths joined by commas.
	 */
	private List<ChangeDetection> getChangeDetections() {
		List<ChangeDetection> detections = new ArrayList<ChangeDetection>();
		if (getChangeDetectionConfig() != null) {
			for (ChangeDetection each: getChangeDetectionConfig().getChangeDetections()) {
				ChangeDetection detection = new ChangeDetection();
				detection.setBranch(each.getBranch());
				// The path is trimmed, given forward slashes and stripped of leading slashes, e.g.
				// \vob\src gives vob/src.
				detection.setPath(StringUtils.stripStart(StringUtils.replace(each.getPath().trim(), "\\", "/"), "/"));
				detections.add(detection);
			}
		} else {
			String paths = StringUtils.join(normalizeSubPaths(), ",");
			for (String branch: getBranches(getView().getCfgSpec())) {
				ChangeDetection detection = new ChangeDetection();
				detection.setBranch(branch);
				detection.setPath(paths);
				detections.add(detection);
			}
		}
		return detections;
	}

	public ProofBuildSupport<? extends LocalChange> getProofBuildSupport() {
		return getViewProvider().getProofBuildSupport();
	}

	@Editable(name="Environment Variables", order=1200, description="Specify environment variables when execute cleartool command."
			+ "<br><b>NOTE:</b> Environment variables with blank value will be ignored.")
	@Advanced
	@ScriptApi("Get defined environment variables when executing the build command.")
	public List<Property> getEnvironments() {
		return environments;
	}

	public void setEnvironments(List<Property> environments) {
		this.environments = environments;
	}
	
	/**
	 * Builds a fresh Ant Environment for each cleartool run; a null list gives an empty one, and
	 * variables with blank values are skipped.
	 */
	public Environment buildCommandEnv() {
		List<Property> properties = getEnvironments();
		if (properties == null)
			properties = new ArrayList<Property>();
		Environment env = new Environment();
		for (Property each : properties) {
			if (StringUtils.isNotBlank(each.getValue())) {
				Environment.Variable var = new Environment.Variable();
				var.setKey(each.getName());
				var.setValue(each.getValue());
				env.addVariable(var);
			}
		}
		return env;
	}
	
	/**
	 * Moves the flat view settings into a new viewProvider element. UCM config spec providers
	 * become stream providers carrying the stream selector, load rules and baselines, and others
	 * become config spec providers. The viewName and configSpecProvider elements must be present.
	 */
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		Element rootElement = dom.getRootElement();
		String viewName = rootElement.elementText("viewName");
		rootElement.element("viewName").detach();
		Element viewPathElement = rootElement.element("viewPath");
		String rootPath = null;
		if (viewPathElement != null) {
			rootPath = viewPathElement.getText();
			viewPathElement.detach();
		}
		String mkviewOptions = null;
		Element mkviewOptionsElement = rootElement.element("mkviewOptions");
		if (mkviewOptionsElement != null) {
			mkviewOptions = mkviewOptionsElement.getText();
			mkviewOptionsElement.detach();
		}
		
		Element viewProviderElement = rootElement.addElement("viewProvider");
		// The reference ../.. points the provider back at the enclosing repository element.
		viewProviderElement.addElement("repository").addAttribute("reference", "../..");
		
		Element proofBuildSupportElement = rootElement.element("proofBuildSupport");
		if (proofBuildSupportElement != null) {
			proofBuildSupportElement.detach();
			// The old proof build element moves under the provider, with its view path and
			// repository children renamed to the new names.
			proofBuildSupportElement.element("localViewPath").setName("localViewRoot");
			proofBuildSupportElement.element("repository").setName("viewProvider");
			viewProviderElement.add(proofBuildSupportElement);
		} 

		Element cfgSpecProviderElement = rootElement.element("configSpecProvider");
		cfgSpecProviderElement.detach();
		if (cfgSpecProviderElement.attributeValue("class").contains("UCM")) {
			viewProviderElement.addAttribute("class", 
					"com.welremex.quickbuild.plugin.scm.clearcase.NewViewFromStreamProvider");
			viewProviderElement.addElement("streamSelector")
					.setText(cfgSpecProviderElement.elementText("streamSelector"));
			if (rootPath != null)
				viewProviderElement.addElement("rootPath").setText(rootPath);
			if (mkviewOptions != null)
				viewProviderElement.addElement("mkviewOpts").setText(mkviewOptions);
			viewProviderElement.addElement("viewName").setText(viewName);
			String loadRules = cfgSpecProviderElement.elementText("loadRules");
			if (loadRules != null)
				viewProviderElement.addElement("loadRules").setText(loadRules);
			String baselineSelectors = cfgSpecProviderElement.elementText("baselineSelectors");
			if (baselineSelectors != null)
				viewProviderElement.addElement("baselineSelectors").setText(baselineSelectors);
		} else {
			viewProviderElement.addAttribute("class", 
					"com.welremex.quickbuild.plugin.scm.clearcase.NewViewFromCfgSpecProvider");
			viewProviderElement.addElement("viewName").setText(viewName);
			if (rootPath != null)
				viewProviderElement.addElement("rootPath").setText(rootPath);
			if (mkviewOptions != null)
				viewProviderElement.addElement("mkviewOpts").setText(mkviewOptions);
			viewProviderElement.addElement("cfgSpec").setText(cfgSpecProviderElement.elementText("configSpec"));
		}
	}

	/**
	 * View-creating providers that lack a view name get the node-and-directory template.
	 */
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		Element viewProviderElement = dom.getRootElement().element("viewProvider");
		if (viewProviderElement.attributeValue("class").contains("NewView")) {
			if (viewProviderElement.element("viewName") == null)
				viewProviderElement.addElement("viewName").setText("qb-${node.hostName}-${current.viewDirId}");
			
		}
	}
	
	/**
	 * Leaves the document unchanged; only an empty version stack gets two zeros pushed.
	 */
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
		}
	}
	
	/**
	 * Renames provider classes to their snapshot variants and turns the view name text into a
	 * viewNameProvider. The node-and-directory template maps to NodeAndDirBasedViewName, and any
	 * other text maps to SpecifiedViewName holding that text.
	 */
	private void migrate4(VersionedDocument dom, Stack<Integer> versions) {
		Element viewProviderElement = dom.getRootElement().element("viewProvider");
		String clazz = viewProviderElement.attributeValue("class");
		clazz = clazz.replace("NewViewFromCfgSpecProvider", "NewSnapshotViewFromCfgSpecProvider");
		clazz = clazz.replace("NewViewFromStreamProvider", "NewSnapshotViewFromStreamProvider");
		viewProviderElement.attribute("class").setValue(clazz);
		
		Element viewNameElement = viewProviderElement.element("viewName");
		if (viewNameElement != null) {
			String viewName = viewNameElement.getText().trim();
			viewNameElement.clearContent();
			viewNameElement.setName("viewNameProvider");
			viewNameElement.addElement("viewProvider").addAttribute("reference", "../..");
			if (viewName.equals("qb-${node.hostName}-${current.viewDirId}"))
				viewNameElement.addAttribute("class", "com.welremex.quickbuild.plugin.scm.clearcase.NodeAndDirBasedViewName");
			else
				viewNameElement.addAttribute("class", "com.welremex.quickbuild.plugin.scm.clearcase.SpecifiedViewName")
						.addElement("viewName").setText(viewName);
		}
	}

	/**
	 * Adds an always-proof condition to a proof build element at the repository root; migrate7
	 * does the same for one nested in viewProvider.
	 */
	private void migrate6(VersionedDocument dom, Stack<Integer> versions) {
		Element proofBuildSupportElement = dom.getRootElement().element("proofBuildSupport");
		if (proofBuildSupportElement != null)
			proofBuildSupportElement.addElement("proofCondition").addAttribute("class", 
					"com.welremex.quickbuild.setting.repository.proofcondition.AlwaysProof");
	}

	private void migrate7(VersionedDocument dom, Stack<Integer> versions) {
		Element viewProviderElement = dom.getRootElement().element("viewProvider");
		// The viewProvider element must exist, since its child is read directly.
		Element proofBuildSupportElement = viewProviderElement.element("proofBuildSupport");
		if (proofBuildSupportElement != null)
			proofBuildSupportElement.addElement("proofCondition").addAttribute("class", 
					"com.welremex.quickbuild.setting.repository.proofcondition.AlwaysProof");
	}
	
}

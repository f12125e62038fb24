/*
 * Configures a repository backed by the ss command-line client, and carries out checkout, change
 * history, labelling and quiet-period checks by building ss command lines and parsing their
 * output. Every command starts from buildVssCmd, takes credentials from addAuthenticationSwitches,
 * and runs with the SSDIR variable from buildVssEnv and the shared COMMAND_INPUT. A revision is
 * either a label or a date. Dates are written and parsed with a pattern that getDateTimeFormat
 * builds, on every call, from system date and time settings reported by a helper executable.
 * VssSourceViewSupport reuses the package-private helpers to fetch single files.
 */
package com.welremex.quickbuild.plugin.scm.vss;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.execution.SecretMasker;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.FlatChange;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.Constants;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.apache.tools.ant.types.Environment;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(
		name="Visual SourceSafe", 
		description="Configure a Visual SourceSafe repository here. " 
			+ "By default, QuickBuild expects \"ss.exe\" (Visual SourceSafe command line executable) on the system path. "
			+ "If not, you will need to specify path to this file by configuring the Visual SourceSafe plugin through "
			+ "the plugin management page. There are some limitations of this repository, refer to "
			+ "<a href=\"$docroot/Working+with+Visual+SourceSafe\" target=\"_blank\">the wiki</a> for details.")
@ScriptApi
public class VssRepository extends Repository<VssRevision> {

	private static final long serialVersionUID = 1L;

	/**
	 * File name of the helper executable that getDateTimeFormat locates through
	 * FileUtils.locateLib for this class and then runs.
	 */
	private static final String DATETIME_DECTOR = "datetime-format-detector.exe";
	
	/**
	 * Six line separators, passed as command input to every ss run here and in
	 * VssSourceViewSupport.
	 */
	static final String COMMAND_INPUT = StringUtils.repeat(Constants.LINE_SEPARATOR, 6);
	
	/**
	 * Cap passed to the history command as its -# switch, which limits how many entries
	 * getChangesBetween can see.
	 */
	private static final int MAX_LOG_ENTRIES = 256;
	
	private String vssDbPath;
	
	private String vssUser;
	
	private String vssPassword;
	
	private String project;
	
	private String label;
	
	private String destPath;
	
	/**
	 * Raw option text that checkoutByRevision inserts into the Get command line ahead of the fixed
	 * switches.
	 */
	private String additionalOptions;
	
	private VssProofBuildSupport proofBuildSupport;
	
	@Editable(order=100, name="Path to SourceSafe Database", description="Path to the directory where your srcsafe.ini resides in. "
			+ "For example: <b>\\\\vss-machine\\vss-dir</b>.<br>"
			+ "<strong>NOTE:</strong> In case of a UNC path, the user account running QuickBuild process needs to login to "
			+ "the remote machine manually if it requires authentication.")
	@NotEmpty
	@ScriptApi("Get path to Visual SourceSafe database.")
    @Scriptable
	public String getVssDbPath() {
		return vssDbPath;
	}

	public void setVssDbPath(String vssDbPath) {
		this.vssDbPath = vssDbPath;
	}

	@Editable(order=200, name="User Name", description="User name to use to login the above sourcesafe database")
	@NotEmpty
	@ScriptApi("Get VSS user to login to the database.")
    @Scriptable
	public String getVssUser() {
		return vssUser;
	}

	public void setVssUser(String vssUser) {
		this.vssUser = vssUser;
	}

	@Editable(order=300, name="Password", description="Password for the above user")
	@Password
	@ScriptApi("Get VSS password to login to the database.")
    @Scriptable
	public String getVssPassword() {
		return vssPassword;
	}

	public void setVssPassword(String vssPassword) {
		this.vssPassword = vssPassword;
	}

	@Editable(order=400, description="Specify the project in the VSS repository, "
			+ "for example: <b>$/testvss</b>."
			)
	@NotEmpty
	@ScriptApi("Get VSS project to checkout.")
    @Scriptable
	public String getProject() {
		return project;
	}

	/**
	 * Configured project in the $/ form that every ss command line here uses.
	 */
	String getNormalizedProject() {
		return normalizeProject(getProject());
	}
	
	/**
	 * Strips all leading '$' and '/' characters and all trailing '/' characters, then prefixes
	 * "$/". For example, "$/testvss/" becomes "testvss" and then "$/testvss", and a bare "testvss"
	 * gives the same result.
	 */
	static String normalizeProject(String project) {
		return "$/" + StringUtils.stripEnd(StringUtils.stripStart(project, "$/"), "/");
	}
	
	public void setProject(String project) {
		this.project = project;
	}

	@Editable(order=500, description="Specify the label for the above project. This property is optional. " 
			+ "If left empty, latest version is assumed")
	@ScriptApi("Get label to checkout. Null if checkout latest version.")
    @Scriptable
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Editable(order=600, name="Destination Path", description="Specify the directory relative to the workspace directory of current configuration, where " 
			+ "the contents under the above source path should be retrieved to. If left empty, retrieved code will " 
			+ "be put into the workspace directory.")
	@ScriptApi("Get destination path to put checkout files. Null if workspace directory is used as destination path.") 
	@Scriptable
	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}
	
	@Editable(order=650, name="Additional Get Options", description="Specify additional options for the Get command used by QuickBuild to retrieve source code " 
			+ "from VSS. Please note that below options will be determined by QuickBuild itself and "
			+ "should not be specified here:<br>"
			+ "-V, -I, -R, -W, -O, -Y")  
	public String getAdditionalOptions() {
		return additionalOptions;
	}

	public void setAdditionalOptions(String additionalOptions) {
		this.additionalOptions = additionalOptions;
	}

	@Override
	@Editable(order=700, description="Check this to enable proof build for this repository")
	@ScriptApi("Get proof build support object. Null if proof build support is not enabled for this repository.")
	@Advanced
	public VssProofBuildSupport getProofBuildSupport() {
		return proofBuildSupport;
	}

	public void setProofBuildSupport(VssProofBuildSupport proofBuildSupport) {
		this.proofBuildSupport = proofBuildSupport;
	}

    @ScriptApi("Get revision of this repository.")
    @Override
    public VssRevision getRevision() {
        return super.getRevision();
    }

    /**
     * A destination path is resolved against the workspace directory; without one, the workspace
     * directory itself is used.
     */
    public File getDestDir() {
		if (getDestPath() != null)
			return new File(Context.getConfiguration().getWorkspaceDir(), getDestPath());
		else
			return Context.getConfiguration().getWorkspaceDir();
	}

	/**
	 * Gets the whole project recursively into the destination directory, pinned to the revision's
	 * label or to its date, with destDir as the working directory of the ss process.
	 */
	@Override
	protected void checkoutByRevision(VssRevision revision) {
		Context.getLogger().info("Get project: " + getProject());
		
		File destDir = getDestDir();

		// The directory must exist because the command runs inside it.
		FileUtils.createDir(destDir);
	
		Commandline cmdline = buildVssCmd().addArgValue("Get").addArgValue(getNormalizedProject());
		
		// Additional options are added first, so the fixed -I- -R and version switches follow
		// them.
		if (getAdditionalOptions() != null)
			cmdline.addArgLine(getAdditionalOptions());
		cmdline.addArgLine("-I- -R");

		// A label takes precedence. Otherwise the date is formatted with the derived pattern and
		// given a trailing tilde.
		if (revision.getLabel() != null) {
			cmdline.addArgValue("-VL" + revision.getLabel());
		} else {
			cmdline.addArgValue("-Vd" + getDateTimeFormat().format(revision.getDate()) + "~");
		}
		
		cmdline.addArgValue("-W");		
		
		addLogLevelSwitch(cmdline);
		addAuthenticationSwitches(cmdline, getVssUser(), getVssPassword());
		cmdline.execute(destDir, buildVssEnv(), new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger(), COMMAND_INPUT).checkReturnCode();
	}

	/**
	 * Reads the project history between two dated revisions and turns each entry into a
	 * FlatChange, then aggregates them into changesets.
	 */
	@Override
	protected List<Changeset> getChangesBetween(final VssRevision startRevision, final VssRevision endRevision) {
		// Label-only revisions carry no date, so no history can be queried and an empty list is
		// returned.
		if (startRevision.getDate() == null || endRevision.getDate() == null)
			return new ArrayList<Changeset>();
		
		Commandline cmdline = buildVssCmd().addArgLine("HISTORY -I- -R -#" + MAX_LOG_ENTRIES);
		addAuthenticationSwitches(cmdline, getVssUser(), getVssPassword());
		final SimpleDateFormat dateTimeFormat = getDateTimeFormat();
		// The range is written newest first: the end date, a tilde, then the start date.
		cmdline.createArgument().setValue("-Vd" + dateTimeFormat.format(endRevision.getDate()) 
				+ "~" + dateTimeFormat.format(startRevision.getDate()));
		cmdline.addArgValue(getNormalizedProject());
		
		final List<FlatChange> flatChanges = new ArrayList<FlatChange>();
		// One mutable FlatChange is filled line by line, and a clone is stored each time a new
		// ***** header starts the next entry.
		final FlatChange change = new FlatChange();
		
		cmdline.execute(buildVssEnv(), new LineConsumer() {
			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				if (line.startsWith("*****") && line.endsWith("*****")) {
					// Entries with no recognised action line are dropped.
					if (change.getAction() != null) 
						flatChanges.add(change.clone());

					change.reset();
					
					change.setPath(StringUtils.stripEnd(StringUtils.stripStart(line, "* "), " *"));
				} else if (change.getComment() != null) { 
					if (StringUtils.isNotBlank(line))
						change.appendCommentLine(line);
				} else if (line.startsWith("Version ")) {
					change.setEdition(line.substring("Version ".length()));
				} else if (line.contains("User:")) {
					// For a line of the form "User: u Date: d Time: t", the user is the text
					// between "User: " and "Date:". Date and time are joined with ';' to match the
					// pattern from getDateTimeFormat.
					change.setUser(StringUtils.substringBefore(StringUtils.substringAfter(line, "User: "), "Date:").trim());
					String datePart = StringUtils.substringAfter(line, "Date: ");
					datePart = StringUtils.substringBefore(datePart, "Time:").trim();
					String timePart = StringUtils.substringAfter(line, "Time: ").trim();
					try {
						change.setDate(dateTimeFormat.parse(datePart + ";" + timePart));
					} catch (ParseException e) {
						// A date that cannot be parsed aborts the whole history read.
						throw new RuntimeException(e);
					}
				} else if (line.startsWith("Comment: ")) {
					change.setComment(line.substring("Comment: ".length()));
				} else if (line.startsWith("Checked in ")) {
					change.setAction(Modification.Action.MODIFY);
					// The path becomes the checked-in folder without its trailing slash, plus the
					// header name. For example, "Checked in $/p/src" under header a.txt gives
					// $/p/src/a.txt.
					change.setPath(StringUtils.stripEnd(line.substring("Checked in ".length()), "/") 
							+ "/" + change.getPath());
				} else if (line.endsWith(" added")) {
					// Add, destroy and delete lines name only the item, so the path gets a leading
					// "..." instead of a full folder.
					change.setAction(Modification.Action.ADD);
					change.setPath("..." + line.substring(0, line.length()-" added".length()));
				} else if (line.endsWith(" destroyed")) {
					change.setAction(Modification.Action.DELETE);
					change.setPath("..." + line.substring(0, line.length()-" destroyed".length()));						
				} else if (line.endsWith(" deleted")) {
					change.setAction(Modification.Action.DELETE);
					change.setPath("..." + line.substring(0, line.length()-" deleted".length()));						
				}
			}
		}, new LineConsumer.WarnLogger(), COMMAND_INPUT).checkReturnCode();
		
		// The last entry has no header after it, so it is flushed here.
		if (change.getAction() != null)
			flatChanges.add(change);
		
		return FlatChange.aggregate(flatChanges);
	}

	/**
	 * With a label configured, the head is that label. Otherwise it is the current time, so later
	 * date-based commands get whatever is latest at that moment.
	 */
	@Override
	protected VssRevision getHeadRevision() {
		VssRevision revision = new VssRevision();
		if (getLabel() != null)
			revision.setLabel(getLabel());
		else
			revision.setDate(new Date());
		return revision;
	}

	/**
	 * Applies a label with the given comment to the project, on the revision's label if it has
	 * one, otherwise on the latest code.
	 */
	@Override
	protected void labelOnRevision(VssRevision revision, String label, String comment) {
		Context.getLogger().info("Label project: " + getProject());
		
		Commandline cmdline = buildVssCmd().addArgValue("Label").addArgValue(getNormalizedProject());
		cmdline.addArgValue("-C" + comment).addArgLine("-I-Y").addArgValue("-L" + label);
		if (revision.getLabel() != null) {
			cmdline.addArgValue("-VL" + revision.getLabel());
		} else {
			Context.getLogger().warn("Vss can not create label against date. The label will be " 
					+ "created against latest code instead.");
		}
		addAuthenticationSwitches(cmdline, getVssUser(), getVssPassword());
		cmdline.execute(buildVssEnv(), new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger(), COMMAND_INPUT).checkReturnCode();		
		// The new label is recorded only after the command has run and its return code has been
		// checked, so the revision then refers to the new label.
		revision.setLabel(label);
	}

	private VssSetting getVssSetting() {
		return (VssSetting) PluginSettingHelper.getSetting(VssPlugin.class, true);
	}
	
	/**
	 * Starts every ss command line. A null executable path in the plugin setting falls back to
	 * plain "ss".
	 */
	Commandline buildVssCmd() {
		Commandline cmdline = new Commandline();
		String vssExe = getVssSetting().getVssExecutablePath();
		if (vssExe == null)
			vssExe = "ss";
		
		cmdline.setExecutable(vssExe);
		
		return cmdline;		
	}

	/**
	 * With a password, the single argument "-Yuser,pw" is added, and a masker rewrites it to
	 * "-Yuser,******" in logged messages. The quoting is applied the same way to both sides so
	 * that the match still works. Without a password, only -Yuser is added.
	 */
	void addAuthenticationSwitches(Commandline cmdline, final String vssUser, final String vssPassword) {
		if (vssPassword != null) {
			cmdline.addArgValue("-Y" + vssUser + "," + vssPassword);
			cmdline.setSecretMasker(new SecretMasker() {

				@Override
				public String mask(String message) {
					return StringUtils.replace(message, quoteIfNecessary("-Y" + vssUser + "," + vssPassword), 
							quoteIfNecessary("-Y" + vssUser + ",******"));
				}
				
			});
		} else {
			cmdline.createArgument().setValue("-Y" + vssUser);
		}
	}

	/**
	 * -O- is added only when info logging is disabled.
	 */
	void addLogLevelSwitch(Commandline cmdline) {
		if (!Context.getLogger().isInfoEnabled()) {
			cmdline.createArgument().setValue("-O-");
		}
	}

	/**
	 * The database path reaches ss only through the SSDIR environment variable.
	 */
	Environment buildVssEnv() {
		Environment env = new Environment();
		Environment.Variable var = new Environment.Variable();
		var.setKey("SSDIR");
		var.setValue(getVssDbPath());
		env.addVariable(var);
		return env;
	}
	
	/*
	 * Output of datetime-format-detector executable is in following format:
	 * Date separator mark.
	 * Date display order, or 0 for Month-Day-Year, 1 for Day-Month-Year, or 2 for Year-Month-Day. 
	 * Time separator mark.
	 * Morning/afternoon mark, or 0 for 12-hour, 1 for 24-hour.
	 */
	SimpleDateFormat getDateTimeFormat() {
		// The helper runs on each call, and its output lines are kept in order.
		Commandline cmdline = new Commandline();
		cmdline.setExecutable(FileUtils.locateLib(VssRepository.class, DATETIME_DECTOR).getAbsolutePath());
		final List<String> systemDatetimeFormats = new ArrayList<String>();
		cmdline.execute(new LineConsumer() {
			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				systemDatetimeFormats.add(line);
			}
		}, new LineConsumer.WarnLogger()).checkReturnCode();
		
		
		// At least four lines are expected, read by position as the comment above describes.
		String dateSeperator = systemDatetimeFormats.get(0);
		String dateOrder = systemDatetimeFormats.get(1);
		String timeSeperator = systemDatetimeFormats.get(2);
		String timeAMPM = systemDatetimeFormats.get(3);
		
		String vssDatetimeFormat;
		// Order 0 gives M/dd/yy with separator "/". Order 1 with separator "." gives d.MM.yy. Any
		// other value gives year first, as yy-MM-dd.
		if (dateOrder.equals("0"))
			vssDatetimeFormat = "M" + dateSeperator + "dd" + dateSeperator + "yy";
		else if (dateOrder.equals("1"))
			vssDatetimeFormat = "d" + dateSeperator + "MM" + dateSeperator + "yy";
		else 
			vssDatetimeFormat = "yy" + dateSeperator + "MM" + dateSeperator + "dd";
		
		// ';' joins date and time, the same separator the history parser puts between its Date and
		// Time fields.
		vssDatetimeFormat += ";";
		// A value of 0 selects 12-hour time with a marker; anything else selects 24-hour time,
		// such as H:mm.
		if (timeAMPM.equals("0")) 
			vssDatetimeFormat += "h" + timeSeperator + "mma";
		else 
			vssDatetimeFormat += "H" + timeSeperator + "mm";

		Context.getLogger().debug("Derived date time format: " + vssDatetimeFormat);
		
		SimpleDateFormat sdf = new SimpleDateFormat(vssDatetimeFormat);
		DateFormatSymbols dfs = new DateFormatSymbols();
		// AM and PM are written and parsed as the single letters a and p, so with h:mma the time
		// 14:07 appears as 2:07p.
		dfs.setAmPmStrings(new String[]{"a", "p"});
		sdf.setDateFormatSymbols(dfs);
		
		return sdf;
	}

    public SourceViewSupport<VssRevision> getSourceViewSupport() {
		return new VssSourceViewSupport(this);
	}

	/**
	 * With a label configured, this always reports quiet. Otherwise it is quiet only when the
	 * history from the given date to now is empty.
	 */
	@Override
	protected boolean isQuietSince(Date date) {
		if (getLabel() == null) {
			VssRevision sinceRevision = new VssRevision();
			sinceRevision.setDate(date);
			VssRevision currentRevision = new VssRevision();
			currentRevision.setDate(new Date());
			return getChangesBetween(sinceRevision, currentRevision).isEmpty();
		} else {
			return true;
		}
	}

	/**
	 * Migration step that seeds an empty version stack with two zeros.
	 */
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
		}
	}

	/**
	 * Migration step that adds a proofCondition child of class AlwaysProof to a stored
	 * proofBuildSupport element, if one exists.
	 */
	@SuppressWarnings("unused")
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		Element proofBuildSupportElement = dom.getRootElement().element("proofBuildSupport");
		if (proofBuildSupportElement != null) {
			proofBuildSupportElement.addElement("proofCondition").addAttribute("class", 
					"com.welremex.quickbuild.setting.repository.proofcondition.AlwaysProof");
				
		}
	}
	
}

/*
 * Drives the cvs client for checkout, tagging and change listing, where a revision is either a tag
 * or a point in time. Every command comes from buildCvsCmd and runs through execute. execute
 * writes a temporary pserver password file, passes it in CVS_PASSFILE, collects error-stream lines
 * other than progress notices, and deletes the file afterwards. getChangesBetween runs rlog over
 * all modules and parses the output into FileRevision records. It then groups those records into
 * changesets by commit id, or by author, comment and time when a record has no commit id.
 */
package com.welremex.quickbuild.plugin.scm.cvs;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.execution.SecretMasker;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.tools.ant.types.Environment;
import org.hibernate.validator.constraints.NotEmpty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * CVS repository. CVS has no repository-wide revision, so a revision is the time of the snapshot
 * (on the configured branch), or the configured tag. Modules are checked out into the
 * destination directory under their own names; changes are read with "cvs rlog".
 */
@Editable(name="CVS", description="Configure a CVS repository here. By default, QuickBuild executes "
		+ "\"cvs\" to checkout from the repository, and expects this file to be on the system path. If not, "
		+ "you will need to specify path to this file by configuring the CVS plugin through the plugin "
		+ "management page.")
@ScriptApi
public class CvsRepository extends Repository<CvsRevision> {

	private static final long serialVersionUID = 1L;

	/**
	 * Time stamps of the CVS/Entries files, such as "Thu Dec 17 01:02:03 2026", read with an
	 * appended time zone, for example " +0000".
	 */
	public static final DateTimeFormatter ENTRY_DATETIME_FORMATTER = 
			DateTimeFormat.forPattern("EEE MMM d HH:mm:ss yyyy Z").withLocale(Locale.US);
	
	/**
	 * Dates passed to -D and -d, in UTC.
	 */
	private static final DateTimeFormatter INPUT_DATETIME_FORMATTER = 
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(DateTimeZone.UTC).withLocale(Locale.US);
	
	/**
	 * Dates printed by rlog: "2026-12-17 01:02:03 +0000" (cvs 1.12) or "2026/12/17 01:02:03" (UTC,
	 * older clients).
	 */
	private static final DateTimeFormatter LOG_DATETIME_FORMATTER = 
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z").withOffsetParsed().withLocale(Locale.US);
	
	/**
	 * Older clients print dates with slashes and no offset, and these are read as UTC.
	 * parseLogDate picks this formatter whenever the value contains a slash.
	 */
	private static final DateTimeFormatter OLD_LOG_DATETIME_FORMATTER = 
			DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss").withZone(DateTimeZone.UTC).withLocale(Locale.US);
	
	/**
	 * rlog prints this line before each revision entry of a file, and FILE_SEPARATOR after the
	 * file's last entry. The parser compares whole lines against both.
	 */
	private static final String REVISION_SEPARATOR = "----------------------------";
	
	private static final String FILE_SEPARATOR = "=============================================================================";
	
	/**
	 * File revisions without commit id are joined into one changeset when author and comment match
	 * and they are at most this far apart.
	 */
	private static final long CHANGESET_WINDOW = 60000L;
	
	private String cvsRoot;
	
	/**
	 * Kept as entered. scramble encodes it only at the moment the password file is written.
	 */
	private String cvsPassword;
	
	private String modules;
	
	private String tag;
	
	private String branch;
	
	private String destPath;
	
	private CvsProofBuildSupport proofBuildSupport;
	
	@Editable(order=100, name="CVS Root", description="Specify the CVS root, for example: "
			+ "<b>:pserver:user@cvs-host:/cvsroot</b> or <b>:local:/var/cvsroot</b>.")
	@NotEmpty
	@ScriptApi("Get CVS root of the repository.")
	@Scriptable
	public String getCvsRoot() {
		return cvsRoot;
	}

	public void setCvsRoot(String cvsRoot) {
		this.cvsRoot = cvsRoot;
	}

	@Editable(order=200, name="CVS Password", description="Specify the password if the pserver protocol is used.")
	@Password
	@ScriptApi("Get CVS password. Null if not specified.")
	@Scriptable
	public String getCvsPassword() {
		return cvsPassword;
	}

	public void setCvsPassword(String cvsPassword) {
		this.cvsPassword = cvsPassword;
	}

	@Editable(order=300, description="Specify the modules to check out, separated by comma or new line. "
			+ "For example: <b>myproject/src</b>. Each module is checked out to the destination directory "
			+ "under its own path.")
	@NotEmpty
	@Multiline
	@ScriptApi("Get modules to check out.")
	@Scriptable
	public String getModules() {
		return modules;
	}

	public void setModules(String modules) {
		this.modules = modules;
	}

	@Editable(order=400, name="Checkout Tag", description="Optionally specify a tag to check out. If specified, "
			+ "the branch below is ignored.")
	@ScriptApi("Get tag to check out. Null if not specified.")
	@Scriptable
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Editable(order=500, name="Checkout Branch", description="Optionally specify a branch to check out. "
			+ "If not specified, the trunk is used.")
	@ScriptApi("Get branch to check out. Null if trunk is used.")
	@Scriptable
	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	@Editable(order=600, name="Destination Path", description="Specify the destination path relative to the "
			+ "workspace. The modules are checked out into this directory. If left empty, the workspace "
			+ "directory itself is used.")
	@ScriptApi("Get destination path. Null if workspace directory is used.")
	@Scriptable
	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	@Override
	@Editable(order=700, description="Check this to enable proof build for this repository.")
	@ScriptApi("Get proof build support object. Null if proof build support is not enabled for this repository.")
	@Advanced
	public CvsProofBuildSupport getProofBuildSupport() {
		return proofBuildSupport;
	}

	public void setProofBuildSupport(CvsProofBuildSupport proofBuildSupport) {
		this.proofBuildSupport = proofBuildSupport;
	}

	@Override
	public File getDestDir() {
		// trimToNull turns a blank destination path into null before it is resolved against the
		// workspace directory.
		return FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), StringUtils.trimToNull(getDestPath()));
	}
	
	@Override
	public CvsRevision getRevision() {
		return super.getRevision();
	}
	
	/**
	 * The modules, trimmed and without leading or trailing slashes.
	 */
	public List<String> listModules() {
		List<String> result = new ArrayList<String>();
		if (getModules() != null) {
			for (String each: StringUtils.split(getModules(), "\n\r,")) {
				// A piece that is empty after stripping, such as "/" alone or the space after a
				// trailing comma, is skipped.
				String module = StringUtils.strip(each.trim(), "/");
				if (module.length() != 0)
					result.add(module);
			}
		}
		return result;
	}
	
	public DateTimeFormatter getInputDateTimeFormatter() {
		return INPUT_DATETIME_FORMATTER;
	}
	
	/**
	 * Tags can not hold dots, so "1.2.3" gives "1_2_3".
	 */
	@ScriptApi("Convert the version string to a valid CVS tag name, for instance, 1.0.5 will be converted to 1_0_5.")
	public String convertToCvsLabel(String version) {
		return StringUtils.replace(version, ".", "_");
	}
	
	public Commandline buildCvsCmd(String cvsRoot) {
		Commandline cmdline = new Commandline();
		CvsSetting setting = (CvsSetting) PluginSettingHelper.getSetting(CvsPlugin.class, true);
		String cvsExe = setting.getCvsExecutablePath();
		// Falls back to plain "cvs" on the system path when the plugin setting gives no
		// executable.
		if (StringUtils.isBlank(cvsExe))
			cvsExe = "cvs";
		cmdline.setExecutable(cvsExe);
		// -f ignores ~/.cvsrc, so user defaults do not change the output parsed here.
		cmdline.addArgValue("-f");
		cmdline.addArgValue("-d").addArgValue(cvsRoot);
		return cmdline;
	}
	
	/**
	 * Writes a password file for the pserver protocol of the given root (the repository's root
	 * if none is given to buildCvsCmd), to be passed through createPasswdEnv. Without a password the
	 * file is empty.
	 */
	public File createPasswdFile(String password) {
		File passwdFile = FileUtils.createTempFile("cvspass");
		String root = getCvsRoot();
		// A line is written only for a pserver root that has a password. The line is keyed by
		// getCvsRoot, whatever root a command was built with.
		if (password != null && root != null && root.startsWith(":pserver:")) {
			// The line has the form "/1 :pserver:user@host:2401/cvsroot " followed by the
			// scrambled password, which starts with "A".
			String line = "/1 " + normalizePserverRoot(root) + " " + scramble(password) + "\n";
			FileUtils.writeFile(passwdFile, line);
		} else {
			FileUtils.writeFile(passwdFile, "");
		}
		return passwdFile;
	}
	
	/**
	 * CVS looks up pserver passwords by the root with the port filled in, for example
	 * ":pserver:user@host:2401/cvsroot".
	 */
	private static String normalizePserverRoot(String root) {
		// For ":pserver:user@host:/cvsroot" the rest splits into "user@host" and "/cvsroot". No
		// digits follow the colon, so port 2401 is used and the result is
		// ":pserver:user@host:2401/cvsroot".
		String rest = root.substring(":pserver:".length());
		String userHost = StringUtils.substringBefore(rest, ":");
		String pathPart = StringUtils.substringAfter(rest, ":");
		String port = "2401";
		int index = 0;
		// Leading digits after the colon are an explicit port. ":pserver:user@host:3000/cvsroot"
		// gives port "3000" and path "/cvsroot".
		while (index < pathPart.length() && Character.isDigit(pathPart.charAt(index)))
			index++;
		if (index > 0) {
			port = pathPart.substring(0, index);
			pathPart = pathPart.substring(index);
		}
		return ":pserver:" + userHost + ":" + port + pathPart;
	}
	
	/**
	 * The trivial substitution CVS uses for the passwords in its password file (marked by a
	 * leading "A"). It only keeps passwords from being read at a glance.
	 */
	private static final int[] SHIFTS = {
		  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14, 15,
		 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
		114,120, 53, 79, 96,109, 72,108, 70, 64, 76, 67,116, 74, 68, 87,
		111, 52, 75,119, 49, 34, 82, 81, 95, 65,112, 86,118,110,122,105,
		 41, 57, 83, 43, 46,102, 40, 89, 38,103, 45, 50, 42,123, 91, 35,
		125, 55, 54, 66,124,126, 59, 47, 92, 71,115, 78, 88,107,106, 56,
		 36,121,117,104,101,100, 69, 73, 99, 63, 94, 93, 39, 37, 61, 48,
		 58,113, 32, 90, 44, 98, 60, 51, 33, 97, 62, 77, 84, 80, 85,127
	};
	
	/**
	 * Starts with the "A" marker. Each character below 128 is mapped through SHIFTS, and any
	 * character at 128 or above is copied unchanged.
	 */
	static String scramble(String password) {
		StringBuilder buffer = new StringBuilder("A");
		for (char each: password.toCharArray()) {
			if (each < SHIFTS.length)
				buffer.append((char) SHIFTS[each]);
			else
				buffer.append(each);
		}
		return buffer.toString();
	}
	
	/**
	 * Because cvs reads the password file named in CVS_PASSFILE, each command uses its own
	 * temporary file and never touches the user's default one.
	 */
	public Environment createPasswdEnv(File passwdFile) {
		Environment env = new Environment();
		Environment.Variable var = new Environment.Variable();
		var.setKey("CVS_PASSFILE");
		var.setValue(passwdFile.getAbsolutePath());
		env.addVariable(var);
		return env;
	}
	
	private void addVersionArgs(Commandline cmdline, CvsRevision revision) {
		// A tag takes precedence over branch and date. Otherwise the branch goes to -r and the
		// date goes to -D in UTC, so together they select the branch as it was at that time.
		if (revision.getTag() != null) {
			cmdline.addArgValue("-r").addArgValue(revision.getTag());
		} else {
			if (StringUtils.isNotBlank(getBranch()))
				cmdline.addArgValue("-r").addArgValue(getBranch());
			if (revision.getDate() != null)
				cmdline.addArgValue("-D").addArgValue(INPUT_DATETIME_FORMATTER.print(new DateTime(revision.getDate())));
		}
	}
	
	private void execute(Commandline cmdline, File dir, LineConsumer out) {
		// The password file exists only for one command. The finally block deletes it whether the
		// command succeeds, fails or throws.
		File passwdFile = createPasswdFile(getCvsPassword());
		try {
			final StringBuilder errors = new StringBuilder();
			Commandline.ExecuteResult result = cmdline.execute(dir, createPasswdEnv(passwdFile), out, new LineConsumer() {

				@Override
				public void consume(String line) {
					// Progress notices of cvs go to the error stream too.
					if (line.contains(": Updating ") || line.contains(": Logging ") || line.contains(": Examining ")) {
						Context.getLogger().debug(line);
					} else {
						Context.getLogger().warn(line);
						// Only the lines kept here go into the exception message, so progress
						// output does not bury the actual error.
						errors.append(line).append("\n");
					}
				}
				
			});
			if (result.getReturnCode() != 0)
				throw new QuickbuildException("cvs failed with exit code " + result.getReturnCode() + ": " + errors.toString().trim());
		} finally {
			FileUtils.deleteFile(passwdFile);
		}
	}
	
	private Commandline buildCvsCmd() {
		Commandline cmdline = buildCvsCmd(getCvsRoot());
		final String password = getCvsPassword();
		// Every occurrence of the password in the messages passed to the masker is replaced with
		// asterisks. Without a password no masker is set.
		if (password != null) {
			cmdline.setSecretMasker(new SecretMasker() {

				@Override
				public String mask(String message) {
					return StringUtils.replace(message, password, "******");
				}
				
			});
		}
		return cmdline;
	}
	
	/**
	 * Checks out every module into the destination directory; a checkout over an existing working
	 * copy updates it.
	 */
	@Override
	protected void checkoutByRevision(CvsRevision revision) {
		File destDir = getDestDir();
		FileUtils.createDir(destDir);
		for (String module: listModules()) {
			Commandline cmdline = buildCvsCmd();
			// -q is added only when debug logging is off, which cuts down cvs progress output.
			if (!Context.getLogger().isDebugEnabled())
				cmdline.addArgValue("-q");
			// -P prunes directories that end up empty.
			cmdline.addArgLine("checkout -P");
			// -A resets sticky tags and dates in an existing working copy, so a trunk checkout
			// returns to the trunk. It is used only when there is neither a tag nor a branch.
			if (revision.getTag() == null && StringUtils.isBlank(getBranch()))
				cmdline.addArgValue("-A");
			addVersionArgs(cmdline, revision);
			cmdline.addArgValue(module);
			// Runs inside destDir, so each module lands there under its own path.
			execute(cmdline, destDir, new LineConsumer.DebugLogger());
		}
	}

	/**
	 * The configured tag, or else the current time, which selects the latest revisions on the
	 * branch.
	 */
	@Override
	protected CvsRevision getHeadRevision() {
		CvsRevision revision = new CvsRevision();
		// The tag is trimmed. A blank tag counts as none, and the current time is used instead.
		if (StringUtils.isNotBlank(getTag()))
			revision.setTag(getTag().trim());
		else
			revision.setDate(new Date());
		return revision;
	}

	/**
	 * Tags the modules in the repository at the revision; an existing tag of that name is moved.
	 * CVS tags carry no comment.
	 */
	@Override
	protected void labelOnRevision(CvsRevision revision, String label, String comment) {
		Commandline cmdline = buildCvsCmd();
		if (!Context.getLogger().isDebugEnabled())
			cmdline.addArgValue("-q");
		cmdline.addArgLine("rtag -F");
		addVersionArgs(cmdline, revision);
		cmdline.addArgValue(label);
		for (String module: listModules())
			cmdline.addArgValue(module);
		// rtag works directly on the repository, so no working directory is needed and null is
		// passed.
		execute(cmdline, null, new LineConsumer.DebugLogger());
	}

	/**
	 * Changes between the dates of the two revisions. Revisions of a fixed tag have no dates, and
	 * the same tag holds no changes.
	 */
	@Override
	protected List<Changeset> getChangesBetween(CvsRevision since, CvsRevision until) {
		// A tag revision has no date. Only the same tag on both sides is known to hold no changes;
		// any other mix logs a warning and also returns an empty list.
		if (since.getDate() == null || until.getDate() == null) {
			if (since.getTag() != null && since.getTag().equals(until.getTag())) {
				return new ArrayList<Changeset>();
			} else {
				Context.getLogger().warn("Changes can only be calculated between dated CVS revisions (from '" 
						+ since + "' to '" + until + "').");
				return new ArrayList<Changeset>();
			}
		}
		return getChangesBetween(since.getDate(), until.getDate());
	}
	
	private List<Changeset> getChangesBetween(final Date since, final Date until) {
		// If since is equal to or after until, there are no changes and cvs is not run.
		if (!since.before(until))
			return new ArrayList<Changeset>();
		
		Commandline cmdline = buildCvsCmd();
		cmdline.addArgValue("-q");
		cmdline.addArgValue("rlog");
		// -N leaves out the tag lists, and -S skips files that have no revisions in the range, so
		// mostly changed files produce entries.
		cmdline.addArgValue("-N");
		cmdline.addArgValue("-S");
		// The whole range is one argument of the form "-d<since> UTC<<until> UTC", so the "<"
		// reaches cvs without any shell quoting.
		cmdline.addArgValue("-d" + INPUT_DATETIME_FORMATTER.print(new DateTime(since)) + "<" 
				+ INPUT_DATETIME_FORMATTER.print(new DateTime(until)));
		// With a branch, -r limits the log to that branch. Otherwise -b limits it to the default
		// branch.
		if (StringUtils.isNotBlank(getBranch()))
			cmdline.addArgValue("-r" + getBranch().trim());
		else
			cmdline.addArgValue("-b");
		for (String module: listModules())
			cmdline.addArgValue(module);
		
		final List<FileRevision> fileRevisions = new ArrayList<FileRevision>();
		// Used to turn the absolute RCS file paths printed by rlog into module-relative paths.
		final String rootPath = getRootPath(getCvsRoot());
		execute(cmdline, null, new LineConsumer() {

			// path is the file of the current RCS block, and current is the revision being read.
			// inRevisions is true from a revision separator until the next file header or file
			// separator.
			private String path;
			
			private FileRevision current;
			
			private boolean inRevisions;
			
			@Override
			public void consume(String line) {
				if (line.startsWith("RCS file: ")) {
					path = toModulePath(rootPath, line.substring("RCS file: ".length()).trim());
					inRevisions = false;
					current = null;
				} else if (line.equals(REVISION_SEPARATOR)) {
					inRevisions = true;
					current = null;
				} else if (line.equals(FILE_SEPARATOR)) {
					inRevisions = false;
					current = null;
				} else if (inRevisions && current == null && line.startsWith("revision ")) {
					current = new FileRevision();
					current.path = path;
					// "revision 1.2 locked by: x;" gives "1.2".
					current.revision = StringUtils.substringBefore(line.substring("revision ".length()).trim(), " ");
					fileRevisions.add(current);
				} else if (inRevisions && current != null && current.date == null && line.startsWith("date: ")) {
					// The fields are separated by semicolons, as in "date: D; author: a; state:
					// dead; commitid: c". Each field is split at its first colon, so the colons
					// inside the time stay in the value.
					for (String field: StringUtils.split(line, ";")) {
						String name = StringUtils.substringBefore(field, ":").trim();
						String value = StringUtils.substringAfter(field, ":").trim();
						if (name.equals("date"))
							current.date = parseLogDate(value);
						else if (name.equals("author"))
							current.author = value;
						else if (name.equals("state"))
							current.dead = value.equals("dead");
						else if (name.equals("commitid"))
							current.commitId = value;
					}
				} else if (inRevisions && current != null && current.date != null && !line.startsWith("branches: ")) {
					if (current.comment == null)
						current.comment = line;
					else
						current.comment += "\n" + line;
				}
			}
			
		});

		List<Changeset> changes = new ArrayList<Changeset>();
		Map<String, Changeset> changesByCommitId = new LinkedHashMap<String, Changeset>();
		// Sorting by date means the earliest file revision of a change creates its changeset.
		Collections.sort(fileRevisions);
		for (FileRevision each: fileRevisions) {
			// rlog -d also lists the revision current at the start date.
			if (each.date == null || !each.date.after(since) || each.date.after(until))
				continue;
			// Revisions with a commit id are grouped by that id. The others join the first
			// changeset with the same author and comment whose date lies within CHANGESET_WINDOW;
			// for example, two revisions 30 seconds apart are joined.
			Changeset changeset = null;
			if (each.commitId != null) {
				changeset = changesByCommitId.get(each.commitId);
			} else {
				for (Changeset change: changes) {
					if (StringUtils.equals(change.getUser(), each.author) 
							&& StringUtils.equals(change.getComment(), each.comment)
							&& Math.abs(change.getDate().getTime() - each.date.getTime()) <= CHANGESET_WINDOW) {
						changeset = change;
						break;
					}
				}
			}
			if (changeset == null) {
				changeset = new Changeset();
				// Without a commit id, the changeset id is the UTC time of its first revision, in
				// the same format as the input dates.
				changeset.setId(each.commitId != null? each.commitId: INPUT_DATETIME_FORMATTER.print(new DateTime(each.date)));
				changeset.setUser(each.author);
				changeset.setComment(each.comment);
				changeset.setDate(each.date);
				changes.add(changeset);
				if (each.commitId != null)
					changesByCommitId.put(each.commitId, changeset);
			} else if (each.date.after(changeset.getDate())) {
				changeset.setDate(each.date);
			}
			Modification modification = new Modification();
			modification.setPath(each.path);
			modification.setEdition(each.revision);
			modification.setPreviousEdition(getPreviousRevision(each.revision));
			// A dead state means DELETE. Otherwise a revision with no previous one, such as 1.1,
			// is an ADD, and any other revision is a MODIFY.
			if (each.dead)
				modification.setAction(Modification.Action.DELETE);
			else if (modification.getPreviousEdition() == null)
				modification.setAction(Modification.Action.ADD);
			else
				modification.setAction(Modification.Action.MODIFY);
			changeset.getModifications().add(modification);
		}
		Collections.sort(changes);
		return changes;
	}
	
	private static Date parseLogDate(String value) {
		if (value.contains("/"))
			return OLD_LOG_DATETIME_FORMATTER.parseDateTime(value).toDate();
		else
			return LOG_DATETIME_FORMATTER.parseDateTime(value).toDate();
	}
	
	/**
	 * The repository directory of a root, for instance "/cvsroot" for ":pserver:u@host:2401/cvsroot"
	 * or ":local:/cvsroot".
	 */
	private static String getRootPath(String cvsRoot) {
		// ":pserver:u@host:2401/cvsroot" loses its method, then everything up to the last colon,
		// then the port digits, giving "/cvsroot". ":local:/cvsroot" gives "/cvsroot" directly.
		String root = cvsRoot.trim();
		if (root.startsWith(":")) {
			root = StringUtils.substringAfter(root.substring(1), ":");
			if (root.contains(":"))
				root = StringUtils.substringAfterLast(root, ":");
			int index = 0;
			while (index < root.length() && Character.isDigit(root.charAt(index)))
				index++;
			root = root.substring(index);
		}
		// Backslashes become slashes and trailing slashes are removed, so the prefix test in
		// toModulePath can append "/" itself.
		return StringUtils.stripEnd(root.replace('\\', '/'), "/");
	}
	
	/**
	 * "/cvsroot/mod/dir/Attic/a.txt,v" gives "mod/dir/a.txt".
	 */
	private static String toModulePath(String rootPath, String rcsFile) {
		String path = rcsFile.replace('\\', '/');
		// A path outside the root keeps its full form and only loses ",v" and any "/Attic/"
		// segment.
		if (path.startsWith(rootPath + "/"))
			path = path.substring(rootPath.length() + 1);
		path = StringUtils.removeEnd(path, ",v");
		path = StringUtils.replace(path, "/Attic/", "/");
		return path;
	}
	
	/**
	 * "1.3" gives "1.2", "1.2.2.1" gives "1.2"; the first revision of a file ("1.1") has none.
	 */
	static String getPreviousRevision(String revision) {
		// A single-part revision has no predecessor. A last part that is not a number throws
		// NumberFormatException.
		String[] parts = StringUtils.split(revision, ".");
		if (parts.length < 2)
			return null;
		int last = Integer.parseInt(parts[parts.length - 1]);
		if (last > 1) {
			parts[parts.length - 1] = String.valueOf(last - 1);
			return StringUtils.join(parts, ".");
		} else if (parts.length > 2) {
			String[] branchPoint = new String[parts.length - 2];
			System.arraycopy(parts, 0, branchPoint, 0, branchPoint.length);
			return StringUtils.join(branchPoint, ".");
		} else {
			return null;
		}
	}
	
	@Override
	protected boolean isQuietSince(Date date) {
		// Quiet means there are no changes between the date and now. This uses the date-based
		// listing, so the configured tag and branch revision objects play no part.
		return getChangesBetween(date, new Date()).isEmpty();
	}

	@Override
	public SourceViewSupport<CvsRevision> getSourceViewSupport() {
		return new CvsSourceViewSupport(this);
	}

	/**
	 * One file revision listed by rlog, ordered by date.
	 */
	private static class FileRevision implements Comparable<FileRevision> {
		
		String path;
		
		String revision;
		
		Date date;
		
		String author;
		
		String commitId;
		
		String comment;
		
		boolean dead;

		@Override
		public int compareTo(FileRevision other) {
			// Revisions without a date sort before dated ones, and two undated revisions compare
			// as equal.
			if (date == null || other.date == null)
				return date == null? (other.date == null? 0: -1): 1;
			return date.compareTo(other.date);
		}
		
	}
	
}

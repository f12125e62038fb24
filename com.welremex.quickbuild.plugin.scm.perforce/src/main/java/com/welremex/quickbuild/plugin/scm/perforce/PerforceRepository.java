/*
 * Drives a Perforce server through the p4 command line. Each operation builds a command with port,
 * user and password in buildP4Cmd, usually adds the client name through buildClientCmd, runs it
 * and parses the output lines. Most operations first call setupClient, which writes the client
 * spec so the client exists and is rooted at getRootDir before syncing, listing changes or
 * tagging. Revisions are changelist numbers placed after "@" on the client file spec
 * "//<client>/...". With shelve support set, checkoutByRevision unshelves changes and records
 * them, and buildFinished later submits or reverts exactly those recorded changes.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * Perforce repository, driven by the p4 command line client. Files are synced into a client
 * (workspace) created by QuickBuild from the client spec provider, rooted at the root directory.
 * A revision is a submitted changelist number. Optionally, shelved changes are merged into the
 * checkout (see {@link ShelveSupport}) and stored with the build for the "Shelved Changes" tab.
 */
@Editable(name="Perforce", description="Configure a Perforce repository here. By default, QuickBuild executes "
		+ "\"p4\" to checkout from the repository, and expects this file to be on the system path. If not, you "
		+ "will need to specify path to this file by configuring the Perforce plugin through the plugin management "
		+ "page.")
@ScriptApi
public class PerforceRepository extends Repository<PerforceRevision> {

	private static final long serialVersionUID = 1L;

	/**
	 * Directory under the build's publish directory holding the shelved changes merged into the
	 * build: &lt;repository name&gt;/&lt;change number&gt;/changeset plus the files.
	 */
	public static final String SHELVED_CHANGES_DIR = "shelved_changes";
	
	/**
	 * Matches the date written by "p4 describe", for example "2020/01/02 03:04:05"; used only to
	 * parse, never to format.
	 */
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	
	private String port;
	
	private String userName;
	
	private String password;
	
	/**
	 * The client name defaults to a provider built from this repository; the test replaces it with
	 * a fixed name.
	 */
	private ClientNameProvider clientNameProvider = new NodeAndDirBasedClientName(this);
	
	private StaticSpecProvider staticSpecProvider = new SpecifiedStaticSpecProvider(this);
	
	private String rootPath;
	
	/**
	 * Either a changelist number or a label, with or without a leading "@"; getHeadRevision adds
	 * the "@" when missing.
	 */
	private String buildRevision;
	
	/**
	 * Null unless shelved changes are to be merged; checkoutByRevision and buildFinished both
	 * check for null before using it.
	 */
	private ShelveSupport shelveSupport;
	
	private P4ProofBuildSupport proofBuildSupport;
	
	@Editable(order=100, name="Perforce Port", description="Specify the Perforce server, for example "
			+ "<b>perforce-host:1666</b>. If left empty, the P4PORT environment of the node is used.")
	@ScriptApi("Get Perforce port. Null if not specified.")
	@Scriptable
	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	@Editable(order=200, name="User Name", description="Specify the Perforce user to access the server.")
	@ScriptApi("Get Perforce user name. Null if not specified.")
	@Scriptable
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Editable(order=300, description="Specify password of the above user.")
	@Password
	@ScriptApi("Get Perforce password. Null if not specified.")
	@Scriptable
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Editable(order=400, name="Client Name", description="Specify how to name the client used by QuickBuild.")
	@NotNull
	@ScriptApi("Get client name provider.")
	public ClientNameProvider getClientNameProvider() {
		return clientNameProvider;
	}

	public void setClientNameProvider(ClientNameProvider clientNameProvider) {
		this.clientNameProvider = clientNameProvider;
	}

	@Editable(order=500, name="Client Specification", description="Specify how to get specification "
			+ "of the client used by QuickBuild.")
	@NotNull
	@ScriptApi("Get client spec provider.")
	public StaticSpecProvider getStaticSpecProvider() {
		return staticSpecProvider;
	}

	public void setStaticSpecProvider(StaticSpecProvider staticSpecProvider) {
		this.staticSpecProvider = staticSpecProvider;
	}

	@Editable(order=600, name="Root Directory", description="Specify root directory of the client, relative "
			+ "to the workspace. If left empty, the workspace directory itself is used.")
	@ScriptApi("Get root directory of the client relative to the workspace. Null if workspace directory is used.")
	@Scriptable
	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	@Editable(order=700, name="Revision to Build", description="Optionally specify a changelist number or a "
			+ "label to build against. If not specified, the latest submitted changelist is used.")
	@ScriptApi("Get specified revision to build against. Null to build against the latest changelist.")
	@Scriptable
	public String getBuildRevision() {
		return buildRevision;
	}

	public void setBuildRevision(String buildRevision) {
		this.buildRevision = buildRevision;
	}

	@Editable(order=800, name="Merge Shelved Changes", description="Check this to merge shelved changes "
			+ "into the checkout of the build.")
	@ScriptApi("Get shelve support object. Null if shelved changes are not merged.")
	@Advanced
	public ShelveSupport getShelveSupport() {
		return shelveSupport;
	}

	public void setShelveSupport(ShelveSupport shelveSupport) {
		this.shelveSupport = shelveSupport;
	}

	@Override
	@Editable(order=900, description="Check this to enable proof build for this repository.")
	@ScriptApi("Get proof build support object. Null if proof build support is not enabled for this repository.")
	@Advanced
	public P4ProofBuildSupport getProofBuildSupport() {
		return proofBuildSupport;
	}

	public void setProofBuildSupport(P4ProofBuildSupport proofBuildSupport) {
		this.proofBuildSupport = proofBuildSupport;
	}

	@Override
	public PerforceRevision getRevision() {
		return super.getRevision();
	}
	
	@ScriptApi("Get root directory of the client.")
	public File getRootDir() {
		// A blank root path is trimmed to null before resolving against the workspace directory,
		// so whitespace alone counts as not set.
		return FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), StringUtils.trimToNull(getRootPath()));
	}
	
	@Override
	public File getDestDir() {
		// The destination of the checkout is the client root, so files appear there according to
		// the client view.
		return getRootDir();
	}
	
	@ScriptApi("Get name of the client used by QuickBuild.")
	public String getClientName() {
		return getClientNameProvider().getClientName();
	}
	
	/**
	 * Strips the leading slashes of a depot path, so it can be used below a directory, for
	 * instance "//depot/a.txt" gives "depot/a.txt".
	 */
	public static String normalizeRepositoryPath(String repositoryPath) {
		// Only forward slashes are stripped; a path with no leading slashes is returned unchanged.
		return StringUtils.stripStart(repositoryPath, "/");
	}
	
	/**
	 * The credentials are parameters rather than the repository's own, so shelve and proof build
	 * code can run commands as another user.
	 */
	public Commandline buildP4Cmd(String userName, final String password) {
		// The p4 executable path comes from the plugin setting; a missing setting or blank path
		// falls back to "p4" on the system path.
		PerforceSetting setting = PluginSettingHelper.getSetting(PerforcePlugin.class, true);
		String p4Exe = setting != null? setting.getP4ExePath(): null;
		if (StringUtils.isBlank(p4Exe))
			p4Exe = "p4";
		Commandline cmdline = new Commandline();
		cmdline.setExecutable(p4Exe);
		// Port and user name are trimmed before use; blank values are left out so p4 falls back to
		// its own environment.
		if (StringUtils.isNotBlank(getPort()))
			cmdline.addArgValue("-p").addArgValue(getPort().trim());
		if (StringUtils.isNotBlank(userName))
			cmdline.addArgValue("-u").addArgValue(userName.trim());
		// The password is added without trimming, since spaces may be part of it, and only when
		// non-empty.
		if (StringUtils.isNotEmpty(password)) {
			cmdline.addArgValue("-P").addArgValue(password);
			cmdline.setSecretMasker(new SecretMasker() {

				@Override
				public String mask(String message) {
					// Any logged command line text containing "-P" followed by the password is
					// rewritten to "-P ******", so the password never reaches the build log.
					return StringUtils.replace(message, "-P " + quoteIfNecessary(password), "-P ******");
				}
				
			});
		}
		return cmdline;
	}
	
	private Commandline buildClientCmd() {
		Commandline cmdline = buildP4Cmd(getUserName(), getPassword());
		// The "-c" option makes every command built here run in the client used by QuickBuild.
		cmdline.addArgValue("-c").addArgValue(getClientName());
		return cmdline;
	}
	
	private String getClientFiles() {
		// The file spec for everything in the client view; with client "qb" it is "//qb/...", and
		// callers append "@" and a revision.
		return "//" + getClientName() + "/...";
	}
	
	/**
	 * Whether the client already exists on the server.
	 */
	public boolean isClientSynced() {
		Commandline cmdline = buildP4Cmd(getUserName(), getPassword());
		// "p4 clients -e" lists clients matching the name, so the output is still scanned for an
		// exact match.
		cmdline.addArgValue("clients").addArgValue("-e").addArgValue(getClientName());
		final boolean[] found = new boolean[]{false};
		cmdline.execute(new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				// The trailing space after the name keeps a client whose name only begins with
				// this one from counting as a match.
				if (line.startsWith("Client " + getClientName() + " "))
					found[0] = true;
			}
			
		}, new LineConsumer.ErrorLogger()).checkReturnCode();
		// A one-element array is used because the anonymous consumer cannot assign a local
		// variable.
		return found[0];
	}
	
	/**
	 * Creates or updates the client on the server from the spec of the spec provider, rooted at
	 * the root directory.
	 */
	public void setupClient() {
		StaticSpec spec = getStaticSpecProvider().getStaticSpec();
		File rootDir = getRootDir();
		// The root directory is created before the spec is sent, so the client root exists locally
		// when sync runs.
		FileUtils.createDir(rootDir);
		
		StringBuilder form = new StringBuilder();
		// Each field of the spec form is followed by a blank line; this text is fed to "p4 client
		// -i" on standard input.
		form.append("Client: ").append(getClientName()).append("\n\n");
		if (StringUtils.isNotBlank(getUserName()))
			form.append("Owner: ").append(getUserName().trim()).append("\n\n");
		form.append("Description:\n\tCreated by QuickBuild.\n\n");
		form.append("Root: ").append(rootDir.getAbsolutePath()).append("\n\n");
		if (StringUtils.isNotBlank(spec.getOptions()))
			form.append("Options: ").append(spec.getOptions()).append("\n\n");
		if (StringUtils.isNotBlank(spec.getSubmitOptions()))
			form.append("SubmitOptions: ").append(spec.getSubmitOptions()).append("\n\n");
		if (StringUtils.isNotBlank(spec.getLineEnd()))
			form.append("LineEnd: ").append(spec.getLineEnd()).append("\n\n");
		if (StringUtils.isNotBlank(spec.getServerId()))
			form.append("ServerID: ").append(spec.getServerId()).append("\n\n");
		// A stream client gets no View block; every other client gets one built from the mappings.
		if (StringUtils.isNotBlank(spec.getStream())) {
			// The server builds the view of a stream client from the stream.
			form.append("Stream: ").append(spec.getStream()).append("\n\n");
		} else {
			form.append("View:\n");
			for (Mapping mapping: spec.getMappings()) {
				// Exclusion is tested first, so a mapping flagged both excluded and overlaid is
				// written with "-".
				String prefix = mapping.isExclude()? "-": mapping.isOverlay()? "+": "";
				// The prefix is quoted together with the depot path, so an excluded "//depot/a
				// b/..." becomes "-//depot/a b/..." inside double quotes.
				form.append("\t").append(quote(prefix + mapping.getDepotPath()))
						.append(" ").append(quote(mapping.getClientPath())).append("\n");
			}
			form.append("\n");
		}
		
		Context.getLogger().debug("Setting up client '" + getClientName() + "'...");
		Commandline cmdline = buildP4Cmd(getUserName(), getPassword());
		cmdline.addArgLine("client -i");
		// The same form creates the client or updates an existing one, so every later call
		// re-applies the current spec.
		cmdline.execute(new LineConsumer.DebugLogger(), new LineConsumer.ErrorLogger(), form.toString()).checkReturnCode();
	}
	
	private static String quote(String path) {
		// Only paths containing a space are quoted; other paths pass through unchanged.
		if (path.contains(" "))
			return "\"" + path + "\"";
		else
			return path;
	}
	
	@Override
	protected PerforceRevision getHeadRevision() {
		setupClient();
		String fileSpec = getClientFiles();
		if (StringUtils.isNotBlank(getBuildRevision())) {
			String buildRevision = getBuildRevision().trim();
			// A revision of "1234" gives "//qb/...@1234", while "@build-2" is appended as is,
			// giving "//qb/...@build-2".
			fileSpec += buildRevision.startsWith("@")? buildRevision: "@" + buildRevision;
		}
		// Only one change is asked for, and the first line p4 prints is taken as the head.
		List<P4Change> changes = listChanges(fileSpec, 1);
		if (changes.isEmpty())
			throw new QuickbuildException("No submitted changelist found for '" + fileSpec + "'.");
		return new PerforceRevision(changes.get(0).number);
	}

	/**
	 * Submitted changes of the file spec, latest first, as printed by "p4 changes": "Change 12 on
	 * 2026/12/17 by user@client 'description'".
	 */
	private List<P4Change> listChanges(String fileSpec, int max) {
		Commandline cmdline = buildClientCmd();
		cmdline.addArgValue("changes").addArgValue("-s").addArgValue("submitted");
		// A max of zero or less means no "-m" option, so every matching change is listed.
		if (max > 0)
			cmdline.addArgValue("-m").addArgValue(String.valueOf(max));
		cmdline.addArgValue(fileSpec);
		final List<P4Change> changes = new ArrayList<P4Change>();
		cmdline.execute(new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				if (line.startsWith("Change ")) {
					P4Change change = new P4Change();
					String[] tokens = StringUtils.split(line);
					// The second whitespace token is the change number: "Change 12 on ..." gives
					// "12".
					change.number = tokens[1];
					changes.add(change);
				}
			}
			
		}, new LineConsumer.ErrorLogger()).checkReturnCode();
		return changes;
	}
	
	@Override
	protected void checkoutByRevision(PerforceRevision revision) {
		// The client is set up before any revert or sync, so both act on the current spec.
		setupClient();
		if (getShelveSupport() != null 
				&& getShelveSupport().getRevertOption() == ShelveSupport.RevertOption.REVERT_BEFORE_NEXT_BUILD)
			revertOpened();
		
		Commandline cmdline = buildClientCmd();
		cmdline.addArgValue("sync").addArgValue(getClientFiles() + "@" + revision.getValue());
		cmdline.execute(new LineConsumer.DebugLogger(), new LineConsumer() {

			@Override
			public void consume(String line) {
				// p4 reports "file(s) up-to-date." on the error stream when nothing changed, so
				// that message is logged as debug while other error lines are warnings.
				if (line.endsWith("file(s) up-to-date."))
					Context.getLogger().debug(line);
				else
					Context.getLogger().warn(line);
			}
			
		}).checkReturnCode();
		
		// Shelved changes are merged only after the sync, so they apply on top of the requested
		// changelist.
		if (getShelveSupport() != null && getShelveSupport().getShelveCondition().satisfied(this))
			mergeShelvedChanges();
	}
	
	private void revertOpened() {
		Commandline cmdline = buildClientCmd();
		cmdline.addArgValue("revert").addArgValue(getClientFiles());
		cmdline.execute(new LineConsumer.DebugLogger(), new LineConsumer() {

			@Override
			public void consume(String line) {
				// A revert with nothing opened is not an error, so that message is kept at debug
				// level.
				if (line.contains("file(s) not opened on this client"))
					Context.getLogger().debug(line);
				else
					Context.getLogger().warn(line);
			}
			
		}).checkReturnCode();
	}
	
	/**
	 * Unshelves the shelved changes (the listed ones, or all pending shelved changes of the shelve
	 * user) into the client, and stores each of them with its files under the build's publish
	 * directory.
	 */
	private void mergeShelvedChanges() {
		ShelveSupport support = getShelveSupport();
		List<String> changeNumbers = new ArrayList<String>();
		if (StringUtils.isNotBlank(support.getShelvedChanges())) {
			// Listed change numbers may be separated by commas, spaces, tabs or line breaks; "12,
			// 15" gives "12" and "15".
			for (String each: StringUtils.split(support.getShelvedChanges(), ", \t\n\r"))
				changeNumbers.add(each.trim());
		} else {
			// With no list given, pending shelved changes of the shelve user are looked up using
			// that user's credentials, not the repository's.
			Commandline cmdline = buildP4Cmd(support.getUserName(), support.getPassword());
			cmdline.addArgLine("changes -s shelved -u").addArgValue(support.getUserName());
			final List<String> found = new ArrayList<String>();
			cmdline.execute(new LineConsumer() {

				@Override
				public void consume(String line) {
					Context.getLogger().debug(line);
					if (line.startsWith("Change "))
						found.add(StringUtils.split(line)[1]);
				}
				
			}, new LineConsumer.ErrorLogger()).checkReturnCode();
			changeNumbers.addAll(found);
		}
		
		// Stored under publish dir/shelved_changes/<repository name>, one directory per change
		// number.
		File storeDir = new File(new File(Context.getBuild().getPublishDir(), SHELVED_CHANGES_DIR), getName());
		for (String changeNumber: changeNumbers) {
			Context.getLogger().info("Merging shelved change " + changeNumber + "...");
			Commandline cmdline = buildClientCmd();
			// "-f" forces overwriting of writable files in the client during the unshelve.
			cmdline.addArgLine("unshelve -f -s").addArgValue(changeNumber);
			cmdline.execute(new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger()).checkReturnCode();
			
			Changeset change = describe(changeNumber, true);
			File changeDir = new File(storeDir, changeNumber);
			FileUtils.createDir(changeDir);
			for (Modification modification: change.getModifications()) {
				// Deleted files have no content to store, so they are skipped.
				if (modification.getAction() == Modification.Action.DELETE)
					continue;
				// The depot path with its leading slashes removed becomes the stored path, so
				// "//depot/a.txt" of change 15 is stored as 15/depot/a.txt.
				File storedFile = new File(changeDir, normalizeRepositoryPath(modification.getPath()));
				FileUtils.createDir(storedFile.getParentFile());
				Commandline printCmd = buildClientCmd();
				printCmd.addArgLine("print -q -o").addArgValue(storedFile.getAbsolutePath())
						.addArgValue(modification.getPath() + "@=" + changeNumber);
				printCmd.execute(new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger()).checkReturnCode();
			}
			FileUtils.writeFile(new File(changeDir, "changeset"), change);
		}
		// Records what was actually merged; buildFinished acts only on this list.
		support.setActualShelvedChanges(changeNumbers);
	}
	
	/**
	 * Submits the merged shelved changes if the submit condition holds, and reverts them as the
	 * revert option says.
	 */
	@Override
	public void buildFinished() {
		// The parent's handling runs first, before any shelved change is submitted or reverted.
		super.buildFinished();
		ShelveSupport support = getShelveSupport();
		// Nothing to do when shelve support is off or no change was merged during checkout.
		if (support == null || support.getActualShelvedChanges() == null || support.getActualShelvedChanges().isEmpty())
			return;
		
		// A blank submit condition means no submit; otherwise the script must evaluate to a
		// Boolean in the context of this repository.
		boolean submit = StringUtils.isNotBlank(support.getSubmitCondition()) 
				&& (Boolean) Quickbuild.getInstance(ScriptEngine.class).evaluate(support.getSubmitCondition(), 
						Context.buildEvalContext(this, null));
		if (submit) {
			// The files of the shelved changes are opened in the build client; they are reverted
			// there so that the shelved changelists themselves can be submitted.
			revertOpened();
			for (String changeNumber: support.getActualShelvedChanges()) {
				Context.getLogger().info("Submitting shelved change " + changeNumber + "...");
				Commandline cmdline = buildP4Cmd(support.getUserName(), support.getPassword());
				// "submit -e" submits the shelved changelist directly, run with the shelve user's
				// credentials.
				cmdline.addArgLine("submit -e").addArgValue(changeNumber);
				cmdline.execute(new LineConsumer.InfoLogger(), new LineConsumer.WarnLogger()).checkReturnCode();
			}
		} else if (support.getRevertOption() == ShelveSupport.RevertOption.REVERT_AFTER_CURRENT_BUILD
				|| support.getRevertOption() == ShelveSupport.RevertOption.REVERT_AFTER_CURRNT_BUILD_IF_SUCCESSFUL 
				&& Context.getBuild().isSuccessful()) {
			revertOpened();
		}
	}

	@Override
	protected void labelOnRevision(PerforceRevision revision, String label, String comment) {
		setupClient();
		Commandline cmdline = buildClientCmd();
		// Tags all client files at the revision; "p4 tag -l build-2 //qb/...@12" labels changelist
		// 12 of the client view.
		cmdline.addArgLine("tag -l").addArgValue(label).addArgValue(getClientFiles() + "@" + revision.getValue());
		cmdline.execute(new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger()).checkReturnCode();
	}

	@Override
	protected List<Changeset> getChangesBetween(PerforceRevision since, PerforceRevision until) {
		// Both values must be numeric changelist numbers; a non-number makes parseLong throw.
		long sinceNumber = Long.parseLong(since.getValue());
		long untilNumber = Long.parseLong(until.getValue());
		List<Changeset> changes = new ArrayList<Changeset>();
		// An empty list is returned without contacting the server when until is not after since.
		if (untilNumber <= sinceNumber)
			return changes;
		setupClient();
		// The range starts one past since, so since itself is excluded: 10 and 12 give
		// "//qb/...@11,@12".
		for (P4Change each: listChanges(getClientFiles() + "@" + (sinceNumber + 1) + ",@" + untilNumber, 0))
			changes.add(describe(each.number, false));
		return changes;
	}
	
	/**
	 * Reads a change with "p4 describe -s" ("-S" for shelved files):
	 * <pre>
	 * Change 12 by user@client on 2026/12/17 01:02:03
	 * 
	 * 	description
	 * 
	 * Affected files ...
	 * 
	 * ... //depot/a.txt#3 edit
	 * </pre>
	 */
	private Changeset describe(final String changeNumber, boolean shelved) {
		Commandline cmdline = buildClientCmd();
		cmdline.addArgValue("describe").addArgValue("-s");
		if (shelved)
			cmdline.addArgValue("-S");
		cmdline.addArgValue(changeNumber);
		final Changeset change = new Changeset();
		change.setId(changeNumber);
		cmdline.execute(new LineConsumer() {

			// Stays false until the file section header is seen, so tab-indented lines before it
			// are read as description.
			private boolean inFiles;
			
			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				// The header gives the user before "@" and the date after " on "; "Change 12 by
				// user@ws on ..." gives the user "user".
				if (line.startsWith("Change " + changeNumber + " by ")) {
					String rest = line.substring(("Change " + changeNumber + " by ").length());
					change.setUser(StringUtils.substringBefore(rest, "@"));
					String date = StringUtils.substringAfter(rest, " on ").trim();
					// A pending or shelved change ends its date with "*pending*", which is removed
					// before parsing.
					if (date.endsWith("*pending*"))
						date = StringUtils.substringBefore(date, "*pending*").trim();
					try {
						change.setDate(new SimpleDateFormat(DATE_FORMAT).parse(date));
					} catch (ParseException e) {
						// A date that does not match DATE_FORMAT fails the whole describe call.
						throw new QuickbuildException("Unable to parse date of change " + changeNumber + ": " + date);
					}
				} else if (line.startsWith("Affected files ...") || line.startsWith("Shelved files ...")) {
					inFiles = true;
				} else if (inFiles && line.startsWith("... //")) {
					String fileAndAction = line.substring("... ".length());
					// Split at the last "#", so "... //depot/a.txt#3 edit" gives path
					// "//depot/a.txt", revision "3" and action "edit".
					String path = StringUtils.substringBeforeLast(fileAndAction, "#");
					String revAndAction = StringUtils.substringAfterLast(fileAndAction, "#");
					String rev = StringUtils.substringBefore(revAndAction, " ");
					String action = StringUtils.substringAfter(revAndAction, " ").trim();
					Modification modification = new Modification();
					modification.setPath(path);
					modification.setEdition("#" + rev);
					// The previous edition is set only for numeric revisions above 1; revision 3
					// gives "#2", while revision 1 has none.
					if (StringUtils.isNumeric(rev) && Integer.parseInt(rev) > 1)
						modification.setPreviousEdition("#" + (Integer.parseInt(rev) - 1));
					// add, branch, move/add and import count as additions; delete, move/delete and
					// purge as deletions; any other action is a modification.
					if (action.equals("add") || action.equals("branch") || action.equals("move/add") || action.equals("import"))
						modification.setAction(Modification.Action.ADD);
					else if (action.equals("delete") || action.equals("move/delete") || action.equals("purge"))
						modification.setAction(Modification.Action.DELETE);
					else
						modification.setAction(Modification.Action.MODIFY);
					change.getModifications().add(modification);
				} else if (!inFiles && line.startsWith("\t")) {
					String comment = line.substring(1);
					if (change.getComment() == null)
						change.setComment(comment);
					else
						change.setComment(change.getComment() + "\n" + comment);
				}
			}
			
		}, new LineConsumer.ErrorLogger()).checkReturnCode();
		return change;
	}

	@Override
	protected boolean isQuietSince(Date date) {
		setupClient();
		// The range uses p4's "yyyy/MM/dd:HH:mm:ss" date form, from the given date up to now; the
		// repository is quiet when no change falls in it.
		String since = new SimpleDateFormat("yyyy/MM/dd:HH:mm:ss").format(date);
		String now = new SimpleDateFormat("yyyy/MM/dd:HH:mm:ss").format(new Date());
		return listChanges(getClientFiles() + "@" + since + ",@" + now, 1).isEmpty();
	}
	
	/**
	 * Local file of a depot path in the given client, from "p4 -ztag where" ("... path /local/file").
	 * Null if the path is not mapped in the client.
	 */
	public File getCheckoutFile(String clientName, String depotPath, String userName, String password) {
		Commandline cmdline = buildP4Cmd(userName, password);
		// "-ztag" makes p4 print tagged fields, one per line, so the local path is the line
		// starting "... path ".
		cmdline.addArgValue("-ztag").addArgValue("-c").addArgValue(clientName).addArgValue("where").addArgValue(depotPath);
		final String[] localPath = new String[]{null};
		Commandline.ExecuteResult result = cmdline.execute(new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				if (line.startsWith("... path "))
					localPath[0] = line.substring("... path ".length()).trim();
			}
			
		}, new LineConsumer.DebugLogger());
		// Null is returned on a non-zero exit code as well as when no path line was printed.
		if (result.getReturnCode() == 0 && localPath[0] != null)
			return new File(localPath[0]);
		else
			return null;
	}

	@Override
	public SourceViewSupport<PerforceRevision> getSourceViewSupport() {
		return new P4SourceViewSupport(this);
	}

	/**
	 * Holds only the change number parsed from a "p4 changes" line.
	 */
	private static class P4Change {
		
		String number;
		
	}
	
}

/*
 * Drives the tf command-line client for a TfsRepository. Each operation builds a TfsCommand
 * through buildCommand, appends arguments, runs it and lets a line consumer turn the output into
 * workspaces, revision numbers, changesets or file lines. createWorkspace() prepares a checkout:
 * it lists workspaces, replaces one whose definition differs, then creates the workspace and maps
 * or cloaks each evaluated working folder, after which update can fetch content. Several
 * operations first call getCLCType, which runs the client's help command to tell a Team Explorer
 * Everywhere client from the Visual Studio one, and then pick output formats and parsers to match.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.google.common.base.Throwables;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.plugin.scm.helper.ScmCli;
import com.welremex.quickbuild.plugin.scm.helper.ScmException;
import com.welremex.quickbuild.plugin.scm.helper.consumer.LineListConsumer;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TfsCli extends ScmCli<TfsCli, TfsRepository, TfsCommand> {

	public TfsCli(TfsRepository repository) {
		super(repository, null);
	}

	/**
	 * Runs `tf workspaces` against the configured server and parses each workspace it reports. The
	 * output format and parser depend on the client type: XML with the TEE parser, detailed text
	 * with the Visual Studio parser. The two branches must stay paired.
	 */
	public List<Workspace> listWorkspaces() {
		if (getLogger().isDebugEnabled())
			getLogger().debug("List all workspaces in this machine");

		TfsCommand command = buildCommand("workspaces");
		command.addServerArgument();

		CLCType type = getCLCType();
		AbstractWorkspacesConsumer consumer;
		if (type == CLCType.TEE) {
			command.setValue("-format:xml");
			consumer = new TEEWorkspacesConsumer();
		} else {
			command.setValue("-format:detailed");
			consumer = new WorkspacesConsumer();
		}

		command.addLoginArgument();
		run(null, command, consumer);
		return consumer.getWorkspaces();
	}

	/**
	 * 
	 * @param workspaceName
	 * @return Return null if the workspace doesn't exist
	 */
	public Workspace findWorkspace(String workspaceName) {
		// Matches by name ignoring case and returns the first hit. Each call reruns the workspaces
		// listing and the client-type probe, so repeated lookups each launch new processes.
		List<Workspace> workspaces = listWorkspaces();
		for (Workspace each : workspaces) {
			if (each.getName().equalsIgnoreCase(workspaceName))
				return each;
		}
		return null;
	}


	/**
	 * Issues `workspace -new` with -noprompt so the client never waits for input. Output goes only
	 * to the debug log, and the new workspace has no folder mappings until mapFolders runs.
	 */
	private TfsCli createWorkspace(String workspaceName) {
		if (getLogger().isDebugEnabled())
			getLogger().debug("Creating workspace " + workspaceName);

		TfsCommand command = buildCommand("workspace");
		command.setValue("-new");
		command.setValue(workspaceName);
		command.setValue("-noprompt");
		command.setValue("-comment:Created by QuickBuild");
		command.addServerArgument();
		command.addLoginArgument();
		run(command, new LineConsumer.DebugLogger(encoding));
		return this;
	}

	/**
	 * Makes the server-side workspace match the repository settings by comparing a Workspace built
	 * from the repository with the existing one of the same name. If none exists, or it differs,
	 * the working directory is cleaned and a fresh workspace is created and mapped. An existing,
	 * equal workspace is reused untouched, with no remapping.
	 */
	public TfsCli createWorkspace() {
		Workspace current = new Workspace(repository);
		Workspace found = findWorkspace(repository.getWorkspaceName());

		boolean needCreate = (found == null);
		if (found != null && !current.equals(found)) {
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Defined workspace: " + current + ", exist workspace: " + found);
			}
			// The differing workspace is removed before a new one with the same name is created.
			deleteWorkspace(found.getName());
			needCreate = true;
		}

		if (needCreate) {
			// Local files are cleared before the fresh workspace is mapped onto the working
			// directory.
			FileUtils.cleanDir(getWorkingDir());
			createWorkspace(repository.getWorkspaceName());
			mapFolders();
		}
		return this;
	}

	/**
	 * Decides only from the exit code of `workfold` for that path and never reads its output. Code
	 * 0 means mapped; any other code, including a connection failure, counts as not mapped.
	 */
	boolean isFolderMapped(String serverPath) {
		if (getLogger().isDebugEnabled())
			getLogger().debug("Checking whether path '" + serverPath + "' is mapped or not ...");

		TfsCommand cmd = buildCommand("workfold");
		cmd.setValue("-noprompt");
		cmd.addServerArgument();
		cmd.addLoginArgument();
		cmd.addWorkspaceArgument();
		cmd.setValue(serverPath);
		Commandline.ExecuteResult result = cmd.execute(null, null);
		return (result.getReturnCode() == 0);
	}

	/**
	 * Cloaks or maps each evaluated working folder in list order, making local paths absolute. If
	 * any step throws, the half-configured workspace is deleted so the next createWorkspace call
	 * finds none and rebuilds it, and the original error is rethrown. A failure while deleting is
	 * only logged as a warning, so it cannot replace the first error.
	 */
	private void mapFolders() {
		QuickbuildException error = null;
		try {
			List<WorkingFolder> folders = repository.getEvaluatedFolders();
			for (WorkingFolder each : folders) {
				if (each.isCloaked()) {
					cloakFolder(each.getServerPath());
				} else {
					File localFolder = new File(each.getLocalPath());
					mapFolder(each.getServerPath(), localFolder.getAbsolutePath());
				}
			}
		} catch (QuickbuildException e) {
			error = e;
			String workspace = repository.getWorkspaceName();
			try {
				deleteWorkspace(workspace);
			} catch (ScmException e1) {
				getLogger().warn("Failed to delete the workspace " + workspace + " due to: ", e1);
			}
		}
		if (error != null) {
			throw error;
		}
	}

	/**
	 * An empty or null name is a no-op, so callers can pass an unset workspace name without
	 * checking it first.
	 */
	public TfsCli deleteWorkspace(String workspaceName) {
		if (StringUtils.isEmpty(workspaceName)) {
			if (getLogger().isDebugEnabled())
				getLogger().debug("The workspace is null, ignore deleting workspace");
			return this;
		}

		if (getLogger().isDebugEnabled())
			getLogger().debug("Deleting workspace " + workspaceName + " ...");

		TfsCommand command = buildCommand("workspace");
		command.setValue("-delete");
		command.setValue("-noprompt");
		command.setValue(workspaceName);
		command.addServerArgument();
		command.addLoginArgument();
		run(null, command, new LineConsumer.InfoLogger(encoding));
		return this;
	}

	/**
	 * Maps a server path to a local folder in the configured workspace. The local directory is
	 * created first because the command runs with it as its working directory.
	 */
	public TfsCli mapFolder(String serverPath, String localPath) {
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Mapping server folder " + serverPath + " with local folder " + localPath);
		}

		TfsCommand command = buildCommand("workfold");
		command.setValue("-map");
		command.setValue(serverPath);
		command.setValue(localPath);
		command.addServerArgument();
		command.addWorkspaceArgument();
		command.addLoginArgument();

		File localDir = new File(localPath);
		if (!localDir.exists())
			FileUtils.createDir(localDir);
		return run(localDir, command, new LineConsumer.InfoLogger(encoding));
	}

	/**
	 * Cloaking excludes the server path from the workspace, so later gets skip it.
	 */
	public TfsCli cloakFolder(String serverPath) {
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Cloaking folder '" + serverPath
					+ "' from workspace " + repository.getWorkspaceName());
		}

		TfsCommand command = buildCommand("workfold");
		command.setValue("-cloak");
		command.setValue(serverPath);
		command.addWorkspaceArgument();
		command.addServerArgument();
		command.addLoginArgument();
		return run(null, command, new LineConsumer.InfoLogger(encoding));
	}

	/**
	 * The workspace parameter is used only in the debug message; the command itself names the
	 * repository's configured workspace through addWorkspaceArgument.
	 */
	public TfsCli unmapFolder(String workspace, String folder) {
		if (getLogger().isDebugEnabled())
			getLogger().debug("Unmapping folder '" + folder + "' from workspace " + workspace);

		TfsCommand command = buildCommand("workfold");
		command.setValue("-unmap");
		command.addServerArgument();
		command.addWorkspaceArgument();
		command.setValue(folder);
		command.addLoginArgument();
		return run(null, command, new LineConsumer.InfoLogger(encoding));
	}

	/**
	 * Runs `get` from inside a mapped local folder so the client resolves the workspace from that
	 * directory. When the repository does not exist yet, -all replaces -recursive and saveRC is
	 * called after success. A nonzero exit code throws from checkReturnCode before saveRC, so a
	 * failed first get still uses -all on the next attempt.
	 */
	private TfsCli update(File localFolder, String versionspec) {
		if (getLogger().isDebugEnabled())
			getLogger().debug("Checking out source content to workspace, command dir: '"
					+ localFolder + "', version-spec: '" + versionspec + "' ...");

		boolean forceUpdate = !repository.exists();

		TfsCommand command = buildCommand("get");
		command.setValue("-version:" + versionspec);
		command.setValue("-noprompt");
		if (forceUpdate)
			command.setValue("-all");
		else
			command.setValue("-recursive");
		command.addLoginArgument();

		if (!localFolder.exists())
			FileUtils.createDir(localFolder);

		Commandline.ExecuteResult result = command.execute(localFolder, new LineConsumer.DebugLogger(encoding),
				new LineConsumer.ErrorLogger(encoding));
		result.checkReturnCode();

		if (forceUpdate) {
			repository.saveRC();
		}
		return this;
	}

	/**
	 * Runs get from the first non-cloaked working folder in list order. If every folder is cloaked
	 * or the list is empty, it throws ScmException. Example: folders [cloaked $/a, mapped $/b ->
	 * c:/w/b] run get in c:/w/b.
	 */
	public TfsCli update(String versionspec) {
		List<WorkingFolder> folders = repository.getEvaluatedFolders();
		File cmdFolder = null;
		for (WorkingFolder each : folders) {
			File localFolder = new File(each.getLocalPath());
			if (!each.isCloaked()) {
				cmdFolder = localFolder;
				break;
			}
		}
		if (cmdFolder == null) {
			throw new ScmException("No mapped directory found! Do you define your working folders correctly?");
		}
		return update(cmdFolder, versionspec);
	}

	public TfsCli checkin(String itemspec, String comment) {
		TfsCommand cmd = buildCommand("checkin");
		if (!StringUtils.isEmpty(comment))
			cmd.setValue("-comment:" + comment);
		cmd.setValue("-noprompt");
		cmd.setValue("-recursive");
		cmd.setValue(itemspec);
		cmd.addLoginArgument();
		return run(cmd, new LineConsumer.InfoLogger(encoding));
	}

	public TfsCli checkout(String itemspec) {
		TfsCommand cmd = buildCommand("checkout");
		cmd.setValue("-recursive");
		cmd.setValue(itemspec);
		cmd.addLoginArgument();
		return run(cmd, new LineConsumer.DebugLogger(encoding));
	}

	/**
	 * Builds a recursive history query. A stopafter of 0 or less omits -stopafter and leaves the
	 * result count unlimited, which is how changes(versionspec) fetches everything.
	 */
	private TfsCommand historyCommand(String itemspec, String format,
			String versionspec, int stopafter) {
		TfsCommand command = buildCommand("history");
		command.setValue(itemspec);
		command.setValue("-version:" + versionspec);
		command.setValue("-recursive");
		command.setValue("-noprompt");
		command.setValue("-format:" + format);
		if (stopafter > 0) 
			command.setValue("-stopafter:" + stopafter);
		command.addServerArgument();
		command.addLoginArgument();
		return command;
	}

	/**
	 * Keeps paths holding only outermost server paths; a non-null relative path from the longer
	 * path to the shorter is taken to mean one nests the other. If the new path is the same length
	 * or longer, it is dropped. Otherwise each existing entry nested under it is removed and the
	 * new path is appended. Example: with [$/p/a, $/q], adding $/p gives [$/q, $/p], and adding
	 * $/p/a/x then leaves the list unchanged.
	 */
	private static void addProjectPath(String path, List<String> paths) {
		Iterator<String> it = paths.iterator();
		while (it.hasNext()) {
			String each = it.next();
			String longer, shorter;
			if (path.length() < each.length()) {
				longer = each;
				shorter = path;
			} else {
				longer = path;
				shorter = each;
			}
			String r = FileUtils.getRelativePath(longer, shorter);
			if (r == null)
				continue;
			if (path.length() >= each.length()) {
				return;
			} else {
				it.remove();
				continue;
			}
		}
		paths.add(path);
	}

	/**
	 * Get different project paths for evaluated folders
	 */
	private List<String> getProjectPaths() {
		List<WorkingFolder> folders = repository.getEvaluatedFolders();
		List<String> paths = new ArrayList<>();
		for (WorkingFolder each : folders) {
			if (each.isCloaked())
				continue;
			addProjectPath(each.getServerPath(), paths);
		}
		return paths;
	}

	/**
	 * Asks history for the single newest changeset (-stopafter:1, brief format) under each project
	 * path at the given version spec and returns the largest number found, as a string. Paths that
	 * yield no revision are skipped; if none yields one, ScmException is thrown. Example: roots
	 * reporting 120 and 135 give "135".
	 */
	public String revision(String versionspec) {
		if (getLogger().isDebugEnabled())
			getLogger().debug("Fetching revision info, version spec is: " + versionspec);

		List<String> projectPaths = getProjectPaths();
		Long revision = null;
		for (String each : projectPaths) {
			TfsCommand command = historyCommand(each, "brief", versionspec, 1);
			RevisionConsumer consumer = new RevisionConsumer(null);
			run(null, command, consumer);
			Long num = consumer.getRevsion();
			if (num != null) {
				if (revision == null) {
					revision = num;
				} else {
					revision = Math.max(revision, num);
				}
			}
		}
		if (revision == null) {
			throw new ScmException("Can not detect the revision (revision spec: '" + versionspec + "'.");
		} else {
			return revision.toString();
		}
	}

	/**
	 * Queries history for one project path, using XML output with the TEE parser or detailed
	 * output with the Visual Studio parser, depending on the probed client type.
	 */
	private List<Changeset> changes(String project, String versionspec, int stopafter) {
		if (getLogger().isDebugEnabled())
			getLogger().debug("Fetching changes with version-spec: " + versionspec);
		
		CLCType type = getCLCType();
		TfsCommand command;
		AbstractChangeLogConsumer consumer;
		if (type == CLCType.TEE) {
			command = historyCommand(project, "xml", versionspec, stopafter);
			consumer = new TEEChangeLogConsumer(Log.LogLevel.DEBUG);
		} else {
			command = historyCommand(project, "detailed", versionspec, stopafter);
			consumer = new ChangeLogConsumer(Log.LogLevel.DEBUG);
		}
		run(null, command, consumer);
		return consumer.getChanges();
	}
	
	/**
	 * The last folder in the list whose server path relates to the given path decides, compared
	 * case-insensitively, so a cloaked subfolder listed after its mapped parent wins. A path
	 * matching no folder counts as not cloaked.
	 */
	private static boolean isPathCloaked(String path, List<WorkingFolder> folders) {
		boolean cloaked = false;
		for (WorkingFolder each : folders) {
			String current = each.getServerPath();
			if (FileUtils.getRelativePath(path.toLowerCase(), current.toLowerCase()) != null)
				cloaked = each.isCloaked();
		}
		return cloaked;
	}
	
	/**
	 * Removes cloaked modifications from the changeset's list and returns null when none remain,
	 * so callers can discard changesets that touched only cloaked folders.
	 */
	private static Changeset removeCloakedModifications(Changeset change, List<WorkingFolder> folders) {
		List<Modification> modifications = change.getModifications();
		Iterator<Modification> it = modifications.iterator();
		while (it.hasNext()) {
			Modification each = it.next();
			String path = each.getPath();
			if (isPathCloaked(path, folders)) {
				it.remove();
			}
		}
		if (modifications.isEmpty())
			return null;
		else
			return change;
	}

	public List<Changeset> changes(String versionspec) {
		return changes(versionspec, 0);
	}
	
	/**
	 * Collects changesets from each project root in order, without merging duplicates across
	 * roots. Cloak filtering runs only when at least one evaluated folder is cloaked, since
	 * otherwise no modification could be removed.
	 */
	public List<Changeset> changes(String versionspec, int stopafter) {
		List<Changeset> changes = new ArrayList<>();
		List<WorkingFolder> folders = repository.getEvaluatedFolders();
		boolean checkCloaked = false;
		for (WorkingFolder each : folders) {
			if (each.isCloaked()) {
				checkCloaked = true;
				break;
			}
		}
		List<String> projects = getProjectPaths();
		for (String each : projects) {
			List<Changeset> items = changes(each, versionspec, stopafter);
			for (Changeset change : items) {
				if (checkCloaked) {
					Changeset actual = removeCloakedModifications(change, folders);
					if (actual != null)
						changes.add(actual);
				} else {
					changes.add(change);
				}
			}
		}
		return changes;
	}

	/**
	 * Labels the given version under each mapped folder's server path, replacing existing child
	 * labels. The command runs inside the folder's local directory, which is created temporarily
	 * if missing and deleted in finally, including when the folder is skipped. A failure whose
	 * stack trace contains "No matching items found" only skips that folder; any other failure is
	 * rethrown and stops labelling the remaining folders.
	 */
	public TfsCli label(String revision, String label, String comment) {
		if (getLogger().isDebugEnabled())
			getLogger().debug("Lable version " + revision + " as " + label);

		List<WorkingFolder> folders = repository.getEvaluatedFolders();
		for (WorkingFolder folder : folders) {
			if (folder.isCloaked())
				continue;
			TfsCommand command = buildCommand("label");
			command.setValue(label);
			command.setValue(folder.getServerPath());
			command.setValue("-recursive");
			command.setValue("-child:replace");
			command.setValue("-version:" + revision);
			if (!StringUtils.isEmpty(comment))
				command.setValue("-comment:" + comment);
			command.addServerArgument();
			command.addLoginArgument();
			File dir = new File(folder.getLocalPath());
			boolean needRemove = false;
			if (!dir.exists()) {
				Context.getLogger().debug("Folder " + dir + " doesn't exist, creating first ...");
				needRemove = true;
				FileUtils.createDir(dir);
			}
			try {
				run(new File(folder.getLocalPath()), command, new LineConsumer.InfoLogger(encoding));
			} catch (QuickbuildException e) {
				if (Throwables.getStackTraceAsString(e).contains("No matching items found")) {
					continue;
				} else {
					throw e;
				}
			} finally {
				if (needRemove) {
					Context.getLogger().debug("Removing folder " + dir + " ...");
					FileUtils.deleteDir(dir);
				}
			}
		}
		return this;
	}

	/**
	 * Returns a file's content line by line. The TEE client uses `print`; the Visual Studio client
	 * uses `view` with -console, so the content arrives on standard output for the consumer.
	 */
	public List<String> view(String path, String versionspec) {
		if (getLogger().isDebugEnabled())
			getLogger().debug("View file " + path + " with version " + versionspec);

		LineListConsumer consumer = new LineListConsumer(Log.LogLevel.DEBUG, null);
		
		TfsCommand command;
		CLCType type = getCLCType();
		if (type == CLCType.TEE) {
			command = buildCommand("print");
		} else {
			command = buildCommand("view");
		}
		command.addServerArgument();
		if (type != CLCType.TEE)
			command.setValue("-console");
		command.setValue("-noprompt");
		command.setValue(path);
		command.setValue("-version:" + versionspec);
		command.addLoginArgument();
		run(null, command, consumer);
		return consumer.getLines();
	}
	
	public enum CLCType {
		VS, TEE
	};

	/**
	 * Runs `help` and checks its first output line for the Team Explorer Everywhere name; any
	 * other text means the Visual Studio client. The probe reruns on every call, adding a process
	 * launch to each operation that uses it.
	 */
	public CLCType getCLCType() {
		TfsCommand command = buildCommand("help");
		LineListConsumer consumer = new LineListConsumer(null, null);
		run(null, command, consumer);
		String line = consumer.firstLine();
		if (line.contains("Team Explorer Everywhere"))
			return CLCType.TEE;
		else
			return CLCType.VS;
	}
	
	/**
	 * Both sync entry points throw UnsupportedOperationException; content is fetched through
	 * createWorkspace and update.
	 */
	@Override
	public TfsCli sync() {
		throw new UnsupportedOperationException("Need not sync for Team Foundation Server repository");
	}

	protected void doSync() {
		throw new UnsupportedOperationException("Need not sync for Team Foundation Server repository");
	}

	/**
	 * Creates commands bound to this repository, so their server, login and workspace helpers read
	 * its settings.
	 */
	@Override
	protected TfsCommand createCommand() {
		return new TfsCommand(repository);
	}

}

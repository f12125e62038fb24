/*
 * Drives the hg executable for one HgRepository. Each operation builds an HgCommand through
 * buildCommand, runs it with a line consumer and, for queries, reads back the captured output.
 * Methods that return HgCli can be chained, as tagRemote does. doSync pulls into an existing local
 * repository, or clones a new one and then writes .hg/hgrc. Log queries use the XML style and
 * ChangeLogConsumer, limited to the repository's actual branch, and createCommand adds -y and
 * password masking to every command.
 */
package com.welremex.quickbuild.plugin.scm.mercurial;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.execution.SecretMasker;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.plugin.scm.helper.AbstractRepository;
import com.welremex.quickbuild.plugin.scm.helper.ScmCli;
import com.welremex.quickbuild.plugin.scm.helper.ScmException;
import com.welremex.quickbuild.plugin.scm.helper.consumer.LineListConsumer;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

@SuppressWarnings("unchecked")
public class HgCli 
	extends ScmCli<HgCli, HgRepository, HgCommand> {

	public HgCli(HgRepository repository) {
		super(repository, "UTF-8");
	}

	/**
	 * If repository settings changed, the working directory is deleted so doSync clones afresh. A
	 * branch change with a non-empty old value triggers an extra pull, and the finally block saves
	 * the RC data even when syncing throws.
	 */
	@Deprecated
	private HgCli anothersync() {
		File workingDir = getWorkingDir();
		getLogger().debug("sync working directory [" + workingDir + "]...");
		Map<String, AbstractRepository.Property> changedSettings = getRepository()
				.getChangedSettings();
		boolean hasChangedSettings = !changedSettings.isEmpty();
		if (!changedSettings.isEmpty()) {
			getLogger().info("Repository setting changed, deleting working directory "
							+ "[" + workingDir + "]");
			FileUtils.deleteDir(workingDir);
		}
		try {
			doSync();
			if (changedSettings.containsKey("branch")) {
				String oldValue = changedSettings.get("branch")
						.getOldValue();
				if (!StringUtils.isEmpty(oldValue)) {
					pull();
				}
			}
			return this;
		} finally {
			if (hasChangedSettings)
				getRepository().saveRC();

		}
	}

	@Override
	public HgRepository getRepository() {
		return super.getRepository();
	}

	@Override
	protected void doSync() {
		// exists() decides the path: an existing local repository is pulled, otherwise it is
		// cloned and configured.
		if (getRepository().exists())
			pull();
		else
			create();
	}

	/**
	 * perform mercurial clone
	 */
	public HgCli create() {
		if (getLogger().isDebugEnabled()) {
			getLogger().debug(
					"Creating mercurial repository in directory: "
							+ getWorkingDir());
		}
		// The clone must finish before updateHgRc, because hgrc is written inside the cloned .hg
		// directory.
		return clone().updateHgRc();
	}

	@Override
	public HgCli clone() {
		File workingDir = getWorkingDir();
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Cloning mercurial repository to directory: " + workingDir);
		}
		// The target directory is created first, and its absolute path is passed to hg as the
		// clone destination.
		FileUtils.createDir(workingDir);
		HgCommand cmd = buildCommand("clone", repository.getActualPullUrl(false));
		cmd.setValue(workingDir.getAbsolutePath());
		return run(cmd, new LineConsumer.InfoLogger(encoding));
	}

	/**
	 * create {mercurial_repo}/.hg/hgrc to set paths
	 */
	public HgCli updateHgRc() {
		// Makes sure .hg exists so that HgRc can save its file even when the directory is missing.
		FileUtils.createDir(getRepository().dotHg());

		// //////////////////////////////////////////////////////
		// update .hg/hgrc
		HgRc rc = new HgRc(getRepository());
		rc.updatePaths();
		rc.save();
		return this;
	}

	public HgCli pull() {
		// -f is hg's flag to pull even when the remote repository is unrelated.
		return run("pull -f", new LineConsumer.DebugLogger(encoding));
	}

	public HgCli checkout(String revspec) {
		// An empty revspec updates to tip.
		String rev = StringUtils.isEmpty(revspec) ? "tip" : revspec;
		return run(buildCommand("update -r", rev), new LineConsumer.DebugLogger(encoding));
	}

	public HgCli push() {
		return run(buildCommand("push -b", getRepository().getActualBranch()), 
				new LineConsumer.InfoLogger(encoding));
	}

	public HgRevision revision(String revspec) {

		LineListConsumer consumer = new LineListConsumer(Log.LogLevel.DEBUG, encoding);
		// Asks hg for a single node hash. It uses -r revspec when one is given, otherwise -b
		// branch, which returns the newest change on the actual branch. The trimmed last output
		// line is the result, and an empty one raises ScmException.
		HgCommand command = buildCommand("log -l1 --template=\"{node}\n\"");
		if (!StringUtils.isEmpty(revspec))
			command.addParameter("-r", revspec);
		else
			command.addParameter("-b", getRepository().getActualBranch());

		run(command, consumer);

		String line = consumer.lastLine().trim();
		if (StringUtils.isEmpty(line)) {
			String rev = StringUtils.isEmpty(revspec) ? "tip" : revspec;
			throw new ScmException("Detect mercurial revision '" + rev + "' failed on branch '"
					+ getRepository().getActualBranch()
					+ "'. Does this revision exist in another branch?");
		}

		return new HgRevision(line);
	}

	public HgCli tagLocal(String revspec, String label, String comment) {
		HgCommand command = buildCommand("tag -f");
		String rev = StringUtils.isEmpty(revspec) ? "tip" : revspec;
		command.addParameter("-r", rev);
		// -f moves an existing tag of the same name; an empty comment becomes a single space so -m
		// still gets a value.
		String actualComment = StringUtils.isEmpty(comment) ? " " : comment;
		command.addParameter("-m", actualComment);
		command.setValue(label);
		return run(command, new LineConsumer.InfoLogger(encoding));
	}

	public HgCli tagRemote(String revspec, String label, String comment) {
		// The order matters: switch to the branch head, tag there, push the branch, then return
		// the working copy to revspec, or to tip if revspec is empty.
		return checkout(getRepository().getActualBranch())
				.tagLocal(revspec, label, comment).push().checkout(revspec);
	}

	private static final DateTimeFormatter RFC3339_FMT = ISODateTimeFormat.dateTimeNoMillis();

	/**
	 * Returns INVALID_DATE when rev is empty or hg prints nothing; otherwise it parses the
	 * rfc3339date template output.
	 */
	private Date getDateOfRevision(String rev) {
		if (StringUtils.isEmpty(rev))
			return INVALID_DATE;

		LineListConsumer consumer = new LineListConsumer(Log.LogLevel.DEBUG, encoding);
		HgCommand command = buildCommand("log -l1 --template=\"{date|rfc3339date}\n\"");
		command.addParameter("-r", rev);
		run(command, consumer);
		String line = consumer.lastLine().trim();
		if (StringUtils.isEmpty(line))
			return INVALID_DATE;
		return RFC3339_FMT.parseDateTime(line).toDate();
	}

	public List<Changeset> changesBetween(String from, String to) {
		getLogger().info("Getting changes between " + from + " - " + to);
		Date fromDate = getDateOfRevision(from);
		Date toDate = getDateOfRevision(to);

		// The two dates serve only this warning; the query below selects changes by revision
		// range.
		if (fromDate.getTime() > toDate.getTime()) {
			getLogger().warn("The start revision [" + from + "] seems elder than end revision" + " [" + to + "].");
		}

		ChangeLogConsumer consumer = new ChangeLogConsumer();
		HgCommand command = buildCommand("log -v --style=xml");
		command.addParameter("-b", getRepository().getActualBranch());
		StringBuffer sb = new StringBuffer();
		// Builds from:to and leaves an empty side open, e.g. from "5" and to "" give -r 5:, and
		// both empty give -r :.
		if (!StringUtils.isEmpty(from))
			sb.append(from);
		sb.append(":");
		if (!StringUtils.isEmpty(to))
			sb.append(to);
		command.addParameter("-r", sb.toString());
		run(command, consumer);
		return consumer.getChanges();
	}

	public List<Changeset> changesSince(Date date, String[] moreArgs) {
		ChangeLogConsumer consumer = new ChangeLogConsumer();
		HgCommand command = buildCommand("log -v --style=xml");
		command.addParameter("-b", getRepository().getActualBranch());
		// The date is formatted in the JVM's default time zone, and the > prefix asks hg for
		// changes after it.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		command.addParameter("-d", ">" + df.format(date));
		if (moreArgs != null) {
			for (String each : moreArgs) {
				command.setLine(each);
			}
		}
		run(command, consumer);
		return consumer.getChanges();
	}

	public List<String> show(String path, String revspec) {
		// Returns null, not an empty list, when there is no local repository, so callers must
		// handle both.
		if (!getRepository().exists()) {
			getLogger().error("Failed to read file '" + path + "' due to local repository does not exist.");
			return null;
		}

		LineListConsumer consumer = new LineListConsumer(Log.LogLevel.DEBUG, encoding);
		HgCommand command = buildCommand("cat ");
		command.addParameter("-r", StringUtils.isEmpty(revspec) ? "tip" : revspec);
		command.setValue(path);
		try {
			run(command, consumer);
		} catch (QuickbuildException e) {
			String msg = e.getMessage();
			// A failure whose message contains "no such file", in any letter case, means the path
			// is absent at that revision and yields an empty list; other failures are rethrown.
			if (msg != null && msg.toLowerCase().contains("no such file"))
				return Collections.emptyList();
			else
				throw e;
		}
		return consumer.getLines();
	}

	@Override
	protected HgCommand createCommand() {
		// -y makes hg answer its prompts with their defaults instead of waiting for input.
		HgCommand cmd = (HgCommand) new HgCommand(getRepository()).addArgLine("-y");
		cmd.setSecretMasker(new SecretMasker() {
			
			@Override
			public String mask(String message) {
				if (getRepository().getPassword() != null) {
					// Hides the password only where it appears as :password@, the form it takes in
					// a URL's user info.
					return StringUtils.replace(message, ":" + getRepository().getPassword() + "@", ":******@");
				} else {
					return message;
				}
			}
			
		});
		return cmd;
	}
}

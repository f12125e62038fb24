/*
 * Wraps the git command line for a single repository's working directory. It covers cloning,
 * fetching, checkout, commits, tags, branches and reading the log. Each operation builds a
 * GitCommand through createCommand, which masks the repository password in logged messages, and
 * then runs it with consumers that route output to the log or collect it. The change-list methods
 * feed log output through ChangeLogConsumer. Revision dates are read in raw seconds and turned
 * into dates with parseDate.
 */
package com.welremex.quickbuild.plugin.scm.git;

import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.execution.SecretMasker;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.plugin.scm.helper.ScmCli;
import com.welremex.quickbuild.plugin.scm.helper.consumer.LineListConsumer;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.RevisionInfo;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GitCli extends ScmCli<GitCli, GitRepository, GitCommand> {
	public GitCli(GitRepository repository) {
		super(repository, "UTF-8");
	}

	static String parseHash(String hash) {
		// Maps this fixed hash constant to null and returns any other value unchanged.
		return "0000000000000000000000000000000000000000".equals(hash)?null:hash;
	}

	@Override
	protected void doSync() {
		// An existing repository only fetches. Otherwise the working directory is wiped and a
		// fresh clone is fetched, and saveRC runs in the finally block even when the clone fails.
		if (getRepository().exists()) {
			fetch();
		} else {
			try {
				FileUtils.deleteDir(getWorkingDir());
				create().fetch();
			} finally {
				getRepository().saveRC();
			}
		}		
	}

	public RevisionInfo getRevisionInfo(GitRevision revision) {
		final RevisionInfo info = new RevisionInfo();
		
		GitCommand cmd = createCommand();
		cmd.addArgLine("show --quiet " + revision.getValue());
		run(cmd, new LineConsumer() {

			@Override
			public void consume(String line) {
				// Takes the author name before the "<" of the email, and collects each message
				// line indented by four spaces into a newline-joined comment.
				if (line.startsWith("Author:")) {
					line = line.substring("Author:".length());
					info.setCommitter(StringUtils.substringBefore(line, "<").trim());
				} else if (line.startsWith("    ")) {
					if (info.getComment() != null)
						info.setComment(info.getComment() + "\n" + line.substring(4));
					else
						info.setComment(line.substring(4));
				}
			}
			
		});
		return info;
	}

	@Override
	protected GitCommand createCommand() {
		GitCommand cmd = new GitCommand(getRepository());
		cmd.setSecretMasker(new SecretMasker() {

			@Override
			public String mask(String message) {
				// Rewrites the credential part of a URL in logged text, so ":pw@host" becomes
				// ":******@host". With no password, messages pass through unchanged.
				if (getRepository().getPassword() != null) 
					return StringUtils.replace(message, ":" + getRepository().getPassword() + "@", ":******@");
				else 
					return message;
			}
			
		});
		return cmd;
	}

	public GitCli create() {
		File workingDir = getWorkingDir();
		if (getLogger().isDebugEnabled())
			getLogger().debug("Creating git repository to directory [" + workingDir + "] ...");
		FileUtils.createDir(workingDir);
		GitCommand command = createCommand();
		// The clone runs without checkout, so files reach the working tree only through a later
		// checkout.
		command.setLine("clone --no-checkout");
		
		String refRepoPath = repository.getReferenceRepoPath();
		// A reference path that is given must be an existing directory, or the clone is not
		// attempted.
		if (!Strings.isNullOrEmpty(refRepoPath)) {
			File refRepo = new File(refRepoPath);
			if (!refRepo.exists())
				throw new QuickbuildException("Reference repository path [" + refRepoPath + "] doesn't exist");
			if (!refRepo.isDirectory())
				throw new QuickbuildException("Reference repository path [" + refRepoPath + "] should be a git directory");
			command.setLine("--reference").setValue(refRepoPath);
		}
		if (getRepository().isEnableSubmodule()) {
			command.setLine("--recursive");
		}
		
		command.setValue(getRepository().getActualFetchUrl(false), getRepository().getActualFetchUrl(true));
		command.setValue(workingDir.getAbsolutePath());
		command.quiet();
		run(command, new LineConsumer.DebugLogger(encoding));
		return this;
	}

	public GitCli fetch() {
		GitCommand command = buildCommand("fetch");
		command.addArgValue("--all");
		command.quiet();
		run(command, 
				new LineConsumer.DebugLogger(encoding), 
				new LineConsumer.ErrorLogger(encoding));

		// With no fixed build revision, the configured branch is also fetched explicitly from
		// origin after the general fetch.
		if (getRepository().getBuildRevision() == null) {
			command = buildCommand("fetch");
			command.addArgLine("origin").addArgValue(getRepository().getActualBranch());
			command.quiet();
			run(command, 
					new LineConsumer.DebugLogger(encoding), 
					new LineConsumer.ErrorLogger(encoding));
		}
		
		return this;
	}

	public GitCli merge(String revspec) {
		return run(buildCommand("merge", revspec), new LineConsumer.InfoLogger(encoding));
	}

	public GitCli push(String refspec) {
		GitCommand command = createCommand();
		command.setLine("push");
		command.setValue(getRepository().getActualPushUrl(false), getRepository().getActualPushUrl(true));
		if(!StringUtils.isEmpty(refspec)) {
			command.setValue(refspec);
		}
		command.quiet();
		return run(command, 
				new LineConsumer.InfoLogger(encoding), 
				new LineConsumer.WarnLogger(encoding));
	}

	public GitCli checkout(String refspec) {
		return run(buildCommand("checkout -f ", refspec).quiet(), 
				new LineConsumer.DebugLogger(encoding), 
				new LineConsumer(encoding) {

					@Override
					public void consume(String line) {
						// Checkout output starting with "HEAD is now at" is logged as info and any
						// other line as a warning. Submodules are updated after every checkout.
						if (line.startsWith("HEAD is now at"))
							Context.getLogger().info(line);
						else
							Context.getLogger().warn(line);
					}
				}).updateSubmodules();
	}	
	
	public GitCli commit(String comment) {
		GitCommand command = createCommand();
		command.setLine("commit -a -m").setValue(comment);
		command.quiet();
		return run(command, 
				new LineConsumer.InfoLogger(encoding), 
				new LineConsumer.WarnLogger(encoding));
	}
	
	public GitCli switchToHead(String branch) {
		GitCommand command = createCommand();
		// The local branch is reset to the fetched head, so a commit on it can be pushed.
		command.setLine("checkout -B").setValue(branch).setValue("origin/" + branch);
		command.quiet();
		return run(command, 
				new LineConsumer.InfoLogger(encoding), 
				new LineConsumer.WarnLogger(encoding));
	}

	public GitCli clean() {
		return run(buildCommand("clean -fdx").quiet(), new LineConsumer.InfoLogger(encoding));
	}
	
	public GitCli updateSubmodules() {
		if (getRepository().isEnableSubmodule()) 
			run((GitCommand) buildCommand("submodule").quiet().addArgLine("update --init --recursive"), new LineConsumer.InfoLogger(encoding));
		return this;
	}

	public GitCli config(String property, String value) {
		// Uses --replace-all by default, so a key with several values is left with just this one.
		return config("--replace-all", property, value);
	}

	public GitCli config(String options, String property, String value) {
		GitCommand command = createCommand();
		command.setLine("config");
		if (options != null)
			command.setLine(options);
		command.setValue(property);
		command.setValue(value);
		return run(command, new LineConsumer.InfoLogger(encoding));
	}
	
	public GitCli tagLocal(GitRevision rev, String tagName, String comment) {
		GitCommand command = createCommand();
		// With -f, an existing tag of the same name is moved. An empty comment becomes "Tag for
		// revision " followed by the revision.
		command.setLine("tag -a -f -m ");
		
		String actualComment = StringUtils.isEmpty(comment)?"Tag for revision "+rev:comment;
		
		command.setValue(actualComment);
		command.setValue(tagName);
		command.setValue(rev.toString());
		
		return run(command, new LineConsumer.InfoLogger(encoding));
	}

	public GitCli tagRemote(GitRevision rev, String tagName, String comment) {
		// The tag is created locally first and then pushed together with all other local tags.
		tagLocal(rev, tagName, comment);
		GitCommand command = buildCommand("push --tags").quiet();
		command.setValue(getRepository().getActualPushUrl(false), getRepository().getActualPushUrl(true));
		return run(command, new LineConsumer.InfoLogger(encoding));
	}

	public GitCli branchLocal(String branchName, String refspec) {
		GitCommand command = createCommand();
		command.setLine("checkout --track -b ");
		command.setValue(branchName);
		command.setValue(refspec);
		return run(command, new LineConsumer.InfoLogger(encoding));
	}
	
	public GitCli branchRemote(String branchName) {
		return run(buildCommand("push origin", "origin:refs/heads/" + branchName), new LineConsumer.InfoLogger(encoding));
	}

	public GitCli deleteLocalBranch(String branchName) {
		// Checks out master first, because git refuses to delete the branch that is checked out.
		// It then removes the remote-tracking ref, and -D force-deletes the local branch even if
		// it is unmerged.
		run("checkout master", new LineConsumer.InfoLogger(encoding));
		run(buildCommand("branch -d -r ", "origin/" + branchName), new LineConsumer.InfoLogger(encoding));
		run(buildCommand("branch -D ", branchName), new LineConsumer.InfoLogger(encoding));
		return this;
	}
	
	public GitCli deleteRemoteBranch(String branchName) {
		// The empty source in ":heads/name" deletes the branch on origin, and then local copies
		// are removed.
		return run(buildCommand("push origin ", ":heads/" + branchName), new LineConsumer.InfoLogger(encoding)).deleteLocalBranch(branchName);
	}

	public GitRevision revision(String refspec) {
		final LineListConsumer consumer = new LineListConsumer(Log.LogLevel.DEBUG, encoding);
		GitCommand command = buildCommand("log -1 --pretty=format:%H", refspec);
		run(command, consumer);
		// Takes the last output line as the full hash. parseHash may turn it into a null value.
		String line = consumer.lastLine().trim();
		return new GitRevision(parseHash(line));
	}
	
	public GitCommand changelogCommand(){
		return buildCommand("log --name-status --pretty=raw");
	}
	
	public List<Changeset> changes(String line) {
		// Turning quotepath off makes git print non-ASCII paths unescaped, so the parser receives
		// the real names. The lock serialises this config write across all repository instances.
		synchronized (GitRepository.class) {
			config("core.quotepath", "false");
		}
		
		GitCommand command = changelogCommand();
		command.addArgLine(line);
		ChangeLogConsumer consumer = new ChangeLogConsumer(getRepository().getSchemaValue());
		run(command, consumer);
		return consumer.getChanges();
	}
	
	private Date getDateOfRevision(String rev, boolean useCommitDate){
		// An empty or null revision yields INVALID_DATE without running git.
		if(StringUtils.isEmpty(rev))
			return  INVALID_DATE;
		final LineListConsumer consumer = new LineListConsumer(Log.LogLevel.DEBUG, encoding);
		GitCommand command = buildCommand("log -1 --date=raw");
		if(useCommitDate)
			command.setValue("--pretty=format:%cd");
		else
			command.setValue("--pretty=format:%ad");
		command.setValue(rev);
		
		run(command, consumer);
		// Raw date output looks like "1369455338 +0800". The first token is the seconds value, and
		// the timezone offset is ignored.
		String line = consumer.getContent().trim();
		String[] tokens = StringUtils.split(line);
		if(tokens.length==0)
			return INVALID_DATE;
		else
			return parseDate(tokens[0]);
	}

	public List<Changeset> changesBetween(GitRevision from, GitRevision to) {
		// The dates serve only to warn about a reversed range, and the changes are listed either
		// way.
		Date fromDate = getDateOfRevision(from != null ? from.toString() : null, true);
		Date toDate = getDateOfRevision(to != null ? to.toString() : null, true);
		if(fromDate.getTime()>toDate.getTime()){
			getLogger().warn("The start revision [" + from + "] seems elder than end revision ["+to+"].");
		}
		
		// Builds "from..to". A null end is left blank, so from "abc" with no end gives "abc..".
		String revspec = "";
		if (from != null)
			revspec = from.toString();
		revspec += "..";
		if (to != null)
			revspec += to.toString();

		return changes(revspec);
	}

	public List<String> show(String path, GitRevision rev) {
		// Returns null rather than an empty list when there is no local repository.
		if(!getRepository().exists() ){
			getLogger().error("Failed to read file '"+path+"' due to local repository does not exist.");
			return null;
		}
			
		LineListConsumer handler = new LineListConsumer(Log.LogLevel.DEBUG, encoding);
		
		GitCommand command = buildCommand("show", rev+":"+path);
		run(command, handler);
		return handler.getLines();
	}

	/**
	 * Parses a Unix timestamp given in seconds into a date.
	 */
	public static Date parseDate(String timeInSeconds) {
		// For example, "1369455338" gives 1369455338000 milliseconds. Non-numeric text throws
		// NumberFormatException.
		Long mils = Long.parseLong(timeInSeconds.trim())*1000;
		return new Date(mils);
	}

	@Override
	public GitRepository getRepository() {
		return super.getRepository();
	}
	
	public static void main(String[] args) {
		// Parses two second values and prints whether the first is earlier.
		Date china = parseDate("1369455338");
		Date german = parseDate("1369455416");
		System.out.println(china.getTime()<german.getTime());
	}
}

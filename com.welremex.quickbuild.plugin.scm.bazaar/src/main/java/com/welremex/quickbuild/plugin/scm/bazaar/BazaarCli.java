/*
 * Wraps the bzr or brz command-line client for one BzrRepository: each method builds a command,
 * runs it and parses its output with a line consumer. The client version is detected once through
 * getVersion(), and it decides two things: whether checkout() uses revert or update, and whether
 * log output is parsed as XML or as plain text. Every log query goes through logCommand() to build
 * the command and through changes() to append the branch URL and pick the matching parser.
 * Commands carry the repository credentials in the URL, so createCommand() installs a masker that
 * hides the password in logged text.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.execution.SecretMasker;
import com.welremex.quickbuild.log.Log;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class BazaarCli extends ScmCli<BazaarCli, BzrRepository, BzrCommand> {
	
	public BazaarCli(BzrRepository repository) {
		super(repository, "UTF-8");
	}

	/**
	 * Matches the whole first line, e.g. "Bazaar (bzr) 2.1.0rc1" gives 2, 1 and 0, and the
	 * trailing "rc1" is captured but ignored. Breezy, Bazaar's successor from 3.0.0 on, prints
	 * "Breezy (brz) 3.3.2".
	 */
	private static final Pattern VERSION_ENTRY = Pattern.compile("(?:Bazaar \\(bzr\\)|Breezy \\(brz\\)) (\\d+)\\.(\\d+)\\.(\\d+)(.*)$");
	
	/**
	 * Get version of bazaar client.
	 */
	public CliVersion getVersion() {
		// Only the first output line of the version command is examined; any later lines are
		// ignored.
		LineListConsumer consumer = new LineListConsumer(Log.LogLevel.DEBUG, encoding);
		BzrCommand cmd = buildCommand("version");
		run(cmd, consumer);
		
		String line = consumer.firstLine();
		Matcher m = VERSION_ENTRY.matcher(line);
		if (m.matches() && m.groupCount()>=3) {
			CliVersion version = new CliVersion();
			version.setMajor(Integer.valueOf(m.group(1)));
			version.setMinor(Integer.valueOf(m.group(2)));
			// The third number is stored as the beta part, so "Breezy (brz) 3.3.2" yields major 3,
			// minor 3, beta 2.
			version.setBeta(Integer.valueOf(m.group(3)));
			return version;
		} else {
			throw new ScmException("Unknown bazaar version");
		}
	}
	
	/**
	 * The bound is inclusive: checkout() uses revert for 2.1.0 and for every older client.
	 */
	private static final CliVersion NO_UPDATE_VERSION = new CliVersion(2, 1, 0);

	/**
	 * Checkout Revision.
	 * @param revision
	 * @return this
	 */
	public BazaarCli checkout(final  String revision) {
		// The revision is required because it is always sent as "revid:" plus this value.
		if (StringUtils.isEmpty(revision))
			throw new ScmException("Revision should be specified before checkout");
		
		File workingDir = getWorkingDir(); 
		// An existing working copy with a .bzr directory is moved to the revision in place;
		// otherwise a new lightweight checkout is made into a freshly created working directory.
		if (repository.exists()) {
			/** for bzr up to 2.1.0, revert is used to move to the revision instead of update
			 */
			if (repository.getBzrVersion().compareTo(NO_UPDATE_VERSION) <= 0)
				run(buildCommand("revert -r", "revid:" + revision).quiet(), new LineConsumer.DebugLogger(encoding));
			else
				run(buildCommand("update -r ", "revid:" + revision).quiet(), new LineConsumer.DebugLogger(encoding));
		} else {
			FileUtils.createDir(workingDir);

			BzrCommand command = buildCommand("checkout --lightweight ").quiet();
			command.addParameter("-r", "revid:" + revision);
			// The plain and descriptive URL forms are passed together, the same way changes() and
			// tag() pass them.
			command.setValue(repository.getActualUrl(false), repository.getActualUrl(true));
			command.setValue(workingDir.getAbsolutePath());
			run(command, new LineConsumer.DebugLogger(encoding));
		}
		
		return this;
	}
	
	private List<Changeset> changes(BzrCommand command, String excludeId) {
		AbstractChangeLogConsumer consumer;
		// The parser must match the output format chosen in logCommand(); both follow isXmlLog().
		if (!isXmlLog()) {
			consumer = new ChangeLogConsumer(excludeId);
		} else {
			consumer = new ChangeLogXMLConsumer(excludeId);
		}
		
		// The branch URL is appended last, after every option the caller has set, so callers must
		// not add it themselves.
		command.setValue(repository.getActualUrl(false), repository.getActualUrl(true));
		run(command, consumer); 
		return consumer.getChanges();
	}
	
	private static final CliVersion NO_XML_VERSION = new CliVersion(2, 2, 0);
	
	private static final CliVersion BREEZY_VERSION = new CliVersion(3, 0, 0);
	
	/**
	 * --xml is only passed from Bazaar 2.2.0 on. Older clients and Breezy, which has no xml log,
	 * get the plain text log.
	 */
	private boolean isXmlLog() {
		CliVersion version = repository.getBzrVersion();
		// For example, 2.1.0 gives plain text, 2.2.0 up to any 2.x gives XML, and 3.0.0 or later
		// gives plain text again.
		return version.compareTo(NO_XML_VERSION) >= 0 && version.compareTo(BREEZY_VERSION) < 0;
	}
	
	private BzrCommand logCommand() {
		if (!isXmlLog()) {
			return  buildCommand("log -v --show-ids");
		} else {
			return buildCommand("log -v --show-ids --xml");
		  
		}
	}

	/**
	 * With -l1 the log returns a single entry, which is the newest revision of the branch when
	 * revspec is empty. The result is null when the log returns nothing.
	 */
	public Changeset tip(String revspec) {
		BzrCommand command = logCommand();
		command.setValue("-l1");
		
		if (!StringUtils.isEmpty(revspec)) {
			command.setLine("-r");
			command.setValue(revspec);
		}
		
		List<Changeset> changes = changes(command, null);  
		if (changes.isEmpty())
			return null;
		else
			return changes.get(0);
	}
	
	public String revision(String revspec) {
		Changeset tip = tip(revspec);
		
		if (tip == null) 
			return null;
		else 
			return tip.getId();
	}
	
	private Date getRevDate(String revspec) {
		BzrCommand command = logCommand();
		command.setValue("-l1");
		// Unlike tip(), the value is always treated as a revision id.
		command.addParameter("-r", "revid:" + revspec);
		List<Changeset> changes = changes(command, null);  
		if (changes.isEmpty())
			return null;
		else
			return changes.get(0).getDate();
	}
	
	/**
	 * Both revision dates are looked up first, so that unknown ids and reversed ranges return an
	 * empty list without running the range log. The range log uses -n0 so that merged revisions at
	 * every level are listed.
	 */
	public List<Changeset> changesBetween(String from, String to) {
		Date date1 = getRevDate(from);
		Date date2 = getRevDate(to);
		
		if (date1 == null) {
			getLogger().warn("Revision " + from + " is not a valid bazaar revision");
			return Collections.emptyList();
		} else if (date2 == null) {
			getLogger().warn("Revision " + to + " is not a valid bazaar revision");
			return Collections.emptyList();
		}
		else if (date1.after(date2)) {
			getLogger().info("Start revision '" + from + "' is elder than end revision '" + to + "', ignore calculating changes.");
			return Collections.emptyList();
		}

		BzrCommand command = logCommand();
		
		StringBuffer sb = new StringBuffer();
		
		// An empty start id gives an open range such as "..revid:B".
		if (!StringUtils.isEmpty(from))
			sb.append("revid:" + from);
		sb.append("..");
		if (!StringUtils.isEmpty(to)) 
			sb.append("revid:" + to); 

		command.addArgLine("-n0");
		command.addParameter("-r", sb.toString());

		// the start revision itself is excluded from the result
		return changes(command, from);
	}

	/**
	 * When n is zero or negative, no -l limit is added. The range is open-ended and starts at the
	 * date, formatted as yyyy-MM-dd,HH:mm:ss in the default time zone.
	 */
	public List<Changeset> changesSince(Date date, int n) {
		BzrCommand command = logCommand();
		if (n > 0) 
			command.setValue("-l" + n);
		
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
		command.addParameter("-r", "date:" + fmt.format(date) + "..");
		return changes(command, null);  
	}
	
	public BazaarCli tag(String rev, String label, String comment) {
		// --force moves the tag when the label already exists. -d aims the tag at the branch URL
		// rather than at the working copy.
		BzrCommand command = buildCommand("tag --force ").quiet();
		command.addParameter("-r", "revid:" + rev);
		command.addParameter("-d", repository.getActualUrl(false), repository.getActualUrl(true));
		command.setValue(label);
		return run(command, new LineConsumer.InfoLogger(encoding));
	}
	
	private BzrCommand catCommand(String revspec) {
		BzrCommand command = buildCommand("cat").quiet();
		command.addParameter("-r", "revid:" + revspec);
		return command;
	}

	public List<String> cat(String repositoryPath, String revspec) {
		// An empty or "0" revision returns null rather than an empty list.
		if (StringUtils.isEmpty(revspec)||"0".equals(revspec)) {
			getLogger().error("Failed to read file '" + repositoryPath + 
					" due to the revision is null or zero which is in valid.");
			return null;
		}
		
		BzrCommand command = catCommand(revspec);
		String path = StringUtils.stripEnd(repository.getUrl(), "\\/") + "/" +  
			StringUtils.stripStart(repositoryPath, "\\/");
		path = StringUtils.replace(path, "\\", "/");
		command.setValue(path);
		
		LineListConsumer consumer = new LineListConsumer(Log.LogLevel.DEBUG, "UTF-8");
		run(command, consumer);
		return consumer.getLines();
	}
	
	@Override
	protected BzrCommand createCommand() {
		BzrCommand cmd = new BzrCommand(repository);
		// The password is read each time a message is masked, so a changed password is still
		// hidden; ":secret@" becomes ":******@".
		cmd.setSecretMasker(new SecretMasker() {

			public String mask(String message) {
				if (getRepository().getPassword()!=null)
					return StringUtils.replace(message, ":"+getRepository().getPassword()+"@", ":******@");
				else
					return message;
			}
		});
		return cmd;
	}

	/*
	 * To create the directory maintained by this repository
	 */
	protected void doSync() {
		// Creates the working directory if it does not exist yet; an existing directory is left
		// untouched.
		File workingDir = getWorkingDir();
		if (!workingDir.exists())
			FileUtils.createDir(workingDir);
	}
}

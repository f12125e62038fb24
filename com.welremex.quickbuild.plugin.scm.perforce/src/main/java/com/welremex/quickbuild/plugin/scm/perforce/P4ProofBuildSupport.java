/*
 * Runs a proof build from a developer's desktop Perforce client. Before the build it can sync that
 * client, stops if resolve -n reports conflicts, and copies added and edited files of the selected
 * pending changes into a change store directory, recording depot paths by action. After the build,
 * if the submit condition holds, it lists opened files again and submits each selected pending
 * change. Both phases share the change-number filter from getVerifyChangeNumbers and build p4
 * commands with this object's user and password. Conditions are script expressions whose result is
 * cast to Boolean.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.hibernate.validator.constraints.NotEmpty;

@ScriptApi
public class P4ProofBuildSupport extends ProofBuildSupport<PerforceLocalChange> {
	
	/**
	 * Builds p4 command lines and supplies fallback credentials for the checkout-file lookups.
	 */
	private PerforceRepository repository;
	
	/**
	 * Desktop client passed with -c to every p4 command here; getCheckoutFile uses the
	 * repository's client name provider instead.
	 */
	private String clientName;
	
	private String userName;
	
	private String password;
	
	/**
	 * Script expression; the default 'true' syncs before every collection.
	 */
	private String syncCondition = "true";
	
	/**
	 * Raw text parsed by getVerifyChangeNumbers; null selects every pending change.
	 */
	private String changeNumbers;
	
	/**
	 * Script expression evaluated after the build; by default changes are submitted only when the
	 * build succeeded.
	 */
	private String submitCondition = "build.successful";
	
	/**
	 * Description for the default change when it is submitted; null falls back to a fixed message.
	 */
	private String submitComment;
	
	@Editable(order=100, name="Local Client", description="Specify name of client at user's desktop. "
			+ "Pending changes will be collected from this client and send to build grid to run a proof build.")
	@NotEmpty
	@ScriptApi("Get name of the local client.")
	@Scriptable
	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	@Editable(order=110, description="Optionally specify perforce user name to be used at user's desktop.")
	@ScriptApi("Get user name to be used at user's desktop.")
	@Scriptable
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Editable(order=120, description="Specify perforce password to be used at user's desktop.")
	@Password
	@ScriptApi("Get password to be used at user's desktop.")
	@Scriptable
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Editable(order=200, description="Specify the condition to sync local client. If this condition is satisfied, "
			+ "the client specified above will be synced before local change is collected. "
			+ "Syncing client will make the proof build more accurate and you should normally "
			+ "set this condition to <b>true</b>.")
	@Expressions({"always sync", "true", "do not sync", "false"})
	@NotEmpty
	@ScriptApi("Get the condition to sync local client before collect local change.")
	@Scriptable
	public String getSyncCondition() {
		return syncCondition;
	}

	public void setSyncCondition(String syncCondition) {
		this.syncCondition = syncCondition;
	}

	@Editable(name="Change Numbers to Verify", order=250, description="Optionally specify pending change "
			+ "numbers for verification. Multiple change numbers need to be separated by white space, "
			+ "comma character, or line separator. If left empty, all pending changes will be verified.<br>"
			+ "<b>NOTE:</b> Enter <i>default</i> for the default change number.")
	@ScriptApi("Get pending change lists for verification. Null to verify all pending change lists.")
	@Scriptable
	public String getChangeNumbers() {
		return changeNumbers;
	}

	public void setChangeNumbers(String changeNumbers) {
		this.changeNumbers = changeNumbers;
	}

	@Editable(order=300, description="Specify the condition to submit local change. If this condition "
			+ "is satisfied, local change in the workspace specified above will be submitted after "
			+ "the build finishes. Please note that if verification change numbers are specified "
			+ "above, QuickBuild will only submit those change numbers.")
	@Expressions({"submit only when build is successful", "build.successful", "always submit", "true", "do not submit", "false"})
	@NotEmpty
	@ScriptApi("Get the condition to submit local change after build finishes.")
	@Scriptable
	public String getSubmitCondition() {
		return submitCondition;
	}

	public void setSubmitCondition(String submitCondition) {
		this.submitCondition = submitCondition;
	}

	@Editable(order=400, description="Specify the comment when submit the local change. This property "
			+ "only takes effect if the submit condition specified above is satisfied.")
	@Multiline
	@ScriptApi("Get comment to submit local change after build finishes. Null if not specified.")
	@Scriptable
	public String getSubmitComment() {
		return submitComment;
	}

	public void setSubmitComment(String submitComment) {
		this.submitComment = submitComment;
	}
	
	public P4ProofBuildSupport(PerforceRepository repository) {
		this.repository = repository;
	}

	/**
	 * Uses this object's user name and password, not the repository's, for every command in this
	 * class.
	 */
	private Commandline buildP4Cmd() {
		return repository.buildP4Cmd(getUserName(), getPassword());
	}
	
	/**
	 * Evaluates the submit condition with this object as the script context. It then runs p4
	 * opened to find which pending changes have files in the local client and submits each
	 * selected change with its own p4 submit. Nothing runs when the condition is false.
	 */
	public void buildFinished() {
		Boolean isSubmit = (Boolean) Quickbuild.getInstance(ScriptEngine.class).evaluate(getSubmitCondition(), 
				Context.buildEvalContext(this, null));
		
		if (isSubmit) {
			Commandline cmdline = buildP4Cmd();
			cmdline.addArgLine("-c " + getClientName() + " opened");
			
			// An empty set means every pending change qualifies.
			final Set<String> verifyChangeNumbers = getVerifyChangeNumbers();
			// A set, so a change with many opened files is submitted once.
			final Set<String> pendings = new HashSet<String>();
			cmdline.execute(new LineConsumer() {

				@Override
				public void consume(String line) {
					Context.getLogger().debug(line);
					
					// Opened lines look like '//depot/a.c#3 - edit change 123 (text)': the tokens
					// after '#' are 3, -, edit, change, 123, so the fifth is the number. For '...
					// edit default change (text)' the fifth is the word 'change', which is mapped
					// to default.
					StringTokenizer tokenizer = new StringTokenizer(StringUtils.substringAfter(line, "#"));
					tokenizer.nextToken();
					tokenizer.nextToken();
					tokenizer.nextToken();
					tokenizer.nextToken();
					String changeNumber = tokenizer.nextToken(); 
					if (changeNumber.equals("change"))
						changeNumber = "default";
					
					if (verifyChangeNumbers.isEmpty() || verifyChangeNumbers.contains(changeNumber)) 
						pendings.add(changeNumber);
				}
			}, new LineConsumer() {
				@Override
				public void consume(String line) {
					// The message p4 gives when nothing is opened is not logged as a warning.
					if (!line.contains("File(s) not opened on this client"))
						Context.getLogger().warn(line);
				}
				
			}).checkReturnCode();
			
			for (String changeNumber: pendings) {
				cmdline = buildP4Cmd();
				cmdline.addArgLine("-c " + getClientName() + " submit");
				// The default change has no number, so it is submitted with -d and a description;
				// numbered changes are submitted by number and keep their own description.
				if (changeNumber.equals("default")) {
					cmdline.addArgValue("-d");
					if (getSubmitComment() != null)
						cmdline.addArgValue(getSubmitComment());
					else
						cmdline.addArgValue("Submitted by QuickBuild as result of proof build.");
				} else {
					cmdline.addArgLine("-c " + changeNumber);
				}
				cmdline.execute(new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger()).checkReturnCode();
			}
		}
	}
	
	/**
	 * Maps a depot path to its file in the repository's own client, not the local one, using this
	 * object's credentials when set and the repository's otherwise.
	 */
	public File getCheckoutFile(String repositoryPath) {
		return repository.getCheckoutFile(
				repository.getClientNameProvider().getClientName(), 
				repositoryPath, 
				getUserName()!=null?getUserName():repository.getUserName(), 
				getPassword()!=null?getPassword():repository.getPassword());
	}
	
	/**
	 * Runs three p4 steps on the local client in order: optional sync, conflict check, then an
	 * opened-file listing. Matching files are copied into changeStoreDir, and the returned change
	 * lists their depot paths by action.
	 */
	@Override
	public PerforceLocalChange getLocalChange(File changeStoreDir) {
		// Unlike the submit condition, the sync condition is evaluated with the repository as its
		// context.
		Boolean isSync = (Boolean) Quickbuild.getInstance(ScriptEngine.class).evaluate(getSyncCondition(), 
				Context.buildEvalContext(repository, null));
		if (isSync) {
			Context.getLogger().info("Syncing local client...");
			Commandline cmdline = buildP4Cmd().addArgLine("-c " + getClientName() + " sync");
			cmdline.execute(new LineConsumer.DebugLogger(), new LineConsumer() {

				@Override
				public void consume(String line) {
					// Up-to-date notices are expected and logged only at debug level; other lines
					// become warnings.
					if (line.endsWith("File(s) up-to-date."))
						Context.getLogger().debug(line);
					else
						Context.getLogger().warn(line);
				}
				
			}).checkReturnCode();
		}
		
		Context.getLogger().info("Detecting conflicts...");
		
		Commandline cmdline = buildP4Cmd().addArgLine("-c " + getClientName() + " resolve -n");
		// A one-element array, so the anonymous consumer can write to it. It starts at true, so if
		// the second consumer never sees 'No file(s) to resolve.' (including when it gets no
		// output), the collection aborts as conflicted.
		final boolean[] conflictsFound = new boolean[]{true};
		
		cmdline.execute(new LineConsumer.DebugLogger(), new LineConsumer() {
			@Override
			public void consume(String line) {
				if (line.startsWith("No file(s) to resolve.")) {
					conflictsFound[0] = false;
					Context.getLogger().debug(line);
				} else
					Context.getLogger().warn(line);
			}
		}).checkReturnCode();
		
		if (conflictsFound[0])
			throw new QuickbuildException("Conflicts found in local client. Please resolve them first.");
		
		Context.getLogger().info("Checking opened files...");
		
		final PerforceLocalChange change = new PerforceLocalChange();
		
		cmdline = buildP4Cmd().addArgLine("-c " + getClientName() + " opened");

		// Keyed by depot path, so each file appears once, with its action.
		final Map<String, String> opened = new HashMap<String, String>();
		final Set<String> verifyChangeNumbers = getVerifyChangeNumbers();
		
		cmdline.execute(new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				
				// The path is the text before '#', e.g. //depot/a.c. After '#', the third token is
				// the action (edit) and the fifth the change number, parsed as in buildFinished.
				String path = StringUtils.substringBefore(line, "#");
				StringTokenizer tokenizer = new StringTokenizer(StringUtils.substringAfter(line, "#"));
				tokenizer.nextToken();
				tokenizer.nextToken();
				String action = tokenizer.nextToken();
				tokenizer.nextToken();
				String changeNumber = tokenizer.nextToken(); 
				if (changeNumber.equals("change"))
					changeNumber = "default";
				
				if (verifyChangeNumbers.isEmpty() || verifyChangeNumbers.contains(changeNumber)) 
					opened.put(path, action);
			}
			
		}, new LineConsumer() {

			@Override
			public void consume(String line) {
				if (!line.contains("File(s) not opened on this client"))
					Context.getLogger().warn(line);
			}
			
		}).checkReturnCode();
		
		// Added, branched and moved-in files, and edited or integrated ones, are copied from the
		// client into changeStoreDir. Deleted ones are only recorded, and unknown actions are
		// logged and skipped.
		for (Map.Entry<String, String> entry: opened.entrySet()) {
			String path = entry.getKey();
			String action = entry.getValue();
			
			File clientFile = repository.getCheckoutFile(
					getClientName(), 
					path, 
					getUserName()!=null?getUserName():repository.getUserName(), 
					getPassword()!=null?getPassword():repository.getPassword());
			
			// A depot path with no client file makes the whole collection fail.
			if (clientFile == null)
				throw new QuickbuildException("Can not get corresponding client path for depot path: " + path);
			
			if (action.equals("add") || action.equals("branch") || action.equals("move/add")) {
				change.getAddPaths().add(path);
				// Dropping the first character of //depot/a.c gives /depot/a.c, which File places
				// under changeStoreDir as depot/a.c; PerforceLocalChange.getStoredFile rebuilds
				// the same location.
				FileUtils.copyFile(clientFile, new File(changeStoreDir, path.substring(1)));
			} else if (action.equals("delete") || action.equals("move/delete")) {
				change.getDeletePaths().add(path);
			} else if (action.equals("edit") || action.equals("integrate")) {
				change.getModifyPaths().add(path);
				FileUtils.copyFile(clientFile, new File(changeStoreDir, path.substring(1)));
			} else {
				Context.getLogger().warn("Unrecognized action: " + action);
			}
		}
		return change;
	}
	
	@ScriptApi
	public PerforceRepository getRepository() {
		return repository;
	}

	/**
	 * Splits on spaces, tabs, newlines and commas: '123, default\n456' gives {123, default, 456}.
	 * Null gives an empty set, meaning no filter.
	 */
	private Set<String> getVerifyChangeNumbers() {
		if (getChangeNumbers() != null)
			return new HashSet<String>(StringUtils.splitAndTrim(getChangeNumbers(), " \t\n,"));
		else
			return new HashSet<String>();
	}
}

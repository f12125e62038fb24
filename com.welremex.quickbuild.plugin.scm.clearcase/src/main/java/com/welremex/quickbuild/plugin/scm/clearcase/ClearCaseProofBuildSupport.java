/*
 * Collects changes that are not yet checked in from a user's local ClearCase view so they can be
 * sent to a proof build, and can check them in once the build finishes. getLocalChange asks
 * cleartool whether the local view is dynamic; for a snapshot view it may update the view first.
 * It then lists checkouts across the mounted VOBs or the config-spec load paths and sorts them
 * into add, delete and modify paths. It rejects unreserved checkouts that still need a merge and
 * copies the changed files into the change store directory. buildFinished evaluates the checkin
 * condition, lists the checkouts again and checks them in, in batches sized to fit the command
 * line. Subclasses supply the repository through getRepository.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.util.Triple;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.Validate;
import org.hibernate.validator.constraints.NotEmpty;

@ScriptApi("Proof build support object for ClearCase repository.")
public abstract class ClearCaseProofBuildSupport extends ProofBuildSupport<LocalChange> { 
	
	/**
	 * Prefix written by the lsco -fmt string in getLocalChange at the start of each checkout
	 * record, so record lines can be told apart from the comment lines printed after them.
	 */
	private static final String CHECKOUT_RECORD_PREFIX = "qb-cc-pf:";
	
	private String localViewRoot;
	
	/**
	 * Script expression evaluated in getLocalChange, for snapshot views only. Its result is
	 * unboxed as a Boolean, so it must yield a non-null boolean; the default true updates the view
	 * every time.
	 */
	private String updateCondition = "true";
	
	/**
	 * Script expression evaluated in buildFinished and unboxed the same way; the default checks in
	 * only after a successful build.
	 */
	private String checkinCondition = "build.successful";
	
	private String checkinComment;
	
	/**
	 * Added to every checkin command as an argument line; null adds no extra options at all.
	 */
	private String checkinOptions = "-identical";

    @Editable(order=100, name="Local View Root Directory", description="Specify the absolute path to the view root " +
            "directory at user's desktop. Changes that have not been checked in will be collected from the local " +
            "view and send to build grid to run a proof build.")
    @NotEmpty
    @ScriptApi("Get absolute path to local view root directory at user's desktop.")
    @Scriptable
	public String getLocalViewRoot() {
		return localViewRoot;
	}

	public void setLocalViewRoot(String localViewDir) {
		this.localViewRoot = localViewDir;
	}

	@Editable(order=200, description="If local view path specified above points to " +
			"a snapshot view, you may specify the condition to update the view. If "
			+ "this condition is satisfied, the snapshot view will be updated before "
			+ "local change is collected. Updating view will make the proof build more "
			+ "accurate and it is recommended that you set this condition to <b>true</b>."
			+ "<br><strong>NOTE: </strong> "
			+ "This option will be ignored if you've specified a dynamic view.")
	@Expressions({"always update", "true", "do not update", "false"})
	@NotEmpty
	@ScriptApi("Get the condition to update local view.")
    @Scriptable
	public String getUpdateCondition() {
		return updateCondition;
	}

	public void setUpdateCondition(String updateCondition) {
		this.updateCondition = updateCondition;
	}

	@Editable(order=300, description="Specify the condition to checkin local change. "
			+ "If this condition is satisfied, change in the local view will be checked "
			+ "in after the build finishes.")
	@Expressions({"checkin only when build is successful", "build.successful", 
				"always checkin", "true", "do not checkin", "false"})
	@NotEmpty
	@ScriptApi("Get the condition to checkin local change after proof build finishes.")
    @Scriptable
	public String getCheckinCondition() {
		return checkinCondition;
	}

	public void setCheckinCondition(String promoteCondition) {
		this.checkinCondition = promoteCondition;
	}

	@Editable(order=400, description="Specify the comment when checkin the local "
			+ "change. This property only takes effect if the checkin condition "
			+ "specified above is satisfied.")
	@Multiline
	@ScriptApi("Get checkin comment of local change. Null if not specified.")
    @Scriptable
	public String getCheckinComment() {
		return checkinComment;
	}

	public void setCheckinComment(String promoteComment) {
		this.checkinComment = promoteComment;
	}

	@Editable(order=500, description="Specify options to cleartool \"checkin\" "
			+ "sub command when checkin the local change. This property only "
			+ "takes effect if the checkin condition specified above is "
			+ "satisfied.")
	@ScriptApi("Get additional checkin options. Null if not specified.")
    @Scriptable
	public String getCheckinOptions() {
		return checkinOptions;
	}

	public void setCheckinOptions(String promoteOptions) {
		this.checkinOptions = promoteOptions;
	}

	@ScriptApi("Get repository object.")
	public abstract ClearCaseRepository getRepository();
	
	/**
	 * Runs cleartool lsvob and keeps the second whitespace-separated token of every line that
	 * starts with *. For example, a line "* /vob1 ..." yields /vob1. Callers drop that token's
	 * first character so each path is relative to the view directory.
	 */
	private Set<String> getMountedVobs() {
		final Set<String> mountedVobs = new HashSet<>();
		
		Commandline cmdline = getRepository().buildCleartoolCmd("lsvob");
		cmdline.execute(new LineConsumer() {

            @Override
            public void consume(String line) {
            	Context.getLogger().debug(line);
                if (line.startsWith("*")) 
                	mountedVobs.add(StringUtils.split(line)[1]);
            }
            
        }, new LineConsumer.WarnLogger()).checkReturnCode();
		
		return mountedVobs;
	}

	@Override
	public void buildFinished() {
		// Any result other than true skips the checkin entirely. A null result fails on unboxing,
		// and a non-Boolean result fails on the cast.
		Boolean isCheckin = (Boolean) Quickbuild.getInstance(ScriptEngine.class).
				evaluate(getCheckinCondition(), Context.buildEvalContext(getRepository(), null));
		
		if (isCheckin) {
			Context.getLogger().info("Checkin local change...");
			
			// The %En\n format prints only each checked-out element's path, one per line, so every
			// output line is a single path.
			Commandline cmdline = getRepository().buildCleartoolCmd("lsco").addArgLine("-cview -all -fmt").
					addArgValue("%En\n");
			
			// A dynamic view is scanned across all mounted VOBs, and a snapshot view only across
			// the load paths in its config spec. substring(1) drops the leading separator, so each
			// path is relative to the local view directory, where the command runs.
			if (isDynamicView()) {
				for (String vob: getMountedVobs())
					cmdline.addArgValue(vob.substring(1));
			} else {
				for (String vob: getRepository().getLoadPaths(getLocalViewCfgSpec())) 
					cmdline.addArgValue(vob.substring(1));
			}
			
			final List<String> checkoutPaths = new LinkedList<>();
			cmdline.execute(getLocalViewDir(), new LineConsumer() {
	            @Override
	            public void consume(String line) {
	            	Context.getLogger().debug(line);
	            	// Trailing dots are removed, and absolute paths under the local view become
	            	// relative. A blank result fails Validate, and substring(1) then drops the
	            	// first character, which the code expects to be a separator.
	            	line = StringUtils.stripEnd(line, ".");
	            	if (line.startsWith(getLocalViewDir().getAbsolutePath())) 
	            		line = FileUtils.getRelativePath(line, getLocalViewDir().getAbsolutePath());
	            	
	            	Validate.isTrue(StringUtils.isNotBlank(line));
	            	checkoutPaths.add(line.substring(1));
	            }
	        }, new LineConsumer.WarnLogger()).checkReturnCode();
			
			// Paths are packed into one checkin command until the next path would overflow the
			// command line. At that point the full command runs and a fresh one starts with that
			// path. For example, with room for two paths, a, b and c run as "checkin a b" inside
			// the loop and "checkin c" after it.
			cmdline = buildCheckinCmd();
			// Becomes true only once a path has been added, so nothing runs when no checkouts were
			// listed.
			boolean pathAppended = false;
			for (String path: checkoutPaths) {
				if (!cmdline.willOverflow(path)) {
					cmdline.addArgValue(path);
					pathAppended = true;
				} else {
					cmdline.execute(getLocalViewDir(), new LineConsumer.DebugLogger(), 
							new LineConsumer.WarnLogger()).checkReturnCode();
					cmdline = buildCheckinCmd();
					cmdline.addArgValue(path);
					pathAppended = true;
				}
			}
			
			// Runs the final, partly filled batch; earlier full batches already ran inside the
			// loop.
			if (pathAppended) {
				cmdline.execute(getLocalViewDir(), new LineConsumer.DebugLogger(), 
						new LineConsumer.WarnLogger()).checkReturnCode();
			}
		}
	}
	
	/**
	 * Builds the start of each checkin batch: -comment with the configured text, or -ncomment when
	 * no comment is set, followed by the checkinOptions split as an argument line.
	 */
	private Commandline buildCheckinCmd() {
		Commandline cmdline = getRepository().buildCleartoolCmd("checkin");
		if (getCheckinComment() != null)
			cmdline.addArgValue("-comment").addArgValue(getCheckinComment());
		else
			cmdline.addArgValue("-ncomment");
		if (getCheckinOptions() != null)
			cmdline.addArgLine(getCheckinOptions());
		
		return cmdline;
	}

	/**
	 * Resolves the repository path against the repository view's root directory, not the user's
	 * local view.
	 */
	@Override
	public File getCheckoutFile(String repositoryPath) {
		return new File(getRepository().getView().getRootDir(), repositoryPath);
	}

	/**
	 * Normalizes the configured root without a trailing separator and upper-cases its first
	 * character, so c:\views\mine\ becomes C:\views\mine. Every prefix check and relative-path
	 * step against cleartool output uses this form. An empty root throws here because substring(0,
	 * 1) needs at least one character.
	 */
	private File getLocalViewDir() {
		String normalized = FilenameUtils.normalizeNoEndSeparator(getLocalViewRoot());
		normalized = normalized.substring(0, 1).toUpperCase() + normalized.substring(1);
		return new File(normalized);
	}

	/**
	 * Returns the local view's config spec, collected from cleartool catcs run inside that view
	 * with a newline after every line. Callers pass it to getLoadPaths.
	 */
	private String getLocalViewCfgSpec() {
		Commandline cmdline = getRepository().buildCleartoolCmd("catcs");
		final StringBuffer buffer = new StringBuffer();
		
		cmdline.execute(getLocalViewDir(), new LineConsumer() {
            @Override
            public void consume(String line) {
            	Context.getLogger().debug(line);
                buffer.append(line+"\n");
            }
        }, new LineConsumer.WarnLogger()).checkReturnCode();
		
		return buffer.toString();
	}
	
	/**
	 * A one-element array serves as a mutable holder the anonymous consumer can write to. The view
	 * counts as dynamic when any line of lsview -cview, run in the local view, starts with *;
	 * otherwise it is treated as a snapshot view.
	 */
	private boolean isDynamicView() {
		Commandline cmdline = getRepository().buildCleartoolCmd("lsview");
		cmdline.addArgValue("-cview");
		
		final boolean[] isDynamic = new boolean[]{false};
		cmdline.execute(getLocalViewDir(), new LineConsumer() {
            @Override
            public void consume(String line) {
            	Context.getLogger().debug(line);
                if (line.startsWith("*")) isDynamic[0] = true;
            }
        }, new LineConsumer.WarnLogger()).checkReturnCode();
		
		return isDynamic[0];
	}
		
	@Override
	public LocalChange getLocalChange(File changeStoreDir) {
		// The view type decides both whether an update may run and which paths the lsco scan below
		// covers.
		boolean isDynamicView = isDynamicView();
		
		if (!isDynamicView) {
			Boolean isUpdate = (Boolean) Quickbuild.getInstance(ScriptEngine.class).
					evaluate(getUpdateCondition(), Context.buildEvalContext(getRepository(), null));
			if (isUpdate) {
				Context.getLogger().info("Updating local view...");

				// Leftover .updt files in the view root are deleted before cleartool update runs.
				for (File file: getLocalViewDir().listFiles()) {
					if (file.getName().endsWith(".updt"))
						FileUtils.deleteFile(file);
				}
				
				Commandline cmdline = getRepository().buildCleartoolCmd("update");
				// Standard output is discarded. On standard error, only lines starting with "Log
				// has been written to" are logged at debug level; every other line is logged as an
				// error.
				cmdline.execute(getLocalViewDir(), new LineConsumer.NoOp(), 
						new LineConsumer() {
					
					@Override
					public void consume(String line) {
						if (line.startsWith("Log has been written to"))
							Context.getLogger().debug(line);
						else
							Context.getLogger().error(line);
					}
				    }).checkReturnCode();
			}
		}

		Commandline cmdline = getRepository().buildCleartoolCmd("lsco");
		cmdline.createArgument().setLine("-cview -all -fmt");
		// Each record is the prefix followed by three comma-separated fields, which the consumer
		// reads as path, version and type. The checkout comment follows on later lines.
		cmdline.createArgument().setValue(CHECKOUT_RECORD_PREFIX + "%En,%PVn,%Rf\n%c");

		if (isDynamicView) {
			for (String vob: getMountedVobs())
				cmdline.createArgument().setValue(vob.substring(1));
		} else {
			for (String subpath: getRepository().getLoadPaths(getLocalViewCfgSpec())) 
				cmdline.createArgument().setValue(subpath.substring(1));
		}
		
		// One-element arrays and collections let the consumer keep state across lines. It tracks
		// the current record's path, all parsed checkouts, and the element names added or removed
		// under that record that are still waiting to be written out.
		final String[] checkoutPath = new String[]{null};
		final List<Triple<String, String, String>> checkouts = new LinkedList<>();
		final Set<String> adds = new HashSet<>();
		final Set<String> deletes = new HashSet<>();
		final LocalChange change = new LocalChange();
		
		cmdline.execute(getLocalViewDir(), new LineConsumer() {
            @Override
            public void consume(String line) {
                Context.getLogger().debug(line);
                
                // A new record first writes out the names gathered for the previous checkout, each
                // joined to that checkout's path. For example, previous path vob1/dir with the
                // added name x.c gives the add path vob1/dir/x.c.
                if (line.startsWith(CHECKOUT_RECORD_PREFIX)) {
                	if (!adds.isEmpty() || !deletes.isEmpty()) {
                		Validate.notNull(checkoutPath[0]);

                		for (String add: adds) 
                			change.getAddPaths().add(checkoutPath[0] + "/" + add);
                		for (String delete: deletes)
                			change.getDeletePaths().add(checkoutPath[0] + "/" + delete);
                		
                		adds.clear();
                		deletes.clear();
                	}
                	
                    // Fields are split from the right, so commas inside the path survive. For
                    // example, vob1/dir/a,b.c,/main/2,reserved gives type reserved, version
                    // /main/2 and path vob1/dir/a,b.c.
                    String record = line.substring(CHECKOUT_RECORD_PREFIX.length()).replace('\\', '/');
                    
                    String checkoutType = StringUtils.substringAfterLast(record, ",");
                    
                    String tempStr = StringUtils.substringBeforeLast(record, ",");
                    checkoutPath[0] = StringUtils.substringBeforeLast(tempStr, ",");
                    // Trailing . and / characters are removed, and a path under the local view
                    // root is made relative to it. A blank result fails Validate.
                    checkoutPath[0] = StringUtils.stripEnd(checkoutPath[0], "./");
                    if (checkoutPath[0].startsWith(getLocalViewDir().getAbsolutePath().replace('\\', '/'))) {
                    	checkoutPath[0] = FileUtils.getRelativePath(checkoutPath[0], getLocalViewDir().getAbsolutePath());
                    } else {
                    	checkoutPath[0] = StringUtils.stripEnd(checkoutPath[0], "/");
                    }
                    
                    Validate.isTrue(StringUtils.isNotBlank(checkoutPath[0]));
                    
                    String checkoutVersion = StringUtils.substringAfterLast(tempStr, ",");                    
                    checkouts.add(new Triple<String, String, String>(
                    		checkoutPath[0], checkoutVersion, checkoutType));
                } else if (line.startsWith("Added file element ") || line.startsWith("Added directory element ")) {
                	String elementName = StringUtils.substringBeforeLast(StringUtils.substringAfter(line, "\""), "\"");
                	adds.add(elementName);
                	deletes.remove(elementName);
                } else if (line.startsWith("Removed file element ") || line.startsWith("Removed directory element ")
                		|| line.startsWith("Uncataloged file element ") || line.startsWith("Uncataloged directory element ")) {
                	String elementName = StringUtils.substringBeforeLast(StringUtils.substringAfter(line, "\""), "\"");
                	deletes.add(elementName);
                	adds.remove(elementName);
                }
            }
        }, new LineConsumer.WarnLogger()).checkReturnCode();
		
		
		// Writes out the names gathered after the final record, because no later record line
		// arrives to trigger it.
		if (!adds.isEmpty() || !deletes.isEmpty()) {
    		Validate.notNull(checkoutPath[0]);
    		
    		for (String add: adds) 
    			change.getAddPaths().add(checkoutPath[0] + "/" + add);
    		for (String delete: deletes)
    			change.getDeletePaths().add(checkoutPath[0] + "/" + delete);
    	}
		
		List<String> needMerges = new LinkedList<>();
		for (Triple<String, String, String> checkout: checkouts) {
			String path = checkout.getFirst();
			final String checkoutVersion = checkout.getSecond();
			String checkoutType = checkout.getThird();

			// Only unreserved checkouts are checked with lsvtree -s -merge. A version line that is
			// a later version on the same branch as the checkout's predecessor sets merged to
			// false. A following "  -> branch/CHECKEDOUT" line under such a version sets it back
			// to true. For example, with predecessor /main/3, a line "a.c@@/main/4" gives false,
			// and "  -> /main/CHECKEDOUT" after it gives true. merged stays null when no later
			// version appears, so the element is not flagged.
			if (checkoutType.equals("unreserved")) {
				cmdline = getRepository().buildCleartoolCmd("lsvtree").addArgLine("-s -merge").addArgValue(path.substring(1));

				final Boolean[] merged = new Boolean[]{null};
				final String[] version = new String[]{null};
				cmdline.execute(getLocalViewDir(), new LineConsumer() {
		            @Override
		            public void consume(String line) {
		            	Context.getLogger().debug(line);
		                line = line.replace('\\', '/');
		                
		                if (line.startsWith("  -> ")) {
		                	if (isSuccessorVersion(version[0], checkoutVersion)) {
		                		if (line.substring("  -> ".length()).equals(
		                				StringUtils.substringBeforeLast(checkoutVersion, "/") + "/CHECKEDOUT")) {
		                			merged[0] = true;
		                		}
		                	}
		                } else {
		                	version[0] = StringUtils.substringAfterLast(line, "@@");
		                	if (isSuccessorVersion(version[0], checkoutVersion))
		                		merged[0] = false;
		                }
		            }
		        }, new LineConsumer.WarnLogger()).checkReturnCode();

				if (merged[0] != null && !merged[0])
					needMerges.add(path);
			}

			// Checkouts that are not already counted as added or deleted count as modified only if
			// they are regular files in the local view, so checked-out directories are left out.
			if (!change.getAddPaths().contains(path) && !change.getDeletePaths().contains(path)) {
				if (new File(getLocalViewDir(), path).isFile())
					change.getModifyPaths().add(path);
			}
		}
		
		// Any unmerged unreserved checkout aborts collection before anything is copied. The
		// message lists every such path, separated by commas.
		if (needMerges.size() != 0) {
			throw new QuickbuildException("Below elements have new version on the checkout branch. "
					+ "Please merge them first:\n" + StringUtils.join(needMerges, ","));
		}
		
		// Added directories are recreated empty and added files are copied into changeStoreDir
		// under the same relative path; modified files are copied the same way. Deleted paths are
		// only recorded in the returned change.
		for (String path: change.getAddPaths()) {
			File file = new File(getLocalViewDir(), path);
			File storedFile = new File(changeStoreDir, path);
			if (file.isDirectory()) {
				FileUtils.createDir(storedFile);
			} else {
				FileUtils.copyFile(file, storedFile);
			}
		}
		
		for (String path: change.getModifyPaths()) {
			File file = new File(getLocalViewDir(), path);
			File storedFile = new File(changeStoreDir, path);
			FileUtils.copyFile(file, storedFile);
		}
		return change;
	}
	
	/**
	 * Returns true only when both versions share the branch part before the last / and both final
	 * segments are numeric, with the successor's number larger. For example, /main/5 against
	 * /main/3 gives true, while /main/dev/5 against /main/3, or any non-numeric segment such as
	 * LATEST, gives false.
	 */
	private boolean isSuccessorVersion(String successor, String predecessor) {
		if (!StringUtils.substringBeforeLast(successor, "/").equals(
				StringUtils.substringBeforeLast(predecessor, "/"))) {
			return false;
		} else {
			String successorVersionOnBranch = StringUtils.substringAfterLast(successor, "/");
			String predecessorVersionOnBranch = StringUtils.substringAfterLast(predecessor, "/");
			if (StringUtils.isNumeric(successorVersionOnBranch) && StringUtils.isNumeric(predecessorVersionOnBranch))
				return Long.parseLong(successorVersionOnBranch) > Long.parseLong(predecessorVersionOnBranch);
			else
				return false;
		}
	}
	
}

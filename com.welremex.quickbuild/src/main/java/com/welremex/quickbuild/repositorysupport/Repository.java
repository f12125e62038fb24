/*
 * Defines the abstract base for a source repository bound to a build: subclasses supply
 * head-revision lookup, checkout, labeling, quiet checks and change listing, and the base class
 * decides the order in which they run. Per-build state (revision, checkout flag, record flag,
 * custom data) lives in a RepositoryRuntime that is stored in the build's runtime map under the
 * repository name. Runtime-backed accessors therefore need setBuild first. Checkout pins a
 * revision through takeSnapshot, which waits out the quiet period and asks for the head revision,
 * then reverts any applied proof-build local change before checking out. Changes are computed
 * lazily against the change-base build and cached, or read from the server service when this is
 * not the backend running that build. fromDOM and the private migrateN methods turn stored
 * documents into instances.
 */
package com.welremex.quickbuild.repositorysupport;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ImplementationProvider;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Name;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.dependency.QuickbuildRepository;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.migration.MigrationListener;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.setting.repository.usermapping.SameNameMapping;
import com.welremex.quickbuild.setting.repository.usermapping.UserMapping;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.web.component.editor.EditorHelper;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.wicket.request.cycle.RequestCycle;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson uses the name property as the object id. The editor's list of concrete types comes from
 * the static getImplementations method.
 */
@ScriptApi
@ImplementationProvider(method="getImplementations")
@JsonIdentityInfo(
		generator=ObjectIdGenerators.PropertyGenerator.class,   
		property="name")
@SuppressWarnings("unchecked")
public abstract class Repository<T extends Revision> extends TypeInstance {
	
	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(Repository.class);
	
	/**
	 * Both directory names are resolved under the configuration's workspace directory.
	 * revert_change/<repository name> holds an "info" file and a "store" directory, and its mere
	 * existence is what isLocalChangeApplied tests.
	 */
	public static final String LOCAL_CHANGE_DIR = "local_change";
	
	public static final String REVERT_CHANGE_DIR = "revert_change";
	
	private String name;
	
	private String description;
	
	/**
	 * Defaults to true. migrate4 writes the same value into older documents that lack the element.
	 */
	private boolean inheritable = true;
	
	/**
	 * In seconds; 0 makes takeSnapshot skip waiting entirely.
	 */
	private int quietPeriod;
	
	/**
	 * getUserName delegates to this mapping and passes this repository along.
	 */
	private UserMapping userMapping = new SameNameMapping();
	
	/**
	 * Cached change list, kept out of XStream and JSON output. Null means "not yet computed or
	 * read", which is the only case in which getChanges(boolean) does any work.
	 */
	@XStreamOmitField
	@JsonIgnore
	private List<Changeset> changes;

	@XStreamOmitField
	@JsonIgnore
	private boolean changesRecorded;
	
	/**
	 * Set to true whenever the revision, the checkout flag or the computed changes are assigned.
	 * Nothing in this class clears it; callers reset it through setDirty.
	 */
	@XStreamOmitField
	@JsonIgnore
	private boolean dirty;
	
	/**
	 * Excluded from XStream and JSON. Java serialization instead goes through writeReplace, which
	 * stores the build and the name.
	 */
	@XStreamOmitField
	@JsonIgnore
	private Build build;
	
	@Editable(order=20)
	@NotEmpty
	@Name
	@ScriptApi("Get name of the repository.")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order=25)
	public String getType(){
		// Derived from the runtime class, so it has no setter and is not stored.
		return EditorHelper.getName(getClass());
	}
	
	@Editable(order=30)
	@Multiline
	@ScriptApi("Get description of the repository.")
	@Scriptable
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Editable(order=35)
	public boolean isInheritable() {
		return inheritable;
	}

	public void setInheritable(boolean inheritable) {
		this.inheritable = inheritable;
	}

	@Editable(order=40, description="Number of seconds current repository should be quiet"
			+ " (without checkins) before QuickBuild decides to check out the code from this "
			+ "repository for a build. This is used to avoid checking out code in the middle "
			+ "of some other checkins. Set it as <b>0</b> if you do not want to use quiet period.")
	@ScriptApi("Get quiet period of the repository. 0 will be returned if quiet period is disabled.")
	@Advanced
	public int getQuietPeriod() {
		return quietPeriod;
	}

	public void setQuietPeriod(int quietPeriod) {
		this.quietPeriod = quietPeriod;
	}

	@Editable(order=50, description="Specify how to map committer name in this repository to "
			+ "QuickBuild user in order to associate SCM changesets with QuickBuild users.")
	@NotNull
	@ScriptApi("Get user mapping script.")
	@Advanced
	public UserMapping getUserMapping() {
		return userMapping;
	}

	public void setUserMapping(UserMapping userMapping) {
		this.userMapping = userMapping;
	}

	@ScriptApi("Get internal revision of the repository. Depending on the repository "
			+ "type, this maybe a changelist number, a transaction number of a timestamp. "
			+ "The revision stands for a snapshot of the repository.")
	public T getRevision() {
		// Reads the per-build runtime, so it stays null until takeSnapshot or setRevision runs for
		// the current build.
		return (T) getRuntime().getRevision();
	}
	
	@ScriptApi("Set revision of this repository.")
	public final void setRevision(T revision) {
		// Revision info comes from the subclass hook getRevisionInfo, which returns null by
		// default. A null revision also clears the info, so stale info never outlives its
		// revision.
		getRuntime().setRevision(revision);
		if (revision != null)
			getRuntime().setRevisionInfo(this.getRevisionInfo(revision));
		else
			getRuntime().setRevisionInfo(null);
		
		dirty = true;
	}
	
	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public abstract File getDestDir();
	
	/**
	 * Hook for subclasses that can describe a revision; the result is stored alongside it in the
	 * runtime.
	 */
	protected RevisionInfo getRevisionInfo(T revision) {
		return null;
	}

	public void label(String label, String comment) {
		// Taking the snapshot first ensures the label goes on a concrete revision even when none
		// was pinned yet.
		takeSnapshot();
		Context.getLogger().info("Creating label '" + label + "' on repository '" + getName() + "'...");
		labelOnRevision(getRevision(), label, comment);
	}

	public void checkout() {
		// The flag is set before anything else, so it stays true even if the snapshot or the
		// checkout below throws.
		setCheckout(true);

		takeSnapshot();
		Context.getLogger().info("Checking out revision '" + getRuntime().getRevision() 
				+ "' of repository '" + getName() + "'...");

		// A leftover proof-build local change is undone first, so the checkout does not start from
		// locally patched files.
		if (isLocalChangeApplied())
			revertLocalChange();
		
		checkoutByRevision(getRevision());
		
		// Called only to fill the change cache while the base build is at hand; the returned list
		// is ignored.
		if (Context.getConfiguration().isRecordSCMChanges()) 
			getChanges();
	}
	
	public void commit(String comment) {
		throw new UnsupportedOperationException();
	}
	
	public void switchToHead() {
		throw new UnsupportedOperationException();
	}

	protected boolean isLocalChangeApplied() {
		File revertChangeDir = new File(Context.getConfiguration().getWorkspaceDir(), REVERT_CHANGE_DIR + "/" + getName());
		return revertChangeDir.exists();
	}
	
	protected void revertLocalChange() {
		File revertChangeDir = new File(Context.getConfiguration().getWorkspaceDir(), REVERT_CHANGE_DIR + "/" + getName());
		try {
			// A null support object throws into the catch block below, which cleans the whole
			// workspace.
			ProofBuildSupport<?> proofBuildSupport = getProofBuildSupport();
			if (proofBuildSupport == null)
				throw new QuickbuildException("Unable to revert local change since proof build support is disabled.");
			
			Context.getLogger().info("Reverting local change for repository '{}'...", getName());

			File infoFile = new File(revertChangeDir, "info");
			// The info file describes which paths the local change added, deleted and modified.
			// Original copies of those paths are kept under "store".
			LocalChange change = BeanUtils.readFile(infoFile, null, LocalChange.class);
			
			File storeDir = new File(revertChangeDir, "store");
			
			// Sorting and then reversing lists a child path such as a/b before its parent a,
			// assuming parents sort first. Children are therefore removed before the directories
			// that hold them.
			FileUtils.sortPaths(change.getDeletePaths());
			Collections.reverse(change.getDeletePaths());
			
			// Delete paths of the local change are removed here; each path is mapped to a checkout
			// file, and missing targets are skipped.
			for (String deletePath: change.getDeletePaths()) {
				File deleteTarget = proofBuildSupport.getCheckoutFile(deletePath);
				if (deleteTarget != null && deleteTarget.exists()) {
					if (deleteTarget.isFile())
						FileUtils.deleteFile(deleteTarget);
					else
						FileUtils.deleteDir(deleteTarget);
				}
			}
			
			// Ascending order recreates parent directories before the files inside them.
			FileUtils.sortPaths(change.getAddPaths());
			for (String addPath: change.getAddPaths()) {
				File addTarget = proofBuildSupport.getCheckoutFile(addPath);
				// Only paths that are now missing are restored. Directories are recreated empty
				// and files are copied from the store.
				if (addTarget != null && !addTarget.exists()) {
					File fileToAdd = change.getStoredFile(storeDir, addPath);
					if (fileToAdd.isDirectory())
						FileUtils.createDir(addTarget);
					else
						FileUtils.copyFile(fileToAdd, addTarget, false, true);
				}
			}
			
			// Only existing regular files are replaced by their stored copy; directories and
			// missing targets are left alone.
			for (String modifyPath: change.getModifyPaths()) {
				File modifyTarget = proofBuildSupport.getCheckoutFile(modifyPath);
				if (modifyTarget != null && modifyTarget.exists() && modifyTarget.isFile()) {
					FileUtils.deleteFile(modifyTarget);
					FileUtils.copyFile(change.getStoredFile(storeDir, modifyPath), modifyTarget, false, true);
				}
			}
			// Removing the marker directory makes isLocalChangeApplied return false afterwards.
			FileUtils.deleteDir(revertChangeDir);
		} catch (Exception e) {
			// Any failure, including missing proof build support, is only logged. Cleaning the
			// workspace also removes the marker directory, since it lives inside the workspace,
			// and the checkout then starts from an empty workspace.
			Context.getLogger().warn("Error while reverting local change.", e);
			Context.getLogger().warn("Cleaning the workspace to make sure the checkout operation is not affected "
					+ "by above error.");
			FileUtils.cleanDir(Context.getConfiguration().getWorkspaceDir());
		}
	}

	@ScriptApi("Whether or not this repository have been used for checkout.")
	public boolean isCheckout() {
		return getRuntime().isCheckout();
	}

	public void setCheckout(boolean checkout) {
		getRuntime().setCheckout(checkout);
		dirty = true;
	}

	/**
	 * Returns the pinned revision unchanged if one exists. Otherwise it waits for quiet, fetches
	 * the head revision and pins it, so repeated calls within one build return the same revision.
	 */
	public T takeSnapshot() {
		T revision = getRevision();
		if (revision == null) {
			Context.getLogger().info("Taking snapshot of repository '" + getName() + "'...");

			if (getQuietPeriod() != 0) {
				// The 1000L literal promotes the multiplication to long. For example, a quiet
				// period of 60 gives a window starting 60000 ms ago. Each failed isQuietSince
				// check sleeps another 60 s and slides the window forward before asking again,
				// with no upper limit on the number of rounds.
				Date quietSince = new Date(System.currentTimeMillis() - getQuietPeriod() * 1000L);
				while (!isQuietSince(quietSince)) {
					Context.getLogger().info("Repository '" + getName() + "' not quiet, waiting...");
					try {
						Thread.sleep(getQuietPeriod() * 1000L);
					} catch (InterruptedException e) {
						// An interrupt ends the wait by turning into an unchecked exception, so no
						// revision is pinned.
						throw new RuntimeException(e);
					}
					quietSince = new Date(System.currentTimeMillis() - getQuietPeriod() * 1000L);
				}
			}

			Context.getLogger().info("Determining head revision for repository: " + getName());

			revision = getHeadRevision();
			// setRevision also stores the revision info and marks the repository dirty.
			setRevision(revision);
		}
		
		return revision;
	}
	
	@ScriptApi("Whether or not the repository is changed since last build.")
	public boolean isChanged() {
		// True whenever no base revision can be found: no change base, repository missing or
		// reconfigured there, or no revision set there. Otherwise it is true only if the (possibly
		// just computed) change list is non-empty.
		return (getBaseRevision() == null || !getChanges().isEmpty());
	}
	
	@ScriptApi("Whether or not specified path patterns are changed in the repository. "
			+ "Path patterns will be used to match paths displayed in the change set. "
			+ "Path patterns specified here should not be null.<br>"
			+ "Refer to <a href=\"$docroot/File+Pattern+Reference\">the file patterns "
			+ "reference</a> for details of the path patterns.")
	public boolean isChanged(String pathPatterns) {
		// Without a change base every pattern counts as changed. Unlike isChanged(), a base build
		// whose revision is missing falls through to the pattern match.
		if (getBuild().getChangeBase() == null) {
			return true;
		}
		// The patterns are parsed once into pattern/flag pairs, then tested against each
		// modification path. The first match returns true.
		List<Pair<String, Boolean>> parsed = FileUtils.parsePathPatterns(pathPatterns);
		for (Changeset change : getChanges()) {
			for (Modification modification : change.getModifications()) {
				if (FileUtils.matches(modification.getPath(), parsed))
					return true;
			}
		}
		return false;
	}
	
	@ScriptApi("Get current changes in the repository. Changes are sorted "
			+ "with latest change being the first element.")
	public List<Changeset> getChanges() {
		return getChanges(true);
	}
	
	@ScriptApi("Get current changes in the repository without external changes. "
			+ "Changes are sorted with latest change being the first element.")
	public List<Changeset> getChangesWithoutExternals() {
		// A changeset id containing ':' is treated as an external change and left out.
		List<Changeset> changes = new ArrayList<>();
		for (Changeset each: getChanges()) {
			if (!each.getId().contains(":"))
				changes.add(each);
		}
		return changes;
	}

	/**
	 * With retrieve=false on the backend for the running build, an uncached list is returned as
	 * null rather than computed. In every other context the list is read from the server service
	 * for this build and repository name. Either result is cached in the field.
	 */
	public List<Changeset> getChanges(boolean retrieve) {
		if (changes == null) {
			// Changes are computed locally only when this process is the backend and the
			// repository's build is the build of the current context.
			if (Context.isBackend() && ObjectUtils.equals(getBuild().getId(), Context.get().getId())) {
				if (retrieve) {
					// The field is used directly here; getBuild() on the line above has already
					// proven it non-null.
					Build baseBuild = build.getChangeBase();
					if (baseBuild == null) {
						Context.getLogger().warn("Base build not exist to calculate change sets.");
						// An empty list is cached when there is no base build, so later calls do
						// not retry and warn again.
						changes = new ArrayList<>();
						dirty = true;
					} else {
						changes = getChangesSince(baseBuild);
						dirty = true;
					}
				}
			} else {
				changes = Quickbuild.getServerService().readChanges(getBuild().getId(), getName());
			}
		}
		return changes;
	}

	public void setChanges(List<Changeset> changes) {
		this.changes = changes;
	}

	public boolean isChangesRecorded() {
		return changesRecorded;
	}

	public void setChangesRecorded(boolean changesRecorded) {
		this.changesRecorded = changesRecorded;
	}

	public boolean isRecordChanges() {
		// The runtime holds a nullable Boolean; unset is reported as false.
		Boolean recordChanges = getRuntime().getRecordChanges();
		if (recordChanges != null)
			return recordChanges;
		else
			return false;
	}

	public void setRecordChanges(boolean recordChanges) {
		getRuntime().setRecordChanges(recordChanges);
	}

	/**
	 * Looks up the repository of the same name in the given build. It returns null if the
	 * repository is absent or if its unproxied class differs, meaning the repository was
	 * reconfigured to another type. A proxy of the same class still counts as a match.
	 */
	public T getRevision(Build build) {
		Repository<?> repository = build.getRepository(getName());
		
		if (repository == null) { 
			Context.getLogger().warn("Can not find repository '" + getName() + "' in build '" 
					+ build.getVersion() + "', revision returned as null.");
			return null;
		} else if (ClassUtils.unproxy(getClass()) != ClassUtils.unproxy(repository.getClass()))  {
			Context.getLogger().warn("Repository '" + getName() + "' has been reconfigured since build '" 
					+ build.getVersion() + "', revision returned as null.");
			return null;
		}

		// May still be null. That is only warned about, and callers such as getChangesSince must
		// handle it.
		T revision = (T) repository.getRevision();
		
		if (revision == null) {
			Context.getLogger().warn("Repository '" + getName() + "' in build '" + build.getVersion()
					+ "' does not have revision set.");
		}
		
		return revision;
	}

	/**
	 * Performs the same lookup and class checks as getRevision(Build), but returns the other
	 * build's runtime custom data for amendChanges.
	 */
	private Object getCustomData(Build build) {
		Repository<?> repository = build.getRepository(getName());
		
		if (repository == null) { 
			Context.getLogger().warn("Can not find repository '" + getName() + "' in build '" 
					+ build.getVersion() + "', external info returned as null.");
			return null;
		} else if (ClassUtils.unproxy(getClass()) != ClassUtils.unproxy(repository.getClass()))  {
			Context.getLogger().warn("Repository '" + getName() + "' has been reconfigured since build '" 
					+ build.getVersion() + "', external info returned as null.");
			return null;
		}

		return repository.getRuntime().getCustomData();
	}
	
	/**
	 * Get base revision against which changes of this build will 
	 * be calculated. Base revision is taken from the change base 
	 * build of the current build.
	 * 
	 * @return
	 * 			revision of this repository in base build. Null if base 
	 * 			build not found.
	 */
	public T getBaseRevision() {
		// Also null when the base build exists but getRevision(baseBuild) rejects or lacks the
		// repository.
		Build baseBuild = getBuild().getChangeBase();
		if (baseBuild != null)
			return getRevision(baseBuild);
		else
			return null;
	}

	@ScriptApi("Get current changes in the repository since specified build "
			+ "without external changes. Changes are sorted with latest change "
			+ "being the first element.")
	public List<Changeset> getChangesSinceWithoutExternals(Build build) {
		List<Changeset> changes = new ArrayList<>();
		for (Changeset each: getChangesSince(build)) {
			// Applies the same ':' external-id filter as getChangesWithoutExternals, but to the
			// changes since the given build.
			if (!each.getId().contains(":"))
				changes.add(each);
		}
		return changes;
		
	}
	
	@ScriptApi("Get changes since specified build. Changes are sorted with the "
			+ "first entry being the most recent change.")
	public List<Changeset> getChangesSince(Build build) {
		// Without a revision in the given build there is no lower bound, so an empty list is
		// returned and nothing is snapshotted.
		T buildRevision = getRevision(build); 
		if (buildRevision == null) {
			Context.getLogger().warn("Can not calculate change sets as revision of "
					+ "repository '" + getName() + "' is not set for base build '" 
					+ build.getVersion() + "'.");
			return new ArrayList<>();
		}

		Context.getLogger().info("Getting changes of '{}' since build '{}'...", 
				getName(), build.getVersion());
		
		// Make sure current revision is set on repository.
		takeSnapshot();

		List<Changeset> changes = getChangesBetween(buildRevision, getRevision());
		
		// Subclasses may adjust the list only when both this build and the given build carry
		// custom data.
		Object customData = getRuntime().getCustomData();
		Object sinceCustomData = getCustomData(build);
		if (customData != null && sinceCustomData != null)
			amendChanges(changes, customData, sinceCustomData);
		
		// The sort uses Changeset's natural ordering, and the truncation below keeps the front of
		// the sorted list.
		Collections.sort(changes);
		
		// Counts the leading changesets whose running modification total stays at or below 20000.
		// For example, sizes 15000, 4000 and 3000 give running totals 15000, 19000 and 22000, so
		// the count is 2. The count is then capped at 2000 changesets.
		int totalChangesets = 0; 
		int totalModifications = 0;
		for (Changeset each: changes) {
			totalModifications += each.getModifications().size();
			if (totalModifications > 20000) {
				break;
			} else {
				totalChangesets += 1;
			}
		}
		
		if (totalChangesets > 2000)
			totalChangesets = 2000;
		// Truncation happens only when the limits cut off at least one changeset.
		if (totalChangesets < changes.size()) {
			Context.getLogger().warn("There are too many changes found in repository '{}', truncating to save resource...", getName());
			if (totalChangesets != 0) {
				return new ArrayList<>(changes.subList(0, totalChangesets));
			} else if (!changes.isEmpty()) {
				Changeset firstChange = changes.get(0);
				Changeset truncatedChange = new Changeset();
				truncatedChange.setClosedTasks(firstChange.getClosedTasks());
				truncatedChange.setComment(firstChange.getComment());
				truncatedChange.setDate(firstChange.getDate());
				truncatedChange.setId(firstChange.getId());
				truncatedChange.setUser(firstChange.getUser());
				if (firstChange.getModifications().size() <= 20000) {
					truncatedChange.setModifications(firstChange.getModifications());
				} else {
					truncatedChange.setModifications(new ArrayList<>(firstChange
							.getModifications().subList(0, 20000)));
				}
				changes = new ArrayList<>();
				changes.add(truncatedChange);
				return changes;
			} else {
				return changes;
			}
		} else {
			return changes;
		}
	}
	
	/**
	 * No-op by default. Subclasses receive the sorted-to-be list and may modify it in place.
	 */
	protected void amendChanges(List<Changeset> changes, Object customData, Object sinceCustomData) {}
	
	/**
	 * Receives the revision pinned by takeSnapshot.
	 */
	protected abstract void checkoutByRevision(T revision);

	/**
	 * Called by takeSnapshot only after the quiet period has passed.
	 */
	protected abstract T getHeadRevision();

	protected abstract void labelOnRevision(T revision, String label, String comment);
	
	public void promoteLabel(String label, String destination) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Called with the base build's revision as since and the pinned revision of the current build
	 * as until.
	 */
	protected abstract List<Changeset> getChangesBetween(T since, T until);
	
	/**
	 * Polled repeatedly by takeSnapshot with a window start that moves forward on every round.
	 */
	protected abstract boolean isQuietSince(Date date);
	
	@ScriptApi("Get proof build support object. Null if this repository does not "
			+ "support proof build or do not want to enable proof build.")
	public abstract ProofBuildSupport<? extends LocalChange> getProofBuildSupport();
	
	@ScriptApi("Get source view support of this repository. Null if "
			+ "this repository does not support to view source files.")
	public abstract SourceViewSupport<T> getSourceViewSupport();
	
	@SuppressWarnings("unused")
	public String getEmail(String committer) {
		return null;
	}

	@ScriptApi("Get list of committers of this repository, with latest committer "
			+ "comes at top of the list.")
	public List<String> getCommitters(String repositoryPath, boolean exactMatch) {
		// Validate throws IllegalArgumentException when no configuration is in the context.
		Validate.notNull(Context.getConfiguration());

		List<Changeset> matched = new ArrayList<>();
		if (getChanges(false) != null){
			for (Changeset changeset : getChanges(false)) {
				for (Modification modification : changeset.getModifications()) {
					// && binds tighter than ||, so a path matches either by exact equality when
					// exactMatch is set, or by substring otherwise.
					if ((exactMatch && modification.getPath().equals(repositoryPath) 
							|| !exactMatch && modification.getPath().contains(repositoryPath))) {
						matched.add(changeset);
						break;
					}
				}
			}
		}

		return getCommitters(matched);
	}

	@ScriptApi("Get list of committers of this repository, with latest committer "
			+ "comes at the top of the list.")
	public List<String> getCommitters() {
		Validate.notNull(Context.getConfiguration());
		
		// A copy is passed because getCommitters sorts in place, which leaves the cached list's
		// order intact.
		if (getChanges(false) != null) 
			return getCommitters(new ArrayList<>(getChanges(false)));
		else 
			return getCommitters(new ArrayList<Changeset>());
	}
	
	@ScriptApi("Get list of committers of this repository since previous "
			+ "successful build, with latest committer comes at the top "
			+ "of the list.")
	public List<String> getCommittersSincePrevSuccess() {
		// Needs a build in the context; Validate throws IllegalArgumentException otherwise.
		Validate.notNull(Context.getBuild());
		
		Build previous = BuildManager.instance.getPrevious(Context.getBuild());
		if (previous != null) {
			// If the previous build succeeded, this build's own changes are exactly those since
			// the last success.
			if (previous.isSuccessful()) {
				return getCommitters(new ArrayList<>(getChanges()));
			} else {
				Build previousSuccessful = BuildManager.instance.getPreviousSuccessful(Context.getBuild());
				if (previousSuccessful != null) {
					// Get changes of all builds between.
					if (System.getProperty("CALC_PREV_SUCCESS_CHANGE_FROM_DB") != null) {
						List<Changeset> changesSincePrevSuccess = new ArrayList<>();
						for (Build each: BuildManager.instance.getBuildsBetween(previousSuccessful, Context.getBuild())) {
							changesSincePrevSuccess.addAll(Quickbuild.getServerService().readChanges(each.getId(), getName()));
						}
						changesSincePrevSuccess.addAll(getChanges());
						for (Changeset each: changesSincePrevSuccess)
							System.err.println(each.getComment());
						return getCommitters(changesSincePrevSuccess);
					} else { 
						return getCommitters(getChangesSince(previousSuccessful));
					}
				} else {
					return new ArrayList<>();
				}
			}
		} else {
			return new ArrayList<>();
		}
	}
	
	/**
	 * For the subtype checked below, an empty list is returned when isUseUpstreamChanges is false.
	 */
	private List<String> getCommitters(List<Changeset> changesets){
		if (this instanceof QuickbuildRepository) {
			QuickbuildRepository upstream = (QuickbuildRepository) this;
			if (!upstream.isUseUpstreamChanges())
				return new ArrayList<>();
		}
		// Sorts in place by date, newest first, with undated changesets last. For example, dates
		// of 2, null and 5 order as 5, 2, null.
		Collections.sort(changesets, new Comparator<Changeset>() {

			@Override
			public int compare(Changeset changeset1, Changeset changeset2) {
				if (changeset1.getDate() == null)
					return changeset2.getDate() == null ? 0 : 1;
				if (changeset2.getDate() == null)
					return -1;
				return changeset2.getDate().compareTo(changeset1.getDate());
			}
		});
		List<String> committers = new ArrayList<>();
		for (Changeset changeset : changesets) {
			// Keeps each non-null user once, at the position of their newest changeset.
			if (changeset.getUser() != null && !committers.contains(changeset.getUser()))
				committers.add(changeset.getUser());
		}
		return committers;
	}
	
	@ScriptApi("Map committer to QuickBuild user name. Null will be "
			+ "returned if the committer can not be mapped to a QuickBuild "
			+ "user.")
	public String getUserName(String committer) {
		return getUserMapping().map(this, committer);
	}
	
	/**
	 * The migration listener saves the migrated bean under the configuration id, so an upgraded
	 * document is persisted as soon as it is loaded.
	 */
	public static Repository<?> fromDOM(final Configuration configuration, VersionedDocument dom) {
		try {
			return (Repository<?>) dom.toBean(new MigrationListener() {
				
				@Override
				public void afterMigration(Object bean) {
					Repository<?> repository = (Repository<?>)bean;
					ConfigurationManager.instance.saveRepository(configuration.getId(), repository);
				}
				
			});
		} catch (final Exception e) {
			// Inside a web request, a failure yields a FailSafeRepository that carries the stored
			// name and the error in its description, so the page can still render. Outside a
			// request the error propagates unchecked.
			if (RequestCycle.get() != null) {
				logger.error("Error constructing repository from DOM.", e);
				Repository<?> repository = new FailSafeRepository();
				repository.setName(dom.getValue("name"));
				repository.setDescription(e.getClass().getSimpleName() + ":" + e.getMessage());
				return repository;
			} else { 
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
	}
	
	public RepositoryRuntime getRuntime() {
		// The runtime is created lazily and registered under the current name, so later calls for
		// the same build share one object. A renamed repository would therefore look up a
		// different entry.
		RepositoryRuntime runtime = getBuild().getRepositoryRuntimes().get(getName());
		if (runtime == null) {
			runtime = new RepositoryRuntime();
			getBuild().getRepositoryRuntimes().put(getName(), runtime);
		}
		return runtime;
	}
	
	public void buildFinished() {
	}
	
	public Collection<ShortBranch> getShortBranches() {
		// Null by default, meaning no short branches are offered.
		return null;
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		
		if (!(other instanceof Repository))
			return false;
		
		Repository<?> otherRepository = (Repository<?>) other;
		// Equality and hash code depend only on the name, so two repositories of different types
		// with the same name are equal.
		return new EqualsBuilder().append(getName(), otherRepository.getName()).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(getName()).toHashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
	
	@SuppressWarnings("unused")
	private static Collection<Class<?>> getImplementations() {
		Collection<Class<?>> implementations = new HashSet<>();
		
		for (RepositoryProvider provider: PluginManager.instance.getExtensions(RepositoryProvider.class)) {
			Class<? extends Repository<?>> repositoryClass = provider.getRepositoryClass();
			if (repositoryClass != null)
				implementations.add(repositoryClass);
		}
		
		return implementations;
	}
	
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Removes the checkout element from older documents.
		dom.getRootElement().element("checkout").detach();
	}
	
	@SuppressWarnings("unused")
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Renames userMappingScript to userMapping and replaces its text with a class attribute.
		// The exact script "return committer;" becomes the same-name mapping; any other text
		// becomes a script mapping whose script child holds the trimmed text.
		Element userMappingScriptElement = dom.getRootElement().element("userMappingScript");
		userMappingScriptElement.setName("userMapping");
		
		String userMappingScript = userMappingScriptElement.getText().trim();
		userMappingScriptElement.clearContent();
		if (userMappingScript.equals("return committer;")) {
			userMappingScriptElement.addAttribute("class", "com.welremex.quickbuild.setting.repository.SameNameMapping");
		} else {
			userMappingScriptElement.addAttribute("class", "com.welremex.quickbuild.setting.repository.ScriptMapping").addElement("script").setText(userMappingScript);
		}
	}
	
	@SuppressWarnings("unused")
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		Element userMappingElement = dom.getRootElement().element("userMapping");
		// Moves mapping class names into the usermapping package. For example,
		// "setting.repository.SameNameMapping" becomes
		// "setting.repository.usermapping.SameNameMapping". Entry element names are rewritten the
		// same way.
		String className = userMappingElement.attributeValue("class").replace("repository", "repository.usermapping");
		userMappingElement.addAttribute("class", className);
		
		Element entriesElement = userMappingElement.element("entries");
		if (entriesElement != null) {
			for (Element entryElement: entriesElement.elements()) 
				entryElement.setName(entryElement.getName().replace("repository", "repository.usermapping"));
		}
	}
	
	@SuppressWarnings("unused")
	private void migrate4(VersionedDocument dom, Stack<Integer> versions) {
		// Older documents get the field's default value of true.
		dom.getRootElement().addElement("inheritable").setText("true");
	}
	
	@ScriptApi("Get build object associated with the repository. Null "
			+ "if no build object is associated with this repository.")
	public Build getBuild() {
		// Throws rather than returning null when no build has been set, so every runtime-backed
		// method fails the same way.
		if (build == null)
			throw new QuickbuildException("The repository is not associated with any build.");
		return build;
	}

	public void setBuild(Build build) {
		this.build = build;
	}
	
	/**
	 * A repository attached to a build serializes as just its build and name. On deserialization,
	 * readResolve returns the instance held by the deserialized build, so the reference resolves
	 * to that build's own repository.
	 */
	public Object writeReplace() throws ObjectStreamException {
        if (build != null)
        	return new SerializedForm(this);
        else
        	return this;
    }
	
	public static class SerializedForm implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		private Build build;
		
		private String repositoryName;
		
		public SerializedForm(Repository<?> repository) {
			build = repository.getBuild();
			repositoryName = repository.getName();
		}

		public Object readResolve() throws ObjectStreamException {
			// Resolves by name in the deserialized build. If that build no longer has the name,
			// the result is whatever getRepository returns for a missing name.
			return build.getRepository(repositoryName);
		}
		
	}
	
	public void publishCommitStatus(boolean successful) {
		// Default behaviour for types without commit-status support: it only warns.
		Context.getLogger().warn("Commit status publishing not supported for repository '{}'", 
				getName());
	}
	
}

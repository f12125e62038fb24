/*
 * Represents one build as a JPA entity and exposes it to scripts: status, timing, requester,
 * promotion links, and step, repository and variable-value maps stored in large-object columns.
 * Steps and repositories are resolved by name from the configuration, wrapped by the script
 * engine's interpolator, bound back to this build and kept in transient caches, with cache access
 * synchronized on the build request when one is set. Change sets, committers and source lines are
 * derived from those repositories, while log rendering, grid publishing and secret masking use the
 * build id and variables. Custom serialization strips and reinstalls the interpolators on the
 * cached objects.
 */
package com.welremex.quickbuild.model;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.welremex.quickbuild.BuildAwareJob;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.SecretAwareString;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.bootstrap.LogMessageTransformer;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.log.BuildLog;
import com.welremex.quickbuild.log.BuildLogger;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.RepositoryRuntime;
import com.welremex.quickbuild.repositorysupport.Revision;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.setting.step.executecondition.AnyPreviousSiblingStepCancelled;
import com.welremex.quickbuild.setting.step.executecondition.AnyPreviousSiblingStepFailed;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.util.Constants;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.LockUtils;
import com.welremex.quickbuild.util.Single;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.variable.PromptAsPasswordInput;
import com.welremex.quickbuild.variable.SecretValueProvider;
import com.welremex.quickbuild.variable.Variable;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.Validate;
import org.apache.wicket.request.UrlEncoder;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Type;

/**
 * Mapped with composite indexes on id plus configuration and on status plus configuration. As a
 * LogMessageTransformer, messages passed to transformLogMessage come back with secret variable
 * values masked.
 */
@Entity
@Table(indexes={
		@Index(columnList="id, configuration"), 
		@Index(columnList="status, configuration")})
@ScriptApi
public class Build extends AbstractEntity implements Cloneable, LogMessageTransformer {

	private static final long serialVersionUID = 1L;

	public static final String DISALLOWED_VERSION_CHARS = "*%";
	
	public static final String LATEST = "latest";
	
	public static final String ALL = "all";
	
	public static final String LATEST_FINISHED = "latest_finished";

	public static final String ARTIFACT_DIR = "artifacts";
	
	// isFinished treats every value except RUNNING as finished; a null status counts as neither
	// finished nor running.
	public static enum Status {
		SUCCESSFUL, RECOMMENDED, FAILED, CANCELLED, TIMEOUT, RUNNING};
		
	// Filled once by the static block below with 15 names: "latest", "latest_finished", "all",
	// plus "latest_<status>" and "all_<status>" for each of the six statuses in lower case, for
	// example "latest_recommended" and "all_timeout". Every string version4latest can return is in
	// this set.
	public static final Set<String> RESERVED_VERSIONS = new HashSet<>();
	
	static {
		RESERVED_VERSIONS.add("latest");
		RESERVED_VERSIONS.add("latest_finished");
		RESERVED_VERSIONS.add("all");
		
		for (Status status: Status.values()) {
			RESERVED_VERSIONS.add("latest_" + status.name().toLowerCase());
			RESERVED_VERSIONS.add("all_" + status.name().toLowerCase());
		}
	}
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
	@ForeignKey(name="FK_BLD_CONF")
	@org.hibernate.annotations.Index(name="IFK_BLD_CONF")
	private Configuration configuration;
	
	// Volatile so a version written by one thread through setVersion is seen by other threads that
	// read it without a lock.
	@Column(nullable=false)
	@org.hibernate.annotations.Index(name="IDX_BLD_VERSION")
	private volatile String version;
	
	@Lob
	@Column(length=65535)
	private String description;

	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=true)
	@org.hibernate.annotations.Index(name="IFK_BLD_REQUESTER")
	@ForeignKey(name="FK_BLD_REQUESTER")
	private User requester;
	
	private boolean scheduled;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=true)
	@org.hibernate.annotations.Index(name="IFK_BLD_CANCELLER")
	@ForeignKey(name="FK_BLD_CANCELLER")
	private User canceller;
	
	@Column(nullable=false)
	@org.hibernate.annotations.Index(name="IDX_BLD_STATUS")
	private Status status;
	
	// Defaults to the moment the object is created; setStatusDate replaces it.
	@Column(nullable=false)
	@Type(type="com.welremex.quickbuild.persistence.DateType")
	private Date statusDate = new Date();
	
	@Lob
	@Column(length=65535)
	private String errorMessage;
	
	private String masterNodeAddress;
	
	// getEndDate and getRemainingTime read this field directly and require it to be set when they
	// run.
	@Column(nullable=false)
	@Type(type="com.welremex.quickbuild.persistence.DateType")
	@org.hibernate.annotations.Index(name="IDX_BLD_DATE")
	private Date beginDate;
	
	// Null until set; getEndDate treats null as not finished, and the setter raises non-positive
	// values to 1.
	@org.hibernate.annotations.Index(name="IDX_BLD_DURATION")
	private Long duration;
	
	private Long waitDuration;

	// Dependence rows in which this build is the dependency; removing the build removes these rows
	// too.
	@OneToMany(mappedBy="dependency", cascade=CascadeType.REMOVE)
	private Collection<BuildDependence> dependents;
	
	// Dependence rows in which this build is the dependent; also removed together with the build.
	@OneToMany(mappedBy="dependent", cascade=CascadeType.REMOVE)
	private Collection<BuildDependence> dependencies;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=true)
	@ForeignKey(name="FK_BLD_PROMO_FR")
	@org.hibernate.annotations.Index(name="IFK_BLD_PROMO_FR")
	private Build promotedFrom;
	
	// The inverse side of promotedFrom, with no cascade, so deleting this build leaves the
	// promoted builds in place.
	@OneToMany(mappedBy="promotedFrom")
	private Collection<Build> promotedTo;

	@Column(nullable=true)
	@org.hibernate.annotations.Index(name="IDX_BLD_BRANCH")
	private String shortBranch;
	
	// Step runtime per step path string. Insertion order is kept, so getSteps and hasErrors visit
	// steps in the order their runtimes were added; the whole map is stored in one large-object
	// column.
	@Column(length=1024*1024, nullable=false)
	@Lob
	private LinkedHashMap<String, StepRuntime> stepRuntimes = new LinkedHashMap<>();
	
	// Repository runtime per repository name; getRepositories and readSourceFile walk these keys,
	// in insertion order, to decide which repositories the build uses.
	@Column(length=1024*1024, nullable=false)
	@Lob
	private LinkedHashMap<String, RepositoryRuntime> repositoryRuntimes = new LinkedHashMap<>();
	
	// Recorded variable values by name. getVariableValues presents them as plain strings, and
	// getVar turns them into VariableWrapper objects on first lookup.
	@Column(nullable=false, length=65535, name="BLD_SEC_VAR_VALS")
	@Lob
	private LinkedHashMap<String, SecretAwareString> secretAwareVariableValues = new LinkedHashMap<>();
	
	// Cache of resolved variables filled by getVar; not persisted. Created lazily as a
	// synchronized map, which clone relies on when it locks the map to copy it.
	@Transient
	private Map<String, VariableWrapper> variables;
	
	// Repository name to interpolated repository; a null value remembers a name the configuration
	// could not resolve, so the lookup is not repeated. Excluded from default serialization and
	// written by writeObject instead.
	private transient Map<String, Repository<?>> repositoryCache;
	
	// Interpolated step per full step path, with the same null handling and serialization as the
	// repository cache.
	private transient Map<StepPath, Step> stepCache;
	
	// Built on first call to getChanges and then reused for the lifetime of this object.
	private transient List<BuildChangeset> changes;
	
	// Holds the result of getChangeBase. A null field means not yet computed; a Single holding
	// null means computed with no base build, so a missing base is not searched for again.
	private transient Single<Build> changeBase;
	
	@Transient
	private Map<String, Object> reports;
	
	@Transient
	private BuildRequest request; 
	
	private transient BuildLogger logger;
	
	private transient BuildAwareJob job;
	
	private transient Set<String> waitingNodes;
	
	// When set, getLatestAwareId returns it in place of the id string.
	private transient volatile String latestAwareId; 
	
	/**
	 * Get the configuration the build belongs to.
	 * 
	 * @return
	 * 			configuration the build belongs to
	 */
	@ScriptApi("Get belonging configuration of this build.")
	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Get version of the build.
	 * 
	 * @return
	 * 			version of the build
	 */
	@ScriptApi("Get version of this build.")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
		// The job is notified only after the field is updated, so it sees the new version; with no
		// job attached the change is silent.
		if (job != null)
			job.buildVersionChanged();
	}

	public void setJob(BuildAwareJob job) {
		this.job = job;
	}
	
	/**
	 * Get description of the build.
	 * 
	 * @return
	 * 			description of the build
	 */
	@ScriptApi("Get description of this build.")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getMasterNodeAddress() {
		return masterNodeAddress;
	}

	public void setMasterNodeAddress(String masterNodeAddress) {
		this.masterNodeAddress = masterNodeAddress;
	}
	
	/**
	 * Get status of this build.
	 * 
	 * @return
	 * 			build status
	 */
	@ScriptApi("Get status of this build.")
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
	
	/**
	 * Get date when status of this build is assigned. 
	 * 
	 * @return
	 * 			date when status is assigned
	 */
	@ScriptApi("Get status date of this build.")
	public Date getStatusDate() {
		return statusDate;
	}

	public void setStatusDate(Date statusDate) {
		this.statusDate = statusDate;
	}
	
	/**
	 * Get error message of the build. 
	 * 
	 * @return
	 * 			error message of the build, or null if there is no error message
	 */
	@ScriptApi("Get error message of the build. <em>null</em> if no error message.")
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Check if this build has been successfully finished. 
	 * 
	 * @return
	 * 			<tt>true</tt> if this build is successfully finished; <tt>false</tt> otherwise
	 */
	@ScriptApi("Whether or not status of this build is SUCCESSFUL.")
	public boolean isSuccessful() {
		return getStatus() == Status.SUCCESSFUL;
	}

	/**
	 * Check if this build has been recommended. 
	 * 
	 * @return
	 * 			<tt>true</tt> if this build is recommended; <tt>false</tt> otherwise
	 */
	@ScriptApi("Whether or not status of this build is RECOMMENDED.")
	public boolean isRecommended() {
		return getStatus() == Status.RECOMMENDED;
	}
	
	/**
	 * Check if this build has failed. 
	 * 
	 * @return
	 * 			<tt>true</tt> if this build has failed; <tt>false</tt> otherwise
	 */
	@ScriptApi("Whether or not status of this build is FAILED.")
	public boolean isFailed() {
		return getStatus() == Status.FAILED;
	}

	/**
	 * Check if this build has been cancelled.
	 * 
	 * @return
	 * 			<tt>true</tt> if this build has been cancelled; <tt>false</tt> otherwise
	 */
	@ScriptApi("Whether or not status of this build is CANCELLED.")
	public boolean isCancelled() {
		return getStatus() == Status.CANCELLED;
	}
	
	@ScriptApi("Whether or not status of this build is TIMEOUT.")
	public boolean isTimeout() {
		return getStatus() == Status.TIMEOUT;
	}

	@ScriptApi("Whether or not status of this build is RUNNING.")
	public boolean isRunning() {
		return getStatus() == Status.RUNNING;
	}

	@ScriptApi("Whether or not this build is finished.")
	public boolean isFinished() {
		return isCancelled() || isTimeout() || isFailed() || isSuccessful() || isRecommended();
	}
	
	/**
	 * Get the date when build is started.
	 * 
	 * @return
	 *            date when build is started, null if not started yet (is waiting)
	 */
	@ScriptApi("Get begin date of the build. Null will be returned if build is not started yet (is waiting).")
	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}
	
	/**
	 * Get date when build is finished.
	 * 
	 * @return
	 *            date when build is finished, null if not finished yet
	 */
	@ScriptApi("Get end date of the build. Null will be returned if build is not finished.")
	public Date getEndDate() {
		// Derived from begin date plus duration: a begin time of 1,000,000 ms and a duration of
		// 90,000 ms gives an end of 1,090,000 ms. A null duration means no end date; a set
		// duration requires a begin date.
		if (getDuration() == null)
			return null;
		else
			return new Date(getBeginDate().getTime() + getDuration());
	}

	/**
	 * Get duration in milli-seconds of build execution.
	 * 
	 * @return
	 *            duration in milli-seconds of build execution
	 */
	@ScriptApi("Get duration of the build in milli-secondes. Null will be returned if build is not finished.")
	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		// Zero or negative values are raised to 1 ms, so a build finishing within the same
		// millisecond still reports a non-zero duration; null is kept and means not finished.
		if (duration != null && duration <= 0)
			duration = 1L;
		this.duration = duration;
	}

	/**
	 * Get duration in milli-seconds that this build has been waited before starting.
	 * 
	 * @return
	 *            duration in milli-seconds that this build has been waited before starting
	 */
	@ScriptApi("Get wait duration of the build in milli-secondes. Null will be returned if unknown.")
	public Long getWaitDuration() {
		return waitDuration;
	}

	public void setWaitDuration(Long waitDuration) {
		this.waitDuration = waitDuration;
	}

	public Collection<BuildDependence> getDependents() {
		// Created on first access so callers can add to the collection before one has been set or
		// loaded.
		if (dependents == null)
			dependents = new ArrayList<>();
		return dependents;
	}

	public void setDependents(Collection<BuildDependence> dependents) {
		this.dependents = dependents;
	}

	public Collection<BuildDependence> getDependencies() {
		if (dependencies == null)
			dependencies = new ArrayList<>();
		return dependencies;
	}

	public void setDependencies(Collection<BuildDependence> dependencies) {
		this.dependencies = dependencies;
	}
	
	/**
	 * An <tt>StepRuntime</tt> maintains runtime information for a step
	 * identified by step path.
	 * 
	 * @return
	 *            runtime information for each runtime step, identified by step path
	 */
	@ScriptApi("Get a map of step path to step runtime information.")
	public Map<String, StepRuntime> getStepRuntimes() {
		// Returns the live map, so changes made by callers are persisted with the build.
		return stepRuntimes;
	}

	/**
	 * A <tt>RepositoryRuntime</tt> maintains runtime information for a repository
	 * identified by repository path.
	 * 
	 * @return
	 *            runtime information for each runtime repository, identified by repository path
	 */
	@ScriptApi("Get a map of repository path to repository runtime information.")
	public Map<String, RepositoryRuntime> getRepositoryRuntimes() {
		return repositoryRuntimes;
	}

	public Map<String, VariableWrapper> getVariables() {
		if (variables == null)
			variables = Collections.synchronizedMap(new HashMap<String, VariableWrapper>());
		return variables;
	}

	// Returns a live view over secretAwareVariableValues that reads and writes plain strings.
	// Reads unwrap with getString; writes wrap a new SecretAwareString built from the same value
	// for both arguments. Size, key lookup, keySet and clear act on the backing map directly.
	public Map<String, String> getVariableValues() {
		return new Map<String, String>() {

			@Override
			public int size() {
				return secretAwareVariableValues.size();
			}

			@Override
			public boolean isEmpty() {
				return secretAwareVariableValues.isEmpty();
			}

			@Override
			public boolean containsKey(Object key) {
				return secretAwareVariableValues.containsKey(key);
			}

			@Override
			public boolean containsValue(Object value) {
				// Linear scan over all stored values, comparing each unwrapped string with equals.
				for (SecretAwareString each: secretAwareVariableValues.values()) {
					if (each.getString().equals(value))
						return true;
				}
				return false;
			}

			@Override
			public String get(Object key) {
				SecretAwareString value = secretAwareVariableValues.get(key);
				if (value != null)
					return value.getString();
				else
					return null;
			}

			@Override
			public String put(String key, String value) {
				Preconditions.checkNotNull(key);
				// Null keys are rejected by Guava's checkNotNull with a NullPointerException
				// before anything is stored; the previous value comes back unwrapped, or null.
				SecretAwareString previous = secretAwareVariableValues.put(key, new SecretAwareString(value, value));
				return previous != null? previous.getString(): null;
			}

			@Override
			public String remove(Object key) {
				SecretAwareString previous = secretAwareVariableValues.remove(key);
				return previous!=null? previous.getString(): null;
			}

			@Override
			public void putAll(Map<? extends String, ? extends String> m) {
				for (Map.Entry<? extends String, ? extends String> entry: m.entrySet()) {
					// Each key is checked as it is reached, so a null key part way through leaves
					// the earlier entries already stored.
					Preconditions.checkNotNull(entry.getKey());
					secretAwareVariableValues.put(entry.getKey(), new SecretAwareString(entry.getValue(), entry.getValue()));
				}
			}

			@Override
			public void clear() {
				secretAwareVariableValues.clear();
			}

			@Override
			public Set<String> keySet() {
				// The live key set of the backing map; removing a key from it removes the
				// variable.
				return secretAwareVariableValues.keySet();
			}

			@Override
			public Collection<String> values() {
				// A new HashSet copy, not a view: duplicate values collapse, so two variables both
				// set to "yes" contribute one element and values().size() can be smaller than
				// size().
				Collection<String> values = new HashSet<String>();
				for (SecretAwareString each: secretAwareVariableValues.values()) {
					values.add(each.getString());
				}
				return values;
			}

			@Override
			public Set<java.util.Map.Entry<String, String>> entrySet() {
				// A new set of entry adapters; the set itself is a copy, but each entry's setValue
				// writes through to the backing map entry, wrapping the value the same way put
				// does.
				Set<java.util.Map.Entry<String, String>> entries = new HashSet<Map.Entry<String,String>>();
				for (final Map.Entry<String, SecretAwareString> entry: secretAwareVariableValues.entrySet()) 
					entries.add(new Map.Entry<String, String>() {

						@Override
						public String getKey() {
							return entry.getKey();
						}

						@Override
						public String getValue() {
							return entry.getValue() != null? entry.getValue().getString(): null;
						}

						@Override
						public String setValue(String value) {
							String previous = entry.getValue()!=null? entry.getValue().getString(): null;
							entry.setValue(new SecretAwareString(value, value));
							return previous;
						}
						
					});
				
				return entries;
			}			
		};
	}
	
	/**
	 * Get the build from which this build is promoted.
	 * 
	 * @return
	 *            build this build is promoted from, or null if this build is not generated as 
	 *            result of promotion, or if the original build is deleted
	 */
	@ScriptApi("Get the build from which this build is promoted. Null if this build is not generated as result of promotion, or if the original build is deleted.")
	public Build getPromotedFrom() {
		return promotedFrom;
	}

	public void setPromotedFrom(Build promotedFrom) {
		this.promotedFrom = promotedFrom;
	}
	
	public Collection<Build> getPromotedTo() {
		if (promotedTo == null)
			promotedTo = new ArrayList<>();
		return promotedTo;
	}

	public void setPromotedTo(Collection<Build> promotedTo) {
		this.promotedTo = promotedTo;
	}

	public String getShortBranch() {
		return shortBranch;
	}

	public void setShortBranch(String shortBranch) {
		this.shortBranch = shortBranch;
	}

	@ScriptApi("Get publish directory of this build.")
	public File getPublishDir() {
		// Uses the configuration's storage directory and this build's id; see the static overload
		// for the layout.
		return getPublishDir(getConfiguration().getStorageDir(), getId());
	}
	
	@ScriptApi("Get artifacts directory of this build.")
	public File getArtifactsDir() {
		return new File(getPublishDir(), ARTIFACT_DIR);
	}
	
	// A flat "builds/<id>" directory wins when it exists; otherwise builds are spread into buckets
	// by id modulo 1000, padded to three digits. Example: id 12345 gives 12345 % 1000 = 345 and
	// "builds/b345/12345"; id 7 gives "builds/b007/7".
	public static File getPublishDir(File storageDir, Long id) {
		File oldPublishDir = new File(storageDir, "builds/" + id);
		
		if (oldPublishDir.exists()) {
			return oldPublishDir;
		} else {
			File prefixDir = new File(storageDir, "builds/b" + String.format("%03d", id%1000));
			return new File(prefixDir, String.valueOf(id));
		}
	}
	
	public File getLogFile() {
		return new File(getPublishDir(), "build.log");
	}
	
	@ScriptApi("Get download URL of specified path relative to the build directory.")
	public String getDownloadUrl(String relativePath, boolean withHost) {
		// Backslashes become forward slashes so Windows-style paths form a URL path. Example: id
		// 42 and "reports\index.html" gives "/download/42/reports/index.html", prefixed with the
		// server URL when withHost is true. The path itself is not URL-encoded.
		String downloadPath = "/download/" + getId() + "/" + StringUtils.replaceChars(relativePath, '\\', '/');
		if (withHost)
			return Quickbuild.getInstance().getUrl() + downloadPath;
		else
			return downloadPath;
	}
	
	public boolean isScheduled() {
		return scheduled;
	}

	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}
	
	// Changesets whose id contains a colon count as external and are dropped; the rest keep the
	// sorted order of getChanges.
	@ScriptApi("Get change sets of this build with external changes excluded. Change sets are " 
			+ "sorted with first entry being the most recent change.")
	public List<BuildChangeset> getChangesWithoutExternals() {
		List<BuildChangeset> changes = new ArrayList<>();
		for (BuildChangeset each: getChanges()) {
			if (!each.getId().contains(":"))
				changes.add(each);
		}
		return changes;
	}
	
	// Computed once and cached in the changes field. Only repositories that are checked out or
	// record changes contribute; each changeset is tagged with its repository name and the merged
	// list is sorted by BuildChangeset's natural ordering.
	@ScriptApi("Get change sets of this build. Change sets are sorted with first entry being " 
			+ "the most recent change.")
	public List<BuildChangeset> getChanges() {
		if (changes == null) {
			changes = new ArrayList<>();
			
			for (Repository<?> repository: getRepositories()) {
				if (repository.isCheckout() || repository.isRecordChanges()) {
					// While this build is the one in the current Context, changes come from the
					// repositories in memory, skipping a repository that returns null; for any
					// other build they are read through the server service by build id and
					// repository name.
					if (Context.getBuild() == this) {
						if (repository.getChanges(false) != null) {
							for (Changeset changeset: repository.getChanges(false))
								changes.add(new BuildChangeset(repository.getName(), changeset));
						}
					} else {
						for (Changeset changeset: Quickbuild.getServerService().readChanges(getId(), repository.getName())) 
							changes.add(new BuildChangeset(repository.getName(), changeset));
					}
				}
			}
			Collections.sort(changes);
		}
		return changes;
	}

	@ScriptApi("get list of changesets since specified build with external changes excluded. "
			+ "Change sets are sorted with the first entry being the most recent change.")
	public List<BuildChangeset> getChangesSinceWithoutExternals(Build build) {
		List<BuildChangeset> changes = new ArrayList<>();
		for (BuildChangeset each: getChangesSince(build)) {
			if (!each.getId().contains(":"))
				changes.add(each);
		}
		return changes;
	}
	
	// Not cached, unlike getChanges: each call asks every eligible repository again for changesets
	// since the given build and sorts the merged result.
	@ScriptApi("get list of changesets since specified build. Change sets are sorted with " 
			+ "the first entry being the most recent change.")
	public List<BuildChangeset> getChangesSince(Build build) {
		List<BuildChangeset> changes = new ArrayList<>();
		
		for (Repository<?> repository: getRepositories()) {
			if (repository.isCheckout() || repository.isRecordChanges()) {
				for (Changeset changeset: repository.getChangesSince(build)) 
					changes.add(new BuildChangeset(repository.getName(), changeset));
			}
		}
		Collections.sort(changes);
		return changes;
	}
	
	// Walks repositories in recorded order and returns the source of the first checked-out one
	// whose source view maps checkoutPath to a repository path, or null if none does. A recorded
	// repository name the configuration cannot resolve raises QuickbuildException instead of being
	// skipped.
	public List<String> readSourceFile(String checkoutPath) {
		for (String repositoryName: repositoryRuntimes.keySet()) {
			Repository<?> repository = getRepository(repositoryName);
			if (repository == null)
				throw new QuickbuildException("Repository '" + repositoryName + "' is not defined in current configuration hierarchy.");
			
			if (repository.isCheckout()) {
				SourceViewSupport<?> sourceViewSupport = repository.getSourceViewSupport();
				if (sourceViewSupport != null) {
					String repositoryPath = sourceViewSupport.getRepositoryPath(checkoutPath);
					if (repositoryPath != null)
						return readSourceFile(repository, repositoryPath);
				}
			}
		}
		
		return null;
	}
	
	// The type parameter ties the repository's revision type to readSourceByRevision, so the
	// current revision is passed without a cast; callers must already know getSourceViewSupport is
	// non-null.
	private <T extends Revision> List<String> readSourceFile(Repository<T> repository, String repositoryPath) {
		return repository.getSourceViewSupport().readSourceByRevision(repositoryPath, repository.getRevision());
	}
	
	/**
	 * Get list of committer names for specified file. The committer name is of the format 
	 * &lt;repository name&gt;:&lt;user name&gt;. The passed file parameter should be a 
	 * working file on disk, but not required to be exist. 
	 * 
	 * @param checkoutPath
	 * 			working file on disk, but not required to be exist
	 * @return
	 * 			list of commiter names for specified file
	 */
	@ScriptApi("Get list of committer names for specified file. The committer name is of the " 
			+ "format <repository name>:<user name>. The passed file parameter should be a " 
			+ "working file on disk, but not required to be exist.")
	public List<String> getCommitters(String checkoutPath) {
		// A changeset matches when its own repository's source view maps checkoutPath to a path
		// equal to one of its modification paths; the break adds each changeset at most once, and
		// changesets from unresolvable repositories are skipped.
		List<BuildChangeset> matched = new ArrayList<>();
		for (BuildChangeset changeset: getChanges()) {
			String repositoryName = changeset.getRepositoryName();
			Repository<?> repository = getRepository(repositoryName);
			if (repository == null)
				continue;
			
			SourceViewSupport<?> sourceViewSupport = repository.getSourceViewSupport();
			if (sourceViewSupport != null) {
				String repositoryPath = sourceViewSupport.getRepositoryPath(checkoutPath);
				if (repositoryPath != null) {
					for (Modification modification: changeset.getModifications()) {
						if (modification.getPath().equals(repositoryPath)) {
							matched.add(changeset);
							break;
						}
					}
				}
			}
		}
		return getCommitters(matched); 
	}
	
	// Merges the path maps of all repositories with source view support; when two repositories
	// share a key, the one later in getRepositories wins.
	public Map<String, String> getRepositoryPathMap() {
		Map<String, String> map = new HashMap<>();
		for (Repository<?> repository: getRepositories()) {
			SourceViewSupport<?> sourceViewSupport = repository.getSourceViewSupport();
			if (sourceViewSupport != null)
				map.putAll(sourceViewSupport.getRepositoryPathMap());
		}
		return map;
	}
	
	/**
	 * Get committers in specified repository path. If exact match is not required, it is 
	 * enough for a committed path in repository to contain the specified repository path.
	 * 
	 * @param repositoryPath
	 * 			repository path to match commited path in repository
	 * @param exactMatch
	 * 			whether or not the repository path should be matched exactly
	 * @return
	 * 			list of committer names for specified repository path
	 */
	@ScriptApi("Get list of committers in the format of <repository>:<user name> for specified " 
			+ "repositor path. The first param is a path in repository, and the second param " 
			+ "indicates whether or not match the repository path exactly.")
	public List<String> getCommitters(String repositoryPath, boolean exactMatch) {
		// Exact mode compares whole paths; otherwise containment is enough, so "src/app" matches
		// "trunk/src/app/Main.java". Either way a changeset is added once, at its first matching
		// modification.
		List<BuildChangeset> matched = new ArrayList<>();
		for (BuildChangeset changeset: getChanges()) {
			for (Modification modification: changeset.getModifications()) {
				if (exactMatch && modification.getPath().equals(repositoryPath)) {
					matched.add(changeset);
					break;
				} else if (!exactMatch && modification.getPath().contains(repositoryPath)) {
					matched.add(changeset);
					break;
				}
			}
		}
		return getCommitters(matched); 
	}
	
	/**
	 * Get list of committers.
	 *  
	 * @return
	 * 			list of committer names
	 */
	@ScriptApi("Get list of all committers in the format of <repository name>:<user name>.")
	public List<String> getCommitters() {
		// Uses every changeset of the build, external ones included.
		return getCommitters(getChanges());
	}

	// Produces "<repository>:<user>" strings in first-seen order, skipping changesets with no user
	// and duplicates; the same user in two repositories yields two entries, such as "repoA:admin"
	// and "repoB:admin".
	private List<String> getCommitters(List<BuildChangeset> changesets) {
		List<String> committers = new ArrayList<>();
		for (BuildChangeset changeset: changesets) {
			if (changeset.getUser() != null && !committers.contains(changeset.getRepositoryName() + ":" + changeset.getUser()))
				committers.add(changeset.getRepositoryName() + ":" + changeset.getUser());
		}
		return committers;
	}
	
	@ScriptApi("Get remaining time of the build. 0 means no timeout has been set.")
	public long getRemainingTime() {
		// The configured timeout is in minutes and converted to milliseconds: 30 becomes
		// 1,800,000. With 600,000 ms elapsed since beginDate the result is 1,200,000. Once elapsed
		// reaches the timeout a QuickbuildException is thrown instead of returning zero or less,
		// since zero means no timeout.
		long timeout = getConfiguration().findTimeout() * 60 * 1000L;
		if (timeout != 0) {
			long ellapsed = System.currentTimeMillis() - beginDate.getTime();
			if (ellapsed >= timeout)
				throw new QuickbuildException("Build timeout");
			else
				return timeout - ellapsed;
		} else {
			return 0;
		}
	}
	
	@ScriptApi("Get repository of specified name. Null if not found.")
	public Repository<?> getRepository(final String repositoryName) {
		BuildRequest request = getRequest();
		// Serialize cache access on the build request while one is present
		if (request != null) {
			synchronized(request) {
				return internalGetRepository(repositoryName);
			}
		} else {
			return internalGetRepository(repositoryName);
		}
	}
	
	// Resolves the repository from the configuration hierarchy, wraps it with the interpolator,
	// binds it to this build and initializes its runtime before caching. A null result is cached
	// too, so later calls for an unknown name return null without searching. getRepository
	// supplies the request lock around this call.
	@SuppressWarnings("unchecked")
	private Repository<?> internalGetRepository(final String repositoryName) {
		if (!getRepositoryCache().containsKey(repositoryName)) {
			Repository<?> repository = getConfiguration().findRepository(repositoryName);
			
			if (repository != null) {
				repository = ScriptEngine.instance.installInterpolator(repository);
				repository.setBuild(this);
				// Initialize the repository runtime right away
				repository.getRuntime();
			}
			getRepositoryCache().put(repositoryName, repository);
		}
		return getRepositoryCache().get(repositoryName);
	}
	
	@ScriptApi("Get step of specified <a href='$docroot/Step+Path'>path</a>. Null if not found.")
	public Step getStep(final StepPath path) {
		BuildRequest request = getRequest();
		// Serialize cache access on the build request while one is present
		if (request != null) {
			synchronized(request) {
				return internalGetStep(path);
			}
		} else {
			return internalGetStep(path);
		}
	}
	
	// Looks the step up by the name of the last path element only, but caches it under the full
	// path and sets that path on it, so the cache holds one entry per path. A missing step is
	// cached as null, like repositories.
	@SuppressWarnings("unchecked")
	private Step internalGetStep(final StepPath path) {
		if (!getStepCache().containsKey(path)) {
			Step step = getConfiguration().findStep(path.getLastElement().getStepName());
			if (step != null) {
				step = ScriptEngine.instance.installInterpolator(step);
				step.setPath(path);
				step.setBuild(this);
				// Initialize the step runtime right away
				step.getRuntime();
			}
			getStepCache().put(path, step);
		}
		return getStepCache().get(path);
	}
	
	@ScriptApi("Get step of specified <a href='$docroot/Step+Path'>path name</a>. Null if not found.")
	public Step getStep(String stepPathName) {
		// Parses the path name with StepPath.fromString and delegates to getStep.
		return getStep(StepPath.fromString(stepPathName));
	}

	@ScriptApi("Get master step of the build.")
	public Step getMasterStep() {
		// Looks up the step at path "master"; Validate.notNull throws IllegalArgumentException if
		// it cannot be resolved.
		Step masterStep = getStep(StepPath.fromString("master"));
		Validate.notNull(masterStep);
		return masterStep;
	}
	
	@ScriptApi("Get reports data of this build. Key of the map represents report name, and value " +
			"of the map represents data of that report. This report data can be used to render build " +
			"notification templates. Refer to documentation of various reports plugin on how to use " +
			"the report data.")
	public Map<String, Object> getReports() {
		// Created empty on first access and not persisted, being transient; callers add report
		// data by report name.
		if (reports == null)
			reports = new HashMap<>();
		return reports;
	}

	public void setReports(Map<String, Object> reports) {
		this.reports = reports;
	}

	// Each previous-build lookup delegates to BuildManager on every call; nothing is cached here.
	@ScriptApi("Get previous build of this build. <em>null</em> will be returned if not found.")
	public Build getPrevious() {
		return BuildManager.instance.getPrevious(this);
	}
	
	@ScriptApi("Get previous finished build of this build. <em>null</em> will be returned if not found.")
	public Build getPreviousFinished() {
		return BuildManager.instance.getPreviousFinished(this);
	}
	
	@ScriptApi("Get previous successful build of this build. Null will be returned if not found.")
	public Build getPreviousSuccessful() {
		return BuildManager.instance.getPreviousSuccessful(this);
	}
	
	@ScriptApi("Get previous recommended build of this build. Null will be returned if not found.")
	public Build getPreviousRecommended() {
		return BuildManager.instance.getPreviousRecommended(this);
	}
	
	@ScriptApi("Get log file url of specified step path name. Build log url will be returned " +
			"if the step path name is specified as null.")
	public String getLogUrl(String stepPathName) {
		// The base URL comes from the system setting. Without a step name the result is
		// "<url>/build/<id>/log"; with one it is "<url>/step_log/<id>/<name>", the name
		// path-encoded as UTF-8 by Wicket's UrlEncoder.
		String urlRoot = SettingManager.instance.getSystemSetting().getUrl();
		if (stepPathName == null)
			return urlRoot + "/build/" + getId() + "/log";
		else 
			return urlRoot + "/step_log/" + getId() + "/" + UrlEncoder.PATH_INSTANCE.encode(stepPathName, Charsets.UTF_8);
	}
	
	@ScriptApi("Get full build log file URL.")
	public String getLogUrl() {
		return getLogUrl(null);
	}
	
	// Uses the Quickbuild instance URL, whereas getLogUrl uses the system setting URL.
	@ScriptApi("Get dashboard URL of this build.")
	public String getUrl() {
		return Quickbuild.getInstance().getUrl() + "/build/" + getId();
	}
	
	// The lock name depends only on the id, so a build and its clones share the same lock.
	public Lock lock() {
		return LockUtils.lock("build:" + getId());
	}

	@ScriptApi("Whether or not this build has errors. A build may has errors even if it " +
			"is successful. This can occur if some steps are failed but success condition " +
			"of the containing composite step ignores these failures.")
	public boolean hasErrors() {
		// Checks the build-level error message first, then every step runtime, so a successful
		// build can still report errors.
		if (getErrorMessage() != null)
			return true;
		
		for (StepRuntime runtime: stepRuntimes.values()) {
			if (runtime.getErrorMessage() != null)
				return true;
		}
		return false;
	}
	
	@ScriptApi("Get all repositories used in the build. This is somewhat slow as QuickBuild has to " +
			"merge repository definition information kept in configuration with repository runtime information " +
			"recorded in build. Call getRepositoryRuntimes() instead if all you want to get is repository " +
			"runtime information, as it will be much fast.")
	public List<Repository<?>> getRepositories() {
		BuildRequest request = getRequest();
		// Serialize cache access on the build request while one is present
		if (request != null) {
			synchronized(request) {
				return internalGetRepositories();
			}
		} else {
			return internalGetRepositories();
		}
	}

	// Follows the order of repositoryRuntimes and leaves out names the configuration cannot
	// resolve. getRepository enters the monitor on the same request again, which Java allows
	// because intrinsic locks are reentrant.
	private List<Repository<?>> internalGetRepositories() {
		List<Repository<?>> repositories = new ArrayList<>();
		for (Map.Entry<String, RepositoryRuntime> entry: repositoryRuntimes.entrySet()) {
			Repository<?> repository = getRepository(entry.getKey());
			if (repository != null)
				repositories.add(repository);
		}
		
		return repositories;
	}
	
	@ScriptApi("Get all steps used in the build. This is somewhat slow as QuickBuild needs to merge " +
			"step definiton information kept in configuration with step runtime information recorded " +
			"in build. Call getStepRuntimes() instead if all you want to get is step runtime " +
			"information, as this will be much fast.")
	public List<Step> getSteps() {
		BuildRequest request = getRequest();
		// Serialize cache access on the build request while one is present
		if (request != null) {
			synchronized(request) {
				return internalGetSteps();
			}
		} else {
			return internalGetSteps();
		}
	}

	// Parses each recorded step path string back into a StepPath and resolves it through getStep,
	// dropping steps the configuration does not define; the order matches stepRuntimes.
	private List<Step> internalGetSteps() {
		List<Step> steps = new ArrayList<>();
		for (Map.Entry<String, StepRuntime> entry: stepRuntimes.entrySet()) {
			StepPath path = StepPath.fromString(entry.getKey());
			Step step = getStep(path);
			if (step != null)
				steps.add(step);
		}
		
		return steps;
	}

	// A plain HashMap created lazily; coordination between threads comes from callers locking on
	// the request, not from the map.
	public Map<StepPath, Step> getStepCache() {
		if (stepCache == null)
			stepCache = new HashMap<>();
		return stepCache;
	}

	public Map<String, Repository<?>> getRepositoryCache() {
		if (repositoryCache == null)
			repositoryCache = new HashMap<>();
		return repositoryCache;
	}

	// Returns the backing map itself, so writes here bypass the wrapping done by
	// getVariableValues.
	public HashMap<String, SecretAwareString> getSecretAwareVariableValues() {
		return secretAwareVariableValues;
	}

	/**
	 * Get variable of specified name in this build. The variable is looked up from 
	 * variables already resolved in this build first, then from variable values recorded 
	 * in this build, and at last from configuration hierarchy of this build.
	 * 
	 * @param varName
	 * 			name of the variable
	 * @return
	 * 			variable of specified name, or null if no such variable can be found
	 */
	@ScriptApi("Get variable of specified name. Null if not found.")
	public VariableWrapper getVar(String varName) {
		// Lookup order: resolved-variable cache, recorded values, configuration hierarchy. A
		// recorded value is taken as is; a configuration value is marked for interpolation. Either
		// is flagged secret when its definition uses a secret value provider or password prompt,
		// then cached. A name found nowhere returns null and is not cached.
		VariableWrapper var = getVariables().get(varName);
		if (var == null) {
			for (Map.Entry<String, SecretAwareString> entry: getSecretAwareVariableValues().entrySet()) {
				if (entry.getKey().equals(varName)) {
					var = new VariableWrapper(varName, entry.getValue().getString());
					Variable varDef = getConfiguration().findVar(var.getName());
					if (varDef != null && (varDef.getValueProvider() instanceof SecretValueProvider || 
							varDef.getPromptSetting() instanceof PromptAsPasswordInput)) {
						var.setSecret(true);
					}
					getVariables().put(varName, var);
					return var;
				}
			}
		
			Variable varDef = getConfiguration().findVar(varName);
			if (varDef != null) {
				var = new VariableWrapper(varName, varDef.getValue());
				var.setInterpolate(true);
				if (varDef.getPromptSetting() instanceof PromptAsPasswordInput 
								|| varDef.getValueProvider() instanceof SecretValueProvider) {
					var.setSecret(true);
				}
				getVariables().put(varName, var);
			}
		}
		
		return var;
	}
	
	@ScriptApi("Get variable value of specified name. Null if not found.")
	public String getVarValue(String varName) {
		VariableWrapper var = getVar(varName);
		// Unknown variables give null instead of throwing.
		return var!=null? var.getValue(): null;
	}

	@ScriptApi("Render whole log as html. Passed parameter controls whether or not to render step information.")
	public String renderLogAsHtml(boolean showStep) {
		InputStream is = null;
		// The whole rendered log is read into memory as one string; the stream is closed quietly
		// in every case and IOException is rethrown unchecked.
		try {
			is = new BuildLog(getId()).getHtmlInputStream(showStep);
			return IOUtils.toString(is);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	public String renderLogAsHtml() {
		return renderLogAsHtml(false);
	}

	@ScriptApi("Render whole log as text. Passed parameter controls whether or not to render step information.")
	public String renderLogAsText(boolean showStep) {
		InputStream is = null;
		// Lines are joined with "\n" regardless of platform, while saveLogAsText uses the platform
		// line separator.
		try {
			is = new BuildLog(getId()).getTextInputStream("\n", showStep);
			return IOUtils.toString(is);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	public String renderLogAsText() {
		return renderLogAsText(false);
	}

	@ScriptApi("Save build log as text into specified file. The first parameter specified the " +
			"file to save, and the second paraemter controls whether or not to render step information.")
	public void saveLogAsText(File file, boolean showStep) {
		// Creates the missing parent directory first so FileOutputStream can open the file; an
		// existing target file is overwritten.
		if (!file.getParentFile().exists())
			FileUtils.createDir(file.getParentFile());
		
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new BuildLog(getId()).getTextInputStream(Constants.LINE_SEPARATOR, showStep);
			os = new FileOutputStream(file);
			IOUtils.copy(is, os);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}
	
	// Sends the values currently held in the resolved-variable map, keyed by this build's id, to
	// the server service.
	@ScriptApi("Flush variable values to database")
	public void flushVariables() {
		Quickbuild.getServerService().flushBuildVariables(getId(), getVariables().values());
	}

	public void saveLogAsText(File file) {
		saveLogAsText(file, false);
	}

	@ScriptApi("Render portion of the build log around specified pattern with specified range. The first param " +
			"should be a Java pattern matching lines of the log, and the second param should be a range indicating " +
			"how many lines (both before and after) around the matched line should be read. The third " +
			"parameter controls whether or not to render step information")
	public String renderLogAsText(String pattern, int range, boolean showStep) {
		// The log is first copied to a temporary file because FileUtils.readFileAsString extracts
		// matching lines with their context from a file.
		File tempFile = FileUtils.createTempFile("logastext");
		OutputStream os = null;
		InputStream is = null;
		try {
			os = new FileOutputStream(tempFile);
			is = new BuildLog(getId()).getTextInputStream("\n", showStep);
			IOUtils.copy(is, os);
			// Both streams are closed and nulled before reading, so the file is complete when read
			// and the closeQuietly calls in finally do nothing; the temporary file is deleted in
			// every case.
			is.close();
			is = null;
			os.close();
			os = null;
			
			return FileUtils.readFileAsString(tempFile, pattern, range);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
			FileUtils.deleteFile(tempFile);
		}
	}
	
	public String renderLogAsText(String pattern, int range) {
		return renderLogAsText(pattern, range, false);
	}
	
	public void publish(String srcDir, String filePatterns, String destDir) {
		Grid grid = Quickbuild.getInstance(Grid.class);
		GridNode serverNode = grid.getServerNode();
		GridNode localNode = grid.getLocalNode();
		// srcDir is resolved against the configuration's workspace directory, and the destination
		// is the build's publish directory on the server, extended by destDir when given. Files
		// matching filePatterns go from the local grid node to the server node.
		String srcPath = FileUtils.resolvePath(getConfiguration().getWorkspaceDir(), srcDir).getAbsolutePath();
		String destPath = Quickbuild.getServerService().getBuildPublishDir(getId());
		if (destDir != null)
			destPath += "/" + destDir;
		grid.transferFiles(localNode, srcPath, filePatterns, serverNode, destPath, false, false, null, destPath);
	}
	
	public void publish(File file, String destPath) {
		Grid grid = Quickbuild.getInstance(Grid.class);
		GridNode serverNode = grid.getServerNode();
		GridNode localNode = grid.getLocalNode();
		// destPath is taken relative to the build's publish directory on the server; the single
		// file is sent from the local node.
		destPath = Quickbuild.getServerService().getBuildPublishDir(getId()) + "/" + destPath;
		grid.transferFile(localNode, file.getAbsolutePath(), serverNode, destPath, null, destPath);
	}
	
	public User getRequester() {
		return requester;
	}

	public void setRequester(User requester) {
		this.requester = requester;
	}

	public String getRequesterName() {
		// Scheduled builds report "Scheduler" even if a requester is set; with no requester the
		// name is "System". Example: a user named "admin" with full name "Administrator" gives
		// "admin (Administrator)".
		if (isScheduled()) {
			return "Scheduler";
		} else if (getRequester() == null) {
			return "System";
		} else if (getRequester().getFullName() != null) {
			return getRequester().getName() + " (" + getRequester().getFullName() + ")";
		} else { 
			return getRequester().getName();
		}
	}

	public User getCanceller() {
		return canceller;
	}

	public void setCanceller(User canceller) {
		this.canceller = canceller;
	}

	public String getCancellerName() {
		// No canceller yields "System"; otherwise the user's display name.
		if (getCanceller() == null) {
			return "System";
		} else {
			return getCanceller().getDisplayName();
		}
	}
	
	public BuildRequest getRequest() {
		return request;
	}

	public void setRequest(BuildRequest request) {
		this.request = request;
	}

	public static String version4latest(Status status) {
		// Maps a status to its reserved latest version: FAILED gives "latest_failed", null gives
		// "latest".
		if (status != null)
			return "latest_" + status.name().toLowerCase();
		else
			return "latest";
	}
	
	public static String version4latest() {
		return version4latest(null);
	}
	
	public static String name4latest(Long configurationId, Status status) {
		// Joins the configuration id and the latest version with a dot: id 5 with SUCCESSFUL gives
		// "5.latest_successful".
		return configurationId + "." + version4latest(status);
	}
	
	public static String name4latest(Long configurationId) {
		return name4latest(configurationId, null);
	}
	
	@ScriptApi("Whether or not the build is broken. A build is considered broken "
			+ "if previous is successful but now is failed.")
	public boolean isBroken() {
		// The build examined is the one held in Context, compared with its previous finished
		// build. Broken means previous SUCCESSFUL or RECOMMENDED and current FAILED, CANCELLED or
		// TIMEOUT; a running current build or no previous finished build gives false.
		Build current = Context.getBuild();
		Build previous = current.getPreviousFinished();
		
		return previous != null 
				&& (previous.isSuccessful() || previous.isRecommended()) 
				&& (current.isFailed() || current.isCancelled() || current.isTimeout());
	}
	
	@ScriptApi("Whether or not the build is fixed. A build is considered fixed "
			+ "if previous is failed but now is successful.")
	public boolean isFixed() {
		// Mirror of isBroken: previous FAILED, CANCELLED or TIMEOUT and current SUCCESSFUL or
		// RECOMMENDED.
		Build current = Context.getBuild();
		Build previous = current.getPreviousFinished();
		
		return previous != null
				&& (previous.isFailed() || previous.isCancelled() || previous.isTimeout())
				&& (current.isSuccessful() || current.isRecommended());
	}

	public BuildLogger getLogger() {
		return logger;
	}

	public void setLogger(BuildLogger logger) {
		this.logger = logger;
	}

	@Override
	public Build clone() {
		// Copies scalar fields and references to related entities, and gives the clone its own
		// copies of each step runtime, repository runtime and secret-aware value.
		// masterNodeAddress, waitDuration, the dependency collections, promotedTo, latestAwareId
		// and transient state such as caches, reports, request, logger and job are not copied.
		Build clone = new Build();
		clone.beginDate = beginDate;
		clone.canceller = canceller;
		clone.configuration = configuration;
		clone.description = description;
		clone.duration = duration; 
		clone.errorMessage = errorMessage; 
		clone.setId(getId());
		clone.promotedFrom = promotedFrom;
		clone.requester = requester;
		clone.scheduled = scheduled;
		clone.status = status; 
		clone.statusDate = statusDate;
		clone.shortBranch = shortBranch;
		clone.version = version; 
				
		for (Map.Entry<String, StepRuntime> entry: stepRuntimes.entrySet()) 
			clone.stepRuntimes.put(entry.getKey(), entry.getValue().clone());
		
		for (Map.Entry<String, RepositoryRuntime> entry: repositoryRuntimes.entrySet()) 
			clone.repositoryRuntimes.put(entry.getKey(), entry.getValue().clone());
		
		clone.secretAwareVariableValues = new LinkedHashMap<>();
		for (Map.Entry<String, SecretAwareString> entry: secretAwareVariableValues.entrySet()) 
			clone.secretAwareVariableValues.put(entry.getKey(), new SecretAwareString(entry.getValue()));
		
		// Iterating a synchronized map requires holding its lock; the clone's map receives the
		// same VariableWrapper instances, not copies.
		synchronized (getVariables()) {
			clone.getVariables().putAll(getVariables());
		}
		
		return clone;
	}

	public Build getChangeBase() {
		// Computed once per object from Context. Inside a running build it is that build's
		// previous build, limited to this build's branch when one is set; outside a build it is
		// the latest build of the Context configuration, again per branch. Validate.notNull throws
		// if Context has no configuration.
		if (changeBase == null) {
			Validate.notNull(Context.getConfiguration());

			if (Context.getBuild() != null) {
				if (getShortBranch() == null)
					changeBase = new Single<Build>(Context.getBuild().getPrevious());
				else
					changeBase = new Single<Build>(BuildManager.instance.getPrevious(Context.getBuild(), getShortBranch()));
			} else {
				if (getShortBranch() == null)
					changeBase = new Single<Build>(Context.getConfiguration().getLatestBuild());
				else
					changeBase = new Single<Build>(BuildManager.instance.getLatest(
							Context.getConfiguration(), null, getShortBranch()));
			}
		}

		return changeBase.getValue();
	}

	// Created lazily and not synchronized.
	public Set<String> getWaitingNodes() {
		if (waitingNodes == null) 
			waitingNodes = new HashSet<>();

		return waitingNodes;
	}
	
	// Default fields go first, then the repository cache and the step cache as two extra objects;
	// readObject must read them in this same order. Each cached object is written with its
	// interpolator removed and build link cleared, and null entries stay null so unresolved names
	// remain cached.
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		
		Map<String, Repository<?>> repositoryCache = new HashMap<>();
		for (Map.Entry<String, Repository<?>> entry: getRepositoryCache().entrySet()) { 
			Repository<?> repository;
			if (entry.getValue() != null) {
				repository = scriptEngine.uninstallInterpolator(entry.getValue());
				repository.setBuild(null);
			} else {
				repository = null;
			}
			repositoryCache.put(entry.getKey(), repository);
		}
		oos.writeObject(repositoryCache);
		
		Map<StepPath, Step> stepCache = new HashMap<>();
		for (Map.Entry<StepPath, Step> entry: getStepCache().entrySet()) { 
			Step step;
			if (entry.getValue() != null) {
				step = scriptEngine.uninstallInterpolator(entry.getValue());
				step.setBuild(null);
			} else {
				step = null;
			}
			stepCache.put(entry.getKey(), step);
		}
		oos.writeObject(stepCache);
	}
	
	// Reverses writeObject: after the default fields it reads the repository cache, then the step
	// cache, reinstalls the interpolator on each non-null value and binds it to this deserialized
	// build.
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		
		Map<String, Repository<?>> repositoryCache = (Map<String, Repository<?>>) ois.readObject();
		
		for (Map.Entry<String, Repository<?>> entry: repositoryCache.entrySet()) { 
			Repository<?> repository;
			if (entry.getValue() != null) {
				repository = scriptEngine.installInterpolator(entry.getValue());
				repository.setBuild(this);
			} else {
				repository = null;
			}
			getRepositoryCache().put(entry.getKey(), repository);
		}
		
		Map<StepPath, Step> stepCache = (Map<StepPath, Step>) ois.readObject();
		for (Map.Entry<StepPath, Step> entry: stepCache.entrySet()) { 
			Step step;
			if (entry.getValue() != null) {
				step = scriptEngine.installInterpolator(entry.getValue());
				step.setBuild(this);
			} else {
				step = null;
			}
			getStepCache().put(entry.getKey(), step);
		}
	}
	
	public String getLatestAwareId() {
		// Falls back to the numeric id as a string, which then requires the id to be set.
		if (latestAwareId != null)
			return latestAwareId;
		else
			return getId().toString();
	}
	
	public void setLatestAwareId(String latestAwareId) {
		this.latestAwareId = latestAwareId;
	}

	// Returns null for null text. Each secret variable whose snapshot has at least 5 characters is
	// replaced by "*****" both as is and URL-encoded; shorter snapshots stay visible. Example:
	// snapshot "p@ss word" masks both "p@ss word" and "p%40ss+word".
	public String obfuscateSecrets(Map<String, VariableWrapper> variables, String text) {
		if (text != null) {
			for (VariableWrapper each: variables.values()) {
				if (each.isSecret() && each.getSnapshot() != null && each.getSnapshot().length() >= 5) {
					text = StringUtils.replace(text, each.getSnapshot(), "*****");
					try {
						text = StringUtils.replace(text, URLEncoder.encode(each.getSnapshot(), "UTF-8"), "*****");
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException(e);
					}
				}
			}
			
			// Text mentioning HessianProtocolException is escaped with Java string escapes,
			// turning control characters and non-ASCII characters into escape sequences;
			// StringUtils.trimControls is then applied to every non-null text.
			if (text.contains("HessianProtocolException")) 
				text = StringEscapeUtils.escapeJava(text);
			
			text = StringUtils.trimControls(text);
		}
		
		return text;
	}
	
	public String obfuscateSecrets(String text) {
		// Uses this build's resolved-variable map, so only secrets already resolved into that map
		// are masked.
		return obfuscateSecrets(getVariables(), text);
	}

	@Override
	public String transformLogMessage(String message) {
		// Every message handed to this build as a log transformer goes through the same masking.
		return obfuscateSecrets(message);
	}

	public Status getCurrentStatus() {
		// A finished build returns its stored status. Otherwise the status is predicted from the
		// step in Context: any failed previous sibling gives FAILED, else any cancelled one gives
		// CANCELLED, else SUCCESSFUL. Failure is checked first, so a mix of failed and cancelled
		// siblings reports FAILED.
		if (isFinished())
			return getStatus();
		Step step = Context.getStep();
		if (new AnyPreviousSiblingStepFailed().satisfied(step)) {
			return Status.FAILED;
		} else if (new AnyPreviousSiblingStepCancelled().satisfied(step)) {
			return Status.CANCELLED;
		} else {
			return Status.SUCCESSFUL;
		}
	}
	
}

package com.welremex.quickbuild.model;

import com.google.common.base.Optional;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.General;
import com.welremex.quickbuild.annotation.Html;
import com.welremex.quickbuild.annotation.Inheritable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Name;
import com.welremex.quickbuild.annotation.Numeric;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.extensionpoint.ArtifactStorageProvider;
import com.welremex.quickbuild.extensionpoint.VersionManagerProvider;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.migration.MigrationListener;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.ShortBranch;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.configuration.artifactcleanup.ArtifactCleanupStrategy;
import com.welremex.quickbuild.setting.configuration.artifactcleanup.DisableAutoCleanupArtifact;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ArtifactStorage;
import com.welremex.quickbuild.setting.configuration.artifactstorage.FailsafeArtifactStorage;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ServerArtifactStorage;
import com.welremex.quickbuild.setting.configuration.buildcleanup.BuildCleanupStrategy;
import com.welremex.quickbuild.setting.configuration.buildcleanup.DisableAutoCleanupBuild;
import com.welremex.quickbuild.setting.configuration.buildcondition.BuildCondition;
import com.welremex.quickbuild.setting.configuration.buildcondition.BuildIfChanged;
import com.welremex.quickbuild.setting.configuration.customcolumn.CustomColumnConfig;
import com.welremex.quickbuild.setting.configuration.loglevel.BuildLogLevel;
import com.welremex.quickbuild.setting.configuration.nodeassignment.AndAssignment;
import com.welremex.quickbuild.setting.configuration.nodeassignment.NodeAssignment;
import com.welremex.quickbuild.setting.configuration.nodeassignment.NodeAssignmentCriteria;
import com.welremex.quickbuild.setting.configuration.notification.Notification;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;
import com.welremex.quickbuild.setting.configuration.snapshot.SnapshotTaking;
import com.welremex.quickbuild.setting.configuration.storage.StorageSetting;
import com.welremex.quickbuild.setting.configuration.storage.UseGlobalStorage;
import com.welremex.quickbuild.setting.configuration.version.FailsafeVersionManager;
import com.welremex.quickbuild.setting.configuration.version.UseSpecifiedVersion;
import com.welremex.quickbuild.setting.configuration.version.VersionManager;
import com.welremex.quickbuild.setting.configuration.workspace.UseNameAsWorkspace;
import com.welremex.quickbuild.setting.configuration.workspace.WorkspaceSetting;
import com.welremex.quickbuild.stepsupport.CompositeStep;
import com.welremex.quickbuild.stepsupport.RepositoryStep;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.taskschedule.schedule.NoSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;
import com.welremex.quickbuild.util.EasyMap;
import com.welremex.quickbuild.util.LockUtils;
import com.welremex.quickbuild.util.Single;
import com.welremex.quickbuild.variable.DoNotPrompt;
import com.welremex.quickbuild.variable.PromptSetting;
import com.welremex.quickbuild.variable.Variable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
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
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapped as a JPA entity whose (parent, name) pair must be unique, so two siblings cannot share a
 * name. Hibernate's dynamic insert and update write only non-null or changed columns, and the
 * entity sits in the second-level cache with read-write concurrency.
 */
@ScriptApi("This class represents a QuickBuild configuration.")
@Entity
@DynamicInsert
@DynamicUpdate
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = {"parent", "name"}) })
public class Configuration extends AbstractEntity {

    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);
    
    public static final Long ROOT_ID = 1L;
    
    // getPathName joins ancestor names with this character, while getDisplayName strips a root
    // prefix using a literal "/" and length() + 1, so both places assume a one-character "/"
    // separator.
    public static final char PATH_SEPARATOR = '/';

    // getVariablePromptBeanClass names its generated class with this prefix plus "_" and the id;
    // for id 42 the class is BuildVariablePromptBean_42, so each configuration gets its own class
    // name.
    public static final String VARIABLE_PROMPT_BEAN_PREFIX = "BuildVariablePromptBean";
    
    // Serves both as the column length of errorMessage and as the cut-off in setErrorMessage, so
    // any stored message fits its column.
    private static final int MAX_ERROR_MESSAGE_LEN = 2048;
    
	// These Boolean flags are three-valued: null means "use the parent's value", and the matching
	// find* method supplies a default once the root is reached without a value.
	private Boolean concurrent;

    private Boolean triggerDependents;
    
    private Boolean recordSCMChanges;
    
    @Column(name="QB_PAUSE_NOTIFY")
    private Boolean pauseNotification;
    
    @Column(name="QB_QUEUE_CHANGED")
    private Boolean queueChangedBranchesOnly;
    
    @Column(name="QB_AUDIT_REQUEST")
    private Boolean auditBuildRequest;
    
    @Column(name="QB_VALIDATE_VAR")
    private Boolean validateVariables;
    
    private Boolean disabled;
    
    @Column(name="QB_SHOW_PIPE_CONF")
    private Boolean showConfigurationInPipeline;
    
    @Column(name="QB_PIPELINE_NAME")
    private String pipelineName;
    
    private Boolean legacyCmdMode;
    
    // Static, so one monitor is shared by every Configuration in the JVM. getNextVersion holds it
    // around the refresh, compute and save steps of the no-session branch so that two threads
    // cannot compute the same next version from the same stored state.
    private static Object versionLock = new Object();
    
    // Carries no @Transient marker, so JPA maps it as an ordinary column by default.
    private String activeRepository;
    
    // Eager loading with a separate select pulls in the whole ancestor chain when a configuration
    // loads, and every find* walk depends on getParent() through it. A null parent marks the root
    // (see isRoot).
    @ManyToOne(fetch=FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @Index(name="IFK_CONF_PARENT")
    @ForeignKey(name="FK_CONF_PARENT")
    private Configuration parent;
    
	// Inverse side of parent: JPA writes the foreign key from the child's parent field, so adding
	// to or removing from this collection alone does not move a child in the database.
	@OneToMany(mappedBy="parent")
	private Collection<Configuration> children;
	
	// With cascade REMOVE, deleting the configuration through JPA also deletes its audits; the
	// same applies to authorizations, subscriptions, build options and promote options, but not to
	// builds, children or trigger dependences.
	@OneToMany(mappedBy="configuration", cascade=CascadeType.REMOVE)
	private Collection<Audit> audits;
	
	// Null means "not yet built from versionManagerDOM"; a Single that holds null means "built,
	// and this level sets no version manager". The holder keeps those two states apart.
	@Transient
	private Single<VersionManager> versionManagerEditHelper;
	
	@Transient
	private Single<ArtifactStorage> artifactStorageEditHelper;
	
	@OneToMany(mappedBy="configuration", cascade=CascadeType.REMOVE)
	private Collection<Authorization> authorizations;

	@OneToMany(mappedBy="configuration", cascade=CascadeType.REMOVE)
	private Collection<Subscription> subscriptions;
	
	// Declared without cascade, so removing the configuration entity does not remove its builds
	// through JPA.
	@OneToMany(mappedBy="configuration")
	private Collection<Build> builds;
	
    @OneToMany(mappedBy="configuration", cascade=CascadeType.REMOVE)
    private Collection<BuildOption> buildOptions;
    
    @OneToMany(mappedBy="configuration", cascade=CascadeType.REMOVE)
    private Collection<PromoteOption> promoteOptions;
    
    @Column(nullable=false)
    private String name;
    
    @Lob
    @Column(length=65535)
    private String description;
    
    // Display rank among siblings; a lower value shows first, and new configurations start at 100.
    private int order = 100;
    
	// As a @Lob of a non-string type, this object is stored as a serialized binary large object;
	// the same holds for the other @Lob setting objects below.
	@Lob
	@Column(length=65535)
	private SnapshotTaking snapshotTaking;
	
	@Lob
	@Column(length=65535)
	private BuildCondition buildCondition;
	
	@Lob
	@Column(length=65535)
	private String preQueueScript;
	
	@Lob
	@Column(length=65535)
	private String preBuildScript;
	
	@Lob
	@Column(length=65535)
	private String postBuildScript;
	
	@Lob
    @Column(name="POST_REC_SCRIPT", length=65535)
	private String postRecommendScript;

    @Lob
    @Column(name="POST_UNREC_SCRIPT", length=65535)
    private String postUnrecommendScript;
    
	@Lob
    @Column(name="QB_CMD_PRE_KILL", length=65535)
	private String commandPreKillScript;
    
    @Column(name="QB_PARA_VERTICAL")
    private Boolean showParallelStepsVertically;
    
    @Lob
    @Column(name="QB_CUSTOM_COL_CONF", length=65535)
    private CustomColumnConfig customColumnConfig;
    
    // Persisted form of the version manager. getVersionManager() rebuilds a bean from it, and
    // getNextVersion reads and rewrites it; null means the parent's version manager applies.
    @Lob
    @Column(length=65535)
    private VersionedDocument versionManagerDOM;
    
	@Lob
	@Column(length=65535)
    private StorageSetting storageSetting;
	
	@Lob
	@Column(length=65535)
	private WorkspaceSetting workspaceSetting;
	
    @Lob
    @Column(length=65535)
    private VersionedDocument artifactStorageDOM;

    // Holds the artifact storage that findArtifactStorage resolved through the hierarchy, with the
    // interpolator already installed. Only findArtifactStorage assigns it, and nothing in this
    // class clears it, so the first resolved value is kept for the life of the instance.
    private transient ArtifactStorage foundArtifactStorage;
    
    @Lob 
    @Column(length=65535)
    private Schedule schedule;

    @Lob 
    @Column(length=65535)
    private BuildCleanupStrategy buildCleanupStrategy;
    
    @Lob 
    @Column(length=65535)
    private ArtifactCleanupStrategy artifactCleanupStrategy;
    
    @Lob
    @Column(name="QB_BLD_DEL_SCRIPT", length=65535)
    private String onBuildDeletionScript;

    @Lob
    @Column(name="QB_CONF_DEL_SCRIPT", length=65535)
    private String onConfigurationDeletionScript;

    @Lob
    @Column(length=65535)
    private NodeAssignment nodeAssignment;
    
    // Kept as text so that it can hold an expression; findPriority interpolates it before parsing
    // it as an int.
    @Lob
    @Column(length=65535)
    private String priority;

    // Text for the same reason as priority; findTimeout interpolates and parses it as minutes.
    private String timeout;
    
    @Lob
    @Column(length=65535)
    private String forceKillTimeout;
    
    @Lob
    @Column(length=65535)
    private BuildLogLevel logLevel;
    
    // Unlike the list fields below, this one has no initializer, so the getter can return null.
    @Lob
    @Column(length=65535)
    private ArrayList<ShortBranch> shortBranches;
    
    // Starts at the time the object is constructed. volatile makes a new value visible to other
    // threads without locking.
    @Column(nullable=false)
	@Type(type="com.welremex.quickbuild.persistence.DateType")
    private volatile Date statusDate = new Date();
    
    // A non-null value is what isInError reports as the error state; setErrorMessage shortens
    // incoming text to the column length.
    @Column(length=MAX_ERROR_MESSAGE_LEN)
    private volatile String errorMessage;
    
    @Column(name="QB_ACCESS_DENY_MSG")
    private String accessDeniedMessage;
    
    // LinkedHashMap keeps insertion order, and the non-null column is met because every new
    // instance starts with an empty map; the same holds for the other DOM maps and lists below.
    @Column(nullable=false, length=1048576)
    @Lob
    private LinkedHashMap<String, VersionedDocument> pluginSettingDOMs = new LinkedHashMap<>();

    @Column(nullable=false, length=65535)
    @Lob
    private LinkedHashMap<String, Serializable> data = new LinkedHashMap<>();
    
    // Runtime scratch map that is never persisted; getCache creates it on first use.
    private transient Map<String, Object> cache;
    
    // Keyed by step name. getStep, findStep and findStepDeclarer look up this key, and getSteps
    // rebuilds a Step from each value.
    @Column(nullable=false, length=1048576)
    @Lob
    private LinkedHashMap<String, VersionedDocument> stepDOMs = new LinkedHashMap<>();
    
    @Column(nullable=false, length=1048576)
    @Lob
    private LinkedHashMap<String, VersionedDocument> repositoryDOMs = new LinkedHashMap<>();
    
    @Column(nullable=false, length=1048576)
    @Lob
    private LinkedHashMap<String, VersionedDocument> aggregationDOMs = new LinkedHashMap<>();
    
    // Declaration order matters: getVariablePromptBeanClass uses each variable's position as a
    // tie-breaker when ordering prompts.
    @Column(nullable=false, length=1048576)
    @Lob
    private ArrayList<Variable> variables = new ArrayList<>();
    
    @Column(nullable=false, length=1048576)
    @Lob
    private ArrayList<Notification> notifications = new ArrayList<>();
    
    @Column(nullable=false, length=1048576)
    @Lob
    private ArrayList<Promotion> promotions = new ArrayList<>();
    
    @Lob
    @Column(name="QB_CONF_ERR_NOTIFY", length=65535)
    private String emailsToBeNotifiedOfConfigurationError;
    
    // Both TriggerDependence collections are inverse sides; the dependency and dependent fields of
    // TriggerDependence own the link.
    @OneToMany(mappedBy="dependency")
    private Collection<TriggerDependence> dependents;
    
    @OneToMany(mappedBy="dependent")
    private Collection<TriggerDependence> dependencies;
    
    /*
     * Following fields are for runtime use only
     */
	private transient Class<?> variablePromptBeanClass;
    
    // Set on the freshly loaded copy that getNextVersion(true) works on, so that code reading
    // isDryRun can tell it is in that mode.
    @Transient
    private boolean dryRun;
    
    // Null means the latest build was never looked up. An absent Optional means it was looked up
    // and there was none, so the absence is cached as well.
    private transient Optional<Build> cachedLatestBuild;

    private transient Set<String> referencedGroups = new HashSet<>();
    
	@ScriptApi("Get parent configuration. <em>null</em> if this is the root configuration.")
	public Configuration getParent() {
        return parent;
    }

    public void setParent(Configuration parent) {
        this.parent = parent;
    }

    // Creates an empty list on first access when the field is null and returns that same instance
    // afterwards, so callers can iterate without a null check; the other collection getters below
    // work the same way.
    @ScriptApi("get direct children of this configuration.")
	public Collection<Configuration> getChildren() {
        if (children == null)
            children = new ArrayList<>();
        return children;
    }

    public void setChildren(Collection<Configuration> children) {
        this.children = children;
    }

	// Asks ConfigurationManager for the child by parent and name instead of scanning the children
	// collection.
	@ScriptApi("Get child of specified name. Null if not found.")
	public Configuration getChild(String childName) {
		return ConfigurationManager.instance.get(this, childName);
	}
	
	public Collection<Authorization> getAuthorizations() {
        if (authorizations == null)
            authorizations = new ArrayList<>();
        return authorizations;
    }

    public void setAuthorizations(Collection<Authorization> authorizations) {
        this.authorizations = authorizations;
    }

    public Collection<Subscription> getSubscriptions() {
		if (subscriptions == null)
			subscriptions = new ArrayList<>();
		return subscriptions;
	}

	public void setSubscriptions(Collection<Subscription> subscriptions) {
		this.subscriptions = subscriptions;
	}

	public Collection<Build> getBuilds() {
        if (builds == null)
            builds = new ArrayList<>();
        return builds;
    }

    public void setBuilds(Collection<Build> builds) {
        this.builds = builds;
    }

    public Collection<BuildOption> getBuildOptions() {
		if (buildOptions == null)
			buildOptions = new ArrayList<>();
		return buildOptions;
	}

	public void setBuildOptions(Collection<BuildOption> buildOptions) {
		this.buildOptions = buildOptions;
	}

    public Collection<PromoteOption> getPromoteOptions() {
        if (promoteOptions == null)
            promoteOptions = new ArrayList<>();
        return promoteOptions;
    }

    public void setPromoteOptions(Collection<PromoteOption> promoteOptions) {
        this.promoteOptions = promoteOptions;
    }

    @Editable(order=100)
    @Name
    @NotEmpty
    @ScriptApi("Get name of this configurtion.")
    @General
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Editable(order=150, description="Specify description of this configuration. Html tags can be used here.")
    @Multiline
    @ScriptApi("Get description of this configuration.")
    @General
    @Scriptable
    @Html
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    // Jsoup parses the HTML and keeps only its text; for example "<b>Nightly</b> build" becomes
    // "Nightly build". A null description gives null.
    public String getPlainDescription() {
    	if (getDescription() != null)
    		return Jsoup.parse(getDescription()).text();
    	else
    		return null;
    }

    @Editable(order=160, description = "Order of child configurations under the same parent will be compared to determine "
    		+ "the display position. Configuration taking less order value will be displayed first.")
    @ScriptApi("Get configuration order")
    @General
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Editable(name="Pre-Queue Script", order=200, description="Optionally execute specified script before queueing the "
			+ "build request. For example, you may modify request date of the build request so that it starts on a "
			+ "future time. Specifically, if the script returns a false boolean value, build request will be ignored. If "
			+ "left empty, pre-queue script of parent configuration will be used. ")
    @Script
    @Scriptable
    @Inheritable
    @Advanced
	public String getPreQueueScript() {
		return preQueueScript;
	}

	public void setPreQueueScript(String preQueueScript) {
		this.preQueueScript = preQueueScript;
	}

	@Editable(name="Snapshot Taking", order=210, description="This setting is used to determine current revisions of involved repositories when QuickBuild picks up build request from queue for processing. It "
			+ "will be executed before evaluating build condition.<br>"
			+ "<b>NOTE:</b> Please avoid using the build object in this script as build has not been generated yet, hence the value will be null.")
	@Inheritable(required=true)
	@Advanced
	public SnapshotTaking getSnapshotTaking() {
		return snapshotTaking;
	}

	public void setSnapshotTaking(SnapshotTaking snapshotTaking) {
		this.snapshotTaking = snapshotTaking;
	}
	
	@Editable(name="Pre-Build Script", order=220, description="Optionally execute specified script before running the build "
			+ "when QuickBuild thinks a new build is necessary after evaluating build condition. If left empty, "
			+ "pre-build script of parent configuration will be used.")
    @Script
    @Scriptable
    @Inheritable
    @Advanced
	public String getPreBuildScript() {
		return preBuildScript;
	}

	public void setPreBuildScript(String preBuildScript) {
		this.preBuildScript = preBuildScript;
	}

	@Editable(name="Post-Build Script", order=222, description="Optionally execute specified script after running the build. If "
			+ "left empty, post-build script of parent configuration will be used.")
    @Script
    @Scriptable
    @Inheritable
    @Advanced
	public String getPostBuildScript() {
		return postBuildScript;
	}

	public void setPostBuildScript(String postBuildScript) {
		this.postBuildScript = postBuildScript;
	}
	
	@Editable(name="Post-Recommend Script", order=224, description="Optionally execute specified script after recommending "
			+ "the build. If left empty, post-recommend script of parent configuration will be used.")
    @Script
    @Scriptable
    @Inheritable
    @Advanced
    public String getPostRecommendScript() {
        return postRecommendScript;
    }

    public void setPostRecommendScript(String postRecommendScript) {
        this.postRecommendScript = postRecommendScript;
    }
    
    @Editable(name="Post-Unrecommend Script", order=226, description="Optionally execute specified script after unrecommending "
            + "the build. If left empty, post-unrecommend script of parent configuration will be used.")
    @Script
    @Scriptable
    @Inheritable
    @Advanced
    public String getPostUnrecommendScript() {
        return postUnrecommendScript;
    }
    
    public void setPostUnrecommendScript(String postUnrecommendScript) {
        this.postUnrecommendScript = postUnrecommendScript;
    }

	@Editable(name="Command Pre-Kill Script", order=231, description="Optionally execute specified script before "
			+ "killing any external command spawned by this configuration. If left empty, command pre-kill script "
			+ "of parent configuration will be used.")
    @Script
    @Scriptable
    @Inheritable
    @Advanced
	public String getCommandPreKillScript() {
		return commandPreKillScript;
	}

	public void setCommandPreKillScript(String commandPreKillScript) {
		this.commandPreKillScript = commandPreKillScript;
	}

	@Editable(order=232, description="Whether or not to display parallel steps vertically. If left empty, setting of "
			+ "parent configuration will be used.")
	@Inheritable
	@Advanced
	public Boolean getShowParallelStepsVertically() {
		return showParallelStepsVertically;
	}

	public void setShowParallelStepsVertically(Boolean showParallelStepsVertically) {
		this.showParallelStepsVertically = showParallelStepsVertically;
	}

	@Editable(order=233, description="Whether or not to pause all notifications generated by this configuration. If left empty, "
			+ "setting of parent configuration will be used.")
	@Inheritable
	@Advanced
	public Boolean getPauseNotification() {
		return pauseNotification;
	}

	public void setPauseNotification(Boolean pauseNotification) {
		this.pauseNotification = pauseNotification;
	}

    @Editable(order=234, description="Optionally customize access denied message when access to the configuration is rejected")
	@Multiline(3)
	@Inheritable
	@Scriptable
	@Advanced
	public String getAccessDeniedMessage() {
		return accessDeniedMessage;
	}

	public void setAccessDeniedMessage(String accessDeniedMessage) {
		this.accessDeniedMessage = accessDeniedMessage;
	}

	// The first non-null message from this level upward wins. Only null counts as unset, so an
	// empty string on a child stops the walk and hides the parent's message; the script lookups
	// that run scripts use isNotBlank instead.
	public String findAccessDeniedMessage() {
		Configuration current = this;
		do {
			if (current.getAccessDeniedMessage() != null)
				return current.getAccessDeniedMessage();
			current = current.getParent();
		} while (current != null);
		return null;
	}
	
	@Editable(name="Custom Column Setting", order=235, description="Check this to display custom information in various tables of this configuration. "
			+ "If not defined, custom column setting of parent configuration will be used.")
	@Inheritable
	@Advanced
	public CustomColumnConfig getCustomColumnConfig() {
		return customColumnConfig;
	}

	public void setCustomColumnConfig(CustomColumnConfig customColumnConfig) {
		this.customColumnConfig = customColumnConfig;
	}

	// Same walk as findAccessDeniedMessage; a non-null but empty script on a nearer level is
	// returned in preference to a parent's script.
	public String findOnBuildDeletionScript() {
        Configuration current = this;
        do {
            if (current.getOnBuildDeletionScript() != null)
                return current.getOnBuildDeletionScript();
            current = current.getParent();
        } while (current != null);
        return null;
    }
    
    public String findPostRecommendScript() {
        Configuration current = this;
        do {
            if (current.getPostRecommendScript() != null)
                return current.getPostRecommendScript();
            current = current.getParent();
        } while (current != null);
        return null;
    }

	public String findPostUnrecommendScript() {
        Configuration current = this;
        do {
            if (current.getPostUnrecommendScript() != null)
                return current.getPostUnrecommendScript();
            current = current.getParent();
        } while (current != null);
        return null;
    }

	public String findOnConfigurationDeletionScript() {
        Configuration current = this;
        do {
            if (current.getOnConfigurationDeletionScript() != null)
                return current.getOnConfigurationDeletionScript();
            current = current.getParent();
        } while (current != null);
        return null;
    }

	// Returns false when no level sets the flag; the Boolean found is unboxed into the primitive
	// result.
	public boolean findShowParallelStepsVertically() {
		Configuration current = this;
		do {
			if (current.getShowParallelStepsVertically() != null)
				return current.getShowParallelStepsVertically();
			current = current.getParent();
		} while (current != null);
		return false;
	}
	
	// Defaults to false, so notifications stay active unless some level in the chain sets the
	// flag.
	public boolean findPauseNotification() {
		Configuration current = this;
		do {
			if (current.getPauseNotification() != null)
				return current.getPauseNotification();
			current = current.getParent();
		} while (current != null);
		return false;
	}

	public CustomColumnConfig findCustomColumnConfig() {
		Configuration current = this;
		do {
			if (current.getCustomColumnConfig() != null)
				return current.getCustomColumnConfig();
			current = current.getParent();
		} while (current != null);
		return null;
	}
	
    public VersionedDocument getVersionManagerDOM() {
        return versionManagerDOM;
    }

    public void setVersionManagerDOM(VersionedDocument versionManagerDOM) {
        this.versionManagerDOM = versionManagerDOM;
    }

    public VersionedDocument getArtifactStorageDOM() {
		return artifactStorageDOM;
	}

	public void setArtifactStorageDOM(VersionedDocument artifactStorageDOM) {
		this.artifactStorageDOM = artifactStorageDOM;
	}

    // Builds a configuration with no version manager DOM, so its next version comes from an
    // ancestor, or from "1.0.0" in getNextVersion when none has one.
    public Configuration() {
    	this(false);
    }

	// With true, seeds this level with a UseSpecifiedVersion set to "1.0.0", stored as a DOM so
	// that getNextVersion finds a version manager here without consulting ancestors.
	public Configuration(boolean initNextVersion) {
        if (initNextVersion) {
            UseSpecifiedVersion versionManager = new UseSpecifiedVersion();
            versionManager.setVersion("1.0.0");
            setVersionManagerDOM(VersionedDocument.fromBean(versionManager));
        }
	}
    
	// Both modes walk up from the configuration to the nearest level with a version manager DOM
	// and ask it for getNext(). Dry run works on a freshly loaded copy and saves nothing. The
	// normal mode refreshes the declaring level's DOM, computes the value and saves the updated
	// manager back to that declaring level, which may be an ancestor. Either mode returns "1.0.0"
	// when no level defines one.
	@ScriptApi("Get next build version of this configuration. The boolean parameter tells QuickBuild whether or not to calculate next build version in dry run mode. "
			+ "Dry run mode will not persist any changes made during calculating next build version, for example, increased variables will not be saved into configuration.")
    public String getNextVersion(boolean dryRun) {
		if (dryRun) {
			// A reloaded copy keeps side effects of getNext (for example, changed variables) off
			// this instance, and the dry-run flag marks the copy for code that checks isDryRun.
			Configuration reloaded = ConfigurationManager.instance.load(getId());
			reloaded.setDryRun(true);
			
			try {
				// A throwaway Build tied to the copy and to the current request is pushed onto
				// Context so that interpolated expressions in the version manager have a build to
				// read; it is never saved.
				Build build = new Build();
				build.setConfiguration(reloaded);
				build.setRequest(Context.getRequest());
				
				Context.push(build);
				
				Configuration current = reloaded;
				do {
					if (current.getVersionManagerDOM() != null) {
						VersionManager versionManager = getVersionManager(current.getVersionManagerDOM());
						// The interpolator is installed on the bean so that expressions in its
						// settings are evaluated when getNext runs.
						versionManager = ScriptEngine.instance.installInterpolator(versionManager);
						return versionManager.getNext();
					} else {
						current = current.getParent();
					}
				} while (current != null);
			} finally {
				Context.pop();
			}
			
			// Reached only when no level from the copy up to the root has a version manager DOM.
			return "1.0.0";
		} else {
			Configuration current = this;
			do {
				if (current.getVersionManagerDOM() != null) {
					// With no open persistence session, the refresh, compute and save sequence
					// runs under the static versionLock. With a session, the same sequence runs
					// without that JVM monitor.
					if (SessionManager.getSession() == null) {
						synchronized(versionLock) {
							// Reloads the declaring level's DOM from storage first, so the
							// computation starts from the latest saved state rather than a stale
							// in-memory copy. Validate.notNull then throws
							// IllegalArgumentException if the refresh left no DOM.
							ConfigurationManager.instance.refreshVersionManager(current);
							Validate.notNull(current.getVersionManagerDOM());
							VersionManager versionManager = getVersionManager(current.getVersionManagerDOM());
							versionManager = ScriptEngine.instance.installInterpolator(versionManager);
							String nextVersion = versionManager.getNext();
							// The interpolator is removed before serializing, so the saved DOM
							// holds the raw bean with its updated state. The save targets current,
							// the level that declares the manager, not necessarily this
							// configuration.
							ConfigurationManager.instance.saveVersionManager(current, VersionedDocument.fromBean(ScriptEngine.instance.uninstallInterpolator(versionManager)));
							return nextVersion;
						}
					} else {
						// Same refresh, compute and save steps as the locked branch above, run
						// directly inside the open session.
						ConfigurationManager.instance.refreshVersionManager(current);
						Validate.notNull(current.getVersionManagerDOM());
						VersionManager versionManager = getVersionManager(current.getVersionManagerDOM());
						versionManager = ScriptEngine.instance.installInterpolator(versionManager);
						String nextVersion = versionManager.getNext();
						ConfigurationManager.instance.saveVersionManager(current, VersionedDocument.fromBean(ScriptEngine.instance.uninstallInterpolator(versionManager)));
						return nextVersion;
					}
				} else {
					current = current.getParent();
				}
			} while (current != null);
			
			return "1.0.0";
		}
    }
    
	// Deserializes the DOM with a migration listener that does nothing after migration, then
	// accepts the bean only if some VersionManagerProvider extension names exactly its class; the
	// == check ignores subclasses. With no match the bean is replaced by a FailsafeVersionManager
	// whose message names the missing class. The result carries no interpolator.
	private VersionManager getVersionManager(VersionedDocument dom) {
		VersionManager versionManager = (VersionManager) dom.toBean(new MigrationListener() {
			
			@Override
			public void afterMigration(Object bean) {
			}
		});
    	
    	boolean found = false;
		for (VersionManagerProvider provider: PluginManager.instance.getExtensions(VersionManagerProvider.class)) {
			if (provider.getVersionManagerClass() == versionManager.getClass()) {
				found = true;
				break;
			}
    	}
    	if (!found) 
    		versionManager = new FailsafeVersionManager("Can not find provider of version manager: " + versionManager.getClass().getName() + ". Please edit next build version to use another choice.");
		return versionManager;
	}
    
	// Mirrors the version manager lookup: deserialize, require an ArtifactStorageProvider whose
	// class is exactly the bean's class, and otherwise substitute a FailsafeArtifactStorage naming
	// the class.
	private ArtifactStorage getArtifactStorage(VersionedDocument dom) {
		ArtifactStorage artifactStorage = (ArtifactStorage) dom.toBean(new MigrationListener() {
			
			@Override
			public void afterMigration(Object bean) {
			}
		});
    	
    	boolean found = false;
		for (ArtifactStorageProvider provider: PluginManager.instance.getExtensions(ArtifactStorageProvider.class)) {
			if (provider.getArtifactStorageClass() == artifactStorage.getClass()) {
				found = true;
				break;
			}
    	}
    	if (!found) 
    		artifactStorage = new FailsafeArtifactStorage("Can not find provider of artifact storage: " + artifactStorage.getClass().getName() + ". Please edit artifact storage to use another choice.");
		return artifactStorage;
	}
    
	@Editable(name="Next Build Version", order=200, description="Specify version of next build in this configuration. If "
			+ "left empty, next build version of parent configuration will be used.<br>"
			+ "<b>NOTE:</b> Please avoid using the build object in this script as build has not been generated yet, hence the value will be null.")
	@ScriptApi("Get next version version defined in current configuration.")
    @Inheritable(required=true)
    @General
	public VersionManager getVersionManager() {
        // Reads only this level's DOM, with no inheritance, and builds the bean once per instance.
        // A failure while building is logged and turned into a FailsafeVersionManager with
        // "SimpleName:message", such as "IllegalStateException:bad value". Later calls return the
        // cached value even if setVersionManagerDOM changes the DOM, because that setter does not
        // reset the helper.
        if (versionManagerEditHelper == null) {
        	VersionManager versionManager;
        	if (getVersionManagerDOM() != null) {
        		try {
        			versionManager = getVersionManager(getVersionManagerDOM());
        		} catch (Exception e) {
        			logger.error("Error constructing version manager from DOM.", e);
        			versionManager = new FailsafeVersionManager(e.getClass().getSimpleName()+":"+e.getMessage());
        		}
        	} else {
        		versionManager = null;
        	}
        	
        	versionManagerEditHelper = new Single<VersionManager>(versionManager);
        }
        
        return versionManagerEditHelper.getValue();
	}

	// Replaces only the cached edit value; versionManagerDOM, which getNextVersion reads, is left
	// unchanged.
	public void setVersionManager(VersionManager versionManager) {
		versionManagerEditHelper = new Single<VersionManager>(versionManager);
	}

	@Editable(name="Workspace Directory Setting", order=100, description="Specify the workspace to hold checked out files from repository in this configuration.<br>"
			+ "<b>NOTE:</b> "
			+ "<ul>"
			+ "<li>Inheritance here does not necessarily mean that the workspace directory will be the same as parent configuration. Instead, it simply means the setting itself "
			+ "is inherited and QuickBuild will calculate workspace directory of current configuration based on this setting.</li>"
			+ "<li>You may click workspace tab of the configuration to check what workspace directory is used by various nodes as result of using this setting.</li>"
			+ "</ul>")
	@Inheritable(required=true)
	@Advanced
	public WorkspaceSetting getWorkspaceSetting() {
		return workspaceSetting;
	}

	public void setWorkspaceSetting(WorkspaceSetting workspaceSetting) {
		this.workspaceSetting = workspaceSetting;
	}

	@Editable(name="Storage Directory Setting", order=110, description="Specify storage directory to store published files "
			+ "and reports of this configuration.<br>"
			+ "<b>NOTE:</b> "
			+ "<ul>"
			+ "<li>Inheritance here does not necessarily mean that the storage directory will be the same as parent configuration. Instead, it simply means the setting itself "
			+ "is inherited and QuickBuild will calculate storage directory of current configuration based on this setting.</li>"
			+ "<li>You may click storage tab of the configuration to check what storage directory is used as result of using this setting.</li>"
			+ "</ul>")
	@Inheritable(required=true)
	@Advanced
	public StorageSetting getStorageSetting() {
		return storageSetting;
	}

	public void setStorageSetting(StorageSetting storageSetting) {
		this.storageSetting = storageSetting;
	}

	@Editable(name="Artifact Storage", order=195, description="Specify where to store published artifacts. QuickBuild by "
			+ "default store published artifacts on server in the storage directory specified above. However, you may also "   
			+ "choose not to store them on server to reduce server load. In this case, storage directory specified above on server "
	        + "will be used to store references to the published artifacts so that these artifacts can still be browsered from web UI.")
	@ScriptApi("Get artifact storage defined in current configuration.")
    @Inheritable(required=true)
	@Advanced
	public ArtifactStorage getArtifactStorage() {
        // Same lazy pattern as getVersionManager(): this level only, failures become a
        // FailsafeArtifactStorage with "SimpleName:message", and the result is cached in the edit
        // helper.
        if (artifactStorageEditHelper == null) {
        	ArtifactStorage artifactStorage;
        	if (getArtifactStorageDOM() != null) {
        		try {
        			artifactStorage = getArtifactStorage(getArtifactStorageDOM());
        		} catch (Exception e) {
        			logger.error("Error constructing artifact storage from DOM.", e);
        			artifactStorage = new FailsafeArtifactStorage(e.getClass().getSimpleName()+":"+e.getMessage());
        		}
        	} else {
        		artifactStorage = null;
        	}
        	
        	artifactStorageEditHelper = new Single<>(artifactStorage);
        }
        
        return artifactStorageEditHelper.getValue();
	}

	// Resolves the nearest level's storage DOM, installs the interpolator and caches the result in
	// foundArtifactStorage. The cached value is reused even if DOMs change later.
	public ArtifactStorage findArtifactStorage() {
		if (foundArtifactStorage == null) {
			Configuration current = this;
			do {
				if (current.getArtifactStorageDOM() != null) {
					foundArtifactStorage = getArtifactStorage(current.getArtifactStorageDOM());
					foundArtifactStorage = ScriptEngine.instance.installInterpolator(foundArtifactStorage);
					return foundArtifactStorage;
				} else {
					current = current.getParent();
				}
			} while (current != null);

			// The fallback is neither cached nor given an interpolator, so each call made while no
			// level defines storage returns a new ServerArtifactStorage.
			return new ServerArtifactStorage();
		} else {
			return foundArtifactStorage;
		}
	}
	
	public void setArtifactStorage(ArtifactStorage artifactStorage) {
		artifactStorageEditHelper = new Single<>(artifactStorage);
	}
	
	@Editable(name="Concurrent", order=245, description="If checked, multiple builds of this configuration "
			+ "will be able to run concurrently. This is suitable for proof build configurations where "
			+ "multiple developers can trigger the configuration to verify their works.")
    @Inheritable(required=true)
    @General
	public Boolean getConcurrent() {
		return concurrent;
	}

	public void setConcurrent(Boolean concurrent) {
		this.concurrent = concurrent;
	}

	@Editable(name="Trigger Dependents", order=245, description="If checked, configurations using latest artifacts "
			+ "of this configuration will be triggered automatically after successful build of this configuration. "
			+ "Taking maven for example, if this configuration builds a SNAPSHOT version of a library, and another "
			+ "configuration declares to depend on this library SNAPSHOT on POM, QuickBuild will trigger that configuration "
			+ "after a successful build of current configuration.<br>"
			+ "<b>NOTE: </b> Configurations depending on this configuration via Quickbuild repository will not be affected "
			+ "by this setting as those configurations can get triggered automatically by detecting repository changes when "
			+ "scheduled time reaches.")
    @Inheritable(required=true)
    @General
	public Boolean getTriggerDependents() {
		return triggerDependents;
	}

	public void setTriggerDependents(Boolean triggerDependents) {
		this.triggerDependents = triggerDependents;
	}

	@Editable(name="Record SCM Changes", order=245, description="Whether or not to record SCM changes for this configuration.")
    @Inheritable(required=true)
    @Advanced
	public Boolean getRecordSCMChanges() {
		return recordSCMChanges;
	}

	public void setRecordSCMChanges(Boolean recordSCMChanges) {
		this.recordSCMChanges = recordSCMChanges;
	}

	@Editable(name="Queue Changed Branches Only", order=246, description="Check this to queue build request for changed branches "
			+ "only. This option only takes effect if this configuration deals with repositories checking out"
			+ "multiple branches (for instance if you checkout a Git repository with branches defined as wildcards). If "
			+ "this option is unchecked, QuickBuild will queue build request for each found branch, and then "
			+ "these build requests will go through the build condition to see if the build on that branch is necessary "
			+ "which will be more flexible but can also consume more resources.")
    @Inheritable(required=true)
	@Advanced
	public Boolean getQueueChangedBranchesOnly() {
		return queueChangedBranchesOnly;
	}

	public void setQueueChangedBranchesOnly(Boolean queueChangedBranchesOnly) {
		this.queueChangedBranchesOnly = queueChangedBranchesOnly;
	}

	@Editable(name="Audit Build Request", order=247, description="Check this to audit submitted build request. Build request audit is useful "
			+ "to check why a build is triggered in a configuration. However you want to turn it off in a busy system "
			+ "as it may generate a lot of audit entries.")
    @Inheritable(required=true)
	@Advanced
	public Boolean getAuditBuildRequest() {
		return auditBuildRequest;
	}

	public void setAuditBuildRequest(Boolean auditBuildRequest) {
		this.auditBuildRequest = auditBuildRequest;
	}

	@Editable(name="Validate Variables", order=249, description="Check this to validate build request variables submitted via RESTful api and "
			+ "'trigger other build' step.")
    @Inheritable(required=true)
	@Advanced
	public Boolean getValidateVariables() {
		return validateVariables;
	}

	public void setValidateVariables(Boolean validateVariables) {
		this.validateVariables = validateVariables;
	}

	@Editable(name="Disable", order=245, description="If checked, the configuration will not able to be "
			+ "triggered manually.")
    @Inheritable(required=true)
	@General
	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	@Editable(name="Schedule", order=250, description="Specify schedule of this configuration. Please "
			+ "note that if the configuration is disabled, the schedule will not take effect (but is "
			+ "able to be inherited by child configurations).")
    @Inheritable(required=true)
	@General
	@ScriptApi("Get schedule defined in current configuration.")
	public Schedule getSchedule() {
		return schedule;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}
	
	@Editable(name="Build Condition", order=255, description="Build condition will be used to determine whether or not to run new build in "
			+ "below cases:<ul>"
			+ "<li>The configuration is triggered by schedule.</li>"
			+ "<li>The configuration is used as <a href=\"$docroot/Set+Up+Build+Dependency\">"
			+ "active dependency</a> of another configuration.</li>"
			+ "</ul>"
			+ "<b>NOTE:</b> "
			+ "<ul class='square'>"
			+ "\t<li>Build condition will be evaluated on the node selected by master step to reduce load on server.</li>"
			+ "\t<li>Please avoid using the build object in this script as build has not been generated yet, hence the value will be null.</li>")
	@ScriptApi("Get build condition defined in current configuration.")
    @Inheritable(required=true)
	@General
	public BuildCondition getBuildCondition() {
		return buildCondition;
	}

	public void setBuildCondition(BuildCondition buildCondition) {
		this.buildCondition = buildCondition;
	}

	@Editable(name="Build Priority", order=270, description="Specify default priority for builds of this configuration. Build priority is a number between 1 and 10. "
			+ "Bigger value stands for higher priority and builds with higher priority will be arranged to run earlier if many builds "
			+ "are waiting to be processed in the queue. If left empty, priority of parent configuration will be used.")
	@Numeric
	@Scriptable
	@Range(min=1,max=10)
    @Inheritable(required=true)
	@General
	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	@Editable(name="Build Timeout", order=280, description="Specify build timeout in <b>minutes</b>. If build is "
			+ "not completed after this period of time, it will be forcibly stopped. To disable build timeout, just "
			+ "specify <b>0</b> here. If left empty, timeout of parent configuration will be used.")
	@Numeric
	@Range(min=0,max=7*24*3600)
    @Inheritable(required=true)
	@Scriptable
	@General
	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}
	
	@Editable(name="Build Log Level", order=300, description="Specify build log level of this configuration.")
	@Scriptable
	@Inheritable(required=true)
	@General
	public BuildLogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(BuildLogLevel logLevel) {
		this.logLevel = logLevel;
	}
	
	public ArrayList<ShortBranch> getShortBranches() {
		return shortBranches;
	}

	public void setShortBranches(ArrayList<ShortBranch> shortBranches) {
		this.shortBranches = shortBranches;
	}

	public ArrayList<Notification> getNotifications() {
		return notifications;
	}

	public void setNotifications(ArrayList<Notification> notifications) {
		this.notifications = notifications;
	}
	
	// Equivalent to findNotifications(true).
	@ScriptApi("Get all notifications with inheritance taking into account.")
	public List<Notification> findNotifications() {
		return findNotifications(true);
	}
	
	// Walks from this level to the root, collecting notifications nearest first. Entries that
	// Notification.contains reports as already collected are skipped, so a nearer level shadows a
	// farther one. Own entries always count. An ancestor's entry counts only if it is inheritable
	// and no nearer ancestor has marked its key as not inheritable. Example: the child defines
	// nothing, the parent has key K non-inheritable and the root has K inheritable; the result has
	// no K.
	public List<Notification> findNotifications(boolean includeInherited) {
		List<Notification> notifications = new ArrayList<>();

		if (includeInherited) {
			Configuration current = this;
			Set<Notification.Key> notInheritables = new HashSet<>();
			do {
				for (Notification each: current.getNotifications()) {
					if (Notification.contains(notifications, each))
						continue;
					
					// Compares ids to recognise this configuration's own level, so its entries are
					// included whatever their inheritable flag.
					if (current.getId().equals(getId())) {
						notifications.add(each);
					} else {
						if (each.isInheritable()) {
							if (!notInheritables.contains(each.getKey()))
								notifications.add(each);
						} else {
							// A non-inheritable ancestor entry is left out and also blocks
							// same-key entries further up the chain.
							notInheritables.add(each.getKey());
						}
					}
				}
				current = current.getParent();
			} while (current != null);
		} else {
			// Without inheritance, every own notification is returned in list order and no
			// filtering is applied.
			for (Notification each: getNotifications())
				notifications.add(each);
		}
		
		return notifications;
	}
	
	@ScriptApi("Get all promotions with inheritance taking into account.")
	public List<Promotion> findPromotions() {
		return findPromotions(true, null);
	}
	
	// Same nearest-first, inheritable-aware walk as findNotifications, keyed by promotion name and
	// narrowed by match(). A null matchWith keeps every name.
	public List<Promotion> findPromotions(boolean includeInherited, String matchWith) {
		List<Promotion> promotions = new ArrayList<>();

		if (includeInherited) {
			Configuration current = this;
			Set<String> notInheritables = new HashSet<>();
			do {
				for (Promotion each: current.getPromotions()) {
					if (!match(each.getName(), matchWith))
						continue;
					
					if (Promotion.contains(promotions, each))
						continue;
					
					if (current.getId().equals(getId())) {
						promotions.add(each);
					} else {
						if (each.isInheritable()) {
							if (!notInheritables.contains(each.getName()))
								promotions.add(each);
						} else {
							notInheritables.add(each.getName());
						}
					}
				}
				current = current.getParent();
			} while (current != null);
		} else {
			for (Promotion each: getPromotions()) {
				if (match(each.getName(), matchWith))
					promotions.add(each);
			}
		}
		
		return promotions;
	}
	
	public List<Variable> findVariables() {
		return findVariables(true, null);
	}
	
	// Same walk as findPromotions, applied to variables by name; a variable on this level always
	// wins over an ancestor variable with the same name.
	public List<Variable> findVariables(boolean includeInherited, String matchWith) {
		List<Variable> variables = new ArrayList<>();

		if (includeInherited) {
			Configuration current = this;
			Set<String> notInheritables = new HashSet<>();
			do {
				for (Variable each: current.getVariables()) {
					if (!match(each.getName(), matchWith))
						continue;
					
					if (Variable.contains(variables, each))
						continue;
					
					if (current.getId().equals(getId())) {
						variables.add(each);
					} else {
						if (each.isInheritable()) {
							if (!notInheritables.contains(each.getName()))
								variables.add(each);
						} else {
							notInheritables.add(each.getName());
						}
					}
				}
				current = current.getParent();
			} while (current != null);
		} else {
			for (Variable each: getVariables()) {
				if (match(each.getName(), matchWith))
					variables.add(each);
			}
		}
		
		return variables;
	}
	
	@ScriptApi("Get promotion of specified name in configuration hierarchy. Null will be returned if not found.")
	public Promotion findPromotion(String name) {
		Configuration current = this;
		do {
			Promotion promotion = current.getPromotion(name);
			if (promotion != null)
				return promotion;
			current = current.getParent();
		} while (current != null);
		return null;
	}
	
	@ScriptApi("Get promotion of specified name in current configuration. Null will be returned if not found.")
	public Promotion getPromotion(String name) {
		// Exact, case-sensitive name comparison over this level's list only; null if nothing
		// matches.
		for (Promotion each: getPromotions()) {
			if (each.getName().equals(name))
				return each;
		}
		return null;
	}
	
	// Position in this level's own list, found by exact name, or -1 when absent.
	public int getPromotionIndex(String promotionName) {
		for (int i=0; i<getPromotions().size(); i++) {
			if (getPromotions().get(i).getName().equals(promotionName))
				return i;
		}
		return -1;
	}

	@ScriptApi("Get notification of specified key in current configuration. Null will be returned if not found.")
	public Notification getNotification(Notification.Key key) {
		for (Notification each: getNotifications()) {
			if (each.getKey().equals(key))
				return each;
		}
		return null;
	}
	
	public int getNotificationIndex(Notification.Key notificationKey) {
		for (int i=0; i<getNotifications().size(); i++) {
			if (getNotifications().get(i).getKey().equals(notificationKey))
				return i;
		}
		return -1;
	}
	
	@ScriptApi("Get notification of specified key in configuration hierarchy. Null will be returned if not found.")
	public Notification findNotification(Notification.Key key) {
		Configuration current = this;
		do {
			Notification notification = current.getNotification(key);
			if (notification != null)
				return notification;
			current = current.getParent();
		} while (current != null);
		return null;
	}

	// Returns the level that holds the notification rather than the notification itself, or null
	// if no level does.
	public Configuration findNotificationDeclarer(Notification.Key key) {
		Configuration current = this;
		do {
			Notification notification = current.getNotification(key);
			if (notification != null)
				return current;
			current = current.getParent();
		} while (current != null);
		return null;
	}
	
	
	// Returns the nearest level whose own list has a promotion with the name, or null if none
	// does.
	public Configuration findPromotionDeclarer(String name) {
		Configuration current = this;
		do {
			Promotion promotion = current.getPromotion(name);
			if (promotion != null)
				return current;
			current = current.getParent();
		} while (current != null);
		return null;
	}
	
	public ArrayList<Promotion> getPromotions() {
		return promotions;
	}

	public void setPromotions(ArrayList<Promotion> promotions) {
		this.promotions = promotions;
	}

	public Collection<TriggerDependence> getDependents() {
		if (dependents == null)
			dependents = new ArrayList<>();
		return dependents;
	}

	public void setDependents(Collection<TriggerDependence> dependents) {
		this.dependents = dependents;
	}

	public Collection<TriggerDependence> getDependencies() {
		if (dependencies == null)
			dependencies = new ArrayList<>();
		return dependencies;
	}

	public void setDependencies(Collection<TriggerDependence> dependencies) {
		this.dependencies = dependencies;
	}

	public ArrayList<Variable> getVariables() {
		return variables;
	}

	public void setVariables(ArrayList<Variable> variables) {
		this.variables = variables;
	}
	
	// Names come from the inheritance-aware findVariables; being a HashSet, the result does not
	// keep declaration order.
	public Set<String> findVariableNames() {
		return findVariableNames(true, null);
	}
	
	public Set<String> findVariableNames(boolean includeInherited, String matchWith) {
		Set<String> varNames = new HashSet<>();
		for (Variable var: findVariables(includeInherited, matchWith))
			varNames.add(var.getName());
		return varNames;
	}

	// This level's variables only, ignoring ancestors.
	public Set<String> getVariableNames() {
		Set<String> varNames = new HashSet<>();
		for (Variable var: getVariables())
			varNames.add(var.getName());
		return varNames;
	}
	
	public Set<String> getPromotionNames() {
		Set<String> promotionNames = new HashSet<>();
		for (Promotion promotion: getPromotions())
			promotionNames.add(promotion.getName());
		return promotionNames;
	}
	
	// Not nearest-wins like the other settings: findNodeAssignment combines the assignment of
	// every level in the chain.
	@Editable(order=490, description="Optionally assign nodes to this configuration tree. If set, steps under this "
			+ "tree can only run on nodes matching BOTH the assignment rule defined here and the node selection "
			+ "setting defined in step.<br><span class='strong'>NOTE:</strong> Overriden "
			+ "of this setting in a child configuration does not"
			+ "mean that the setting defined here will not take effect. Instead, it means that the step "
			+ "node should match both assignment rules (plus the node selection setting defined in step).")
	@Advanced
	public NodeAssignment getNodeAssignment() {
		return nodeAssignment;
	}

	public void setNodeAssignment(NodeAssignment nodeAssignment) {
		this.nodeAssignment = nodeAssignment;
	}

	@Editable(order=500, description="Specify build auto cleanup strategy.")
    @Inheritable(required=true)
	@Advanced
	public BuildCleanupStrategy getBuildCleanupStrategy() {
		return buildCleanupStrategy;
	}

	public void setBuildCleanupStrategy(BuildCleanupStrategy buildCleanupStrategy) {
		this.buildCleanupStrategy = buildCleanupStrategy;
	}

    @Editable(order=550, description="Specify artifact cleanup strategy. This can be used to delete artifacts to save "
            + "disk spaces while keeping build records and various build reports untouched.")
    @Inheritable(required=true)
    @Advanced
    public ArtifactCleanupStrategy getArtifactCleanupStrategy() {
		return artifactCleanupStrategy;
	}

	public void setArtifactCleanupStrategy(ArtifactCleanupStrategy artifactCleanupStrategy) {
		this.artifactCleanupStrategy = artifactCleanupStrategy;
	}

	@Editable(order=560, description="Optionally specify the script to be executed when build of this configuration "
			+ "is deleted.")
    @Inheritable(required=false)
    @Advanced
    @Script
    public String getOnBuildDeletionScript() {
        return onBuildDeletionScript;
    }

    public void setOnBuildDeletionScript(String onBuildDeletionScript) {
        this.onBuildDeletionScript = onBuildDeletionScript;
    }
    
	@Editable(order=570, description="Optionally specify the script to be executed when this configuration "
			+ "is deleted.")
    @Inheritable(required=false)
    @Advanced
    @Script
    public String getOnConfigurationDeletionScript() {
        return onConfigurationDeletionScript;
    }

    public void setOnConfigurationDeletionScript(String onConfigurationDeletionScript) {
        this.onConfigurationDeletionScript = onConfigurationDeletionScript;
    }
    
    @Editable(name="Legacy Command Mode", order=600, description="If checked, all command build steps of current configuration "
    		+ "will issue command in legacy mode (without creating a wrapping batch or shell file) for backward compatibility.")
    @Inheritable(required=true)
    @Advanced
    public Boolean getLegacyCmdMode() {
    	return legacyCmdMode;
    }

	public void setLegacyCmdMode(Boolean legacyCmdMode) {
		this.legacyCmdMode = legacyCmdMode;
	}

	@Editable(order=650, description="Name to be used when display pipeline and promotion. Configuration name will be used if this field is left empty.")
    @Scriptable
    @Inheritable
    @Advanced
    public String getPipelineName() {
		return pipelineName;
	}

	public void setPipelineName(String pipelineName) {
		this.pipelineName = pipelineName;
	}

	@Editable(order=700, name="Show Pipeline Name", description="Whether or not to show pipeline name in pipelines of this configuration.")
    @Inheritable(required=true)
    @Advanced
    public Boolean getShowConfigurationInPipeline() {
		return showConfigurationInPipeline;
	}

	public void setShowConfigurationInPipeline(Boolean showConfigurationInPipeline) {
		this.showConfigurationInPipeline = showConfigurationInPipeline;
	}

    @Editable(name="Force Kill Timeout", order=800, description="Optionally specify force kill timeout in seconds. This setting tells QuickBuild how long "
            + "to wait for forked command to stop before forcibly killing the command when user cancels the build. If left empty, force kill timeout "
            + "of parent configuration will be used.")
    @Numeric
    @Range(min=0, max=7*24*3600)
    @Inheritable(required=true)
    @Scriptable
    @Advanced
    public String getForceKillTimeout() {
        return forceKillTimeout;
    }

    public void setForceKillTimeout(String forceKillTimeout) {
        this.forceKillTimeout = forceKillTimeout;
    }
    
    @Editable(name="Configuration Error Receivers", order=1000, description="Optionally specify comma separated emails to send configuration error notifications. "
            + "Configuration errors inlcudes build condition evaluation error, repository snapshot taking error etc. Leave empty to inherit settings from parent configuration")
    @Inheritable(required=false)
    @Scriptable
    @Advanced
    public String getEmailsToBeNotifiedOfConfigurationError() {
        return emailsToBeNotifiedOfConfigurationError;
    }

    public void setEmailsToBeNotifiedOfConfigurationError(String emailsToBeNotifiedOfConfigurationError) {
        this.emailsToBeNotifiedOfConfigurationError = emailsToBeNotifiedOfConfigurationError;
    }

    // First non-null value upward; an empty string on a nearer level stops the walk.
    public String findEmailsToBeNotifiedOfConfigurationError() {
        Configuration current = this;
        do {
            if (current.getEmailsToBeNotifiedOfConfigurationError() != null)
                return current.getEmailsToBeNotifiedOfConfigurationError();
            current = current.getParent();
        } while (current != null);
        return null;
    }
    
	@ScriptApi("Get status date of this configuration.")
    public Date getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(Date statusDate) {
        this.statusDate = statusDate;
    }

	@ScriptApi("Get error message of this configuration. Null if no error message.")
    public String getErrorMessage() {
        return errorMessage;
    }

    // StringUtils.abbreviate keeps null as null and cuts longer text to exactly the limit with a
    // trailing "...": a 3000-character message is stored as its first 2045 characters plus "...".
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = StringUtils.abbreviate(errorMessage, MAX_ERROR_MESSAGE_LEN);
    }

    // Returns the live map, so changes made through it alter the persisted field.
    public HashMap<String, VersionedDocument> getPluginSettingDOMs() {
        return pluginSettingDOMs;
    }

    public void setPluginSettingDOMs(LinkedHashMap<String, VersionedDocument> pluginSettingDOMs) {
        this.pluginSettingDOMs = pluginSettingDOMs;
    }

    public LinkedHashMap<String, Serializable> getData() {
        return data;
    }

    public void setData(LinkedHashMap<String, Serializable> data) {
        this.data = data;
    }

    // Creates the map on first call; it is transient, so a reloaded instance starts with an empty
    // cache.
    public Map<String, Object> getCache() {
        if (cache == null)
            cache = new HashMap<>();
        return cache;
    }

    public void setCache(Map<String, Object> cache) {
        this.cache = cache;
    }

	public LinkedHashMap<String, VersionedDocument> getStepDOMs() {
		return stepDOMs;
	}

	public void setStepDOMs(LinkedHashMap<String, VersionedDocument> stepDOMs) {
		this.stepDOMs = stepDOMs;
	}

	public LinkedHashMap<String, VersionedDocument> getRepositoryDOMs() {
        return repositoryDOMs;
    }

    public void setRepositoryDOMs(LinkedHashMap<String, VersionedDocument> repositoryDOMs) {
        this.repositoryDOMs = repositoryDOMs;
    }

	public LinkedHashMap<String, VersionedDocument> getAggregationDOMs() {
        return aggregationDOMs;
    }

    public void setAggregationDOMs(LinkedHashMap<String, VersionedDocument> aggregationDOMs) {
        this.aggregationDOMs = aggregationDOMs;
    }

	@ScriptApi("Whether or not this is the root configuration.")
	public boolean isRoot() {
	    return getParent() == null;
	}
	
	// Recurses up to the root and joins names with PATH_SEPARATOR; root "root", child "project1"
	// and grandchild "QA" give "root/project1/QA". Each call walks the whole ancestor chain.
	@ScriptApi("Get path name of this configuration. For example: <em>root/project1/QA</em>")
	public String getPathName() {
	    if (isRoot()) {
	    	return getName();
	    } else {
	    	return getParent().getPathName() + PATH_SEPARATOR + getName();
	    }
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Configuration))
			return false;

		if (this == other)
			return true;

		Configuration otherConfiguration = (Configuration) other;
		if (getParent() == null) {
			if (otherConfiguration.getParent() != null)
				return false;
			return getName().equals(otherConfiguration.getName());
		} else {
			if (otherConfiguration.getParent() == null)
				return false;
			return new EqualsBuilder()
					.append(getParent().getId(), otherConfiguration.getParent().getId())
					.append(getName(), otherConfiguration.getName())
					.isEquals();
		}
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder(17, 37);
		if (getParent() != null)
			builder.append(getParent().getId());
		builder.append(getName());
		return builder.toHashCode();
	}
	
	@Override
	public String toString() {
		return getPathName();
	}
	
	@ScriptApi("Get publish directory of this configuration on current node.")
	public File getPublishDir() {
		return new File(getStorageDir(), "configurations/" + getId());
	}

	// With no current Context, this configuration is pushed for the evaluation and popped in
	// finally so the stack stays balanced even if interpolation throws. With a context already
	// present, the expression is evaluated against it, with an evaluation context built for this
	// configuration in both cases.
	private String interpolate(String string) {
		if (Context.get() == null) {
			try {
				Context.push(this);
				Map<String, Object> evalContext = Context.buildEvalContext(this, null);
				return ScriptEngine.instance.interpolate(string, evalContext);
			} finally {
				Context.pop();
			}
		} else {
			Map<String, Object> evalContext = Context.buildEvalContext(this, null);
			return ScriptEngine.instance.interpolate(string, evalContext);
		}
	}
	
	@ScriptApi("Get workspace directory of this configuration on current node.")
	public File getWorkspaceDir() {
		String workspacePath = interpolate(getWorkspacePath());
		if (workspacePath != null) {
			if (new File(workspacePath).isAbsolute()) {
				return new File(workspacePath);
			} else {
				if (isRoot()) {
					return new File(Quickbuild.getInstance().getWorkspaceDir(), workspacePath);
				} else {
					return new File(getParent().getWorkspaceDir(), workspacePath);
				}
			}
		} else {
			if (isRoot())
				return Quickbuild.getInstance().getWorkspaceDir();
			else
				return getParent().getWorkspaceDir();
		}
	}
	
	@ScriptApi("Get storage directory of this configuration.")
	public File getStorageDir() {
		String storagePath = interpolate(getStoragePath());
		if (storagePath != null) {
			if (new File(storagePath).isAbsolute()) {
				return new File(storagePath);
			} else {
				if (isRoot()) {
					return new File(Quickbuild.getInstance().getStorageDir(), storagePath);
				} else {
					return new File(getParent().getStorageDir(), storagePath);
				}
			}
		} else {
			if (isRoot())
				return Quickbuild.getInstance().getStorageDir();
			else
				return getParent().getStorageDir();
		}
	}

	@ScriptApi("Whether or not a new build is necessary.")
	public boolean isBuildNecessary() {
		Configuration current = this;
		do {
			if (current.getBuildCondition() != null) {
				// The condition is evaluated against this configuration, not the level that
				// declares it.
				return current.getBuildCondition().satisfied(this);
			} else {
				current = current.getParent();
			}
		} while (current != null);

		return new BuildIfChanged().satisfied(this);
	}
	
	// Runs only the nearest non-blank pre-queue script; whitespace-only text counts as unset. The
	// script is interpolated, then evaluated with an evaluation context built for the declaring
	// level, not for this configuration. A Boolean, Integer or String result is passed back as is,
	// and any other result (null, or a date, for example) becomes true. With no script anywhere
	// the result is true.
	public Object runPreQueueScript() {
        Configuration current = this;
        do {
			if (StringUtils.isNotBlank(current.getPreQueueScript())) {
                Map<String, Object> evalContext = Context.buildEvalContext(current, null);
				Object result = ScriptEngine.instance.evaluate(ScriptEngine.instance.interpolate(current.getPreQueueScript(), evalContext), evalContext);
                if (result instanceof Boolean || result instanceof Integer || result instanceof String)
                    return result;
                else
                    return true;
            } else {
            	current = current.getParent();
            }
        } while (current != null);
        return true;
	}
	
	// Gets its ScriptEngine from Quickbuild.getInstance rather than the static instance, and adds
	// the build to the evaluation context under the name "build". Only the nearest non-blank
	// script runs, and its context is built for the declaring level.
	public void runPreBuildScript(Build build) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		Configuration current = this;
		do {
			if (StringUtils.isNotBlank(current.getPreBuildScript())) {
				Map<String, Object> evalContext = Context.buildEvalContext(current, EasyMap.create("build", build));
				scriptEngine.evaluate(scriptEngine.interpolate(current.getPreBuildScript(), evalContext), evalContext);
				return;
			} else {
				current = current.getParent();
			}
		} while (current != null);
	}
	
	// Runs only the nearest non-blank post-build script. The context is built for the declaring
	// level with no extra variables; the build argument is not put into it.
	public void runPostBuildScript(Build build) {
        Configuration current = this;
        do {
			if (StringUtils.isNotBlank(current.getPostBuildScript())) {
				Map<String, Object> evalContext = Context.buildEvalContext(current, null);
				ScriptEngine.instance.evaluate(ScriptEngine.instance.interpolate(current.getPostBuildScript(), evalContext), evalContext);
				return;
			} else {
			    current = current.getParent();
			}
		} while (current != null);
	}
	
	// Nearest non-blank pre-kill script only, interpolated and evaluated in its declaring level's
	// context; nothing runs if no level has one.
	public void runCommandPreKillScript() {
        Configuration current = this;
        do {
			if (StringUtils.isNotBlank(current.getCommandPreKillScript())) {
				Map<String, Object> evalContext = Context.buildEvalContext(current, null);
				ScriptEngine.instance.evaluate(ScriptEngine.instance.interpolate(current.getCommandPreKillScript(), evalContext), evalContext);
				return;
			} else {
			    current = current.getParent();
			}
		} while (current != null);
	}
	
	// Takes the setting from the nearest level but asks it for the location of this configuration,
	// so an inherited setting can yield a different path per child. UseNameAsWorkspace is the
	// fallback.
	public String getWorkspacePath() {
		Configuration current = this;
		do {
			if (current.getWorkspaceSetting() != null) {
				return current.getWorkspaceSetting().getLocation(this);
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return new UseNameAsWorkspace().getLocation(this);
	}
	
	// Returns the setting object itself rather than a computed path; the fallback is a new
	// UseNameAsWorkspace on each call.
	public WorkspaceSetting findWorkspaceSetting() {
		Configuration current = this;
		do {
			if (current.getWorkspaceSetting() != null) {
				return current.getWorkspaceSetting();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return new UseNameAsWorkspace();
	}

	// Same as getWorkspacePath, with UseGlobalStorage as the fallback.
	public String getStoragePath() {
		Configuration current = this;
		do {
			if (current.getStorageSetting() != null) {
				return current.getStorageSetting().getLocation(this);
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return new UseGlobalStorage().getLocation(this);
	}
	
	@ScriptApi("Get schedule of this configuration with inheritance taking into account.")
	public Schedule findSchedule() {
		Configuration current = this;
		do {
			if (current.getSchedule() != null) {
				return current.getSchedule();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return new NoSchedule();
	}

	@ScriptApi("Whether or not this configuration is disabled with inheritance taking into account.")
	public boolean isDisabled() {
		return findDisabled();
	}
	
	// Defaults to false; isDisabled unboxes this result.
	public Boolean findDisabled() {
		Configuration current = this;
		do {
			if (current.getDisabled() != null) {
				return current.getDisabled();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return false;
	}
	
	// Defaults to false when no level sets legacy command mode.
	public Boolean findLegacyCommandMode() {
		Configuration current = this;
		do {
			if (current.getLegacyCmdMode() != null) {
				return current.getLegacyCmdMode();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return false;
	}
	
	// Defaults to true, unlike most flags here: pipelines show the name unless some level turns it
	// off.
	public Boolean findShowConfigurationNameInPipeline() {
		Configuration current = this;
		do {
			if (current.getShowConfigurationInPipeline() != null) {
				return current.getShowConfigurationInPipeline();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return true;
	}
	
	// Null when no level sets a pipeline name; an empty string on a nearer level is returned as
	// found.
	public String findPipelineName() {
		Configuration current = this;
		do {
			if (current.getPipelineName() != null) {
				return current.getPipelineName();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return null;
	}
	
	@ScriptApi("Whether or not this configuration can run concurrently with inheritance taking into account.")
	public boolean isConcurrent() {
		return findConcurrent();
	}
	
	// Defaults to false, so builds do not run concurrently unless some level allows it.
	public Boolean findConcurrent() {
		Configuration current = this;
		do {
			if (current.getConcurrent() != null) {
				return current.getConcurrent();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return false;
	}

	@ScriptApi("Whether or not to trigger dependent configurations if new artifacts are generated in current configuration.")
	public boolean isTriggerDependents() {
		return findTriggerDependents();
	}
	
	// Defaults to false.
	public Boolean findTriggerDependents() {
		Configuration current = this;
		do {
			if (current.getTriggerDependents() != null) {
				return current.getTriggerDependents();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return false;
	}
	
	@ScriptApi("Whether or not to record SCM changes for this configuration with inheritance taking into account.")
	public boolean isRecordSCMChanges() {
		return findRecordSCMChanges();
	}
	
	// Defaults to true, as do findAuditBuildRequest and findValidateVariables, while concurrent,
	// trigger-dependents, queue-changed-branches, disabled and legacy mode default to false.
	public Boolean findRecordSCMChanges() {
		Configuration current = this;
		do {
			if (current.getRecordSCMChanges() != null) {
				return current.getRecordSCMChanges();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return true;
	}
	
	// Defaults to false.
	public Boolean findQueueChangedBranchesOnly() {
		Configuration current = this;
		do {
			if (current.getQueueChangedBranchesOnly() != null) {
				return current.getQueueChangedBranchesOnly();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return false;
	}
	
	// Defaults to true.
	public Boolean findAuditBuildRequest() {
		Configuration current = this;
		do {
			if (current.getAuditBuildRequest() != null) {
				return current.getAuditBuildRequest();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return true;
	}

	// Defaults to true.
	public Boolean findValidateVariables() {
		Configuration current = this;
		do {
			if (current.getValidateVariables() != null) {
				return current.getValidateVariables();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return true;
	}

	@ScriptApi("Get build cleanup strategy of this configuration with inheritance taking into account.")
	public BuildCleanupStrategy findBuildCleanupStrategy() {
		Configuration current = this;
		do {
			if (current.getBuildCleanupStrategy() != null) {
				return current.getBuildCleanupStrategy();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return new DisableAutoCleanupBuild();
	}

	@ScriptApi("Get artifact cleanup strategy of this configuration with inheritance taking into account.")
	public ArtifactCleanupStrategy findArtifactCleanupStrategy() {
		Configuration current = this;
		do {
			if (current.getArtifactCleanupStrategy() != null) {
				return current.getArtifactCleanupStrategy();
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return new DisableAutoCleanupArtifact();
	}

	// Unlike the nearest-wins lookups, this collects the assignment of every level into one
	// AndAssignment, nearest first. A child with A under a root with B gives criteria [A, B]. With
	// none set anywhere, the AndAssignment has an empty criteria list.
	public NodeAssignment findNodeAssignment() {
		List<NodeAssignmentCriteria> criterias = new ArrayList<>();
		
		Configuration current = this;
		do {
			if (current.getNodeAssignment() != null) {
				NodeAssignmentCriteria criteria = new NodeAssignmentCriteria();
				criteria.setCriteria(current.getNodeAssignment());
				criterias.add(criteria);
			}
			current = current.getParent();
		} while (current != null);

		AndAssignment assignment = new AndAssignment();
		assignment.setCriterias(criterias);
		return assignment;
	}
	
	// With no snapshot setting anywhere in the chain, nothing runs; there is no default, unlike
	// isBuildNecessary.
	public void takeSnapshot() {
        Configuration current = this;
        do {
			if (current.getSnapshotTaking() != null) {
				// The snapshot is taken for this configuration, not the declaring level. Only the
				// nearest snapshot setting runs.
				current.getSnapshotTaking().takeSnapshot(this);
				return;
			} else {
		        current = current.getParent();
			}
		} while (current != null);
	}

	@ScriptApi("Get log level of this configuration with inheritance taking into account.")
	public Log.LogLevel findLogLevel(Build build) {
		Configuration current = this;
		do {
			if (current.getLogLevel() != null) {
				return current.getLogLevel().getLevel(build);
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return Log.LogLevel.INFO;
	}
	
	@ScriptApi("Get priority of this configuration with inheritance taking into account.")
	public int findPriority() {
		Configuration current = this;
		do {
			if (StringUtils.isNotBlank(current.getPriority())) {
				return Integer.valueOf(interpolate(current.getPriority()));
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return 5;
	}
	
	@ScriptApi("Get timeout in minutes.")
	public int findTimeout() {
		Configuration current = this;
		do {
			if (StringUtils.isNotBlank(current.getTimeout())) {
				return Integer.valueOf(interpolate(current.getTimeout()));
			} else {
				current = current.getParent();
			}
		} while (current != null);
		return 720;
	}

	@ScriptApi("Get force kill timeout in seconds.")
    public int findForceKillTimeout() {
        Configuration current = this;
        do {
            if (StringUtils.isNotBlank(current.getForceKillTimeout())) {
                return Integer.valueOf(interpolate(current.getForceKillTimeout()));
            } else {
                current = current.getParent();
            }
        } while (current != null);
        return 5000;
    }
	
	public Step findStep(String stepName) {
		// Nearest level whose step map has the name, ignoring the step's inheritable flag.
		Configuration current = this;
		do {
			Step step = current.getStep(stepName);
			if (step != null)
				return step;
			current = current.getParent();
		} while (current != null);
		return null;
	}
	
	public Step getStep(String stepName) {
		// Builds a new Step from the DOM on every call, so two calls give separate objects; null
		// when this level has no such name.
		VersionedDocument dom = getStepDOMs().get(stepName);
		if (dom != null) {
			return Step.fromDOM(this, dom);
		} else {
			return null;
		}
	}
	
	// Checks map keys only, without rebuilding any Step, and returns the level that holds the
	// name.
	public Configuration findStepDeclarer(String stepName) {
		Configuration current = this;
		do {
			if (current.getStepDOMs().containsKey(stepName)) {
				return current;
			}
			current = current.getParent();
		} while (current != null);
		return null;
	}

	// Same key-only search as findStepDeclarer, over repository DOMs.
	public Configuration findRepositoryDeclarer(String repositoryName) {
		Configuration current = this;
		do {
			if (current.getRepositoryDOMs().containsKey(repositoryName)) {
				return current;
			}
			current = current.getParent();
		} while (current != null);
		return null;
	}
	
	// Same key-only search as findStepDeclarer, over aggregation DOMs.
	public Configuration findAggregationDeclarer(String aggregationName) {
		Configuration current = this;
		do {
			if (current.getAggregationDOMs().containsKey(aggregationName)) {
				return current;
			}
			current = current.getParent();
		} while (current != null);
		return null;
	}
	
	// Rebuilds every step of this level; the LinkedHashMap keeps the stored order.
	public Map<String, Step> getSteps() {
		Map<String, Step> steps = new LinkedHashMap<>();
		for (Map.Entry<String, VersionedDocument> entry: getStepDOMs().entrySet()) {
			steps.put(entry.getKey(), Step.fromDOM(this, entry.getValue()));
		}
		return steps;
	}
	
	public Map<String, Step> findSteps() {
		return findSteps(true, null);
	}
	
	// Case-insensitive substring test where null accepts everything; matchWith "Build" accepts
	// "nightly-build".
	private boolean match(String name, String matchWith) {
		return matchWith == null || name.toLowerCase().contains(matchWith.toLowerCase());
	}
	
	// Same nearest-first, inheritable-aware walk as findNotifications, keyed by each step's
	// getName(). getSteps rebuilds every step on every level visited, including ones later
	// shadowed, and the HashMap result does not keep order.
	public Map<String, Step> findSteps(boolean includeInherited, String matchWith) {
		Map<String, Step> steps = new HashMap<>();

		if (includeInherited) {
			Configuration current = this;
			Set<String> notInheritables = new HashSet<>();
			do {
				for (Step each: current.getSteps().values()) {
					if (!match(each.getName(), matchWith))
						continue;
					
					if (steps.containsKey(each.getName()))
						continue;
					
					if (current.getId().equals(getId())) {
						steps.put(each.getName(), each);
					} else {
						if (each.isInheritable()) {
							if (!notInheritables.contains(each.getName()))
								steps.put(each.getName(), each);
						} else {
							notInheritables.add(each.getName());
						}
					}
				}
				current = current.getParent();
			} while (current != null);
		} else {
			for (Step each: getSteps().values()) {
				if (match(each.getName(), matchWith))
					steps.put(each.getName(), each);
			}
		}
		
		return steps;
	}

	public Map<String, Repository<?>> findRepositories() {
		return findRepositories(true, null);
	}
	
	// Same walk as findSteps over repositories; each level's getRepositories call rebuilds all of
	// that level's repositories.
	public Map<String, Repository<?>> findRepositories(boolean includeInherited, String matchWith) {
		Map<String, Repository<?>> repositories = new HashMap<>();

		if (includeInherited) {
			Configuration current = this;
			Set<String> notInheritables = new HashSet<>();
			do {
				for (Repository<?> each: current.getRepositories().values()) {
					if (!match(each.getName(), matchWith))
						continue;
					
					if (repositories.containsKey(each.getName()))
						continue;
					
					if (current.getId().equals(getId())) {
						repositories.put(each.getName(), each);
					} else {
						if (each.isInheritable()) {
							if (!notInheritables.contains(each.getName()))
								repositories.put(each.getName(), each);
						} else {
							notInheritables.add(each.getName());
						}
					}
				}
				current = current.getParent();
			} while (current != null);
		} else {
			for (Repository<?> each: getRepositories().values()) {
				if (match(each.getName(), matchWith))
					repositories.put(each.getName(), each);
			}
		}
		
		return repositories;
	}
	
	public List<Aggregation> findAggregations() {
		return findAggregations(true, null);
	}
	
	// Same walk as findSteps over aggregations; the list is copied from HashMap values, so its
	// order is not defined.
	public List<Aggregation> findAggregations(boolean includeInherited, String matchWith) {
		Map<String, Aggregation> aggregations = new HashMap<>();

		if (includeInherited) {
			Configuration current = this;
			Set<String> notInheritables = new HashSet<>();
			do {
				for (Aggregation each: current.getAggregations()) {
					if (!match(each.getName(), matchWith))
						continue;
					
					if (aggregations.containsKey(each.getName()))
						continue;
					
					if (current.getId().equals(getId())) {
						aggregations.put(each.getName(), each);
					} else {
						if (each.isInheritable()) {
							if (!notInheritables.contains(each.getName()))
								aggregations.put(each.getName(), each);
						} else {
							notInheritables.add(each.getName());
						}
					}
				}
				current = current.getParent();
			} while (current != null);
		} else {
			for (Aggregation each: getAggregations()) {
				if (match(each.getName(), matchWith))
					aggregations.put(each.getName(), each);
			}
		}
		
		return new ArrayList<>(aggregations.values());
	}

	// Nearest level that has the name, ignoring the inheritable flag; null if none.
	public Repository<?> findRepository(String repositoryName) {
		Configuration current = this;
		do {
			Repository<?> repository = current.getRepository(repositoryName);
			if (repository != null)
				return repository;
			current = current.getParent();
		} while (current != null);
		return null;
	}

	// Nearest level that has the name, ignoring the inheritable flag; null if none.
	public Aggregation findAggregation(String aggregationName) {
		Configuration current = this;
		do {
			Aggregation aggregation = current.getAggregation(aggregationName);
			if (aggregation != null)
				return aggregation;
			current = current.getParent();
		} while (current != null);
		return null;
	}

	// Rebuilds a new Repository from the DOM on every call; null when this level lacks the name.
	public Repository<?> getRepository(String repositoryName) {
		VersionedDocument dom = getRepositoryDOMs().get(repositoryName);
		if (dom != null) {
			return Repository.fromDOM(this, dom);
		} else {
			return null;
		}
	}

	// Rebuilds a new Aggregation from the DOM on every call; null when this level lacks the name.
	public Aggregation getAggregation(String aggregationName) {
		VersionedDocument dom = getAggregationDOMs().get(aggregationName);
		if (dom != null) {
			return Aggregation.fromDOM(this, dom);
		} else {
			return null;
		}
	}

	// Rebuilds every repository of this level, keyed and ordered as stored.
	public Map<String, Repository<?>> getRepositories() {
		Map<String, Repository<?>> repositories = new LinkedHashMap<>();
		for (Map.Entry<String, VersionedDocument> entry: getRepositoryDOMs().entrySet()) {
			repositories.put(entry.getKey(), Repository.fromDOM(this, entry.getValue()));
		}
		return repositories;
	}
	
	// Rebuilds every aggregation of this level in stored order, without keys.
	public List<Aggregation> getAggregations() {
		List<Aggregation> aggregations = new ArrayList<>();
		for (VersionedDocument dom: getAggregationDOMs().values()) {
			aggregations.add(Aggregation.fromDOM(this, dom));
		}
		return aggregations;
	}

	public Set<String> findStepNames() {
		return findStepNames(true, null);
	}

	// The key set belongs to a map built for this call, so changing it does not touch any stored
	// DOMs.
	public Set<String> findStepNames(boolean includeInherited, String matchWith) {
		return findSteps(includeInherited, matchWith).keySet();
	}
	
	// Copies the keys into a new set so callers can change it without altering stepDOMs.
	public Set<String> getStepNames() {
		return new HashSet<String>(getStepDOMs().keySet());
	}

	public Set<String> getRepositoryNames() {
		return new HashSet<String>(getRepositoryDOMs().keySet());
	}

	public Set<String> getAggregationNames() {
		return new HashSet<String>(getAggregationDOMs().keySet());
	}

	public Set<String> findRepositoryNames() {
		return findRepositoryNames(true, null);
	}

	public Set<String> findRepositoryNames(boolean includeInherited, String matchWith) {
		return findRepositories(includeInherited, matchWith).keySet();
	}

	public Set<String> findPromotionNames() {
		return findPromotionNames(true, null);
	}

	// Collects names from the inheritance-aware findPromotions into an unordered set.
	public Set<String> findPromotionNames(boolean includeInherited, String matchWith) {
		Set<String> promotionNames = new HashSet<>();
		for (Promotion promotion: findPromotions(includeInherited, matchWith))
			promotionNames.add(promotion.getName());
		return promotionNames;
	}
	
	public Set<String> findAggregationNames() {
		return findAggregationNames(true, null);
	}
	
	// Collects names from the inheritance-aware findAggregations into an unordered set.
	public Set<String> findAggregationNames(boolean includeInherited, String matchWith) {
		Set<String> aggregationNames = new HashSet<>();
		for (Aggregation aggregation: findAggregations(includeInherited, matchWith))
			aggregationNames.add(aggregation.getName());
		return aggregationNames;
	}

	@ScriptApi("Get latest build of this configuration. Null will be returned if not found.")
	public Build getLatestBuild() {
		return getLatestBuild(null);
	}
	
	// The first call queries BuildManager and caches the answer, including "no build", for the
	// life of the instance, so builds finishing later are not seen here.
	public Build getCachedLatestBuild() {
		if (cachedLatestBuild == null)
			cachedLatestBuild = Optional.fromNullable(getLatestBuild());
		
		return cachedLatestBuild.orNull();
	}
	
	@ScriptApi("Get first build of the configuration. Null if not exist.")
	public Build getFirstBuild() {
		return BuildManager.instance.getFirst(this);
	}
	
	@ScriptApi("Get latest finished build of this configuration. Null will be returned if not found.")
	public Build getLatestFinishedBuild() {
		return BuildManager.instance.getLatestFinished(this);
	}

	@ScriptApi("Get latest build of specified status in this configuration. Null will be returned if not found.")
	public Build getLatestBuild(Build.Status status) {
		return BuildManager.instance.getLatest(this, status);
	}

	@ScriptApi("Get latest successful build. Null will be returned if not found.")
	public Build getLatestSuccessfulBuild() {
		return getLatestBuild(Build.Status.SUCCESSFUL);
	}
	
	@ScriptApi("Get latest recommended build. Null will be returned if not found.")
	public Build getLatestRecommendedBuild() {
		return getLatestBuild(Build.Status.RECOMMENDED);
	}

	// Counts parent steps from this level up to the level with the given id: 0 for itself, 2 when
	// the argument is the grandparent, and -1 when the root is passed without a match.
	public int getInheritDistance(Configuration configuration) {
		int distance = 0;
		Configuration current = this;
		while (true) {
			if (!current.getId().equals(configuration.getId())) {
				if (current.isRoot()) {
					return -1;
				} else {
					current = current.getParent();
					distance++;
				}
			} else {
				return distance;
			}
		}
	}
	
	// When the user lacks permission on the parent, shows the path relative to the given root,
	// assumed to be an ancestor: root "root/a" and this "root/a/b/c" give "b/c". A null root gives
	// the full path and the root itself gives its name. Otherwise just the name.
	public String getDisplayName(Configuration root) {
		if (getParent() != null && !SecurityHelper.hasPermission(getParent())) {
			if (root == null) {
				return getPathName();
			} else if (root.getId().equals(getId())) {
				return getName();
			} else {
				return getPathName().substring(root.getPathName().length() + 1);
			}
		} else {
			return getName();
		}
	}

	// A configuration that is one of the roots shows its full path or its name. Without permission
	// on the parent, the first root whose path plus "/" prefixes this path gives the relative
	// path. The precondition is that this sits under one of the roots; otherwise
	// IllegalStateException is thrown.
	public String getDisplayName(List<Configuration> roots, boolean showRootFullPath) {
		for (Configuration root: roots) {
			if (root.getId().equals(getId())) {
				if (showRootFullPath)
					return getPathName();
				else
					return getName();
			}
		}
		
		if (getParent() != null && !SecurityHelper.hasPermission(getParent())) {
			for (Configuration root: roots) {
				if (getPathName().startsWith(root.getPathName() + "/")) {
					return getPathName().substring(root.getPathName().length() + 1);
				}
			}
			throw new IllegalStateException();
		} else {
			return getName();
		}
	}
	
	// The lock key is the id behind a fixed prefix; id 42 gives "configuration:42", so every
	// caller locking the same id uses the same key whatever Configuration object it holds.
	public static Lock lock(Long configurationId) {
		return LockUtils.lock("configuration:" + configurationId);
	}

	// Starts from the step named "master", found anywhere up the chain, and throws
	// QuickbuildException if none exists. Enabled descendants are then collected depth-first, and
	// each enabled RepositoryStep with a repository name contributes its repository. The list is
	// not de-duplicated, so a repository used by two steps appears twice.
	@ScriptApi("Get list of referenced repositories. Referenced repositories are repositories referenced (through checkout step for example) in the step execution graph.")
	public List<Repository<?>> getReferencedRepositories() {
		List<Repository<?>> repositories = new ArrayList<>();
		
		List<Step> steps = new ArrayList<>();
		Step step = findStep("master");
		
		if (step != null)
			steps.add(step);
		else
			throw new QuickbuildException("Can not find master step in current configuration hierarchy.");
		
		fillReferencedSteps(step, steps);
		
		for (Step each: steps) {
			if (each instanceof RepositoryStep && each.isEnabled()) {
				RepositoryStep repositoryStep = (RepositoryStep) each;
				if (repositoryStep.getRepositoryName() != null)
					repositories.add(repositoryStep.getRepository());
			} 
		}
		return repositories;
	}

	// Generates and evaluates, once per instance, a Groovy class named with
	// VARIABLE_PROMPT_BEAN_PREFIX and the id, with one property per variable to prompt. Variables
	// with DoNotPrompt, or whose interpolated setting says shouldPrompt is false, get no property.
	// The class is cached for the life of the instance and is not regenerated when variables
	// change. This configuration stays pushed on Context while the source is built and evaluated.
	public Class<?> getVariablePromptBeanClass() {
		if (variablePromptBeanClass == null) {
			Context.push(this);
			try {
				StringBuffer buffer = new StringBuffer("groovy:");
				buffer.append("import com.welremex.quickbuild.annotation.*;\n");
				buffer.append("import javax.validation.constraints.*;\n");
				buffer.append("import org.hibernate.validator.constraints.*;\n");
				String className = VARIABLE_PROMPT_BEAN_PREFIX + "_" + getId();
				buffer.append("class " + className + " {\n");
				int index = 0;
				for (Variable var: findVariables()) {
					if (!(var.getPromptSetting() instanceof DoNotPrompt)) {
						PromptSetting promptSetting = ScriptEngine.instance.installInterpolator(var.getPromptSetting());
						if (promptSetting.shouldPrompt(this))
							buffer.append(promptSetting.getPropertyDef(var.getName(), promptSetting.getOrder() * 100 + index));
					}
					// Incremented for skipped variables too, so the tie-breaker stays each
					// variable's position in findVariables.
					index++;
				}
				buffer.append("}\nreturn " + className + ";");
				logger.debug("Constucted build option bean:\n" + buffer.toString());
				
				variablePromptBeanClass = (Class<?>) ScriptEngine.instance.evaluate(buffer.toString(), Context.buildEvalContext(null, null));
			} finally {
				Context.pop();
			}
		}
		return variablePromptBeanClass;
	}

	@ScriptApi("Find var of specified name from configuration hierarchy. Null if not found")
	public Variable findVar(String varName) {
		Configuration current = this;
		do {
			Variable var = current.getVar(varName);
			if (var != null)
				return var;
			current = current.getParent();
		} while (current != null);
		return null;
	}
	
	@ScriptApi("Find var value of specified name from configuration hierarchy. Null if not found")
	public String findVarValue(String varName) {
		Variable var = findVar(varName);
		if (var != null)
			return var.getValue();
		else
			return null;
	}
	
	@ScriptApi("Get variable of specified name defined in configuration. Null if not found")
	public Variable getVar(String varName) {
		// Exact, case-sensitive match over this level's own list; null when absent.
		for (Variable var: getVariables())
			if (var.getName().equals(varName))
				return var;
		return null;
	}

	// Position in this level's own list by exact name, or -1.
	public int getVarIndex(String varName) {
		for (int i=0; i<getVariables().size(); i++) {
			if (getVariables().get(i).getName().equals(varName))
				return i;
		}
		return -1;
	}
	
	@ScriptApi("Get variable value of specified name defined in configuration. Null if not found")
	public String getVarValue(String varName) {
		Variable var = getVar(varName);
		if (var != null)
			return var.getValue();
		else
			return null;
	}
	
	// Scans each level's own list directly and returns the first level that declares the name.
	public Configuration findVarDeclarer(String varName) {
		Configuration current = this;
		do {
			for (Variable var: current.getVariables()) {
				if (var.getName().equals(varName))
					return current;
			}
			current = current.getParent();
		} while (current != null);
		return null;
	}
	
	@ScriptApi("Whether or not this configuration is in error.")
	public boolean isInError() {
		return errorMessage != null;
	}

	@ScriptApi("Get URL of the configuration dashboard page.")
	public String getUrl() {
		return Quickbuild.getInstance().getUrl() + "/overview/" + getId();
	}

	// Depth-first pre-order listing: for children A (with child A1) and B the result is [A, A1,
	// B]. Recursion depth equals the depth of the subtree.
	public List<Configuration> getDescendents() {
		List<Configuration> descendents = new ArrayList<>();
		for (Configuration child: getChildren()) {
			descendents.add(child);
			descendents.addAll(child.getDescendents());
		}
		return descendents;
	}
	
	// Only composite steps have children to follow. Each named child is looked up through the
	// hierarchy. Missing or disabled children, and the subtrees under them, are skipped. The
	// contains check, which uses the Step's equals, stops a step from being added or expanded
	// twice, which also ends recursion on repeated or circular references.
	private void fillReferencedSteps(Step step, List<Step> referencedSteps) {
		if (step instanceof CompositeStep) {
			CompositeStep compositeStep = (CompositeStep) step;
			for (String each: compositeStep.getChildStepNames()) {
				step = findStep(each);
				if (step != null) {
					if (step.isEnabled() && !referencedSteps.contains(step)) {
						referencedSteps.add(step);
						fillReferencedSteps(step, referencedSteps);
					}
				}
			}
		}
	}

	@ScriptApi("Whether or not this configuration is in dry run mode.")
	public boolean isDryRun() {
		return dryRun;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public String getActiveRepository() {
		return activeRepository;
	}

	public void setActiveRepository(String activeRepository) {
		this.activeRepository = activeRepository;
	}

	public Set<String> getReferencedGroups() {
		return referencedGroups;
	}

	public void setReferencedGroups(Set<String> referencedGroups) {
		this.referencedGroups = referencedGroups;
	}

	/**
	 * Clones general and advanced settings only; step, repository, aggregation, plugin, variable, 
	 * notification and promotion data are left out.
	 */
    public Configuration cloneGeneralAndAdvancedSettings() {
		Configuration clone = new Configuration();
		clone.order = order;
		clone.auditBuildRequest = auditBuildRequest;
		clone.onBuildDeletionScript = onBuildDeletionScript;
		clone.onConfigurationDeletionScript = onConfigurationDeletionScript;
		clone.pipelineName = pipelineName;
		clone.queueChangedBranchesOnly = queueChangedBranchesOnly;
		clone.artifactCleanupStrategy = artifactCleanupStrategy;
		clone.buildCondition = buildCondition;
		clone.buildCleanupStrategy = buildCleanupStrategy;
		clone.artifactStorageDOM = artifactStorageDOM;
		clone.customColumnConfig = customColumnConfig;
		clone.description = description;
		clone.dryRun = dryRun;
		clone.concurrent = concurrent;
		clone.disabled = disabled;
		clone.legacyCmdMode = legacyCmdMode;
		clone.errorMessage = errorMessage;
		clone.showConfigurationInPipeline = showConfigurationInPipeline;
		if (getParent() != null) {
			clone.setParent(new Configuration());
			clone.getParent().setId(getParent().getId());
		}
		clone.setId(getId());
		clone.logLevel = logLevel;
		clone.name = name;
		clone.parent = parent;
		clone.postBuildScript = postBuildScript;
		clone.preBuildScript = preBuildScript;
		clone.preQueueScript = preQueueScript;
		clone.recordSCMChanges = recordSCMChanges;
		clone.triggerDependents = triggerDependents;
		clone.priority = priority;
		clone.schedule = schedule;
		clone.snapshotTaking = snapshotTaking;
		clone.storageSetting = storageSetting;
		clone.timeout = timeout;
		clone.emailsToBeNotifiedOfConfigurationError = emailsToBeNotifiedOfConfigurationError;
		clone.versionManagerDOM = versionManagerDOM;
		clone.artifactStorageDOM = artifactStorageDOM;
		clone.workspaceSetting = workspaceSetting;
		
		// These collections, and the status date, are null on the clone, so methods that read
		// steps, data, aggregations, notifications, plugin settings, promotions, repositories or
		// variables must not be called on it.
		clone.stepDOMs = null;
		clone.data = null;
		clone.aggregationDOMs = null;
		clone.notifications = null;
		clone.pluginSettingDOMs = null;
		clone.nodeAssignment = nodeAssignment;
		clone.promotions = null;
		clone.repositoryDOMs = null;
		clone.variables = null;
		clone.statusDate = null;
		clone.errorMessage = null;
		
		return clone;
    }

}

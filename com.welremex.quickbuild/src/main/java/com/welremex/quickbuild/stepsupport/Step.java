/*
 * Defines the abstract base for build steps: the editable settings a user configures, the runtime
 * state kept per build, and a fixed execution sequence that subclasses plug into through run().
 * Runtime values such as status, times, node address and resources are not held in the step but in
 * a StepRuntime looked up in the build's map by the step's path string, so both a build and a path
 * must be set before any runtime accessor is used. execute() wraps doExecute() with retry, and
 * doExecute() runs the pre-execute action, master-only promotion and change recording, input
 * fetch, run(), output transfer, the post-execute action and counters, in that order. Parent and
 * sibling navigation goes through the thread context build's lookup by path, and the migrateN
 * methods rewrite stored step XML from older layouts.
 */
package com.welremex.quickbuild.stepsupport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.FileDelivery;
import com.welremex.quickbuild.PromotionSource;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ImplementationProvider;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Name;
import com.welremex.quickbuild.annotation.Numeric;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.log.BuildLogEntry;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.measurement.BuildMeasurements;
import com.welremex.quickbuild.migration.MigrationListener;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ArtifactStorage;
import com.welremex.quickbuild.setting.step.FileTransferOption;
import com.welremex.quickbuild.setting.step.executeaction.ExecuteAction;
import com.welremex.quickbuild.setting.step.executeaction.NoAction;
import com.welremex.quickbuild.setting.step.executecondition.AllPreviousSiblingStepsSuccessful;
import com.welremex.quickbuild.setting.step.executecondition.ExecuteCondition;
import com.welremex.quickbuild.setting.step.nodematcher.MatchResult;
import com.welremex.quickbuild.setting.step.nodematcher.NodeMatcher;
import com.welremex.quickbuild.setting.step.nodematcher.ParentNodeMatcher;
import com.welremex.quickbuild.setting.step.nodepreference.NodePreference;
import com.welremex.quickbuild.setting.step.nodepreference.PreferLeastLoadedNode;
import com.welremex.quickbuild.setting.step.repetition.Repetition;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.ServletUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;
import com.welremex.quickbuild.variable.VariableWrapper;
import com.welremex.quickbuild.web.component.editor.EditorHelper;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeoutException;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.util.io.IOUtils;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ScriptApi
@ImplementationProvider(method="getImplementations")
public abstract class Step extends TypeInstance implements Validatable {
	
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(Step.class);
	
	/**
	 * isMaster compares the step name against this exact, case-sensitive value, and only the
	 * master step downloads promoted files and records SCM changes in doExecute.
	 */
	public static final String MASTER_NAME = "master";
	
	public static String[] MASTER_EXCLUDED_PROPERTIES = new String[]{
		"name", "executeCondition", "repetitions", "inputOption", "outputOption", "enabled", "timeout"};

	private String name;
	
	private String description;

	private boolean inheritable = true;

	private boolean enabled = true;
	
	/**
	 * Transient, so it is not kept with the stored step definition; volatile, so a value set on
	 * one thread is seen by other threads reading it through the getter.
	 */
	private transient volatile String nodeLaunchToken;
	
	/**
	 * Only the map reference is volatile; the lists inside are plain objects with no
	 * synchronization here.
	 */
	private transient volatile Map<String, List<String>> waitReasons;
	
	private ExecuteCondition executeCondition = new AllPreviousSiblingStepsSuccessful();
	
	/**
	 * matches(GridNode) delegates to this object with the step and the candidate node.
	 */
	private NodeMatcher nodeMatcher = new ParentNodeMatcher();
	
	private NodePreference nodePreference = new PreferLeastLoadedNode();
	
	/**
	 * Null means no input transfer; doExecute calls job.fetchInputFiles only when this is set.
	 */
	private FileTransferOption inputOption;
	
	/**
	 * Null skips sending; when set, files are sent after a successful run, or after a failed one
	 * if isTransferIfFailed is true.
	 */
	private FileTransferOption outputOption;
		
	private String timeout = "0";
	
	private String disconnectTolerance = "0";

	/**
	 * Null turns retry off: execute then leaves toRetry at 0 and rethrows the first failure.
	 */
	private StepRetry stepRetry;
	
	private boolean showLinksInLog = false;
	
	/**
	 * Cache filled lazily by getNode from the runtime node address; transient, so it is resolved
	 * again after deserialization.
	 */
	private transient GridNode node;
	
	private ExecuteAction preExecuteAction = new NoAction();
	
	private ExecuteAction postExecuteAction = new NoAction();
	
	/**
	 * Null means inherit; findLogLevel walks up the parent steps and then to the configuration.
	 */
	private Log.LogLevel logLevel;
	
	private List<Repetition> repetitions = new ArrayList<>();
	
	private transient Map<String, VariableWrapper> variableWrappers;
	
	/**
	 * Set when the step is obtained from a build; getPath, getParent and getRuntime throw
	 * QuickbuildException while it is null.
	 */
	private StepPath path;
	
	/**
	 * Left out of XStream and Jackson serialization, so a deserialized step has no build until
	 * setBuild is called, and getBuild throws until then.
	 */
	@XStreamOmitField
	@JsonIgnore
	private Build build;
	
	/**
	 * doExecute uses it for input and output file transfer, so setJob must be called before
	 * execute whenever either transfer option is set.
	 */
	private transient StepAwareJob job;
	
	/**
	 * Created lazily by getLegacyResources; all public accessors of it are synchronized on this
	 * step, which guards the map.
	 */
	private transient Map<String, Object> legacyResources;
	
	/**
	 * Subclass hook for the actual work, called by doExecute after the pre-execute action and the
	 * input fetch. A normal return marks the step SUCCESSFUL unless the thread's interrupt flag is
	 * set; an exception sets CANCELLED, TIMEOUT or FAILED based on its cause chain.
	 */
	public abstract void run();

	/**
	 * Default text rendering defers to the log entry; subclasses may override to format their own
	 * entries.
	 */
	public String renderLogAsText(BuildLogEntry logEntry, String lineSeparator, boolean showStep) {
		return logEntry.renderAsText(lineSeparator, showStep);
	}
	
	/**
	 * Passes this step's showLinksInLog flag so URLs are rendered as links only when it is
	 * enabled.
	 */
	public String renderLogAsHtml(BuildLogEntry logEntry, boolean showStep) {
		return logEntry.renderAsHtml(showStep, isShowLinksInLog());
	}

	@Editable(order=20)
	@NotEmpty
	@Name
	@ScriptApi("Get name of the step.")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Derived from the concrete class through EditorHelper rather than stored, and has no setter.
	 */
	@Editable(order=25)
	public String getType() {
		return EditorHelper.getName(getClass());
	}

	@Editable(order=30)
	@Multiline
	@ScriptApi("Get description of the step.")
	@Scriptable
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	@Editable(order=40)
	@ScriptApi("Whether or not this step is enabled.")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Editable(order=50, description="Execute condition determines whether or not to execute this step.")
	@NotNull
	public ExecuteCondition getExecuteCondition() {
		return executeCondition;
	}

	public void setExecuteCondition(ExecuteCondition executeCondition) {
		this.executeCondition = executeCondition;
	}

	@Editable(name="Node Selection", order=55, description="Select eligible node to run this step on.")
	@NotNull
	public NodeMatcher getNodeMatcher() {
		return nodeMatcher;
	}

	public void setNodeMatcher(NodeMatcher nodeMatcher) {
		this.nodeMatcher = nodeMatcher;
	}

	@Editable(order=56, description="Whether or not this step can be inherited by child configurations")
	public boolean isInheritable() {
		return inheritable;
	}

	public void setInheritable(boolean inheritable) {
		this.inheritable = inheritable;
	}
	
	@Editable(name="Node Preference", order=57, description="Specify which node to prefer to run the step "
			+ "if multiple nodes are matched via node selection setting.")
	@Advanced
	@NotNull
	public NodePreference getNodePreference() {
		return nodePreference;
	}

	public void setNodePreference(NodePreference nodePreference) {
		this.nodePreference = nodePreference;
	}

	@Editable(order=60, name="Pre-Execute Action", description="Optionally specify the action to execute before running this step.")
	@NotNull
	@Advanced
	public ExecuteAction getPreExecuteAction() {
		return preExecuteAction;
	}

	public void setPreExecuteAction(ExecuteAction preExecuteAction) {
		this.preExecuteAction = preExecuteAction;
	}

	@Editable(name="Post-Execute Action", order=65, description="Optionally specify the action to execute after running this step")
	@NotNull
	@Advanced
	public ExecuteAction getPostExecuteAction() {
		return postExecuteAction;
	}

	public void setPostExecuteAction(ExecuteAction postExecuteAction) {
		this.postExecuteAction = postExecuteAction;
	}
	
	@Editable(name="Step Log Level", order=70, description="Optionally specify build log level of this step. "
			+ "Log level of a step will be determined with below order:<br>"
			+ "1. log level of current step<br>"
			+ "2. log level of parent step until master<br>"
			+ "3. log level of current configuration<br>"
			+ "4. log level of parent configuration until root")
	@Advanced
	public Log.LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Log.LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	@Editable(name="Repeat Parameters", order=67, description="Step execution will be repeated for each combination of specified "
			+ "parameter values, and <i>params.get(\"parameter name\")</i> can be used to get value of specified parameter for current "
			+ "round of execution. Execution will be repeated parallelly if step is contained in a parallel composition step; otherwise, "
			+ "repetition will be done sequentially.")
	@Advanced
	public List<Repetition> getRepetitions() {
		return repetitions;
	}

	public void setRepetitions(List<Repetition> repetitions) {
		this.repetitions = repetitions;
	}

	@Editable(name="Fetch Input Files", order=70, description="Check this if this step requires "
			+ "input files from parent step before exeuction. Input files will be transferred from "
			+ "workspace of the node running parent step to workspace of current node.")
	@Advanced
	public FileTransferOption getInputOption() {
		return inputOption;
	}

	public void setInputOption(FileTransferOption inputOption) {
		this.inputOption = inputOption;
	}

	@Editable(name="Send Output Files", order=80, description="Check this if this step wants to "
			+ "send output files to parent step after execution. Output files will be transferred from "
			+ "workspace of current node to workspace of the node running parent parent step.")
	@Advanced
	public FileTransferOption getOutputOption() {
		return outputOption;
	}

	public void setOutputOption(FileTransferOption outputOption) {
		this.outputOption = outputOption;
	}
	
	@Editable(order=90, description="Specify timeout in seconds for execution of this step. "
			+ "QuickBuild will try to cancel the step if step execution time exceeds the timeout value. "
			+ "Use <tt>0</tt> to disable step time out.")
	@Numeric
	@NotEmpty
	@Range(min=0, max=7*24*3600)
	@Scriptable
	@Advanced
	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	@Editable(order=90, description="Specify disconnect tolerance in seconds when the step is marked as failed "
			+ "upon network disconnection.Use <tt>0</tt> to mark step as failed as soon as network disconnection is detected.")
	@Numeric
	@NotEmpty
	@Range(min=0, max=3600)
	@Scriptable
	@Advanced
	public String getDisconnectTolerance() {
		return disconnectTolerance;
	}

	public void setDisconnectTolerance(String disconnectTolerance) {
		this.disconnectTolerance = disconnectTolerance;
	}
	
	@Editable(order=100, description="Tick this if want to retry the step under certain condition. "
			+ "Note that this will not take effect if step is cancelled or timed out")
	@Advanced
	public StepRetry getStepRetry() {
		return stepRetry;
	}

	public void setStepRetry(StepRetry stepRetry) {
		this.stepRetry = stepRetry;
	}

	@Editable(order=200, description="Show links of urls in step log. Html tags will also be preserved if this option is enabled")
	@Advanced
	public boolean isShowLinksInLog() {
		return showLinksInLog;
	}

	public void setShowLinksInLog(boolean showLinksInLog) {
		this.showLinksInLog = showLinksInLog;
	}

	/**
	 * Get parent step. 
	 * 
	 */
	@ScriptApi("Get parent composite step containing this step. "
			+ "Null if this step is not contained in a composite step. "
			+ "This method should only be called from background build thread.")
	public CompositeStep getParent() {
		// Looks the parent up through the build of the current thread context (Context.getBuild),
		// not the step's own build field, so it needs a thread where that context is set. A path
		// with no parent gives null; a parent path the build cannot resolve throws
		// QuickbuildException.
		if (path != null) {
			StepPath parentPath = path.getParent();
			if (parentPath != null) {
				// The cast relies on any step found at a parent path being a CompositeStep;
				// anything else throws ClassCastException.
				CompositeStep parent = (CompositeStep) Context.getBuild().getStep(parentPath);
				if (parent != null)
					return parent;
				else
					throw new QuickbuildException("Can not find step with path: " + parentPath);
			} else {
				return null;
			}
		} else {
			throw new QuickbuildException("Path information is not available. "
					+ "Make sure the step instance is retrieved via build object");
		}
	}

	@ScriptApi("Is this step the master step?")
	public boolean isMaster() {
		// Throws NullPointerException when the name is null.
		return getName().equals(MASTER_NAME);
	}

	/**
	 * Get previous sibling step, which will be executed before current step in case current 
	 * step is contained in a sequential step.
	 * 
	 * @return 
	 * 			previous sibling if current step is contained in a sequential step and there is some other steps 
	 * 			defined before this step, or <tt>null</tt> if current step is the first step of a sequential step, 
	 * 			or current step is contained in a parallel step
	 */
	@ScriptApi("Get the step defined before this step if this step is contained in a sequential step. "
			+ "Null if this is the first step or if it is contained in a parallel composite step.")
	public Step getPreviousSibling() {
		// Walks the children in reverse order; once this step is met by path, the next child in
		// that order is the one defined just before it. Example: children [a, b, c] with this step
		// c give [c, b, a]; c sets after, then b is returned. For a, nothing follows it and null
		// is returned.
		CompositeStep parentStep = getParent();
		if (parentStep == null) {
			return null;
		}
		if (parentStep instanceof ParallelStep) {
			return null;
		}
		
		List<Step> children = parentStep.getChildren();
		Collections.reverse(children);
		boolean after = false;
		for (Step child: children) {
			// Children are matched by path, not equals, because equals compares names only.
			if (child.getPath().equals(getPath())) { 
				after = true;
			} else if (after) {
				return child;
			}
		}
		
		return null;
	}

	/**
	 * Get previous executed sibling step, which has been executed before current step in case current 
	 * step is contained in a sequential step.
	 * 
	 * @return 
	 * 			previous executed sibling if current step is contained in a sequential step and there is some other steps 
	 * 			executed before this step, or <tt>null</tt> if there is no executed step defined before current step, 
	 * 			or current step is contained in a parallel step
	 */
	@ScriptApi("Get the step executed before this step if this step is contained in a sequential step. "
			+ "Null if there is no executed step before this step or if this step is contained in a "
			+ "parallel composition step.")
	public Step getPreviousExecutedSibling() {
		// Same reverse walk as getPreviousSibling, but siblings still IDLE are passed over, so the
		// nearest earlier sibling that has left the idle state is returned. Example: children [a,
		// b, c], this step c, b idle and a successful: reversed [c, b, a], b is skipped and a is
		// returned.
		CompositeStep parentStep = getParent();
		if (parentStep == null) {
			return null;
		}
		if (parentStep instanceof ParallelStep) {
			return null;
		}
		
		List<Step> children = parentStep.getChildren();
		Collections.reverse(children);
		boolean after = false;
		for (Step child: children) {
			if (child.getPath().equals(getPath())) { 
				after = true;
			} else if (after && child.getStatus() != StepRuntime.Status.IDLE) {
				return child;
			}
		}
		
		return null;
	}

	@ScriptApi("Get status of this step.")
	public StepRuntime.Status getStatus() {
		// Every runtime accessor below goes through getRuntime, so each needs both the build and
		// the path set.
		return getRuntime().getStatus();
	}

	public void setStatus(StepRuntime.Status status) {
		getRuntime().setStatus(status);
	}

	@ScriptApi("Get begin time of this step. "
			+ "Null if unknown.")
	public Long getBeginTime() {
		return getRuntime().getBeginTime();
	}

	public void setBeginTime(Long beginTime) {
		getRuntime().setBeginTime(beginTime);
	}

	@ScriptApi("Get duration of this step in milliseconds. "
			+ "Null if unknown.")
	public Long getDuration() {
		return getRuntime().getDuration();
	}

	public void setDuration(Long duration) {
		getRuntime().setDuration(duration);
	}
	
	@ScriptApi("Get wait duration of this step in milliseconds. "
			+ "Null if unknown.")
	public Long getWaitDuration() {
		return getRuntime().getWaitDuration();
	}

	public void setWaitDuration(Long waitDuration) {
		getRuntime().setWaitDuration(waitDuration);
	}
	
	@ScriptApi("Get error message of this step. "
			+ "Null if no error.")
	public String getErrorMessage() {
		return getRuntime().getErrorMessage();
	}

	public void setErrorMessage(String errorMessage) {
		getRuntime().setErrorMessage(errorMessage);
	}
	
	@ScriptApi("Whether or not this step is successful.")
	public boolean isSuccessful() {
		return getStatus() == StepRuntime.Status.SUCCESSFUL;
	}

	@ScriptApi("Whether or not this step is failed.")
	public boolean isFailed() {
		// TIMEOUT counts as failed; CANCELLED does not.
		return getStatus() == StepRuntime.Status.FAILED || getStatus() == StepRuntime.Status.TIMEOUT;
	}
	
	@ScriptApi("Whether or not this step is idle.")
	public boolean isIdle() {
		return getStatus() == StepRuntime.Status.IDLE;
	}

	@ScriptApi("Whether or not this step is running.")
	public boolean isRunning() {
		return getStatus() == StepRuntime.Status.RUNNING;
	}

	@ScriptApi("Whether or not this step is finished.")
	public boolean isFinished() {
		// CANCELLED, IDLE, RUNNING and WAITING all give false, so a cancelled step is never
		// finished by this test.
		return isSuccessful() || isFailed();
	}

	@ScriptApi("Whether or not this step is cancelled.")
	public boolean isCancelled() {
		return getStatus() == StepRuntime.Status.CANCELLED;
	}

	@ScriptApi("Whether or not this step is timeout.")
	public boolean isTimeout() {
		return getStatus() == StepRuntime.Status.TIMEOUT;
	}

	@ScriptApi("Whetheror not this step is waiting.")
	public boolean isWaiting() {
		return getStatus() == StepRuntime.Status.WAITING;
	}

	/**
	 * Runs doExecute and retries on failure when stepRetry is set. retryTimes is the number of
	 * extra attempts and retryInterval is in seconds, converted to milliseconds here. Both are
	 * strings parsed with parseInt and parseLong, so a non-numeric value throws
	 * NumberFormatException before the first attempt.
	 */
	final public void execute() {
		int toRetry = 0; 
		long retryInterval = 1L;
		if (getStepRetry() != null) { 
			toRetry = Integer.parseInt(getStepRetry().getRetryTimes());
			retryInterval = Long.parseLong(getStepRetry().getRetryInterval()) * 1000L;
		}
		int retried = 0;
		while (true) {
			boolean retry = false;
			try {
				doExecute();
			} catch (Throwable t) {
				// An InterruptedException anywhere in the cause chain is never retried. retried++
				// compares the old count, so with retryTimes 2 the checks see 0 and 1 (retry) then
				// 2 (rethrow): three attempts in all. With stepRetry null, toRetry is 0 and the
				// first failure is rethrown, so getStepRetry() below is only reached when set.
				if (ExceptionUtils.extractException(t, InterruptedException.class)!=null || retried++>=toRetry) 
					throw ExceptionUtils.wrapAsUnchecked(t);
				
				// The condition sees the status and error message that doExecute has just set for
				// the failed attempt.
				if (getStepRetry().getRetryCondition().shouldRetry(this)) {
					retry= true;
					Context.getLogger().error("Error executing step", t);
					Context.getLogger().info("Retry condition satisfied, sleeping a while before retrying...");
					try {
						// If this sleep is interrupted, the step is cancelled instead of retried.
						Thread.sleep(retryInterval);
					}catch (InterruptedException e) {
						// Thread interrupted, keep the interrupt flag and stop retrying.
						Thread.currentThread().interrupt();
						throw ExceptionUtils.wrapAsUnchecked(e);
					}
				} else { 
					Context.getLogger().info("Retry condition not satisified");
					throw ExceptionUtils.wrapAsUnchecked(t);
				}
			}
			// A normal return from doExecute leaves retry false and ends the loop.
			if (!retry) {
				break;
			}
		}
	}

	private void doExecute() {
		// Clearing the old error and marking RUNNING first means each retry attempt starts from a
		// clean runtime state.
		setErrorMessage(null);
		setStatus(StepRuntime.Status.RUNNING);
		
		try {
			// This call sits inside the try, so an exception from it sets the final status and
			// still runs the output transfer, the post-execute action and the measurement update.
			if (getPreExecuteAction() != null) {
				Context.getLogger().info("Executing pre-execute action...");
				getPreExecuteAction().execute(this);
			}
			
			// Only the master step brings in promoted files and records SCM changes, and this
			// happens before the input fetch and run().
			if (isMaster()) {
				// The promotion source comes from the request of the build in the thread context;
				// null means this build is not a promotion.
				PromotionSource promotionSource = Context.getBuild().getRequest().getPromotionSource();
				
				if (promotionSource != null) {
					// For a promotion, getChanges is called before any delivery is fetched, for
					// each repository that checks out or records changes, when the configuration
					// records SCM changes.
					for (Repository<?> repository: getBuild().getRepositories()) {
						if (repository.isCheckout() || repository.isRecordChanges()) {
							if (Context.getConfiguration().isRecordSCMChanges()) {
								repository.getChanges();
							}
						}
					}
	
					// A null flag on the promotion source is read as false.
					boolean useExternalArtifacts = false;
					if (promotionSource.getUseExternalArtifacts() != null)
						useExternalArtifacts = promotionSource.getUseExternalArtifacts();
					
					// Each delivery goes to its dest path resolved against the workspace, or to
					// the workspace itself when the dest path is null.
					for (FileDelivery delivery: promotionSource.getDeliveries()) {
						File destDir;
						if (delivery.getDestPath() != null) {
							destDir = new File(Context.getConfiguration().getWorkspaceDir(), delivery.getDestPath());
						} else {
							destDir = Context.getConfiguration().getWorkspaceDir();
						}
			
						// With a remote server, the files come as one archive from its
						// batch_download endpoint using the server's user name and password, and
						// are unzipped into destDir; the stream is closed in finally even if
						// unzipping throws.
						if (promotionSource.getServer() != null) {
							InputStream is = null;
							try {
								// src_path and file_patterns are URL-encoded as UTF-8, while
								// build_id and the two booleans are appended as is. Example: a
								// src_path of "out dir" is sent as out+dir.
								String content = new StringBuilder()
									.append("build_id").append("=").append(promotionSource.getBuildId()).append("&")
									.append("src_path").append("=").append(URLEncoder.encode(delivery.getSrcPath(), "UTF-8")).append("&")
									.append("file_patterns").append("=").append(URLEncoder.encode(delivery.getFilePatterns(), "UTF-8")).append("&")
									.append("compress").append("=").append(delivery.isCompress()).append("&")
									.append("use_external_artifacts").append("=").append(useExternalArtifacts).toString();
								is = ServletUtils.download(new StringBuilder(promotionSource.getServer().getUrl() + "/batch_download")
										.append("?").append(content).toString(), 
										promotionSource.getServer().getUserName(), 
										promotionSource.getServer().getPassword());
								FileUtils.unzip(is, destDir);
							} finally {
								IOUtils.closeQuietly(is);
							}
						} else {
							// Without a server, the source build is loaded locally and files come
							// either from the server node's external artifact directory or from
							// the artifact storage of the source build's configuration.
							Build sourceBuild = BuildManager.instance.load(promotionSource.getBuildId());
							if (useExternalArtifacts) {
								GridNode serverNode = Grid.instance.getServerNode();
								String artifactsDir = serverNode.getNodeService().getExternalArtifactDir(sourceBuild.getId());
								// A missing external artifact directory fails the step with
								// QuickbuildException.
								if (artifactsDir != null) {
									// Copies the delivery's source path under the artifact
									// directory from the server node to the local node, filtered
									// by the delivery's file patterns.
									Grid.instance.transferFiles(
											serverNode, artifactsDir+"/"+delivery.getSrcPath(), 
											delivery.getFilePatterns(), 
											Grid.instance.getLocalNode(), 
											destDir.getAbsolutePath(), 
											delivery.isCompress(), false, null, null);
								} else {
									throw new QuickbuildException("No external artifact directory found");
								}
							} else {
								ArtifactStorage artifactStorage = sourceBuild.getConfiguration().findArtifactStorage();
								artifactStorage.download(sourceBuild, delivery.getSrcPath(), 
										delivery.getFilePatterns(), destDir, delivery.isCompress());
							}
						}
					}
				}

				// The changesRecorded flag lets each repository's changes be written only once, so
				// a retried attempt does not write them again. This loop reads the build field
				// directly, not the thread context build.
				for (Repository<?> repository: build.getRepositories()) {
					if (repository.isCheckout() || repository.isRecordChanges()) {
						if (!repository.isChangesRecorded() && Context.getConfiguration().isRecordSCMChanges()) {
							Quickbuild.getServerService().writeChanges(build.getId(), 
									repository.getName(), repository.getChanges());
							repository.setChangesRecorded(true);
						}
					}
				}
			}
			
			// Input transfer uses job, so setJob must have run when inputOption is set.
			if (getInputOption() != null) {
				Context.getLogger().info("Fetching input files...");
				job.fetchInputFiles(getInputOption());
			} 

			Context.getLogger().info("Running step...");
			run();
			// Thread.interrupted also clears the flag; a run() that returns after an interrupt
			// becomes an InterruptedException, so the step ends CANCELLED rather than SUCCESSFUL.
			if (Thread.interrupted())
				throw new InterruptedException();
			setStatus(StepRuntime.Status.SUCCESSFUL);
		} catch (Throwable e) {
			// The stored message is the one ExceptionUtils.extractImportantMessage picks from the
			// exception chain, processed by the build before it is stored.
			setErrorMessage(getBuild().obfuscateSecrets(ExceptionUtils.extractImportantMessage(e)));
			// The cause chain picks the status: an interrupt gives CANCELLED and is checked first,
			// then TimeoutException gives TIMEOUT, and anything else gives FAILED. An exception
			// holding both an interrupt and a timeout ends CANCELLED.
			if (ExceptionUtils.extractException(e, InterruptedException.class) != null)
				setStatus(StepRuntime.Status.CANCELLED);
			else if (ExceptionUtils.extractException(e, TimeoutException.class) != null)
				setStatus(StepRuntime.Status.TIMEOUT);
			else
				setStatus(StepRuntime.Status.FAILED);
			// Rethrown unchecked so execute can decide whether to retry.
			throw ExceptionUtils.wrapAsUnchecked(e);
		} finally {
			// Runs after success and failure alike, with the status already final. The nested
			// finally makes the post-execute action run even if sending output files throws.
			try {
				// Output is sent after success, or after any other status when transferIfFailed is
				// set.
				if (getOutputOption() != null && (isSuccessful() || getOutputOption().isTransferIfFailed())) {
					Context.getLogger().info("Sending output files...");
					job.sendOutputFiles(getOutputOption());
				}
			} finally {
				if (getPostExecuteAction() != null) {
					Context.getLogger().info("Executing post-execute action...");
					getPostExecuteAction().execute(this);
				}
			}
			// Reached after each attempt, retried ones included, unless the output transfer or the
			// post-execute action throws.
			updateMeasurements();
		}
	}
	
	/**
	 * Every counted attempt raises the finished counter; only SUCCESSFUL also raises the
	 * successful one, so cancelled, timed-out and failed attempts count as finished here even
	 * though isFinished excludes cancelled.
	 */
	private void updateMeasurements() {
		BuildMeasurements.INSTANCE.getFinishedStepsCounter().inc();
		if (getStatus() == StepRuntime.Status.SUCCESSFUL) {
			BuildMeasurements.INSTANCE.getSuccessfulStepsCounter().inc();
		}
	}
	
	/**
	 * Walks up the ancestors and returns the nearest composite step with the given name, or null
	 * past the top. Each level goes through getParent, so the thread context rule applies.
	 */
	public CompositeStep findParent(String name) {
		CompositeStep parent = getParent();
		while (parent != null) {
			if (parent.getName().equals(name))
				return parent;
			parent = parent.getParent();
		}
		return null;
	}
	
	@Override
	public void validate(Set<String> properties, ErrorContext errorContext) {
		// Checks the name only when it is being validated and no other check has reported a name
		// error yet; a comma anywhere in the name is rejected.
		if (properties.contains("name") && errorContext.getError("name") == null) {
			if (getName().indexOf(',') != -1) 
				errorContext.setError("name", "Character ',' is not allowed here.");
		}
	}
	
	@ScriptApi("Get the node running current step. Null if the step is not allocated to a node.")
	public GridNode getNode() {
		if (node == null && getNodeAddress() != null) {
			node = Grid.instance.getNode(getNodeAddress());
			if (node == null) 
				throw new QuickbuildException("Unable to find node '" + getNodeAddress() + "'.");
		}
		return node;
	}
	
	/**
	 * Keeps the cached node and the runtime address in step; a null node throws
	 * NullPointerException, so clearNode is the way to unset both.
	 */
	public void setNode(GridNode node) {
		this.node = node;
		getRuntime().setNodeAddress(node.getAddress());
	}
	
	public void clearNode() {
		this.node = null;
		getRuntime().setNodeAddress(null);
	}
	
	@ScriptApi("Get address of the node running this step.")
	public String getNodeAddress() {
		return getRuntime().getNodeAddress();
	}
	
	@ScriptApi("Get resources allocated to this step.")
	public Map<String, Integer> getResources() {
		return getRuntime().getResources();
	}

	public void setResources(Map<String, Integer> resources) {
		// Stores a copy, so later changes to the caller's map do not reach the runtime; a null map
		// throws NullPointerException.
		getRuntime().setResources(new HashMap<String, Integer>(resources));
	}
	
	protected void setJob(StepAwareJob job) {
		this.job = job;
	}
	
	/**
	 * Runtime state is keyed by the path's string form in the build's stepRuntimes map. A missing
	 * entry is created and stored, so later calls get the same object, and any two steps with the
	 * same path string share one runtime.
	 */
	public StepRuntime getRuntime() {
		StepRuntime runtime = getBuild().getStepRuntimes().get(getPath().toString());
		if (runtime == null) {
			runtime = new StepRuntime();
			getBuild().getStepRuntimes().put(getPath().toString(), runtime);
		}
		return runtime;
	}
	
	@ScriptApi("Get path of this step.")
	public StepPath getPath() {
		if (path != null)
			return path;
		else
			throw new QuickbuildException("This method can only be called against step object returned by a build.");
	}
	
	public void setPath(StepPath path) {
		this.path = path;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof Step))
			return false;
		Step otherStep = (Step) other;
		return new EqualsBuilder()
			.append(getName(), otherStep.getName())
			.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
			.append(getName())
			.toHashCode();
	}
	
	/**
	 * Turns a stored document into a step bean; when migration changed the document,
	 * afterMigration saves the migrated step back to the given configuration. If conversion fails
	 * inside a web request, a FailSafeStep is returned carrying the name and the exception's class
	 * and message so pages can still render; outside a request the error is rethrown unchecked.
	 */
	public static Step fromDOM(final Configuration configuration, VersionedDocument dom) {
		try {
			return (Step) dom.toBean(new MigrationListener() {
				
				@Override
				public void afterMigration(Object bean) {
					Step step = (Step) bean;
					ConfigurationManager.instance.saveStep(configuration.getId(), step);
				}
				
			});
		} catch (Exception e) {
			if (RequestCycle.get() != null) {
				logger.error("Error constructing step from DOM.", e);
				Step step = new FailSafeStep();
				step.setName(dom.getValue("name"));
				step.setDescription(e.getClass().getSimpleName() + ":" + e.getMessage());
				return step;
			} else {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
	}
	
	/**
	 * Created on first use; only the synchronized methods below reach it.
	 */
	private Map<String, Object> getLegacyResources() {
		if(legacyResources == null) {
			legacyResources = new HashMap<>();
		}
		
		return legacyResources;
	}
	
	@ScriptApi("Get step resource of specified name. Null will returned if resource of the name is not found.")
	public synchronized Object getResource(String name) {
		return getLegacyResources().get(name);
	}

	@ScriptApi("Set step resource. The first param represents name of the resource, and the second param represents the resource itself.")
	public synchronized void setResource(String name, Object resource) {
		getLegacyResources().put(name, resource);
	}
	
	@ScriptApi("Get step resource of specified name (the first param). If resource is not found, "
			+ "the specified default resource (the second param) will be associated with the name.")
	public synchronized Object getResource(String name, Object defaultResource) {
		Object resource = getLegacyResources().get(name);
		if (resource != null) {
			return resource;
		} else {
			getLegacyResources().put(name, defaultResource);
			return defaultResource;
		}
	}
	
	@ScriptApi("Remove specified step resource.")
	public synchronized void removeResource(String name) {
		getLegacyResources().remove(name);
	}
	
	@ScriptApi("Clear all step resources.")
	public synchronized void clearResources() {
		getLegacyResources().clear();
	}
	
	private static Collection<Class<?>> getImplementations() {
		// there may be multiple step providers mapping to the same step, we need to 
		// remove duplicates by constructing a hash set
		Collection<Class<?>> implementations = new HashSet<Class<?>>();
		for (StepProvider provider: PluginManager.instance.getExtensions(StepProvider.class)) {
			Class<? extends Step> stepClass = provider.getStepClass();
			if (stepClass != null)
				implementations.add(stepClass);
		}
		return implementations;
	}
	
	/**
	 * Used internally to determine if current step should be executed during a particular build.
	 *  
	 * @return
	 * 		whether or not current step should be executed.
	 */
	public boolean shouldExecute() {
		return isEnabled() 
				&& getExecuteCondition().satisfied(this);
	}
	
	/**
	 * Used internally to determine if specified node can run current step during a build. 
	 * 
	 * @param node
	 * 		node to be matched against
	 * @return
	 * 		whether or not matches the node
	 */
	public MatchResult matches(GridNode node) {
		return getNodeMatcher().matches(this, node);
	}
	
	@ScriptApi("Get value of specified parameter for current iteration. Null if not found.")
	public String getParam(String paramName) {
		List<StepPath.Element> elements = new ArrayList<>();
		elements.addAll(getPath().getElements());
		Collections.reverse(elements);
		
		for (StepPath.Element each: elements) {
			String value = each.getParams().get(paramName);
			if (value != null)
				return value;
		}
		return null;
	}

	/**
	 * Default renders an empty container; subclasses override it to show their own runtime data.
	 */
	public Component renderCustomRuntimeData(String panelId, Object customRuntimeData) {
        return new WebMarkupContainer(panelId);
	}

	@Override
	public String toString() {
		return getName();
	}
	
	@ScriptApi("Get build object associated with this step. Return null if no build is associated.")
	public Build getBuild() {
		// Throws QuickbuildException when no build is set instead of returning null.
		if (build != null) {
			return build;
		} else {
			throw new QuickbuildException("The step is not associated with any build.");
		}
	}

	public void setBuild(Build build) {
		this.build = build;
	}

	public String getNodeLaunchToken() {
		return nodeLaunchToken;
	}

	public void setNodeLaunchToken(String nodeLaunchToken) {
		this.nodeLaunchToken = nodeLaunchToken;
	}
	
	public Map<String, List<String>> getWaitReasons() {
		return waitReasons;
	}

	public void setWaitReasons(Map<String, List<String>> waitReasons) {
		this.waitReasons = waitReasons;
	}

	public Map<String, VariableWrapper> getVariableWrappers() {
		return variableWrappers;
	}

	public void setVariableWrappers(Map<String, VariableWrapper> variableWrappers) {
		this.variableWrappers = variableWrappers;
	}

	public StepAwareJob getJob() {
		return job;
	}
	
	/**
	 * Merges environments from this step outward: the given entries win, then each ancestor adds
	 * only names not present yet, so the nearest definition wins. Example: given A=1, parent A=2
	 * and B=3, grandparent B=4, the result is A=1 and B=3. The order of the result follows HashMap
	 * iteration, not definition order.
	 */
	protected List<Property> getActualEnvironments(List<Property> environments) {
		Map<String, String> environmentMap = new HashMap<>();
		for (Property each: environments) {
			environmentMap.put(each.getName(), each.getValue());
		}
		CompositeStep parentStep = getParent();
		while (parentStep != null) {
			for (Property each: parentStep.getEnvironments()) {
				if (!environmentMap.containsKey(each.getName())) {
					environmentMap.put(each.getName(), each.getValue());
				}
			}
			parentStep = parentStep.getParent();
		}
		
		List<Property> actualEnvironments = new ArrayList<>();
		for (Map.Entry<String, String> entry: environmentMap.entrySet()) { 
			actualEnvironments.add(new Property(entry.getKey(), entry.getValue()));
		}
		return actualEnvironments;
	}

	/**
	 * Find build log level with falling back strategy.
	 * 
	 * @return 
	 * 			log level to be used
	 */
	public Log.LogLevel findLogLevel() {
		Log.LogLevel logLevel = null;
		Step currentStep = this;
		
		// search from current step up to master 
		while (logLevel == null) {
			// The first non-null level going up from this step ends the walk; each step up uses
			// getParent and its thread context rule.
			logLevel = currentStep.getLogLevel();
			if (logLevel != null)
				break;
			
			currentStep = currentStep.getParent();
			if (currentStep == null)
				break;
		}
		
		// search from current configuration up to root
		Build build = getBuild();
		// Reached with null only when no step in the chain sets a level.
		if (logLevel == null)
			logLevel = build.getConfiguration().findLogLevel(build);
		
		return logLevel;
	}

	/**
	 * Rewrites every isAgent() call to isBuildAgent() in the stored node match script text.
	 */
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		String nodeMatchCondition = dom.getValue("nodeMatchCondition");
		nodeMatchCondition = StringUtils.replace(nodeMatchCondition, "isAgent()", "isBuildAgent()");
		dom.setValue("nodeMatchCondition", nodeMatchCondition);
	}

	/**
	 * Turns workspaceCleanupCondition into a preExecuteScript: "false" adds nothing, "true" cleans
	 * the workspace unconditionally, and any other text becomes the condition of an if. The old
	 * element is removed in every case.
	 */
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		String workspaceCleanupCondition = dom.getValue("workspaceCleanupCondition");
		if (!workspaceCleanupCondition.equals("false")) {
			if (workspaceCleanupCondition.equals("true")) {
				dom.getRootElement().addElement("preExecuteScript")
				.setText("util.cleanDir(configuration.workspaceDir)");
			} else {
				dom.getRootElement().addElement("preExecuteScript")
				.setText("if (" + workspaceCleanupCondition + ")\n"
						+ "   util.cleanDir(configuration.workspaceDir);");
			}
		}
		dom.getRootElement().element("workspaceCleanupCondition").detach();
	}
	
	/**
	 * Moves inputFilePatterns and outputFilePatterns into inputOption and outputOption elements
	 * with compress set to true; each is done only when its old element exists.
	 */
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		Element inputFilesElement = dom.getRootElement().element("inputFilePatterns");
		if (inputFilesElement != null) {
			Element inputOptionElement = dom.getRootElement().addElement("inputOption");
			inputOptionElement.addElement("filePatterns").setText(inputFilesElement.getText());
			inputOptionElement.addElement("compress").setText("true");
			inputFilesElement.detach();
		}
		
		Element outputFilesElement = dom.getRootElement().element("outputFilePatterns");
		if (outputFilesElement != null) {
			Element outputOptionElement = dom.getRootElement().addElement("outputOption");
			outputOptionElement.addElement("filePatterns").setText(outputFilesElement.getText());
			outputOptionElement.addElement("compress").setText("true");
			outputFilesElement.detach();
		}
	}
	
	/**
	 * Removes the stored status element from the step document.
	 */
	private void migrate4(VersionedDocument dom, Stack<Integer> versions) {
		dom.getRootElement().element("status").detach();
	}
	
	/**
	 * Replaces free-form scripts with typed elements: known script texts map to specific
	 * condition, matcher and action classes through the class attribute, and any other text
	 * becomes a script-based class holding the original text. Text is trimmed before comparison,
	 * so surrounding whitespace is ignored but any other difference falls to the script variant.
	 * An empty repetitions element is added first.
	 */
	private void migrate5(VersionedDocument dom, Stack<Integer> versions) {
		dom.getRootElement().addElement("repetitions");
		
		Element executeConditionElement = dom.getRootElement().element("executeCondition");
		String executeCondition = executeConditionElement.getText().trim();
		executeConditionElement.clearContent();
		if (executeCondition.equals("current.parent==null || !current.parent.anyChildFailed")) {
			executeConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executecondition.AllPreviousSiblingStepsSuccessful");
		} else if (executeCondition.equals("current.parent!=null && current.parent.anyChildFailed")) {
			executeConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executecondition.AnyPreviousSiblingStepFailed");
		} else if (executeCondition.equals("true")) {
			executeConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executecondition.AlwaysExecute");
		} else if (executeCondition.equals("false")) {
			executeConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executecondition.NeverExecute");
		} else {
			executeConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executecondition.ScriptExecuteCondition")
			.addElement("script").setText(executeCondition);
		}

		Element nodeMatchConditionElement = dom.getRootElement().element("nodeMatchCondition");
		// The element is renamed in place, so its position in the document is kept while its text
		// is replaced by a class attribute.
		nodeMatchConditionElement.setName("nodeMatcher");
		String nodeMatchCondition = nodeMatchConditionElement.getText().trim();
		nodeMatchConditionElement.clearContent();
		if (nodeMatchCondition.equals("current.parent==null?node.isServer():node==current.parent.node")) {
			nodeMatchConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.nodematcher.ParentNodeMatcher");
		} else if (nodeMatchCondition.equals("node==current.previousExecuted.node")) {
			nodeMatchConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.nodematcher.PreviousNodeMatcher");
		} else if (nodeMatchCondition.equals("true")) {
			nodeMatchConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.nodematcher.AnyNodeMatcher");
		} else if (nodeMatchCondition.equals("node.isServer()")) {
			nodeMatchConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.nodematcher.ServerNodeMatcher");
		} else if (nodeMatchCondition.equals("node.isBuildAgent()")) {
			nodeMatchConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.nodematcher.AnyBuildAgentMatcher");
		} else if (nodeMatchCondition.equals("node.isUserAgent()")) {
			nodeMatchConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.nodematcher.UserAgentMatcher");
		} else {
			nodeMatchConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.nodematcher.ScriptNodeMatcher")
				.addElement("script").setText(nodeMatchCondition);
		}

		// A missing pre- or post-execute script gets an explicit NoAction element, which satisfies
		// the @NotNull on the getters.
		Element preExecuteScriptElement = dom.getRootElement().element("preExecuteScript");
		if (preExecuteScriptElement != null) {
			preExecuteScriptElement.setName("preExecuteAction");
			String preExecuteScript = preExecuteScriptElement.getText().trim();
			preExecuteScriptElement.clearContent();
			if (preExecuteScript.equals("util.cleanDir(configuration.workspaceDir);")) {
				preExecuteScriptElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executeaction.CleanWorkspace");
			} else {
				preExecuteScriptElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executeaction.ScriptExecuteAction")
					.addElement("script").setText(preExecuteScript);
			}
		} else {
			dom.getRootElement().addElement("preExecuteAction")
				.addAttribute("class", "com.welremex.quickbuild.setting.step.executeaction.NoAction");
		}

		Element postExecuteScriptElement = dom.getRootElement().element("postExecuteScript");
		if (postExecuteScriptElement != null) {
			postExecuteScriptElement.setName("postExecuteAction");
			String postExecuteScript = postExecuteScriptElement.getText().trim();
			postExecuteScriptElement.clearContent();
			if (postExecuteScript.equals("util.cleanDir(configuration.workspaceDir);")) {
				postExecuteScriptElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executeaction.CleanWorkspace");
			} else {
				postExecuteScriptElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executeaction.ScriptExecuteAction")
					.addElement("script").setText(postExecuteScript);
			}
		} else {
			dom.getRootElement().addElement("postExecuteAction")
				.addAttribute("class", "com.welremex.quickbuild.setting.step.executeaction.NoAction");
		}
	}
	
	/**
	 * Converts each repetition's node-based value class into FilteredNodes with a nodeFilter
	 * child, moving any attribute, operator and value children under that filter. Classes are
	 * matched with contains on the class attribute, and a class matching none of the four names is
	 * left unchanged.
	 */
	private void migrate6(VersionedDocument dom, Stack<Integer> versions) {
		List<Element> repetitionElements = dom.getRootElement().element("repetitions").elements();
		for (Element repetitionElement: repetitionElements) {
			Element paramValuesElement = repetitionElement.element("paramValues");
			String classAttr = paramValuesElement.attributeValue("class");
			if (classAttr.contains("AllBuildAgents")) {
				paramValuesElement.addAttribute("class", "com.welremex.quickbuild.setting.step.repetition.FilteredNodes");
				Element nodeFilterElement = paramValuesElement.addElement("nodeFilter");
				nodeFilterElement.addAttribute("class", "com.welremex.quickbuild.setting.step.repetition.nodefilter.AnyBuildAgentFilter");
			} else if (classAttr.contains("AllNodes")) {
				paramValuesElement.addAttribute("class", "com.welremex.quickbuild.setting.step.repetition.FilteredNodes");
				Element nodeFilterElement = paramValuesElement.addElement("nodeFilter");
				nodeFilterElement.addAttribute("class", "com.welremex.quickbuild.setting.step.repetition.nodefilter.AnyNodeFilter");
			} else if (classAttr.contains("HasAttributeNodes")) {
				Element attributeElement = paramValuesElement.element("attribute");
				String attribute = attributeElement.getTextTrim();
				attributeElement.detach();
				paramValuesElement.addAttribute("class", "com.welremex.quickbuild.setting.step.repetition.FilteredNodes");
				Element nodeFilterElement = paramValuesElement.addElement("nodeFilter");
				nodeFilterElement.addAttribute("class", "com.welremex.quickbuild.setting.step.repetition.nodefilter.HasAttributeFilter");
				nodeFilterElement.addElement("attribute").setText(attribute);
			} else if (classAttr.contains("HasAttributeValueNodes")) {
				Element attributeElement = paramValuesElement.element("attribute");
				String attribute = attributeElement.getTextTrim();
				attributeElement.detach();
				Element operatorElement = paramValuesElement.element("operator");
				operatorElement.detach();
				String operator = operatorElement.getTextTrim();
				Element valueElement = paramValuesElement.element("value");
				String value = valueElement.getTextTrim();
				valueElement.detach();
				paramValuesElement.addAttribute("class", "com.welremex.quickbuild.setting.step.repetition.FilteredNodes");
				Element nodeFilterElement = paramValuesElement.addElement("nodeFilter");
				nodeFilterElement.addAttribute("class", "com.welremex.quickbuild.setting.step.repetition.nodefilter.HashAttributeValueFilter");
				nodeFilterElement.addElement("attribute").setText(attribute);
				nodeFilterElement.addElement("operator").setText(operator);
				nodeFilterElement.addElement("value").setText(value);
			}
		}
	}
	
	/**
	 * NeverExecute becomes AlwaysExecute with enabled set to false, so disabling the step replaces
	 * the never-run condition; any other condition gets enabled set to true.
	 */
	private void migrate7(VersionedDocument dom, Stack<Integer> versions) {
		Element executeConditionElement = dom.getRootElement().element("executeCondition");
		if (executeConditionElement.attributeValue("class")
				.equals("com.welremex.quickbuild.setting.step.executecondition.NeverExecute")) {
			executeConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executecondition.AlwaysExecute");
			dom.getRootElement().addElement("enabled").setText("false");
		} else {
			dom.getRootElement().addElement("enabled").setText("true");
		}
	}

	/**
	 * Same conversion as migrate7, but enabled is added only when absent, so a value written
	 * earlier is kept; NeverExecute is still rewritten to AlwaysExecute.
	 */
	private void migrate8(VersionedDocument dom, Stack<Integer> versions) {
		Element executeConditionElement = dom.getRootElement().element("executeCondition");
		if (executeConditionElement.attributeValue("class")
				.equals("com.welremex.quickbuild.setting.step.executecondition.NeverExecute")) {
			executeConditionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executecondition.AlwaysExecute");
			if (dom.getRootElement().element("enabled") == null)
				dom.getRootElement().addElement("enabled").setText("false");
		} else if (dom.getRootElement().element("enabled") == null) {
			dom.getRootElement().addElement("enabled").setText("true");
		}
	}
	
	/**
	 * Replaces CancelSiblingsIfFailed with NoAction in both actions; for the post-execute action a
	 * missing element is skipped and the constant is compared first, so a missing class attribute
	 * is tolerated.
	 */
	private void migrate9(VersionedDocument dom, Stack<Integer> versions) {
		Element preExecutionActionElement = dom.getRootElement().element("preExecuteAction");
		if (preExecutionActionElement.attributeValue("class")
				.equals("com.welremex.quickbuild.setting.step.executeaction.CancelSiblingsIfFailed")) {
			preExecutionActionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executeaction.NoAction");
		}
		Element postExecutionActionElement = dom.getRootElement().element("postExecuteAction");
		if (postExecutionActionElement != null && "com.welremex.quickbuild.setting.step.executeaction.CancelSiblingsIfFailed"
				.equals(postExecutionActionElement.attributeValue("class"))) {
			postExecutionActionElement.addAttribute("class", "com.welremex.quickbuild.setting.step.executeaction.NoAction");
		}
	}

	/**
	 * Adds transferIfFailed=false to an existing outputOption, so output keeps being sent only
	 * after success.
	 */
	private void migrate10(VersionedDocument dom, Stack<Integer> versions) {
		Element outputOptionElement = dom.getRootElement().element("outputOption");
		if (outputOptionElement != null) {
			outputOptionElement.addElement("transferIfFailed").setText("false");
		}
	}
	
	/**
	 * Adds the same PreferLeastLoadedNode preference the field defaults to.
	 */
	private void migrate11(VersionedDocument dom, Stack<Integer> versions) {
		dom.getRootElement().addElement("nodePreference")
		.addAttribute("class", "com.welremex.quickbuild.setting.step.nodepreference.PreferLeastLoadedNode");
	}

	/**
	 * Adds timeout "0", matching the field default, which the timeout description says disables
	 * the timeout.
	 */
	private void migrate12(VersionedDocument dom, Stack<Integer> versions) {
		dom.getRootElement().addElement("timeout").setText("0");
	}

	/**
	 * Adds inheritable=true, matching the field default.
	 */
	private void migrate13(VersionedDocument dom, Stack<Integer> versions) {
		dom.getRootElement().addElement("inheritable").setText("true");
	}

	/**
	 * Adds disconnect tolerance 0 and showLinksInLog false, both matching the field defaults, and
	 * turns retryUponFailure into stepRetry with a RetryIfFailed condition, keeping the old retry
	 * times and interval text.
	 */
	private void migrate14(VersionedDocument dom, Stack<Integer> versions) {
		Element rootElement = dom.getRootElement();
		rootElement.addElement("disconnectTolerance").setText("0");
		rootElement.addElement("showLinksInLog").setText("false");
		Element retryUponFailureElement = rootElement.element("retryUponFailure");
		if (retryUponFailureElement != null) {
			String retryTimes = retryUponFailureElement.elementText("retryTimes");
			String retryInterval = retryUponFailureElement.elementText("retryInterval");
			retryUponFailureElement.detach();
			Element stepRetryElement = rootElement.addElement("stepRetry");
			stepRetryElement.addElement("retryTimes").setText(retryTimes);
			stepRetryElement.addElement("retryInterval").setText(retryInterval);
			stepRetryElement.addElement("retryCondition").addAttribute("class", "com.welremex.quickbuild.setting.step.retrycondition.RetryIfFailed");
		}
	}	
	
	private void migrate15(VersionedDocument dom, Stack<Integer> versions) {
	}	
}

/*
 * Queues build requests, assigns grid nodes to their steps and drives each build from the
 * condition check through to notifications. Requests sit in an in-memory list ordered by priority
 * and request date, guarded by a fair read/write lock, while each request object is the monitor
 * for its own status and its build's fields. A dispatcher thread started by startup runs a round
 * at least every 10 seconds, or sooner when processImmediately releases a permit. Each round
 * rebuilds node resource counts, moves eligible requests to WAITING_NODE, and places waiting steps
 * on matching nodes or launches cloud nodes; when a master step gets a node, an executor thread
 * runs process and then removes the request. Build ids or errors are kept per request id in
 * buildIdCache and pushed to waiting nodes by remote calls, and waiting requests are written to a
 * file after a back-off or on shutdown and reloaded by startup.
 */
package com.welremex.quickbuild;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.bootstrap.BootstrapUtils;
import com.welremex.quickbuild.dependency.DependencyInfo;
import com.welremex.quickbuild.dependency.QuickbuildRepository;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.BuildDependenceManager;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.CloudProfileManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.ResourceAccessManager;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.entitymanager.TriggerDependenceManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.extensionpoint.BuildListener;
import com.welremex.quickbuild.extensionpoint.ConfigurationDataPopulator;
import com.welremex.quickbuild.extensionpoint.Notifier;
import com.welremex.quickbuild.extensionpoint.StatisticsSupport;
import com.welremex.quickbuild.extensionpoint.TriggerDependencyContribution;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.GridTaskFuture;
import com.welremex.quickbuild.grid.cloud.LaunchResult;
import com.welremex.quickbuild.grid.cloud.NodeLauncher;
import com.welremex.quickbuild.grid.cloud.TestInfo;
import com.welremex.quickbuild.license.CommercialLicense;
import com.welremex.quickbuild.license.CommercialLicense2;
import com.welremex.quickbuild.license.CommunityLicense;
import com.welremex.quickbuild.license.License;
import com.welremex.quickbuild.log.BuildLogger;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.BuildDependence;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.model.ResourceAccess;
import com.welremex.quickbuild.model.Subscription;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.model.TriggerDependence;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.repositorysupport.CheckoutBuildFinishTask;
import com.welremex.quickbuild.repositorysupport.CheckoutStep;
import com.welremex.quickbuild.repositorysupport.ProofBuildFinishTask;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.ShortBranch;
import com.welremex.quickbuild.resource.ResourceAllocation;
import com.welremex.quickbuild.rest.RestModule;
import com.welremex.quickbuild.security.AuthenticationResult;
import com.welremex.quickbuild.security.Authenticator;
import com.welremex.quickbuild.setting.configuration.notification.Notification;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;
import com.welremex.quickbuild.setting.step.nodematcher.MatchResult;
import com.welremex.quickbuild.setting.step.nodematcher.ParentNodeMatcher;
import com.welremex.quickbuild.setting.step.nodepreference.UseFirstMatchedNode;
import com.welremex.quickbuild.setting.system.EmailSetting;
import com.welremex.quickbuild.stepsupport.CompositeStep;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.stepsupport.StepExecutionJob;
import com.welremex.quickbuild.stepsupport.StepExecutionTask;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.taskschedule.SchedulableTask;
import com.welremex.quickbuild.taskschedule.TaskScheduler;
import com.welremex.quickbuild.taskschedule.schedule.CronSchedule;
import com.welremex.quickbuild.taskschedule.schedule.NoSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.util.EasyList;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.MiscUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.util.ResourceUtils;
import com.welremex.quickbuild.util.SimpleCacheItem;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.util.TimeUtils;
import com.welremex.quickbuild.variable.DoNotPrompt;
import com.welremex.quickbuild.variable.PromptAsPasswordInput;
import com.welremex.quickbuild.variable.PromptSetting;
import com.welremex.quickbuild.variable.SecretValueProvider;
import com.welremex.quickbuild.variable.Variable;
import com.welremex.quickbuild.variable.VariableAccessor;
import com.welremex.quickbuild.variable.VariableWrapper;
import com.sun.jersey.api.client.WebResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.math.RandomUtils;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.internal.util.SerializationHelper;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the BuildEngine facade and the dispatcher loop: run is the body of the thread
 * created in startup, and execute with getSchedule prune the request and build id caches once a
 * day.
 */
@Singleton
public class DefaultBuildEngine implements BuildEngine, Runnable {

	private static final Logger logger = LoggerFactory.getLogger(DefaultBuildEngine.class);
	
	/**
	 * Number of days entries are kept in the request id and build id caches.
	 */
	private static final int CACHE_DAYS = 3;
	
	@Inject
	private ConfigurationManager configurationManager;
	
	@Inject
	private BuildManager buildManager;
	
	@Inject
	private UserManager userManager;
	
	@Inject
	private GroupManager groupManager;
	
	@Inject
	private AgentManager agentManager;
	
	@Inject
	private PluginManager pluginManager;
	
	@Inject
	private MetricsManager metricsManager; 
	
	@Inject
	private TriggerDependenceManager triggerDependenceManager;
	
	@Inject
	private Grid buildGrid;
	
	@Inject
	private BuildDependenceManager buildDependencyManager;
	
	@Inject
	private ResourceAccessManager resourceAccessManager;
	
	@Inject
	private CacheManager cacheManager;
	
	@Inject
	private TaskScheduler taskScheduler;
	
	/**
	 * Queue of pending and running requests. Its membership is changed only under requestsLock's
	 * write lock, and requestBuild inserts by descending priority, then ascending request date.
	 * startup replaces the whole list before the dispatcher thread starts. Most readers iterate a
	 * snapshot from copyOfRequests, and per-request fields still need the request's own monitor.
	 */
	private List<BuildRequest> requests = new ArrayList<>();
	
	/**
	 * Live builds keyed by id, filled in process after the build is first saved and emptied when
	 * the request finishes, fails allocation or is cancelled. getBuild, checkReport and the update
	 * methods only see builds present here.
	 */
	private Map<Long, Build> builds = new ConcurrentHashMap<>();
	
	/**
	 * Fair mode hands the lock out roughly in arrival order, so a writer queuing behind frequent
	 * copyOfRequests readers is not starved. It guards only list membership and order, not the
	 * requests' own fields.
	 */
	private ReadWriteLock requestsLock = new ReentrantReadWriteLock(true);
	
	/**
	 * Maps (initial request id, configuration id, branch name, variables) to the request id
	 * created for that key. requestBuild uses it to collapse identical downstream requests raised
	 * inside one trigger chain. Access is synchronized on the map itself, and entries older than
	 * CACHE_DAYS are pruned by execute.
	 */
	private Map<RequestKey, SimpleCacheItem<String>> requestIdCache = new HashMap<>();
	
	/**
	 * Request id to outcome: an item holding null means accepted but no build yet, a Long is the
	 * build id, and a String is an error message that getBuildId rethrows. Entries outlive the
	 * queue entry so callers can still resolve a finished request until pruning.
	 */
	private Map<String, SimpleCacheItem<Object>> buildIdCache = new HashMap<>();

	/**
	 * Configuration id to the task id returned by taskScheduler. Synchronizing on this map makes
	 * the unschedule-then-schedule sequence in schedule atomic against configurationRemoved.
	 */
	private Map<Long, String> scheduledTasks = new HashMap<>();
	
	/**
	 * Non-null while the engine runs. shutdown clears it, which tells the run loop to exit once
	 * only waiting requests remain, and isStarted reports it.
	 */
	private volatile Thread thread;

	/**
	 * Last time a configuration's request changed state; getActivityDate falls back to one day ago
	 * for configurations missing here.
	 */
	private Map<Long, Date> activityDates = new ConcurrentHashMap<>();

	/**
	 * Lets getUser take a mapped user name as the email address itself when the whole name matches
	 * this pattern.
	 */
	private Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
	
	/**
	 * Starts with one permit, so the first round runs without waiting. Each release wakes the
	 * dispatcher, and drainPermits after the wait folds a burst of releases into a single round.
	 */
	private Semaphore processingSemaphore = new Semaphore(1);
	
	/**
	 * Time of the last queue change, or null once run has written the queue to disk. It is
	 * volatile because request, executor and dispatcher threads all write it.
	 */
	private volatile Long timeWhenBuildRequestsChanged;

	/**
	 * Throws unless the installed license allows this release. The release date comes from the
	 * "date" property of a bundled resource, read as epoch milliseconds, falling back to
	 * Bootstrap.releaseDate when the resource is absent. A missing or non-numeric property fails
	 * in the Long parse, and an I/O error is rethrown unchecked.
	 */
	private void ensureLicensed() {
		License license = CacheManager.instance.getLicense();
		Date releaseDate = Bootstrap.releaseDate;
		InputStream is = null;
		try {
			is = Quickbuild.class.getClassLoader().getResourceAsStream(ResourceUtils.getResourcePath(Quickbuild.class, "release"));
			if (is != null) {
				Properties props = new Properties();
				props.load(is);
				releaseDate = new Date(Long.valueOf(props.getProperty("date")));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}
		
		// An expired license fails at once. A license with no expiration date must also be
		// eligible for the release date computed above. Any license type not matched by these
		// three branches passes without checks.
		if (license instanceof CommercialLicense2) {
			CommercialLicense2 commercialLicense = (CommercialLicense2)license;
			if (commercialLicense.isExpired()) 
				throw new QuickbuildException("Trial commercial license expired");
			else if (commercialLicense.getExpirationDate() == null && !commercialLicense.isEligible(releaseDate)) {
				throw new QuickbuildException("Current license is only eligible for versions released before " 
						+ DateUtils.formatDate(commercialLicense.getServiceExpirationDate()) + ". Please re-generate the license by login to www.vendor.example with " 
						+ "your service account if you've renewed the service recently; otherwise, you will need to renew the service " 
						+ "to use this version.");
			}
		} else if (license instanceof CommercialLicense) {
			throw new QuickbuildException("Current license is for 2.0.x. Please generate and install 2.1.x license with your service account at our web site " 
					+ "if it is not expired; otherwise, you will need to renew the service to use this version.");
		} else if (license instanceof CommunityLicense) {
			// The community limit is inclusive: 16 configurations pass and 17 throw.
			long configurationCount = configurationManager.count();
			if (configurationCount > 16L)
				throw new QuickbuildException("Number of configurations exceeds community license limit.");
		} 
	}

	/**
	 * Moves one queued request. With a configuration id, fromIndex and toIndex count only that
	 * configuration's requests and are translated to list positions. Example: queue [A1, B1, A2,
	 * A3], configuration A, move 0 to 2: position 0 maps to index 0 and position 2 to index 3, so
	 * remove then insert gives [B1, A2, A3, A1]. If either position is absent nothing moves.
	 */
	@Override
	public void sortQueue(Long configurationId, int fromIndex, int toIndex) {
		requestsLock.writeLock().lock();
		try {
			if (configurationId != null) {
				int index = 0;
				int indexInConfiguration = 0;
				boolean fromIndexFound = false;
				boolean toIndexFound = false;
				for (Iterator<BuildRequest> it = requests.iterator(); it.hasNext(); ) {
					BuildRequest request = it.next();
					if (request.getConfigurationId().equals(configurationId)) {
						if (!fromIndexFound && fromIndex == indexInConfiguration) {
							fromIndex = index;
							fromIndexFound = true;
						}
						if (!toIndexFound && toIndex == indexInConfiguration) {
							toIndex = index;
							toIndexFound = true;
						}
						indexInConfiguration++;
					}
					index++;
				}
				if (fromIndexFound && toIndexFound) {
					BuildRequest request = requests.remove(fromIndex);
					requests.add(toIndex, request);
				}
			} else {
				BuildRequest request = requests.remove(fromIndex);
				requests.add(toIndex, request);
			}
			// Stamped even when nothing moved; it only schedules a later persistRequests.
			timeWhenBuildRequestsChanged = System.currentTimeMillis();
		} finally {
			requestsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Produces the version for a new build from the configuration's next-version calculation. The
	 * value is trimmed, so "  1.2  " becomes "1.2". It is rejected when blank, when its lower-case
	 * form is a reserved version, or when it contains '*' or '%'.
	 */
	private String newVersion(Configuration configuration) {
		String newVersion = configuration.getNextVersion(false);
		if (StringUtils.isBlank(newVersion))
			throw new QuickbuildException("Calculated new version is empty.");
		else {
			// The checks below run on the trimmed value, so surrounding spaces cannot hide a
			// reserved word.
			newVersion = newVersion.trim();
			if (Build.RESERVED_VERSIONS.contains(newVersion.toLowerCase()))
				throw new QuickbuildException("Build version '" + newVersion + "' is reserved for other purposes.");
			else if (!StringUtils.containsNone(newVersion, "*%"))
				throw new QuickbuildException("Build version '" + newVersion + "' contains disallowed characters: " + "*%");
			else {
				logger.info("New build version is calculated as '{}'.", newVersion);
				return newVersion;
			}
		}
	}
	
	/**
	 * Depth-first walk over composite steps that rejects a child already on the path from the
	 * master. Example: master lists build, which lists master, so the path master>build>master is
	 * reported. A step reached through two sibling branches is not a cycle, because each child
	 * gets its own copy of the path. Child lookups use Context.getConfiguration(), so a
	 * configuration must be pushed.
	 */
	private void checkSteps(Step step, List<String> stepPath) {
		if (step instanceof CompositeStep) {
			CompositeStep compositeStep = (CompositeStep) step;
			for (String childName : compositeStep.getChildStepNames()) {
				if (stepPath.contains(childName)) {
					String circular = StringUtils.join(stepPath, ">");
					circular += (">" + childName);
					throw new QuickbuildException("Step circular reference found: " + circular);
				}
				Step childStep = Context.getConfiguration().findStep(childName);
				if (childStep == null)
					throw new QuickbuildException("Step '" + childName + "' is not found in configuration hierarchy.");
				// A fresh list per child keeps one sibling's descent from leaking into the next
				// sibling's path.
				List<String> childStepPath = new ArrayList<>(stepPath);
				childStepPath.add(childName);
				checkSteps(childStep, childStepPath);
			}
		} 
	}
	
	/**
	 * Runs on an executor thread after the dispatcher gave the master step a node. It loads the
	 * configuration under the per-configuration lock, checks the build condition on the master
	 * node, and either reuses the latest build or creates and runs a new one. It then collects
	 * statistics, sends notifications and aggregates metrics. The lock is released only while the
	 * build runs and taken back afterwards.
	 */
	private void process(final BuildRequest request) {
		final Build build = request.getBuild();
		
		// Lock the configuration while it is loaded and its build condition is checked
        Lock lock = Configuration.lock(request.getConfigurationId());
        // The outer finally unlocks once, so the unlock before run must be paired with the re-lock
        // below it, including when run throws.
        try {
    		Configuration configuration = configurationManager.load(build.getRequest().getConfigurationId()); 
    		// Build fields are written under the request monitor because the dispatcher thread and
    		// remote status queries read them at the same time.
    		synchronized (build.getRequest()) {
    			build.setConfiguration(configuration);
    		}
    		
    		Context.getLogger().info("Processing build request (configuration:{}, request id:{})", 
    				configuration.getPathName(), request.getId());
    		
    		User requester;
    		
    		if (request.getRequesterId() != null)
    			requester = userManager.load(request.getRequesterId());
    		else
    			requester = null;
    		
    		synchronized (build.getRequest()) {
    			build.setRequester(requester);
    		}
    		
    		// Pushing the build makes it the current context for logging, scripts and
    		// configuration lookups until the pop in the finally below.
    		Context.push(build);
    		
    		try {
    			// The license check happens before anything is written, so a licensing failure
    			// ends in the catch and is recorded as the configuration's error.
    			ensureLicensed();

    			// Clears the configuration's error message and stamps a new status date; the catch
    			// below writes a new message on failure.
    			configurationManager.saveStatus(configuration, null, new Date());
    			
    			FileUtils.createDir(configuration.getPublishDir());
    
    			logger.info("Checking build condition on node (address: {}, ip: {})...", 
    					build.getMasterStep().getNode().getAddress(), build.getMasterStep().getNode().getIp());
    				
    			// extract uploaded files from variable values and transfer them to the master node
    			
    			for (Map.Entry<String,String> entry : request.getVariables().entrySet()) {
    				// An uploaded file arrives as a variable value of the form
    				// "<path>$qbfileupload$<base64 content>". The variable name is recorded as a
    				// file input, and the content is decoded into a temp file, then copied into
    				// qb_build_uploads in the master node's workspace for this configuration.
    				if (entry.getValue() != null && entry.getValue().contains("$qbfileupload$")) {
    					request.getFileInputVarNames().add(entry.getKey());
    					// Only the last path segment is kept, so a value with a path like
    					// dir/a.zip becomes a.zip inside the uploads directory. The dot names are
    					// refused because they would name a directory rather than a file.
    					String fileName = FilenameUtils.getName(StringUtils.substringBefore(entry.getValue(), "$qbfileupload$"));
    					if (fileName.equals(".") || fileName.equals(".."))
    						throw new QuickbuildException("Invalid upload file name: " + fileName);
    					File tempFile = FileUtils.createTempFile("upload");
    					try {
    						byte[] bytes = Base64.decodeBase64(StringUtils.substringAfter(entry.getValue(), "$qbfileupload$"));
    						FileUtils.writeFile(tempFile, bytes);
    						String remoteFile = build.getMasterStep().getNode().getNodeService().getWorkspaceDir(configuration.getId()) 
    								+ "/qb_build_uploads/" + fileName;
    						Grid.instance.transferFile(Grid.instance.getLocalNode(), tempFile.getAbsolutePath(), 
    								build.getMasterStep().getNode(), remoteFile, null, null);
    						// The remote path replaces the encoded value in the request, the
    						// build's variable wrapper and its value map, so all three agree when
    						// the build runs.
    						entry.setValue(remoteFile);
    						VariableWrapper buildVar = build.getVar(entry.getKey());
    						if (buildVar != null)
    							buildVar.setValue(remoteFile, false);
    						Map<String,String> buildVarValues = build.getVariableValues();
    						if (buildVarValues.containsKey(entry.getKey()))
    							buildVarValues.put(entry.getKey(), remoteFile);
    					} finally {
    						// The local copy is removed whether or not the transfer succeeded.
    						FileUtils.deleteFile(tempFile);
    					}
    				}
    			}
    			
    			// check build condition
    			GridTaskFuture<Boolean> taskFuture = Grid.instance.execute(
    					new CheckConditionTask(build), build);
    			// The configuration timeout is in minutes; for example 30 waits up to 30*60*1000 =
    			// 1,800,000 ms for the condition result.
    			boolean buildNecessary = taskFuture.get(configuration.findTimeout()*60*1000L);
    			
    			// Records on the master node's cached token that it was just used, and for what,
    			// for display and for the flush in shutdown.
    			Token token = CacheManager.instance.getTokenByAddress(build.getMasterStep().getNodeAddress());
    			if (token != null) {
    				token.setLastUsedDate(new Date());
    				String useReason = String.format("Check build condition (configuration: %s)", 
    						configuration.getPathName());
    				token.setLastUsedReason(useReason);
    			}
    			
    			// When the condition fails and an earlier build exists, this request adopts that
    			// build's id, version and status so that callers waiting on the request id resolve
    			// to it. When there is no earlier build, a build is forced.
    			if (!buildNecessary) {
    				Build latestBuild = buildManager.getLatest(configuration);
    				if (latestBuild != null) {
    					logger.info("Build condition not satisfied, new build won't be generated.");
    					synchronized (build.getRequest()) {
    						build.setId(latestBuild.getId());
    						build.setBeginDate(latestBuild.getBeginDate());
    						build.setVersion(latestBuild.getVersion());
    						build.setStatus(latestBuild.getStatus());
    						build.setStatusDate(latestBuild.getStatusDate());
    						build.setScheduled(latestBuild.isScheduled());
    					}
    					// The cache is updated before notifying, so a node that polls getBuildId
    					// right after the push gets the same id.
    					synchronized (buildIdCache) {
    						buildIdCache.put(build.getRequest().getId(), new SimpleCacheItem<Object>(build.getId()));
    					}
    					notifyBuildId(request, build.getId());
    					if (build.isFinished()) {
							notifyBuildStatus(build);
    					}
    				} else {
    					buildNecessary = true;
    				}
    			}
    			
    			if (buildNecessary) {
    				// The version is computed before any status change, so an invalid version
    				// fails the request without leaving the build marked RUNNING.
    				String newVersion = newVersion(configuration);
    				
    				synchronized (build.getRequest()) {
    					build.getRequest().setStatus(BuildRequest.Status.RUNNING_BUILD);
    					build.setStatus(Build.Status.RUNNING);
    					build.setStatusDate(new Date());
    					build.setBeginDate(new Date());
    					build.setVersion(newVersion);
    				}
    				
    				// The pre-build script runs after the version is set and before the variable
    				// snapshot below, so variable changes it makes are captured.
    				configuration.runPreBuildScript(build);
    				
    				synchronized (build.getRequest()) {
						for (VariableWrapper var: build.getVariables().values()) { 
							build.getSecretAwareVariableValues().put(var.getName(), new SecretAwareString(var.getSnapshot(), null));
    					}
    					for (Map.Entry<String, SecretAwareString> entry: build.getSecretAwareVariableValues().entrySet()) {
    						if (entry.getValue().getString() != null) {
    							String masked = build.obfuscateSecrets(entry.getValue().getString());
    							if (!entry.getValue().getString().equals(masked))
    								entry.getValue().setMasked(masked);
    						}
    					}
    				}
    				
					// builds is keyed by the id the build holds after this save, and the cache and
					// notification below use the same id.
					buildManager.save(build);	
					
    				// From here on the build is visible to getBuild, allocateResource callers and
    				// the other id-keyed lookups.
    				builds.put(build.getId(), build);
    				
    				// cache build id once it is created
    				synchronized (buildIdCache) {
    					buildIdCache.put(build.getRequest().getId(), new SimpleCacheItem<Object>(build.getId()));
    				}
    				activityDates.put(build.getRequest().getConfigurationId(), new Date());
    				notifyBuildId(build.getRequest(), build.getId());
    				
    				// release the configuration lock while the build runs
        			lock.unlock();
        			
    				// Other requests of the same configuration can load and check their condition
    				// while this build runs, because the lock was released just above.
    				try {
    					run(build);
    				} finally {
        				// The build's final status is pushed to nodes that registered through
        				// getBuildStatus.
        				lock.lock();
        				if (build.isFinished()) {
							notifyBuildStatus(build);
        				}
        			} 
    				
    				// Post-processing is skipped when the build no longer exists in storage by the
    				// time it finishes.
    				if (BuildManager.instance.get(build.getId()) != null) {
    					// Setting the DISABLE_METRICS system property to any value skips
    					// statistics, configuration data and aggregation, but notifications are
    					// still sent.
    					if (System.getProperty("DISABLE_METRICS") == null) {
        					synchronized (build.getRequest()) {
        						build.getRequest().setStatus(BuildRequest.Status.COLLECTING_BUILD_METRICS);
        					}
            				activityDates.put(build.getRequest().getConfigurationId(), new Date());
            				for (StatisticsSupport each: pluginManager.getExtensions(StatisticsSupport.class)) {
            					Context.getLogger().info("Collecting statistics '{}'...", each.getStatisticsName());
            					each.collectStatistics(build);
            				}
            				
            				Context.getLogger().info("Populating configuration data...");
            				
            				LinkedHashMap<String, Serializable> data = new LinkedHashMap<>();
            				for (ConfigurationDataPopulator each: pluginManager.getExtensions(ConfigurationDataPopulator.class)) {
            					each.populate(Context.getBuild(), data);
            				}
							// Configuration data is written only when the freshly populated map
							// differs from the stored one.
							if (!data.equals(configuration.getData()))
								configurationManager.saveData(configuration, data);
    					}
        				
        				synchronized (build.getRequest()) {
        					build.getRequest().setStatus(BuildRequest.Status.SENDING_BUILD_NOTIFICATIONS);
        				}
        				activityDates.put(build.getRequest().getConfigurationId(), new Date());
    					// A paused configuration logs a warning instead of notifying; the build
    					// itself is unaffected.
    					if (build.getConfiguration().findPauseNotification()) {
    						logger.warn("Notification for configuration {} is paused", build.getConfiguration().getPathName());
    					} else {
    		    			sendNotifications(build);
    					}
    					
    					if (System.getProperty("DISABLE_METRICS") == null) {
    						synchronized (build.getRequest()) {
    							build.getRequest().setStatus(BuildRequest.Status.AGGREGATING_METRICS);
    						}
    						activityDates.put(build.getRequest().getConfigurationId(), new Date());
    						
    						aggregateMetrics(build);
    					}
    				}
    			} 
    		} catch (Throwable t) {
    			// Any failure records the masked error on the configuration, then tries to email
    			// the interpolated address list. Mail errors are only logged, so the original
    			// failure is what gets rethrown to the executor runnable, which logs it.
    			configurationManager.saveStatus(configuration, 
    					build.obfuscateSecrets(ExceptionUtils.extractImportantMessage(t)), new Date());

    			try {
    				String emails = configuration.findEmailsToBeNotifiedOfConfigurationError();
    				if (emails != null) {
    					// The address list may contain script expressions, evaluated against this
    					// configuration with no build, so an expression can resolve to blank and
    					// suppress the mail.
    					emails = ScriptEngine.instance.interpolate(emails, Context.buildEvalContext(configuration, null));
    					if (StringUtils.isNotBlank(emails)) {
    						EmailSetting emailSetting = SettingManager.instance.getEmailSetting();
    						if (emailSetting != null) {
								String url = Quickbuild.getInstance().getUrl() + "/overview/" + configuration.getId();
    							String message = StringUtils.formatAsHtml(configuration.getErrorMessage()) + "<p><p>Check <a href='" + url + "'>" + url + "</a> for details";
    							MiscUtils.sendMail(emails, null, "Configuration in error: " + configuration.getPathName(), message, 
    									null, emailSetting, "text/html");
    						} else {
    							Context.getLogger().warn("Unable to send configuration error notification as email setting is not specified");
    						}
    					}
    				}
    			} catch (Exception e) {
    				Context.getLogger().warn("Error sending configuration error notification", e);
    			}
    			throw ExceptionUtils.wrapAsUnchecked(t);
    		} finally {
    			Context.pop();
    		}
    		
    		Context.getLogger().info("Build request has been processed.");
    		
    		// Reached only when no exception escaped, so failed requests are not counted as
    		// processed.
    		metricsManager.buildRequestProcessed();
        } finally {
    		lock.unlock();
        }
	}
	
	/**
	 * Walks from the build's configuration up through each ancestor and applies every enabled
	 * aggregation whose build matcher accepts the build at that level. Example: for a build of
	 * root/a/b, aggregations on b, then a, then root are considered, each aggregating into its own
	 * configuration.
	 */
	private void aggregateMetrics(Build build) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		Configuration current = build.getConfiguration();
		while (current != null) {
			for (Aggregation aggregation: current.findAggregations()) {
				if (aggregation.isEnabled()) {
					aggregation = scriptEngine.installInterpolator(aggregation);
					if (aggregation.getBuildMatcher().matches(current, build)) {
						Context.getLogger().info("Aggregating metrics (aggregation: {}, from: {}:{}, to: {})...", 
								new Object[]{aggregation.getName(), build.getConfiguration().getPathName(), build.getVersion(), 
								current.getPathName()});
						aggregation.aggregate(current, build);
					}
				}
			}
			current = current.getParent();
		}
	}
	
	/*
	 * Make sure to call this method from a Context with build pushed 
	 */
	private void run(final Build build) {
		// Executes one build after its version is assigned. It prepares the publish directory and
		// log, validates the step tree, runs the master step on its assigned node through the
		// grid, and sets SUCCESSFUL, FAILED, TIMEOUT or CANCELLED. The finally block then closes
		// out steps, saves the build and records dependencies, resource usage, promotions, trigger
		// dependencies and downstream requests.
		try {
			// create new log
			if (!build.getPublishDir().exists())
				FileUtils.createDir(build.getPublishDir());
			else
				FileUtils.cleanDir(build.getPublishDir());

			// An existing publish directory was emptied just above so files from earlier content
			// do not mix into this build's output.
			FileUtils.createFile(build.getLogFile());
			build.setLogger(new BuildLogger(build.getLogFile(), build.getConfiguration().findLogLevel(build)));
			for (BuildListener listener: pluginManager.getExtensions(BuildListener.class))
				listener.buildStarted();
			
			final Step masterStep;
			synchronized (build.getRequest()) {
				masterStep = build.getMasterStep();
			}
			// The check starts at "master" so a child referring back to the master step is also
			// caught as a cycle.
			checkSteps(masterStep, EasyList.create("master"));

			// The task is specialised only to send the master step to the node the dispatcher
			// already picked, and to forward version changes to the cache.
			GridTaskFuture<Void> taskFuture = buildGrid.execute(new StepExecutionTask(build) {
				
				/*
				 * Read build id and version under the request lock, then update the cache.
				 */
				@Override
				protected void buildVersionChanged() {
					// Id and version are read together under the request monitor, and the cache is
					// informed after the monitor is released so the cache call does not hold it.
					Long buildId;
					String buildVersion;
					synchronized (getBuild().getRequest()) {
						super.buildVersionChanged();
						buildId = getBuild().getId();
						buildVersion = getBuild().getVersion();
					}
					CacheManager.instance.buildVersionChanged(buildId, buildVersion);
				}
				
				// Returns a single job for the requested step path, bound to the node recorded on
				// that step.
				@Override
				protected Map<GridJob, GridNode> map(StepPath arg) {
					Step step;
					synchronized (build.getRequest()) {
						step = getBuild().getStep(arg);
					}
					Validate.notNull(step);
					Map<GridJob, GridNode> map = new HashMap<>();
					// A null node means the assigned node disconnected between allocation and
					// execution, and the build fails with that message.
					GridNode node = Grid.instance.getNode(step.getNodeAddress());
					if (node != null) {
						build.getLogger().trace("Will execute master step on node {}...", step.getNodeAddress());
						map.put(new StepExecutionJob(getId(), getBuild(), arg), node);
						return map;
					} else {
						throw new QuickbuildException("Unable to run step on node '" + step.getNodeAddress() 
						+ "' as it goes offline just now.");
					}
				}
				
			}, StepPath.fromString("master"));
			// The wait is bounded by the build's remaining time, and expiry surfaces as a
			// TimeoutException, which is mapped to TIMEOUT below.
			taskFuture.get(build.getRemainingTime());
			
			// Errors raised by the task are reported through getException rather than by get, so
			// they are rethrown here to reach the catch below.
			if (taskFuture.getException() != null)
				throw taskFuture.getException();
			
			synchronized (build.getRequest()) {
				Step master = build.getMasterStep();
				if (master.isSuccessful())
					build.setStatus(Build.Status.SUCCESSFUL);
				else
					build.setStatus(Build.Status.FAILED);
				build.setStatusDate(new Date());
				build.setDuration(new Date().getTime() - build.getBeginDate().getTime());
			}
		} catch (Throwable e) {
			// The cause chain is searched: a TimeoutException anywhere gives TIMEOUT, otherwise an
			// InterruptedException anywhere gives CANCELLED with the canceller loaded from the
			// request, and anything else gives FAILED with a masked message. The order matters
			// when both kinds appear.
			if (ExceptionUtils.extractException(e, TimeoutException.class) != null) {
				synchronized (build.getRequest()) {
					build.setStatus(Build.Status.TIMEOUT);
					build.setStatusDate(new Date());
				}
				Context.getLogger().error("Build is timed out.", e);
			} else if (ExceptionUtils.extractException(e, InterruptedException.class) != null) {
				User canceller;
				if (build.getRequest().getCancellerId() != null)
					canceller = UserManager.instance.load(build.getRequest().getCancellerId());
				else
					canceller = null;
				synchronized (build.getRequest()) {
					build.setCanceller(canceller);
					build.setStatus(Build.Status.CANCELLED);
					build.setStatusDate(new Date());
				}
				Context.getLogger().error("Build is cancelled.", e);
			} else {
				synchronized (build.getRequest()) {
					build.setStatus(Build.Status.FAILED);
					build.setStatusDate(new Date());
					build.setErrorMessage(build.obfuscateSecrets(ExceptionUtils.extractImportantMessage(e)));
				}
				Context.getLogger().error("Build is failed.", e);
			}
		} finally {
			// make sure no step is running and each step has a duration specified
			synchronized (build.getRequest()) {
				// Steps left RUNNING or WAITING are turned into failures so a stopped build shows
				// nothing in progress.
				for (Step step: build.getSteps()) {
					if (step.isRunning() || step.isWaiting()) {
						step.setStatus(StepRuntime.Status.FAILED);
						step.setErrorMessage("Build is already stopped.");
					}
					// A step that started but never recorded a duration gets one measured up to
					// now.
					if (step.getDuration() == null && step.getBeginTime() != null)
						step.setDuration(new Date().getTime() - step.getBeginTime());
				}
				
				// record variable values with secrets masked
				for (VariableWrapper var: build.getVariables().values()) {
					build.getSecretAwareVariableValues().put(var.getName(), new SecretAwareString(var.getSnapshot(), null));
				}
				for (Map.Entry<String, SecretAwareString> entry: build.getSecretAwareVariableValues().entrySet()) {
					if (entry.getValue().getString() != null) {
						String masked = build.obfuscateSecrets(entry.getValue().getString());
						if (!entry.getValue().getString().equals(masked))
							entry.getValue().setMasked(masked);
					}
				}

				// The build duration is recomputed here so timed-out, cancelled and failed builds
				// get one as well.
				build.setDuration(new Date().getTime() - build.getBeginDate().getTime());
			}
			
			/*
			 * Run build finish tasks of checkout steps and proof builds, and record 
			 * dependencies of QuickBuild repositories. 
			 */
			try {
				// Checkout finish tasks run for enabled, finished steps that had a node and whose
				// repository checked out. Each get waits for completion, so they run one after
				// another.
				for (Step step: build.getSteps()) {
					if (step.isEnabled() && step.isFinished() && step.getNodeAddress() != null) {
						if (step instanceof CheckoutStep) {
							CheckoutStep checkoutStep = (CheckoutStep) step;
							if (checkoutStep.getRepository().isCheckout())
								buildGrid.execute(new CheckoutBuildFinishTask(build), checkoutStep).get();
						}
					}
				}
				// A proof-build finish task runs when the repository's proof condition holds and
				// is addressed by repository name.
				for (Repository<?> repository: build.getRepositories()) {
					if (repository.getProofBuildSupport() != null && repository.getProofBuildSupport().getProofCondition().satisfied(repository))
						buildGrid.execute(new ProofBuildFinishTask(build), repository.getName()).get();
					// For a checked-out dependency repository with no server set, a
					// BuildDependence row is saved for each referenced build that still exists,
					// skipping pairs already recorded.
					if (repository instanceof QuickbuildRepository && repository.isCheckout()) {
						QuickbuildRepository quickbuildRepository = (QuickbuildRepository) repository;
						if (quickbuildRepository.getServer() == null && quickbuildRepository.getRevision() != null) {
							for (DependencyInfo info: quickbuildRepository.getRevision().getValue()) {
								Build dependency = buildManager.get(info.getBuildId());
								if (dependency != null) {
									BuildDependence dependence = buildDependencyManager.get(build, dependency);
									if (dependence == null) {
										dependence = new BuildDependence();
										dependence.setDependent(build);
										dependence.setDependency(dependency);
										buildDependencyManager.save(dependence);
									}
								}
							}
						}
					}
				}
			} finally {
				// This finally closes and detaches the logger, records the master node address and
				// saves the build even if a finish task threw.
				if (build.getLogger() != null) {
					build.getLogger().close();
					build.setLogger(null);
				}
				
				build.setMasterNodeAddress(build.getMasterStep().getNodeAddress());
				
				buildManager.save(build);
			}
			
			// Totals each resource over all steps: duration adds count times step duration.
			// Example: step A holds 2 of "db" for 10,000 ms and step B holds 1 for 5,000 ms,
			// giving 25,000 and steps [A, B]. Names not known to the cache are skipped, and errors
			// are only logged.
			try {
				Map<String, ResourceAccess> resourceAccesses = new HashMap<>();
				for (Step step: build.getSteps()) {
					for (Map.Entry<String, Integer> entry: step.getResources().entrySet()) {
						ResourceAccess access = resourceAccesses.get(entry.getKey());
						if (access == null) {
							access = new ResourceAccess();
							access.setConfiguration(build.getConfiguration());
							access.setWhen(build.getBeginDate());
							resourceAccesses.put(entry.getKey(), access);
						}
						if (step.getDuration() != null && entry.getValue() != null)
							access.setDuration(access.getDuration() + entry.getValue() * step.getDuration());
						access.getSteps().add(step.getName());
					}
				}
				for (Map.Entry<String, ResourceAccess> entry: resourceAccesses.entrySet()) {
					Resource resource = cacheManager.getResource(entry.getKey());
					if (resource != null) {
						entry.getValue().setResource(resource);
						resourceAccessManager.saveOrUpdate(entry.getValue());
					}
				}
			} catch (Exception e) {
				logger.error("Error writing resource access info.", e);
			}
			
			// Metrics see the build as already saved with its final status.
			metricsManager.buildFinished(build);
			
			// Each promotion is interpolated first, and those whose auto-promote condition holds
			// promote this build with no extra variables.
			for (Promotion promotion: build.getConfiguration().findPromotions()) {
				promotion = ScriptEngine.instance.installInterpolator(promotion);
				if (promotion.getAutoPromoteCondition().satisfied(promotion))
					promotion.promote(build, new HashMap<>(), true);
			}
			
			// The post-build script runs after the final save, so changes it makes to the build
			// are not saved by this method.
			build.getConfiguration().runPostBuildScript(build);
			
			for (BuildListener listener: pluginManager.getExtensions(BuildListener.class))
				listener.buildFinished();
			
			// Trigger dependencies are recomputed from every contributing extension. When they
			// differ from the cached ones, every old row is deleted and all new ones saved. The
			// cached map's keys are compared with dependency ids and its values are loaded as row
			// ids. Example: cached {5→101, 7→102}, new {5, 9}: rows 101 and 102 go, rows for 5 and
			// 9 are saved.
			Set<Long> triggerDependencies = new HashSet<>();
			for (TriggerDependencyContribution each: pluginManager.getExtensions(TriggerDependencyContribution.class)) {
				triggerDependencies.addAll(each.getTriggerDependencies(build));
			}

			Map<Long, Long> cachedTriggerDependencies = cacheManager.getTriggerDependencies(build.getConfiguration().getId());
			if (!triggerDependencies.equals(cachedTriggerDependencies.keySet())) {
				for (Long each: cachedTriggerDependencies.values()) 
					triggerDependenceManager.delete(triggerDependenceManager.load(each));
				for (Long each: triggerDependencies) {
					TriggerDependence triggerDependence = new TriggerDependence();
					triggerDependence.setDependency(configurationManager.load(each));
					triggerDependence.setDependent(build.getConfiguration());
					triggerDependenceManager.save(triggerDependence);
				}
			}

			// Only a successful build of a configuration set to trigger dependents queues requests
			// for them.
			if (build.isSuccessful() && build.getConfiguration().findTriggerDependents()) {
				for (Long configurationId: cacheManager.getTriggerDependents(build.getConfiguration().getId())) {
					BuildRequest request = new BuildRequest();
					/*
					 * Copy trigger dependencies so that self triggering builds can be eliminated. 
					 */
					request.getTriggerDependencies().addAll(build.getRequest().getTriggerDependencies());
					// Each downstream request carries the chain of configuration ids that led to
					// it. Example: A triggers B and B triggers A. When B finishes, the request for
					// A has the chain [A, B], which contains A, so it is not queued.
					request.getTriggerDependencies().add(build.getConfiguration().getId());
					/*
					 * Do not run build tree on a trigger dependent if upstream build request has already included it   
					 */
					if (!request.getTriggerDependencies().contains(configurationId)) {
						// Downstream requests skip the build condition, keep the requester and
						// scheduled flag, and record this build as their dependency.
						request.setConfigurationId(configurationId);
						request.setRespectBuildCondition(false);
						request.setRequesterId(build.getRequest().getRequesterId());
						request.setScheduled(build.getRequest().isScheduled());
						request.setDependencyBuildId(build.getId());
						requestBuild(build.getRequester(), request.isScheduled(), request);
					}
				}
			} 
			
			// Links this build to the upstream build that triggered it, in a session opened just
			// for this.
			if (build.getRequest().getDependencyBuildId() != null) {
				SessionManager.openSession();
				try {
					Build dependency = buildManager.load(build.getRequest().getDependencyBuildId());
					if (dependency != null) {
						BuildDependence dependence = new BuildDependence();
						dependence.setDependent(build);
						dependence.setDependency(dependency);
						buildDependencyManager.save(dependence);
					}
				} finally {
					SessionManager.closeSession();
				}
			}
		} 
	}
	
	/**
	 * Resolves a repository committer to a user, or null when the repository maps it to null. A
	 * mapped name is looked up by user name, then by full name; if neither matches, an unsaved
	 * User is built. Its email comes from the name itself, the repository, or the first
	 * authenticator that returns one. An existing user without email tries the name if it contains
	 * '@', then the repository, then the authenticators.
	 */
	private User getUser(Repository<?> repository, String committer) {
		String userName = repository.getUserName(committer);
		if (userName != null) {	
			Context.getLogger().debug("Committer '{}' is mapped to QuickBuild user name '{}'.", committer, userName);

			User user = userManager.get(userName);
			if (user == null)
				user = userManager.getByFullName(userName);
			// The new User is not saved here; it only carries a name and an email for notifiers.
			if (user == null) {
				user = new User();
				user.setName(userName);
				// A name matching the email pattern is taken as the email, with no repository or
				// authenticator lookup.
				if (emailPattern.matcher(userName).matches()) {
					user.setEmail(userName);
				} else {
					Context.getLogger().warn("Can not find mapped QuickBuild user '{}' in configuration {}, trying to lookup "
							+ "email of committer '{}' from repository...", userName, Context.getConfiguration().getPathName(), committer);
					try {
						user.setEmail(repository.getEmail(committer));
					} catch (Exception e) {
						Context.getLogger().error("Error retrieving email of user '{}' from repository '{}' of configuration {}.", 
								committer, repository.getName(), Context.getConfiguration().getPathName());
					}
					if (user.getEmail() == null) {
						Context.getLogger().warn("Committer email can not be found in repository from configuration {}, trying to lookup "
								+ "email of user '{}' from authenticators...", Context.getConfiguration().getPathName(), userName);
						// Authenticators are asked in order, and each one's exceptions are logged
						// so the next can still be tried.
						for (Authenticator authenticator: Quickbuild.getInstance(SettingManager.class).getSecuritySetting().getAuthenticators(true)) {
							try {
								// Called with a null password, and only the email of a non-null
								// result is used.
								AuthenticationResult result = authenticator.authenticate(userName, null);
								if (result != null)
									user.setEmail(result.getEmail());
							} catch (Exception e) {
								Context.getLogger().error("Error retrieving email of user '{}' from authenticator '{}'.", 
										userName, authenticator.getName());
							}
							if (user.getEmail() != null)
								break;
						}
					}
				}
			} else if (user.getEmail() == null) {
				// Unlike the branch above, the repository and authenticator lookups here are not
				// wrapped in try/catch, so their exceptions propagate to sendNotifications.
				if (userName.contains("@")) {
					user.setEmail(userName);
				} else {
					Context.getLogger().warn("Email of mapped QuickBuild user '{}' is not specified in configuration {}, trying to lookup "
							+ "email of committer '{}' from repository...", userName, Context.getConfiguration().getPathName(), committer);
					user.setEmail(repository.getEmail(committer));
					if (user.getEmail() == null) {
						Context.getLogger().warn("Committer email can not be found in repository from configuration {}, trying to lookup "
								+ "email of user '{}' from authenticators...", Context.getConfiguration().getPathName(), userName);
						for (Authenticator authenticator: Quickbuild.getInstance(SettingManager.class).getSecuritySetting().getAuthenticators(true)) {
							AuthenticationResult result = authenticator.authenticate(userName, null);
							if (result != null)
								user.setEmail(result.getEmail());
							if (user.getEmail() != null)
								break;
						}
					}
				}
			}
			
			return user;
		} else {
			Context.getLogger().debug("Committer '{}' is ignored since it is mapped to null in configuration {}.", 
					committer, Context.getConfiguration().getPathName());
			return null;
		}
	}

	
	/**
	 * Computes recipients per notifier channel and hands each notifier only the channels it owns
	 * that have recipients. Recipients come from subscriptions walked up the configuration
	 * hierarchy, unless subscriptions are disabled system-wide, and from the configuration's
	 * notification settings. The committer set is built once from checked-out or change-recording
	 * repositories and shared by all channels.
	 */
	private void sendNotifications(Build build) {
		logger.info("Sending build notifications...");

		Set<User> committers = new HashSet<>();
		for (Repository<?> repository: build.getRepositories()) {
			if (repository.isCheckout() || repository.isRecordChanges()) {
				for (String committer: repository.getCommitters()) {
					User user = getUser(repository, committer);
					if (user != null)
						committers.add(user);
				}
			}
 		}
		
		// Computed lazily the first time a receiver asks for it, then reused for every channel.
		Set<User> committersSincePrevSuccess = null;
		
		// Seeded with one empty set per channel name, so each channel is evaluated once even if
		// several notifiers list it.
		Map<String, Set<User>> notifyUsers = new HashMap<>();
		Collection<Notifier> notifiers = pluginManager.getExtensions(Notifier.class);
		for (Notifier notifier: notifiers) {
			for (String each: notifier.getChannelNames()) 
				notifyUsers.put(each, new HashSet<User>());
		}
		
		for (Map.Entry<String, Set<User>> entry: notifyUsers.entrySet()) {
			Set<User> include = new HashSet<>();
			Set<User> exclude = new HashSet<>();
			
			// For each user, the nearest configuration with a matching subscription decides.
			// Active there means included; inactive means excluded, so ancestors cannot include
			// them. A later inactive subscription higher up does not remove an earlier inclusion.
			if (!cacheManager.getSystemSetting().isDisableSubscriptions()) {
				Configuration current = build.getConfiguration();
				do {
					Set<User> subscriptionUsers = new HashSet<>();
					Set<User> activeSubscriptionUsers = new HashSet<>();
					try {
						Session session = SessionManager.openSession();
						// LockMode.NONE only re-associates the configuration with the new session
						// so its subscriptions can be loaded.
						session.lock(current, LockMode.NONE);
						for (Subscription subscription: current.getSubscriptions()) {
							// On ancestors only subscriptions that cover descendants count; on the
							// build's own configuration every subscription for this channel
							// counts.
							if ((current.getId().equals(build.getConfiguration().getId()) || subscription.isSubscribeDescendents()) 
									&& subscription.getNotifier().equals(entry.getKey())) {
								subscriptionUsers.add(subscription.getUser());
								if (subscription.getCondition().isSatisfied(build)) {
									// A commit-only subscription becomes active only when its user
									// is among this build's committers.
									if (subscription.isCommitOnly()) {
										if (committers.contains(subscription.getUser()))
											activeSubscriptionUsers.add(subscription.getUser());
									} else {
										activeSubscriptionUsers.add(subscription.getUser());
									}
								}
							}
						}
					} finally {
						SessionManager.closeSession();
					}
					
					for (User user: subscriptionUsers) { 
						if (!exclude.contains(user)) {
							if (activeSubscriptionUsers.contains(user))
								include.add(user);
							else
								exclude.add(user);
						}
					}
					
					current = current.getParent();
				} while (current != null);
			}
			
			// Explicit receivers are added on top of subscriptions and cannot be excluded by them:
			// "<trigger>" adds the requester, the two committer placeholders add committer sets,
			// "[name]" adds a group's members and anything else is a user name. Unknown groups and
			// users are logged and skipped.
			for (Notification notification: build.getConfiguration().findNotifications()) {
				if (notification.getNotifier().equals(entry.getKey())) {
					if (notification.getCondition().satisfied(notification)) {
						for (String receiver: notification.getReceivers()) {
							// A build with no requester, such as a scheduled one, adds nobody for
							// this receiver.
							if (receiver.equals("<trigger>")) {
								if (build.getRequester() != null)
									include.add(build.getRequester());
							} else if (receiver.equals("<committers since previous build>")) {
								include.addAll(committers);
							} else if (receiver.equals("<committers since previous successful>")) {
								// Uses each repository's committers since the previous successful
								// build, mapped through getUser like the other committers.
								if (committersSincePrevSuccess == null) {
									committersSincePrevSuccess = new HashSet<User>();
									for (Repository<?> repository: build.getRepositories()) {
										if (repository.isCheckout() || repository.isRecordChanges()) {
											for (String committer: repository.getCommittersSincePrevSuccess()) {
												User user = getUser(repository, committer);
												if (user != null)
													committersSincePrevSuccess.add(user);
											}
										}
									}
								}
								include.addAll(committersSincePrevSuccess);
							} else if (receiver.startsWith("[")) {
								// The session stays open while the group's memberships are read.
								SessionManager.openSession();
								try {
									String groupName = StringUtils.strip(receiver, "[]");
									Group group = groupManager.get(groupName);
									if (group == null) {
										logger.error("Can not notify group '" + groupName + "' as it does not exist.");
									} else {
										for (Membership membership: group.getMemberships()) {
											include.add(membership.getUser());
										}
									}
								} finally {
									SessionManager.closeSession();
								}
							} else {
								User user = userManager.get(receiver);
								if (user == null) {
									logger.error("Can not notify user '" + receiver + "' as it does not exist.");
								} else {
									include.add(user);
								}
							}
						}
					}
				}
			}
			
			if (Context.getLogger().isDebugEnabled()) {
				List<String> userNames = new ArrayList<>();
				for (User user: include) {
					userNames.add(user.getName());
				}
				Collections.sort(userNames);
				Context.getLogger().debug("Sending {} notifications to: {}", entry.getKey(), StringUtils.join(userNames, ", "));
			}
			
			// Replaces the empty seed set with the final recipients for this channel.
			entry.setValue(include);
		}

		// A notifier with no recipients in any of its channels is not called.
		for (Notifier notifier: notifiers) {
			Map<String, Set<User>> notifierUsers = new HashMap<>();
			for (String each: notifier.getChannelNames()) {
				Set<User> channelUsers = notifyUsers.get(each);
				if (channelUsers != null && !channelUsers.isEmpty())
					notifierUsers.put(each, channelUsers);
			}
			if (!notifierUsers.isEmpty())
				notifier.notify(notifierUsers, Context.getBuild());
		}
	}

	/**
	 * Adds a permit so the dispatcher's timed wait returns at once; repeated calls before a round
	 * collapse into one round.
	 */
	@Override
	public void processImmediately() {
		processingSemaphore.release();
	}
	
	/**
	 * Dispatcher loop. Each round it may persist the queue, then works on a snapshot of the
	 * requests. It leaves the loop only after shutdown cleared thread and no request is beyond the
	 * waiting states.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				// The boolean result is ignored because a round follows either way. Example: five
				// releases in a burst leave five permits, the first satisfies the wait and the
				// drain discards the rest.
				processingSemaphore.tryAcquire(10, TimeUnit.SECONDS);
				processingSemaphore.drainPermits();
			} catch (InterruptedException e1) {
			}
			
			// The back-off is in seconds. With 30, the queue is written once it has been unchanged
			// for more than 30,000 ms, and clearing the timestamp first lets a change during the
			// write schedule another one.
			long buildRequestPersistBackOff = CacheManager.instance.getSystemSetting().getBuildRequestPersistBackOff();
			if (timeWhenBuildRequestsChanged != null 
					&& System.currentTimeMillis() - timeWhenBuildRequestsChanged > buildRequestPersistBackOff*1000L) {
				timeWhenBuildRequestsChanged = null;
				requestsLock.writeLock().lock();
				try {
					persistRequests();
				} finally {
					requestsLock.writeLock().unlock();
				}
			}
				
			List<BuildRequest> copyOfRequests = copyOfRequests();
			
			// During shutdown, waiting requests are dropped from this round's copy only, so they
			// stay queued for persistRequests and no new work starts. The loop ends when nothing
			// else is left.
			if (thread == null) {
				for (Iterator<BuildRequest> it = copyOfRequests.iterator(); it.hasNext();) {
					BuildRequest request = it.next();
					synchronized (request) {
						if (request.getStatus() == BuildRequest.Status.WAITING_NODE 
								|| request.getStatus() == BuildRequest.Status.WAITING_PROCESS) {
							it.remove();
						}
					}
				}
				
				if (copyOfRequests.isEmpty())
					break;
			}
			
			// While the system is paused no allocation happens, but the loop keeps running and
			// persisting.
			if (!copyOfRequests.isEmpty() && cacheManager.getSystemSetting().getPauseSystem() == null) {
				try {
					if (logger.isTraceEnabled())
						logger.trace("Starting new round of request processing...");
					
					Date now = new Date();
					// Configurations with a request already past WAITING_PROCESS; used below to
					// keep non-concurrent configurations to one active request.
					Set<Long> processingConfigurationIds = new HashSet<Long>();
					for (BuildRequest request: copyOfRequests) {
						synchronized (request) {
							if (request.getStatus() != BuildRequest.Status.WAITING_PROCESS)
								processingConfigurationIds.add(request.getConfigurationId());
						}
					}
					
					List<Resource> resources = CacheManager.instance.getResources();
					Collection<GridNode> nodes = Grid.instance.getAllNodes();
					// The requester's user agents join the nodes for resource accounting, but
					// candidate matching below scans only grid nodes plus the requester's own
					// agent.
					Collection<GridNode> allNodesAndUserAgents = new ArrayList<>(nodes);
					allNodesAndUserAgents.addAll(AgentManager.instance.getUserAgents());
					Map<String, GridNode> nodeMap = new HashMap<>();
					// Resource counts, step counts and workspace usage are rebuilt from scratch
					// each round, then reduced by steps still running.
					for (GridNode node: allNodesAndUserAgents) {
						node.getResources().clear();
						node.setStepCount(0);
						for (Resource resource: resources)
							node.getResources().put(resource.getName(), resource.getCount(node));
						node.getWorkspaceUsages().clear();
						nodeMap.put(node.getAddress(), node);
					}
					
					// Example: a node offers 3 of "db" and two running steps hold 1 each, leaving
					// 1 for this round. The workspace entry marks the configuration's workspace on
					// that node as used by the running request.
					for (BuildRequest request: copyOfRequests) {
						Build build = request.getBuild();
						synchronized (request) {
							for (Step step: build.getSteps()) {
								GridNode node = nodeMap.get(step.getNodeAddress());
								if (step.isRunning() && node != null) {
									for (Map.Entry<String, Integer> entry: step.getResources().entrySet()) {
										Integer count = node.getResources().get(entry.getKey());
										if (count == null)
											count = 0;
										count -= entry.getValue();
										node.getResources().put(entry.getKey(), count);
									}
									node.setStepCount(node.getStepCount()+1);
									node.getWorkspaceUsages().put(build.getConfiguration().getId(), request.getId());
								}
							}
						}
					}
					
					if (logger.isTraceEnabled())
						logger.trace("Nodes and resources are prepared...");
					
					// Timing totals exist only for the trace summary at the end of the round.
					long candicateCheckingTime = 0;
					long preferenceCheckingTime = 0;
					long cloudCheckingTime = 0;
					
					final Map<String, Long> stepCandidateCheckingTimes = new HashMap<String, Long>();
					
					for (final BuildRequest request: copyOfRequests) {
						Build build = request.getBuild();
						
						// A requester's user agent is an extra candidate for this request's steps.
						GridNode userAgent = null;
						User user = build.getRequester();
						if (user != null)
							userAgent = AgentManager.instance.getUserAgent(user);
						
						Context.push(build);
						try {
							List<Step> steps;
							synchronized (request) {
								// Finished builds are left for their worker to remove from the
								// queue.
								if (request.getBuild().isFinished())
									continue;
								// A waiting request moves to WAITING_NODE when its date has passed
								// and either its configuration runs concurrently or no other
								// request of it is active. Example: sequential configuration C
								// with queued R1 and R2: R1 moves and C is added to the set, so R2
								// gets the wait reason this round.
								if (request.getStatus() == BuildRequest.Status.WAITING_PROCESS) {
									if (request.getRequestDate().before(now)) {
										if (request.getBuild().getConfiguration().findConcurrent() 
												|| !processingConfigurationIds.contains(request.getConfigurationId())) {
											request.setWaitReason(null);
											request.setStatus(BuildRequest.Status.WAITING_NODE);
											activityDates.put(request.getConfigurationId(), new Date());
											Step masterStep = request.getBuild().getMasterStep();
											masterStep.setStatus(StepRuntime.Status.WAITING);
											// Adding the id here blocks later requests of the same
											// configuration in this round, not just in the next.
											processingConfigurationIds.add(request.getConfigurationId());
										} else {
											request.setWaitReason("A build request of this configuration is already in queue \n"
													+ "and builds of this configuration is set to run sequentially");
										}
									} else {
										// A future request date, such as one set by startup or
										// updateBuildRequestDate, is shown as the wait reason.
										String requestDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(request.getRequestDate());
										request.setWaitReason("Scheduled to run at " + requestDate);
									}
								}
								steps = build.getSteps();
							}
							
							// Only steps in WAITING status are allocated; the master step entered
							// it above, and others enter it through allocateResource.
							for (Step step: steps) {
								Context.pushStep(step);
								try {
									StepRuntime.Status stepStatus;
									synchronized (request) {
										stepStatus = step.getStatus();
									}
									// A step that got a node earlier in this round is now RUNNING
									// and is skipped.
									if (stepStatus == StepRuntime.Status.WAITING) {
										if (logger.isTraceEnabled()) {
											logger.trace("Allocating step resource (configuration: {}, build: {}, step: {})...", 
													build.getConfiguration(), build.getVersion()!=null?build.getVersion():"not assigned", 
													step.getPath());
										}
										
										try {
											List<GridNode> candidates = new ArrayList<>();
											long time = System.currentTimeMillis();
											
											Map<String, List<String>> waitingReasons = new HashMap<>();								
											for (GridNode node: nodes) {
												// Nodes being stopped for idleness are not offered
												// new steps.
												if (node.isStopping()) {
													continue;
												}
												
												// The flag is cleared before each check so it
												// reflects only this step; checkCandidate sets it
												// when rejection is due to an occupied workspace.
												node.setResourceChecked(false);
												MatchResult result = checkCandidate(node, step);
												
												if (result.isMatched()) {
													candidates.add(node);
												} else if (!result.getReasons().isEmpty()) {
													waitingReasons.put(node.getAddress(), result.getReasons());
												}
												
												// With first-match preference the scan stops at the
												// first matching node, and the user agent is tried
												// only if nothing matched.
												if (step.getNodePreference() instanceof UseFirstMatchedNode && !candidates.isEmpty())
													break;
											}
											
											if (userAgent != null && (!(step.getNodePreference() instanceof UseFirstMatchedNode) || candidates.isEmpty())) {
												userAgent.setResourceChecked(false);
												MatchResult result = checkCandidate(userAgent, step);
												if (result.isMatched())
													candidates.add(userAgent);
												else if (!result.getReasons().isEmpty())
													waitingReasons.put(userAgent.getAddress(), result.getReasons());
											}

											long spentTime = System.currentTimeMillis() - time;
											candicateCheckingTime += spentTime; 
											// The per-step breakdown, keyed
											// "configurationId/stepName", is kept only when trace
											// logging is on.
											if (logger.isTraceEnabled()) {
												String key = request.getConfigurationId() + "/" + step.getName();
												Long timeOfStep = stepCandidateCheckingTimes.get(key);
												if (timeOfStep == null)
													timeOfStep = 0L;
												timeOfStep += spentTime;
												stepCandidateCheckingTimes.put(key, timeOfStep);
											}
											
											if (!candidates.isEmpty()) {
												if (logger.isTraceEnabled())
													logger.trace("Selecting preferred node from candiates...");
												
												time = System.currentTimeMillis();
												// The preference picks among the candidates. The
												// node's reserved resources were computed by its
												// latest match check, which was for this step.
												final GridNode selected = step.getNodePreference().getPreference(candidates, step);
												Validate.notNull(selected);
												selected.increaseUsedCount();
												selected.setLastJobDate(new Date());
												synchronized (request) {
													step.setNode(selected);
													// The step records the reservation it holds, and
													// takeReservedResources then deducts it so later
													// steps in the same round see reduced counts.
													step.setResources(selected.getReservedResources());
													step.setBeginTime(System.currentTimeMillis());
													step.setStatus(StepRuntime.Status.RUNNING);
													step.setWaitReasons(null);
												}
												selected.takeReservedResources();
												// Claims this node's workspace for the configuration
												// so other requests of it are refused here in this
												// round.
												selected.getWorkspaceUsages().put(build.getConfiguration().getId(), request.getId());
												
												CacheManager.instance.buildActive(build);
												
												// Only the master step starts a worker thread; other
												// steps become RUNNING and are picked up by the
												// allocateResource call polling for them.
												if (step.isMaster()) {
													synchronized (request) {
														// Wait duration is measured from request date to
														// node assignment.
														request.getBuild().setWaitDuration(System.currentTimeMillis()-request.getRequestDate().getTime());
														
														/*
														 * wait duration of master step is exactly the same as build wait duration  
														 */
														step.setWaitDuration(request.getBuild().getWaitDuration());
														
														request.setStatus(BuildRequest.Status.CHECKING_BUILD_CONDITION);
														activityDates.put(request.getConfigurationId(), new Date());
													}
													// The worker runs process, then clears this request
													// from others' upstream sets, removes it from the
													// queue, drops its live build, wakes the dispatcher
													// and records the final build id or an error for the
													// request id.
													Quickbuild.getInstance().getExecutor().execute(new Runnable() {

														@Override
														public void run() {
															// The thread reference lets cancelRequest and
															// cancelAllRequests see that the request is being
															// worked on.
															request.setThread(Thread.currentThread());
															try {
																try {
																	process(request);
																} catch (Throwable e) {
																	logger.error("Error processing build request.", e);
																} 
																
																// Downstream requests waiting on this one as
																// upstream are released from that link.
																for (BuildRequest each: copyOfRequests()) {
																	synchronized (each) {
																		each.getUpstreamRequestIds().remove(request.getId());
																	}
																}
																
																// Removed by id under the write lock; the stamp
																// schedules persistence of the smaller queue.
																requestsLock.writeLock().lock();
																try {
																	for (Iterator<BuildRequest> it = requests.iterator(); it.hasNext();) {
																		if (it.next().getId().equals(request.getId())) {
																			activityDates.put(request.getConfigurationId(), new Date());
																			it.remove();
																			break;
																		}
																	}
																	timeWhenBuildRequestsChanged = System.currentTimeMillis();
																} finally {
																	requestsLock.writeLock().unlock();
																}
																
																// The identity check leaves the entry alone when the
																// id belongs to another live build, as when an
																// unsatisfied condition adopted the latest build's
																// id.
																Long buildId = request.getBuild().getId();
																if (buildId != null) {
																	Build currentBuild = builds.get(buildId);
																	if (request.getBuild() == currentBuild)
																		builds.remove(buildId);
																}
																
																// A finished request may free a workspace or a
																// sequential configuration, so another round is
																// requested.
																processImmediately();
																
																// A missing build id means process failed before
																// saving; the error text goes to the cache and is
																// pushed to nodes waiting on the request id.
																String errorMessage = null;
																synchronized (buildIdCache) {
																	if (build.getId() != null) {
																		buildIdCache.put(request.getId(), new SimpleCacheItem<Object>(build.getId()));
																	} else {
																		errorMessage = "Can not resolve requested build for configuration '" 
																				+ build.getConfiguration() + "'. Check server log for details.";
																		buildIdCache.put(request.getId(), new SimpleCacheItem<Object>(errorMessage));
																	}
																}
																if (errorMessage != null) {
																	notifyBuildId(request, errorMessage);
																}
															} finally {
																// Cleared even if the cleanup above throws.
																request.setThread(null);
															}
														}
													});

													preferenceCheckingTime += System.currentTimeMillis() - time;
												}
											} else {
												logger.trace("No candiate nodes found, checking cloud profiles...");
												/*
												 * No existing node qualifies for the step, look for a cloud profile able to launch one.
												 */
												time = System.currentTimeMillis();
												
												// Set when a node rejected the step over workspace
												// occupancy, or when some cloud profile is still
												// being tested; either makes the step keep waiting
												// instead of failing.
												boolean resourceChecked = false;

												for (GridNode node: nodes) {
													if (node.isResourceChecked()) {
														resourceChecked = true;
														break;
													}
												}
												if (!resourceChecked && userAgent != null && userAgent.isResourceChecked()) {
													resourceChecked = true;
												}
												// Per-node reasons are kept for getWaitReasons.
												if (!waitingReasons.isEmpty())
													step.setWaitReasons(waitingReasons);
												
												// The flag part of the result reports cloud profiles
												// still awaiting test results.
												Pair<CloudProfile, Boolean> profileMatchResult = findCloudProfile(step, resources);
												CloudProfile profile = profileMatchResult.getFirst();
												if (profileMatchResult.getSecond())
													resourceChecked = true;
												
												if (profile != null) {
													logger.trace("Found matching cloud profile: {}", profile.getName());
												} else {
													logger.trace("No matching cloud profile found");
												}
												
												if (profile != null) {
													// A launch starts only when the step has no live
													// launch token and the profile is below its limit,
													// where 0 means unlimited. Example: limit 3 with 3
													// tokens for the profile means no launch, and the
													// step waits.
													String nodeLaunchToken = step.getNodeLaunchToken();
													if ((nodeLaunchToken == null || cacheManager.getToken(nodeLaunchToken) == null) 
															&& (profile.getMaxNodesToLaunch() == 0 
															|| cacheManager.getTokenCount(profile.getId()) < profile.getMaxNodesToLaunch())) {
														launchNode(profile, step);
													}
												} else if (!resourceChecked) {
													/*
													 * Fail the step only if no node was rejected by resource checking 
													 * and no cloud profile is pending test 
													 */
													if (!waitingReasons.isEmpty() && logger.isDebugEnabled()) {
														logger.debug("No existing nodes matching step criteria (configuration: {}, step: {})", 
																build.getConfiguration().getPathName(), step.getPath().toString());
														logger.debug("Reason: ");
														for (Map.Entry<String, List<String>> entry: waitingReasons.entrySet()) {
															logger.debug(entry.getKey() + ": " + StringUtils.join(entry.getValue(), "; "));
														}
													}
													// No node, no profile and no reason to wait: the
													// exception reaches the catch below and fails the
													// step.
													throw new QuickbuildException("Can not find any node matching specified criteria.");
												} 

												cloudCheckingTime += (System.currentTimeMillis() - time);
												
												logger.trace("Cloud profile checking completed");
											}
										} catch (Exception e) {		
											// Allocation errors fail the step with a masked
											// message. For the master step the request is torn
											// down on an executor thread: upstream links cleared,
											// queue entry and live build removed, the error cached
											// and pushed, and the configuration's error message
											// stored.
											String errorMessage = String.format("Error allocating node (configuration: %s, build id: %d, step: %s)", 
													build.getConfiguration().getPathName(), build.getId(), step.getPath().toString());
											logger.error(errorMessage, e);
											synchronized (request) {
												step.setStatus(StepRuntime.Status.FAILED);
												step.setErrorMessage("Error allocating node for step '" + step.getPath()
												+ "': " + build.obfuscateSecrets(ExceptionUtils.extractImportantMessage(e)));

												/*
												 * Remove the build request if node allocation of the master step fails.
												 */
												if (step.isMaster()) {
													// Sets the same status as just above; the executor
													// hand-off follows.
													step.setStatus(StepRuntime.Status.FAILED);
													// This runs outside the dispatcher so the remote
													// calls and the database transaction do not stall
													// the round.
													Quickbuild.getInstance().getExecutor().execute(new Runnable() {
														
														@Override
														public void run() {
															for (BuildRequest each: copyOfRequests()) {
																synchronized (each) {
																	each.getUpstreamRequestIds().remove(request.getId());
																}
															}
															
															requestsLock.writeLock().lock();
															try {
																for (Iterator<BuildRequest> it = requests.iterator(); it.hasNext();) {
																	if (it.next().getId().equals(request.getId())) {
																		it.remove();
																		break;
																	}
																}
																timeWhenBuildRequestsChanged = System.currentTimeMillis();
															} finally {
																requestsLock.writeLock().unlock();
															}
															
															Long buildId = request.getBuild().getId();
															if (buildId != null) {
																Build currentBuild = builds.get(buildId);
																if (request.getBuild() == currentBuild)
																	builds.remove(buildId);
															}
															
															synchronized (buildIdCache) {
																buildIdCache.put(request.getId(), new SimpleCacheItem<Object>(step.getErrorMessage()));
															}
															notifyBuildId(request, step.getErrorMessage());
															
															// The configuration is reloaded in a fresh session
															// and its error written in a transaction that is
															// rolled back if still active when something fails.
															Session session = SessionManager.openSession();
															try {
																session.beginTransaction();															

																Configuration reloaded = configurationManager.load(build.getConfiguration().getId());
																reloaded.setErrorMessage(step.getErrorMessage());
																reloaded.setStatusDate(new Date());

																session.flush();

																session.getTransaction().commit();
															} catch (Exception e) {
																if (session.getTransaction().isActive()) {
																	session.getTransaction().rollback();
																}
																throw BootstrapUtils.wrapAsUnchecked(e);
															} finally {
																SessionManager.closeSession();
															}
															activityDates.put(request.getConfigurationId(), new Date());
														}
													});
												}
											}
										}
									}
								} finally {
									Context.popStep();
								}
							} // per step iteration
						} finally {
							Context.pop();
						}
					} // per request iteration	
					// Summarises the round's checking costs when trace logging is on.
					if (logger.isTraceEnabled()) {
						logger.trace("Round of request processing finished (candicate checking time: {}, preference "
								+ "checking time: {}, cloud checking time: {})", 
								candicateCheckingTime, preferenceCheckingTime, cloudCheckingTime);

						List<Pair<String, Long>> pairs = new ArrayList<>();
						for (Map.Entry<String, Long> entry: stepCandidateCheckingTimes.entrySet()) {
							pairs.add(new Pair<String, Long>(entry.getKey(), entry.getValue()));
						}
						// Sorts by descending time; the long difference is cast to int for the
						// comparison.
						Collections.sort(pairs, new Comparator<Pair<String, Long>>() {

							@Override
							public int compare(Pair<String, Long> o1, Pair<String, Long> o2) {
								return (int) (o2.getSecond() - o1.getSecond());
							}
							
						});
						// Keeps the ten slowest step checks.
						if (pairs.size() > 10)
							pairs = pairs.subList(0, 10);
						List<String> pairInfos = new ArrayList<>();
						for (Pair<String, Long> pair: pairs)
							pairInfos.add(pair.getFirst() + ": " + pair.getSecond());
						logger.trace("Top 10 most-time-consuming candidate checkings: " + pairInfos);
					}
				} catch (Throwable t) {
					// A failing round is logged and the loop goes on to the next one.
					logger.error("Error processing build requests.", t);
				}
			}
		}
	}
	
	/*
	 * Find a cloud profile capable of launching a node matching specified step. 
	 * Returns pair of cloud profile satisfying the step and a boolean indicating
	 * whether there are cloud profiles which do not have test information yet.
	 */
	private Pair<CloudProfile, Boolean> findCloudProfile(Step step, List<Resource> resources) {
		// Builds an unconnected GridNode for each cloud profile with known node characteristics,
		// and starts a test launch for each profile with no test info. Profiles without
		// characteristics count as pending. Returns the preferred matching profile, favouring
		// those below their launch limit, together with the pending flag.
		List<GridNode> virtualNodes = new ArrayList<>();
		logger.trace("Constructing cloud profile virtual nodes...");
		boolean hasProfilesPendingTest = false;
		for (CloudProfile profile: CacheManager.instance.getCloudProfiles()) {
			TestInfo testInfo = profile.getTestInfo();
			if (testInfo != null) {
				if (testInfo.getNodeCharacteristics() != null) {
					// The node exists only for matching inside this method; its address and port
					// are never used to connect.
					GridNode node = new GridNode(UUID.randomUUID(), "0.0.0.0", 0, 
							testInfo.isNodeOverSSL());
					node.setBenchmark(testInfo.getNodeBenchmark());
					node.setHostName("unknown");
					node.setIsServer(false);
					node.setSystemAttributes(testInfo.getNodeCharacteristics().getSystemAttributes());
					Map<String, String> userAttributes = new HashMap<>(
							testInfo.getNodeCharacteristics().getUserAttributes());
					// Profile attributes override user attributes reported by the test, on a copy
					// of that map.
					for (Property property: profile.getProfileAttributes())
						userAttributes.put(property.getName(), property.getValue());
					node.setUserAttributes(userAttributes, false);
					node.setCloudProfile(profile);
					virtualNodes.add(node);
				} else {
					// node characteristics of this profile are not known yet
					hasProfilesPendingTest = true;
				}
			} else {
				// The profile is reloaded through its manager before the test launch, and the step
				// is treated as waiting for the result.
				CloudProfileManager.instance.testLaunch(CloudProfileManager.instance.load(profile.getId()));
				hasProfilesPendingTest = true;
			}
		}		

		List<GridNode> candidates = new ArrayList<>();
		logger.trace("Calculating resource count...");
		// Resource counts for each virtual node are derived from its attributes, just as for real
		// nodes.
		for (GridNode node: virtualNodes) {
			for (Resource resource: resources) {
				node.getResources().put(resource.getName(), resource.getCount(node));
			}
		}
		logger.trace("Calculating virtual node candidicates...");
		// Matching mirrors the real-node scan, including stopping at the first match under
		// first-match preference.
		for (GridNode node: virtualNodes) {
			node.setResourceChecked(false);
			if (checkCandidate(node, step).isMatched())
				candidates.add(node);
			if (step.getNodePreference() instanceof UseFirstMatchedNode && !candidates.isEmpty())
				break;
		}		
		
		if (!candidates.isEmpty()) {
			logger.trace("Filtering viable virtual node...");
			List<GridNode> viableNodes = new ArrayList<>();
			// A limit of 0 means unlimited; a profile at its limit is kept only as a fallback.
			for (GridNode candidate: candidates) {
				CloudProfile profile = candidate.getCloudProfile();
				if (profile.getMaxNodesToLaunch() == 0 || 
						cacheManager.getTokenCount(profile.getId()) < profile.getMaxNodesToLaunch()) {
					viableNodes.add(candidate);
				}
			}
			logger.trace("Selecting preferred virtual node...");
			if (!viableNodes.isEmpty()) {
				GridNode selected = step.getNodePreference().getPreference(viableNodes, step);
				Validate.notNull(selected);
				return new Pair<CloudProfile, Boolean>(selected.getCloudProfile(), hasProfilesPendingTest);
			} else {
				// When every matching profile is at its limit the preferred one is still returned,
				// so the caller skips launching and the step waits instead of failing.
				GridNode selected = step.getNodePreference().getPreference(candidates, step);
				Validate.notNull(selected);
				return new Pair<CloudProfile, Boolean>(selected.getCloudProfile(), hasProfilesPendingTest);
			}
		} else {
			// No match: the caller fails the step unless this flag or a node rejection says to
			// wait.
			return new Pair<CloudProfile, Boolean>(null, hasProfilesPendingTest);
		}
	}
	
	/**
	 * Saves a token for the node to be launched and binds it to the step, then launches in the
	 * background. The token count per profile enforces the launch limit, and the step's token
	 * stops further launches for it while the token exists.
	 */
	private void launchNode(final CloudProfile cloudProfile, Step step) {
		logger.info("Launching cloud node (profile: {}, configuration: {}, step: {})...", 
				cloudProfile.getName(), step.getBuild().getConfiguration().getPathName(), step.getName());
		// The token's host, ip and port hold fixed initial values until the launch reports real
		// ones; terminateIdleBuildAgents skips tokens still carrying the initial host name.
		Token token = new Token();
		token.setHostName("<Unknown>");
		token.setCloudProfile(cloudProfile);
		token.setValue(UUID.randomUUID().toString());
		token.setIp("0.0.0.0");
		token.setPort(0);
		TokenManager.instance.save(token);
		
		// bind launching node token with step that look for node via this token
		step.setNodeLaunchToken(token.getValue());
		
		// Plain values are captured for the runnable; the token itself is reloaded by id inside
		// it.
		final Long tokenId = token.getId();
		final String cloudProfileName = cloudProfile.getName();
		final NodeLauncher nodeLauncher = cloudProfile.getNodeLauncher();
		final int retryPeriod = cloudProfile.getRetryPeriod();
		
		// The launch runs off the dispatcher thread so a slow cloud call does not stall
		// allocation.
		Quickbuild.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				// The launch request includes the token value, and success records the launch id,
				// ip if reported, port and SSL flag.
				final Token token = TokenManager.instance.load(tokenId);
				
				try {
					LaunchResult result = nodeLauncher.launchNode(
							"<$CloudNodeUserData$>" + token.getValue(), false);
					
					token.setNodeLaunchId(result.getLaunchId());
					if (result.getIp() != null)
						token.setIp(result.getIp());
					token.setPort(result.getPort());
					token.setOverSSL(result.getOverSSL());
					
					TokenManager.instance.save(token);
				} catch (final Exception e) {
					logger.error("Error launching on demand node using cloud profile '" 
							+ cloudProfileName + "'", e);
					try {
						// The token is kept for the retry period before deletion, which holds off
						// a relaunch for this step. Example: a period of 60 sleeps 60,000 ms.
						Thread.sleep(retryPeriod*1000);
					} catch (InterruptedException e1) {
					}
					/*
					 * Delete the token so that we will try to launch new nodes for waiting steps
					 */
					TokenManager.instance.delete(token);
				}
			}
		});
	}
	
	/**
	 * Node check for one step. A node whose workspace for this configuration is held by another
	 * request is rejected and marked so the step waits. Otherwise reservations are cleared, the
	 * configuration's node assignment is applied, and the step's own matcher decides.
	 */
	private MatchResult checkCandidate(GridNode node, Step step) {
		// Check exclusive workspace access
		String requestId = node.getWorkspaceUsages().get(step.getBuild().getConfiguration().getId());
		// The request holding the workspace may use the node again, which lets several steps of
		// one build share it.
		if (requestId != null && !requestId.equals(step.getBuild().getRequest().getId())) {
			/*
			 * Mark the node as resource checked so that the step keeps waiting 
			 * instead of failing 
			 */
			node.setResourceChecked(true);
			return new MatchResult(false, "Workspace already occupied by another build of the same configuration");
		} else {
			// Clearing here means the reservation left on a node always comes from its most recent
			// check.
			node.getReservedResources().clear();
			if (!step.getBuild().getConfiguration().findNodeAssignment().matches(node))
				return new MatchResult(false, "Excluded by node assignment rule of the configuration");
			else
				return step.getNodeMatcher().matches(step, node);
		}
	}
	
	/**
	 * Snapshot of the queue taken under the read lock; the requests in it are still the live
	 * objects.
	 */
	private List<BuildRequest> copyOfRequests() {
		requestsLock.readLock().lock();
		try {
			return new ArrayList<>(requests);
		} finally {
			requestsLock.readLock().unlock();
		}
	}
	
	/**
	 * Called from cancelRequest while the write lock is held, which works because a
	 * ReentrantReadWriteLock lets the write-lock holder also take the read lock.
	 */
	private Long getCanceller(String requestId) {
		requestsLock.readLock().lock();
		try {
			for (BuildRequest request: requests) {
				if (request.getId().equals(requestId)) {
					synchronized (request) {
						return request.getCancellerId();
					}
				}
			}
			return null;
		} finally {
			requestsLock.readLock().unlock();
		}
	}

	/**
	 * On an agent both overloads fetch the list from the server in serialized form; on the server
	 * this one lists requests from every requester.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<BuildRequest> getBuildRequests(Long configurationId) {
		if (Bootstrap.isAgent()) {
			return (List<BuildRequest>) SerializationHelper.deserialize(Quickbuild.getServerService().getBuildRequests(configurationId));
		} else {
			return getBuildRequests(configurationId, null);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<BuildRequest> getBuildRequests(Long configurationId, Long triggerUserId) {
		if (Bootstrap.isAgent()) {
			return (List<BuildRequest>) SerializationHelper.deserialize(Quickbuild.getServerService().getBuildRequests(configurationId, triggerUserId));
		} else {
			// Returns cloned request and build pairs linked to each other rather than the queued
			// objects, cloned under the request monitor so each pair is consistent. Null arguments
			// mean no filter.
			List<BuildRequest> requestsClone = new ArrayList<BuildRequest>();
			for (BuildRequest request: copyOfRequests()) {
				if (configurationId == null || configurationId.equals(request.getConfigurationId())) {
					if (triggerUserId == null || triggerUserId.equals(request.getRequesterId())) {
						synchronized (request) {
							BuildRequest requestClone = request.clone();
							Build buildClone = request.getBuild().clone();
							requestClone.setBuild(buildClone);
							buildClone.setRequest(requestClone);

							requestsClone.add(requestClone);
						}
					}
				}
			}
			return requestsClone;
		}
	}
	
	/**
	 * Example: requests for configurations 4, 4 and 7 give {4: 2, 7: 1}.
	 */
	@Override
	public Map<Long, Integer> getBuildRequestCountAsMap() {
		Map<Long, Integer> map = new HashMap<>();
		requestsLock.readLock().lock();
		try {
			for (BuildRequest request: requests) {
				Integer count = map.get(request.getConfigurationId());
				if (count == null)
					count = 0;
				count++;
				map.put(request.getConfigurationId(), count);
			}
			return map;
		} finally {
			requestsLock.readLock().unlock();
		}
	}
	

	/**
	 * Counts queued requests of one configuration, running ones included.
	 */
	@Override
	public int getBuildRequestCount(Long configurationId) {
		requestsLock.readLock().lock();
		try {
			int count = 0;
			for (BuildRequest request: requests) {
				if (request.getConfigurationId().equals(configurationId))
					count++;
			}
			return count;
		} finally {
			requestsLock.readLock().unlock();
		}
	}

	/**
	 * Cancels without an initiating request, so the canceller comes from the current user.
	 */
	@Override
	public void cancelRequest(String requestId) {
		cancelRequest(null, requestId);
	}
	
	/**
	 * Cancels one request by id. A request still waiting, or one with no worker thread, is removed
	 * at once and its id resolves to a cancellation message. A running one records a canceller and
	 * is cancelled in place, leaving its worker to clean up.
	 */
	@Override
	public void cancelRequest(String initiatingRequestId, String requestId) {
		Long buildId = null;
		BuildRequest requestToCancel = null;
		String errorMessage = null;
		requestsLock.writeLock().lock();
		try {
			for (Iterator<BuildRequest> it = requests.iterator(); it.hasNext();) {
				BuildRequest request = it.next();
				if (request.getId().equals(requestId)) {
					synchronized (request) {
						// The canceller is taken from the initiating request when that request has
						// one, otherwise from the current user.
						if (request.getStatus() == BuildRequest.Status.WAITING_PROCESS 
								|| request.getStatus() == BuildRequest.Status.WAITING_NODE 
								|| request.getThread() == null) {
							it.remove();
							buildId = request.getBuild().getId();
							errorMessage = "Build request is cancelled.";
							synchronized (buildIdCache) {
								buildIdCache.put(requestId, new SimpleCacheItem<Object>(errorMessage));
								requestToCancel = request; 
							}
						} else {
							Long cancellerId = null;
							if (initiatingRequestId != null) 
								cancellerId = getCanceller(initiatingRequestId);
							if (cancellerId != null)
								request.setCancellerId(cancellerId);
							else if (Context.getUser() != null)
								request.setCancellerId(Context.getUser().getId());
							request.cancel();
						}
					}
					break;
				}
			}
		} finally {
			requestsLock.writeLock().unlock();
		}
		// The push to waiting nodes and the map removal happen after the lock is released.
		if (requestToCancel != null) {
			notifyBuildId(requestToCancel, errorMessage);
		}
		if (buildId != null) {
			builds.remove(buildId);
		}
	}

	/**
	 * Restores requests persisted by the last run and starts the dispatcher thread. Restored
	 * requests are held back so agents can reconnect. Example: a request dated 10:00 restored at
	 * 12:00 gets 12:05. The file is deleted even when reading fails, and the requests are then
	 * lost.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void startup() {
		File requestsFile = getRequestsFile();
		if (requestsFile.exists()) {
			try {
				requests = (List<BuildRequest>) SerializationHelper.deserialize(FileUtils.readFileAsBytes(requestsFile));
				logger.warn("Found persist requests: will process in 5 minutes in order to make sure all agents are connected.");
				Date processTime = new DateTime().plusMinutes(5).toDate();
				for (BuildRequest request: requests) {
					if (request.getRequestDate().before(processTime))
						request.setRequestDate(processTime);
				}
			} catch (Exception e) {
				logger.error("Error processing persisted requests.", e);
			} finally {
				FileUtils.deleteFile(requestsFile);
			}
		}
		
		// The thread field also marks the engine as started for isStarted and the run loop.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * True while any request is beyond the waiting states, meaning it is checking, running or
	 * finishing a build.
	 */
	private boolean hasRunningRequests() {
		for (BuildRequest request: copyOfRequests()) {
			synchronized (request) {
				BuildRequest.Status status = request.getStatus();
				if (status != BuildRequest.Status.WAITING_NODE && status != BuildRequest.Status.WAITING_PROCESS)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * The queue file lives in the install directory.
	 */
	private File getRequestsFile() {
		return new File(Bootstrap.installDir, "requests.ser");
	}
	
	/**
	 * Persist waiting build requests to the requests file, or delete the file if 
	 * there is nothing to persist. Caller should hold the write lock of requests. 
	 */
	private void persistRequests() {
		// Only requests still waiting are written; scheduled ones only when the system setting
		// allows, since the scheduler raises them again. An empty result deletes any stale file so
		// startup restores nothing.
		List<BuildRequest> requestsToPersist = new ArrayList<>();
		boolean persistScheduledBuildRequests = CacheManager.instance.getSystemSetting().isPersistScheduledBuildRequests();
		for (BuildRequest request: requests) {
			if (request.getStatus() == BuildRequest.Status.WAITING_NODE || request.getStatus() == BuildRequest.Status.WAITING_PROCESS) {
				if (!request.isScheduled() || persistScheduledBuildRequests)
					requestsToPersist.add(request);
			}
		}
		if (requestsToPersist.isEmpty()) {
			if (getRequestsFile().exists())
				FileUtils.deleteFile(getRequestsFile());
		} else {
			FileUtils.writeFile(getRequestsFile(), SerializationHelper.serialize((Serializable)requestsToPersist));
		}
	}

	/**
	 * Stops the engine: clearing thread and waking the dispatcher makes it drop waiting work and
	 * exit. It then waits for running requests, persists the waiting ones and copies each token's
	 * cached last-used date and reason to storage.
	 */
	@Override
	public void shutdown() {
		thread = null;
		processImmediately();
		
		logger.info("Waiting for finish of existing build requests...");
		// Polls once a second with no upper bound until every running request has finished.
		while (hasRunningRequests()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		requestsLock.writeLock().lock();
		try {
			persistRequests();
		} finally {
			requestsLock.writeLock().unlock();
		}
		
		logger.info("Flushing last used info of build agents...");
		// Tokens without a cached counterpart are left as stored.
		for (Token token: TokenManager.instance.getAll()) {
			Token cachedToken = CacheManager.instance.getTokenByAddress(token.getAddress());
			if (cachedToken != null) {
				token.setLastUsedDate(cachedToken.getLastUsedDate());
				token.setLastUsedReason(cachedToken.getLastUsedReason());
				TokenManager.instance.save(token);
			}
		}
	}
	
	/**
	 * Requests from API or user never add an audit entry; the scheduler calls the private overload
	 * with auditing enabled.
	 */
	@Override
	public RequestResult requestBuild(User requester, boolean scheduled, BuildRequest request) {
		return requestBuild(requester, scheduled, request, false);
	}
	
	/**
	 * Validates and queues a request, returning its id or a rejection. Rejections return a result
	 * rather than throw; many messages carry an HTTP-style code such as "400:". A request without
	 * a branch, on a configuration that builds several branches, is split into one asynchronous
	 * request per branch instead of being queued.
	 */
	private RequestResult requestBuild(User requester, boolean scheduled, BuildRequest request, boolean checkAuditWhenScheduled) {
		String disableBuildRequests = System.getProperty("DISABLE_BUILD_REQUESTS");
		// Setting the DISABLE_BUILD_REQUESTS system property to "true", in any case, rejects every
		// request.
		if ("true".equalsIgnoreCase(disableBuildRequests))
			throw new QuickbuildException("All build requests are disabled");
		
		if (Bootstrap.isAgent())
			throw new QuickbuildException("Build can only be requested from server.");
		
		// The caller's object becomes the queued request, so its status, scheduled flag, dates and
		// ids are set in place.
		request.setStatus(BuildRequest.Status.WAITING_PROCESS);
		request.setScheduled(scheduled);
		Configuration configuration = configurationManager.load(request.getConfigurationId()); 
		// A disabled configuration is refused unless the system setting allows triggering disabled
		// configurations through the API.
		if (!CacheManager.instance.getSystemSetting().isCanTriggerDisabledConfigurationsViaAPI() 
				&& configuration.findDisabled()) {
			logger.warn("Build request is ignored as configuration '{}' is disabled.", configuration.getPathName());
			return new RequestResult(null, false, "400: Build request is ignored as configuration is disabled.");
		} else {
			// Auditing applies only to scheduler-submitted requests on configurations that ask for
			// it.
			if (checkAuditWhenScheduled && scheduled && configuration.findAuditBuildRequest()) {
				AuditManager.instance.audit(configuration, "Build request was submitted by scheduler.");
			}
		}
		
		Build build = new Build();
		build.setConfiguration(configuration);
		build.setRequester(requester);
		// An explicit requester id on the request wins over the requester argument.
		if (requester != null && request.getRequesterId() == null)
			request.setRequesterId(requester.getId());
		
		Map<String, String> variableValues = new HashMap<>();
		
		// A promotion copies repository runtimes and variables from the source build. A remote
		// source is fetched over REST and re-pointed at this configuration but not linked; a local
		// one is loaded and linked as promotedFrom.
		Build promotedFrom = null;
		if (request.getPromotionSource() != null) {
			PromotionSource source = request.getPromotionSource();
			if (source.getServer() != null) {
				WebResource resource = RestModule.resource(source.getServer().getUrl(), 
						"rest/builds/" + source.getBuildId(), source.getServer().getUserName(), 
						source.getServer().getPassword());
				promotedFrom = resource.get(Build.class);
				promotedFrom.setConfiguration(configuration);
			} else {
				promotedFrom = buildManager.load(source.getBuildId());
				build.setPromotedFrom(promotedFrom);
			}
			
			build.getRepositoryRuntimes().putAll(promotedFrom.getRepositoryRuntimes());
			
			// Only variables this configuration does not define are carried over. Example: source
			// X=1 and Y=2, Y defined here, request X=5: X=1 is copied, then the request overrides
			// it, giving {X: 5}.
			for (Map.Entry<String, SecretAwareString> entry: promotedFrom.getSecretAwareVariableValues().entrySet()) {
				if (configuration.findVar(entry.getKey()) == null) {
					variableValues.put(entry.getKey(), entry.getValue().getString());
				}
			}
		}
		
		variableValues.putAll(request.getVariables());
		
		for (Map.Entry<String, String> entry: variableValues.entrySet()) {
			VariableWrapper var = new VariableWrapper(entry.getKey(), entry.getValue());
			Variable varDef = configuration.findVar(var.getName());
			// Values of variables defined with a secret provider or a password prompt are flagged
			// secret so they are masked later.
			if (varDef != null) {
				if (varDef.getValueProvider() instanceof SecretValueProvider 
						|| varDef.getPromptSetting() instanceof PromptAsPasswordInput) {
					var.setSecret(true);
				}
			} 
			var.setSnapshot(entry.getValue());
			build.getVariables().put(entry.getKey(), var);
		}
		
		build.setScheduled(scheduled);
		Date now = new Date(); 
		// Dating the request 1 ms before now makes it count as already due in the duplicate check
		// below and in the dispatcher.
		request.setRequestDate(new Date(now.getTime() - 1));
		build.setRequest(request);
		request.setBuild(build);
		
		// The build is pushed so variable reads and scripts below resolve against it.
		Context.push(build);
		try {
			if (configuration.findValidateVariables()) {
				VariableAccessor vars = new VariableAccessor();
				for (Variable var: configuration.findVariables()) {
					PromptSetting promptSetting = ScriptEngine.instance.installInterpolator(var.getPromptSetting());
					// Any prompted variable that does not allow empty fails when its value is
					// blank; DoNotPrompt variables are exempt.
					if (!(promptSetting instanceof DoNotPrompt) && !promptSetting.isAllowEmpty() 
							&& StringUtils.isBlank(vars.getValue(var.getName()))) {
						return new RequestResult(null, false, "400:Error validating variable " + var.getName() + ": variable should not be empty");
					}
					
					// A validator that throws is logged and treated as passing.
					try {
						String errorMessage = promptSetting.validate(vars.getValue(var.getName()));
						if (errorMessage != null) { 
							return new RequestResult(null, false, "400:Error validating variable " + var.getName() + ": " + errorMessage);
						}
					} catch (Exception e) {
						logger.warn("Error validating variable " + var.getName(), e);
					}
				}
			}
			
			// The configuration's priority applies when the caller set none.
			if (request.getPriority() == null)
				request.setPriority(configuration.findPriority());
			
			Object preQueueResult;
			
			try {
				preQueueResult = configuration.runPreQueueScript();
			} catch (Exception e) {
				logger.error("Error running pre-queue script of configuration '" + configuration.getPathName() + "'", e);
				throw ExceptionUtils.wrapAsUnchecked(e);
			} 
			// Pre-queue script results: false rejects; an Integer other than 200 rejects with that
			// code; a String not starting with "200:" rejects with that text. Any other result,
			// including null, true, 200 or "200:...", lets the request continue.
			if (preQueueResult instanceof Boolean) {
				boolean preQueue = (Boolean) preQueueResult;
				if (!preQueue) {
					logger.warn("Build request for '{}' is ignored as pre-queue script evaluates to false.", configuration.getPathName());
					return new RequestResult(null, false, "Build request is ignored pre-queue script evaluates to false.");
				}
			} else if (preQueueResult instanceof Integer && (Integer)preQueueResult != 200) {
				logger.warn("Build request for '{}' is ignored as pre-queue script returns http error code {}",
						configuration.getPathName(), preQueueResult);
				return new RequestResult(null, false, preQueueResult.toString());
			} else if (preQueueResult instanceof String && !preQueueResult.toString().startsWith("200:")) {
				logger.warn("Build request for '{}' is ignored as pre-queue script returns http error {}",
						configuration.getPathName(), preQueueResult.toString());
				return new RequestResult(null, false, preQueueResult.toString());
			} 
			
			// Requests already carrying a branch skip this and only record the branch name on the
			// build.
			if (request.getShortBranch() == null) {
				ArrayList<ShortBranch> shortBranches = null;
				Set<String> processedRepoNames = new HashSet<>();
				for (Repository<?> each: configuration.getReferencedRepositories()) {
					// skip repositories whose name is already processed
					if (processedRepoNames.contains(each.getName()))
						continue;
					processedRepoNames.add(each.getName());
					Collection<ShortBranch> eachShortBranches = each.getShortBranches();
					// A repository returning null builds no branches; more than one repository
					// returning branches is an error. Repositories sharing a name are inspected
					// once.
					if (eachShortBranches != null) {
						if (shortBranches == null)
							shortBranches = new ArrayList<>(eachShortBranches);
						else
							throw new QuickbuildException("Only one repository can build against multiple branches in a single configuration.");
					}
				}
				
				// Even an empty branch list saves the baseline and returns without queueing the
				// original request.
				if (shortBranches != null) {
					if (shortBranches.isEmpty()) {
						logger.warn("No any short branches to build in configuration {}.", configuration.getPathName());
					} else {
						// Promoting a branch build narrows the list to that build's branch.
						if (promotedFrom != null && promotedFrom.getShortBranch() != null) {
							for (Iterator<ShortBranch> it = shortBranches.iterator(); it.hasNext();) {
								if (!it.next().getName().equals(promotedFrom.getShortBranch()))
									it.remove();
							}
						}

						List<ShortBranch> lastShortBranches = configuration.getShortBranches();
						if (lastShortBranches == null)
							lastShortBranches = new ArrayList<ShortBranch>();
						Map<String, ShortBranch> lastShortBranchesMap = new HashMap<String, ShortBranch>();
						for (ShortBranch each: lastShortBranches) {
							lastShortBranchesMap.put(each.getName(), each);
						}
						
						for (ShortBranch shortBranch: shortBranches) {
							// With changed-only queueing, a branch whose revision equals the one
							// saved last time is skipped. Example: main last saved at r10 and
							// still at r10 is skipped; at r11 it is queued.
							if (configuration.findQueueChangedBranchesOnly()) {
								ShortBranch lastShortBranch = lastShortBranchesMap.get(shortBranch.getName());
								if (lastShortBranch != null && shortBranch.getRevision().equals(lastShortBranch.getRevision())) {
									Context.getLogger().info("Will not queue build request for branch '{}' of configuration '{}' as "
											+ "it does not have new commits since last check.", shortBranch.getName(), configuration.getPathName());
									continue;
								}
							}
							
							Context.getLogger().info("Requesting build of branch {} of configuration '{}'...", shortBranch, configuration.getPathName());
							final User newRequester = requester;
							final boolean newScheduled = scheduled;
							// Each branch gets a new request copying the original's settings and
							// variables, and the branch set on it makes the recursive call queue
							// it directly.
							final BuildRequest newRequest = new BuildRequest();
							newRequest.setConfigurationId(request.getConfigurationId());
							newRequest.setRespectBuildCondition(request.isRespectBuildCondition());
							newRequest.setShortBranch(shortBranch);
							newRequest.getVariables().putAll(request.getVariables());
							newRequest.setPromotionSource(request.getPromotionSource());
							newRequest.getTriggerDependencies().addAll(request.getTriggerDependencies());
							newRequest.setUpstreamConfigurationId(request.getUpstreamConfigurationId());
							newRequest.getUpstreamRequestIds().addAll(request.getUpstreamRequestIds());
							
							// request build of the branch in a separate thread
							Quickbuild.getInstance().getExecutor().submit(new Runnable() {

								// Submitted to the executor, so failures of branch requests are
								// not reported to this caller.
								@Override
								public void run() {
									requestBuild(newRequester, newScheduled, newRequest);
								}
								
							});
						} 
					}
					
					// Saved after queueing so the next changed-only check compares against these
					// revisions.
					configurationManager.saveShortBranches(configuration, shortBranches);
					
					logger.warn("Build requested for configured branches in configuration '{}'", configuration.getPathName());
					return new RequestResult(null, false, "Build requested for configured branches.");
				} 
			} else {
				build.setShortBranch(request.getShortBranch().getName());
			}
		} finally {
			Context.pop();
		}
		
		// Snapshot map used for chain linkage and loop detection without holding the lock.
		Map<String, BuildRequest> id2request = new HashMap<>();
		requestsLock.readLock().lock();
		try {
			for (BuildRequest each: requests)
				id2request.put(each.getId(), each);
		} finally {
			requestsLock.readLock().unlock();
		}
		
		// Only the first id in the upstream set is used for chain linkage.
		BuildRequest upstreamRequest;
		if (!request.getUpstreamRequestIds().isEmpty()) {
			upstreamRequest = id2request.get(request.getUpstreamRequestIds().iterator().next());
		} else {
			upstreamRequest = null;
		}
		
		// A downstream request joins its upstream's chain by inheriting the initial request id. If
		// the chain already includes this configuration, the existing request's id is returned as
		// success instead of queueing.
		if (upstreamRequest != null) {
			request.setInitialRequestId(upstreamRequest.getInitialRequestId());
			BuildRequest loopedRequest = findLoopedRequest(id2request, upstreamRequest, request);
			if (loopedRequest != null) {
				logger.warn("Looped build request for '{}' is found, ignoring.", configuration.getPathName());
				return new RequestResult(loopedRequest.getId(), true, null);
			}
			
			// An identical request already made in this chain gets the new upstream added to its
			// set and its id returned. A cache hit whose request has left the queue still returns
			// the cached id.
			SimpleCacheItem<String> cacheItem;
			synchronized (requestIdCache) {
				cacheItem = requestIdCache.get(new RequestKey(
						request.getInitialRequestId(), request.getConfigurationId(), 
						request.getShortBranch()!=null?request.getShortBranch().getName():null, 
						request.getVariables()));
			}
			
			if (cacheItem != null) {
				BuildRequest identicalRequest = id2request.get(cacheItem.getData());
				if (identicalRequest != null) {
					synchronized (identicalRequest) {
						identicalRequest.getUpstreamRequestIds().add(upstreamRequest.getId());
					}
					processImmediately();
				}
				
				logger.warn("An identical build request for '{}' in same trigger chain already exists, ignoring",  configuration.getPathName());
				return new RequestResult(cacheItem.getData());
			} else {
				request.setId(UUID.randomUUID().toString());
			}
		} else {
			// A top-level request starts its own chain, so its initial id is its own id.
			request.setId(UUID.randomUUID().toString());
			request.setInitialRequestId(request.getId());
		}	
		
		// For a plain top-level request that is already due, a waiting request with the same
		// branch, configuration, requester and variables, and no promotion or upstream links,
		// causes this one to be ignored.
		if (request.getRequestDate().before(now) && request.getPromotionSource() == null && request.getUpstreamRequestIds().isEmpty()) {
			for (BuildRequest each: copyOfRequests()) {
				if (each.getRequestDate().before(now) && (each.getStatus() == BuildRequest.Status.WAITING_PROCESS || each.getStatus() == BuildRequest.Status.WAITING_NODE)
						&& each.getPromotionSource() == null && ObjectUtils.equals(each.getShortBranch(), request.getShortBranch()) 
						&& each.getConfigurationId().equals(request.getConfigurationId()) 
						&& ObjectUtils.equals(each.getRequesterId(), request.getRequesterId()) 
						&& each.getVariables().equals(request.getVariables())) {
					// An equal request that still has upstream links is not a duplicate for this
					// purpose.
					boolean noUpstreamRequests;
					synchronized (each) {
						noUpstreamRequests = each.getUpstreamRequestIds().isEmpty();
					}
					if (noUpstreamRequests) {
						logger.warn("Build request for '{}' is ignored as there is an identical request in queue.", configuration.getPathName());
						return new RequestResult(null, false, "Build request is ignored as there is an identical request in queue.");
					}
				}
			}
		}

		// Walks past every request with higher priority, and past equal-priority requests not
		// dated later. Example: queue priorities [10, 5, 5] and a new 5 dated after both gives
		// index 3, while a new 7 gives index 1.
		requestsLock.writeLock().lock();
		try {
			int index = 0;
			for (BuildRequest each: requests) {
				if (build.getRequest().getPriority() > each.getPriority()) {
					break;
				} else if (build.getRequest().getPriority() < each.getPriority()) {
					index++;
				} else if (build.getRequest().getRequestDate().before(each.getRequestDate())) {
					break;
				} else {
					index++;
				}
			}
			requests.add(index, request);
			timeWhenBuildRequestsChanged = System.currentTimeMillis();
		} finally {
			requestsLock.writeLock().unlock();
		}

		metricsManager.buildRequestSubmitted();
		
		// An item with no data means accepted but not built yet, so getBuildId returns null rather
		// than the too-old error.
		synchronized (buildIdCache) {
			buildIdCache.put(request.getId(), new SimpleCacheItem<Object>(null));
		}
		
		// Wakes the dispatcher so a due request is considered at once.
		processImmediately();
		
		// The key is recorded after queueing so later identical downstream requests in the same
		// chain find this id.
		synchronized (requestIdCache) {
			requestIdCache.put(new RequestKey(
					request.getInitialRequestId(), request.getConfigurationId(), 
					request.getShortBranch()!=null?request.getShortBranch().getName():null, 
					request.getVariables()), new SimpleCacheItem<String>(request.getId()));
		}
		
		activityDates.put(request.getConfigurationId(), new Date());
		
		return new RequestResult(request.getId());
	}
	
	/**
	 * Finds looped build request in upstream hierarchies of current request. 
	 * <p>
	 * We determine if there is a loop by comparing the initial request id of
	 * upstream request with initial request id of target request so that we can
	 * eliminate both self loop and other kind of loops.   
	 * <p>
	 * 
	 * @param id2request
	 * 			map of all currently waiting requests
	 * @param current
	 * 			current request being traced when searching for looped request
	 * @param target
	 * 			target request being checked for loop
	 * @return
	 * 			looped request, or <tt>null</tt> if no loops found
	 */
	private BuildRequest findLoopedRequest(Map<String, BuildRequest> id2request, BuildRequest current, BuildRequest target) {
		// Example: request A starts chain I, and A triggers B, which inherits I. A new request for
		// A from B's build also carries I, so walking up from B reaches A with the same initial id
		// and configuration and returns A. Upstream ids are copied under the monitor so no lock is
		// held during recursion.
		if (current.getInitialRequestId().equals(target.getInitialRequestId()) 
				&& current.getConfigurationId().equals(target.getConfigurationId())) {
			return current;
		} else {
			Set<String> upstreamRequestIds;
			synchronized(current) {
				upstreamRequestIds = new HashSet<>(current.getUpstreamRequestIds());
			}
			for (String upstreamId: upstreamRequestIds) {
				BuildRequest upstream = id2request.get(upstreamId);
				if (upstream != null) {
					BuildRequest looped = findLoopedRequest(id2request, upstream, target);
					if (looped != null)
						return looped;
				}
			}
			return null;
		}
	}
	
	/**
	 * Replaces any scheduled task for the configuration with a new one when it is enabled and its
	 * schedule is neither NoSchedule nor paused. Errors are logged rather than thrown, so one bad
	 * schedule does not stop scheduleAll.
	 */
	private void schedule(final Configuration configuration) {
		synchronized (scheduledTasks) {
			// Unscheduling comes first, so disabling or pausing leaves the configuration with no
			// task.
			String taskId = scheduledTasks.remove(configuration.getId());
			if (taskId != null) {
				logger.debug("Unscheduling configuration '" + configuration + "'...");
				taskScheduler.unschedule(taskId);
			}
			// The configuration is pushed so findSchedule can evaluate against it.
			Context.push(configuration);
			try {
				final Schedule schedule = configuration.findSchedule();
				if (!configuration.isDisabled() && !(schedule instanceof NoSchedule) 
						&& !schedule.isPaused()) {
					logger.debug("Scheduling configuration '" + configuration + "'...");
					// The task captures the schedule found now; later changes need scheduleChanged
					// to take effect.
					taskId = taskScheduler.schedule(new SchedulableTask() {
		
						@Override
						public void execute() {
							// The scheduler thread only hands off; the random delay and the
							// request run on the executor.
							Quickbuild.getInstance().getExecutor().execute(new Runnable() {
								@Override
								public void run() {								
									logger.debug("Scheduled time reaches for configuration '" + configuration + "', checking for schedule random setting...");
									
									// Scheduled requests respect the build condition, have no
									// requester and are audited when the configuration asks for
									// it.
									BuildRequest request = new BuildRequest();
									request.setConfigurationId(configuration.getId());
									request.setRespectBuildCondition(true);
									
									// The delay is picked uniformly from 0 to range-1 seconds.
									// Example: a range of 60 waits 0 to 59 seconds before
									// requesting.
									if (schedule.getRandomRange() != 0) {
										long secondsToSleep = RandomUtils.nextInt(schedule.getRandomRange()); 
										logger.debug("Sleep for '" + secondsToSleep + "' seconds before triggering configuration '" + configuration + "...");
										try {
											Thread.sleep(secondsToSleep*1000L);
										} catch (InterruptedException e1) {
										}
									}

									logger.debug("Requesting build for configuration '" + configuration + "'...");
									try {
										// Errors, including rejections thrown by requestBuild, are
										// logged and the schedule stays in place.
										requestBuild(null, true, request, true);
									} catch (Exception e1) {
										logger.error("Error requesting build of configuration '" + configuration + "'", e1);
									}
								}
							});
						}
		
						@Override
						public Schedule getSchedule() {
							return schedule;
						}
					});
					scheduledTasks.put(configuration.getId(), taskId);
				}
			} catch (Exception e) {
				logger.error("Error scheduling configuration: " + configuration, e);
			} finally {
				Context.pop();
			}
		}
	}

	/**
	 * Reschedules the configuration, then recurses into children whose schedule or disabled flag
	 * is null and so may follow this one. Children are built from a few columns with the parent
	 * linked, not loaded as full entities.
	 */
	@Override
	public void scheduleChanged(Configuration configuration) {
		schedule(configuration);
		List<Configuration> children = new ArrayList<>();
		Session session = SessionManager.openSession();
		try {
			// Reads only the columns scheduling needs, for direct children of this configuration.
			Query query = session.createQuery("select id, name, schedule, disabled, variables from Configuration where parent.id=:id");
			query.setParameter("id", configuration.getId());
			for (Object[] row: (List<Object[]>)query.list()) {
				Configuration child = new Configuration();
				child.setId((Long) row[0]);
				child.setName((String) row[1]);
				child.setSchedule((Schedule) row[2]);
				child.setDisabled((Boolean) row[3]);
				child.setVariables((ArrayList<Variable>) row[4]);
				child.setParent(configuration);
				
				// Children with their own schedule and disabled flag keep their current tasks.
				if (child.getSchedule() == null || child.getDisabled() == null)
					children.add(child);
			}
		} finally {
			SessionManager.closeSession();
		}
		for (Configuration child: children)
			scheduleChanged(child);
	}

	/**
	 * Schedules every configuration from a single lightweight query, linking parents within the
	 * loaded set so inherited schedules resolve without further loads.
	 */
	@Override
	public void scheduleAll() {
		Map<Long, Configuration> configurations = new HashMap<>();
		
		Session session = SessionManager.openSession();
		try {
			Query query = session.createQuery("select id, name, schedule, disabled, variables, auditBuildRequest, parent.id from Configuration");
			for (Object[] row: (List<Object[]>)query.list()) {
				Configuration each = new Configuration();
				each.setId((Long) row[0]);
				each.setName((String) row[1]);
				each.setSchedule((Schedule) row[2]);
				each.setDisabled((Boolean) row[3]);
				each.setVariables((ArrayList<Variable>) row[4]);
				each.setAuditBuildRequest((Boolean) row[5]);
				// The parent starts as an object with only its id, and is replaced below by the
				// loaded instance with that id.
				if (row[6] != null) {
					each.setParent(new Configuration());
					each.getParent().setId((Long) row[6]);
				}
				configurations.put(each.getId(), each);
			}
			
			// A parent id absent from the result would leave the parent null.
			for (Configuration each: configurations.values()) {
				if (each.getParent() != null)
					each.setParent(configurations.get(each.getParent().getId()));
			}
		} finally {
			SessionManager.closeSession();
		}
		
		// Scheduling starts after the session is closed.
		for (Configuration each: configurations.values())
			schedule(each);
	}

	@Override
	public boolean isStarted() {
		return thread != null;
	}

	/**
	 * Returns the build id of a request, or null while it is pending. With a node address and a
	 * queued request, the node is also registered so notifyBuildId can push the id later.
	 * Otherwise the cache decides: a Long is the id, a String is rethrown as an error, and no
	 * entry means the request has expired from the cache.
	 */
	@Override
	public Long getBuildId(String requestId, String nodeAddress) {
		if (nodeAddress != null) {
			/*
			 * Add the node to the waiting node list so that it can get notified with build id later. Do a check 
			 * here on build id for two purposes: 1) if build id is not null, we do not need to add node to the 
			 * waiting list; 2) more importantly, we need prevent the case where build id is updated after we 
			 * get build id as it possible to cause the node misses getting the notification.
			 */
			for (BuildRequest request: copyOfRequests()) {
				if (request.getId().equals(requestId)) {
					synchronized (request) {
						Long buildId = request.getBuild().getId();
						if (buildId == null)
							request.getWaitingNodes().add(nodeAddress);
						return buildId;
					}
				}
			}
		}
		// Also reached for a queued request when no node address is given, and for a node address
		// whose request has already left the queue.
		SimpleCacheItem<Object> cacheItem;
		synchronized (buildIdCache) {
			cacheItem = buildIdCache.get(requestId);
		}
		if (cacheItem != null) {
			Object buildId = cacheItem.getData();
			// The item is written by requestBuild before the build exists.
			if (buildId == null) {
				return null;
			} else if (buildId instanceof Long) {
				return (Long) buildId;
			} else {
				// The text is a cancellation or allocation error stored for this request id.
				throw new QuickbuildException(buildId.toString());
			}
		} else {
			// Entries expire after CACHE_DAYS days.
			throw new QuickbuildException("Build is too old to be requested.");
		}
	}

	@Override
	public SimpleCacheItem<Object> getBuildIdCacheItem(String requestId) {
		SimpleCacheItem<Object> item;
		synchronized (buildIdCache) {
			item = buildIdCache.get(requestId);
		}
		return item;
	}

	/**
	 * Returns a clone of a live build, or null when it is not live or has already finished.
	 */
	@Override
	public Build getBuild(Long buildId) {
		Build build = builds.get(buildId);
		if (build != null) {
			synchronized (build.getRequest()) {
				if (build.isFinished())
					return null;
				else
					return build.clone();
			}
		} else {
			return null;
		}
	}
	
	@Override
	public Long getRequesterId(Long buildId) {
		Build build = builds.get(buildId);
		if (build != null) {
			synchronized (build.getRequest()) {
				if (build.isFinished())
					return null;
				else
					return build.getRequest().getRequesterId();
			}
		} else {
			return null;
		}
	}

	/**
	 * Applies new variable snapshots to a live build and refreshes masked copies, using the same
	 * procedure as process and run. Builds not in the live map are ignored.
	 */
	@Override
	public void updateBuildVariables(Long buildId, Collection<VariableWrapper> variables) {
		Build build = builds.get(buildId);
		if (build != null) {
			synchronized (build.getRequest()) {
				for (VariableWrapper var: variables) {
					build.getSecretAwareVariableValues().put(var.getName(), new SecretAwareString(var.getSnapshot(), null));
				}
				for (Map.Entry<String, SecretAwareString> entry: build.getSecretAwareVariableValues().entrySet()) {
					if (entry.getValue().getString() != null) {
						String masked = build.obfuscateSecrets(entry.getValue().getString());
						if (!entry.getValue().getString().equals(masked))
							entry.getValue().setMasked(masked);
					}
				}
			}
		}
	}
	
	@Override
	public void updateBuildDescription(Long buildId, String buildDescription) {
		Build build = builds.get(buildId);
		if (build != null) {
			synchronized (build.getRequest()) {
				build.setDescription(buildDescription);
			}
		}
	}

	/**
	 * Cancels every request: waiting or unworked ones are removed and resolve to a cancellation
	 * message, while running ones are cancelled in place. Waiting nodes are notified after the
	 * lock is released.
	 */
	@Override
	public void cancelAllRequests() {
		List<BuildRequest> requestsToCancel = new ArrayList<>();
		requestsLock.writeLock().lock();
		try {
			for (Iterator<BuildRequest> it = requests.iterator(); it.hasNext();) {
				BuildRequest request = it.next();
				synchronized (request) {
					if (request.getStatus() == BuildRequest.Status.WAITING_PROCESS 
							|| request.getStatus() == BuildRequest.Status.WAITING_NODE 
							|| request.getThread() == null) {
						it.remove();
						requestsToCancel.add(request);
						String errorMessage = "Build request is cancelled.";
						synchronized (buildIdCache) {
							buildIdCache.put(request.getId(), new SimpleCacheItem<Object>(errorMessage));
						}
					} else {
						request.cancel();
						if (Context.getUser() != null)
							request.setCancellerId(Context.getUser().getId());
					}
				}
			}
		} finally {
			requestsLock.writeLock().unlock();
		}
		// Notifications go out only for removed requests; cancelled running ones are reported by
		// their worker.
		for (BuildRequest request: requestsToCancel) {
			notifyBuildId(request, "Build request is cancelled.");
		}
	}

	/**
	 * Cancels the request still holding the build. Otherwise, when no queued request has it, a
	 * stored build still marked running is closed out as cancelled by the current user, and its
	 * running step runtimes are also marked cancelled.
	 */
	@Override
	public void stopBuild(Long buildId) {
		for (BuildRequest request: copyOfRequests()) {
			if (buildId.equals(request.getBuild().getId())) {
				synchronized (request) {
					if (Context.getUser() != null)
						request.setCancellerId(Context.getUser().getId());
					request.cancel();
				}
				
				return;
			}
		}
		
		// Reached only when no queued request has this build.
		Build build = buildManager.load(buildId);
		if (build.isRunning()) {
			build.setStatus(Build.Status.CANCELLED);
			build.setDuration(new Date().getTime() - build.getBeginDate().getTime());
			build.setCanceller(Context.getUser());
			for (StepRuntime runtime: build.getStepRuntimes().values()) {
				if (runtime.getStatus() == StepRuntime.Status.RUNNING)
					runtime.setStatus(StepRuntime.Status.CANCELLED);
			}
			buildManager.save(build);
		}
	}

	/*
	 * Removes expired entries from the request id and build id caches.
	 */
	@Override
	public void execute() {
		// An item is dropped once its timestamp is older than now minus CACHE_DAYS days. Example:
		// at the midnight run, items stamped more than three days earlier go.
		synchronized (requestIdCache) {
			for (Iterator<Map.Entry<RequestKey, SimpleCacheItem<String>>> 
					it = requestIdCache.entrySet().iterator(); it.hasNext();) {
				Map.Entry<RequestKey, SimpleCacheItem<String>> entry = it.next();
				if (entry.getValue().getTimestamp().before(DateUtils.addDays(new Date(), -CACHE_DAYS))) {
					it.remove();
				}
			}
		}
		
		synchronized (buildIdCache) {
			for (Iterator<Map.Entry<String, SimpleCacheItem<Object>>> 
					it = buildIdCache.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, SimpleCacheItem<Object>> entry = it.next();
				if (entry.getValue().getTimestamp().before(DateUtils.addDays(new Date(), -CACHE_DAYS))) {
					it.remove();
				}
			}
		}
	}

	/*
	 * Clean up caches every day at midnight
	 */
	@Override
	public Schedule getSchedule() {
		CronSchedule schedule = new CronSchedule();
		// Fields run seconds, minutes, hours, day of month, month, day of week; all zero time
		// fields with wildcards fire every day at 00:00:00.
		schedule.setExpression("0 0 0 * * ?");
		return schedule;
	}

	/**
	 * The one-day fallback for configurations with no recorded activity since startup is a fixed
	 * time, not derived from stored data.
	 */
	@Override
	public Date getActivityDate(Long configurationId) {
		Date activityDate = activityDates.get(configurationId);
		if (activityDate != null) {
			return activityDate;
		} else {
			return new Date(System.currentTimeMillis()-TimeUtils.DAY);
		}
	}

	/*
	 * Clean up the scheduled task and activity date of the removed configuration.
	 */
	@Override
	public void configurationRemoved(Long configurationId) {
		activityDates.remove(configurationId);
		synchronized (scheduledTasks) {
			String taskId = scheduledTasks.remove(configurationId);
			if (taskId != null)
				taskScheduler.unschedule(taskId);
		}
	}
	
	/**
	 * Pushes a build id or error text to every node registered for this request. The set is copied
	 * under the monitor and the remote calls made outside it, and one node's failure is logged
	 * without stopping the others.
	 */
	private void notifyBuildId(BuildRequest request, Object buildId) {
		Set<String> waitingNodes;
		synchronized (request) {
			waitingNodes = new HashSet<>(request.getWaitingNodes());
		}
		// Nodes that disconnected are skipped.
		for (String nodeAddress: waitingNodes) {
			try {
				GridNode node = Grid.instance.getNode(nodeAddress);
				if (node != null)
					node.getNodeService().cacheBuildId(request.getId(), buildId);
			} catch (Exception e) {
				logger.warn("Error caching build id on node '" + nodeAddress + ".", e);
			}
		}
	}
	
	/**
	 * Same pattern as notifyBuildId, for build status: id, status and node list are read together
	 * under the request monitor.
	 */
	private void notifyBuildStatus(Build build) {
		List<String> waitingNodes;
		Long buildId;
		Build.Status buildStatus;
		synchronized (build.getRequest()) {
			waitingNodes = new ArrayList<>(build.getWaitingNodes());
			buildId = build.getId();
			buildStatus = build.getStatus();
		}
		for (String nodeAddress: waitingNodes) {
			try {
				GridNode node = Grid.instance.getNode(nodeAddress);
				if (node != null)
					node.getNodeService().cacheBuildStatus(buildId, buildStatus);
			} catch (Exception e) {
				logger.warn("Error caching build status on node '" + nodeAddress + ".", e);
			}
		}
	}
	
	/**
	 * Called when a step of a running build wants a node. A master step, or a step without
	 * ParentNodeMatcher, is reset to WAITING and the dispatcher woken. The call then polls every
	 * 50 ms until the step has a node or an error. A non-master step with ParentNodeMatcher takes
	 * its parent's node immediately.
	 */
	@Override
	public ResourceAllocation allocateResource(Long buildId, Map<String, VariableWrapper> vars, StepPath stepPath) {
		Build build = null;
		for (BuildRequest request: copyOfRequests()) {
			if (buildId.equals(request.getBuild().getId())) {
				build = request.getBuild();
				synchronized (request) {
					Step step = build.getStep(stepPath);
					Validate.notNull(step);

					// The caller's variables are stored on the step and returned with the
					// allocation.
					step.setVariableWrappers(vars);

					// only non-master steps with ParentNodeMatcher reuse the parent node
					if (step.isMaster() || !(step.getNodeMatcher() instanceof ParentNodeMatcher)) {
						// Clearing the launch token lets the dispatcher start a fresh cloud launch
						// if one is needed.
						step.clearNode();
						step.setNodeLaunchToken(null);
						/*
						 * the step will be dequeued during next round of the request engine thread
						 */
						step.setStatus(StepRuntime.Status.WAITING);
						CacheManager.instance.buildActive(build);
						processImmediately();
						break;
					} else {
						// Pushed for any code that reads the current build while the parent node
						// is assigned.
						Context.push(build);
						try {
							// The parent's node is reused without resource or workspace checks.
							GridNode parentNode = step.getParent().getNode();
							parentNode.increaseUsedCount();
							step.setNode(parentNode);
							step.setBeginTime(System.currentTimeMillis());
							step.setStatus(StepRuntime.Status.RUNNING);
							step.setWaitReasons(null);
							CacheManager.instance.buildActive(build);
							
							Token token = CacheManager.instance.getTokenByAddress(parentNode.getAddress());
							if (token != null) {
								String useReason = String.format("Run step (configuration: %s, build: %s, step: %s)", 
										build.getConfiguration().getPathName(), build.getVersion(), stepPath);
								token.setLastUsedDate(new Date());
								token.setLastUsedReason(useReason);
							}
							// Returns the step's current resource map; no reservation is taken for
							// a reused parent node.
							return new ResourceAllocation(parentNode, step.getResources(), 
									step.getVariableWrappers());
						} finally {
							Context.pop();
						}
					}
				}
			}
		}
		
		// A build id not found among queued requests is refused.
		if (build == null) {
			throw new QuickbuildException("Can not allocate resource as build is not being processed.");
		} else {
			// Polling has no time limit; it ends when the dispatcher assigns a node or fails the
			// step, or when the thread is interrupted.
			while (true) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// Interruption becomes an unchecked exception, so a cancelled build stops
					// waiting.
					throw new RuntimeException(e);
				}
				synchronized (build.getRequest()) {
					Step step = build.getStep(stepPath);
					Validate.notNull(step);
					// An error set during allocation is rethrown to the step.
					if (step.getErrorMessage() != null) {
						throw new QuickbuildException(step.getErrorMessage());
					} else if (step.getNode() != null) {
						Token token = CacheManager.instance.getTokenByAddress(step.getNode().getAddress());
						if (token != null) {
							String useReason = String.format("Run step (configuration: %s, build: %s, step: %s)", 
									build.getConfiguration().getPathName(), build.getVersion(), stepPath);
							token.setLastUsedDate(new Date());
							token.setLastUsedReason(useReason);
						}
						return new ResourceAllocation(step.getNode(), step.getResources(), 
								step.getVariableWrappers());
					}
				}
			}
		}
	}
	
	/**
	 * Stores a step's runtime reported from a node. Finished statuses update the node's last job
	 * date, which the idle check measures from. The dispatcher is woken because the next round
	 * recomputes resources from running steps only.
	 */
	@Override
	public void stepUpdated(Long buildId, StepPath stepPath, StepRuntime runtime) {
		for (BuildRequest request: copyOfRequests()) {
			Build build = request.getBuild();
			if (buildId.equals(build.getId())) {
				synchronized (request) {
					build.getStepRuntimes().put(stepPath.toString(), runtime);
					// These four statuses count as finished for the idle-time clock.
					if (runtime.getStatus() == StepRuntime.Status.FAILED 
							|| runtime.getStatus() == StepRuntime.Status.SUCCESSFUL
							|| runtime.getStatus() == StepRuntime.Status.CANCELLED
							|| runtime.getStatus() == StepRuntime.Status.TIMEOUT) {
						GridNode node = Grid.instance.getNode(runtime.getNodeAddress());
						if (node != null)
							node.setLastJobDate(new Date());
					}
					CacheManager.instance.buildActive(build);
					processImmediately();
				}
				break;
			}
		}
	}

	/**
	 * Records a skipped step as IDLE so status views do not show it as pending.
	 */
	@Override
	public void stepSkipped(Long buildId, StepPath stepPath) {
		for (BuildRequest request: copyOfRequests()) {
			Build build = request.getBuild();
			if (buildId.equals(build.getId())) {
				synchronized (request) {
					StepRuntime runtime = new StepRuntime();
					runtime.setStatus(StepRuntime.Status.IDLE);
					
					build.getStepRuntimes().put(stepPath.toString(), runtime);

					CacheManager.instance.buildActive(build);
				}
				break;
			}
		}
	}
	
	/**
	 * Returns the status of a queued build, registering the node for a later push while the build
	 * is unfinished. Builds no longer queued are answered from storage.
	 */
	@Override
	public Build.Status getBuildStatus(Long buildId, String nodeAddress) {
		for (BuildRequest request: copyOfRequests()) {
			if (buildId.equals(request.getBuild().getId())) {
				synchronized (request) {
					if (!request.getBuild().isFinished()) {
						if (nodeAddress != null) 
							request.getBuild().getWaitingNodes().add(nodeAddress);
					} 
					return request.getBuild().getStatus();
				}
			}
		}
		
		return BuildManager.instance.getStatus(buildId);
	}

	/**
	 * Lists queued promotions as clones attached to a fresh request that carries only the request
	 * id.
	 */
	@Override
	public List<Build> getPromotions() {
		List<Build> builds = new ArrayList<>();
		for (BuildRequest request: copyOfRequests()) {
			if (request.getBuild().getPromotedFrom() != null) {
				synchronized (request) {
					Build buildClone = request.getBuild().clone();
					buildClone.setRequest(new BuildRequest());
					buildClone.getRequest().setId(request.getId());
					builds.add(buildClone);
				}
			}
		}
		return builds;
	}

	/**
	 * Wait reasons recorded by the dispatcher, or null when the request or step is not found.
	 */
	@Override
	public Map<String, List<String>> getWaitReasons(String requestId, String stepPath) {
		for (BuildRequest request: copyOfRequests()) {
			if (requestId.equals(request.getId())) {
				synchronized (request) {
					Step step = request.getBuild().getStep(stepPath);
					if (step != null)
						return step.getWaitReasons();
				}
			}
		}
		return null;
	}

	@Override
	public Map<String, List<String>> getWaitReasons(Long buildId, String stepPath) {
		for (BuildRequest request: copyOfRequests()) {
			if (buildId.equals(request.getBuild().getId())) {
				synchronized (request) {
					Step step = request.getBuild().getStep(stepPath);
					if (step != null)
						return step.getWaitReasons();
				}
			}
		}
		return null;
	}

	/**
	 * On an agent the list comes from the server in serialized form. On the server, running steps
	 * on the given node are collected with cloned runtimes and their request and build ids.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<RunningStepInfo> getRunningSteps(String nodeAddress) {
		if (Bootstrap.isAgent()) {
			return (List<RunningStepInfo>) SerializationHelper.deserialize(Quickbuild.getServerService().getRunningSteps(nodeAddress));
		} else {
			List<RunningStepInfo> runningSteps = new ArrayList<>();
			for (BuildRequest request: copyOfRequests()) {
				synchronized (request) {
					for (Step step: request.getBuild().getSteps()) {
						if (nodeAddress.equals(step.getNodeAddress()) && step.isRunning()) {
							RunningStepInfo stepInfo = new RunningStepInfo();
							stepInfo.setBuildId(request.getBuild().getId());
							stepInfo.setConfigurationId(request.getConfigurationId());
							stepInfo.setRequestId(request.getId());
							stepInfo.setStepPath(step.getPath().toString());
							stepInfo.setStepRuntime(step.getRuntime().clone());
							runningSteps.add(stepInfo);
						}
					}
				}
			}
			return runningSteps;
		}
	}

	/**
	 * Stops launched agents idle too long and terminates launched nodes whose tokens no longer
	 * match a connected agent. Nodes with running steps are left alone in both passes.
	 */
	@Override
	public void terminateIdleBuildAgents() {
		// terminate launched idle nodes
		List<GridNode> agentsToStop = new ArrayList<>();
		List<GridNode> activeBuildAgents = agentManager.getBuildAgents();
		// Collects node addresses of running steps across all queued builds.
		Set<String> nodeAddressesInUse = new HashSet<String>();
		requestsLock.readLock().lock();
		try {
			for (BuildRequest request: requests) {
				synchronized (request) {
					for (StepRuntime runtime: request.getBuild().getStepRuntimes().values()) {
						if (runtime.getStatus() == StepRuntime.Status.RUNNING)
							nodeAddressesInUse.add(runtime.getNodeAddress());
					}
				}
			}
		} finally {
			requestsLock.readLock().unlock();
		}
		long now = System.currentTimeMillis();
		for (GridNode buildAgent: activeBuildAgents) {
			// Only cloud-launched agents are considered. Idle time is whole minutes by integer
			// division: 45 minutes against a 30-minute limit stops the agent, while 30 minutes 59
			// seconds counts as 30 and does not.
			if (buildAgent.getCloudProfile() != null && buildAgent.getLaunchId() != null
					&& !nodeAddressesInUse.contains(buildAgent.getAddress())) {
				try {
					if ((now - buildAgent.getLastJobDate().getTime()) / 60000 >
						buildAgent.getCloudProfile().getIdleTimeToTerminate()) {
						logger.info("Stopping idle launched node (address: {}, launch id: {})...", 
								buildAgent.getAddress(), buildAgent.getLaunchId());
						buildAgent.setStopping(true);
						agentsToStop.add(buildAgent);
					}
				} catch (Exception e) {
					logger.error("Error stopping idle on-demand nodes.", e);
				}
			}
		}
		// Stop calls happen after the scan, outside the per-agent try.
		for (GridNode agent: agentsToStop) {
			agent.getNodeService().stop();
		}
		
		// Tokens of connected agents are excluded from termination below.
		Set<String> activeTokens = new HashSet<String>();
		for (GridNode each: activeBuildAgents)
			activeTokens.add(each.getToken());
		for (Token token: CacheManager.instance.getTokens()) {
			// A launched token whose host name has changed from the value set at launch, with no
			// connected agent and no running step, has its node terminated and the token deleted.
			// If the profile is gone from the cache, nothing is done.
			if (token.getCloudProfile() != null && token.getNodeLaunchId() != null 
					&& !token.getHostName().equals("<Unknown>") && !activeTokens.contains(token.getValue())
					&& !nodeAddressesInUse.contains(token.getAddress())) {
				try {
					logger.info("Terminating inactive launched node (address: {}, launch id: {})...", 
							token.getAddress(), token.getNodeLaunchId());
					CloudProfile cloudProfile = CacheManager.instance.getCloudProfile(
							token.getCloudProfile().getId());
					if (cloudProfile != null) {
						cloudProfile.getNodeLauncher().terminateNode(token.getNodeLaunchId());
						TokenManager.instance.delete(TokenManager.instance.load(token.getId()));
					}
				} catch (Exception e) {
					logger.error("Error terminating idle launched nodes.", e);
				}
			}
		}
	}
	
	/**
	 * Claims a report name for a live build: true the first time, false for a repeated name or a
	 * non-live build. Example: claiming "coverage" twice returns true, then false.
	 */
	@Override
	public boolean checkReport(Long buildId, String reportName) {
		Build build = builds.get(buildId);
		if (build != null) {
			synchronized (build.getRequest()) {
				if (build.getReports().containsKey(reportName))
					return false;
				else {
					build.getReports().put(reportName, new Object());
					return true;
				}
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Changes the date of the matching request; a date in the future keeps it in WAITING_PROCESS
	 * until a dispatcher round runs after that time.
	 */
	@Override
	public void updateBuildRequestDate(String requestId, Date requestDate) {
		requestsLock.readLock().lock();
		try {
			for (BuildRequest request: requests) {
				if (request.getId().equals(requestId)) {
					request.setRequestDate(requestDate);
				}
			}
		} finally {
			requestsLock.readLock().unlock();
		}
	}

}

/*
 * Treats a chosen set of dependency builds as a repository revision and copies selected files from
 * those builds into the workspace at checkout. The configured resolver picks one build per
 * configuration path, and getHeadRevision returns its result. For each build, checkoutByRevision
 * can wait for the build to finish, then calls downloadDependencies and may fail the checkout
 * based on the final status. getChangesBetween turns differences in build ids into changesets. The
 * server field switches every step between REST calls to another server and local managers. The
 * configurationIds cache is filled lazily, and the migrate methods rewrite stored XML from older
 * layouts.
 */
package com.welremex.quickbuild.dependency;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ConfigurationPaths;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.NodeService;
import com.welremex.quickbuild.grid.ServerService;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Build.Status;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.rest.RestModule;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ArtifactStorage;
import com.welremex.quickbuild.setting.repository.usermapping.UserMapping;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.ServletUtils;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.apache.wicket.util.io.IOUtils;
import org.dom4j.Element;

@Editable(name="QuickBuild")
@ScriptApi("QuickBuild repository can be used to retrieve artifacts from another "
		+ "configuration and is normally used to handle build dependencies.")
public class QuickbuildRepository extends Repository<DependencyRevision> {

	private static final long serialVersionUID = 1L;

	/**
	 * When null, every configuration is looked up on this server. When set, id lookups, status
	 * polling, change detection and file downloads all go through its URL, user name and password.
	 */
	private DependencyServer server;
	
	/**
	 * Supplies the configuration paths. Each path yields one DependencyInfo in a resolved
	 * revision.
	 */
	private ConfigurationProvider configurationProvider;
	
	/**
	 * Chooses which build of each configuration to use. getHeadRevision returns whatever it
	 * resolves.
	 */
	private DependencyResolver dependencyResolver;
	
	/**
	 * Used on both paths. For a remote server it is sent as a query parameter. Locally it switches
	 * from artifact storage to a transfer out of the server node's external artifact directory.
	 */
	private boolean useExternalArtifacts;
	
	/**
	 * Only takes effect for local dependencies in getChangesBetween. Remote dependencies always
	 * get a single synthetic changeset.
	 */
	private boolean useUpstreamChanges;
	
	/**
	 * During checkout, each entry is applied once to every dependency build in the revision, in
	 * list order.
	 */
	private List<FileRetrieval> retrievals = new ArrayList<>();

	// not serialized on purpose
	private transient Map<String, Long> configurationIds;
	
    @Override
    public int getQuietPeriod() {
        return super.getQuietPeriod();
    }

    @Override
    public UserMapping getUserMapping() {
        return super.getUserMapping();
    }
    
    @Editable(order=100, description="Check this if you want to retrieve files from another server. " +
    		"Configuration specified below will be considered to reside on the specified server if this option is checked.")
    @ScriptApi("Get the QuickBuild server from where to retrieve files. Null means current server.")
    public DependencyServer getServer() {
    	return server;
    }

    public void setServer(DependencyServer server) {
    	this.server = server;
    }
    
    @Editable(order=200, name="Configurations", description="Specify the dependency configurations "
    		+ "to retrieve files from. Multiple configurations should be separated by comma or new line "
    		+ "character. For example, <b>root/project1/componentA, root/project1/componentB</b>.")
    @ConfigurationPaths
    @NotNull
    public ConfigurationProvider getConfigurationProvider() {
    	return configurationProvider;
    }
    
    public void setConfigurationProvider(ConfigurationProvider configurationProvider) {
    	this.configurationProvider = configurationProvider;
    }
    
    /**
     * Resolvers iterate this list, so its order becomes the order of entries in the resolved
     * revision.
     */
    public List<String> getConfigurationPathList() {
    	return getConfigurationProvider().getConfigurations();
    }
    
    @Editable(order=500, name="Build", description="Specify the build from which to retrieve files. "
    		+ "Note that if <i>latest finished build</i> is selected, builds using this dependency "
    		+ "will not be considered failed even if this build is failed.")
    @NotNull
    @ScriptApi("Get dependency resolver")
    public DependencyResolver getDependencyResolver() {
    	return dependencyResolver;
    }
    
    public void setDependencyResolver(DependencyResolver dependencyResolver) {
    	this.dependencyResolver = dependencyResolver;
    }
    
	@Editable(order=520, description="If enabled, changes of this repository will be calculated as "
			+ "changesets of dependency build")
	public boolean isUseUpstreamChanges() {
		return useUpstreamChanges;
	}

	public void setUseUpstreamChanges(boolean useUpstreamChanges) {
		this.useUpstreamChanges = useUpstreamChanges;
	}

	@Editable(order=550, description="If checked, 'Files to Retrieve' defined below will be retrieved from "
			+ "external artifact directory specified in configuration setting")
	public boolean isUseExternalArtifacts() {
		return useExternalArtifacts;
	}

	public void setUseExternalArtifacts(boolean useExternalArtifacts) {
		this.useExternalArtifacts = useExternalArtifacts;
	}

	@Editable(name="Files to Retrieve", order=600, description="Specify files to retrieve from the dependency build.")
	@ScriptApi("Get dependency files to retrieve.")
	public List<FileRetrieval> getRetrievals() {
		return retrievals;
	}

	public void setRetrievals(List<FileRetrieval> retrievals) {
		this.retrievals = retrievals;
	}

	@ScriptApi("Get revision of the repository.")
    @Override
	public DependencyRevision getRevision() {
		return super.getRevision();
	}

	/**
	 * Maps a configuration path to its id. Remotely, it sends GET rest/ids with
	 * configuration_path. A 204 response means the path is unknown, and any other non-200 response
	 * is reported with its body. Locally, the path is looked up through ConfigurationManager.
	 * Failures throw before anything is cached, so the next call retries the lookup.
	 */
	Long getConfigurationId(String configurationPath) {
		// Built lazily because the field is transient and comes back null after deserialization.
		if (configurationIds == null)
			configurationIds = new HashMap<>();
		
		Long configurationId = configurationIds.get(configurationPath);
		if (configurationId == null) {
	    	if (getServer() != null) {
	    		WebResource resource = RestModule.resource(getServer().getUrl(), 
	    				"rest/ids", getServer().getUserName(), getServer().getPassword());
	    		ClientResponse response = resource.queryParam("configuration_path", configurationPath).get(ClientResponse.class);
	    		// Checked before the general status test so that a missing configuration gets its
	    		// own message, separate from server errors.
	    		if (response.getStatus() == ClientResponse.Status.NO_CONTENT.getStatusCode()) {
	    			throw new QuickbuildException("Dependency configuration '" + configurationPath 
	    					+ "' not found at server '" + getServer().getUrl() + "'.");
	    		} else if (response.getStatus() != ClientResponse.Status.OK.getStatusCode()) {
	    			String errorMessage = response.getEntity(String.class);
	    			throw new QuickbuildException("Error querying id of dependency configuration '" 
	    					+ configurationPath + "' at server '" + getServer().getUrl() + ": " + errorMessage);
	    		}
	    		
	    		configurationId = response.getEntity(Long.class); 
	    	} else {
	    		Configuration configuration = Quickbuild.getInstance(ConfigurationManager.class).get(configurationPath);
	    		if (configuration == null) 
	    			throw new QuickbuildException("Dependency configuration '" + configurationPath + "' not found.");
	    		
		    	configurationId = configuration.getId();
	    	}
	    	// Only reached after a successful lookup, so the cache never holds a failed result.
	    	configurationIds.put(configurationPath, configurationId);
		}
		
		return configurationId;
	}
	
	/**
	 * Copies every retrieval from one dependency build into the workspace. The destination is the
	 * workspace directory itself, or, when a dest path is set, a directory resolved under it; for
	 * example, dest path "lib" gives <workspace>/lib. Remotely, each retrieval is a separate
	 * batch_download request whose response is unzipped. Locally, files come from artifact storage
	 * or the external artifact directory. Any failure aborts the remaining retrievals.
	 */
	private void downloadDependencies(Long dependencyBuildId) {
    	if (getServer() != null) {
    		for (FileRetrieval retrieval: getRetrievals()) {
        		InputStream is = null;
        		try {
        			// src_path and file_patterns are URL-encoded because they may contain
        			// characters such as & or =. The build id and the two flags are numbers or
        			// true/false and are appended as they are.
        			String content = 
        					new StringBuilder()
        					.append("build_id=").append(dependencyBuildId).append("&")
        					.append("src_path").append("=").append(URLEncoder.encode(retrieval.getSrcPath(), "UTF-8")).append("&")
        					.append("file_patterns").append("=").append(URLEncoder.encode(retrieval.getFilePatterns(), "UTF-8")).append("&")
        					.append("compress").append("=").append(String.valueOf(retrieval.isCompress())).append("&")
        					.append("use_external_artifacts").append("=").append(String.valueOf(useExternalArtifacts))
        					.toString();
        			
        			is = ServletUtils.download(new StringBuilder()
        					.append(getServer().getUrl()).append("/batch_download")
        					.append("?").append(content)
        					.toString(), 
        					getServer().getUserName(), getServer().getPassword());
        			
        			File destDir; 
        			if (retrieval.getDestPath() != null)
        				destDir = new File(Context.getConfiguration().getWorkspaceDir(), retrieval.getDestPath());
        			else
        				destDir = Context.getConfiguration().getWorkspaceDir();
        			// The stream is always unzipped here. The compress flag is only forwarded to
        			// the server in the query.
        			FileUtils.unzip(is, destDir);
        		} catch (Exception e) {
        			// Checked exceptions, including an encoding or I/O failure, are rethrown
        			// unchecked, so the checkout stops at this retrieval.
        			throw ExceptionUtils.wrapAsUnchecked(e);
    			} finally {
    				// The stream is closed after every retrieval, whether or not the download or
    				// unzip succeeded.
    				IOUtils.closeQuietly(is);
    			}
        	}
    	} else {
    		// The build and its artifact storage are looked up once and shared by all retrievals
    		// of this build.
    		Build dependencyBuild = BuildManager.instance.load(dependencyBuildId);
    		ArtifactStorage artifactStorage = dependencyBuild.getConfiguration().findArtifactStorage();
    		
    		for (FileRetrieval retrieval: getRetrievals()) {
    			retrieval.setDependency(dependencyBuild);
    			
    			File destDir; 
    			if (retrieval.getDestPath() != null)
    				destDir = new File(Context.getConfiguration().getWorkspaceDir(), retrieval.getDestPath());
    			else
    				destDir = Context.getConfiguration().getWorkspaceDir();
    			
    			Context.getLogger().debug("Downloading artifacts from dependency build '" + dependencyBuild.getConfiguration() 
    					+ ":" + dependencyBuild.getVersion() + "' (srcPath: {}, filePatterns: {}, destDir: {})...", 
						retrieval.getSrcPath(), retrieval.getFilePatterns(), destDir.getAbsolutePath());

    			// The external directory is asked of the server node for this build id. If there
    			// is none, the checkout fails instead of falling back to artifact storage.
    			if (useExternalArtifacts) {
        			GridNode serverNode = Grid.instance.getServerNode();
        			String artifactsDir = serverNode.getNodeService().getExternalArtifactDir(dependencyBuild.getId());
        			if (artifactsDir == null)
        				throw new QuickbuildException("No external artifact directory found");
        			
        			// The source is the external directory joined with the retrieval's source
        			// path; for example, "/ext" and "bin" give "/ext/bin". Files matching the
        			// patterns go from the server node to the local node's destination directory.
        			Grid.instance.transferFiles(serverNode, artifactsDir + "/" + retrieval.getSrcPath(), 
        					retrieval.getFilePatterns(), Grid.instance.getLocalNode(), 
        					destDir.getAbsolutePath(), 
        					retrieval.isCompress(), false, null, null);
    			} else {
        	        artifactStorage.download(dependencyBuild, 
        	        		retrieval.getSrcPath(), 
        	        		retrieval.getFilePatterns(), 
        	        		destDir, 
        	        		retrieval.isCompress());
    			}
    		}
    	}
	}
	
    /**
     * Handles each DependencyInfo in revision order. When waitForFinish is false, the dependency
     * is treated as looped: a warning is logged and files are downloaded at once, with no status
     * check and no failure check. Otherwise it waits while the build is RUNNING. A null status
     * fails as not found. CANCELLED or TIMEOUT skips the download. The status is then checked
     * against the revision's fail-dependent flag.
     */
    @Override
    protected void checkoutByRevision(DependencyRevision revision) {
    	for (DependencyInfo info: revision.getValue()) {
    		if (getServer() != null) {
    			if (info.isWaitForFinish()) {
        			Context.getLogger().info("Waiting for finish of dependency build (server: {}, configuration: {}, build id: {})", 
        					getServer().getUrl(), info.getConfigurationPath(), info.getBuildId().toString());
	    			
	    			WebResource resource = RestModule.resource(getServer().getUrl(), 
	    					"rest/builds/" + info.getBuildId() + "/status", 
	    					getServer().getUserName(), getServer().getPassword());
	    			// The build status is read from rest/builds/<id>/status on the dependency
	    			// server.
	    			Status status = resource.get(Status.class);
	
	    			// The server is polled every five seconds. Any status other than RUNNING ends
	    			// the wait.
	    			while (status == Status.RUNNING) {
	    				try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							// An interrupt during the sleep aborts the checkout as an unchecked
							// exception.
							throw new RuntimeException(e);
						}
	        			status = resource.get(Status.class);
	    			}
	
	    			if (status == null) {
	    				throw new QuickbuildException(ExceptionUtils.buildMessage("Dependency build not found", 
	    						"server", getServer().getUrl(), 
	    						"configuration", info.getConfigurationPath(), 
	    						"build id", info.getBuildId()));
	    			}
	    			
	    			// skip download for cancelled or timed out builds
	    			if (status != Status.CANCELLED && status != Status.TIMEOUT) 
	    				downloadDependencies(info.getBuildId());
	    			
	    			// Files are downloaded before this check. So with the flag set, a FAILED build
	    			// still leaves its files in the workspace and then throws. A CANCELLED build
	    			// throws without downloading anything. With the flag clear, any finished
	    			// status lets checkout continue.
	    			if (revision.isFailDependentBuildIfIAmFailed() && status != Status.RECOMMENDED && status != Status.SUCCESSFUL) {
	    				throw new QuickbuildException(ExceptionUtils.buildMessage("Dependency build not successful", 
	    						"server", getServer().getUrl(), 
	    						"configuration", info.getConfigurationPath(), 
	    						"build id", info.getBuildId()));
	    			}
    			} else {
    				// Files are taken from the build in whatever state it is in, because waiting
    				// on a looped dependency would never end.
    				Context.getLogger().warn("Looped dependency detected for configuration '" + info.getConfigurationPath() 
    						+ "' at server '" + getServer().getUrl() + "', checkout without waiting for finish of dependency build.");
	    			downloadDependencies(info.getBuildId());
    			}
    		} else {
    			if (info.isWaitForFinish()) {
    				Context.getLogger().info("Waiting for finish of dependency build (configuration: {}, build id: {})", 
    						info.getConfigurationPath(), info.getBuildId());
	    			
	    			String nodeAddress = Grid.instance.getLocalNode().getAddress();
	    			NodeService nodeService = Grid.instance.getLocalNode().getNodeService();
	    			ServerService serverService = Quickbuild.getServerService();
	    			
	    			// The first read comes from the server service for this node's address, which
	    			// also gives a definite answer when the build has already finished.
	    			Status status = serverService.getBuildStatus(info.getBuildId(), nodeAddress);
	
	    			while (status == Status.RUNNING) {
	    				// block up to five minutes waiting for a status update
	    				status = nodeService.getBuildStatus(info.getBuildId(), 300000L);
	    				if (status == null) {
	    					Context.getLogger().trace("Status of triggered build not found in cache, querying from database...");
	    					status = serverService.getBuildStatus(info.getBuildId(), nodeAddress);
	    				}
	    			}
	
	    			if (status == null) {
	    				throw new QuickbuildException(ExceptionUtils.buildMessage("Dependency build not found", 
	    						"configuration", info.getConfigurationPath(), 
	    						"build id", info.getBuildId()));
	    			}
	    			
	    			// skip download for cancelled or timed out builds
	    			if (status != Status.CANCELLED && status != Status.TIMEOUT) 
	    				downloadDependencies(info.getBuildId());
	    			
	    			// Same rule as the remote branch: the download has already happened when this
	    			// throws for an unsuccessful status.
	    			if (revision.isFailDependentBuildIfIAmFailed() && status != Status.RECOMMENDED && status != Status.SUCCESSFUL) {
	    				throw new QuickbuildException(ExceptionUtils.buildMessage("Dependency build not successful", 
	    						"configuration", info.getConfigurationPath(), 
	    						"build id", info.getBuildId()));
	    			}
    			} else {
    				Context.getLogger().warn("Looped dependency detected for configuration '" + info.getConfigurationPath() 
    						+ "', checkout without waiting for finish of dependency build.");
	    			downloadDependencies(info.getBuildId());
    			}
    		}
		}
    }

    /**
     * Returns an empty list when both revisions hold equal dependency lists. Otherwise, every path
     * in the end revision whose build id differs from the start revision contributes changes:
     * either upstream changesets or one synthetic "new version" changeset. Every path found only
     * in the start revision adds a "removed" changeset.
     */
    @Override
    protected List<Changeset> getChangesBetween(DependencyRevision startRevision, DependencyRevision endRevision) {
    	List<Changeset> changesets = new ArrayList<>();
    	
    	if (!startRevision.getValue().equals(endRevision.getValue())) {
	    	for (DependencyInfo info: endRevision.getValue()) {
	    		Long buildId = info.getBuildId();
	    		// Null when the path was not in the start revision. buildId.equals(null) is false,
	    		// so a newly added dependency always counts as changed.
	    		Long sinceBuildId = DependencyInfo.getBuildId(startRevision.getValue(), info.getConfigurationPath());
	    		if (!buildId.equals(sinceBuildId)) {
	    	    	if (getServer() != null) {
	    	    		// A remote build gets only a synthetic changeset, built from two REST
	    	    		// calls for its version and begin date. No user is set, and a random UUID
	    	    		// serves as the id.
	    	    		Changeset changeset = new Changeset();
	    	    		
	    	    		WebResource resource = RestModule.resource(getServer().getUrl(), 
			    					"rest/builds/" + buildId + "/version", 
			    					getServer().getUserName(), getServer().getPassword());
	    	    		String version = resource.get(String.class);
	
	    	    		resource = RestModule.resource(getServer().getUrl(), 
			    					"rest/builds/" + buildId + "/begin_date", 
			    					getServer().getUserName(), getServer().getPassword());
	    	    		changeset.setDate(resource.get(Date.class));

	    	    		changeset.setId(UUID.randomUUID().toString());
	    	    		changeset.setComment("New version '" + version + "' available in dependency configuration '" + info.getConfigurationPath() + "'.");
	    	    		
	    	    		changesets.add(changeset);
	    	    	} else {
	    	    		Build build = BuildManager.instance.load(buildId);
	    	    		
	    	    		boolean upstreamChangesAdded = false;
	    	    		// Upstream changes need an earlier build for this path that can still be
	    	    		// loaded. If get returns null, for example because the old build is gone,
	    	    		// the synthetic changeset is used instead.
	    	    		if (useUpstreamChanges && sinceBuildId != null) {
	    	    			Build sinceBuild = BuildManager.instance.get(sinceBuildId);
	    	    			if (sinceBuild != null) {
			    	    		for (Repository<?> repository: build.getRepositories()) {
			    	    			// Every repository of the new dependency build reports its
			    	    			// changes since the previous dependency build.
			    	    			for (Changeset changeset: repository.getChangesSince(sinceBuild)) {
			    	    				changesets.add(changeset);
			    	    			}
			    	    		}
			    	    		// Sorts the whole list gathered so far, including changesets from
			    	    		// earlier paths, by Changeset's natural order.
			    	    		Collections.sort(changesets);
			    	    		upstreamChangesAdded = true;
	    	    			}
	    	    		}
	    	    		// Fallback changeset that uses the build's begin date and requester name.
	    	    		if (!upstreamChangesAdded) {
		    	    		Changeset changeset = new Changeset();
	
		    	    		String version = build.getVersion();
	
		    	    		changeset.setDate(build.getBeginDate());
		    	    		changeset.setUser(build.getRequesterName());
	
		    	    		changeset.setId(UUID.randomUUID().toString());
		    	    		changeset.setComment("New version '" + version + "' available in dependency configuration '" + info.getConfigurationPath() + "'.");
		    	    		
		    	    		changesets.add(changeset);
	    	    		}
	    	    	}
	    		}
	    	}
	    	
	    	// Removed dependencies get a changeset with only an id and a comment. No date or user
	    	// is set.
	    	for (DependencyInfo info: startRevision.getValue()) {
	    		if (DependencyInfo.getBuildId(endRevision.getValue(), info.getConfigurationPath()) == null) {
	    			Changeset changeset = new Changeset();

	    			changeset.setId(UUID.randomUUID().toString());
	    			changeset.setComment("Dependency to configuration '" + info.getConfigurationPath() + "' has been removed.");
	    	    		
	    			changesets.add(changeset);
	    		}
	    	}
    	}
    	
    	return changesets;
    }

	@Override
	protected DependencyRevision getHeadRevision() {
    	// Resolution happens fresh on every call, and nothing is cached here.
    	DependencyRevision revision = getDependencyResolver().getDependency();
        Context.getLogger().info("Dependency builds have been resolved.");
        return revision;
	}

	@Override
	public ProofBuildSupport<? extends LocalChange> getProofBuildSupport() {
		return null;
	}

    @Override
    public SourceViewSupport<DependencyRevision> getSourceViewSupport() {
    	return null;
    }

	@Override
	protected void labelOnRevision(DependencyRevision revision, String label, String comment) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean isQuietSince(Date date) {
		return true;
	}

    /**
     * There is no single destination directory, because each retrieval chooses its own path under
     * the workspace.
     */
    @Override
    public File getDestDir() {
    	throw new UnsupportedOperationException();
    }

    /********************** migration code ********************/
    
    private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
    	// Moves the flat serverUrl, userName and password values into a nested server element. Its
    	// repository child uses the reference "../.." to point back to this repository element.
    	// The user name and password are copied only when a URL exists, but the old elements are
    	// removed in every case.
    	String serverUrl = dom.getValue("serverUrl");
    	if (serverUrl != null) {
    		Element serverElement = dom.getRootElement().addElement("server");
    		serverElement.addElement("repository").addAttribute("reference", "../..");
    		serverElement.addElement("url").setText(serverUrl);
    		String userName = dom.getValue("userName");
    		if (userName != null)
    			serverElement.addElement("userName").setText(userName);
    		String password = dom.getValue("password");
    		if (password != null)
    			serverElement.addElement("password").setText(password);
    	}
    	
    	Element serverUrlElement = dom.getRootElement().element("serverUrl");
    	if (serverUrlElement != null)
    		serverUrlElement.detach();
    	
    	Element userNameElement = dom.getRootElement().element("userName");
    	if (userNameElement != null)
    		userNameElement.detach();
    	
    	Element passwordElement = dom.getRootElement().element("password");
    	if (passwordElement != null)
    		passwordElement.detach();
    }
    
    private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Seeds an empty version stack with two zero entries. A stack that is not empty is left as
		// it is.
		if (versions.empty()) {
	   		versions.push(0);
	   		versions.push(0);
		}
    }
    
    private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
    	// Renames filesToRetrieve to retrievals and each child to the FileRetrieval class name. A
    	// "../../.." repository reference is added so each retrieval points back to this
    	// repository.
    	Element filesToRetrieveElement = dom.getRootElement().element("filesToRetrieve");
    	filesToRetrieveElement.setName("retrievals");
    	for (Element each: filesToRetrieveElement.elements()) {
    		each.setName("com.welremex.quickbuild.dependency.FileRetrieval");
    		each.addElement("repository").addAttribute("reference", "../../..");
    	}
    }
    
    private void migrate4(VersionedDocument dom, Stack<Integer> versions) {
    	// Turns the single configurationPath value into a SpecifiedConfigurations provider holding
    	// the trimmed text, so an old single path becomes a one-entry path list.
    	Element configurationPathElement = dom.getRootElement().element("configurationPath");
    	String configurationPath = configurationPathElement.getTextTrim();
    	configurationPathElement.detach();
    	
    	Element providerElement = dom.getRootElement().addElement("configurationProvider");
    	providerElement.addAttribute("class", SpecifiedConfigurations.class.getName());
    	providerElement.addElement("configurationPaths").setText(configurationPath);
    }
    
    private void migrate5(VersionedDocument dom, Stack<Integer> versions) {
    	// Gives every existing retrieval an explicit compress value of false.
    	for (Element each: dom.getRootElement().element("retrievals").elements()) {
    		each.addElement("compress").setText("false");
    	}
    }
    
    private void migrate6(VersionedDocument dom, Stack<Integer> versions) {
    	// Both flags added by this version start out false for migrated data.
    	dom.getRootElement().addElement("useExternalArtifacts").setText("false");
    	dom.getRootElement().addElement("useUpstreamChanges").setText("false");
    }
}

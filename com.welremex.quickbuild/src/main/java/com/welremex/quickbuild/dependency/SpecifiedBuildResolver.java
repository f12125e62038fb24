/*
 * Resolves a dependency as the build with a fixed version in each configuration of the owning
 * repository, with every entry marked to wait for finish. Remotely, it asks rest/ids/ for the
 * build id, using build_name set to the configuration id, a dot and the version; for example, id
 * 42 and version "1.2" give "42.1.2". Locally, it loads the configuration by id and looks up the
 * build by version. A missing build throws, which stops resolution for the remaining paths.
 */
package com.welremex.quickbuild.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.rest.RestModule;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.sun.jersey.api.client.WebResource;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Always use the specified build as dependency. 
 *
 */
@Editable(order=400, name="specify a build version")
@ScriptApi("Resolve dependency build as a specified build.")
public class SpecifiedBuildResolver implements DependencyResolver {

	private static final long serialVersionUID = 1L;

	/**
	 * Back-reference used to reach the server, the configuration path list and the cached
	 * configuration ids.
	 */
	private QuickbuildRepository repository;
	
	private String buildVersion;

	/**
	 * When deserialized from JSON, the owning repository is taken from the "repository" property.
	 */
	@JsonCreator
	public SpecifiedBuildResolver(@JsonProperty("repository") QuickbuildRepository repository) {
		this.repository = repository;
	}

	@Editable
	@NotEmpty
	@ScriptApi("Get version of dependency build.")
	@Scriptable
	public String getBuildVersion() {
		return buildVersion;
	}

	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}
	
	@ScriptApi("Get repository object")
	public QuickbuildRepository getRepository() {
		return repository;
	}

	@Override
	public DependencyRevision getDependency() {
		List<DependencyInfo> infos = new ArrayList<>();
		for (String configurationPath: repository.getConfigurationPathList()) {
			// The id comes from the repository's cache, and a lookup failure throws before any
			// build is resolved for this path.
			Long configurationId = repository.getConfigurationId(configurationPath);

	    	if (repository.getServer() != null) {
	    		WebResource resource = RestModule.resource(repository.getServer().getUrl(), "rest/ids/", 
	    				repository.getServer().getUserName(), repository.getServer().getPassword());
	    		resource = resource.queryParam("build_name", configurationId + "." + getBuildVersion());
	    		
	    		DependencyInfo info = new DependencyInfo();
	    		// Whatever the server returns is stored as is. This branch has no not-found check
	    		// like the local one.
	    		info.setBuildId(resource.get(Long.class));
	    		info.setConfigurationPath(configurationPath);
	    		info.setWaitForFinish(true);
	    		infos.add(info);
	    	} else {
				ConfigurationManager configurationManager = Quickbuild.getInstance(ConfigurationManager.class);
				Configuration configuration = configurationManager.load(configurationId);
				BuildManager buildManager = Quickbuild.getInstance(BuildManager.class);
	    		Build build = buildManager.get(configuration, getBuildVersion());
	    		if (build != null) {
		    		DependencyInfo info = new DependencyInfo();
		    		info.setBuildId(build.getId());
		    		info.setConfigurationPath(configurationPath);
		    		info.setWaitForFinish(true);
		    		infos.add(info);
	    		} else {
					throw new QuickbuildException(ExceptionUtils.buildMessage("Dependent build not found", 
							"configuration", configurationPath, 
							"build", getBuildVersion()));
	    		}
	    	}
		}

    	// Entries keep the order of the configuration path list.
    	return new DependencyRevision(infos, true);
	}

}

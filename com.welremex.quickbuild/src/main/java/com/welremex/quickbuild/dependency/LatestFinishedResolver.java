/*
 * Resolves each configuration path of the repository to the id of its latest finished build and
 * returns the ids as one revision. When the repository has a server, the id comes from that
 * server's "rest/ids/" REST resource; otherwise the configuration is loaded by id through
 * ConfigurationManager and its latest finished build read. Every entry asks to wait for finish,
 * and the revision's fail flag is false.
 */
package com.welremex.quickbuild.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.rest.RestModule;
import com.sun.jersey.api.client.WebResource;

import java.util.ArrayList;
import java.util.List;

@Editable(order=200, name="latest finished build")
@ScriptApi("Resolve the dependency build as the latest finished build")
public class LatestFinishedResolver implements DependencyResolver {
	private static final long serialVersionUID = 1L;
	
	private QuickbuildRepository repository;

	@JsonCreator
	public LatestFinishedResolver(@JsonProperty("repository") QuickbuildRepository repository) {
		this.repository = repository;
	}
	
	@ScriptApi("Get the repository object")
	public QuickbuildRepository getRepository() {
		return repository;
	}

	@Override
	public DependencyRevision getDependency() {
		// Entries follow the order of the repository's path list; an empty list gives a revision
		// with no entries.
		List<DependencyInfo> infos = new ArrayList<>();
		for (String configurationPath: repository.getConfigurationPathList()) {
			Long configurationId = repository.getConfigurationId(configurationPath);
			if (repository.getServer() != null) {
				WebResource resource = RestModule.resource(repository.getServer().getUrl(), 
						"rest/ids/", repository.getServer().getUserName(), repository.getServer().getPassword());
				// The build name joins the configuration id and "latest_finished" with a dot, so
				// id 12 gives "12.latest_finished".
				resource = resource.queryParam("build_name", 
						new StringBuilder().append(configurationId).append(".")
										   .append("latest_finished").toString());
				DependencyInfo info = new DependencyInfo();
				info.setBuildId(resource.get(Long.class));
				info.setConfigurationPath(configurationPath);
				info.setWaitForFinish(true);
				infos.add(info);
			} else {
				ConfigurationManager configurationManager = Quickbuild.getInstance(ConfigurationManager.class);
				Configuration configuration = configurationManager.load(configurationId);
				Build build = configuration.getLatestFinishedBuild();
				if (build != null) {
					DependencyInfo info = new DependencyInfo();
					info.setBuildId(build.getId());
					info.setConfigurationPath(configurationPath);
					info.setWaitForFinish(true);
					infos.add(info);
				} else {
					throw new QuickbuildException("No finished build found in dependent configuration '" 
							+ configurationPath + "'.");
				}
			}
		}
		return new DependencyRevision(infos, false);
	}
}

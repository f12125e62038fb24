/*
 * Resolves each configuration path of the repository to the id of its latest recommended build and
 * returns the ids as one revision. With a server set on the repository, each id is asked from the
 * server's "rest/ids/" REST resource under a build name from Build.name4latest; without one, the
 * configuration is loaded by id and asked for its latest build in RECOMMENDED status. Every entry
 * waits for finish, and the revision's fail flag is true.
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

@Editable(order=300, name="latest recommended build")
@ScriptApi("Resolve the dependency build as latest recommended build.")
public class LatestRecommendedResolver implements DependencyResolver {
	private static final long serialVersionUID = 1L;

	private QuickbuildRepository repository;

	@JsonCreator
	public LatestRecommendedResolver(@JsonProperty("repository") QuickbuildRepository repository) {
		this.repository = repository;
	}
	
	@ScriptApi("Get the repository object")
	public QuickbuildRepository getRepository() {
		return repository;
	}

	@Override
	public DependencyRevision getDependency() {
		List<DependencyInfo> infos = new ArrayList<>();
		// Paths are resolved in list order, and the server check is repeated for each path; an
		// empty path list yields a revision with no entries.
		for (String configurationPath: repository.getConfigurationPathList()) {
			Long configurationId = repository.getConfigurationId(configurationPath);
			if (repository.getServer() != null) {
				WebResource resource = RestModule.resource(repository.getServer().getUrl(),
						"rest/ids/", repository.getServer().getUserName(), repository.getServer().getPassword());
				resource = resource.queryParam("build_name",
						Build.name4latest(configurationId, Build.Status.RECOMMENDED));
				DependencyInfo info = new DependencyInfo();
				info.setBuildId(resource.get(Long.class));
				info.setConfigurationPath(configurationPath);
				info.setWaitForFinish(true);
				infos.add(info);
			} else {
				ConfigurationManager configurationManager = Quickbuild.getInstance(ConfigurationManager.class);
				Configuration configuration = configurationManager.load(configurationId);
				Build build = configuration.getLatestBuild(Build.Status.RECOMMENDED);
				if (build != null) {
					DependencyInfo info = new DependencyInfo();
					info.setBuildId(build.getId());
					info.setConfigurationPath(configurationPath);
					info.setWaitForFinish(true);
					infos.add(info);
				} else {
					throw new QuickbuildException("No recommended build found in dependent configuration '"
							+ configurationPath + "'.");
				}
			}
		}
		return new DependencyRevision(infos, true);
	}
}

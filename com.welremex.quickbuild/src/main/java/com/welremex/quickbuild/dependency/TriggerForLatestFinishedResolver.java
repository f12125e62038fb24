/*
 * Resolves a dependency by triggering a build of each configuration listed in the repository and
 * waiting for that build's id. Each new request carries this resolver's variables and lists the
 * current request as upstream. When the repository names a server, requests go over REST and the
 * id is polled until it appears; otherwise they go through the local server service, checking the
 * grid node's cache first. A looped request aborts only while its id is still unknown.
 * getDependency needs a current request in Context and blocks until every id is known.
 */
package com.welremex.quickbuild.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.RequestResult;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.NodeService;
import com.welremex.quickbuild.grid.ServerService;
import com.welremex.quickbuild.rest.RestModule;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Editable(order=100, name="latest build (generate new if necessary)")
@ScriptApi("If there are new changes in dependency configuration, "
		+ "a new build will be generated and resolved as the dependency build; "
		+ "otherwise, the latest finished build will be resolved as dependency build.")
public class TriggerForLatestFinishedResolver implements DependencyResolver {

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the configuration paths, their ids and the optional remote server; a null server
	 * selects the local branch of getDependency.
	 */
	private QuickbuildRepository repository;
	
	/**
	 * Starts as an empty list, so getDependency adds no variables until some are set.
	 */
	private List<Property> variables = new ArrayList<Property>();
	
	@JsonCreator
	public TriggerForLatestFinishedResolver(@JsonProperty("repository") QuickbuildRepository repository) {
		this.repository = repository;
	}
	
	@Editable(order=300, description="Define variables to be used when trigger the dependency configuration. "
			+ "Please note that variables defined here will override variables defined in the dependency configuration.")
	@ScriptApi("Get variables passed to dependency configuration when it runs to generate new dependency build.")
	public List<Property> getVariables() {
		return variables;
	}

	public void setVariables(List<Property> variables) {
		this.variables = variables;
	}

	@ScriptApi("Get the repository object")
	public QuickbuildRepository getRepository() {
		return repository;
	}

	@Override
	public DependencyRevision getDependency() {
		BuildRequest currentRequest = Context.getRequest();

		// Flattened into a map once and reused for every triggered configuration; with duplicate
		// names the later one wins, e.g. [a=1, a=2] becomes {a=2}.
		Map<String, String> variableMap = new HashMap<String, String>();
		for (Property variable: getVariables())
			variableMap.put(variable.getName(), variable.getValue());
		
		List<DependencyInfo> infos = new ArrayList<DependencyInfo>();
		for (String configurationPath: repository.getConfigurationPathList()) {
			Long configurationId = repository.getConfigurationId(configurationPath);
			// Without a server the request is handled locally and also records this
			// configuration's id as upstream configuration.
			if (repository.getServer() != null) {
				WebResource resource = RestModule.resource(repository.getServer().getUrl(), "rest/build_requests", 
						repository.getServer().getUserName(), repository.getServer().getPassword());

				BuildRequest newRequest = new BuildRequest();
				newRequest.setConfigurationId(configurationId);
				newRequest.setRespectBuildCondition(true);
				newRequest.getVariables().putAll(variableMap);
				// Links the triggered request to the request being resolved.
				newRequest.getUpstreamRequestIds().add(currentRequest.getId());
				
				// The returned result gives the request id that the polling below uses and the
				// loop flag that decides whether to throw.
				RequestResult result = resource.post(RequestResult.class, newRequest);

				resource = RestModule.resource(repository.getServer().getUrl(), "rest/ids", 
						repository.getServer().getUserName(), repository.getServer().getPassword())
						.queryParam("request_id", result.getRequestId());

				// 204 means the build id is not available yet, so keep polling
				ClientResponse response = resource.get(ClientResponse.class);
				while (response.getStatus() == 204) {
					// Checked only while the id is missing, so a looped request whose id is
					// already available falls through and is recorded.
					if (result.isLoopedRequest()) {
						throw new QuickbuildException("Looped dependency found for configuration '" + configurationPath 
								+ "' at server '" + repository.getServer().getUrl() + "'.");
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					response = resource.get(ClientResponse.class);
				}	
				// Any status other than 204 or 200 ends resolution with the response body as the
				// message.
				if (response.getStatus() != 200)
					throw new RuntimeException("Error retrieving id of dependency build: " + response.getEntity(String.class));
				else {
					DependencyInfo info = new DependencyInfo();
					// Reads the body of the 200 response as a Long.
					info.setBuildId(response.getEntity(Long.class));
					info.setConfigurationPath(configurationPath);
					// Builds reached through a looped request are recorded but not waited on.
					info.setWaitForFinish(!result.isLoopedRequest());

					infos.add(info);
				}
			} else {
				BuildRequest newRequest = new BuildRequest();
				newRequest.setConfigurationId(configurationId);
				newRequest.setUpstreamConfigurationId(Context.getConfiguration().getId());
				newRequest.setRespectBuildCondition(true);
				newRequest.getUpstreamRequestIds().add(currentRequest.getId());
				newRequest.getVariables().putAll(variableMap);
				
				ServerService serverService = Quickbuild.getServerService();
				RequestResult result = serverService.requestBuild(currentRequest.getRequesterId(), currentRequest.isScheduled(), newRequest);
				// An audit entry is written only for a non-looped request and only when the
				// current configuration asks for auditing of build requests.
				if (!result.isLoopedRequest()) {
					if (Context.getConfiguration().findAuditBuildRequest())
						Quickbuild.getServerService().audit(currentRequest.getRequesterId(), configurationPath + "/", 
								"Build request was submitted as result of resolving build dependency in configuration '" + Context.getConfiguration() + "'.", null, null);
				}
				
				NodeService nodeService = Quickbuild.getInstance(Grid.class).getLocalNode().getNodeService();
				String nodeAddress = Grid.instance.getLocalNode().getAddress();

				// The server is asked once up front; after that each round asks the local node
				// first and falls back to the server, until an id arrives or the request proves
				// looped.
				Long buildId = serverService.getBuildId(result.getRequestId(), nodeAddress);
				while (buildId == null) {
					if (result.isLoopedRequest()) {
						throw new QuickbuildException("Looped dependency found for configuration '" + configurationPath + "'.");
					} 
					buildId = nodeService.getBuildId(result.getRequestId(), 300000);
					if (buildId == null) {
						Context.getLogger().trace("Triggered build id not found in cache, continue to query from server...");
						buildId = serverService.getBuildId(result.getRequestId(), nodeAddress);
					}
				}
				
				DependencyInfo info = new DependencyInfo();
				info.setBuildId(buildId);
				info.setConfigurationPath(configurationPath);
				info.setWaitForFinish(!result.isLoopedRequest());
				
				infos.add(info);
			}
		}
		// Holds one entry per configuration path, in the repository's list order; an empty path
		// list gives an empty list.
		return new DependencyRevision(infos, true);
	}
	
}

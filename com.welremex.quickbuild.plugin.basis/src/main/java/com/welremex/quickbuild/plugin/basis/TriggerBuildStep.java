/*
 * Requests a build of one configuration, either on this server or, when a server is set, on a
 * remote server over its REST interface, and optionally waits for that build to finish. run copies
 * the variables into a map, evaluates the wait condition once, and then takes the remote or the
 * local branch. The remote branch polls REST resources every five seconds; the local branch blocks
 * on the local grid node for up to five minutes at a time and falls back to asking the server.
 * Only the local branch stores the triggered build id as step runtime data, which
 * renderCustomRuntimeData turns into a link panel. The numbered migrate methods rewrite stored
 * step XML from older field layouts into the current one.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.RequestResult;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.NodeService;
import com.welremex.quickbuild.grid.ServerService;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Build.Status;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.basis.waitcondition.AlwaysWait;
import com.welremex.quickbuild.plugin.basis.waitcondition.WaitCondition;
import com.welremex.quickbuild.rest.RestModule;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.EasyList;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.page.build.StepBuildInfoPanel;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.validation.constraints.NotNull;

import org.apache.wicket.Component;
import org.apache.wicket.model.LoadableDetachableModel;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Trigger Other Builds", description="Trigger builds of choosed configurations at this server " 
		+ "or another server.")
@ScriptApi("Trigger build in specified configurations.")
public class TriggerBuildStep extends Step {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null selects the local branch of run; otherwise it supplies the URL and credentials for
	 * every REST call that run makes.
	 */
	private TriggerServer server;
	
	/**
	 * Resolved through ConfigurationManager in the local branch, or sent as the configuration_path
	 * query parameter to the remote rest/ids resource.
	 */
	private String configurationPath;
	
	/**
	 * Flattened into a name-to-value map in run; if two properties share a name, the later one in
	 * the list wins.
	 */
	private List<Property> variables = new ArrayList<Property>();
	
	private boolean respectBuildCondition;
	
	/**
	 * Defaults to AlwaysWait, so a new step waits for the triggered build unless this is changed.
	 */
	private WaitCondition waitCondition = new AlwaysWait();
	
	/**
	 * Read only in the local branch when not waiting; the remote branch ignores it.
	 */
	private boolean waitForStart = false;
	
	@Editable(order=100, description="Check this if you want to trigger builds on another QuickBuild server. "
			+ "Configurations specified below will be considered to reside on the specified server if "
			+ "this option is checked.")
	@ScriptApi("Get the server at which to trigger the builds. Null if trigger builds at current server.")
	public TriggerServer getServer() {
		return server;
	}

	public void setServer(TriggerServer server) {
		this.server = server;
	}
	
	@Editable(name="Configuration", order=200, description="Specify the configuration in which "
			+ "to trigger build.")
	@ConfigurationPath
	@NotEmpty
	@Scriptable
	@ScriptApi("Get configuration path to trigger build for.")
	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	@Editable(order=450, description="Define variables to be used in triggered build. Please "
			+ "note that variables defined here will override variables defined in the configuration "
			+ "specified above.")
	@ScriptApi("Get list of variables passed to build process.")
	public List<Property> getVariables() {
		return variables;
	}

	public void setVariables(List<Property> variables) {
		this.variables = variables;
	}

	@Editable(name="Respect Build Condition", order=460, description="Whether or not to respect "
			+ "build condition of the triggered configuration. If not, build in the specified "
			+ "configuration will always be generated and run.")
	public boolean isRespectBuildCondition() {
		return respectBuildCondition;
	}

	public void setRespectBuildCondition(boolean respectBuildCondition) {
		this.respectBuildCondition = respectBuildCondition;
	}

	@Editable(name="Wait For Finishing", order=500, description="Whether or not to wait for finishing "
			+ "of triggered builds. If set to wait, this step will fail if any of the triggered builds "
			+ "are failed.")
	@NotNull
	@ScriptApi("Get the wait condition. This condition determines whether or not to wait for "
			+ "finishing of triggered builds.")
	@Scriptable
	public WaitCondition getWaitCondition() {
		return waitCondition;
	}

	public void setWaitCondition(WaitCondition waitCondition) {
		this.waitCondition = waitCondition;
	}

	@Editable(name="Wait For Start", description="Only takes effect when this step does not wait for "
			+ "finishing"
			+ "of the triggered build. In that case, enable this option cause the step to wait for start of "
			+ "build so that it can record id of newly triggered build.")
	@Advanced
	public boolean isWaitForStart() {
		return waitForStart;
	}

	public void setWaitForStart(boolean waitForStart) {
		this.waitForStart = waitForStart;
	}

	/**
	 * Fails the step by throwing when the configuration cannot be found, when the request or a
	 * lookup fails, or when a waited-for build ends FAILED, CANCELLED or TIMEOUT; a rejected,
	 * looped or aggregated request only logs a warning.
	 */
	public void run() {
		Map<String, String> variableMap = new HashMap<String, String>();
		for (Property property: getVariables())
			variableMap.put(property.getName(), property.getValue());
		
		// Evaluated once, with this step as argument; the result is not re-checked while waiting.
		boolean wait = getWaitCondition().satisfied(this);
		
		// The running build supplies the upstream request id, the requester and the scheduled flag
		// for the new request.
		Build build = Context.getBuild();
		
		if (getServer() != null) {
			// First resolves the configuration path to an id on the remote server: 204 means not
			// found, 200 carries the id, and any other status fails with the response body.
			WebResource webResource = RestModule.resource(getServer().getUrl(), "rest/ids", 
					getServer().getUserName(), getServer().getPassword());
			ClientResponse response = webResource.queryParam("configuration_path", getConfigurationPath()).
					get(ClientResponse.class);
			if (response.getStatus() == 204) {
				throw new QuickbuildException("Configuration '" + getConfigurationPath() + "' not found " 
						+ "at server '" + getServer().getUrl() + "'.");
			} else if (response.getStatus() == 200) {
				Long configurationId = response.getEntity(Long.class);
				webResource = RestModule.resource(getServer().getUrl(), "rest/build_requests", 
						getServer().getUserName(), getServer().getPassword());
				BuildRequest request = new BuildRequest();
				request.setConfigurationId(configurationId);
				request.setRespectBuildCondition(isRespectBuildCondition());
				request.getVariables().putAll(variableMap);
				if (wait) {
					// The upstream request id is attached only when waiting, so the remote server
					// can report a loop through isLoopedRequest; a looped result skips the whole
					// wait and just logs a warning.
					request.getUpstreamRequestIds().add(build.getRequest().getId());
					RequestResult result = webResource.post(RequestResult.class, request);
					if (!result.isLoopedRequest()) {
						webResource = RestModule.resource(getServer().getUrl(), "rest/ids", 
								getServer().getUserName(), getServer().getPassword());
						// Querying rest/ids by request_id returns 204 until the remote server has
						// created a build for the request, then 200 with the build id.
						webResource = webResource.queryParam("request_id", result.getRequestId());
						// Poll the remote server until a build has been created for the request
						response = webResource.get(ClientResponse.class);
						while (response.getStatus() == 204) {
							try {
								// Polls every 5000 ms with no limit on the number of attempts;
								// only a non-204 status or an interrupt ends the loop.
								Thread.sleep(5000);
							} catch(InterruptedException e) {
								// On interrupt, the remote build request is deleted before the
								// exception is rethrown, so the requested build is withdrawn
								// rather than left behind.
								webResource = RestModule.resource(getServer().getUrl(), 
										"rest/build_requests/" + result.getRequestId(), 
										getServer().getUserName(), getServer().getPassword());
								webResource.delete();
								throw new RuntimeException(e);
							}
							response = webResource.get(ClientResponse.class);
						}
						if (response.getStatus() == 200) {
							Long buildId = response.getEntity(Long.class);
							webResource = RestModule.resource(getServer().getUrl(), 
									"rest/builds/" + buildId + "/status", 
									getServer().getUserName(), getServer().getPassword());
							// Loops only while the status is RUNNING; any other value, including
							// null, ends the wait and is judged below.
							Status buildStatus = webResource.get(Status.class);
							while (buildStatus == Status.RUNNING) {
								try {
									Thread.sleep(5000);
								} catch(InterruptedException e) {
									webResource = RestModule.resource(getServer().getUrl(), 
											"rest/build_requests/" + result.getRequestId(), 
											getServer().getUserName(), getServer().getPassword());
									webResource.delete();
									throw new RuntimeException(e);
								}
								buildStatus = webResource.get(Status.class);
							}
							// A null status means the remote server no longer knows the build;
							// FAILED, CANCELLED and TIMEOUT fail the step, and every other status
							// lets it succeed.
							if (buildStatus == null) {
								throw new QuickbuildException(ExceptionUtils.buildMessage("Triggered build not found", 
										"server", getServer().getUrl(), "configuration", getConfigurationPath(), 
										"build id", buildId));
							} else if (buildStatus == Status.FAILED || buildStatus == Status.CANCELLED 
									|| buildStatus == Status.TIMEOUT) {
								throw new QuickbuildException("Step is failed since the triggered build "
										+ "is failed, cancelled, or timed out.");
							}
						} else {
							// Any status other than 200 or 204 from the build id lookup ends up
							// here.
							throw new RuntimeException("Error retrieving id of triggered build: " 
									+ response.getEntity(String.class));
						}
					} else {
						Context.getLogger().warn("Looped build request found for configuration '" 
								+ getConfigurationPath() + "' at server '" + getServer().getUrl() 
								+ "'. Will not wait for finish of requested build.");
					}
				} else {
					// Posting for a ClientResponse lets the status be checked by hand: 204 means
					// the request was merged into an existing one and is only logged, while any
					// status other than 200 or 204 fails the step.
					response = webResource.post(ClientResponse.class, request);
					if (response.getStatus() == 204) {
						Context.getLogger().warn("Build request was aggregated.");
					} else if (response.getStatus() != 200) {
						throw new RuntimeException("Error requesting build: " 
								+ response.getEntity(String.class));
					}
				}
			} else {
				throw new QuickbuildException("Error querying id of configuration '" 
						+ getConfigurationPath() + "' at server '" + getServer().getUrl() 
						+ "': " + response.getEntity(String.class));
			}
		} else {
			ConfigurationManager configurationManager = Quickbuild.getInstance(ConfigurationManager.class);
			Configuration configuration = configurationManager.get(getConfigurationPath());
			if (configuration != null) {
				ServerService serverService = Quickbuild.getServerService();
				
				// The node service gives the blocking waits with a timeout that the local branch
				// uses; the server service gives the direct lookups.
				NodeService nodeService = Grid.instance.getLocalNode().getNodeService();
				
				// Stays null when the current build has no requester; the same value goes to
				// requestBuild and to the audit entry.
				Long requesterId;
				if (build.getRequester() != null)
					requesterId = build.getRequester().getId();
				else
					requesterId = null;
				
				BuildRequest request = new BuildRequest();
				request.setConfigurationId(configuration.getId());
				// Unlike the remote request, the local request always records the upstream
				// configuration.
				request.setUpstreamConfigurationId(Context.getConfiguration().getId());
				request.setRespectBuildCondition(isRespectBuildCondition());
				request.getVariables().putAll(variableMap);
				
				if (wait) {
					// As in the remote branch, the upstream request id is added only when this
					// step waits. A rejected or looped request then means no waiting happens.
					request.getUpstreamRequestIds().add(build.getRequest().getId());
					// A null request id in the result means the request was rejected, and
					// getRejectReason explains why.
					RequestResult result = serverService.requestBuild(requesterId, build.isScheduled(), request);
					String nodeAddress = Grid.instance.getLocalNode().getAddress();
					if (result.getRequestId() == null) {
						Context.getLogger().warn("Unable to trigger build for configuration '{}': {}", 
								configuration.getPathName(), result.getRejectReason());
					} else if (!result.isLoopedRequest()) {
						// An audit entry is written only when the target configuration asks for
						// build request auditing; the entry is keyed by the configuration path
						// name plus a trailing slash.
						if (configuration.findAuditBuildRequest()) { 
							Quickbuild.getServerService().audit(
									requesterId, configuration.getPathName() + "/", 
									"Build request was submitted via \"trigger other builds\" step " 
											+ "in build '" + build.getVersion() + "' of configuration '" 
											+ build.getConfiguration() + "'.", null, null);
						}
						
						// Wait on the local node cache first, falling back to the server
						Long buildId = serverService.getBuildId(result.getRequestId(), nodeAddress);
						// Each pass blocks on the local node for up to 5*60*1000 = 300000 ms; a
						// null after that timeout triggers a direct server query, and the loop
						// repeats until an id appears.
						while (buildId == null) {
							try {
								buildId = nodeService.getBuildId(result.getRequestId(), 5*60*1000L);
							} catch (Exception e) {
								// Any failure while waiting cancels the triggered request, naming
								// this build's request as the requester, and is rethrown
								// unchecked.
								serverService.cancelBuildRequest(getBuild().getRequest().getId(), result.getRequestId());
								throw ExceptionUtils.wrapAsUnchecked(e);
							}					
							if (buildId == null) {
								Context.getLogger().trace("Triggered build id not found in cache, "
										+ "continue to query from server...");
								buildId = serverService.getBuildId(result.getRequestId(), nodeAddress);
							}
						}
						// Stores the build id as step runtime data and pushes the update, so
						// renderCustomRuntimeData can show the triggered build while this step is
						// still waiting.
						getRuntime().setCustomData(buildId);
						serverService.stepUpdated(Context.getBuild().getId(), getPath(), getRuntime());
						
						// Same pattern as the id wait: block on the node for up to five minutes,
						// then ask the server if the node returned null, and keep going while the
						// status is RUNNING.
						Build.Status buildStatus = serverService.getBuildStatus(buildId, nodeAddress);
						while (buildStatus == Status.RUNNING) {
							try {
								buildStatus = nodeService.getBuildStatus(buildId, 5*60*1000L);
							} catch (Exception e) {
								serverService.cancelBuildRequest(getBuild().getRequest().getId(), 
										result.getRequestId());
								throw ExceptionUtils.wrapAsUnchecked(e);
							}					
							if (buildStatus == null) {
								Context.getLogger().trace("Status of triggered build not found in cache, "
										+ "querying from database...");
								buildStatus = serverService.getBuildStatus(buildId, nodeAddress);
							}
						}

						// The outcome rules match the remote branch: null means the build was not
						// found, and FAILED, CANCELLED or TIMEOUT fail the step.
						if (buildStatus == null) {
							throw new QuickbuildException(ExceptionUtils.buildMessage("Triggered build not found", 
									"configuration", getConfigurationPath(), 
									"build id", buildId));
						} else if (buildStatus == Status.FAILED || buildStatus == Status.CANCELLED 
								|| buildStatus == Status.TIMEOUT) {
							throw new QuickbuildException("Step is failed since the triggered build "
									+ "is failed, cancelled, or timed out.");
						}
					} else {
						Context.getLogger().warn("Looped build request found for configuration '" 
								+ getConfigurationPath() + "'. Will not wait for finish of requested "
										+ "build.");
					}
				} else {
					RequestResult result = serverService.requestBuild(requesterId, build.isScheduled(), request);
					if (result.getRequestId() == null) {
						Context.getLogger().warn("Unable to trigger build for configuration '{}': {}", 
								configuration.getPathName(), result.getRejectReason());
					} else {
						if (configuration.findAuditBuildRequest()) { 
							Quickbuild.getServerService().audit(
									requesterId, configuration.getPathName() + "/", 
									"Build was requested via \"trigger other builds\" step " 
											+ "in build '" + build.getVersion() + "' of configuration '" 
											+ build.getConfiguration() + "'.", null, null);
						}
						
						// Waits only for the build id, not for the build to finish; here an
						// exception from the node service is not caught, so no cancel request is
						// sent.
						if (isWaitForStart()) {
							String nodeAddress = Grid.instance.getLocalNode().getAddress();
							// Same id wait as in the waiting branch: check the server first, then
							// loop on the node's five-minute blocking lookup with a server
							// fallback.
							Long buildId = serverService.getBuildId(result.getRequestId(), nodeAddress);
							while (buildId == null) {
								buildId = nodeService.getBuildId(result.getRequestId(), 5*60*1000L);
								if (buildId == null) {
									Context.getLogger().trace("Triggered build id not found in cache, "
											+ "continue to query from server...");
									buildId = serverService.getBuildId(result.getRequestId(), nodeAddress);
								}
							}
							// Publishing the id is the only purpose of waiting for start; without
							// this, a fire-and-forget trigger records no build link.
							getRuntime().setCustomData(buildId);
							serverService.stepUpdated(Context.getBuild().getId(), getPath(), getRuntime());
						}
					}
				}
			} else {
				throw new QuickbuildException("Can not find configuration '" 
						+ getConfigurationPath() + "'.");
			}
		}
	}

	@Override
	public Component renderCustomRuntimeData(String panelId, Object customRuntimeData) {
		// The runtime data is the build id stored by run, so the cast to Long holds for data that
		// run wrote.
		final Long buildId = (Long) customRuntimeData;
		
		// The detachable model reloads the build each time the panel is rendered; if the build has
		// been deleted, an empty list is shown instead of failing.
		return new StepBuildInfoPanel(panelId, "Triggered build: ", new LoadableDetachableModel<List<Build>>() {
			@Override
			protected List<Build> load() {
				BuildManager buildManager = Quickbuild.getInstance(BuildManager.class);
				Build build = buildManager.get(buildId);
				if (build != null)
					return EasyList.create(build);
				else
					return EasyList.create();
			}
		});
	}
	
	/**
	 * Moves the flat serverUrl, userName and password elements into a nested server element, whose
	 * step child has a reference of ../.. pointing two levels up to the step element. The three
	 * old elements are removed even when serverUrl is absent.
	 */
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		String serverUrl = dom.getValue("serverUrl");
		if (serverUrl != null) {
			Element serverElement = dom.getRootElement().addElement("server");
			serverElement.addElement("step").addAttribute("reference", "../..");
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
	
	/**
	 * Turns the boolean waitForFinish into a waitCondition text; any text other than "true" after
	 * trimming becomes "false".
	 */
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		Element element = dom.getRootElement().element("waitForFinish");
		if (element.getTextTrim().equals("true"))
			dom.getRootElement().addElement("waitCondition").setText("true");
		else 
			dom.getRootElement().addElement("waitCondition").setText("false");
		element.detach();
	}
	
	/**
	 * The single configurationPaths text becomes configurationPath, and a successCondition element
	 * is added that migrate4 later removes again.
	 */
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		Element element = dom.getRootElement().element("configurationPaths");
		dom.getRootElement().addElement("configurationPath").setText(element.getText());
		element.detach();
		
		dom.getRootElement().addElement("successCondition").setText("triggeredBuild.successful");
	}
	
	private void migrate4(VersionedDocument dom, Stack<Integer> versions) {
		dom.getRootElement().element("successCondition").detach();
	}

	/**
	 * Changes no elements; when the version stack is empty it pushes two zeros onto it.
	 */
	private void migrate5(VersionedDocument dom, Stack<Integer> versions) {
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
		}
	}

	/**
	 * Turns the text form of waitCondition into a class-typed element: "true" becomes AlwaysWait,
	 * "false" becomes NeverWait, and any other text is kept as the script of a
	 * ScriptWaitCondition.
	 */
	private void migrate6(VersionedDocument dom, Stack<Integer> versions) {
		Element waitConditionElement = dom.getRootElement().element("waitCondition");
		String waitCondition = waitConditionElement.getText().trim();
		// The text is cleared before the class attribute is set, so the old text does not remain
		// beside the new content.
		waitConditionElement.clearContent();
		
		if (waitCondition.equals("true")) {
			waitConditionElement.addAttribute("class", "com.welremex.quickbuild.plugin.basis.waitcondition.AlwaysWait");
		} else if (waitCondition.equals("false")) {
			waitConditionElement.addAttribute("class", "com.welremex.quickbuild.plugin.basis.waitcondition.NeverWait");
		} else {
			waitConditionElement.addAttribute("class", "com.welremex.quickbuild.plugin.basis.waitcondition.ScriptWaitCondition").
					addElement("script").setText(waitCondition);
		}
	}

	/**
	 * Older steps get false for the new field, so they still always generate and run the triggered
	 * build.
	 */
	private void migrate7(VersionedDocument dom, Stack<Integer> versions) {
		dom.getRootElement().addElement("respectBuildCondition").setText("false");
	}
	
	/**
	 * Older steps get false, so they keep not waiting for the triggered build to start.
	 */
	private void migrate8(VersionedDocument dom, Stack<Integer> versions) {
		dom.getRootElement().addElement("waitForStart").setText("false");
	}
	
}

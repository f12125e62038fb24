/*
 * Pulls configuration settings from another QuickBuild server over its REST API and writes them
 * into configurations on this server, optionally walking down through child configurations. run
 * requires the remote build version to equal this one, resolves the source path to a remote id,
 * and then finds the destination path locally, creating any missing trailing segments. It hands
 * off to syncConfiguration, which fetches one remote configuration and saves it either over an
 * existing local one or as a new child. That method audits the change and recurses into children
 * when a recursive option is set. Every REST call reuses the same server URL and credentials.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.rest.RestModule;
import com.welremex.quickbuild.setting.step.nodematcher.NodeMatcher;
import com.welremex.quickbuild.setting.step.nodematcher.ServerNodeMatcher;
import com.welremex.quickbuild.stepsupport.Step;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(
		name="Sync Configurations", 
		category="Maintenance", 
		description="This step syncs settings of specified configurations with another Quickbuild server. "
				+ "<b>It always runs on server node</b>, hence the node matcher can not be specified.")
public class ConfigurationSyncStep extends Step {

	private static final long serialVersionUID = 1L;

	private String serverUrl;
	
	private String userName;
	
	private String password;
	
	private String srcConfigurationPath;
	
	private String destConfigurationPath;
	
	/**
	 * Null turns recursion off entirely. When set, its flags decide whether remote-only children
	 * are added and local-only children are deleted.
	 */
	private RecursiveSyncOption recursiveSyncOption;
	
	@Editable(order=100, name="Remote Server URL", 
			description="Specify URL of another QuickBuild server from which you want to sync configuration settings. "
					+ "For example: <i>http://another-build-server:8810</i>")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get URL of the remote server. Will not be null.")
	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Editable(order=200, name="User Name", description="Specify user to login to the remote QuickBuild server. This user needs to have permission to access "
			+ "settings of specified source configuration below. Leave empty to login anonymously."
			+ "<br><b>NOTE: </b> To sync configurations with secret variables, you will have to specify account with administrative rights here, as "
			+ "otherwise secret variables from source configuration will be masked out for security reasons.")
	@Scriptable
	@ScriptApi("Get name of the user to login to remote QuickBuild server. Null if not specified.")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Editable(order=300, name="Password", description="Specify password for above user.")
	@Scriptable
	@Password
	@ScriptApi("Get password of the user to login to remote QuickBuild server. Null if not specified.")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Editable(order=400, name="Source Configuration", 
			description="Specify path of the source configuration on the remote QuickBuild server to sync from.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get path of the source configuration on the remote QuickBuild server. Will not be null.")
	public String getSrcConfigurationPath() {
		return srcConfigurationPath;
	}

	public void setSrcConfigurationPath(String srcConfigurationPath) {
		this.srcConfigurationPath = srcConfigurationPath;
	}

	@Editable(order=500, name="Destination Configuration", 
			description="Specify path of destination configuration on current server for syncing. The destination configuration "
					+ "will be created automatically if not exist.")
	@NotEmpty
	@ConfigurationPath
	@Scriptable
	@ScriptApi("Get path of the destination configuration on current server. Will not be null.")
	public String getDestConfigurationPath() {
		return destConfigurationPath;
	}

	public void setDestConfigurationPath(String destConfigurationPath) {
		this.destConfigurationPath = destConfigurationPath;
	}

	@Editable(order=600, name="Sync Recursively", 
			description="Whether or not sync recursively. If checked, all descendent configurations with the same name will also be synced.")
	@ScriptApi("Get recursive sync option. Null if not to sync recursively.")
	public RecursiveSyncOption getRecursiveSyncOption() {
		return recursiveSyncOption;
	}

	public void setRecursiveSyncOption(RecursiveSyncOption recursiveSyncOption) {
		this.recursiveSyncOption = recursiveSyncOption;
	}

	@Override
	public NodeMatcher getNodeMatcher() {
		// Always a fresh server matcher, so the step cannot be assigned to another node.
		return new ServerNodeMatcher();
	}

	@Override
	public void run() {
		Context.getLogger().info("Syncing configurations from remote server '{}'...", getServerUrl());
		
		// The version check comes first, so nothing is read or written when the two servers run
		// different builds. The strings must match exactly, character for character.
		WebResource resource = RestModule.resource(getServerUrl(), "rest/version", getUserName(), getPassword());
		String remoteVersion = resource.get(String.class);
		if (!remoteVersion.equals(Bootstrap.buildVersion))
			throw new QuickbuildException("Remote server should be of the same version as current server.");
		
		resource = RestModule.resource(getServerUrl(), "rest/ids", getUserName(), getPassword());
		// Status 204 is treated as the path not existing remotely. Any other non-200 status has
		// its body text added to the error message.
		ClientResponse response = resource.queryParam("configuration_path", getSrcConfigurationPath()).get(ClientResponse.class);
		if (response.getStatus() == 204)
			throw new QuickbuildException("Configuration '" + getSrcConfigurationPath() + "' not found at server '" + getServerUrl() + "'.");
		else if (response.getStatus() != 200) {
			String errorMessage = response.getEntity(String.class);
			throw new QuickbuildException("Error querying id of configuration '" + getSrcConfigurationPath() 
					+ "' at server '" + getServerUrl() + "': " + errorMessage);
		}
		// On status 200 the body is read as the numeric id that every later fetch of the source
		// uses.
		Long srcConfigurationId = response.getEntity(Long.class);
		
		// The first segment must equal the root configuration's name. For "root/a/b" the loop then
		// looks up a under root, and then b under a.
		String[] names = StringUtils.split(getDestConfigurationPath(), '/');
		Configuration destConfiguration = ConfigurationManager.instance.load(Configuration.ROOT_ID);
		if (!destConfiguration.getName().equals(names[0].trim()))
			throw new QuickbuildException("Invalid destination configuratoin path: " + getDestConfigurationPath());
		
		for (int i=1; i<names.length; i++) {
			Configuration parent = destConfiguration;
			destConfiguration = ConfigurationManager.instance.get(destConfiguration, names[i].trim());
			// At the first missing segment, that segment and every one after it are created, each
			// under the one before, then saved and audited. For "root/a/b" with only root present,
			// both a and b are created. The break ends the walk because all remaining segments now
			// exist.
			if (destConfiguration == null) {
				Context.getLogger().info("Can not find destination configuration '" + getDestConfigurationPath() + "' "
						+ "on current server, creating...");
				for (int j=i; j<names.length; j++) {
					destConfiguration = new Configuration(true);
					destConfiguration.setParent(parent);
					destConfiguration.setName(names[j].trim());
					ConfigurationManager.instance.save(destConfiguration);
					String content = VersionedDocument.fromBean(destConfiguration).toXML();
					// The previous audit content is null because no earlier state exists for a new
					// configuration.
					AuditManager.instance.audit(destConfiguration, "Configuration was created.", content, null);
					parent = destConfiguration;
				}
				break;
			}
		}
		
		// addNew is false at the top level because destConfiguration now always exists and is the
		// configuration to overwrite.
		syncConfiguration(srcConfigurationId, destConfiguration, getSrcConfigurationPath(), false);
	}

	/**
	 * addNew decides what destConfiguration means. When false, it is the local configuration to
	 * overwrite; when true, it is the parent under which the remote configuration is created.
	 * srcConfigurationPath is used only for log lines and to build child paths.
	 */
	private void syncConfiguration(Long srcConfigurationId, Configuration destConfiguration, 
			String srcConfigurationPath, boolean addNew) {
		if (!addNew)
			Context.getLogger().info("Syncing '{}' from '{}'...", destConfiguration.getPathName(), srcConfigurationPath);
		else
			Context.getLogger().info("Syncing '{}' from '{}'...", destConfiguration.getPathName() + "/" 
					+ StringUtils.substringAfterLast(srcConfigurationPath, "/"), srcConfigurationPath);

		WebResource resource = RestModule.resource(getServerUrl(), "rest/configurations/" + srcConfigurationId, 
				getUserName(), getPassword());
		Configuration srcConfiguration = resource.get(Configuration.class);
		String prevAuditContent;
		// Taking the parent, name and id from the local configuration makes the save replace it in
		// place under its local name, even if the remote name differs. The old XML is captured
		// before the save so the audit can record both states.
		if (!addNew) {
			srcConfiguration.setParent(destConfiguration.getParent());
			srcConfiguration.setName(destConfiguration.getName());
			srcConfiguration.setId(destConfiguration.getId());
			prevAuditContent = VersionedDocument.fromBean(destConfiguration).toXML();
		} else {
			// A null id makes the save create a new configuration under destConfiguration, keeping
			// the remote name.
			srcConfiguration.setParent(destConfiguration);
			srcConfiguration.setId(null);
			prevAuditContent = null;
		}
		
		ConfigurationManager configurationManager = Quickbuild.getInstance(ConfigurationManager.class);
		// Any error message carried in the fetched configuration is cleared before storing it.
		srcConfiguration.setErrorMessage(null);
		// Saving before recursion matters in the addNew branch, where srcConfiguration becomes the
		// parent passed to its children's calls.
		configurationManager.save(srcConfiguration);

		String auditContent = VersionedDocument.fromBean(srcConfiguration).toXML();
		AuditManager.instance.audit(srcConfiguration, "Configuration was imported", auditContent, prevAuditContent);
		
		if (getRecursiveSyncOption() != null) {
			resource = RestModule.resource(getServerUrl(), "rest/configurations", getUserName(), getPassword());
			// Only direct children are listed. Deeper levels are reached by the recursive calls
			// below.
			Collection<Configuration> remoteChildren = resource.queryParam("parent_id", String.valueOf(srcConfigurationId))
					.queryParam("recursive", "false").get(Collection.class);
			
			Map<String, Long> remoteChildIds = new HashMap<>();
			// Both maps are keyed by name, so children are matched by name across the two servers.
			// If two children share a name, the one listed last wins.
			for (Configuration each: remoteChildren) 
				remoteChildIds.put(each.getName(), each.getId());
			
			if (!addNew) {
				CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
				
				List<Configuration> localChildren = cacheManager.getChildren(destConfiguration.getId());
				Map<String, Long> localChildIds = new HashMap<>();
				for (Configuration each: localChildren) 
					localChildIds.put(each.getName(), each.getId());
				
				// Example: remote children a and b, local children b and c. b is synced onto the
				// local b, and a is created under destConfiguration if additions are on. Each
				// remote name is removed from the local map, which leaves only c.
				for (String remoteChildName: remoteChildIds.keySet()) {
					Long localChildId = localChildIds.get(remoteChildName);
					if (localChildId != null) {
						Configuration localChild = configurationManager.load(localChildId);
						syncConfiguration(remoteChildIds.get(remoteChildName), localChild, 
								srcConfigurationPath + "/" + remoteChildName, false);
					} else if (getRecursiveSyncOption().isSyncAdditions()) {
						syncConfiguration(remoteChildIds.get(remoteChildName), destConfiguration, 
								srcConfigurationPath + "/" + remoteChildName, true);
					}
					localChildIds.remove(remoteChildName);
				}
				// Whatever remains in localChildIds has no remote counterpart and is deleted only
				// when deletions are enabled. The audit entry is recorded against the
				// "Configuration" type name, not the deleted configuration.
				if (getRecursiveSyncOption().isSyncDeletions()) {
					for (String localChildName: localChildIds.keySet()) {
						String configurationNameToDelete = destConfiguration.getPathName() + "/" + localChildName;
						Context.getLogger().info("Deleting configuration '{}' as it does not exist in sync source...", configurationNameToDelete);
						configurationManager.delete(configurationManager.load(localChildIds.get(localChildName)));
						AuditManager.instance.audit("Configuration", "Configuration '" + configurationNameToDelete + "' was deleted.");
					}
				}
			} else {
				// A newly created configuration has no local children, so every remote child is
				// added beneath the just-saved srcConfiguration whatever the additions flag says.
				for (String remoteChildName: remoteChildIds.keySet()) {
					syncConfiguration(remoteChildIds.get(remoteChildName), srcConfiguration, 
							srcConfigurationPath + "/" + remoteChildName, true);
				}
			}
		}
	}
	
}

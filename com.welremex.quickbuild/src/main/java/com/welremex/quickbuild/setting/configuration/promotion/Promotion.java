/*
 * Holds one promotion setting: where builds of a configuration get promoted (a configuration path,
 * optionally on another server), when, with which variables and which files. promote() turns the
 * setting into a PromotionSource and BuildRequest. For a remote server it resolves the destination
 * id and posts the request over REST; otherwise it looks the configuration up locally and asks the
 * BuildEngine to run it. getVariablePromptBeanClass writes and evaluates a Groovy class whose
 * properties are the prompts shown before promoting, and caches it per build id. The static
 * getBuildId/getName read that class name back, and the destination lookup is cached lazily in
 * transient fields.
 */
package com.welremex.quickbuild.setting.configuration.promotion;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.PromotionSource;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.annotation.Sortable;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.rest.RestModule;
import com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition.AutoPromoteCondition;
import com.welremex.quickbuild.setting.configuration.promotion.autopromotecondition.NeverPromote;
import com.welremex.quickbuild.util.Single;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;
import com.welremex.quickbuild.variable.DoNotPrompt;
import com.welremex.quickbuild.variable.PromptSetting;
import com.welremex.quickbuild.variable.Variable;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ScriptApi
public class Promotion implements Serializable, Validatable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(Promotion.class);

	/**
	 * Generated class names are split on underscores by getBuildId and getName, so this prefix
	 * must stay free of underscores or the build id segment would be misread.
	 */
	public static final String VARIABLE_PROMPT_BEAN_PREFIX = "PromoteVariablePromptBean";

	private String name;
	
	private boolean inheritable = true;
	
	private PromoteCondition condition = new IfBuildIsSuccessful();
	
	private PromoteServer server;
	
	private String configurationPath;
	
	/**
	 * Automatic promotion stays off until another condition is set.
	 */
	private AutoPromoteCondition autoPromoteCondition = new NeverPromote();
	
	private boolean promptConfVars;
	
	private List<Variable> variables = new ArrayList<Variable>();
	
	private boolean useExternalArtifacts;
	
	private List<FileDelivery> deliveries = new ArrayList<FileDelivery>();
	
	/**
	 * Maps a build id to the prompt bean class generated for it. It is transient, so it is null
	 * after deserialization and is created on demand by getVariablePromptBeanClassCache.
	 */
	private transient Map<Long, Class<?>> variablePromptBeanClassCache;
	
	/**
	 * Null means the destination has not been looked up yet. A wrapper holding null means it was
	 * looked up and none applies. This lets a missing or remote destination be cached instead of
	 * queried on every call.
	 */
	private transient Single<Configuration> dstConfigurationWrapper;
	
	@Editable(order=10, description="Specify name of the promotion, for example: <i>release</i>, <i>deploy to server1</i>")
	@NotEmpty
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order=50, name="Manual Promote Condition", description="This promotion can be run manually only if this condition "
			+ "is satisfied.")
	@NotNull
	@ScriptApi("Get manual promote condition.")
	public PromoteCondition getCondition() {
		return condition;
	}

	public void setCondition(PromoteCondition condition) {
		this.condition = condition;
	}

	@Editable(order=100, description="Check this if you want to promote builds of this configuration into another QuickBuild " 
			+ "server. Configuration specified below will be considered to reside on the specified server if this option "
			+ "is checked.")
	@ScriptApi("Get the server to which builds of this configuration will be promoted to.")
	public PromoteServer getServer() {
		return server;
	}

	public void setServer(PromoteServer server) {
		this.server = server;
	}

	@Editable(order=200, name="Configuration", description="Specify path of the configuration where you want to promote builds of "
			+ "this configuration into.")
	@ConfigurationPath
	@NotEmpty
	@ScriptApi("Get path of the configuration to which builds of this configuration should be promoted to.")
	@Scriptable
	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	@Editable(order=50, name="Auto Promote Condition", description="This promotion will run automatically after build finishes if "
			+ "this condition is satisfied.")
	@NotNull
	@ScriptApi("Get auto promote condition.")
	public AutoPromoteCondition getAutoPromoteCondition() {
		return autoPromoteCondition;
	}

	public void setAutoPromoteCondition(AutoPromoteCondition autoPromoteCondition) {
		this.autoPromoteCondition = autoPromoteCondition;
	}

	@Editable(name="Prompt Configuration Variables", order=300, description="If checked, all promptable variables defined in and "
			+ "inherited by above configuration will be prompted together with promptable variables defined below when the promomtion "
			+ "is requested.")
	public boolean isPromptConfVars() {
		return promptConfVars;
	}

	public void setPromptConfVars(boolean promptConfVars) {
		this.promptConfVars = promptConfVars;
	}

	@Editable(order=500, description="Define variables to be used in promotion process. During a promotion process, variables "
			+ "will be searched in below order:"
			+ "<ul>"
			+ "<li>Promotion variables defined here.</li>"
			+ "<li>Variables defined in destination configuration and its ancestors.<li>"
			+ "<li>Variables stored in the source build (displayed in variables tab of the build).</li>"
			+ "</ul>")	
	@Sortable
	public List<Variable> getVariables() {
		return variables;
	}

	public void setVariables(List<Variable> variables) {
		this.variables = variables;
	}

	@Editable(order=550, description="If checked, 'Files to Promote' defined below will be retrieved from external artifact directory "
			+ "specified in configuration setting")
	public boolean isUseExternalArtifacts() {
		return useExternalArtifacts;
	}

	public void setUseExternalArtifacts(boolean useExternalArtifacts) {
		this.useExternalArtifacts = useExternalArtifacts;
	}

	@Editable(name="Files to Promote", order=600, description="Specify files to promote. Promoted files will be sent to workspace of the "
			+ "node running master step in destination configuration.")
	@ScriptApi("Get files to promote.")
	public List<FileDelivery> getDeliveries() {
		return deliveries;
	}

	public void setDeliveries(List<FileDelivery> deliveries) {
		this.deliveries = deliveries;
	}
	
	@Editable(order=700, description="Whether or not this promotion can be inherited by child configurations")
	public boolean isInheritable() {
		return inheritable;
	}

	public void setInheritable(boolean inheritable) {
		this.inheritable = inheritable;
	}

	/**
	 * Generates the class once per build id and returns the cached class afterwards, even if the
	 * variables change later. The build is pushed on the Context for the whole generation so
	 * prompt settings are evaluated against it, and the finally block pops it again on every exit
	 * path.
	 */
	public Class<?> getVariablePromptBeanClass(Build build) {
		Class<?> variablePromptBeanClass = getVariablePromptBeanClassCache().get(build.getId());
		
		if (variablePromptBeanClass == null) {
			try {
				Context.push(build);
				
				StringBuffer buffer = new StringBuffer("groovy:");
				// These imports let the property definitions emitted by the prompt settings use
				// annotation and validation constraint names without qualification.
				buffer.append("import com.welremex.quickbuild.annotation.*;\n");
				buffer.append("import javax.validation.constraints.*;\n");
				buffer.append("import org.hibernate.validator.constraints.*;\n");
				// class name encodes build id and hex-encoded promotion name; parsed back by getBuildId/getName
				String className = VARIABLE_PROMPT_BEAN_PREFIX + "_" + build.getId() + "_" + new String(Hex.encodeHex(getName().getBytes()));
				// For build id 42 and promotion name "release", the class is
				// PromoteVariablePromptBean_42_72656c65617365.
				buffer.append("class " + className + " {\n");
				
				// The index counts every variable, prompted or not, and keeps counting into
				// destination variables. Each property's order is therefore
				// promptOrder*100+position: a variable with order 2 in third place gets 202, so
				// ties on order are broken by position.
				int index = 0;
				
				for (Variable var: getVariables()) {
					// DoNotPrompt settings are excluded before shouldPrompt is asked, so only
					// promptable variables contribute properties.
					if (!(var.getPromptSetting() instanceof DoNotPrompt) && var.getPromptSetting().shouldPrompt(this)) {
						buffer.append(var.getPromptSetting().getPropertyDef(var.getName(), var.getPromptSetting().getOrder()*100+index));
					}
					index++;
				}
				
				if (isPromptConfVars()) {
					// This is null when a remote server is set, so destination variables are only
					// added for a local destination.
					Configuration dstConfiguration = getDstConfiguration();
					if (dstConfiguration != null) {
						try {
							// The destination is pushed on top of the build so its variables'
							// prompt settings resolve against it. It is popped before the outer
							// pop, which keeps the Context stack balanced.
							Context.push(dstConfiguration);
							for (Variable var: dstConfiguration.findVariables()) {
								// Destination variables that Variable.contains finds among the
								// promotion's own variables are skipped, so such a variable is
								// prompted at most once, through the promotion's definition.
								if (!Variable.contains(getVariables(), var) && !(var.getPromptSetting() instanceof DoNotPrompt)) {
									// Unlike promotion variables, destination prompt settings pass
									// through installInterpolator before shouldPrompt and
									// getPropertyDef are called on them.
									PromptSetting promptSetting = ScriptEngine.instance.installInterpolator(var.getPromptSetting());
									if (promptSetting.shouldPrompt(this)) {
										buffer.append(promptSetting.getPropertyDef(var.getName(), promptSetting.getOrder()*100+index));
									}
								}
								index++;
							}
						} finally {
							Context.pop();
						}
					}
				}
				
				buffer.append("}\n");
				buffer.append("return " + className + ";");
				logger.debug("Constucted promote option bean:\n" + buffer.toString());
				// The script ends with "return className", so evaluating it yields the Class
				// object itself, which is cast and then cached under the build id.
				variablePromptBeanClass = (Class<?>) ScriptEngine.instance.evaluate(buffer.toString(), Context.buildEvalContext(null, null));
				getVariablePromptBeanClassCache().put(build.getId(), variablePromptBeanClass);
			} finally {
				Context.pop();
			}
		}
		return variablePromptBeanClass;
	}

	@ScriptApi("Get variable of specified name. Null if not found.")
	public Variable getVar(String varName) {
		for (Variable var: getVariables()) {
			if (var.getName().equals(varName))
				return var;
		}
		if (isPromptConfVars() && getDstConfiguration() != null) {
			for (Variable var: getDstConfiguration().findVariables()) {
				if (var.getName().equals(varName)) {
					ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
					Variable newVar = scriptEngine.installInterpolator(var);
					newVar.setConfigurationId(getDstConfiguration().getId());
					return newVar;
				}
			}
		}		
		return null;
	}

	/**
	 * Promotions are matched by name only; other settings are not compared.
	 */
	public static boolean contains(Collection<Promotion> promotions, Promotion promotion) {
		for (Promotion each: promotions) {
			if (each.getName().equals(promotion.getName()))
				return true;
		}
		return false;
	}
	
	/**
	 * For "PromoteVariablePromptBean_42_72656c65617365", the text after the first underscore is
	 * "42_72656c65617365", and the part before the next underscore gives 42. A non-numeric segment
	 * makes Long.valueOf throw NumberFormatException.
	 */
	public static Long getBuildId(String variablePromptBeanClassName) {
		String suffix = StringUtils.substringAfter(variablePromptBeanClassName, "_");
		return Long.valueOf(StringUtils.substringBefore(suffix, "_"));
	}

	/**
	 * The hex segment after the second underscore contains no underscores, so the whole remainder
	 * decodes back to the name, e.g. "release". Invalid hex is rethrown as a RuntimeException.
	 */
	public static String getName(String variablePromptBeanClassName) {
		String suffix = StringUtils.substringAfter(variablePromptBeanClassName, "_");
		try {
			return new String(Hex.decodeHex(StringUtils.substringAfter(suffix, "_").toCharArray()));
		} catch (DecoderException e) {
			throw new RuntimeException(e);
		}
	}
	
	@ScriptApi("Promote specified build.")
	public void promote(Build build) {
		promote(build, new HashMap<String, String>());
	}
	
	@ScriptApi("Promote specified build with specified variables.")
	public Configuration promote(Build build, Map<String, String> promptVarValues) {
		return promote(build, promptVarValues, false);
	}

	@ScriptApi("Promote specified build with specified variables. The third param tells QB whether this is an automated promotion.")
	public Configuration promote(Build build, Map<String, String> promptVarValues, boolean autoPromote) {
		// Prompted values are written into this promotion's own Variable objects, so they remain
		// set for later calls on the same instance. Keys that match no promotion variable only
		// reach the request through varValues below.
		if (promptVarValues != null) {
			for (Variable var: getVariables()) {
				if (promptVarValues.containsKey(var.getName()))
					var.setValue(promptVarValues.get(var.getName()));
			}
		}
		
		PromotionSource promotionSource = new PromotionSource();
		promotionSource.setBuildId(build.getId());
		promotionSource.setPromotionName(getName());
		promotionSource.setAutomated(autoPromote);
		promotionSource.setUseExternalArtifacts(isUseExternalArtifacts());
		for (FileDelivery each: getDeliveries()) {
			com.welremex.quickbuild.FileDelivery delivery = new com.welremex.quickbuild.FileDelivery();
			delivery.setDestPath(each.getDestPath());
			delivery.setFilePatterns(each.getFilePatterns());
			delivery.setSrcPath(each.getSrcPath());
			delivery.setCompress(each.isCompress());
			promotionSource.getDeliveries().add(delivery);
		}
		// Promotion values go in first and prompted values overwrite them. For example, promotion
		// var env=qa with prompted {env=prod, x=1} gives {env=prod, x=1}, which also carries
		// destination variables the promotion does not define.
		Map<String, String> varValues = new HashMap<String, String>();
		for (Variable var: getVariables())
			varValues.put(var.getName(), var.getValue());
		if (promptVarValues != null)
			varValues.putAll(promptVarValues);		

		BuildRequest request = new BuildRequest();
		request.setPromotionSource(promotionSource);
		request.setRespectBuildCondition(false);
		request.getVariables().putAll(varValues);
		
		if (getServer() != null) {
			// The source server record carries this server's URL together with the user name and
			// password configured for the remote server.
			promotionSource.setServer(new com.welremex.quickbuild.PromoteServer());
			promotionSource.getServer().setUrl(Quickbuild.getInstance().getUrl());
			promotionSource.getServer().setUserName(getServer().getUserName());
			promotionSource.getServer().setPassword(getServer().getPassword());
			// The remote server is first asked for the destination's id by path. Status 204 means
			// no such configuration, any other non-200 status reports the response body, and a 200
			// body is the id.
			WebResource resource = RestModule.resource(getServer().getUrl(), "rest/ids", getServer().getUserName(), getServer().getPassword());
			ClientResponse response = resource
					.queryParam("configuration_path", getConfigurationPath())
					.get(ClientResponse.class);
			if (response.getStatus() == 204) {
				throw new QuickbuildException("Promotion destination '" + getConfigurationPath() + "' is not found at server '" + getServer().getUrl() + "'.");
			} else if (response.getStatus() != 200) {
				throw new QuickbuildException("Error querying id of promotion destination '" + getConfigurationPath() + 
						"' at server '" + getServer().getUrl() + "': " + response.getEntity(String.class));
			} else {
				request.setConfigurationId(response.getEntity(Long.class));
				// The finished request is posted to the remote server's build_requests resource.
				// No local Configuration exists for it, hence the null return.
				resource = RestModule.resource(getServer().getUrl(), "rest/build_requests", getServer().getUserName(), getServer().getPassword());
				resource.post(request);
				return null;
			}
		} else {
			// A local destination path that cannot be resolved aborts the promotion before any
			// build is requested.
			Configuration configuration = ConfigurationManager.instance.get(getConfigurationPath());
			if (configuration == null) 
				throw new QuickbuildException("Can not find promotion destination '" + getConfigurationPath() + "'.");
			else
				request.setConfigurationId(configuration.getId());
			
			// The build is requested on behalf of the current Context user.
			Quickbuild.getInstance(BuildEngine.class).requestBuild(Context.getUser(), false, request);
			
			// An audit entry naming the source configuration and build version is written only
			// when the destination enables auditing of build requests.
			if (configuration.findAuditBuildRequest()) 
				AuditManager.instance.audit(configuration, "Promotion was requested from " + build.getConfiguration() + ":" + build.getVersion() + ".");
			
			return configuration;
		}
	}
	
	/**
	 * The first lookup is kept for the life of the instance, so later changes to the server or
	 * path are not seen until the transient wrapper is reset by deserialization. With a remote
	 * server the result is always null.
	 */
	private Configuration getDstConfiguration() {
		if (dstConfigurationWrapper == null) {
			Configuration dstConfiguration;
			if (getServer() == null) {
				ConfigurationManager configurationManager = Quickbuild.getInstance(ConfigurationManager.class);
				dstConfiguration = configurationManager.get(getConfigurationPath());
			} else {
				dstConfiguration = null;
			}
			dstConfigurationWrapper = new Single<Configuration>(dstConfiguration);
		}
		return dstConfigurationWrapper.getValue();
	}

	@Override
	public void validate(Set<String> properties, ErrorContext errorContext) {
		if (getServer() != null && isPromptConfVars()) {
			errorContext.setError("promptConfVars", "This option can only be set when destination configuration "
					+ "resides on current server.");
		}
	}
	
	/**
	 * Created lazily because the transient field is null after deserialization.
	 */
	public Map<Long, Class<?>> getVariablePromptBeanClassCache() {
		if (variablePromptBeanClassCache == null)
			variablePromptBeanClassCache = new HashMap<Long, Class<?>>();
		return variablePromptBeanClassCache;
	}

}

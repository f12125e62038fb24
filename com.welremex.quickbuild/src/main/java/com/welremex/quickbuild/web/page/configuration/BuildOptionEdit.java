/*
 * Lets a user fill in the prompt variables of a configuration and then request a build with them.
 * On initialization it loads the user's saved values, decrypting those whose getter is marked
 * Password. It fills in interpolated variable defaults where a value is missing or not remembered,
 * then copies everything into a new instance of the configuration's prompt bean. On submit it
 * turns each edited property back into a string. For a logged-in user it saves all values except
 * FileInput ones, encrypting passwords. It then requests the build and shows the outcome as a
 * session message.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.RequestResult;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.FileInput;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.BuildOptionManager;
import com.welremex.quickbuild.model.BuildOption;
import com.welremex.quickbuild.typeconverter.TypeConverter;
import com.welremex.quickbuild.typeconverter.TypeConverterRegistry;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.variable.Variable;
import com.welremex.quickbuild.variable.VariableBeanHelper;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.page.PageBack;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class BuildOptionEdit extends ConfigurationPage {

	private static final Logger logger = LoggerFactory.getLogger(BuildOptionEdit.class);
	
	/**
	 * Used only by the cancel link to go back to the previous page.
	 */
	private PageBack pageback;
	
	public BuildOptionEdit(Long configurationId, PageBack pageback) {
		super(configurationId);
		
		this.pageback = pageback;
	}

	/**
	 * Keeps the property name when the configuration has a variable of that exact name; otherwise
	 * it capitalizes the first character, so "buildType" becomes "BuildType". An empty name fails
	 * on chars[0].
	 */
	private String getVarName(String propertyName) {
		if (Context.getConfiguration().findVar(propertyName) != null)
			return propertyName;
		else {
			char[] chars = propertyName.toCharArray();
			chars[0] = Character.toUpperCase(chars[0]);
			return new String(chars);
		}
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		Class<?> variablePromptBeanClass = Context.getConfiguration().getVariablePromptBeanClass();
		
		// Stays null when there is no user or no saved option, and is then replaced by an empty
		// map.
		Map<String, String> variableValues = null;
		if (Context.getUser() != null) {
			BuildOption buildOption = BuildOptionManager.instance.get(Context.getUser(), Context.getConfiguration());
			if (buildOption != null) {
				variableValues = buildOption.getVariables();
				// Password values are decrypted in place in the map from getVariables. If a key
				// has no getter or decryption fails, the exception is swallowed and the stored
				// value is kept.
				for (String key: variableValues.keySet()) {
					try {
						Method getter = BeanUtils.getGetter(variablePromptBeanClass, key);
						if (getter.getAnnotation(Password.class) != null)
							variableValues.put(key, StringUtils.decrypt(variableValues.get(key)));
					} catch (Exception e) {
					}
				}
			}
		}
		if (variableValues == null)
			variableValues = new HashMap<>();
		
		/*
		 * Put default values into variable values if it is not already 
		 * available to facilitate bean instantiation and manipulation below. 
		 */
		for (Field field: variablePromptBeanClass.getFields()) {
			// A saved value survives only when the variable's prompt setting is remember;
			// otherwise the interpolated default replaces it. Validate.notNull throws
			// IllegalArgumentException when a prompt field has no matching variable.
			if (VariableBeanHelper.isPromptField(field)) {
				Variable var = Context.getConfiguration().findVar(field.getName());
				Validate.notNull(var);
				if (!variableValues.containsKey(field.getName()) || !var.getPromptSetting().isRemember()) {
					String varValue = ScriptEngine.instance.interpolate(var.getValue(), 
							Context.buildEvalContext(getConfiguration(), null));
					variableValues.put(field.getName(), varValue);
				} 
			}
		}
		
		final Object variableBean = ClassUtils.instantiateClass(variablePromptBeanClass);
		for (Method getter: BeanUtils.getGetters(variablePromptBeanClass)) {
			if (getter.getAnnotation(Editable.class) != null) {
				Method setter = BeanUtils.getSetter(getter);
				TypeConverter typeConverter = Quickbuild.getInstance(TypeConverterRegistry.class).getTypeConverter(getter);
				String varName = getVarName(BeanUtils.getPropertyName(getter));
				String varValue = variableValues.get(varName);
				if (typeConverter != null) {
					// Date values are stored with a time zone offset appended at submit. A value
					// ending in " +0800" or " -0500" loses its last space-separated part here so
					// the converter sees only the date text.
					if (getter.getReturnType() == Date.class && varValue != null) {
						varValue = varValue.trim();
						if (varValue.contains(" +") || varValue.contains(" -"))
							varValue = StringUtils.substringBeforeLast(varValue, " ");
					}
					// Conversion or setter failures are logged only when a value was present; a
					// null value that fails leaves the bean's own default silently.
					try {
						setter.invoke(variableBean, typeConverter.toObject(getter.getReturnType(), varValue)); 
					} catch (Exception e) {
						if (varValue != null)
							logger.error("Error setting default value for variable prompting.", e);
					}
				} else if (StringUtils.isNotBlank(varValue)) {
					try {
						setter.invoke(variableBean, StringUtils.string2obj(varValue));
					} catch (Exception e) {
						if (varValue != null)
							logger.error("Error setting default value for variable prompting.", e);
					} 
				} 
			}
		}
		
		// The BeanEditor added below renders and edits this context, and onSubmit reads the edited
		// values back from it.
		final EditContext editContext = new EditContext(variableBean);
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				editContext.validate(false);
				
				if (!editContext.hasError()) {
					Map<String, String> variableMap = new HashMap<>();
					
					// Pattern "Z" gives the RFC 822 offset of the user's time zone, such as
					// "+0800". It is appended to Date values, which makes them match the stripping
					// done during initialization.
					SimpleDateFormat sdf = new SimpleDateFormat("Z");
					sdf.setTimeZone(Context.getTimeZone());
					
					String timeZone = sdf.format(new Date());
					
					// Converter-backed properties hold String values; all others hold a nested
					// EditContext or null, hence the casts below.
					for (EditContext.EditableProperty property: editContext.getProperties()) {
						String varName = getVarName(property.getName());
						Method getter = BeanUtils.getGetter(editContext.getBeanClass(), property.getName());
						TypeConverter typeConverter = Quickbuild.getInstance(TypeConverterRegistry.class).getTypeConverter(getter);
						if (typeConverter != null) {
							if (getter.getReturnType() == Date.class && property.getValue() != null)
								variableMap.put(varName, ((String)property.getValue()).trim() + " " + timeZone);
							else
								variableMap.put(varName, (String)property.getValue());							
						} else {
							// A fresh bean is filled from the nested context and serialized, which
							// requires it to be Serializable or the cast fails.
							if (property.getValue() != null) {
								EditContext propertyEditContext = (EditContext) property.getValue();
								Object propertyBean = ClassUtils.instantiateClass(propertyEditContext.getBeanClass());
								propertyEditContext.update(propertyBean);
								variableMap.put(varName, StringUtils.obj2string((Serializable) propertyBean));
							} else {
								variableMap.put(varName, null);
							}
						}
					}
					
					// Anonymous users get a build with these values, but nothing is saved for
					// them.
					if (Context.getUser() != null) {
						BuildOption buildOption = BuildOptionManager.instance.get(Context.getUser(), Context.getConfiguration());
						if (buildOption == null) {
							buildOption = new BuildOption();
							buildOption.setConfiguration(Context.getConfiguration());
							buildOption.setUser(Context.getUser());
						}
						
						// FileInput properties are left out of the saved map yet still go into the
						// build request through variableMap.
						Map<String, String> variableMapToSave = new LinkedHashMap<>();
						
						for (Map.Entry<String, String> entry: variableMap.entrySet()) {
							Method getter = BeanUtils.getGetter(editContext.getBeanClass(), entry.getKey());
							if (getter.getAnnotation(FileInput.class) == null) {
								if (getter.getAnnotation(Password.class) != null)
									variableMapToSave.put(entry.getKey(), StringUtils.encrypt(entry.getValue()));
								else
									variableMapToSave.put(entry.getKey(), entry.getValue());
							}
						}
						buildOption.setVariables((LinkedHashMap<String, String>) variableMapToSave);
						BuildOptionManager.instance.save(buildOption);
					}
					
					BuildRequest request = new BuildRequest();
					request.setConfigurationId(getConfiguration().getId());
					// The build is requested without regard to the configuration's build
					// condition.
					request.setRespectBuildCondition(false);
					request.getVariables().putAll(variableMap);
					RequestResult result = BuildEngine.instance.requestBuild(Context.getUser(), false, request);
					// A request id means the build was queued. Otherwise a numeric reject reason
					// is reported as the pre-queue script's status code.
					if (result.getRequestId() != null) {
						if (getConfiguration().findAuditBuildRequest())
							AuditManager.instance.audit(getConfiguration(), "Build was requested.");
						getSession().info("Build request has been queued.");
					} else if (NumberUtils.isNumber(result.getRejectReason())) {
						getSession().warn("Pre-queue script returns status code: " + result.getRejectReason());
					} else {
						getSession().warn(result.getRejectReason());
					}
					
					// Redirects to the configuration overview whether the request was queued or
					// rejected.
					setResponsePage(ConfigurationOverview.class, ConfigurationOverview.params4(getConfigurationId()));
				} else {
					getSession().error("Fix errors below.");
				}
			}
			
		};

		form.add(new BeanEditor("editor", editContext));
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				pageback.go();
			}
			
		});
		
		// Multipart encoding lets file input properties upload their content.
		form.setMultiPart(true);
		add(form);
	}

	public void configurationChanged() {
		setResponsePage(ConfigurationOverview.class, ConfigurationOverview.params4(getConfigurationId()));
	}
	
	/**
	 * Returns null, so no page parameters are supplied for this page.
	 */
	@Override
	protected PageParameters getPageParameters(Long configurationId) {
		return null;
	}

}

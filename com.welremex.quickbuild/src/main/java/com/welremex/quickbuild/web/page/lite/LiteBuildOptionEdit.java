/*
 * Shows a form for the variables a configuration prompts for, and requests a build of that
 * configuration with the values entered. For a logged-in user, the user's saved build option for
 * the configuration pre-fills the form, and on submit the entered values are saved back to it.
 * Password values are decrypted when loaded and encrypted when saved. File inputs are not saved.
 * The page gets the configuration id and a PageBack from its caller, and it calls that PageBack
 * after a submit that passes validation or on cancel.
 */
package com.welremex.quickbuild.web.page.lite;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.RequestResult;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.FileInput;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.BuildOptionManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.BuildOption;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.typeconverter.TypeConverter;
import com.welremex.quickbuild.typeconverter.TypeConverterRegistry;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.page.BasePage;
import com.welremex.quickbuild.web.page.PageBack;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;

@SuppressWarnings("serial")
public class LiteBuildOptionEdit extends BasePage{
	/**
	 * Only the id is kept, and the configuration is loaded again in onInitialize and in onSubmit,
	 * so the page holds no loaded entity between requests.
	 */
	private Long configurationId;
	
	/**
	 * Where both a completed submit and cancel go; the dashboard passes one that returns to
	 * itself.
	 */
	private PageBack pageback;
	
	public LiteBuildOptionEdit(Long configurationId, PageBack pageback) {
		this.configurationId = configurationId;
		this.pageback = pageback;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		Configuration configuration = ConfigurationManager.instance.load(configurationId);
		
		Class<?> beanClass = configuration.getVariablePromptBeanClass();
		
		Map<String, String> variableMap = null;
		
		// Saved values are looked up only for a logged-in user; anonymous users always start from
		// the bean's own defaults.
		if (Context.getUser() != null) {
			BuildOption buildOption = BuildOptionManager.instance.get(Context.getUser(), configuration);
			
			if (buildOption != null) {
				variableMap = buildOption.getVariables();
				
				// password values are stored encrypted
				for (String key: variableMap.keySet()) {
					// If the getter lookup or the decryption throws, the exception is ignored and
					// that key keeps its stored value.
					try {
						Method getter = BeanUtils.getGetter(beanClass, key);
						
						if (getter.getAnnotation(Password.class) != null)
							variableMap.put(key, StringUtils.decrypt(variableMap.get(key)));
					} catch (Exception e) {
					}
				}
			}
		}
		
		// With no user or no saved option the map is empty, so each lookup below returns null and
		// each property gets whatever its converter makes of null.
		if (variableMap == null)
			variableMap = new HashMap<>();
		
		Object variableBean;
		try {
			// The prompt bean class needs an accessible no-argument constructor; if creating it
			// fails, the exception is rethrown unchecked and page setup stops.
			variableBean = beanClass.newInstance();
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
			
		// Only Editable getters are filled; each saved string is found by property name and turned
		// back into the getter's return type by that getter's registered converter.
		for (Method getter: BeanUtils.getGetters(beanClass)) {
			if (getter.getAnnotation(Editable.class) != null) {
				Method setter = BeanUtils.getSetter(getter);
				
				TypeConverter typeConverter = Quickbuild.getInstance(TypeConverterRegistry.class).getTypeConverter(getter);
				// A property with no converter, or whose conversion or setter call throws, keeps
				// the value the new bean was built with.
				if (typeConverter != null) {
					try {
						setter.invoke(variableBean, typeConverter.toObject(getter.getReturnType(), variableMap.get(BeanUtils.getPropertyName(getter))));
					} catch (Exception e) {
					}
				}
			}
		}
		
		final EditContext editContext = new EditContext(variableBean);

		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				editContext.validate(false);
				// On a validation error nothing is saved and no build is requested, and the form
				// shows again under a session error.
				if (!editContext.hasError()) {
					// Loaded again because the configuration from page setup was a local of
					// onInitialize and is not kept between requests.
					Configuration configuration = ConfigurationManager.instance.load(configurationId);
					
					Map<String, String> variableMap = new HashMap<>();
					
					// The cast needs every edited property value to be a String or null.
					for (EditContext.EditableProperty prop: editContext.getProperties()) 
						variableMap.put(prop.getName(), (String) prop.getValue());
					
					// Only a logged-in user has values saved; the build is requested in either
					// case.
					if (Context.getUser() != null) {
						BuildOption buildOption = BuildOptionManager.instance.get(Context.getUser(), configuration);

						// On the first run for this user and configuration, a new option tied to
						// both is created here and saved below.
						if (buildOption == null) {
							buildOption = new BuildOption();
							buildOption.setConfiguration(configuration);
							buildOption.setUser(Context.getUser());
						}

						// The saved map keeps the order of the HashMap iteration above, not the
						// bean's property order.
						Map<String, String> variableMapToSave = new LinkedHashMap<>();
						
						for (Map.Entry<String, String> entry: variableMap.entrySet()) {
							Method getter = BeanUtils.getGetter(editContext.getBeanClass(), entry.getKey());
							// file inputs are not remembered
							if (getter.getAnnotation(FileInput.class) != null)
								continue;
							// Encryption applies only to the saved copy; the build request below
							// gets the plain values from variableMap, including file inputs that
							// are never saved.
							if (getter.getAnnotation(Password.class) != null)
								variableMapToSave.put(entry.getKey(), StringUtils.encrypt(entry.getValue()));
							else
								variableMapToSave.put(entry.getKey(), entry.getValue());
						}
						
						buildOption.setVariables((LinkedHashMap<String, String>) variableMapToSave);
						BuildOptionManager.instance.save(buildOption);
					}
					
					BuildRequest request = new BuildRequest();
					request.setConfigurationId(configurationId);
					request.setRespectBuildCondition(false);
					request.getVariables().putAll(variableMap);
					// A non-null request id means the request was queued; otherwise the reject
					// reason is shown, and a reason that parses as a number is reported as a
					// status code, e.g. "2" becomes "Pre-queue script returns status code: 2".
					RequestResult result = BuildEngine.instance.requestBuild(Context.getUser(), false, request);
					
					if (result.getRequestId() != null) {
						if (configuration.findAuditBuildRequest())
							AuditManager.instance.audit(configuration, "Build was requested via lite GUI.");
						getSession().info("Build request has been queued.");
					} else if (NumberUtils.isNumber(result.getRejectReason())) {
						getSession().warn("Pre-queue script returns status code: " + result.getRejectReason());
					} else {
						getSession().warn(result.getRejectReason());
					}
					// Messages go on the session so they are still shown after the page that
					// pageback navigates to.
					pageback.go();
				} else {
					getSession().error("Fix errors below");
				}
			}
			
		};
		form.add(new BeanEditor("editor", editContext));
		// Cancel leaves without validating, saving or requesting a build.
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				pageback.go();
			}
			
		});
		
		add(form);
	}

}

/*
 * Builds a form for the variables a promotion prompts for, prefills it, and runs the promotion on
 * submit. Initial strings come from the user's saved PromoteOption for this configuration and
 * promotion, with password values decrypted, and are replaced by each prompt variable's current
 * value when nothing was saved or the prompt does not remember. These strings are converted into a
 * bean edited through a BeanEditor. On a valid submit the bean is turned back into strings, saved
 * for the user with passwords encrypted, and passed to promotion.promote, after which control
 * returns to the previous component or to a page.
 */
package com.welremex.quickbuild.web.page.build;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.PromoteOptionManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.PromoteOption;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;
import com.welremex.quickbuild.typeconverter.TypeConverter;
import com.welremex.quickbuild.typeconverter.TypeConverterRegistry;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.variable.Variable;
import com.welremex.quickbuild.variable.VariableBeanHelper;
import com.welremex.quickbuild.web.ContextAware;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.page.configuration.ConfigurationOverview;
import com.welremex.quickbuild.web.page.configuration.ConfigurationPage;
import com.welremex.quickbuild.web.page.dashboard.GadgetPanel;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class PromoteOptionEdit extends Panel implements ContextAware {
	
	private static final Logger logger = LoggerFactory.getLogger(PromoteOptionEdit.class);
	
	/**
	 * Returned by getContext and set only through setBuild; the form itself reads the build from
	 * Context.
	 */
	private Build build;
	
	private Promotion promotion;
	
	/**
	 * Component restored with replaceWith after submit or cancel; when null, the response goes to
	 * a page instead.
	 */
	private Component previous;
	
	public PromoteOptionEdit(String panelId, Promotion promotion, Component previous) {
		super(panelId);
		
		this.promotion = promotion;
		this.previous = previous;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new Label("promotionName", promotion.getName()));
		
		Class<?> variablePromptBeanClass = promotion.getVariablePromptBeanClass(Context.getBuild());

		Map<String, String> variableValues = null;
		
		if (Context.getUser() != null) {
			PromoteOption promoteOption = PromoteOptionManager.instance.get(
					Context.getUser(), 
					Context.getConfiguration(), 
					promotion.getName());
			if (promoteOption != null) {
				variableValues = promoteOption.getVariables();
				
				// For each stored key the prompt bean's getter is looked up, and a value whose
				// getter carries @Password is decrypted in place in the saved map.
				for (String key: variableValues.keySet()) {
					try {
						Method getter = BeanUtils.getGetter(variablePromptBeanClass, key);
						if (getter.getAnnotation(Password.class) != null)
							variableValues.put(key, StringUtils.decrypt(variableValues.get(key)));
					} catch (Exception e) {
						// values that cannot be resolved are kept as stored
					}
				}
			}
		}

		if (variableValues == null)
			variableValues = new HashMap<>();

		// Each public prompt field must have a matching promotion variable, otherwise
		// Validate.notNull throws. When the variable names a configuration, that configuration is
		// pushed on Context while its value is evaluated, and the finally pops it so the stack
		// stays balanced even if evaluation throws.
		for (Field field: variablePromptBeanClass.getFields()) {
			if (VariableBeanHelper.isPromptField(field)) {
				Variable var = promotion.getVar(field.getName());
				Validate.notNull(var);
				
				Configuration configuration = null;
				if (var.getConfigurationId() != null)
					configuration = ConfigurationManager.instance.load(var.getConfigurationId());
				
				if (configuration != null)
					Context.push(configuration);
				
				try {
					// A saved value survives only when it exists and the prompt setting remembers;
					// with remembering off, the variable's current value always overwrites it.
					if (!variableValues.containsKey(field.getName()) || !var.getPromptSetting().isRemember())
						variableValues.put(field.getName(), var.getValue());
				} finally {
					if (configuration != null)
						Context.pop();
				}
			}
		}
		
		Object variableBean = ClassUtils.instantiateClass(variablePromptBeanClass);

		// Values are looked up through getVarName, so a property "version" reads variable
		// "version" if the promotion defines it, otherwise "Version".
		for (Method getter: BeanUtils.getGetters(variablePromptBeanClass)) {
			if (getter.getAnnotation(Editable.class) != null) {
				Method setter = BeanUtils.getSetter(getter);

				TypeConverter typeConverter = Quickbuild.getInstance(TypeConverterRegistry.class)
						.getTypeConverter(getter);
				
				String varName = getVarName(promotion, BeanUtils.getPropertyName(getter));
				String varValue = variableValues.get(varName);

				if (typeConverter != null) {
					// Submitted dates are stored as value plus a space and a zone offset such as
					// "+0800"; that last token is stripped here so the converter gets only the
					// value it produced.
					if (getter.getReturnType() == Date.class && varValue != null){
						varValue = varValue.trim();
						if (varValue.contains(" +") || varValue.contains(" -"))
							varValue = StringUtils.substringBeforeLast(varValue, " ");
					}
					try {
						setter.invoke(variableBean, typeConverter.toObject(getter.getReturnType(), varValue));
					} catch (Exception e) {
						// A conversion failure is logged only when there was a value; a null value
						// that cannot be converted leaves the bean default silently.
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
		
		final EditContext editContext = new EditContext(variableBean);
		Form form = new Form("form") {

			@Override
			protected void onSubmit() {
				editContext.validate(false);
				if (!editContext.hasError()) {
					Map<String, String> variableMap = new HashMap<>();
					// Pattern "Z" yields the user's time-zone offset at the current instant, for
					// example "+0800", which is appended to every non-null Date value.
					SimpleDateFormat sdf = new SimpleDateFormat("Z");
					sdf.setTimeZone(Context.getTimeZone());
					String timeZone = sdf.format(new Date());

					for (EditContext.EditableProperty property: editContext.getProperties()) {
						String varName = getVarName(promotion, property.getName());
						Method getter = BeanUtils.getGetter(editContext.getBeanClass(), property.getName());
						
						TypeConverter typeConverter = Quickbuild.getInstance(TypeConverterRegistry.class)
								.getTypeConverter(getter);
						
						if (typeConverter != null) {
							if (getter.getReturnType() == Date.class && property.getValue() != null)
								variableMap.put(varName, ((String) property.getValue()).trim() + " " + timeZone);
							else
								variableMap.put(varName, (String)property.getValue());
						} else if (property.getValue() != null) {
							// Here the property value is the EditContext of a nested bean: a fresh
							// bean is instantiated, filled by update, then serialized into one
							// string.
							EditContext propertyEditContext = (EditContext) property.getValue();
							Object propertyBean = ClassUtils.instantiateClass(propertyEditContext.getBeanClass());
							propertyEditContext.update(propertyBean);
							variableMap.put(varName, StringUtils.obj2string((Serializable) propertyBean));
						} else {
							variableMap.put(varName, null);
						}
					}
					
					// Options are remembered only for a logged-in user; a new PromoteOption keyed
					// by user, configuration and promotion name is created when none exists.
					if (Context.getUser() != null) {
						PromoteOption promoteOption = PromoteOptionManager.instance.get(
								Context.getUser(), 
								Context.getConfiguration(), 
								promotion.getName());
						if (promoteOption == null) {
							promoteOption = new PromoteOption();
							promoteOption.setName(promotion.getName());
							promoteOption.setConfiguration(Context.getConfiguration());
							promoteOption.setUser(Context.getUser());
						}
						
						Map<String, String> variableMapToSave = new LinkedHashMap<>();
						for (Map.Entry<String, String> entry: variableMap.entrySet()) {
							// Only the saved copy is encrypted; variableMap, which is passed to
							// promote, keeps plain values.
							Method getter = BeanUtils.getGetter(editContext.getBeanClass(), entry.getKey());
							if (getter.getAnnotation(Password.class) != null)
								variableMapToSave.put(entry.getKey(), StringUtils.encrypt(entry.getValue()));
							else
								variableMapToSave.put(entry.getKey(), entry.getValue());
						}
						
						// The cast holds because variableMapToSave was created as a LinkedHashMap.
						promoteOption.setVariables((LinkedHashMap<String, String>) variableMapToSave);
						PromoteOptionManager.instance.save(promoteOption);
					}
					
					try {
						// A non-null result is the promoted configuration and leads to its
						// overview; null leads back to the build page. With a previous component,
						// that component is swapped back instead and added to the Ajax target when
						// the request is Ajax.
						Configuration promoted = promotion.promote(Context.getBuild(), variableMap);
						if (promoted != null) {
							if (previous == null) {
								setResponsePage(ConfigurationOverview.class, 
										ConfigurationPage.params4(promoted.getId()));
							} else {
								PromoteOptionEdit.this.replaceWith(previous);
								if (AjaxRequestTarget.get() != null)
									AjaxRequestTarget.get().add(previous);
							}
						} else {
							if (previous == null) {
								setResponsePage(BuildPage.class, BuildPage.params4(Context.getBuild().getId()));
							} else {
								PromoteOptionEdit.this.replaceWith(previous);
								if (AjaxRequestTarget.get() != null)
									AjaxRequestTarget.get().add(previous);
							}
						}
						// Set after the response target is chosen, so the message shows on
						// whichever page or component is rendered next.
						getSession().info("Promotion request has been queued.");
					} catch (QuickbuildException e) {
						// A QuickbuildException from promote is reported as a session error and
						// control returns the same way as a promotion with no configuration.
						getSession().error(e.getMessage());
						if (previous == null) {
							setResponsePage(BuildPage.class, BuildPage.params4(Context.getBuild().getId()));
						} else {
							PromoteOptionEdit.this.replaceWith(previous);
							if (AjaxRequestTarget.get() != null)
								AjaxRequestTarget.get().add(previous);
						}
					}
				} else {
					getSession().error("Fix errors below.");
					// On validation errors the panel stays and is re-rendered under Ajax so the
					// editor can show its messages.
					if (AjaxRequestTarget.get() != null)
						AjaxRequestTarget.get().add(PromoteOptionEdit.this);
				}
			}
			
		};

		form.add(new BeanEditor("editor", editContext));
		
		// Inside a GadgetPanel the submit and cancel links use Ajax; the Ajax submit link's
		// handlers are empty because the form's onSubmit does all the work.
		if (findParent(GadgetPanel.class) == null) {
			form.add(new SubmitLink("submit") {

				@Override
				protected boolean shouldInvokeJavaScriptFormOnsubmit() {
					return true;
				}
				
			});

			form.add(new Link("cancel") {

				@Override
				public void onClick() {
					// The non-Ajax cancel needs no target because the whole page is re-rendered.
					if (previous == null) 
						setResponsePage(BuildPage.class, BuildPage.params4(Context.getBuild().getId()));
					else
						PromoteOptionEdit.this.replaceWith(previous);
				}
				
			});
		} else {
			form.add(new AjaxSubmitLink("submit") {

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				}

				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
				}
				
			});
			
			form.add(new AjaxLink("cancel") {

				@Override
				public void onClick(AjaxRequestTarget target) {
					if (previous == null) 
						setResponsePage(BuildPage.class, BuildPage.params4(Context.getBuild().getId()));
					else {
						PromoteOptionEdit.this.replaceWith(previous);
						target.add(previous);
					}
				}
				
			});
		}
		
		form.setMultiPart(true);
		add(form);
	}
	
	/**
	 * propertyName must be non-empty: the variable name is the property name if the promotion
	 * defines it, else the same name with its first letter upper-cased, so "version" becomes
	 * "Version".
	 */
	private String getVarName(Promotion promotion, String propertyName) {
		if (promotion.getVar(propertyName) != null) {
			return propertyName;
		} else {
			char[] chars = propertyName.toCharArray();
			chars[0] = Character.toUpperCase(chars[0]);
			return new String(chars);
		}
	}

	@Override
	public Build getContext() {
		return build;
	}

	public void setBuild(Build build) {
		this.build = build;
	}

}

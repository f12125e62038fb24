/*
 * Picks and builds the viewer for one bean property by inspecting its getter during
 * initialization. Values with a type converter arrive as strings and are shown as masked
 * passwords, red error text, highlighted scripts, one-line expressions or multiline text.
 * Collections go to ListPropertyViewer, abstract or interface types to PolymorphicPropertyViewer,
 * and other types to BeanPropertyViewer. For Inheritable getters it also finds the configuration
 * that supplies the value and the nearest ancestor defining it. It adds an inherit indicator and
 * an override diff only when a value and a supplying configuration both exist.
 */
package com.welremex.quickbuild.web.component.viewer;

import com.google.common.base.Splitter;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.ErrorMessage;
import com.welremex.quickbuild.annotation.General;
import com.welremex.quickbuild.annotation.Inheritable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.typeconverter.TypeConverter;
import com.welremex.quickbuild.typeconverter.TypeConverterRegistry;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.component.MultilineText;
import com.welremex.quickbuild.web.component.configuration.InheritIndicator;
import com.welremex.quickbuild.web.component.configuration.OverrideDiffPanel;
import com.welremex.quickbuild.web.component.icon.FontAwesomeIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.icon.SvgIconType;
import com.welremex.quickbuild.web.component.viewer.ViewContext.ViewableProperty;
import com.welremex.quickbuild.web.page.setting.ConfigurationSettingPage;

import com.uwyn.jhighlight.renderer.Renderer;
import com.uwyn.jhighlight.renderer.XhtmlRendererFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

@SuppressWarnings("serial")
public class PropertyViewer extends Panel {

	private final Class<?> beanClass;
	
	private final ViewableProperty property;
	
	/**
	 * Flipped by the show link; the password label, the eye icon and the link title all read it at
	 * render time, so nothing is rebuilt on toggle.
	 */
	private boolean showPassword;
	
	public PropertyViewer(String id, Class<?> beanClass, ViewableProperty property) {
		super(id);
		
		this.beanClass = beanClass;
		this.property = property;
	}

	/**
	 * Built here rather than in the constructor because getPage() below needs the component to be
	 * attached to a page.
	 */
	@Override
	public void onInitialize() {
		super.onInitialize();
		Method getter = BeanUtils.getGetter(beanClass, property.getName());
		Configuration override = null;
		Configuration inherited = null;
		
		Inheritable inheritable = getter.getAnnotation(Inheritable.class);
		if (inheritable != null) {
			Configuration configuration = Context.getConfiguration();
			
			// If no configuration in the chain returns a value, inherited ends null, which later
			// hides the inherit indicator and diff.
			inherited = configuration;
			
			// nearest configuration (self included) that defines the value
			do {
				Object oldValue;
				try {
					oldValue = getter.invoke(inherited);
				} catch (Exception e1) {
					throw ExceptionUtils.wrapAsUnchecked(e1);
				}
				if (oldValue != null) {
					break;
				}
				inherited = inherited.getParent();
			} while (inherited != null);

			// nearest ancestor that defines the value
			override = configuration.getParent();
			while (override != null) {
				Object overrideValue;
				try {
					overrideValue = getter.invoke(override);
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
				if (overrideValue != null) {
					break;
				}
				override = override.getParent();
			}
		}
		
		Component propertyViewer;
		TypeConverterRegistry converterRegistry = Quickbuild.getInstance(TypeConverterRegistry.class);
		
		TypeConverter typeConverter = converterRegistry.getTypeConverter(getter);
		if (typeConverter != null) {
			// ViewContext stored converter-backed values as strings, so this cast holds.
			String value = (String) property.getValue();
			if (StringUtils.isNotBlank(value)) {
				if (getter.getAnnotation(Password.class) != null) {
					boolean canShow;
					// On a configuration settings page, clear text needs edit-settings permission
					// on that page's configuration; elsewhere only admins may see it, and everyone
					// else gets a fixed mask.
					if (getPage() instanceof ConfigurationSettingPage) {
						Configuration configuration = ((ConfigurationSettingPage) getPage()).getConfiguration();
						canShow = SecurityHelper.hasPermission(configuration, ConfigurationPermission.EDIT_SETTINGS.name());
					} else {
						canShow = SecurityHelper.isAdmin();
					}
					if (canShow) {
						final Fragment fragment = new Fragment("viewer", "passwordFrag", this);
						fragment.add(new Label("password", new AbstractReadOnlyModel<String>() {
							
							@Override
							public String getObject() {
								if (showPassword)
									return (String) property.getValue();
								else
									return "********";
							}
							
						}));
						
						fragment.add(new AjaxLink<Void>("show") {
							
							@Override
							protected void onConfigure() {
								super.onConfigure();
								
								// Re-checked on every configure, so the system setting that
								// disables showing passwords hides the link without rebuilding it.
								setVisible(!CacheManager.instance.getSystemSetting().isDisableShowPassword());
							}

							@Override
							protected void onInitialize() {
								super.onInitialize();
								add(new SvgIcon("icon", new AbstractReadOnlyModel<SvgIconType>() {

									@Override
									public SvgIconType getObject() {
										return showPassword?FontAwesomeIcon.fa_eye_slash:FontAwesomeIcon.fa_eye;
									}
									
								}));
							}

							@Override
							public void onClick(AjaxRequestTarget target) {
								showPassword = !showPassword;
								// The link is repainted for its icon and title and the fragment
								// for its label; both have output markup ids, which Ajax
								// repainting requires.
								target.add(this);
								target.add(fragment);
							}
		
							@Override
							protected void onComponentTag(ComponentTag tag) {
								super.onComponentTag(tag);
								if (showPassword)
									tag.put("title", "Hide password");
								else
									tag.put("title", "Show password");
							}
							
						}.setOutputMarkupId(true));
						
						fragment.setOutputMarkupId(true);
						propertyViewer = fragment;
					} else {
						propertyViewer = new Label("viewer", "********");
					}
				} else if (getter.getAnnotation(ErrorMessage.class) != null) {
					// Escaping is turned off below so the span styling takes effect; the value
					// itself was HTML-formatted first.
					value = "<span style='color:red;white-space:normal;'>" + StringUtils.formatAsHtml(value) + "</span>";
					propertyViewer = new Label("viewer", value);
					propertyViewer.setEscapeModelStrings(false);
				} else if (getter.getAnnotation(Scriptable.class) != null 
						|| getter.getAnnotation(Script.class) != null 
						|| ScriptEngine.instance.interpolative(value)) {
					if (getter.getAnnotation(Script.class) != null) {
						final String script = value;
						propertyViewer = new Fragment("viewer", "scriptFrag", this) {

							@Override
							protected void onInitialize() {
								super.onInitialize();
								
								// Each line is highlighted on its own and the results are rejoined
								// with newlines, so the script keeps its line structure.
								List<String> lines = new ArrayList<>();
								if (script != null) {
									for (String line: Splitter.on("\n").split(script)) {
										lines.add(line);
									}
								}
								
								StringBuilder highlighted = new StringBuilder();
								Renderer renderer = XhtmlRendererFactory.getRenderer(XhtmlRendererFactory.GROOVY);
								for (String line: lines) {
									try {
										// The highlighter output starts with a comment line and ends the code with a line break.
										String html = renderer.highlight("", line, "UTF-8", true);
										html = html.substring(html.indexOf("\n") + 1);
										// When no "<br />" is present, the remaining HTML is kept
										// whole.
										highlighted.append(html.lastIndexOf("<br />") != -1 ? html.substring(0, html.lastIndexOf("<br />")) : html);
									} catch (IOException e) {
										throw ExceptionUtils.wrapAsUnchecked(e);
									}
									highlighted.append("\n");
								}
								
								add(new Label("content", highlighted.toString()).setEscapeModelStrings(false));
							}
							
						};
					} else {
						value = StringUtils.formatAsHtml(value);
						// Spaces become &nbsp; and wrapping is disabled, so the expression keeps
						// its exact spacing on one line.
						value = StringUtils.replace(value, " ", "&nbsp;");
						value = "<span style='white-space:nowrap;'>" + value + "</span>";
						propertyViewer = new Label("viewer", value);
						propertyViewer.setEscapeModelStrings(false);
					}
				} else {
					propertyViewer = new MultilineText("viewer", value);
				}
			} else {
				// A null or blank converted value shows a grey "not defined" marker in place of
				// any viewer.
				propertyViewer = new Label("viewer", "<i style='color:gray;'>not defined</i>").setEscapeModelStrings(false);				
			}
		} else if (Collection.class.isAssignableFrom(getter.getReturnType())) {
			propertyViewer = new ListPropertyViewer("viewer", beanClass, property);
		} else if ((getter.getReturnType().getModifiers() & (Modifier.ABSTRACT|Modifier.INTERFACE)) != 0) {
			propertyViewer = new PolymorphicPropertyViewer("viewer", beanClass, property);
		} else {
			propertyViewer = new BeanPropertyViewer("viewer", beanClass, property);
		}
			
		add(propertyViewer);

		// Both slots are always added, either filled or hidden, so the markup ids "link" and
		// "diff" always resolve.
		if (property.getValue() != null && inherited != null) {
			String setting;
			if (getter.getAnnotation(General.class) != null)
				setting = "general";
			else 
				setting = "advanced";
			Component inheritLink = new InheritIndicator("link", inherited, override, setting);
			add(inheritLink);
			
			Component overrideDiffPanel;
			overrideDiffPanel = new OverrideDiffPanel("diff", inherited, override) {

				@Override
				protected Object getSetting(Configuration configuration) {
					try {
						// Resolving the getter again, instead of capturing the local Method, keeps
						// the anonymous panel free of a non-serializable Method reference.
						return BeanUtils.getGetter(beanClass, property.getName()).invoke(configuration);
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						throw new RuntimeException(e);
					}
				}
				
			};
			add(overrideDiffPanel);
		} else {
			WebMarkupContainer inheritLink = new WebMarkupContainer("link");
			inheritLink.setVisible(false);
			add(inheritLink);

			WebMarkupContainer overrideDiffPanel = new WebMarkupContainer("diff");
			overrideDiffPanel.setVisible(false);
			add(overrideDiffPanel);
		}
	}
	
	
}

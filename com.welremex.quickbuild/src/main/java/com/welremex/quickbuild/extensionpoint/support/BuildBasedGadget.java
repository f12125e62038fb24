/*
 * Shows a gadget whose content depends on one build of the chosen configuration, picked by a
 * pluggable BuildLocator. The parent class resolves the configuration. renderHeadForConfiguration
 * and renderBodyForConfiguration then ask the locator for a build. They wrap the subclass hooks
 * renderHeadForBuild and renderBodyForBuild in a ContextContainer whose model reloads that build.
 * When no build is found, the head falls back to the interpolated title and the body to an error
 * panel. guessBuild serves editing screens, resolving a build from the values being edited rather
 * than from saved fields.
 */
package com.welremex.quickbuild.extensionpoint.support;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.EasyMap;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;
import com.welremex.quickbuild.web.component.ContextContainer;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.page.BasePage;
import com.welremex.quickbuild.web.page.dashboard.DashboardPage;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.validation.constraints.NotNull;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.visit.IVisit;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BuildBasedGadget extends ConfigurationBasedGadget {

	private static final Logger logger = LoggerFactory.getLogger(BuildBasedGadget.class);
	
	/**
	 * Strategy for picking one build in a configuration; implementations are Serializable so they
	 * can be kept with the gadget, and they may return null when nothing matches.
	 */
	public interface BuildLocator extends Serializable {
		
		Build locateBuild(Configuration configuration);
		
	}
	
	@Editable(name="Latest Finished Build", order=100)
	public static class LatestFinishedBuildLocator implements BuildLocator {

		private static final long serialVersionUID = 1L;

		@Override
		public Build locateBuild(final Configuration configuration) {
			return BuildManager.instance.getLatestFinished(configuration);
		}
		
	}

	@Editable(name="Latest Successful Build", order=200)
	public static class LatestSuccessfulBuildLocator implements BuildLocator {

		private static final long serialVersionUID = 1L;

		@Override
		public Build locateBuild(final Configuration configuration) {
			return BuildManager.instance.getLatest(configuration, Build.Status.SUCCESSFUL);
		}
	}
	
	@Editable(name="Latest Recommended Build", order=300)
	public static class LatestRecommendedBuildLocator implements BuildLocator {

		private static final long serialVersionUID = 1L;

		@Override
		public Build locateBuild(Configuration configuration) {
			return BuildManager.instance.getLatest(configuration, Build.Status.RECOMMENDED);
		}
	}
	
	@Editable(name="Build with Specified Version", order=400)
	public static class SpecifiedBuildLocator implements BuildLocator {

		private static final long serialVersionUID = 1L;

		/**
		 * Version text entered by the user; it may hold script, which is interpolated only when
		 * the dashboard owner is allowed to run scripts.
		 */
		private String buildVersion;
		
		@Editable
		@NotEmpty
		@Scriptable
		public String getBuildVersion() {
			return buildVersion;
		}

		public void setBuildVersion(String buildVersion) {
			this.buildVersion = buildVersion;
		}

		@Override
		public Build locateBuild(Configuration configuration) {
			// The dashboard owner, not the viewer, decides whether script runs; the cast throws
			// ClassCastException if the current page is not a DashboardPage.
			DashboardPage page = (DashboardPage) BasePage.get();
			if (SecurityHelper.isScriptAllowed(page.getActiveDashboard().getUser())) {
				try {
					Build build = null; 
					// The evaluation context exposes the configuration under the name
					// "configuration", so a version expression can refer to it.
					String interpolatedBuildVersion = ScriptEngine.instance.
							interpolate(getBuildVersion(), Context.buildEvalContext(null, EasyMap.create("configuration", configuration)));
					build = BuildManager.instance.get(configuration, interpolatedBuildVersion);
					return build;
				} catch (Exception e) {
					logger.error("Error interpolating build version", e);
					return null;
				}
			} else if (ScriptEngine.instance.interpolative(getBuildVersion())) {
				logger.error("Build version contains script but it is created by not trusted user.");
				return null;
			} else {
				return BuildManager.instance.get(configuration, getBuildVersion());
			}
		}
	}

	/**
	 * Backs the overriding accessors; ConfigurationBasedGadget reads the path only through
	 * getConfigurationPath, so it sees this field.
	 */
	private String configurationPath;
	
	private BuildLocator buildLocator;
	
	@Editable(name="Configuration", order=10)
	@ConfigurationPath
	@NotEmpty
	@Override
	public String getConfigurationPath() {
		return configurationPath;
	}

	@Override
	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}
	
	@Editable(name="Build", order=20)
	@NotNull
	public BuildLocator getBuildLocator() {
		return buildLocator;
	}
	
	public void setBuildLocator(BuildLocator buildLocator) {
		this.buildLocator = buildLocator;
	}

	/**
	 * Runs the locator again on each call, against the configuration taken from Context.
	 */
	protected Build getBuild() {
		return buildLocator.locateBuild(Context.getConfiguration());
	}
	
	@Override
	public final Component renderHeadForConfiguration(String componentId) {
		// This build only chooses the branch and the id the model reloads by; the head model never
		// re-runs the locator.
		final Build build = buildLocator.locateBuild(Context.getConfiguration());
		
		if (build != null) { 
			return new ContextContainer(componentId, new LoadableDetachableModel<Build>() {

				@Override
				protected Build load() {
					// Reloads by id after each detach, so the head keeps this same build even when
					// a newer one appears.
					return BuildManager.instance.load(build.getId());
				}

			}) {

				@Override
				protected Component render(String id) {
					try {
						return renderHeadForBuild(id);
					} catch (Exception e) {
						// A failure in the subclass head is logged with the viewer and dashboard
						// names, and the head falls back to the plain title.
						String userName = Context.getUser()!=null?Context.getUser().getName():"Anonymous";
						DashboardPage page = (DashboardPage) getPage();
						String dashboardName = page.getActiveDashboard().getName();
						logger.error("Error rendering gadget head (user: " + userName + ", dashboard: " + dashboardName + ")", e);
						return new Label(id, getInterpolatedTitle());
					}
				}
				
			};
		} else {
			return new Label(componentId, getInterpolatedTitle());
		}
	}

	protected Component renderHeadForBuild(String componentId) {
		return new Label(componentId, getInterpolatedTitle());
	}
	
	@Override
	protected final Panel renderBodyForConfiguration(String panelId) {
		final Configuration configuration = Context.getConfiguration();
		final Long configurationId = configuration.getId();

		// Id of the build currently shown, shared by the model and the refresh check: load updates
		// it, needRefresh compares against it.
		final AtomicLong buildIdRef = new AtomicLong();
		final Build build = buildLocator.locateBuild(configuration);
		
		if (build != null) { 
			buildIdRef.set(build.getId());
			return new ContextContainer(panelId, new LoadableDetachableModel<Build>() {

				@Override
				protected Build load() {
					// Unlike the head, the body re-runs the locator on each load against a freshly
					// loaded configuration, so a latest-build locator moves on to newer builds.
					Build build = buildLocator.locateBuild(ConfigurationManager.instance.load(configurationId));
					if (build != null)
						buildIdRef.set(build.getId());
					return build;
				}

			}) {

				@Override
				protected void onInitialize() {
					super.onInitialize();
					// Locators pointing to a latest build refresh once a newer build shows up
					if (buildLocator instanceof LatestFinishedBuildLocator
							|| buildLocator instanceof LatestRecommendedBuildLocator
							|| buildLocator instanceof LatestSuccessfulBuildLocator) {
						add(new RefreshBehavior() {
							
							@Override
							public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
								// Refresh is needed only when the cached latest build differs from
								// the one shown; e.g. shown 41 and cached latest 42 gives true,
								// and no cached build gives false.
								Build build = CacheManager.instance.getLatestBuild(configurationId);
								if (build != null)
									return !build.getId().equals(buildIdRef.get());
								else
									return false;
							}
							
						});
					}
				}

				@Override
				protected Component render(String id) {
					try {
						return renderBodyForBuild(id);
					} catch (Exception e) {
						String userName = Context.getUser()!=null?Context.getUser().getName():"Anonymous";
						DashboardPage page = (DashboardPage) getPage();
						String dashboardName = page.getActiveDashboard().getName();
						logger.error("Error rendering gadget body (user: " + userName + ", dashboard: " + dashboardName + ")", e);
						return new GadgetErrorPanel("content", ExceptionUtils.extractImportantMessage(e) + ": check server log for details.");
					}
				}
				
			};
		} else {
			// Reached whenever the locator returns null, including the failure and refusal cases
			// of SpecifiedBuildLocator.
			return new GadgetErrorPanel(panelId, "Can not find specified build in configuration '" + getConfigurationPath() + "'.");
		}
	}

	/**
	 * Subclass hook called only after a build was found, inside a ContextContainer whose model
	 * holds that build; exceptions it throws become an error panel.
	 */
	protected abstract Panel renderBodyForBuild(String panelId);

	/**
	 * Used while a gadget is edited. It reads the configuration path and chosen locator from the
	 * edit context, repeats each locator's lookup, and returns null when anything is missing.
	 */
	protected static Build guessBuild() {
		Configuration configuration = guessConfiguration();
		if (configuration != null) {
			Build build = null;
			EditContext.EditableProperty buildLocatorProperty = EditContext.EditableProperty.get("buildLocator");
			if (buildLocatorProperty.getValue() != null) {
				EditContext beanEditContext = (EditContext) buildLocatorProperty.getValue();
				// Locators are matched by exact class, so a subclass of one of these locators
				// falls through to the version branch.
				if (beanEditContext.getBeanClass() == LatestFinishedBuildLocator.class) {
					build = BuildManager.instance.getLatestFinished(configuration);
				} else if (beanEditContext.getBeanClass() == LatestSuccessfulBuildLocator.class) {
					build = BuildManager.instance.getLatest(configuration, Build.Status.SUCCESSFUL);
				} else if (beanEditContext.getBeanClass() == LatestRecommendedBuildLocator.class) {
					build = BuildManager.instance.getLatest(configuration, Build.Status.RECOMMENDED);
				} else {
					// A version containing script yields null here instead of being interpolated,
					// so this method runs no script.
					String buildVersion = EditContext.EditableProperty.getValueAsString("buildLocator/buildVersion");
					if (buildVersion != null && !ScriptEngine.instance.interpolative(buildVersion))
						build = BuildManager.instance.get(configuration, buildVersion);
				}
			}
			return build;
		} else {
			return null;
		}
	}
	
}

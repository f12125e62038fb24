/*
 * Shows a compact summary of one build, or a placeholder when the model holds no build. The
 * summary covers status, link, a details popup, progress, age, duration and a stop button. Each
 * child reads the build through a read-only model that calls back into this panel's default model,
 * so every child follows the current model object. The chained show* and liteMode setters only
 * change fields, and those fields are read in onConfigure or onComponentTag at render time, so
 * setters called after construction still take effect. A refresh behavior re-renders the panel
 * when the cached active build entry is newer than the last refresh.
 */
package com.welremex.quickbuild.web.component.build;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.util.HibernateUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;
import com.welremex.quickbuild.web.component.icon.GrommetIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;

import java.util.Date;

import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.visit.IVisit;

@SuppressWarnings("serial")
public class BuildInfoPanel extends Panel {

	/**
	 * Display flags consulted at render time; showConfiguration is the only one off by default.
	 */
	private boolean showStatus = true;
	private boolean showMoreInfoDropdown = true;
	private boolean showAge = true;
	private boolean showDuration = true;
	private boolean showConfiguration = false;
	private boolean showProgress = true;
	private boolean showStopButton = true;
	private boolean liteMode = false;
	
	public BuildInfoPanel(String id, IModel<Build> buildModel) {
		super(id, buildModel);
		
		// Holds every build-dependent child, and hiding it for an empty model keeps those children
		// from rendering against a null build.
		WebMarkupContainer notNullContainer = new WebMarkupContainer("notNull") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(getBuild() != null);
			}
			
		};
		
		add(notNullContainer);
		
		notNullContainer.add(new BuildStatusPanel("status", new AbstractReadOnlyModel<Build>() {

			@Override
			public Build getObject() {
				return getBuild();
			}
			
		}) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(showStatus);
			}
			
		});
		
		// The false argument turns off pipeline names, so with showConfiguration on the link is
		// prefixed with the plain configuration name.
		notNullContainer.add(new BuildLink("link", new AbstractReadOnlyModel<Build>() {

			@Override
			public Build getObject() {
				return getBuild();
			}
			
		}, showConfiguration, false) {

			@Override
			public void onConfigure() {
				super.onConfigure();
				// read at each render, so that showConfiguration(..) after construction takes effect
				showConfiguration = BuildInfoPanel.this.showConfiguration;
			}
			
			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				
				// In lite mode the link opens in a new window. Otherwise the maskable class is
				// appended to whatever class attribute the markup already has.
				if (liteMode) {
					tag.put("target", "_blank");
				} else {
					String cssClass = tag.getAttribute("class");
					if (cssClass == null)
						cssClass = "";
					tag.put("class", cssClass+" maskable");
				}
			}
		});
		
		notNullContainer.add(new WebMarkupContainer("moreInfoTrigger") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Lite mode hides the popup trigger even when showMoreInfoDropdown is true.
				setVisible(showMoreInfoDropdown && !liteMode);
			}
			
		}.add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				// The popup builds its panel from a fresh load by id rather than from this panel's
				// model object.
				return new MoreBuildInfoPanel(componentId, BuildManager.instance.load(getBuild().getId()));
			}
			
		}.hoverMode(false)));
		
		notNullContainer.add(new BuildProgressBar("progress", new AbstractReadOnlyModel<Build>() {

			@Override
			public Build getObject() {
				return getBuild();
			}
			
		}) {

			@Override
			public boolean isVisible() {
				// The flag can only hide the bar; when it is true, BuildProgressBar's own
				// visibility rules decide.
				if (!showProgress)
					return false;
				else
					return super.isVisible();
			}
			
		});
		
		notNullContainer.add(new Label("age", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return DateUtils.formatAge(getBuild().getEndDate());
			}
			
		}) {

			@Override
			protected void onConfigure() {
				super.onConfigure();

				// Age is measured from the end date, so it is shown only for finished builds that
				// have one.
				setVisible(showAge 
						&& getBuild().isFinished()
						&& getBuild().getEndDate() != null);
			}
			
		});
		
		notNullContainer.add(new BuildDurationPanel("duration", new AbstractReadOnlyModel<Build>() {

			@Override
			public Build getObject() {
				return getBuild();
			}
			
		}, true) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(showDuration);
			}
			
		});
		
		Link<Void> stopLink = new Link<Void>("stop") {

			@Override
			public void onClick() {
				// Stopping goes through the engine by id, then an audit entry and a session
				// warning record that the stop may take time.
				BuildEngine.instance.stopBuild(getBuild().getId());
				AuditManager.instance.audit(getBuild().getConfiguration(), 
						"Build " + getBuild().getVersion() 
						+ " (#" + getBuild().getId() + ") was stopped.");
				getSession().warn("Stop command issued. The build may take a while to be stopped.");
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				Build build = getBuild();
				Configuration configuration = build.getConfiguration();
				// Visible only for a running build and only to a user who may stop any build, may
				// delete builds, or holds stop-own-build permission and is the requester the
				// engine records. Because && binds tighter than ||, the user checks apply only to
				// the stop-own-build case.
				setVisible(showStopButton && build.isRunning() 
						&& (SecurityHelper.hasPermission(configuration, ConfigurationPermission.STOP_BUILD.name())
						|| SecurityHelper.hasPermission(configuration, ConfigurationPermission.STOP_OWN_BUILD.name()) 
							&& Context.getUser() != null 
							&& Context.getUser().getId().equals(BuildEngine.instance.getRequesterId(build.getId())) 
						|| SecurityHelper.hasPermission(configuration, ConfigurationPermission.DELETE_BUILD.name())));
			}
			
		};
		stopLink.add(new SvgIcon("icon", GrommetIcon.stop_circle));
		
		// The click is confirmed by the user before onClick runs.
		stopLink.add(new ConfirmBehavior("Do you really want to stop this build?"));
		notNullContainer.add(stopLink);

		add(new WebMarkupContainer("null") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(getBuild() == null);
			}
			
		});
		
		add(new RefreshBehavior() {

			@Override
			public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
				// A refresh is needed only when the cache holds an active entry for this build
				// whose timestamp is after the last refresh.
				if (getBuild() != null) {
					Pair<Build, Date> pair = CacheManager.instance.getActiveBuild(HibernateUtils.getId(getBuild()));
					if (pair != null && pair.getSecond().after(lastRefreshDate))
						return true;
					else
						return false;
				} else {
					// With no build the children have nothing to show, so the refresh visit does
					// not descend into them.
					visit.dontGoDeeper();
					return false;
				}
			}
			
		});
	}
	
	private Build getBuild() {
		return (Build) getDefaultModelObject();
	}

	public BuildInfoPanel showStatus(boolean showStatus) {
		this.showStatus = showStatus;
		return this;
	}

	public BuildInfoPanel showMoreInfoDropdown(boolean showMoreInfoDropdown) {
		this.showMoreInfoDropdown = showMoreInfoDropdown;
		return this;
	}

	public BuildInfoPanel showAge(boolean showAge) {
		this.showAge = showAge;
		return this;
	}
	
	public BuildInfoPanel showDuration(boolean showDuration) {
		this.showDuration = showDuration;
		return this;
	}

	public BuildInfoPanel showProgress(boolean showProgress) {
		this.showProgress = showProgress;
		return this;
	}
	
	public BuildInfoPanel showStopButton(boolean showStopButton) {
		this.showStopButton = showStopButton;
		return this;
	}
	
	public BuildInfoPanel showConfiguration(boolean showConfiguration) {
		this.showConfiguration = showConfiguration;
		return this;
	}
	
	public BuildInfoPanel liteMode(boolean liteMode) {
		this.liteMode = liteMode;
		return this;
	}
	
}

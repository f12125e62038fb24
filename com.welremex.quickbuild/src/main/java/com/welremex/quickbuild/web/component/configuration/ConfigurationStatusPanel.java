package com.welremex.quickbuild.web.component.configuration;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;

import java.util.Date;

import org.apache.commons.lang.WordUtils;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.util.visit.IVisit;

/**
 * Shows the status of the latest build of a configuration as a mark with the CSS class
 * "status-" plus the lower case status name ("status-none" without builds); the version and
 * status are given as tooltip. The mark is refreshed by the page polling when a newer build
 * starts or the latest build changes status.
 */
@SuppressWarnings("serial")
public class ConfigurationStatusPanel extends Panel {

	private final Long configurationId;
	
	public ConfigurationStatusPanel(String id, Long configurationId) {
		super(id);
		this.configurationId = configurationId;
		
		WebMarkupContainer status = new WebMarkupContainer("status");
		status.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				Build build = getLatestBuild();
				if (build != null && build.getStatus() != null)
					return "status-" + build.getStatus().name().toLowerCase();
				else
					return "status-none";
			}
			
		}));
		status.add(AttributeAppender.replace("title", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				Build build = getLatestBuild();
				if (build != null && build.getStatus() != null)
					return "Latest build " + build.getVersion() + ": " + WordUtils.capitalizeFully(build.getStatus().name());
				else
					return "No builds yet";
			}
			
		}));
		add(status);
		
		add(new RefreshBehavior() {

			@Override
			public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
				Build build = getLatestBuild();
				return build != null && (build.getStatusDate() != null && build.getStatusDate().after(lastRefreshDate)
						|| build.getBeginDate() != null && build.getBeginDate().after(lastRefreshDate));
			}
			
		});
	}

	private Build getLatestBuild() {
		return CacheManager.instance.getLatestBuild(configurationId);
	}
	
}

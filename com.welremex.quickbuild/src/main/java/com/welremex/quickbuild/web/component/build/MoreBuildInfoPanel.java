package com.welremex.quickbuild.web.component.build;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.util.DateUtils;

import org.apache.commons.lang.WordUtils;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * Details of a build shown in the popup of BuildInfoPanel: id, version, configuration, status,
 * requester, dates, master node and description. Parts the build does not have are hidden.
 */
@SuppressWarnings("serial")
public class MoreBuildInfoPanel extends Panel {

	public MoreBuildInfoPanel(String id, Build build) {
		super(id);
		
		// The popup is created each time it shows, so the values are read once here.
		addRow("id", String.valueOf(build.getId()));
		addRow("version", build.getVersion());
		addRow("configuration", build.getConfiguration().getPathName());
		addRow("status", build.getStatus() != null ? WordUtils.capitalizeFully(build.getStatus().name()) : null);
		addRow("requester", build.getRequesterName());
		addRow("beginDate", build.getBeginDate() != null ? DateUtils.formatDateTime(build.getBeginDate()) : null);
		addRow("endDate", build.isFinished() && build.getEndDate() != null ? DateUtils.formatDateTime(build.getEndDate()) : null);
		addRow("duration", build.isFinished() && build.getDuration() != null ? DateUtils.formatDuration(build.getDuration()) : null);
		addRow("masterNode", build.getMasterNodeAddress());
		addRow("promotedFrom", build.getPromotedFrom() != null 
				? build.getPromotedFrom().getConfiguration().getPathName() + " > " + build.getPromotedFrom().getVersion() 
				: null);
		addRow("description", build.getDescription());
	}

	/**
	 * A row holds a label with the value; a null value hides the row.
	 */
	private void addRow(String id, String value) {
		WebMarkupContainer row = new WebMarkupContainer(id);
		row.add(new Label("value", value));
		row.setVisible(value != null);
		add(row);
	}
	
}

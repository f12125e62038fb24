/*
 * Table cell that shows an artifact's tracker type. It reads the row's issueType value and looks
 * it up in the tracker map of the enclosing TeamForgeReportPanel. It shows the plain type when the
 * lookup fails, and the tracker's icon and title when it succeeds.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.renderer;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.TextItem;

import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

public class TrackerTypeItem extends TextItem {

	private static final long serialVersionUID = 1L;

	public TrackerTypeItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		ItemContext context = model.getObject();
		// The cast requires this item to appear only inside a TeamForgeReportPanel or a subclass;
		// any other panel causes a ClassCastException.
		TeamForgeReportPanel panel = (TeamForgeReportPanel) context.getReportPanel();
		DataRow row = context.getDataRow();
		String type = row.getValueAsString("issueType");
		
		Map<String, TrackerBean> trackers = panel.getTrackers();
		TrackerBean tracker = trackers.get(type);
		if (tracker == null) {
			// Used for unknown types, and for every row when the tracker list failed to load,
			// leaving an empty map. The Label shows the raw type value.
			return new Label(id, type);
		} else {
			// values come from the TeamForge server and are rendered unescaped, so escape them here
			StringBuffer sb = new StringBuffer();
			if(!Strings.isNullOrEmpty(tracker.getIcon())) {
				sb.append("<img src='")
					.append(org.apache.wicket.util.string.Strings.escapeMarkup(tracker.getIcon()))
					.append("' title='")
					.append(org.apache.wicket.util.string.Strings.escapeMarkup(tracker.getTitle()))
					.append("' /> ");
			}
			sb.append(org.apache.wicket.util.string.Strings.escapeMarkup(tracker.getTitle()));
			return new Label(id, sb.toString()).setEscapeModelStrings(false);
		}
		
	}
}

/*
 * Builds a stacked bar from several renderer items, one StatsData segment per item, in list order.
 * Each segment takes the item's value, with null turned into 0.0, its colour for the current
 * context, and its tooltip as title. It then passes the segments to StackBarPanel.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.web.StackBarPanel;
import com.welremex.quickbuild.web.component.dashboardpanel.StatsData;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.model.IModel;

public class StackBarItemPanel extends AbstractItemPanel<StackBarItem> {

	private static final long serialVersionUID = 1L;

	public StackBarItemPanel(String id, List<RendererItem> items, IModel contextModel) {
		super(id, null, contextModel);
		
		ItemContext context = getContext();

		List<StatsData> values = new ArrayList<>();
		for (RendererItem item: items) {
			StatsData data = new StatsData();
			Object value = item.getValue(context);
			if (value == null) {
				value = 0.0;
			}
			data.setValue(value);
			data.setColor(item.getItemColor(context));
			
			data.setTitle(item.getTooltip());
			values.add(data);
		}
		add(new StackBarPanel("stackbar", values).setRenderBodyOnly(true));
	}

}

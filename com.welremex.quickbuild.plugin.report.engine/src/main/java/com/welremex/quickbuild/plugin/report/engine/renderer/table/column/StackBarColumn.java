/*
 * Renders a stacked bar for one table row. Each configured item adds one segment, whose value and
 * color are computed from the row's context at the moment the component is built.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.column;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.RendererItem;
import com.welremex.quickbuild.plugin.report.engine.web.StackBarPanel;
import com.welremex.quickbuild.web.component.dashboardpanel.StatsData;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class StackBarColumn extends TableColumn {
	
	private static final long serialVersionUID = 1L;

	public StackBarColumn(AbstractRenderer renderer) {
		super(renderer);
		setCss("stackbar");
	}

	@Override
	public String getType() {
		return "STACKBAR";
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		ItemContext context = model.getObject();
		List<StatsData> values = new ArrayList<StatsData>();
		for (RendererItem r:items) {
			StatsData d = new StatsData();
			Object value = r.getValue(context);
			// A null value becomes 0.0, so missing data produces an empty segment instead of a
			// null value.
			if (value == null) {
				value = 0d;
			}
			d.setValue(value);
			d.setColor(r.getColor(context));
			// The segment title is the item's tooltip when one is set; otherwise it is the raw
			// value expression.
			if (!Strings.isNullOrEmpty(r.getTooltip())) {
				d.setTitle(r.getTooltip());
			} else {
				d.setTitle(r.getValueExpression());
			}
			values.add(d);
		}
		// Model.ofList holds the list built above, so the segments are not recomputed on later
		// renders.
		return new StackBarPanel(id, Model.ofList(values));
	}
}
